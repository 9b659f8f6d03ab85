/*
 * Builds daily payment bills from a list of voucher numbers. execute turns the numbers into bind
 * placeholders and finds the distinct BANK_CODE, CP_ADJUST_CODE and FUND_CODE combinations among
 * vouchers on bank accounts of type '04'. For each combination it writes detail rows, one bill
 * header and relation rows, then stamps the vouchers with the new bill id. Instance fields carry
 * shared state: the placeholder string and parameter list built once in execute, and
 * groupFieldsValue, which each loop pass refills before getVouNos and insertCP_PAY_DAY_BILL read
 * it. The voucher update must run last, because the three inserts select only vouchers whose
 * PAY_DAY_BILL_ID is still null.
 */
package com.gartetia.gk.sh.business;

import com.gartetia.gk.common.Tool;
import com.gartetia.gk.pub.Pub;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.NumTool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 *
 * @Type GenPayDayBill 生成日报表
 *
 */
public class GenPayDayBill {

    public static final Logger log = Logger.getLogger(GenPayDayBill.class);

    /**
     * Captured when the object is created, so syear is that moment's calendar year; it is used as
     * ND in every query and insert below.
     */
    private Calendar calender = Calendar.getInstance();
    private String syear = String.valueOf(calender.get(Calendar.YEAR));
    /**
     * sVouNos holds one "?" per input voucher and aVouNos the matching values in the same order;
     * execute fills both, and getSourceData and getVouNos bind them.
     */
    private StringBuffer sVouNos = new StringBuffer();
    private ArrayList aVouNos = new ArrayList();
    private DataSource ds = null;
    private String userid = null;

    /**
     * The order here fixes the index of each value in groupFieldsValue and also the SELECT and
     * GROUP BY lists of getSourceData.
     */
    private  static String groupFields = "BANK_CODE,CP_ADJUST_CODE,FUND_CODE"; //生成日报表的分割条件
    /**
     * One slot per group field, overwritten for each source row before getVouNos and
     * insertCP_PAY_DAY_BILL read it by position.
     */
    private String[] groupFieldsValue = new String[groupFields.split(",").length];
    private String OPERATION_TYPE_CODE = "S10";
    /**
     * vouNo must hold Strings, and procDate must be in yyyymmdd form because it is cut at offsets
     * 0-4, 4-6 and 6-8. The method returns a fixed success XML string; database or lookup failures
     * propagate instead.
     */
    public String execute( List vouNo, String userid,String procDate,String fullName) throws BusinessException {
        ds = DAOFactory.getDataSource();
        this.userid = userid;

        String sourceSql = null;
        StringBuffer groupSql = new StringBuffer(); //分组部分
        StringBuffer selectSql = new StringBuffer(); //select部分
        Delta sourceDt = null;
        Delta elementDt = null;

        //组合vou_no
        Iterator it = vouNo.iterator();
        // For three input numbers this yields "?,?,?" in sVouNos, with the three values in aVouNos
        // in the same order.
        while (it.hasNext()){
            if (sVouNos.length()>0){
                sVouNos.append(",");
            }
            sVouNos.append("?");
            aVouNos.add((String)it.next());
        }
        // One row per distinct bank, adjust code and fund combination among the unbilled vouchers;
        // each row becomes a separate bill.
        sourceDt = getSourceData();
        Iterator sourceIt = sourceDt.iterator();

        //产生单号
        NumTool nt = new NumTool();
        TableData td = new TableData();
        // PROC_DATE is reformatted from yyyymmdd to yyyy-mm-dd in td, which is handed to every
        // number request in the loop.
        td.setField("PROC_DATE",procDate.substring(0,4)+"-"+procDate.substring(4,6) +"-"+procDate.substring(6,8));
        String payDayBillId = null;
        String billNo = null;

        TableData source = null;
        String elementCode = "";
        String elementName = null;
        String elementNameSql = null;
        String vouNos = null;
        Iterator de =null;
        while (sourceIt.hasNext()) {
            source = (TableData)sourceIt.next();
            // A fresh bill id and bill number are drawn per group, so each combination gets its
            // own bill.
            payDayBillId = nt.getNo("BB_ADR","PAY_DAY_BILL_ID",td);
            billNo = nt.getNo("BB_ADR","BILL_NO",td);
            //此处分组代码已经编好,从列表中直接拿
            String[] allFields = groupFields.split(",");
            // Copies the group's values by position into groupFieldsValue, the shared array that
            // the next two helper calls depend on.
            for (int i =0 ; i<allFields.length ;i++)
                groupFieldsValue[i] = source.getFieldValue(allFields[i]);

            // Returns the group's voucher numbers as a quoted list such as 'A1','A2', which is
            // inlined into the four statements below.
            vouNos = getVouNos();
            // Bill type "058" element configuration is re-read for each group. elementCode,
            // groupSql and selectSql are rebuilt from it each time.
            elementDt = getElementInfo("058");
            de = elementDt.iterator();
            TableData te = null;
            while (de.hasNext()){
                te = (TableData)de.next();
                elementCode += "," + te.getFieldValue("ELEMENT_CODE");
                // When LEVEL_CTRL is not "0", Tool.field2level supplies the column expression,
                // with false for the GROUP BY form and true for the SELECT form. Otherwise the
                // plain column is used in both.
                if (!te.getFieldValue("LEVEL_CTRL").equals("0")){
                    groupSql.append(",").append(Tool.field2level(te.getFieldValue("ELEMENT_CODE"), te.getFieldValue("LEVEL_CTRL"), false));
                    selectSql.append(",").append(Tool.field2level(te.getFieldValue("ELEMENT_CODE"), te.getFieldValue("LEVEL_CTRL"), true));
                }else{
                    groupSql.append(",").append(te.getFieldValue("ELEMENT_CODE"));
                    selectSql.append(",").append(te.getFieldValue("ELEMENT_CODE"));
                }
            }
            // Strips the leading comma, so ",A,B" becomes "A,B".
            elementCode = elementCode.substring(1);
            elementName = Tool.array2string(Tool.code2name(elementCode.split(",") , true), "," , true);
            // The alias "tt" passed here is the alias of the subquery built in
            // insertCP_PAY_DAY_LIST, so the generated name expressions can refer to its columns.
            elementNameSql = Tool.array2string(Tool.code2nameSql(elementCode.split(",") , "" + syear , "tt", true, true), "," , true);
            // Both buffers start with a comma from the loop above, and deleting index 0 removes
            // it.
            groupSql.deleteCharAt(0);
            selectSql.deleteCharAt(0);

            // Order matters: the detail, header and relation inserts all filter on PAY_DAY_BILL_ID
            // is null, so they must run before the voucher update sets it.
            sourceSql = insertCP_PAY_DAY_LIST(elementCode, elementName, elementNameSql, payDayBillId, selectSql.toString(), groupSql.toString(), vouNos);
            //生成cp_pay_day_list
            DBHelper.executeUpdate(ds, sourceSql,null);
            sourceSql = insertCP_PAY_DAY_BILL(payDayBillId, billNo, vouNos, procDate,fullName);
            //生成cp_pay_day_bill
            DBHelper.executeUpdate(ds, sourceSql,null);
            sourceSql = insertCP_PAY_DAY_RELATION(payDayBillId, vouNos);
            //生成cp_pay_day_relation
            DBHelper.executeUpdate(ds, sourceSql,null);
            // Left empty here; updateCP_VOUCHER fills it with the bind values for its statement.
            ArrayList param = new ArrayList() ;
            sourceSql = updateCP_VOUCHER(payDayBillId, vouNos, param );
            //更新cp_voucher
            DBHelper.executeUpdate(ds, sourceSql, param.toArray() );
            // Per-group accumulators are reset so the next combination starts from empty codes and
            // SQL fragments instead of appending to this group's.
            elementCode = "";
            elementName = null;
            elementNameSql = null;
            vouNos = null;
            groupSql.setLength(0);
            selectSql.setLength(0);
        }
        // This local buffer shadows the static logger for the rest of the method.
        StringBuffer log = new StringBuffer();
        log.append("<return success=\"true\">");
        log.append("生成数据成功");
        log.append("</return>");

        return log.toString();
    }

    /**
     * Selects the distinct group-field combinations of the input vouchers that are joined to a
     * type '04' bank account of the same ND and CO_CODE and have no bill yet. The "?" list is
     * bound from aVouNos.
     */
    private Delta getSourceData(){
        StringBuffer sourcesql = new StringBuffer();
        sourcesql.append("Select ").append(groupFields)
                 .append(" From Cp_Voucher C,MA_BANK_ACC M")
                 .append(" where M.ND=C.ND AND M.CO_CODE=C.CO_CODE AND M.ACCO_TYPE='04'")
                 .append(" and vou_no in (").append(sVouNos.toString()).append(") ")
                 .append("and PAY_DAY_BILL_ID is null ")
                 .append("group by ").append(groupFields);
        return this.getDeltaData("查询授权支付凭证", sourcesql.toString(), aVouNos);
    }

    /**
     * Copies aVouNos so that appending the group values does not change the shared list. The bind
     * order then matches the placeholders: voucher numbers first, then the non-empty group values.
     */
    private String getVouNos(){
        StringBuffer sourcesql = new StringBuffer();
        ArrayList al_Vouno = new ArrayList();
        al_Vouno.addAll(aVouNos);
        sourcesql.append("Select "). append(" VOU_NO")
                 .append(" From Cp_Voucher C,MA_BANK_ACC M")
                 .append(" where M.ND=C.ND AND M.CO_CODE=C.CO_CODE AND M.ACCO_TYPE='04'")
                 .append(" and vou_no in (").append(sVouNos.toString()).append(") ");
        String[] allFields = groupFields.split(",");
        for (int i = 0; i < allFields.length; i++) {
            // An empty or null group value becomes "is null", because "=?" with a null bind would
            // match no rows.
            if (groupFieldsValue[i] == null || groupFieldsValue[i].length() == 0) {
                sourcesql.append(" and ").append(allFields[i]).append(" is null");
            } else {
                sourcesql.append(" and ").append(allFields[i]).append("=?");
                al_Vouno.add(groupFieldsValue[i]);
            }
        }
        Object[] result = DBHelper.queryOneColumn(ds, sourcesql.toString(), al_Vouno.toArray());
        StringBuffer voucherNos = new StringBuffer();
        // Each number is quoted and escaped. If the query returns null, "''" is written instead,
        // so the IN lists built from this string still contain a literal.
        if (result!=null){
            for (int i=0, iLen=result.length; i<iLen; i++){
                if (i!=0){
                    voucherNos.append(",");
                }
                voucherNos.append("'");
                voucherNos.append(escapeSql(result[i].toString()));
                voucherNos.append("'");
            }
        }else {
            voucherNos.append("''");
        }
        return voucherNos.toString();
    }

    /**
     * Returns ELEMENT_CODE and LEVEL_CTRL for the given bill type where DEC_FLAG is 1 and ND is
     * the current year.
     */
    private Delta getElementInfo(String billTypeCode){
        StringBuffer sourcesql = new StringBuffer();
        sourcesql.append("SELECT ELEMENT_CODE,LEVEL_CTRL FROM MA_CP_BILL_ELEMENT ")
                 .append(" WHERE BILL_TYPE_CODE=?")
                 .append(" AND DEC_FLAG = 1 AND ND = ?");
        ArrayList pm = new ArrayList();
        pm.add(billTypeCode);
        pm.add(syear);
        return this.getDeltaData("查询单据要素配置信息语句", sourcesql.toString(), pm);
    }

    /**
     * Runs the query through DBHelper.queryToDelta with prem as bind values, then logs mes and the
     * SQL at debug level.
     */
    private Delta getDeltaData(String mes, String sql, ArrayList prem){
        Delta dt = DBHelper.queryToDelta(sql.toString(), prem.toArray());
        log.debug( mes+ "： "+ sql.toString());
        return dt;
    }

    /**
     * The inner query sums CUR_MONEY, and DP_CD_USE_MONEY with null counted as 0, per element
     * combination and receiving account name. The outer query numbers the result rows, so bill id
     * X with three rows gets list ids X-1, X-2 and X-3 and SEQU 1 to 3. The insert column list and
     * the select list must stay aligned, with element codes first and then the name columns.
     */
    private String insertCP_PAY_DAY_LIST(String elementCode, String elementName, String elementNameSql, String payDayBillId, String selectSql, String groupSql,String vouNos){
        StringBuffer insertsql = new StringBuffer();
        insertsql.append("insert into CP_PAY_DAY_LIST (PAY_DAY_LIST_ID, PAY_DAY_BILL_ID, SEQU, MONEY, MONEY3,ND")
                 .append(",").append(elementCode).append(",").append(elementName).append(",RECE_ACC_NAME)")
                 .append(new StringBuffer().append(" Select billId || '-' || rownum listId, billId, Rownum , Money ,MONEY3,'").append(syear).append("'").toString())
                 .append(",").append(elementCode).append(",").append(elementNameSql)
                 .append(",RECE_ACCNAME from (")
                 .append(" select '").append(payDayBillId).append("' billId, sum(CUR_MONEY) MONEY")
                 .append(", sum(NVL(DP_CD_USE_MONEY,0)) MONEY3, ").append(selectSql /*要素*/)
                 .append(",RECE_ACCNAME")
                 .append(" ,max((select BANK_CODE from MA_BANK_ACC where ND=C.ND and CO_CODE=C.CO_CODE AND ACCO_TYPE='04')) BANK_CODE")
                 .append(" from V_CP_Voucher_For_ALL C")
                 .append(" where PAY_DAY_BILL_ID is null and ND="+syear)
                 .append(" and VOU_NO in (").append(vouNos).append(") ");
        // The GROUP BY uses the plain or level expressions of groupSql, matching the SELECT
        // expressions of selectSql, plus RECE_ACCNAME.
        insertsql.append(" group by ").append(groupSql /*要素*/).append(",RECE_ACCNAME").append(") Tt");
        return insertsql.toString();
    }

    /**
     * Writes the bill header from V_CP_VOUCHER_FOR_ALL. PROC_DATE is parsed from yyyymmdd, CDATE
     * is today's database date without time, and the bank and fund values of the current group are
     * inlined as literals. The group's vouchers share one FUND_CODE, so grouping by FUND_CODE
     * yields one header row.
     */
    private String insertCP_PAY_DAY_BILL(String payDayBillId, String billNo, String vouNos, String procDate,String fullName){
        StringBuffer insertsql = new StringBuffer();
        insertsql.append("insert into CP_PAY_DAY_BILL (PAY_DAY_BILL_ID,BILL_NO,ND,PROC_DATE,CDATE,FUND_CODE,FUND_NAME")
                 .append(",CO_CODE,CO_NAME,CO_TOP_CODE,CO_TOP_NAME")
                 .append(",AGENT_BANK_CODE,AGENT_BANK_NAME")
                 .append(",A_STATUS_CODE,OPERATION_TYPE_CODE,SUM_MONEY,SUM_MONEY3,INPUTOR_ID")
                 .append(",PAY_ACC_CODE,PAY_ACC_NAME,PAY_BANK_CODE,PAY_BANK_NAME,PAY_ACC_NO,PAY_BANK_NO ")
                 .append(",RECE_ACC_NAME,RECE_BANK_CODE,RECE_BANK_NAME,RECE_ACC_NO,RECE_BANK_NO,FULL_NAME)")
                 .append(" select BILLID,BILLNO,ND,PROC_DATE,CDATE,FUND_CODE,FUND_NAME")
                 .append(",CO_CODE,CO_NAME,CO_TOP_CODE,CO_TOP_NAME")
                 .append(",AGENT_BANK_CODE,AGENT_BANK_NAME")
                 .append(",A_STATUS_CODE,OPERATION_TYPE_CODE,SUM_MONEY,SUM_MONEY3,INPUTOR_ID")
                 .append(",PAY_ACC_CODE,PAY_ACC_NAME,PAY_BANK_CODE,PAY_BANK_NAME,PAY_ACC_NO,PAY_BANK_NO ")
                 .append(",RECE_ACC_NAME,RECE_BANK_CODE,RECE_BANK_NAME,RECE_ACC_NO,RECE_BANK_NO,FULL_NAME from (")
                 .append(" select '").append(payDayBillId).append("' billId,'").append(billNo).append("' billNo,max(A.ND) ND")
                 .append(",to_date('").append(escapeSql(procDate)).append("','yyyymmdd') PROC_DATE")
                 .append(",to_date(to_char(sysdate,'yyyy-mm-dd'),'yyyy-mm-dd') CDATE");
        String[] allFields = groupFields.split(",");
        String bankCode ="";
        String fundCode = "";
        for (int i =0;i< allFields.length;i++){
            // The group's bank code is used twice: as the AGENT_BANK_CODE literal and as the key
            // for the agent bank name and bank information lookups.
            if (allFields[i].equals("BANK_CODE")){
                bankCode = groupFieldsValue[i].toString();
                insertsql.append(new StringBuffer().append(" ,'").append(escapeSql(bankCode))
                                 .append("' AGENT_BANK_CODE").toString());
            }
            if (allFields[i].equals("FUND_CODE")){
                fundCode = groupFieldsValue[i].toString();
            }
        }
        // Only the first character of the group's fund code is used. It is inlined unquoted, and
        // decode maps 0 to the first label and any other value to the second. It is also the
        // prefix for the bank information LIKE match, so a code starting with "0" matches "0%".
        String fund_code = fundCode.substring(0,1);
        insertsql.append(",").append(fund_code)
                 .append(" FUND_CODE")
                 .append(",").append("decode(").append(fund_code)
                 .append(",0,'预算内','预算外')").append(" FUND_NAME")
                 .append(",max(CO_CODE) CO_CODE,max(CO_NAME) CO_NAME")
                 .append(",max((select DIRECTOR_CODE from MA_COMPANY where ND=A.ND and CO_CODE=A.CO_CODE and IS_USED='Y'")
                 .append(" and ROWNUM=1)) CO_TOP_CODE")
                 .append(",max((select MC2.CO_NAME from MA_COMPANY MC1, MA_COMPANY MC2 where MC1.ND=A.ND")
                 .append(" and MC1.CO_CODE=A.CO_CODE and MC1.IS_USED='Y' and MC1.DIRECTOR_CODE=MC2.CO_CODE")
                 .append(" and MC1.ND=MC2.ND")
                 .append(" and ROWNUM=1)) CO_TOP_NAME");

        //取银行相关信息
        Map bankInfoMap = null;
        String payAccCode = null; //付款单位账户代码
        String payAccName = null; //付款单位账户名称
        String payBankCode = null;//付款单位银行代码
        String payBankName = null; //付款单位银行名称
        String payAccNo = null; //付款单位账号
        String payBankNo = null; //付款单位联行号

        String receAccName = null; //收款单位账户名称
        String receBankCode = null; //收款单位银行代码
        String receBankName = null; //收款单位银行名称
        String receAccNo = null; //收款单位账号
        String receBankNo = null; //收款单位联行号
        // The bank details come from one MA_CP_BANK_BAL row. Each value goes through escapeSql
        // below, so a missing value is written as an empty string literal.
        bankInfoMap = getBankInfo(bankCode,fund_code);
        payAccCode = (String) bankInfoMap.get("PAY_ACC_CODE"); //付款单位账户代码
        payAccName = (String) bankInfoMap.get("PAY_ACC_NAME"); //付款单位账户名称
        payBankCode = (String) bankInfoMap.get("PAY_BANK_CODE");//付款单位银行代码
        payBankName = (String) bankInfoMap.get("PAY_BANK_NAME"); //付款单位银行名称
        payAccNo = (String) bankInfoMap.get("PAY_ACC_NO"); //付款单位账号
        payBankNo = (String) bankInfoMap.get("PAY_BANK_NO"); //付款单位联行号
        receAccName = (String) bankInfoMap.get("RECE_ACC_NAME"); //收款单位账户名称
        receBankCode = (String) bankInfoMap.get("RECE_BANK_CODE"); //收款单位银行代码
        receBankName = (String) bankInfoMap.get("RECE_BANK_NAME"); //收款单位银行名称
        receAccNo = (String) bankInfoMap.get("RECE_ACC_NO"); //收款单位账号
        receBankNo = (String) bankInfoMap.get("RECE_BANK_NO"); //收款单位联行号

        // The agent bank name is looked up in MA_BANK for the current year and the group's bank
        // code. The status is fixed at '3', and the user id passed to execute becomes INPUTOR_ID.
        insertsql.append(new StringBuffer().append(",max((select BANK_NAME from MA_BANK MB where ND='").append(syear)
                .append("' and BANK_CODE='").append(escapeSql(bankCode)).append("'").toString())
                .append(" and ROWNUM=1)) AGENT_BANK_NAME")
                .append(",'3' A_STATUS_CODE")
                .append(",'").append(OPERATION_TYPE_CODE)
                .append("' OPERATION_TYPE_CODE")
                .append(new StringBuffer().append(",sum(CUR_MONEY) SUM_MONEY,sum(NVL(DP_CD_USE_MONEY,0)) SUM_MONEY3,'")
                .append(escapeSql(userid)).append("' INPUTOR_ID,").toString())
                .append(new StringBuffer().append("'").append(escapeSql(payAccCode))
                .append("' PAY_ACC_CODE,'").append(escapeSql(payAccName))
                .append("' PAY_ACC_NAME,'").append(escapeSql(payBankCode))
                .append("' PAY_BANK_CODE,'").append(escapeSql(payBankName))
                .append("' PAY_BANK_NAME,'").append(escapeSql(payAccNo))
                .append("' PAY_ACC_NO,'").append(escapeSql(payBankNo)).append("' PAY_BANK_NO,").toString())
                .append(new StringBuffer().append("'").append(escapeSql(receAccName))
                .append("' RECE_ACC_NAME,'").append(escapeSql(receBankCode))
                .append("' RECE_BANK_CODE,'").append(escapeSql(receBankName))
                .append("' RECE_BANK_NAME,'").append(escapeSql(receAccNo))
                .append("' RECE_ACC_NO,'").append(escapeSql(receBankNo))
                .append("' RECE_BANK_NO,'").append(escapeSql(fullName))
                .append("' FULL_NAME").toString())
                .append(" from V_CP_VOUCHER_FOR_ALL A where").append(" PAY_DAY_BILL_ID is null and A.ND=")
                .append(syear).append(" and VOU_NO in (").append(vouNos).append(") ")
                 .append(" group by ").append("FUND_CODE").append(")");
        return insertsql.toString();
    }

    //转义SQL字符串字面量中的单引号
    private static String escapeSql(String value){
        // A null value becomes the empty string, and O'Neil becomes O''Neil.
        return value == null ? "" : value.replace("'", "''");
    }

    private String insertCP_PAY_DAY_RELATION(String  payDayBillId, String vouNos){
        // Each relation id is CP_VOUCHER_ID with the bill id appended. Only vouchers whose
        // PAY_DAY_BILL_ID is still null are picked, so this must run before the voucher update.
        StringBuffer insertsql = new StringBuffer();
        insertsql.append("insert into CP_PAY_DAY_RELATION (PAY_DAY_RELATION_ID,PAY_DAY_BILL_ID,CP_VOUCHER_ID)")
                 .append(new StringBuffer().append(" Select CP_VOUCHER_ID||'").append(payDayBillId)
                 .append("', '").append(payDayBillId).append("', CP_VOUCHER_ID ").toString())
                 .append(" from CP_VOUCHER C")
                 .append(" where PAY_DAY_BILL_ID is null and ND=").append(syear)
                 .append(" and VOU_NO in (").append(vouNos).append(") ");
        return insertsql.toString();
    }

    private String updateCP_VOUCHER(String payDayBillId, String vouNos,ArrayList  ret){
        //返回真正参数
        StringBuffer insertsql = new StringBuffer();
        // The bill id and year are added first to match the two "?" before the IN list. ret and
        // the quoted voucher list then go to Pub.getInSqlFull, whose returned fragment forms the
        // IN list.
        ret.add(payDayBillId);
        ret.add(syear );
        String Vou_nos = Pub.getInSqlFull(vouNos, ret);
        // STAMP is incremented on every stamped voucher, and the null check keeps vouchers that
        // already belong to a bill untouched.
        insertsql.append("update CP_VOUCHER set PAY_DAY_BILL_ID=?")
                 .append(", STAMP=STAMP+1 where PAY_DAY_BILL_ID is null and ND=?")
                 .append(" and VOU_NO in (").append(Vou_nos).append(") ");
        return insertsql.toString();
    }

    //查询银行相关信息
    private Map getBankInfo( String BankCode,String fundCode){
        // Returns the first MA_CP_BANK_BAL row for the bank code, the fund code prefix (bound as
        // fundCode + "%") and the current year. The map keys are the column names that
        // insertCP_PAY_DAY_BILL reads.
        StringBuffer strSql = new StringBuffer();
        strSql.append("select PAY_ACC_CODE,PAY_ACC_NAME,PAY_BANK_CODE,PAY_BANK_NAME,PAY_ACC_NO,PAY_BANK_NO")
                .append(",RECE_ACC_NAME,RECE_BANK_CODE,RECE_BANK_NAME,RECE_ACC_NO,RECE_BANK_NO ")
                .append("from MA_CP_BANK_BAL where BANK_CODE=?")
                .append(" and FUND_CODE like ?")
                .append(" and ND=?").append(" and ROWNUM=1");
        Map bankInfoMap = DBHelper.queryOneRow(ds,strSql.toString(),new String[]{BankCode,fundCode+"%",String.valueOf(syear)});
        return bankInfoMap;
    }
      //获取系统当前日期
    private String getCurrdate(String pattern)
    {
        // The pattern is bound into TO_CHAR, so the date comes from the database clock and not the
        // JVM.
        Object sdate = DBHelper.queryOneValue(this.ds, "SELECT TO_CHAR(SYSDATE,?) AS CURRDATE FROM DUAL", new String[]{pattern});
        return sdate.toString();
    }

}
