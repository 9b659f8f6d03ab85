/*
 * Turns selected direct-payment vouchers into account-notice bills, and undoes them. generateBill
 * records the voucher numbers as a placeholder string and a parameter list, then reads each
 * distinct combination of the five grouping fields among the still-unbilled vouchers. For each
 * group it stores the group's values in groupFieldsValue, then builds and runs four statements:
 * list rows, a header row, relation rows, and a voucher update that stamps the new bill id. The
 * SQL builders read that shared instance state, so they only produce matching SQL and parameters
 * after generateBill has filled it for the current group. cancelBill finds the bill ids on the
 * given vouchers, deletes the bill, list and relation rows, and clears the vouchers.
 */
package com.gartetia.gk.sh.business;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.NumTool;
import com.gartetia.gp.pub.SessionUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class GenInputBill{

	public static final Logger log =Logger.getLogger(GenInputBill.class);// 打印日志

	private Calendar calender=Calendar.getInstance();
	/**
	 * Fixed when the instance is created: the current calendar year as text, used as ND both
	 * inlined into SQL and bound as a parameter.
	 */
	private String syear=String.valueOf(calender.get(Calendar.YEAR));
	/**
	 * During generation this holds one "?" per voucher, for example "?, ?, ?" for three vouchers;
	 * cancelBill overwrites it with the raw comma-separated voucher numbers instead.
	 */
	private String sbillid="";
	/**
	 * Voucher numbers in the same order as the placeholders in sbillid; generateBill appends to it
	 * and to sbillid without clearing either first.
	 */
	private ArrayList abillid = new ArrayList();
	private String sbillidsql = "";

	private DataSource ds = null;
	private String userid;
	private String compoName;
	
	private static String groupFields = "CO_CODE,OPERATION_TYPE_CODE,CP_ADJUST_CODE,PAY_BANKNODECODE,FUND_CODE";
	/**
	 * One value per grouping field, in groupFields order, overwritten for each group; the
	 * nvl(...)=nvl(?,' ') conditions bind these by position.
	 */
	private String[] groupFieldsValue = new String[groupFields.split(",").length];
	
	public String generateBill(List vouid,String userID) throws BusinessException {
		ds = DAOFactory.getDataSource();
		userid = userID;
		compoName = "BB_D2AI";//自定义一个编码
		
		//获取单据每一要素名称
		String billTypeCode = null;
		//每次复位清零
		StringBuffer allEleCode = new StringBuffer();
		StringBuffer allEleLevel = new StringBuffer();
		StringBuffer allEleLevelSql = new StringBuffer();

		// 取报签数据字符串
		if(vouid.size() > 0){
			// For vouid ["V1","V2","V3"] this loop leaves sbillid "?, ?, ?" and abillid
			// [V1,V2,V3].
			for(Iterator it = vouid.iterator(); it.hasNext();){
				String vouno = (String)it.next();
				if(sbillid.length() > 0){
					sbillid = sbillid+", ?";
				}else{
					sbillid = "?";
				}
				abillid.add(vouno);
			}
		}
		
		// 形成数据集delta
		Delta couchServiceDelta = getSourceData(abillid);//查询直接支付凭证
		// An empty result means none of the vouchers is still unbilled (or none matched), and no
		// rows are written.
		if(!couchServiceDelta.isEmpty()) {
			for(Iterator it = couchServiceDelta.iterator(); it.hasNext();){
				// A new bill id is drawn for each group, so every group becomes its own bill.
				String billid = getNo(compoName, "PAY_ACC_BILL_ID", new TableData());//账通知单主键
				TableData elementData = (TableData) it.next();
				
				String[] strs = groupFields.split(",");
				//取单据分组字段的值
				for(int i=0 ; i<strs.length ; i++) {
					groupFieldsValue[i] = elementData.getFieldValue(strs[i]);
				}
						
				billTypeCode = "055";//账通知单
				
				Delta eleDataList1 = getElementInfo(billTypeCode);
				Iterator iter=eleDataList1.iterator();//获取单据要素配置信息
			    while (iter.hasNext()){			    	
			    	TableData eb=(TableData) iter.next();
			    	allEleCode.append(",").append(eb.getFieldValue("ELEMENT_CODE"));
			    	// Elements with a nonzero LEVEL_CTRL go through Tool.field2level, once for the
			    	// grouping expression and once with the SQL flag for the select list; the rest
			    	// use the bare element code in both.
			    	if(!eb.getFieldValue("LEVEL_CTRL").equals("0")){
			    		allEleLevel.append(",").append(Tool.field2level(eb.getFieldValue("ELEMENT_CODE"), eb.getFieldValue("LEVEL_CTRL"), false));
			    		allEleLevelSql.append(",").append(Tool.field2level(eb.getFieldValue("ELEMENT_CODE"), eb.getFieldValue("LEVEL_CTRL"), true));
			    	}else{
			    		allEleLevel.append(",").append(eb.getFieldValue("ELEMENT_CODE"));
			    		allEleLevelSql.append(",").append(eb.getFieldValue("ELEMENT_CODE"));
			    	}			    	   	
			    }

			    // substring(1) drops the leading comma each append adds; it depends on at least
			    // one element row, because substring(1) on an empty buffer throws.
			    String eleCode = allEleCode.substring(1);
			    String eleLevel = allEleLevel.substring(1);
			    String eleLevelSql = allEleLevelSql.substring(1);

			    // 单据要素名称
			    String eleName = Tool.array2string(Tool.code2name(eleCode.split(","), true), ",", true);
			    String eleNameSql = Tool.array2string(Tool.code2nameSql(eleCode.split(","), "" + syear, "tt", true, true), ",", true);
			    
			    //1.生成导入清单																					
			    String sql = insertCP_PAY_ACC_LIST(eleCode, eleName, eleNameSql, billid,eleLevelSql, eleLevel);
			    // voucherGroupParams lists the voucher numbers first and then the five group
			    // values, matching the order of the VOU_NO IN placeholders and the nvl conditions.
			    // For three vouchers that is eight parameters.
			    DBHelper.executeUpdate(ds,sql,voucherGroupParams());
			    
			    //2.生成导入清单（主表数据）
			    sql = insertCP_PAY_ACC_BILL(billid);
			    DBHelper.executeUpdate(ds,sql,voucherGroupParams());

				//3.生成导入清单（关联表）
			    sql = insertCP_PAY_ACC_RELATION(billid);
			    DBHelper.executeUpdate(ds,sql,voucherGroupParams());
			    
			    //4.修改付款凭证表的账通知单号字段
			    ArrayList DataArray = new ArrayList();
			    // DataArray is filled by updateCP_VOUCHER as it builds the SQL, so it must be
			    // created before the call and bound only after it.
			    sql = updateCP_VOUCHER(billid,DataArray);
			    DBHelper.executeUpdate(ds,sql,DataArray.toArray());
			    
			    // Cleared at the end of every group; otherwise the next group would append its
			    // element codes after this group's.
			    allEleCode.setLength(0);
				allEleLevel.setLength(0);
				allEleLevelSql.setLength(0);
			}
		}

		// The success envelope is returned whenever no exception escapes, including when no group
		// was found.
		StringBuffer sb = new StringBuffer();
		sb.append("<return success=\"true\">");
		sb.append("生成数据成功");
		sb.append("</return>");
		return sb.toString();
	}
	
	// 取得直接支付凭证数据 
	private Delta getSourceData(ArrayList abillid){
		// 形成数据集delta
		StringBuffer buf = new StringBuffer();
		// Grouping by the five fields yields one row per bill to create; the PAY_ACC_BILL_ID null
		// test leaves out vouchers already on a bill.
		buf.append("Select ").append(groupFields).append(" FROM CP_VOUCHER")
			.append(" WHERE VOU_NO in (");
		buf.append(sbillid);
		buf.append(") ")
			.append("and PAY_ACC_BILL_ID is null ")
			.append("group by ").append(groupFields);
		return getDeltaData("查询直接支付凭证",buf.toString(),abillid);
	}	
	
	// 取得单据要素信息
	private Delta getElementInfo(String billTypeCode) {
		StringBuffer sb = new StringBuffer();
		ArrayList a = new ArrayList();
		
		a.add(billTypeCode);
		a.add(syear);				
		
		sb.append("SELECT ELEMENT_CODE,LEVEL_CTRL FROM MA_CP_BILL_ELEMENT ");
		sb.append(" WHERE BILL_TYPE_CODE=?");
		sb.append(" AND DEC_FLAG = 1 AND ND = ?");

		return getDeltaData("查询单据要素配置信息语句", sb.toString(), a);
	}
		
	private Delta getDeltaData(String deltaName, String strSql,ArrayList a){
		Delta delta = DBHelper.queryToDelta(strSql.toString(),a.toArray());
		log.debug(deltaName+"： " + strSql.toString());
		return delta;
	}
	
		
		// 生成单据清单
		private String insertCP_PAY_ACC_LIST(String allEleCode, String eleName,String eleNameSql, String billNo, String eleCodeSql, String eleCode) {
			StringBuffer sb = new StringBuffer();
			
			sb.append("insert into CP_PAY_ACC_LIST (PAY_ACC_LIST_ID, PAY_ACC_BILL_ID, SEQU, MONEY, MONEY3,ND")
				.append(",").append(allEleCode).append(",").append(eleName)
				.append(",RECE_ACC_NAME)");
			// The outer select numbers the aggregated rows: with bill "B1" and two grouped rows,
			// the list ids are "B1-1" and "B1-2", with SEQU 1 and 2.
			sb.append(" select billId || '-' || rownum listId, billId, rownum SEQU, MONEY, MONEY3,'").append(syear).append("'")
				.append(",").append(allEleCode).append(",").append(eleNameSql)
				.append(",RECE_ACCNAME from (");
			// The inner select sums the amounts per element-level combination and receiving
			// account name, treating a null DP_CD_USE_MONEY as zero. The year is inlined, so the
			// only placeholders are the voucher numbers and the group values.
			sb.append(" select '").append(billNo).append("' billId, sum(CUR_MONEY) MONEY")
				.append(", sum(NVL(DP_CD_USE_MONEY,0)) MONEY3,").append(eleCodeSql)
				.append(",RECE_ACCNAME from CP_VOUCHER")
				.append(" where PAY_ACC_BILL_ID is null and ND=").append(syear).append(" and VOU_NO in (").append(sbillid);
			sb.append(") ");
			
			String[] strs = groupFields.split(",");
			for(int i=0 ; i<strs.length ; i++) {
				// nvl maps null to a space on both sides, so a group whose value is null still
				// matches the vouchers whose column is null; a plain equals test would match none.
				sb.append(" and nvl(").append(strs[i]).append(",' ')=nvl(?,' ')");
			}
			
			sb.append(" group by ")
				.append(eleCode)
				.append(",RECE_ACCNAME")
				.append(") Tt");
			return sb.toString();
		}
		
		//生成单据（主表数据）
		private String insertCP_PAY_ACC_BILL(String billNo) {
			StringBuffer sb = new StringBuffer();
			
			ArrayList dataArray = new ArrayList();
			dataArray.addAll(abillid);
			
			// The group's CO_CODE is looked up first, because NumTool needs CO_CODE and ND to
			// generate the bill number. This query binds its own list: the voucher numbers, then
			// the group values.
			sb.append("Select CO_CODE FROM CP_VOUCHER WHERE PAY_ACC_BILL_ID is null and ND=");
			sb.append(syear).append(" and VOU_NO in (").append(sbillid);
			sb.append(") ");
			
			String[] strs = groupFields.split(",");
			for(int i=0 ; i<strs.length ; i++) {
				sb.append(" and nvl(").append(strs[i]).append(",' ')=nvl(?,' ')");
				dataArray.add(groupFieldsValue[i]);
			}
			
			String company = (String)DBHelper.queryOneValue(ds, sb.toString(), dataArray.toArray());
			TableData numData = new TableData();
			numData.setField("CO_CODE", company);
			numData.setField("ND", "" + syear);
			String sBillno1 = new NumTool().getNo(compoName, "BILL_NO", numData);
			
			sb = new StringBuffer();
			sb.append("insert into CP_PAY_ACC_BILL (PAY_ACC_BILL_ID,BILL_NO,ND,PROC_DATE,CDATE,FUND_CODE,FUND_NAME")
				.append(",CO_CODE,CO_NAME,CO_TOP_CODE,CO_TOP_NAME")
				.append(",AGENT_BANK_CODE,AGENT_BANK_NAME")
				.append(",CP_ADJUST_CODE,A_STATUS_CODE,OPERATION_TYPE_CODE,SUM_MONEY,SUM_MONEY3,INPUTOR_ID)");
			sb.append(" select BILLID,BILLNO,ND,PROC_DATE,CDATE,FUND_CODE,FUND_NAME")
				.append(",CO_CODE,CO_NAME CO_NAME,CO_TOP_CODE,CO_TOP_NAME")
				.append(",AGENT_BANK_CODE,AGENT_BANK_NAME")
				.append(",CP_ADJUST_CODE,'3',OPERATION_TYPE_CODE,SUM_MONEY,SUM_MONEY3,INPUTOR_ID from (");
			// Processing and creation dates are sysdate cut to the day by the to_char/to_date
			// round trip.
			sb.append(" select '").append(billNo).append("' billId,'").append(sBillno1).append("' billNo,max(ND) ND")
				.append(",to_date(to_char(sysdate,'yyyy-mm-dd'),'yyyy-mm-dd') PROC_DATE")
				.append(",to_date(to_char(sysdate,'yyyy-mm-dd'),'yyyy-mm-dd') CDATE");
			// FUND_CODE sits after the first position in groupFields, so indexOf returns more than
			// zero and this branch runs.
			if(groupFields.indexOf("FUND_CODE") > 0) {
				String fieldsValue = "";
				String[] strs1 = groupFields.split(",");
				for(int i=0 ; i<strs1.length ; i++) {
					if(strs1[i].equals("FUND_CODE")) 
						fieldsValue = groupFieldsValue[i].toString(); 
				}
				
				// Only the first character of the group's fund code is kept and inlined unquoted.
				// For fund "001" it writes 0 as FUND_CODE, and decode maps 0 to '预算内' and anything
				// else to '预算外'. A null or empty fund value fails here.
				String groupFundCode = fieldsValue.substring(0,1);
				sb.append(",").append(groupFundCode).append(" FUND_CODE");
				sb.append(",").append("decode(").append(groupFundCode).append(",0,'预算内','预算外')").append(" FUND_NAME");
			} else {
				sb.append(",'' FUND_CODE,'' FUND_NAME");
			}
			// The correlated subqueries fetch the superior company and the paying bank through
			// MA_COMPANY, MA_BANKNODE and MA_BANK; ROWNUM=1 and max keep each to one value per
			// group.
			sb.append(",max(CO_CODE) CO_CODE,max(CO_NAME) CO_NAME")
				.append(",max((select DIRECTOR_CODE from MA_COMPANY where ND=A.ND and CO_CODE=A.CO_CODE and IS_USED='Y'")
				.append(" and ROWNUM=1)) CO_TOP_CODE")
				.append(",max((select MC2.CO_NAME from MA_COMPANY MC1, MA_COMPANY MC2 where MC1.ND=A.ND")
				.append(" and MC1.CO_CODE=A.CO_CODE and MC1.IS_USED='Y' and MC1.DIRECTOR_CODE=MC2.CO_CODE and MC1.ND=MC2.ND")
				.append(" and ROWNUM=1)) CO_TOP_NAME")
				.append(",max((select BANK_CODE from MA_BANKNODE where ND=A.ND and BANKNODE_CODE=A.PAY_BANKNODECODE")
				.append(" and ROWNUM=1)) AGENT_BANK_CODE")
				.append(",max((select BANK_NAME from MA_BANKNODE MBN, MA_BANK MB where MBN.ND=MB.ND")
				.append(" and MBN.BANK_CODE=MB.BANK_CODE and MBN.ND=A.ND and MBN.BANKNODE_CODE=A.PAY_BANKNODECODE")
				.append(" and ROWNUM=1)) AGENT_BANK_NAME")
				.append(",CASE WHEN A.CP_ADJUST_CODE='201' OR A.CP_ADJUST_CODE='202' THEN '200' ELSE '100'")
				.append(" END CP_ADJUST_CODE")
				.append(",'0' A_STATUS_CODE,OPERATION_TYPE_CODE")
				.append(",sum(CUR_MONEY) SUM_MONEY,sum(NVL(DP_CD_USE_MONEY,0)) SUM_MONEY3,'").append(userid).append("' INPUTOR_ID");
			sb.append(" from V_CP_VOUCHER_FOR_ALL A where PAY_ACC_BILL_ID is null and ND=").append(syear).append(" and VOU_NO in (").append(sbillid);
			sb.append(") ");
			
			String[] strs2 = groupFields.split(",");
			for(int i=0 ; i<strs2.length ; i++) {
				sb.append(" and nvl(").append(strs2[i]).append(",' ')=nvl(?,' ')");
			}
			
			// A. : H2 would read a bare CO_CODE as the select list's max(CO_CODE) CO_CODE
			sb.append(" group by A.").append(groupFields.replace(",", ",A.")).append(")");
			return sb.toString();
		}
		
		//生成单据关联表数据
		private String insertCP_PAY_ACC_RELATION(String billNo) {
			StringBuffer sb = new StringBuffer();
			sb.append("insert into CP_PAY_ACC_RELATION (PAY_ACC_RELATION_ID, CP_VOUCHER_ID, PAY_ACC_BILL_ID)");
			// Each relation id is the bill id joined to the voucher id with "-", so it is unique
			// per voucher within a bill.
			sb.append(" select '").append(billNo).append("'||'-'||CP_VOUCHER_ID PAY_ACC_RELATION_ID, CP_VOUCHER_ID, '").append(billNo).append("'");
			sb.append(" from V_CP_VOUCHER_FOR_ALL A")
				.append(" where PAY_ACC_BILL_ID is null and ND=").append(syear).append(" and VOU_NO in (").append(sbillid);
			sb.append(") ");
			
			String[] strs = groupFields.split(",");
			for(int i=0 ; i<strs.length ; i++) {
				sb.append(" and nvl(").append(strs[i]).append(",' ')=nvl(?,' ')");
			}
			
			return sb.toString();
		}
		
		//修改付款凭证表的账通知单号字段 
		private String updateCP_VOUCHER(String billNo,ArrayList dataArray) {
			StringBuffer sb = new StringBuffer();
			// Parameters are added in the order their placeholders appear: bill id, year, voucher
			// numbers, then group values.
			dataArray.add(billNo);
			dataArray.add(syear);
			dataArray.addAll(abillid);
			sb.append("update CP_VOUCHER set PAY_ACC_BILL_ID=?")
				.append(", STAMP=STAMP+1 where PAY_ACC_BILL_ID is null and ND=?").append(" and VOU_NO in (").append(sbillid);
			sb.append(") ");
			
			String[] strs = groupFields.split(",");
			for(int i=0 ; i<strs.length ; i++) {
				sb.append(" and nvl(").append(strs[i]).append(",' ')=nvl(?,' ')");
				dataArray.add(groupFieldsValue[i]);
			}
			return sb.toString();
		}
		
		//产生账通知单号
		private String getNo(String compoName,String fieldName,TableData td){
			return new NumTool().getNo(compoName, fieldName, td);
		}
		
		//凭证号及分组字段值参数
		private Object[] voucherGroupParams(){
			ArrayList params = new ArrayList();
			params.addAll(abillid);
			for(int i=0 ; i<groupFieldsValue.length ; i++) {
				params.add(groupFieldsValue[i]);
			}
			return params.toArray();
		}
		
		public String cancelBill(String id, HttpServletRequest request) {
			String sql = "";
			ds = DAOFactory.getDataSource();
			StringBuffer sb = new StringBuffer();
			userid = SessionUtils.getAttribute(request, "svUserID");
			// Here sbillid holds the voucher numbers themselves, comma-separated; the helpers
			// split it and bind each piece as a parameter.
			sbillid = id;
			String strId = getPAY_ACC_BILL_ID();
			// An empty id string means none of the vouchers carries a bill id, and the failure
			// message is returned without changing anything.
			if(strId.length() > 0){
				//1.删除相关账通知单
			    sql = deleteCP_PAY_ACC_BILL(strId);
			    DBHelper.executeUpdate(ds,sql,null);
			    //2.删除账通知单清单
			    sql = deleteCP_PAY_ACC_LIST(strId);
			    DBHelper.executeUpdate(ds,sql,null);
			    //3.删除相关账通知关联表
			    sql = deleteCP_PAY_ACC_RELATION(strId);
			    DBHelper.executeUpdate(ds,sql,null);
			  	//4.更新直接支付凭证表PAY_ACC_BILL_ID字段
			    sql = updateCPVOUCHER_Field(strId);
			    // Binds one parameter per comma-separated voucher number, matching the
			    // placeholders that updateCPVOUCHER_Field writes.
			    DBHelper.executeUpdate(ds,sql,sbillid.split(","));
			    
			    sb.append("<return success=\"true\">");
				sb.append("取消生成数据成功.");
				sb.append("</return>");
			}else{
			    sb.append("<return success=\"false\">");
			    sb.append("<message>");
			    sb.append("没有找到生成的直接支付入帐通知单！");
			    sb.append("</message>");
			    sb.append("</return>");
			}
			return sb.toString();
		}


		//删除相关账通知单
		private String deleteCP_PAY_ACC_BILL(String strId){
			StringBuffer sb = new StringBuffer();
			sb.append("DELETE CP_PAY_ACC_BILL WHERE PAY_ACC_BILL_ID IN (");
			sb.append(strId).append(")");
			return sb.toString();
		}
		
		//删除账通知单清单
		private String deleteCP_PAY_ACC_LIST(String strId){
			StringBuffer sb = new StringBuffer();
			sb.append("DELETE FROM CP_PAY_ACC_LIST WHERE PAY_ACC_BILL_ID IN (");
			sb.append(strId).append(")");
			return sb.toString();
		}
		
		//删除相关账通知关联表
		private String deleteCP_PAY_ACC_RELATION(String strId){
			StringBuffer sb = new StringBuffer();
			sb.append("DELETE FROM CP_PAY_ACC_RELATION WHERE PAY_ACC_BILL_ID IN (");
			sb.append(strId).append(")");
			return sb.toString();
		}
		
		//更新直接支付凭证表PAY_ACC_BILL_ID字段
		private String updateCPVOUCHER_Field(String strId){
			StringBuffer sb = new StringBuffer();
			
			// A voucher is cleared if it belongs to one of the found bills or is in the given
			// list. Its STAMP is decreased, opposite to the increase made when the bill was
			// created.
			sb.append("UPDATE CP_VOUCHER SET PAY_ACC_BILL_ID='',STAMP=STAMP-1")
				.append("  WHERE PAY_ACC_BILL_ID IN (").append(strId).append(") OR VOU_NO IN (");
			String[] str = sbillid.split(",");
			for(int i=0; i<str.length; i++){
				sb.append("?");
				if(i!=str.length-1)
					sb.append(",");
			}	
			sb.append(") ");
			
			return sb.toString();
		}
		
		//取得付款凭证表中账通知单号
		private String getPAY_ACC_BILL_ID(){
			StringBuffer sb = new StringBuffer();
			StringBuffer sId = new StringBuffer();
			sb.append("SELECT DISTINCT PAY_ACC_BILL_ID FROM CP_VOUCHER WHERE VOU_NO in (");
			String[] str = sbillid.split(",");
			for(int i=0; i<str.length; i++){
				sb.append("?");
				if(i!=str.length-1)
					sb.append(",");
			}
			sb.append(") ");
			// The split voucher numbers are bound directly, one per "?" written above.
			Delta iDelta= DBHelper.queryToDelta(sb.toString(),(Object [])str);
			if(!iDelta.isEmpty()){
				for (Iterator it = iDelta.iterator(); it.hasNext();) {
					TableData element = (TableData) it.next();
					String elValue = element.getFieldValue("PAY_ACC_BILL_ID");
					if(elValue != null && !elValue.equalsIgnoreCase("")){
						// Each stored value is split on commas as well, and every piece is quoted.
						// For bill ids B1 and B2 the result is 'B1','B2', which the delete
						// statements inline into their IN lists.
						String[] elValueArr = elValue.split(",");
						for( int i=0; i<elValueArr.length; i++) {
							if (sId.length() > 0) {
								sId.append(",");
							}
							sId.append("'").append(elValueArr[i]).append("'");
						}
					}	
				}
			}
			return sId.toString();
		}
		
}
