/*
 * Builds an in-memory voucher (Pzml) for one business record by reading that record, its voucher
 * template and its accounting-item mappings from the database, and can later mark exported
 * records. getPzmlByID is the entry point: it stores the bill type and voucher kind, loads the
 * record by primary key, gets the template row from getModelInfo, and then fills one debit and one
 * credit Pznr line using getGlvouass and getAssistantValue. setPznrAss builds a Pzflmx detail row
 * for a line whose item maps to the budget-account code or the outlay code. updateTableVouInfo
 * raises EXPR9_NUM for a comma-separated list of keys. The table and key-column names given to the
 * constructor are concatenated into the record query and the update, while the values are passed
 * as bound parameters.
 */
package com.gartetia.gk.expR9Voucher;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class GetDBInfo {
    private static final Logger log = Logger.getLogger(GetDBInfo.class);
    private DataSource        datasource        = null;
    /**
     * Instance state shared between calls: getPzmlByID writes this field and voukindcode before it
     * calls getModelInfo, which binds both into its template query, so they must be set first.
     * Concurrent calls on one instance share them.
     */
    private String            billtypecode      = null;								//单据类型
    private String            voukindcode       = null;								//摘要分录（凭证类别）
    private String            businessTableName   = null;
    private String            businessTablePKName = null;
    /**
     * Overwritten from template column 0 for each record row and passed on to setPznrAss.
     */
    private String            accountId         = null; //会计科目表ID
    /**
     * The two names are inserted into SQL text unbound, so they must be plain table and column
     * identifiers.
     */
    public GetDBInfo(DataSource ds, String businessTableName, String businessTablePKName) {
        this.datasource = ds;
        this.businessTableName = businessTableName;
        this.businessTablePKName=businessTablePKName;
    }

    /**
     * 
     * 功能说明:根据单据ID得到此凭证信息的对象表述
     * 
     **/
    public Pzml getPzmlByID(String pkId, String biltypecode, String voukindcode) throws BusinessException {
        // Returns null when no row matches pkId. If several rows match, each one builds a fresh
        // Pzml and only the last is returned.
        this.billtypecode = biltypecode;
        this.voukindcode = voukindcode;
        Pzml pzml = null;

        String sql = new StringBuffer()
        .append(" SELECT * FROM ").append(businessTableName).append(" WHERE ").append(businessTablePKName).append(" =?")
        .toString();
        try {
            Iterator resultIter = DBHelper.queryToDelta(sql,new String[]{pkId}).iterator();
            String org = "";

            while (resultIter.hasNext()) {
                TableData resultTable = (TableData) resultIter.next();
                pzml = new Pzml();
                // The first ten characters of PROC_DATE must be in yyyy-MM-dd form. nd takes the
                // first four characters, which are the year, and Date.valueOf parses all ten. Any
                // other form throws IllegalArgumentException, and a shorter value throws
                // StringIndexOutOfBoundsException; the catch below rewraps both as
                // BusinessException.
                String procDate=resultTable.getFieldValue("PROC_DATE").substring(0,10);
                String nd = procDate.substring(0,4);
                String procDateStr = AssistMethod.getProcDateString(java.sql.Date.valueOf(procDate), "yyyyMMdd");
                // The period keeps only year and month, as yyyyMM, and is copied into both lines
                // below.
                pzml.setKjqj(AssistMethod.getProcDateString(java.sql.Date.valueOf(procDate), "yyyyMM"));// 会计期间yyyyMM
                pzml.setPzrq(procDateStr);// 凭证日期
                pzml.setFjzs("1");// 附件张数
                //制单人信息@需转换
                pzml.setSrID(AssistMethod.NVL(getEmpCode(resultTable.getFieldValue("INPUTOR_ID"))));// 输入人编码
                pzml.setSr(AssistMethod.NVL(getUserName(resultTable.getFieldValue("INPUTOR_ID"))));// 输入人名称
                pzml.setShID("-1");// 审核人编码
                pzml.setJzrID("-1");// 记账人编码
                
                pzml.setSrrq(AssistMethod.getSysDataString(""));// 输入日期 当前日期
                pzml.setPzhzkmdy("0");// 凭证汇总科目多于
                pzml.setPzhzbz("0");// 凭证汇总标志
                pzml.setZt("1");// 状态 1已复核，0未复核
                pzml.setKjzg(org);// 核算主体核算主体编码
                pzml.setPzzy(AssistMethod.NVL(resultTable.getFieldValue("REMARK")));// 凭证摘要
                pzml.setPzje(AssistMethod.NVZ(resultTable.getFieldValue("CUR_MONEY")));// 凭证金额
                
                //获取帐套信息
                String[] modelArray=this.getModelInfo(resultTable.getFieldValue("CO_CODE"),resultTable.getFieldValue("FUND_CODE"),resultTable.getFieldValue("OPERATION_TYPE_CODE"));
                this.accountId = modelArray[0];
                String drAccCode = AssistMethod.NVL(modelArray[2]);
                String crAccCode = AssistMethod.NVL(modelArray[1]);
                
                // 凭证内容
                Pznr pznrJ = new Pznr();
                Pznr pznrD = new Pznr();
                pznrJ.setKjqj(pzml.getKjqj());
                pznrD.setKjqj(pzml.getKjqj());
                pznrJ.setSpz(AssistMethod.NVL(resultTable.getFieldValue("VOU_NO")));// 审批单号码
                pznrD.setSpz(AssistMethod.NVL(resultTable.getFieldValue("VOU_NO")));
                pznrJ.setHl("1");// 常规汇率
                pznrD.setHl("1");
                pznrJ.setZy(AssistMethod.NVL(resultTable.getFieldValue("REMARK")));
                pznrD.setZy(AssistMethod.NVL(resultTable.getFieldValue("REMARK")));
                pznrJ.setKmdm(drAccCode);// 借方科目
                pznrD.setKmdm(crAccCode);// 贷方科目
                pznrJ.setJdbz("借");// 借贷标志
                pznrD.setJdbz("贷");
                pznrJ.setWbje("0");
                pznrD.setWbje("0");// 外币金额
                pznrJ.setJe(AssistMethod.NVZ(resultTable.getFieldValue("CUR_MONEY")));// 科目总金额
                pznrD.setJe(AssistMethod.NVZ(resultTable.getFieldValue("CUR_MONEY")));
                pznrJ.setSl("0");// 数量
                pznrD.setSl("0");
                pznrJ.setDj("0");// 单价
                pznrD.setDj("0");
                pznrJ.setCess("0");// 税率
                pznrD.setCess("0");
                pznrJ.setFphfw1("0");
                pznrD.setFphfw1("0");
                pznrJ.setFphfw2("0");
                pznrD.setFphfw2("0");

                String bmdm = AssistMethod.NVL(resultTable.getFieldValue("CO_CODE"));
                pznrJ.setBmdm(bmdm);// 部门编码=核算主体
                pznrD.setBmdm(bmdm);

                String xmdm = AssistMethod.NVL(resultTable.getFieldValue("B_ACC_CODE"));
                pznrJ.setXmdm(xmdm);// 项目大类@需确定
                pznrD.setXmdm(xmdm);

                // 计算借方科目的核算项
                ArrayList vouAssorjList = this.getGlvouass(nd,modelArray[4]);
                Iterator vouAssorjListIter = vouAssorjList.iterator();
                Hashtable htVouAssi=null;
                // These holders are reused by the credit loop below and are reassigned on every
                // item.
                String accItemCode = "";
                String assElementCode = "";
                String tnsRelationId="";
                String valueCode = "";
                int countJ = 0;
                while(vouAssorjListIter.hasNext()){
                	htVouAssi = (Hashtable)vouAssorjListIter.next();
                	accItemCode = Tool.getFieldStringValue(htVouAssi, "ACC_ITEM_CODE");
                	assElementCode = Tool.getFieldStringValue(htVouAssi, "ASS_ELEMENT_CODE");
                	tnsRelationId = Tool.getFieldStringValue(htVouAssi, "TNS_RELATION_ID");
                	// With a mapping ID, the record's column value is translated through
                	// getAssistantValue for year nd; without one, the raw column value is used.
                	if(!tnsRelationId.equals("")){
                		valueCode = getAssistantValue(tnsRelationId,resultTable.getFieldValue(assElementCode),nd);
                	}else{
                		valueCode = resultTable.getFieldValue(assElementCode);
                	}
                	// Slot names are matched exactly, ignoring case. For example, ACC_ITEM3 makes
                	// a reflective call to setFzsm3 and raises countJ by one, while any name
                	// outside ACC_ITEM1 to ACC_ITEM8 fills no slot. countJ therefore counts the
                	// slots filled so far and becomes the detail sequence number.
                	for(int i=1;i<=8;i++){
                		if(accItemCode.equalsIgnoreCase("ACC_ITEM" + i)){
		                	// 设置分折说明set方法，设置分折说明编号
		                	Tool.freeInvokeMethod(pznrJ,"setFzsm" + i, valueCode);
		                	countJ++;
                		}
                	}
                	if(accItemCode.equalsIgnoreCase("B_ACC_CODE")
                			||assElementCode.equalsIgnoreCase("OUTLAY_CODE")){
                		pznrJ.setPzflmxass(setPznrAss(countJ, pznrJ, modelArray[3],accountId,crAccCode,valueCode,accItemCode,assElementCode));
                	}
                }
                
                // 计算贷方科目的核算项
                ArrayList vouAssorjList1 = this.getGlvouass(nd,modelArray[3]);
                Iterator vouAssorjListIter1 = vouAssorjList1.iterator();
                int countD = 0;
                while(vouAssorjListIter1.hasNext()){
                	htVouAssi = (Hashtable)vouAssorjListIter1.next();
                	accItemCode = Tool.getFieldStringValue(htVouAssi, "ACC_ITEM_CODE");
                	assElementCode = Tool.getFieldStringValue(htVouAssi, "ASS_ELEMENT_CODE");
                	tnsRelationId = Tool.getFieldStringValue(htVouAssi, "TNS_RELATION_ID");
                	if(!tnsRelationId.equals("")){
                		valueCode = getAssistantValue(tnsRelationId,resultTable.getFieldValue(assElementCode),nd);
                	}else{
                		valueCode = resultTable.getFieldValue(assElementCode);
                	}
                	for(int i=1;i<=8;i++){
                		if(accItemCode.equalsIgnoreCase("ACC_ITEM" + i)){
		                	// 设置分折说明set方法，设置分折说明编号
		                	Tool.freeInvokeMethod(pznrD,"setFzsm" + i, valueCode);
		                	countD++;
                		}
                	}
                	if(accItemCode.equalsIgnoreCase("B_ACC_CODE")
                			||assElementCode.equalsIgnoreCase("OUTLAY_CODE")){
                		pznrD.setPzflmxass(setPznrAss(countD, pznrD, modelArray[3],accountId,crAccCode,valueCode,accItemCode,assElementCode));
                	}
                }

                // Both lines are attached only after all of their item slots have been filled.
                pzml.addPznrJ(pznrJ);
                pzml.addPznrD(pznrD);
            }
            return pzml;
        } catch (Exception e) {
            // A failure at any step, including the lookups and the reflective setter calls, is
            // rethrown as a BusinessException that carries only the message.
            e.printStackTrace();
            throw new BusinessException(e.getMessage());
        }
    }

    /**
     * 
     * 功能说明:根据核算主体、基金类型、单据类型获取对应的凭证模板信息
     * 
     **/
    private String[] getModelInfo(String orgCode, String fundCode, String operCode) throws BusinessException {
        // All five conditions must match. The last two are bound from the fields that getPzmlByID
        // sets.
        String sql = "SELECT ACCOUNT_ID, CR_ACC_CODE, DR_ACC_CODE, CR_ASS_RELATION_ID, DR_ASS_RELATION_ID, CR_ACC_RELATION_ID, DR_ACC_RELATION_ID  from MA_CP_GLVOU_MODE where CO_CODE=? and FUND_CODE=? and OPERATION_TYPE_CODE=? and VOU_KIND_CODE=? and BILL_TYPE_CODE=?";
        String modes[] = new String[7];
        log.debug(new StringBuffer().append("查询对应的凭证模板信息sql ").append(sql).toString());
        try {
            Iterator resultIter = DBHelper.queryToDelta(datasource,sql,new String[]{orgCode,fundCode,operCode,voukindcode,billtypecode}).iterator();
            // Only the first matching row is read. If there is none, the array is still returned
            // with all seven slots null.
            if (resultIter.hasNext()) {
                TableData resultTable = (TableData) resultIter.next();
                modes[0] = resultTable.getFieldValue("ACCOUNT_ID");
                modes[1] = resultTable.getFieldValue("CR_ACC_CODE");//贷方科目
                modes[2] = resultTable.getFieldValue("DR_ACC_CODE");//借方科目
                modes[3] = resultTable.getFieldValue("CR_ASS_RELATION_ID");
                modes[4] = resultTable.getFieldValue("DR_ASS_RELATION_ID");
                modes[5] = resultTable.getFieldValue("CR_ACC_RELATION_ID");
                modes[6] = resultTable.getFieldValue("DR_ACC_RELATION_ID");
            }
            return modes;
        } catch (Exception e) {
            throw new BusinessException(e.getMessage());
        }
    }
    
    /**
     * 满足业务需求后更新业务表中的凭证传送标记
     */
    public void updateTableVouInfo(String strSQLPara){
        StringBuffer buffVouSQL = new StringBuffer();
        buffVouSQL.append(" UPDATE ");
        buffVouSQL.append(businessTableName);
        // Each call adds one to the counter again, so calling twice with the same keys raises it
        // by two.
        buffVouSQL.append("  SET EXPR9_NUM = EXPR9_NUM + 1 WHERE ");
        buffVouSQL.append(businessTablePKName).append(" IN (");
        // One placeholder is built per piece: "a,b,c" gives IN (?,?,?) with three bound values.
        // The -1 limit keeps empty pieces, so "a,,b" binds an empty string, and an empty input
        // still produces a single "?".
        String[] ids = strSQLPara.split(",", -1);
        for (int i = 0; i < ids.length; i++) {
            buffVouSQL.append(i == 0 ? "?" : ",?");
        }
        buffVouSQL.append(")");
        DBHelper.executeUpdate(datasource,buffVouSQL.toString(),ids);
    }
    
    /**
     * 根据AS_USER中的USER_ID字段获取用户的名字
     * @param USER_ID 用户的主键
     * @return USER_NAME 用户的名字
     */
    private String getUserName(String USER_ID){
        String userName = null;
        String sql = " SELECT USER_NAME FROM AS_USER WHERE USER_ID =?";
        userName = (String)DBHelper.queryOneValue(datasource,sql,new String[]{USER_ID});
        return userName;
    }
    
    /**
     * 根据传入的参数获取R9 的核算主体编码
     * @param orgCode 核算主体编码
     * @return R9CoCode R9核算主体编码
     */
    public String getR9CoCode(String orgCode){
        // A code with no mapping row becomes "" instead of null.
        String r9CoCode = null;
        String sql = "SELECT RCOCODE FROM GK_R9_COCODE WHERE ACOCODE =?";
        r9CoCode = (String)(String)DBHelper.queryOneValue(datasource, sql, new String[]{orgCode});
        if( r9CoCode == null )
            r9CoCode = "";
        return r9CoCode;
    }

    /**
     * 根据AS_EMP中的USER_ID字段获取该用户的EMP_CODE
     * @param USER_ID 用户的主键
     * @return EMP_CODE 员工编码
     */
    private String getEmpCode(String USER_ID){
        String empCode = null;
        String sql = " SELECT EMP_CODE FROM AS_EMP WHERE USER_ID =?";
        empCode = (String)DBHelper.queryOneValue(datasource,sql,new String[]{USER_ID});
        return empCode;
    }
    
    /**
     * 功能说明:根据核算项取值定义SN和源取值项获取凭证分录附表中核算项的各核算项值。
     * 返回值类型:String
     * @param Relationid 核算项取值定义关系
     * @param assElementCode  源取值项 
     * @param nd  年度
     * @see com.gartetia.gk.common.Tool#getSingleFieldValue
     **/
    public static String getAssistantValue(String Relationid,String assElementCode,String nd)throws BusinessException {
        // Static, so this query runs through DBHelper without the instance data source.
        String sql = "select OUT_VALUE_CODE from MA_CP_GLVOU_TNS_R_DETAIL where ND = ? and TNS_RELATION_ID = ? and SOURCE_VALUE_CODE = ?";
        
        String value = "";
        try {
            Iterator resultIter = DBHelper.queryToDelta(sql, new String[]{nd, Relationid, assElementCode}).iterator();
            // Only the first mapping row is used. A null OUT_VALUE_CODE leaves value as "".
            if (resultIter.hasNext()) {
                String fieldValue = ((TableData) resultIter.next()).getFieldValue("OUT_VALUE_CODE");
                if (fieldValue != null)
                    value = fieldValue;
            }
        } catch (Exception e) {
            throw new BusinessException("得到辅助核算项对照值时出错。" + e.getMessage());
        }
        // When no mapping value is found, the source value is returned instead, unless the option
        // reads "0", in which case "" is returned. For example, an unmapped source value S gives S
        // when the option is "1" and "" when it is "0".
        String param = GeneralFunc.getOption("OPT_CP_ACCOUNT_ASSISTANT_1", "*");
        if (value.equals("") && (!param.equals("0")))
            value = assElementCode;
        return value;
    }
    
    /**
     * 功能说明:获取对应分录的核算项信息
     * 返回值类型:ArrayList
     * @param nd 年度
     * @param RelationId 核算项定义关系表ID
     * @see com.gartetia.gk.common.Tool#getListResult
     **/
    private ArrayList getGlvouass(String nd,String RelationId) throws BusinessException{
        StringBuffer strSQL = new StringBuffer();
        // Sorting by ACC_ITEM_CODE fixes the order in which getPzmlByID applies the items, and so
        // the sequence numbers it passes to setPznrAss.
        strSQL.append("select ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID FROM MA_CP_GLVOU_ASS_R_DETAIL")
               .append(" where ND=?")
               .append(" and ASS_RELATION_ID=?")
               .append(" ORDER BY ACC_ITEM_CODE");
        ArrayList result = new ArrayList();
        try {
            Iterator resultIter = DBHelper.queryToDelta(strSQL.toString(), new String[]{nd, RelationId}).iterator();
            while (resultIter.hasNext()) {
                TableData row = (TableData) resultIter.next();
                Hashtable ht = new Hashtable();
                putFieldValue(ht, row, "ASS_ELEMENT_CODE");
                putFieldValue(ht, row, "ACC_ITEM_CODE");
                putFieldValue(ht, row, "TNS_RELATION_ID");
                result.add(ht);
            }
        } catch (Exception e) {
            throw new BusinessException(e.getMessage());
        }
        return result;
    }
    
    /**
     * Null values are skipped because Hashtable.put throws NullPointerException on null, so a null
     * column leaves its key out of the map.
     */
    private static void putFieldValue(Hashtable ht, TableData row, String fieldName) {
        String fieldValue = row.getFieldValue(fieldName);
        if (fieldValue != null)
            ht.put(fieldName, fieldValue);
    }
    
    /**
     * 功能说明:设置凭证分录辅助核算内容
     * 返回值类型:Pzflmx
     * @param fzsmCount 明细序号
     * @param pc 凭证内容
     * @param assRelationId 核算项定义关系表ID
     **/
    private Pzflmx setPznrAss(int fzsmCount,Pznr pc,String assRelationId,String accindId,String accCode,String valueCode,String accItemCode,String assElementCode)throws BusinessException{
        // Company code, source and voucher number stay empty. Period, entry number and amount are
        // copied from pc, so pc must already hold them. mxxh is the count of slots filled before
        // this call; for example, it is 2 after two ACC_ITEM slots.
        Pzflmx pa = new Pzflmx();
        pa.setGsdm("");
        pa.setKjqj(pc.getKjqj());
        pa.setPzly("");
        pa.setPzh("");
        pa.setFlh(pc.getFlh());
        pa.setMxxh(String.valueOf(fzsmCount));//对应AssElementCode关联
        pa.setFzdm(valueCode);
        // B_ACC_CODE is checked first and gives type 4; otherwise OUTLAY_CODE gives 5. Any other
        // item leaves mxlx as "".
        if(accItemCode.equalsIgnoreCase("B_ACC_CODE")){
        	pa.setMxlx("4");//项目号
        }else if(assElementCode.equalsIgnoreCase("OUTLAY_CODE")){
        	pa.setMxlx("5");//辅助核算项号
        }
        pa.setJe(pc.getJe());
        return pa;
    }

}
