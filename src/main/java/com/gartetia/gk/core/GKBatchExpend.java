/*
 * Writes off a batch of bills against budget-indicator or project-plan balance rows.
 * saveExpendData loads the selected bills and, for each one, looks for the single balance row that
 * matches its dimension values. It then checks that this row covers every bill in the batch
 * sharing the same condition, and queues a bill update, a balance increment and a record insert.
 * getQueryCondi builds the conditions by joining the dimension filters of getDecEleQueryCondi with
 * the fixed availability and year filters of getBIFixQueryCondi. The balance table, key, year,
 * month, bill type and flag value are instance fields set at the start of each saveExpendData
 * call, and the helpers read them.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.config.BillElementBean;
import com.gartetia.gk.gkinterface.GKBatchExpendInterface;
import com.gartetia.gk.pub.Pub;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.SessionUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 批量核销
 */
public class GKBatchExpend implements GKBatchExpendInterface{
	
	private static final Logger logger = Logger.getLogger(GKBatchExpend.class);
	
	private DataSource ds = null; //数据库连接
	
	private String businessTable = null; //主业务表名
	
	/**
	 * Chosen on each saveExpendData call from ExpendSign, either BI_BALANCE or DP_BALANCE,
	 * together with balanceId, billtypecode and decFieldValue.
	 */
	private String balanceTable = null; //余额表名--核销维度--指标表
	
	private String balanceId = null; //余额表主键名
	
	private String businessTPrimaryKey = null; //主业务表主键名
	
	private String year = null; //核销年度
	
	/**
	 * Holds only the middle part of the session transaction date; getDpBalanceMoneyString parses
	 * it as an int.
	 */
	private String month = null;

	private String billtypecode = null; //单据类型编码
	
	/**
	 * Column of the balance table that setBiBalDPMoney increases by each bill's amount.
	 */
	private String balanceMoney = null;
	
	/**
	 * Column of the business table that receives decFieldValue when a bill is written off.
	 */
	private String decFieldName = null;
	
	private String decFieldValue = null;
	
	/**
	 * 根据主业务表名,主键列名,维度余额字段,初始化数据业务核心
	 * @param ds
	 * @param businessTable
	 * @param businessTPrimaryKey
	 * @param balanceMoney
	 * @param decFieldName
	 */
	public GKBatchExpend(DataSource ds, String businessTable, String businessTPrimaryKey,
			String balanceMoney, String decFieldName){
		// Only the business-side names are fixed here; the balance-side fields stay null until
		// saveExpendData picks them.
		this.ds = ds;
		this.businessTable = businessTable;
		this.businessTPrimaryKey = businessTPrimaryKey;
		this.balanceMoney = balanceMoney; 
		this.decFieldName = decFieldName;
	}
	
	/**
	 * Writes off the bills named by the IDS request attribute and returns a message: a shortfall
	 * notice, a list of bills without a unique balance row, or success.
	 */
	public String saveExpendData(HttpServletRequest request) throws BusinessException {
		String userId = SessionUtils.getAttribute(request, "svUserID");
		year = SessionUtils.getAttribute(request, "svNd");
		month = SessionUtils.getAttribute(request, "svTransDate");
		// Keeps the second '-'-separated part, so a value shaped like yyyy-mm-dd yields its month
		// digits; a value without '-' throws here.
		month = month.split("-")[1];
		String expendSign = request.getParameter("ExpendSign");  //ExpendSign - 预算指标或项目计划
		boolean enoughFlag = true;
		// Only these two signs set the balance-side fields; any other value leaves them as an
		// earlier call set them.
		if(expendSign.equalsIgnoreCase("expendbi")){
			balanceTable = "BI_BALANCE";
			balanceId = "BI_BALANCE_ID";
			billtypecode = "003";
			decFieldValue = "2";
		}else if(expendSign.equalsIgnoreCase("expenddp")){
			balanceTable = "DP_BALANCE";
			balanceId = "DP_BALANCE_ID";
			billtypecode = "006";
			decFieldValue = "1";
		}
		// biIDmap maps bill id to matched balance id; decRecMap maps 'billId★balanceId' to the
		// bill's CUR_MONEY, so two bills on one balance row stay separate entries and each adds
		// its own amount.
		Map dpIDmap = new HashMap();
		Map biIDmap = new HashMap();
		Map decRecMap = new HashMap();
		//获取申请
		Delta businessData = getBusinessData(request);
		Iterator it = businessData.iterator();
		//生成ID准备
		String idPrefix = getIdPrefix(userId,6);
        List executeSQLsList = new ArrayList();
		StringBuffer sbErrorMsg = new StringBuffer(); 
		StringBuffer sbDecFalseBill = new StringBuffer();
		long lkey = System.currentTimeMillis();
		try {
			while(it.hasNext()) {
				//移动指针
				TableData tdQuery = (TableData) it.next();
				String curId = tdQuery.getFieldValue(businessTPrimaryKey);//申请单ID
				//查看是否有符合条件的指标
                String biQueSql =  getQueryCondi(tdQuery);
                String bisql = new StringBuffer().append("SELECT COUNT(*) FROM ")
				.append(balanceTable).append(" BAL WHERE  ").append(biQueSql).toString();
                BigDecimal count = (BigDecimal)DBHelper.queryOneValue(ds, bisql, null);
                logger.debug(new StringBuffer().append("查看是否有符合条件的指标 111  ").append(bisql).toString());
				// Exactly one matching row is required; zero rows, several rows or a null count
				// put the bill on the failure list, while the other bills still go on.
				if(!(count != null && count.intValue() == 1)){
					//找不到指标，未能核销成功
					if(sbDecFalseBill.length() > 0){
						sbDecFalseBill.append(new StringBuffer().append(" , ").append(curId).toString());
					}
					else{
						sbDecFalseBill.append(curId);
					}
				}else{		
					//判断余额是否够用
					boolean res = isBalanceEnough (businessData, tdQuery);
					// isBalanceEnough compares the row with the sum of all bills of the same
					// condition, and one shortfall breaks out before anything is written.
					if (!res) {
						enoughFlag = false;
						break;
					}
					//查询核销指标或项目计划详细信息
					String queBalSql = new StringBuffer().append("SELECT * FROM ")
					.append(balanceTable).append(" BAL WHERE ").append(biQueSql).toString();
					// Reads the whole matched row; its balance id and dimension columns feed the
					// maps and the insert below.
					HashMap biResMap = (HashMap) DBHelper.queryOneRow(ds, queBalSql, null);
					String biID = (String) biResMap.get(balanceId);
					logger.debug(new StringBuffer().append("查询核销指标详细信息 124 ").append(queBalSql).toString());
					biIDmap.put(curId, biID);
					
					String curMoney = tdQuery.getFieldValue("CUR_MONEY");
					decRecMap.put(new StringBuffer().append(curId).append("★").append(biID).toString(), curMoney);
					 //拼接INSERT
			        StringBuffer insertSql = new StringBuffer();
			        // The insert lists 31 columns, and the values below follow that order one by
			        // one.
			        insertSql.append("INSERT INTO MA_CP_DEC_RECORD (DEC_RECORD_ID, ND, DEC_TYPE_CODE, DEC_BILL_ID");
			        insertSql.append(", DEC_BALANCE_ID, DEC_BILL_BALANCE_ID, DEC_MONEY, DEC_CD_MONEY, DEC_DATE");
			        insertSql.append(", DEC_PERSON_ID, BI_TARGET_CODE, OPERATION_TYPE_CODE, ORG_CODE, CO_CODE, B_ACC_ID");
			        insertSql.append(", B_ACC_CODE, OUTLAY_CODE, PROJECT_TYPE_CODE, PROJECT_CODE, FUND_CODE, ORIGIN_CODE");
			        insertSql.append(", PAYTYPE_CODE, PAYOUT_CODE, MANAGE_CODE, INCEPTDOC_CODE, SENDDOC_TYPE_CODE");
			        insertSql.append(", SENDDOC_CODE,  D_ATTR1, D_ATTR2, D_ATTR3, D_ATTR4, D_ATTR5)");
			        insertSql.append(" VALUES ");
					insertSql.append(new StringBuffer().append("(").append(idPrefix).append("||'-'||").append(lkey++).toString());
					insertSql.append(new StringBuffer().append(",").append(year).toString());
					// DEC_TYPE_CODE is fixed to '01'; further on, DEC_CD_MONEY is 0 and
					// OPERATION_TYPE_CODE and B_ACC_ID are empty.
					insertSql.append(",'01'");
					insertSql.append(new StringBuffer().append(",'").append(curId).append("'").toString());
					insertSql.append(new StringBuffer().append(",'").append(biID).append("'").toString());
					// DEC_BILL_BALANCE_ID takes the balance id already stored on the bill, while
					// DEC_BALANCE_ID is the row matched now.
					insertSql.append(new StringBuffer().append(",'").append(replaceNull(tdQuery.getFieldValue(balanceId))).append("'")
							.toString());
					// An empty or non-numeric CUR_MONEY makes this constructor throw, and the
					// catch below reports it.
					insertSql.append(new StringBuffer().append(",").append(new BigDecimal(curMoney)).toString());
					insertSql.append(",0");
					insertSql.append(new StringBuffer().append(",TO_DATE('").append(SessionUtils.getAttribute(request, "svSysDate"))
							.append("','yyyy-mm-dd')").toString());
					insertSql.append(new StringBuffer().append(",'")
							.append(request.getSession().getAttribute("svUserID")).append("'").toString());
					// The remaining dimension columns are copied from the matched row, with
					// replaceNull turning missing values into empty literals.
					insertSql.append(new StringBuffer().append(",'").append(replaceNull((String) biResMap.get("BI_TARGET_CODE")))
							.append("'").toString());
					insertSql.append(",''");
					insertSql.append(new StringBuffer().append(",'").append(replaceNull((String) biResMap.get("ORG_CODE"))).append("'")
							.toString());
					insertSql.append(new StringBuffer().append(",'").append(replaceNull((String) biResMap.get("CO_CODE"))).append("'")
							.toString());
					insertSql.append(",''");
					insertSql.append(new StringBuffer().append(",'").append(replaceNull((String) biResMap.get("B_ACC_CODE")))
							.append("'").toString());
					insertSql.append(new StringBuffer().append(",'").append(replaceNull((String) biResMap.get("OUTLAY_CODE")))
							.append("'").toString());
					insertSql.append(new StringBuffer().append(",'")
							.append(replaceNull((String) biResMap.get("PROJECT_TYPE_CODE"))).append("'").toString());
					insertSql.append(new StringBuffer().append(",'").append(replaceNull((String) biResMap.get("PROJECT_CODE")))
							.append("'").toString());
					insertSql.append(new StringBuffer().append(",'").append(replaceNull((String) biResMap.get("FUND_CODE")))
							.append("'").toString());
					insertSql.append(new StringBuffer().append(",'").append(replaceNull((String) biResMap.get("ORIGIN_CODE")))
							.append("'").toString());
					insertSql.append(new StringBuffer().append(",'")
							.append(replaceNull((String) biResMap.get("PAYTYPE_CODE"))).append("'").toString());
					insertSql.append(new StringBuffer().append(",'").append(replaceNull((String) biResMap.get("PAYOUT_CODE")))
							.append("'").toString());
					insertSql.append(new StringBuffer().append(",'").append(replaceNull((String) biResMap.get("MANAGE_CODE")))
							.append("'").toString());
					insertSql.append(new StringBuffer().append(",'")
							.append(replaceNull((String) biResMap.get("INCEPTDOC_CODE"))).append("'").toString());
					insertSql.append(new StringBuffer().append(",'")
							.append(replaceNull((String) biResMap.get("SENDDOC_TYPE_CODE"))).append("'").toString());
					insertSql.append(new StringBuffer().append(",'").append(replaceNull((String) biResMap.get("SENDDOC_CODE")))
							.append("'").toString());
					insertSql.append(new StringBuffer().append(",'").append(replaceNull((String) biResMap.get("D_ATTR1"))).append("'")
							.toString());
					insertSql.append(new StringBuffer().append(",'").append(replaceNull((String) biResMap.get("D_ATTR2"))).append("'")
							.toString());
					insertSql.append(new StringBuffer().append(",'").append(replaceNull((String) biResMap.get("D_ATTR3"))).append("'")
							.toString());
					insertSql.append(new StringBuffer().append(",'").append(replaceNull((String) biResMap.get("D_ATTR4"))).append("'")
							.toString());
					insertSql.append(new StringBuffer().append(",'").append(replaceNull((String) biResMap.get("D_ATTR5")))
							.append("')").toString());
					executeSQLsList.add(insertSql.toString());
				}
			}
			// Returning here skips every write, because the loop only collected statements.
			if (!enoughFlag)
				return "不能一起核销，余额不足";
			// The bill update runs first, then the balance increments, then the record inserts;
			// each step is a separate call.
			if (biIDmap.size() > 0)
				setDecFlgAndBalIdParam(biIDmap);
			if (decRecMap.size() > 0)
				setBiBalDPMoney(decRecMap);
			if (executeSQLsList.size() > 0)
			    executeSQLs(executeSQLsList);
			
			//确认返回
			if (sbDecFalseBill.length() > 0){
				// Matched bills have already been written when this partial-failure message is
				// returned.
				sbErrorMsg.append("以下申请单对应的余额数据不存在或是多于一条，未能核销！");sbErrorMsg.append("\n\r");
				sbErrorMsg.append(sbDecFalseBill.toString());
				return sbErrorMsg.toString();
			}
		} catch (Exception e) {
			// Any failure, including the RuntimeException from executeSQLs, is logged and rethrown
			// as a BusinessException carrying the text built so far.
			logger.error(new StringBuffer().append(sbErrorMsg).append("\n").append(e.getMessage()).toString());
			e.printStackTrace();
			throw new BusinessException(new StringBuffer().append(sbErrorMsg).append("\n").append(e.getMessage()).toString());
		}
		return "核销成功！";
	}
	
	/**
	 * 取核销数据业务表数据集 
	 * @param request
	 * @return
	 */
	private Delta getBusinessData(HttpServletRequest request) {
		//获取数据
		String ids = (String)request.getAttribute("IDS");
		//取表的所有字段
		StringBuffer sQueryBill = new StringBuffer();
		sQueryBill.append("SELECT * FROM  ").append(businessTable);
		sQueryBill.append(" WHERE ").append(businessTPrimaryKey);
		// IDS is a request attribute placed straight into IN (...), so it must already be a
		// comma-separated SQL list.
		sQueryBill.append(" IN (").append(ids).append(")");
		logger.debug(new StringBuffer().append("取得业务单据的信息 ").append(sQueryBill.toString()).toString());
		Delta tdBusiness = DBHelper.queryToDelta(sQueryBill.toString(), null);
		return tdBusiness;
	}
	
	/**
	 * 取得核销维信息Query条件
	 * @param tdQuery
	 * @return
	 */
	private String getDecEleQueryCondi(TableData tdQuery) {
		// Builds AND-joined equality filters on the dimension columns of element group '04' for an
		// AM_VOUCHER_ID key or '02' for an AM_APPLY_ID key; any other key passes an empty group
		// code.
		StringBuffer sbWhere = new StringBuffer(); //核销维度限制
		//核销维度元素
		String ele = "";
		if (businessTPrimaryKey.equalsIgnoreCase("AM_VOUCHER_ID"))
			ele = "04"; 	//核销维度元素组 --04
		else if (businessTPrimaryKey.equalsIgnoreCase("AM_APPLY_ID"))
			ele = "02"; 	//核销维度元素组 --02
		//取得维度元素
		String[] decEleCodes = BillElementBean.getDecEleCodes(ele, year); 
		//得到字段值的截取长度
		Map mapLenValue = BillElementBean.getLevelCtrlFieldToLen(billtypecode, year);
		//取核销维度的值
		if (decEleCodes.length > 0){
			// isFirst only stops the AND from going before the first filter.
			boolean isFirst = false;
			for (int i = 0; i < decEleCodes.length; i++){
				//维度元素的字段
				String fieldValue = decEleCodes[i];
				//根据字段取得维度元素组传过来的ID
				String currFielValue = tdQuery.getFieldValue(fieldValue);
				//截取长度
				String cutLen = (String) mapLenValue.get(fieldValue);
				//生成语句
				if (!isFirst){
					isFirst = true;
				}else{
					sbWhere.append(" AND ");
				}
				if ((currFielValue == null) || (currFielValue.trim().equals(""))){
					// A null or blank bill value matches rows where the column is empty or null.
					sbWhere.append(new StringBuffer().append(" (").append(fieldValue).append("='' OR ").append(fieldValue).append(" IS NULL )").toString());
				}else{
					int vlen = currFielValue.length();
					// Values longer than the configured cut length are truncated: '110105' with
					// length '4' becomes '1101'; with no configured length the whole value is
					// kept.
					if (vlen > (cutLen == null ? vlen : Integer.parseInt(cutLen))){
						vlen = Integer.parseInt(cutLen);
					}
					sbWhere.append(new StringBuffer().append(" ").append(fieldValue).append("='").append(currFielValue.substring(0, vlen)).append("'").toString());
				}
			}
		}
		// Empty when the group has no codes, and getQueryCondi then uses the fixed filters alone.
		return sbWhere.toString();
	}
	
	/**
	 * Adds each bill's amount to balanceMoney on the row named after the ★ in its key: key 'A1★B7'
	 * with '150.00' gives SET col = col + 150.00 WHERE id = 'B7'.
	 */
	private void setBiBalDPMoney(Map mapDecBalMoney) {
		List sqlList = new ArrayList();
		String updSql = "";
		Set stSet = mapDecBalMoney.keySet();
		for (Iterator iter = stSet.iterator(); iter.hasNext();) {
			String billBalKey = (String) iter.next();
			String decBalId = billBalKey.substring(billBalKey.indexOf("★") + 1,billBalKey.length());
			//核销金额
			String decMoney = (String) mapDecBalMoney.get(billBalKey);
			updSql = new StringBuffer().append("UPDATE ").append(balanceTable).append(" SET ")
			.append(balanceMoney).append(" = ").append(balanceMoney)
			.append(" + ").append(new BigDecimal(decMoney)).append(" WHERE ")
			.append(balanceId).append(" = '").append(decBalId).append("'").toString();
			//添加SQL语句到执行List中去
		    sqlList.add(updSql);
		    logger.debug(new StringBuffer().append("核销余额sql语句：＝    ").append(updSql).toString());
		}
		//执行
		executeSQLs(sqlList);
	}
	
	/**
	 * 批量执行N条SQL语句
	 * @param executeSQLsList
	 */
	private void executeSQLs(List executeSQLsList) {
		// Sends all statements as one JDBC batch on a new connection; an SQLException is logged
		// with the statements and rethrown unchecked, and finally closes both resources either
		// way.
		Statement ps = null;
		Connection con = null;
		try {
			con = ds.getConnection();
			ps = con.createStatement();
			//生成SQL语句
			for (int i = 0; i < executeSQLsList.size(); i++){
				String factSql = (String)executeSQLsList.get(i);
				ps.addBatch(factSql);
			}
			//批量执行
			ps.executeBatch();
			
	    }catch (SQLException e) {
	    	logger.error(new StringBuffer().append(executeSQLsList.toString()).append(e.getMessage()).toString(), e);
	    	throw new RuntimeException(e);
	    }finally{
	    	DBHelper.closeConnection(con, ps, null);
	    }
	}
	
    /**
     * Null and the text 'null' in any case become empty, because these values are quoted into SQL
     * literals.
     */
    private String replaceNull(String object) {
        if (object == null || object.equalsIgnoreCase("null")) {
            return "";
        }else
        	return object;
    }
    
    /**
     * isBalanceEnough compares these strings to group bills, so bills whose strings are equal
     * share one balance condition.
     */
    private String getQueryCondi(TableData tdQuery) {
    	String decEleWhere = getDecEleQueryCondi(tdQuery);
    	String finalWhere = "";
    	String biFixWhere = getBIFixQueryCondi();
    	if (decEleWhere.length() > 0){
    		finalWhere = new StringBuffer().append(decEleWhere).append(" and ").append(biFixWhere).toString();
    	}else{
    		finalWhere = biFixWhere;
    	}
    	return finalWhere;
    }
    
    /**
     * 余额表的固定查询条件
     * @return
     */
    private String getBIFixQueryCondi() {
    	// For BI_BALANCE a row must keep a positive amount after the seven listed columns are
    	// subtracted from BI_MONEY and must be at BI_LEVEL '03'; for DP_BALANCE the plan
    	// expression applies. The year filter is always appended with a leading AND.
    	StringBuffer sbWhere = new StringBuffer();
    	//有效性判断
    	if (balanceTable.equalsIgnoreCase("BI_BALANCE")){
    		sbWhere.append("(BAL.BI_MONEY-BAL.BI_ASSIGN_MONEY-BAL.AM_MONEY-BAL.DP_MONEY-BAL.CP_MONEY-" +
			"BAL.LP_MONEY-BAL.FREEZE_MONEY-BAL.CD_MONEY)>0");
    		sbWhere.append(" AND BAL.BI_LEVEL = '03' ");
    	}else if (balanceTable.equalsIgnoreCase("DP_BALANCE")) {
    		sbWhere.append(getDpBalanceMoneyString());
    	}
    	//年度
    	sbWhere.append(new StringBuffer().append(" AND BAL.ND = '").append(year).append("'").toString());
    	return sbWhere.toString();
    }

	/**
	 * 项目计划的查询条件
	 * @return
	 */
	private String getDpBalanceMoneyString() {
		// Sums DP_MONEY1 to DP_MONEYn for month n and subtracts four columns; month '03' gives
		// (DP_MONEY1+DP_MONEY2+DP_MONEY3-AM_MONEY-CP_MONEY-FREEZE_MONEY-CD_MONEY)>0 followed by a
		// space.
		StringBuffer sbWhere = new StringBuffer();

		//有效性判断
    	sbWhere.append("(DP_MONEY1");
    	// Month '01' adds no terms in the loop; a non-numeric month throws NumberFormatException.
    	int iMonth = Integer.parseInt(month);
    	for (int i = 2; i <= iMonth; i++){
    		//累加截至当前月份的计划金额
    		sbWhere.append("+DP_MONEY").append(i);
    	}
		// The closing '>0 ' is exactly three characters, which isBalanceEnough cuts off to reuse
		// the sum as a selected column.
		sbWhere.append("-AM_MONEY-CP_MONEY-FREEZE_MONEY-CD_MONEY)>0 ");
		return sbWhere.toString();
	}
	
	/**
	 * 取得ID的前缀，即申请人的编号
	 * @param userID
	 * @param len
	 * @return
	 */
	private static String getIdPrefix(String userID, int len){
		// Joins the decimal code of each ASCII byte, then cuts or zero-pads to len: user 'ab'
		// gives '9798', which is padded to '979800'; a null userID gives an empty prefix.
		StringBuffer sbAsc = new StringBuffer();
		byte[] bytes = null;
		if (userID == null) return "";
		try {
			// Characters outside ASCII are encoded as '?', so each of them adds '63'.
			bytes = userID.getBytes("US-ASCII");
		    for (int i = 0; i < bytes.length; i++){
		    	sbAsc.append(bytes[i]);
		    }
		    String returnValue = sbAsc.toString();
		    //根据长度控制
		    int ulen = returnValue.length();
		    if (ulen > len){
		    	returnValue = returnValue.substring(0, len);
		    }else{
		    	int curr = len - ulen;
		    	for (int i = 0; i < curr; i++){
		    		returnValue += "0"; 
		    	}
		    }
		    returnValue = new StringBuffer().append(returnValue).append("").toString();
		    return returnValue;
		}catch (Exception e) {
			logger.error("取得生成ID的前缀出错！", e);
		}
		return "";
	}

	/**
	 * Writes the matched balance id and decFieldValue onto each bill through one parameterised
	 * statement.
	 */
	private void setDecFlgAndBalIdParam(Map decFlagIdMap) throws BusinessException {
		List sqlList = new ArrayList();
		String updSql = "";
		Iterator i = decFlagIdMap.keySet().iterator();
		StringBuffer upSql = new StringBuffer();
		upSql.append("UPDATE ").append(businessTable)
		     .append(" SET ").append(balanceId).append(" = ?,").append(decFieldName).append("=?")
		     .append(" WHERE ").append(businessTPrimaryKey).append("=?");
		while (i.hasNext()) {
			String curId = (String)i.next();
			String balanceId1 = (String)decFlagIdMap.get(curId);
			//生成参数
			updSql = new StringBuffer().append(balanceId1).append(",")
			.append(decFieldValue).append(",").append(curId).toString();
			//添加参数到执行List中去
		    sqlList.add(updSql);    
		}
		logger.debug(new StringBuffer().append("设置核销标志位，并记录指标余额记录ID: ").append(upSql.toString()).toString());
		//汇总执行
		Pub.executeBatchSql(ds, upSql.toString(), sqlList, null);
	}
	
//	1 分情况判断balanceTable 是 BI_BALANCE  还是  DP_BALANCE
//	2 把满足条件的余额查出来  stMoney_sum
//	3 把选中的申请单的金额加起来  jspMoney_sum
//	4 如果 stMoney_sum >= jspMoney_sum 则 true 反之 false
	private boolean isBalanceEnough(Delta dataList, TableData tdCurrent) {
		// Decides whether the matched row covers every bill in the batch whose condition string
		// equals this bill's.
		StringBuffer billIDs = new StringBuffer();
		Iterator listIt = null;
		String stSql = null, selSql = null;
		String billid = null;
		String queryCondi = getQueryCondi(tdCurrent);
		listIt = dataList.iterator();
		// The current bill is in this Delta and matches its own condition, so at least one id is
		// always collected.
		while (listIt.hasNext()) {
			//移动指针
			TableData tdQuery = (TableData) listIt.next();
			if (!getQueryCondi(tdQuery).equals(queryCondi))
				continue;
			billid = tdQuery.getFieldValue(businessTPrimaryKey);
			billIDs.append(new StringBuffer().append("'").append(billid).append("', ").toString());
		}
		int ids_length=0;
		ids_length=billIDs.length();
		// Removes the final ', ' so the list fits inside IN (...).
		billIDs.delete(ids_length-2,ids_length);
		// The remaining amount uses the same expression as the availability filter in
		// getBIFixQueryCondi.
		if (balanceTable.equalsIgnoreCase("BI_BALANCE")) {
	    	 stSql = new StringBuffer().append("SELECT BAL.BI_MONEY-BAL.BI_ASSIGN_MONEY-BAL.AM_MONEY-BAL.DP_MONEY-BAL.CP_MONEY-" +
        			"BAL.LP_MONEY-BAL.FREEZE_MONEY-BAL.CD_MONEY AS res_Money FROM BI_BALANCE BAL WHERE ").append(queryCondi).toString();
	    }
		if (balanceTable.equalsIgnoreCase("DP_BALANCE")) {
			String s = getDpBalanceMoneyString();
			// Strips the '>0 ' so the plan expression can be selected as res_Money.
			selSql = s.substring(0,s.length()-3);
	    	stSql = new StringBuffer().append("SELECT ").append(selSql).append(" AS res_Money FROM DP_BALANCE BAL WHERE").append(queryCondi).toString();
	    }
		//满足该条件的指标,项目表中核销后剩余的金额
		BigDecimal  stMoney_sum = (BigDecimal)DBHelper.queryOneValue(ds, stSql, null);
		//判断是否有符合条件的记录
		if (stMoney_sum==null) {
			//没有符合条件的钱
			return false;
		}
		//需要核销的金额
		String jspSql_sum = new StringBuffer().append("select sum(CUR_MONEY) from ").append(businessTable).append(" where ")
		.append(businessTPrimaryKey).append(" in (").append(billIDs).append(")").toString();
		// A null balance has already returned false; here the stored CUR_MONEY of the grouped
		// bills is summed, so a balance of 500 against bills of 300 and 250 gives 550 above 500
		// and returns false.
		BigDecimal jspMoney_sum = (BigDecimal)DBHelper.queryOneValue(ds, jspSql_sum, null);
		if (jspMoney_sum==null || stMoney_sum.compareTo(jspMoney_sum)<0) {
			//不能一起核销
			return false;
		}else
		    return true;
	}
}
