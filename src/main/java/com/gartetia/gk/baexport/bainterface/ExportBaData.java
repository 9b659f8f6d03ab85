/*
 * Builds an XML-like export string of plan clearing bills from CP_PLAN_CLEAR_BILL and their detail
 * rows in CP_PLAN_CLEAR_LIST, then records the export. The bills are grouped by CDATE. For each
 * date, every bill is formatted into one or more tab-delimited text blocks by the inner
 * ACLIFormatData30 class. Those blocks are wrapped in file elements, either one per block or one
 * per date, depending on the account plan clearing output mode option. Codes are translated
 * through a mapping table loaded from the export rule before any formatting, and file serial
 * numbers continue from the largest EXP_GROUP_ID already recorded for the export type and day.
 * Each bill gets a row in MA_CP_EXP_RECORD, and the export counters of all bills are raised at the
 * end.
 */
package com.gartetia.gk.baexport.bainterface;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.NumTool;
import com.gartetia.gp.util.StringTools;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds per-instance state that the export methods share: the option values read at construction,
 * plus the mapping table and serial-number width that exportACLIListData fills in before any
 * formatting or file naming runs.
 */
public class ExportBaData{
	private static final Logger logger = Logger.getLogger(ExportBaData.class);
	
	//库银中代码
	private String gkCode = null ;	
	//银企业务系统版本
	private String pbsVersion = null;
	//导出规则
	private String ioRuleId = null;
	//账户计划清算单导出模式
	private String acLiOutMode = null;
	//导出文件编码设置 
	private String exportSetting = null;
	//主对照表，用于存储所有的对照信息
	private String[][] compareInformation = null;
	//每行的结束标识符
	private String lineSign = "\n";	
	//导出文件流水号的位数
	private int flowDigit = 0;
	
	/**
	 * Reads all settings once per instance. The line terminator becomes CRLF for any export
	 * setting other than "0", and stays "\n" only when the setting is exactly "0".
	 */
	public ExportBaData(){
		//初始化参数
		//库银中代码
		gkCode = GeneralFunc.getOption("OPT_CP_PBI_T_CODE");
		//银企业务系统版本
		pbsVersion = GeneralFunc.getOption("OPT_CP_PBI_BS_VER");
		//导出规则
		ioRuleId = GeneralFunc.getOption("OPT_CP_PBI_OUTRULE");
		//账户计划清算单导出模式
		acLiOutMode = GeneralFunc.getOption("OPT_CP_PBI_PCB_OUTMODE");
		//导出文件编码设置
		exportSetting = GeneralFunc.getOption("OPT_BB_EXP_SETTING");
		if(!exportSetting.equals("0")) lineSign = "\r\n";

	}

		
		
	/** 
	 * <ul>
	 * <li>根据主单的ID导出数据</li>
	 * </ul>
	 * @param param
	 * @return String，导出字符串
	 * @throws BusinessException
	 * 
	 */
	public String exportACLIListData(TableData param) throws BusinessException{
		// The mapping table and flowDigit must be set before the per-date loop, because
		// getOutValue and getExpGroupId read them during formatting and naming. An unknown system
		// version aborts the export before anything is read or written.
		StringBuffer exportStr = new StringBuffer();
		//加入标签
		exportStr.append("<root>");
		
		//首先获取导出规则对照表（参看接口规范）
		compareInformation = getCompareInformation(ioRuleId);
		
		//根据版本确定流水号位数
		if(pbsVersion.equals("20")){
			flowDigit = 2;
		}else if(pbsVersion.equals("30")){
			flowDigit = 4;
		}else{
			BusinessException ex = new BusinessException("错误的国库银行系统版本选项值。",null);
			throw ex;
		}
		String billIds = (String)param.getField("billIds");
		//从主单中获取数据：DATE为key存放ID字符串
		TableData result = getACLIDateToBillIds(billIds);
		//获取日期List
		List dateKeyList = result.getFieldNames();
		//获取导出日期数
		int dateCount = dateKeyList.size();
		//同一天的数据生成一份文件内容，按日期循环，再循环当天的主单，
		//获取主单信息和子表信息，组装成字符串
		Map billIDMap = null;
		List billIDList = null;
		int billCount = 0;//主单数量
		for(int i = 0; i < dateCount; i++){
			// A fresh map per date keeps each date's file content limited to that date's bills; as
			// a HashMap it gives the bills no particular order.
			billIDMap = new HashMap(); 
			// Each date key maps to a comma-joined ID string built by getACLIDateToBillIds, so
			// splitting it recovers that date's bill IDs.
			billIDList = StringTools.split((String)result.getField(
					(String)dateKeyList.get(i)), ",");
			billCount = billIDList.size(); 
			for(int  j= 0; j < billCount; j++){
				String eachBillId = (String)billIDList.get(j);
				//获取每个主单返回的字符串。须要传进来主单ID
				List resultList = getReturnStrForEachBill(eachBillId);
				billIDMap.put(eachBillId, resultList);
			}	
			//针对每天的数据生成文件内容
			String fileContent = getFileContentForEachDate(billIDMap,param);
			exportStr.append(fileContent);
		}
		//最后加个标签并且更新导出次数
		exportStr.append("</root>");
		// Export counters are raised only after every date's content has been built, so an
		// exception in an earlier step leaves EXP_TIMES unchanged.
		updateACLITable(billIds);
		return exportStr.toString();
	}
	
	/**
	 * <P>
	 * 更新清算额度通知单导出次数
	 * </p>
	 * 
	 * @param billIds
	 *            String 清算额度通知单Id
	 * @throws BusinessException
	 */
	private void updateACLITable(String billIds)
			throws BusinessException {
		// Adds one to EXP_TIMES for every listed bill; nvl treats a missing count as 0, so the
		// first export stores 1.
		StringBuffer sb = new StringBuffer();
		sb.append("update CP_PLAN_CLEAR_BILL set EXP_TIMES=nvl(EXP_TIMES, 0)+1 ");
		// The IDs are bound as parameters, one "?" per ID, rather than spliced into the SQL text.
		String[] ids = toIdArray(billIds);
		sb.append(" where PLAN_CLEAR_BILL_ID in ( ");
		sb.append(placeholders(ids.length));
		sb.append(" ) ");
		try {
			DBHelper.executeUpdate(sb.toString(), ids);
		} catch (SQLException e) {
			BusinessException pe = new BusinessException("更新清算额度通知单出错");
			logger.error("更新清算额度通知单出错");
			throw (pe);

		} 
	}

	
	/**
	 * <p> 
	 * 生成一天数据的文件内容，并更新导出记录表
	 * key：单据ID
	 * value：List，该单据的导出字符串
	 * </p>
	 * @return String
	 * @throws BusinessException
	 */
	private String getFileContentForEachDate(Map dateMap,TableData masterData)throws BusinessException{
		//文件的内容
		String fileContent = null ;
		
		//如果选择的是单科目独立成文件则使用该方法：每条记录一个<file>标签
		//如果选择的是多科目合并成文件则使用该方法：所有记录在一个<file>标签中
		//导出方式：0、单科目独立成文件；1、多科目合并成文件；
		if(acLiOutMode.equalsIgnoreCase("0")){
			// Mode "0" gives each formatted block its own file element; any other value merges the
			// whole date into one file element.
			fileContent = processReturnStrForSingleCoCodeSingleFile(dateMap,masterData);
		}
		else{
			fileContent = processReturnStrForMultiCoCodeSingleFile(dateMap,masterData);
		}
		return fileContent.toString();
	}
	
	

	/**
	 * 单科目独立成文件导出，并更新导出记录表
	 * <p>每条导出记录生成一个文件，文件名是日期+流水号+业务代码+填补码，
	 * 流水号在当天最大流水号基础上递增
	 * </p>
	 * 
	 * @param billIdMap 单据ID与导出字符串的对应
	 * @param masterData 导出信息表
	 * @throws BusinessException
	 */
	private String processReturnStrForSingleCoCodeSingleFile(Map billIdMap,TableData masterData) throws BusinessException {
		// For each bill, every block becomes a file named with the next serial number, and all of
		// the bill's file names are stored comma-joined in one export record.
		StringBuffer fileContent = new StringBuffer();
		//遍历每个业务单据Id并且获取导出字符串也即每行记录
		for(Iterator billIdMapItr = billIdMap.keySet().iterator(); billIdMapItr.hasNext(); ){
			String eachPlanBillId = (String)billIdMapItr.next();
			List recordContentList = (ArrayList)billIdMap.get(eachPlanBillId);
			//流水号
			String maxExpGroupId = getMaxExpGroupId(masterData);
			String fileName = "";
			//导出记录总数
			int exportRecordsCount = recordContentList.size();
			//根据导出单据个数，生成流水号然后更新导出记录表
			for(int i = 0; i < exportRecordsCount; i++){
				String eachFileContent = (String)recordContentList.get(i);
				//获取导出文件名称
				String exportFileName = getExpFileName(masterData,maxExpGroupId);
				fileName = new StringBuffer().append(fileName).append(exportFileName).toString();
				if(i != exportRecordsCount -1){
					fileName = new StringBuffer().append(fileName).append(",").toString();
				}
				//下一个递增的流水号
				maxExpGroupId = String.valueOf(Integer.parseInt(maxExpGroupId)+1);
				//每个清算额度通知单导出来的记录字符串
				fileContent.append("< file FILE_NAME='");
				fileContent.append(exportFileName);
				fileContent.append("'>");
				fileContent.append(eachFileContent);
				fileContent.append("< /file>");				
			}			
			//记录导出信息
			recordExpInfo(masterData,eachPlanBillId,maxExpGroupId,fileName);
		}
		return fileContent.toString();
	}

	/**
	 * Inserts one MA_CP_EXP_RECORD row marked IS_VALID '1'. Text from masterData is passed through
	 * escapeSql, while the generated record ID, the rule ID and the serial number are appended as
	 * they are. The stored EXP_GROUP_ID is what later getMaxExpGroupId calls read back.
	 */
	private void recordExpInfo(TableData masterData,String billIds,String expGroupId,String fileName) throws BusinessException{
		//获取导出记录Id
		NumTool numTool = new NumTool();
		String expRecordId = numTool.getNo("MA_CP_EXP_RECORD",
				"EXP_RECORD_ID", new TableData());
		//导出单据类型
		String expType = (String) masterData.getField("expType");
		//导出日期
		String expDate = (String) masterData.getField("expDate");
		//导出操作员
		String expOperator = (String) masterData.getField("expOperator");
		//备注
		String remark = (String) masterData.getField("remark");
		//年度
		String nd = (String) masterData.getField("nd");
		StringBuffer sb = new StringBuffer();
		sb.append("insert into MA_CP_EXP_RECORD(EXP_RECORD_ID,IO_RULE_ID,ND,EXP_TYPE,BILL_ID,");
		sb.append("EXP_DATE,EXP_GROUP_ID,EXP_OPERATOR_ID,REMARK,EXP_FILE,IS_VALID) values ( '");
		sb.append(expRecordId);
		sb.append("','");
		sb.append(ioRuleId);
		sb.append("','");
		sb.append(escapeSql(nd));
		sb.append("','");
		sb.append(escapeSql(expType));
		sb.append("','");
		sb.append(escapeSql(billIds));
		sb.append("',");
		//日期
		sb.append("to_date('");
		sb.append(escapeSql(expDate));
		sb.append("', 'yyyy-mm-dd'),'");
		sb.append(expGroupId);
		sb.append("','");
		sb.append(escapeSql(expOperator));
		sb.append("','");
		sb.append(escapeSql(remark));
		sb.append("','");
		sb.append(escapeSql(fileName));
		sb.append("','1'");
		sb.append(" ) ");
		try{
			DBHelper.executeUpdate(sb.toString(), null);
		}catch(SQLException e){
			BusinessException pe = new BusinessException("更新导出记录表出错");
			logger.error("更新导出记录表出错");
			throw (pe);
		}
		
	}

	/*
	 * 转义SQL字符串中的单引号
	 */
	private static String escapeSql(String value){
		// Doubles each single quote so the value can sit inside a quoted SQL literal; for example,
		// O'Neil becomes O''Neil. Null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/*
	 * 将逗号分隔的单据ID串拆分为参数数组（去掉两端的单引号）
	 */
	private static String[] toIdArray(String billIds){
		// Accepts IDs either bare or as quoted SQL literals. Example: "'A1', 'B''2'" yields A1 and
		// B'2. Each item is trimmed, one pair of enclosing quotes is removed, and doubled quotes
		// are undone.
		List items = StringTools.split(billIds, ",");
		String[] ids = new String[items.size()];
		for(int i = 0; i < ids.length; i++){
			String id = ((String)items.get(i)).trim();
			if(id.length() >= 2 && id.startsWith("'") && id.endsWith("'")){
				id = id.substring(1, id.length() - 1).replace("''", "'");
			}
			ids[i] = id;
		}
		return ids;
	}

	/*
	 * 生成IN子句的参数占位符
	 */
	private static String placeholders(int count){
		// Example: 3 gives "?,?,?", matching the array from toIdArray one-to-one.
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < count; i++){
			if(i > 0) sb.append(",");
			sb.append("?");
		}
		return sb.toString();
	}

	/**
	 * <p>获取导出文件名</p>
	 * @param masterData
	 * @return
	 * @throws BusinessException
	 */
	private String getExpFileName(TableData masterData,String expGroupId) throws BusinessException{
		//导出日期
		String expDate = (String) masterData.getField("expDate");
		//操作类型
		String operType = (String) masterData.getField("operType");

		//导出日期格式YYYYMMDD，目前是YYYY-MM-DD格式，需要转换一下
		String tempDate = expDate.replaceAll("-", "");
		//日期+流水号获取文件名
		String expGroupIdStr = getExpGroupId(expGroupId);
		// Name = date without dashes + padded serial + operType + "0". Example: with flowDigit 4
		// and an incoming serial of "5", the middle part is "0006".
		String fileName = new StringBuffer().append(tempDate).append(expGroupIdStr)
			.append(operType).append("0").toString();
		return fileName;
	}
	
	/*
	 * 获取流水号
	 */
	private String getExpGroupId(String expGroupId){
		// Adds one, then left-pads with zeros to flowDigit digits. Example: flowDigit 2 turns "3"
		// into "04". A longer value is kept whole, so "99" becomes "100".
		String expGroupIdStr = String.valueOf(Integer.parseInt(expGroupId)+1) ;
		int len = flowDigit - expGroupIdStr.length();
		for(int itr = 0; itr < len; itr++){
			expGroupIdStr = new StringBuffer().append("0").append(expGroupIdStr).toString();
		}		
		return expGroupIdStr;
	}
	/**
	 * <p>获取当前导出类型在导出日期当天的最大流水号</p>
	 * 
	 * @param masterData
	 * @return
	 * @throws BusinessException
	 */
	private String getMaxExpGroupId(TableData masterData)
			throws BusinessException{
		//导出类型用于判断是业务单据的哪一类，作为获取单据类型的条件
		//前台设置该类型
		String expType = (String) masterData.getField("expType");//额度通知单，额度通知退回单....
		//导出日期
		String expDate = (String) masterData.getField("expDate");
		// Compares only the calendar day of EXP_DATE with expDate, and nvl makes the result 0 when
		// that type has no records yet that day, so the first file of a day gets serial 1.
		StringBuffer sb = new StringBuffer();
		sb
				.append("select nvl(max(to_number(EXP_GROUP_ID)),0) EXP_GROUP_ID ");
		sb.append("from ma_cp_exp_record ");
		sb.append(" where exp_type='");
		sb.append(escapeSql(expType));
		sb.append("' and  to_date(to_char(EXP_DATE, 'yyyy-mm-dd'), 'yyyy-mm-dd') ");
		sb.append("=to_date('");
		sb.append(escapeSql(expDate));
		sb.append("', 'yyyy-mm-dd')");

		String sql = sb.toString();

		//获取当前业务单据的最大的流水号
		Hashtable ht = Tool.getSingleResult(sql);
		String maxExpGroupId = (String) ht.get("EXP_GROUP_ID");
		return maxExpGroupId;
		
	}
	/*
	 * <p>获取导出文件内容</p>
	 * <p>不同科目的数据合并到同一个文件中</p>
	 */
	private String processReturnStrForMultiCoCodeSingleFile(Map billIdMap,TableData masterData)
			throws BusinessException {
		StringBuffer fileContent = new StringBuffer();
		//获取当前导出方式的最大流水号
		String maxExpGroupId = getMaxExpGroupId(masterData);
		//获取导出文件名
		String fileName = getExpFileName(masterData,maxExpGroupId);
		Iterator itr = billIdMap.keySet().iterator();
		// Every block is prefixed with "**" inside the single file element.
		fileContent.append("< file FILE_NAME='");
		fileContent.append(fileName);
		fileContent.append("'>");
		//获取下一个流水号
		String nextFlwNo = String.valueOf(Integer.parseInt(maxExpGroupId)+1);
		while (itr.hasNext()) {
			String eachPlanBillId = (String) itr.next();
			List recordContentList  = (ArrayList) billIdMap.get(eachPlanBillId);
			int recordCount = recordContentList.size();
			for (int i = 0; i < recordCount; i++) {
				fileContent.append("**");
				String eachFileContent = (String) recordContentList.get(i);
				fileContent.append(eachFileContent);
			}
			// Each bill in the merged file gets its own export record, all with the same serial
			// and file name. Example: a maximum of 5 records 6 for every bill, matching the name
			// built from 5+1.
			recordExpInfo(masterData,eachPlanBillId,nextFlwNo,fileName);
		}		
		fileContent.append("< /file>");
		return fileContent.toString();
	}

	/**
	 * <p>获取一个主单导出后返回的字符串List</p>
	 * @param planBillId
	 * @return List 导出字符串
	 * @throws BusinessException
	 */
	private List getReturnStrForEachBill(String planBillId) throws BusinessException{
		// Takes the first master row for the ID, joins it with all of that bill's detail rows, and
		// returns the formatted blocks.
		List retList = new ArrayList();
		Delta masterTableData = getACLIMainTableData(planBillId);
		Delta slaveTableData = getACLISubTableData(planBillId);
		List retStrs = getReturnStrForEachBill((TableData)masterTableData.get(0),
				slaveTableData);
		retList.addAll(retStrs);
		return retList;
	}	
	
	/**<p>明细单数据数据导出List获取</p>
	 * <p>获取类型为3.0版本</p>
	 * 
	 */
	private List getReturnStrForEachBill(TableData masterTableData, Delta slaveTableData)
			throws BusinessException {
		List retList = new ArrayList();
		String coCode = (String) masterTableData.getField("CO_CODE");
		ACLIFormatData30 formatData = new ACLIFormatData30();
		
		// Company type "02" formats the bill as a single block. Any other type, or a blank company
		// code, splits the details into one block per mapped company code.
		if (!isBasicCompany(coCode, String.valueOf((Object) masterTableData.getField("ND")))) {
			retList.addAll(formatData.getMultiCoCodeData(masterTableData,
					slaveTableData));
		} else {
			retList.add(formatData.getSingleCoCodeData(masterTableData,
					slaveTableData));

		}
		return retList;
	}
	
	/**
	 * <p>判断科目是否基层单位，如果是基层单位，则是单独导出而不合并导出同一科目</p>
	 * @param coCode
	 * @return
	 */
	private boolean isBasicCompany(String coCode, String nd) {
		// Looks the company up by code and year (ND). A blank or null code returns false without
		// querying, and a missing row or any type other than "02" (case-insensitive) also yields
		// false.
		boolean flag = false;
		if (coCode == null || coCode.trim().length() == 0) {
			return false;
		}
		String typeCode = (String) DBHelper.queryOneValue(
				"select CO_TYPE_CODE from MA_COMPANY WHERE co_code= ? and nd=?",
				new String[] {coCode, nd });
		if (typeCode != null && typeCode.equalsIgnoreCase("02")) {
			flag = true;
		}
		return flag;
	}
	
	
	
	
	/**
	 * 获取主表数据，用于组装字符串
	 * @param planBillId
	 * @return
	 * @throws BusinessException
	 */
	private Delta getACLIMainTableData(String planBillId)throws BusinessException{
		//存放主表数据
		Delta retDelta = null;
		StringBuffer sb = new StringBuffer();
		// Master row of one bill, queried with its ID bound as a parameter.
		sb.append("select * from CP_PLAN_CLEAR_BILL where PLAN_CLEAR_BILL_ID=?");
		retDelta = DBHelper.queryToDelta(sb.toString(),new String[] {planBillId});
		return retDelta ;
	}
	/**
	 * 获取子表数据
	 * @param planBillId
	 * @return
	 * @throws BusinessException
	 */
	private Delta getACLISubTableData(String planBillId)throws BusinessException{
		//存放子表数据
		Delta retDelta = null;
		StringBuffer sb = new StringBuffer();
		// All detail rows of one bill. Their CO_CODE, B_ACC_CODE, OUTLAY_CODE and MONEY are used
		// by the formatters.
		sb.append("select * from CP_PLAN_CLEAR_LIST where plan_clear_bill_id=?");
		retDelta = DBHelper.queryToDelta(sb.toString(),new String[] {planBillId});
		return retDelta;
	}
	
	/**
	 * <p>
	 * 根据导出日期获取当天需要导出的清算额度通知单ID
	 * </p>
	 * 
	 * @param billIds
	 *            String
	 * @return TableData
	 * @throws BusinessException
	 */
	public TableData getACLIDateToBillIds(String billIds) throws BusinessException {
		// Groups bill IDs by CDATE into comma-joined strings. Example: rows (D1,A), (D2,B), (D1,C)
		// give D1="A,C" and D2="B".
		TableData result = new TableData();
		Delta delta = getACLIDateBillIdsDelta(billIds);
		for(Iterator itr =delta.iterator(); itr.hasNext(); ){
			TableData temp = (TableData)itr.next();
			String cdate = (String) temp.getField("CDATE");
			String billId = (String) temp.getField("PLAN_CLEAR_BILL_ID");
			// An absent or empty entry starts a new list for that date; otherwise the ID is
			// appended after a comma.
			if (result.getField(cdate) == null || result.getField(cdate) == "") {
				result.setField(cdate, billId);
			} else {
				String value = (String) result.getField(cdate);
				value = value + "," + billId;
				result.setField(cdate, value);
			}
		}
		return result;

	}
	/**
	 * <p>
	 * 获取日期和清算额度通知单ID
	 * </p>
	 * 
	 * @param billIds
	 * @return
	 * @throws BusinessException
	 */
	private Delta getACLIDateBillIdsDelta(String billIds) throws BusinessException {
		Delta delta = null;
		StringBuffer sb = new StringBuffer();
		sb
				.append("select CDATE, PLAN_CLEAR_BILL_ID from CP_PLAN_CLEAR_BILL where PLAN_CLEAR_BILL_ID in ( ");
		// Uses the same ID parsing and placeholders as updateACLITable, so both statements act on
		// the same set of bills.
		String[] ids = toIdArray(billIds);
		sb.append(placeholders(ids.length));
		sb.append(" ) ");
		delta = DBHelper.queryToDelta(sb.toString(), ids);
		return delta;
	}
	
	
	/*
	 * 获取对照值
	 */
	private String[][] getCompareInformation(String ioRuleId) throws BusinessException{
		StringBuffer sb = new StringBuffer();
		
		//ND, IN_FIELDNAME,  TNS_RELATION_ID,SOURCE_VALUE_CODE,SOURCE_VALUE_NAME,OUT_VALUE_CODE,OUT_VALUE_NAME
		sb.append("select A.ND, A.IN_FIELDNAME, A.TNS_RELATION_ID, B.SOURCE_VALUE_CODE, B.SOURCE_VALUE_NAME");
		sb.append(", B.OUT_VALUE_CODE, B.OUT_VALUE_NAME");
		sb.append(" from MA_CP_IO_RULE_DETAIL A, MA_CP_GLVOU_TNS_R_DETAIL B");
		sb.append(" where A.ND=B.ND and A.TNS_RELATION_ID=B.TNS_RELATION_ID and IO_RULE_ID='");
		sb.append(ioRuleId);
		sb.append("'");
		// Joins the rule's field definitions with their translation details on year and relation
		// ID.
		ArrayList result = Tool.getListResult(sb.toString());
		// An export rule with no mappings stops the export, since codes could not be translated.
		if(result.size() < 1){
			BusinessException be = new BusinessException("没有找到任何对照信息，请先在导出规则中进行设置。",null);
			throw be;
		}
		//主对照表，用于存储所有的对照信息
		String[][] returnStr = new String[result.size()][3];
		for(int num = 0,size = result.size(); num < size; num++){
			Hashtable table = (Hashtable)result.get(num);
			returnStr[num][0] = Tool.getFieldStringValue(table,"IN_FIELDNAME");
			returnStr[num][1] = Tool.getFieldStringValue(table,"SOURCE_VALUE_CODE");
			returnStr[num][2] = Tool.getFieldStringValue(table,"OUT_VALUE_CODE");
		}
		return returnStr;
	}
	
	/**
	 * <p>
	 * 获取对照值，根据字段名以及该字段原始值去获取对照值,
	 * </p>
	 * 
	 * @param fieldKey
	 * @param fieldValue
	 * @return String
	 * @throws BusinessException
	 */
	private String getOutValue(String fieldKey,String fieldValue) throws BusinessException{
		String fieldValueCompared = "";
		// An empty source value maps to an empty string without searching.
		if (fieldValue.equals(""))
			return "";
		int targetElementCnt = compareInformation.length;
		for (int num = 0; num < targetElementCnt; num++) {
			// The first row matching both the field name and the source value wins. With no match
			// the result stays "", so untranslated codes are exported blank.
			if (compareInformation[num][0].equals(fieldKey)
					&& compareInformation[num][1].equals(fieldValue)) {				
				fieldValueCompared = compareInformation[num][2];
				break;
			}
		}
		return fieldValueCompared;
	}
	/**
	 * 生成库银凭证号：前缀9加上数据库序列值（7位，不足补0）
	 * @param billId
	 * @return
	 * @throws BusinessException
	 */
	private String convert(String billId)throws BusinessException{
		String hexString = null;
		StringBuffer sql = new StringBuffer();
		// Each call takes a new sequence value, left-pads it with zeros to 7 characters and
		// prefixes "9". Example: 42 gives "90000042". The billId argument does not enter the
		// result.
		sql.append("select lpad(BA_EXPORTSEQ.NEXTVAL,7,0) from dual");
		Connection con = DAOFactory.getInstance().getConnection();
		//从数据库序列获取编号
		try {
			Object value = DBHelper.queryOneValue(con,sql.toString(),null);			
			hexString = new StringBuffer().append("9").append(String.valueOf(value)).toString();
		} catch (SQLException e) {			
			throw new RuntimeException(e);
		} finally {
			// The connection is closed on every path, including when a SQLException is rethrown as
			// an unchecked exception.
			DBHelper.closeConnection(con);
		}
		return hexString;
	}
	
	/**
	 * Sums string amounts as doubles and formats with two decimals. Example: "10.5" and "-2" give
	 * "8.50"; an empty list gives "0.00". Amounts are already negated for bill type "2" by
	 * getSortedDetailData, so such totals come out negative.
	 */
	private String getSumMoney(List moneys) throws BusinessException {
		String money = "0";
		double totalMoney = 0.0d;
		int listLength = moneys.size();
		for (int i = 0; i < listLength; i++) {			
			totalMoney += Double.parseDouble((String) moneys.get(i));
		}
		money = new DecimalFormat("0.00").format(totalMoney).toString();
		return money;
	}
	
	/**
	 * Groups detail rows by translated company code. Each value is a two-element list: formatted
	 * detail lines at index 0 and raw amounts at index 1. Lines hold account, outlay, amount and a
	 * fixed "0.00" funding-source column; the company code is left out because the header of each
	 * group carries it.
	 */
	private Map getSortedDetailData(Delta slaveTableData,String billType,String delimiter) throws BusinessException {
		Map d = new HashMap();
		int size = slaveTableData.size();
		for (int i = 0; i < size; i++) {
			TableData row = (TableData) slaveTableData.get(i);
			String coCode = getOutValue("CO_CODE", (String) row.getField("CO_CODE"));
			List companyDetailData = (ArrayList) d.get(coCode);
			if (companyDetailData == null) {
				companyDetailData = new ArrayList(2);
				ArrayList recodes = new ArrayList();
				companyDetailData.add(recodes);
				ArrayList moneys = new ArrayList();
				companyDetailData.add(moneys);
			}
			ArrayList recodes = (ArrayList) companyDetailData.get(0);
			ArrayList moneys = (ArrayList) companyDetailData.get(1);
			StringBuffer sb = new StringBuffer();
			sb.append(getOutValue("B_ACC_CODE", (String) row.getField("B_ACC_CODE")));
			sb.append(delimiter);
			sb.append(getOutValue("OUTLAY_CODE", (String) row.getField("OUTLAY_CODE")));
			sb.append(delimiter);
			sb.append(formateMoney(row.getFieldValue("MONEY"),billType));
			sb.append(delimiter);
			//资金来源科目
			sb.append("0.00");
			sb.append(lineSign);
			recodes.add(sb.toString());
			String money = row.getFieldValue("MONEY");
			if("2".equals(billType)){
				money = new StringBuffer().append("-").append(money).toString();
			}
			moneys.add(money);
			d.put(coCode, companyDetailData);
		}
		return d;
	}
	
	/**
	 * Formats to two decimals and prefixes "-" for bill type "2". Example: "12.3" gives "12.30",
	 * or "-12.30" for type "2".
	 */
	private String formateMoney(String money,String billType)throws BusinessException{
		String formatedMoney = new DecimalFormat("0.00").format(Double.valueOf(money)).toString();
		if("2".equals(billType)){
			return new StringBuffer().append("-").append(formatedMoney).toString();
		}else{
			return formatedMoney;
		}
	}
//==============================================================================================
	
	class ACLIFormatData30  extends AbsractExportFormatData {
		/**
		 * The comma-separated ACLI.SUMARY property lists the header columns. Entries that are not
		 * constants carry the column name after their first character, and entry 0 is never read
		 * because gkCode is always written in its place.
		 */
		String[] fields = properties.getProperty("ACLI.SUMARY").split(
		",");
		
		/**
		 * The column delimiter defaults to a tab when FIELD.DELIMITER is not set.
		 */
		String delimiter = properties.getProperty("FIELD.DELIMITER",
				"\t");			
		/**
		 * Produces one block per translated company code: a header line followed by that group's
		 * detail lines.
		 */
		private  List getMultiCoCodeData(TableData masterTableData,
				Delta slaveTableData) throws BusinessException {
			List list = new ArrayList();
			//输入字段名
			String name = null;
			
			String clientVoucherNo = null;
			
			String billType = (String)masterTableData.getField("BILL_TYPE");
			
			Map sortedData = getSortedDetailData(slaveTableData,billType,delimiter);
			Iterator iter = sortedData.keySet().iterator();
			List recordList = null;
			
			while (iter.hasNext()) {
				StringBuffer sb = new StringBuffer();
				String coCode = (String) iter.next();
				List companyDetailData = (ArrayList) sortedData.get(coCode);
				recordList = (ArrayList) companyDetailData.get(0);
				ArrayList moneys = (ArrayList) companyDetailData.get(1);
				
				
				
				// Each header starts with gkCode; every further column is written as delimiter
				// plus value.
				sb.append(gkCode);
				//输出字段为索引，所以从1开始
				for ( int i=1; i< fields.length;i++){
					String eachField = fields[i];
					String field = null;
					if(isConstants(eachField)){
						field = eachField;
					}else{
						name = eachField.substring(1);						
						field = masterTableData.getFieldValue(name);
						if(isInSpecial(eachField,"ACLI")){
							field = handleSpecialField(eachField,field,"ACLI");
						}
						// SUM_MONEY is the group's own total, not the master's, so the per-company
						// blocks split the bill's amount.
						if ("SUM_MONEY".equals(name)){//单据合计
							field = getSumMoney(moneys);
						}
						 if("BILL_NO".equals(name)){
							clientVoucherNo = masterTableData.getFieldValue("BILL_NO");
							// Each company block draws its own sequence number, so blocks from one
							// bill get different voucher numbers.
							field = convert(clientVoucherNo);
						}else if ("CO_CODE".equals(name)){
							// The company column is the group key, which is already translated.
							field = coCode;
						}else if("FUND_CODE".equals(name)){//资金类型
							field = getOutValue("FUND_CODE", (String) masterTableData.getField("FUND_CODE"));
						}
					}					 
					sb.append(delimiter);//分隔标志
					sb.append(field);//追加值
				}
				sb.append(lineSign);
				int fieldCount = recordList.size();
				for(int i = 0; i< fieldCount; i++){
					String eachrecord = (String)recordList.get(i);
					sb.append(eachrecord);
				}
				list.add(sb.toString());
			}
			
			return list;

		}
		
		/**
		 * Produces one block for the whole bill: a header line from the master row, then one line
		 * per detail row.
		 */
		private String getSingleCoCodeData(TableData masterTableData,
				Delta slaveTableData) throws BusinessException {
			StringBuffer sb = new StringBuffer();
			//写入库银机构代码
			sb.append(gkCode);
			//输入字段名
			String name = null;
			
			boolean isNeedCoCode = true;	
			String money = null;
			String billType = (String)masterTableData.getField("BILL_TYPE");
			//输出字段为索引，所以从1开始
			for ( int i=1; i< fields.length;i++){
				String eachField = fields[i];
				String field = null;
				if(isConstants(eachField)){//常量直接返回
					field = eachField;
				}else{
					name = eachField.substring(1);
					field = masterTableData.getFieldValue(name);
					if(isInSpecial(eachField,"ACLI")){
						field = handleSpecialField(eachField,field,"ACLI");
					}
					// Any column entry containing CO_CODE turns off the per-row company code in
					// the detail lines.
					if(eachField.indexOf("CO_CODE")!=-1){// 明细信息中已包含单位代码					
						isNeedCoCode = false;
					}
					if ("SUM_MONEY".equals(name)){
						// Takes the master's own total, signed for bill type "2" by formateMoney.
						money = masterTableData.getFieldValue("SUM_MONEY");
						field = formateMoney(money,billType);
					}
					 // These two columns are exported as their translated codes instead of the raw
					 // master values.
					 if("CO_CODE".equals(name) || "FUND_CODE".equals(name)){
						String target = masterTableData.getFieldValue(name);
						// 将科目与当前导出规则对照
						field = getOutValue(name, target);
					}
				}					 
				sb.append(delimiter);//分隔标志
				sb.append(field);//追加值
			}
			
			sb.append(lineSign);
			iteListObject( sb, slaveTableData, isNeedCoCode,billType);
			return sb.toString();
		}
		
		/**
		 * Writes each detail row on its own line as account, outlay, signed amount and a fixed
		 * "0.00" funding-source column. The translated company code goes first only when the
		 * header omitted it.
		 */
		private  void iteListObject( StringBuffer sb,  Delta slaveTableData,
				boolean isNeedCoCode,String billType) throws BusinessException {
			for (Iterator it = slaveTableData.iterator(); it.hasNext();) {
				TableData row = (TableData)it.next();
				if (isNeedCoCode) {
					String coCode = (String) row.getField("CO_CODE");
					// 将科目与当前导出规则对照
					sb.append(getOutValue("CO_CODE", coCode));
				}			
				String b_ACCOUNT_CODE = (String) row.getField("B_ACC_CODE");
				//支出功能科目
				sb.append(getOutValue("B_ACC_CODE", b_ACCOUNT_CODE)).append(delimiter);
				String outLayCode = (String) row.getField("OUTLAY_CODE");
				// 经济分类科目
				sb.append(getOutValue("OUTLAY_CODE", outLayCode)).append(delimiter);
				String money = row.getFieldValue("MONEY");
				sb.append(formateMoney(money,billType));
				//资金来源科目
				sb.append(delimiter);
				sb.append("0.00");
				sb.append(lineSign);
			}

		}		
	}
//============================================================================================== 
	
}
