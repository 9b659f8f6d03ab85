/*
 * Looks up the budget amount, balance and pay sum for a document row that a posttext filter string
 * selects. Each lookup runs in two steps: a named DAO query on the document table returns the
 * balance id, year, status, validity and order amount, then a parameterised query on a balance
 * view returns the current figures. When the status is neither "3" nor "5", the decimal flag is
 * "0" and the row is valid, the row's own amount is added back to the balance and taken off the
 * pay sum. Public wrappers read the decimal flag from the table-name prefix and choose the view.
 * Intermediate and returned data pass through the dataMap and returnMap fields, which every call
 * on an instance shares.
 */
package com.gartetia.gk.pub;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.dao.OracleDao;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class GKDisplayBal {
	
	/**
	 * Serves the second, plain-SQL query of every lookup; the constructor sets it once from
	 * DAOFactory.
	 */
	private DataSource dataSource = null;
	/**
	 * Holds the current query row. It starts as the document row from the DAO and is then replaced
	 * by the balance-view row, so what it holds changes partway through each method.
	 */
	Map dataMap = null;
	/**
	 * A single map per instance that the balance lookups fill in place and return; each call
	 * writes BI_MONEY, BALANCE and PAY_SUM into the same object.
	 */
	Map returnMap = new HashMap();
	public GKDisplayBal(){
		
		this.dataSource=DAOFactory.getDataSource();
	}
	// 获得预算金额和余额,AM 的balancezh 是池内余额，balance包含pwd的预算余额
	public Map getBiBalanceForAmBpAe(String posttexttemp) throws BusinessException {
		// Always queries AM_APPLY through V_AM_SELECT_BI_BALANCE; the only thing that varies is
		// which balance column is read.
		Map returnmap = null;
		//是否小数点
		String decBalflag = getGkOptionValue.getDecBalFlag("AM");	
		//初始化返回的Map
		returnmap = null;
		if(posttexttemp != null){
			// A literal "1=0" filter selects no rows, so the method returns null before any
			// database work. A null posttext skips this check and goes on to the lookup.
			if(posttexttemp.equalsIgnoreCase("1=0")){
				return returnmap;
			}
		}
		//AM的取ZH的余额，其他的取balance
		if(this.isZhOperType(posttexttemp)){
			// When the row's operation type matches the configured option, flg=false makes the
			// lookup read BALANCEZH instead of BALANCE.
			returnmap = this.getBiBalanceForAM("AM_APPLY", posttexttemp,"V_AM_SELECT_BI_BALANCE",decBalflag,false);
		}else{
			returnmap = this.getBiBalanceForAM("AM_APPLY", posttexttemp,"V_AM_SELECT_BI_BALANCE",decBalflag,true);
		}

		return returnmap;
	}
    //机关差旅基础参数维护
	private boolean isZhOperType(String posttexttemp) throws BusinessException {
		String strTravel = "OPT_AM_ZHOPERATION_TYPE";
		String optionValr=GeneralFunc.getOption(strTravel);
		boolean isSpecOperType = false;
		// An option that is missing, blank or the text "null" switches the check off, and the
		// method returns false without querying.
		if(optionValr == null || optionValr.trim().length() == 0 || "null".equals(optionValr)) {
			return isSpecOperType;
		}
		Map condition = new HashMap(); 
		// The posttext is parsed into a parameter map for the named query. A failed query is only
		// printed, which leaves resultMap null and the result false.
		DBHelper.parseParamsSimpleForSql(posttexttemp, condition);
		OracleDao baseDao = (OracleDao) ApplusContext.getBean("baseDao");
		Map resultMap = null;
		try {
			resultMap = (Map)baseDao.queryForObject("am-javaSql.GKDisplayBalisZhOperType",condition);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		String operType = null;
		if(resultMap != null){
			operType = (String) resultMap.get("OPERATION_TYPE_CODE");
		}
		// The result is decided by a case-insensitive match of the row's OPERATION_TYPE_CODE
		// against the option value.
		if(operType != null && operType.equalsIgnoreCase(optionValr)) {
			isSpecOperType = true;
		}
		return isSpecOperType;
	}
	
	//posttexttemp：POST文本语句
	/**
	 * 根据Amvoucher表中posttext文本条件,获得结果数据的预算金额和余额，返回给Map
	 * @param tablename
	 * @param posttexttemp
	 * @return
	 * Map:返回数据：i)BI_MONEY
	 * ii)BALANCE
	 * iii)PAY_SUM:预算赋值后拖累金额
	 */
	public Map getBiBalance(String tablename, String posttexttemp) throws BusinessException {
		//是否小数点
		String decBalflag = getGkOptionValue.getDecBalFlag(tablename.substring(0,2));	
		// The first two characters of tablename select the decimal flag, so tablename needs at
		// least two characters. This path uses the view V_AM_SELECT_BI_BALANCE and reads the
		// BALANCE column.
		return getBiBalance(tablename, posttexttemp,"V_AM_SELECT_BI_BALANCE",decBalflag,true);
	}
	
	//AM(tablename是指AM关联的单据表名)
	/**
	 * 根据Amvoucher表中posttext文本条件,获得结果数据的预算金额和余额，返回给Map
	 * @param tablename
	 * @param posttexttemp
	 * @return
	 * Map:返回数据：i)BI_MONEY
	 * ii)BALANCE
	 * iii)PAY_SUM:预算赋值后拖累金额
	 */
	public Map getBiBalanceForAM(String tablename, String posttexttemp) throws BusinessException {
		//是否小数点
		String decBalflag = getGkOptionValue.getDecBalFlag(tablename.substring(0,2));	
		// Uses the same prefix rule as getBiBalance but sends the lookup to the AM document query.
		return getBiBalanceForAM(tablename, posttexttemp,"V_AM_SELECT_BI_BALANCE",decBalflag,true);
	}
	
	//AM AmVoucher(tablename是指Amvoucher表)
	/**
	 * 根据Amvoucher表中posttext文本条件,获得结果数据的预算金额和余额，返回给Map
	 * @param tablename
	 * @param posttexttemp
	 * @return
	 * Map:返回数据：i)BI_MONEY
	 * ii)BALANCE
	 * iii)PAY_SUM:预算赋值后拖累金额
	 */
	public Map getBiBalanceForAmVoucher(String tablename, String posttexttemp) throws BusinessException{
		//是否小数点
		String decBalflag = getGkOptionValue.getDecBalFlag(tablename.substring(0,2));	
		// Sends the lookup to the AmVoucher query with the default view and the BALANCE column.
		return getBiBalanceForAmVoucher(tablename ,posttexttemp,"V_AM_SELECT_BI_BALANCE",decBalflag,true);
		
	}
	public Map getBiBalance(String tablename, String posttexttemp, String viewname) throws BusinessException{
		// Sets the decimal flag to "0" instead of reading it, so the row amount can be added back
		// whatever the table prefix.
		return getBiBalance(tablename ,posttexttemp,viewname,"0",true);
		
	}
	

/*===========================================================================
 * GK用于AM所关联的国库系统 
 * 		tablename明细表 例如am_voucher baseface 拼的表名是 amvoucher 实际表名是 am_voucher
*/	
	
	//AM-DIRECTPAY(tablename是指AM关联的单据表名)
	/**
	 * 根据Amvoucher表中posttext文本条件,获得结果数据的预算金额和余额，返回给Map
	 * @param tablename
	 * @param posttexttemp
	 * @return
	 * Map:返回数据：i)BI_MONEY
	 * ii)BALANCE
	 * iii)PAY_SUM:预算赋值后拖累金额
	 */
	public Map getBiBalanceForAmDirectpay(String tablename, String posttexttemp) throws BusinessException{
		//是否小数点
		String decBalflag = getGkOptionValue.getDecBalFlag(tablename.substring(0,2));	
		// Sends the lookup to the AmDirectpay query with the default view and the BALANCE column.
		return getBiBalanceForAmDirectpay(tablename, posttexttemp,"V_AM_SELECT_BI_BALANCE",decBalflag,true);
	}
	/**
	 * 根据Amvoucher表中posttext文本条件,获得结果数据的预算金额和余额
	 * @param tablename
	 * @param posttexttemp
	 * @param viewname 按BI_BALANCE_ID查询余额的视图
	 * @param decBalflag
	 * @return
	 * @throws BusinessException
	 */
	private Map getBiBalanceForAM(String tablename, String posttexttemp,String viewname,String decBalflag,boolean flg) throws BusinessException{
		// Uses the same no-row shortcut as the public entry point and returns null before the DAO
		// bean is fetched.
		if("1=0".equals(posttexttemp)){
			return null;
		}
		Map condition = new HashMap(); 
		DBHelper.parseParamsSimpleForSql(posttexttemp, condition);
		
		// The filter values from posttext become named parameters, and tablename is added so the
		// named query can see which document table it is serving.
		condition.put("tablename",tablename);
		
		OracleDao baseDao = (OracleDao) ApplusContext.getBean("baseDao");
		dataMap = null;
		try {
			// Expects one document row. A SQLException is printed and treated as no row, so the
			// method returns null.
			dataMap = (Map)baseDao.queryForObject("am-javaSql.getDataFromDpBalance",condition);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (dataMap == null) {
			return null;
		}
		// 是否有效
		String isValid = dataMap.get("IS_VALID").toString();
		// 付款方式
		String PAYTYPE_CODE = (String) dataMap.get("PAYTYPE_CODE");
		// 状态id
		String A_STATUS_CODE = dataMap.get("A_STATUS_CODE").toString();
		// 预算余额Id
		String BI_BALANCE_ID = dataMap.get("BI_BALANCE_ID").toString();
		// 年份
		String ND = dataMap.get("ND").toString();
		// 金额
		String ORG_MONEY = dataMap.get("ORG_MONEY").toString();
		// ==========================================
		// 余额
		String selectTemp = "SELECT * FROM " + viewname;
		// viewname is joined into the SQL text; only the balance id and year are passed as bind
		// parameters.
		String sqlTemp = selectTemp + " where " + viewname + ".BI_BALANCE_ID=?";
		
		sqlTemp = sqlTemp + " and " + viewname + ".ND=?";
		// 查询余额视图
		dataMap = DBHelper.queryOneRow(dataSource, sqlTemp,new String[]{BI_BALANCE_ID,ND});
		// When no balance row exists for that id and year, the method returns null rather than
		// zeros.
		if (dataMap == null) {
			return null;
		}
		// 审批中、已否决、最新版本、未过账、生效的，在对方系统已领出，本系统数据恢复
		String balance = null;
		// flg=true reads BALANCE and false reads BALANCEZH; if the chosen column is null, toString
		// throws.
		if(flg){
			balance = dataMap.get("BALANCE").toString();
		}else{
			balance = dataMap.get("BALANCEZH").toString();
		}
		
		// 预算金额
		String BI_MONEY = dataMap.get("BI_MONEY").toString();
		// PAY_SUM defaults to "0" when the view column is null. BI_MONEY and the balance have no
		// such default.
		String pay_sum = "0";
		if (dataMap.get("PAY_SUM") != null) {
			pay_sum = dataMap.get("PAY_SUM").toString();
		}

		// All three amounts are parsed as BigDecimal, so a non-numeric value throws
		// NumberFormatException before anything is written to returnMap.
		BigDecimal balance1 = new BigDecimal(balance);
		BigDecimal pay_sum1 = new BigDecimal(pay_sum);
		BigDecimal orgMoney = new BigDecimal(ORG_MONEY);
		returnMap.put("BI_MONEY", BI_MONEY);
		// PAYTYPE_CODE is copied from the document row into the result here and in none of the
		// other lookups.
		returnMap.put("PAYTYPE_CODE", PAYTYPE_CODE);
		// The amount is added back only when the status is neither "3" nor "5", the decimal flag
		// is "0" and IS_VALID is not "0"; every other path copies the view figures unchanged.
		if ((!A_STATUS_CODE.equalsIgnoreCase("3"))
				&& (!A_STATUS_CODE.equalsIgnoreCase("5"))) {
			if (decBalflag.equalsIgnoreCase("0")) {
				if (isValid.equalsIgnoreCase("0")) {
					// 无效的不用加金额和减拖累金额
					returnMap.put("BALANCE", balance);
					returnMap.put("PAY_SUM", pay_sum);
				} else {
					// Example: BALANCE 1000, PAY_SUM 500 and ORG_MONEY 200 give BALANCE "1200" and
					// PAY_SUM "300".
					balance1 = balance1.add(orgMoney);
					pay_sum1 = pay_sum1.subtract(orgMoney);
					returnMap.put("BALANCE", String.valueOf(balance1));
					returnMap.put("PAY_SUM", String.valueOf(pay_sum1));
				}
			}else{
				returnMap.put("BALANCE", balance);
				returnMap.put("PAY_SUM", pay_sum);
			}

		}else{
			returnMap.put("BALANCE", balance);
			returnMap.put("PAY_SUM", pay_sum);
		}
		return returnMap;
	}
	/**
	 * 根据Amvoucher表中posttext文本条件,获得结果数据的预算金额和余额，返回给Map
	 * @param tablename
	 * @param posttexttemp
	 * @return
	 * Map:返回数据：i)BI_MONEY
	 * ii)BALANCE
	 * iii)PAY_SUM:预算赋值后拖累金额
	 */
	private Map getBiBalanceForAmVoucher(String tablename, String posttexttemp,String viewname,String decBalflag,boolean flg) throws BusinessException{
		if("1=0".equals(posttexttemp)){
			return null;
		}
		Map condition = new HashMap(); 
		DBHelper.parseParamsSimpleForSql(posttexttemp, condition);
		
		condition.put("tablename",tablename);
		
		OracleDao baseDao = (OracleDao) ApplusContext.getBean("baseDao");
		dataMap = null;
		try {
			// Follows the same steps as getBiBalanceForAM, except that the document row comes from
			// the AmVoucher query and PAYTYPE_CODE is not set.
			dataMap = (Map)baseDao.queryForObject("am-javaSql.getDataFromAmVoucher",condition);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (dataMap == null) {
			return null;
		}
		// 是否有效
		String isValid = dataMap.get("IS_VALID").toString();
		// 状态id
		String A_STATUS_CODE = dataMap.get("A_STATUS_CODE").toString();
		// 预算余额Id
		String BI_BALANCE_ID = dataMap.get("BI_BALANCE_ID").toString();
		// 年份
		String ND = dataMap.get("ND").toString();
		// 金额
		String ORG_MONEY = dataMap.get("ORG_MONEY").toString();
		// ==========================================
		// 余额
		String selectTemp = "SELECT * FROM " + viewname;
		String sqlTemp = selectTemp + " where " + viewname + ".BI_BALANCE_ID=?";
		
		sqlTemp = sqlTemp + " and " + viewname + ".ND=?";
		// 查询余额视图
		dataMap = DBHelper.queryOneRow(dataSource, sqlTemp,new String[]{BI_BALANCE_ID,ND});
		if (dataMap == null) {
			return null;
		}
		// 审批中、已否决、最新版本、未过账、生效的，在对方系统已领出，本系统数据恢复
		String balance = null;
		if(flg){
			balance = dataMap.get("BALANCE").toString();
		}else{
			balance = dataMap.get("BALANCEZH").toString();
		}
		
		// 预算金额
		String BI_MONEY = dataMap.get("BI_MONEY").toString();
		String pay_sum = "0";
		if (dataMap.get("PAY_SUM") != null) {
			pay_sum = dataMap.get("PAY_SUM").toString();
		}

		BigDecimal balance1 = new BigDecimal(balance);
		BigDecimal pay_sum1 = new BigDecimal(pay_sum);
		BigDecimal orgMoney = new BigDecimal(ORG_MONEY);
		returnMap.put("BI_MONEY", BI_MONEY);

		// Applies the same status, flag and validity test as the AM lookup.
		if ((!A_STATUS_CODE.equalsIgnoreCase("3"))
				&& (!A_STATUS_CODE.equalsIgnoreCase("5"))) {
			if (decBalflag.equalsIgnoreCase("0")) {
				if (isValid.equalsIgnoreCase("0")) {
					// 无效的不用加金额和减拖累金额
					returnMap.put("BALANCE", balance);
					returnMap.put("PAY_SUM", pay_sum);
				} else {
					balance1 = balance1.add(orgMoney);
					pay_sum1 = pay_sum1.subtract(orgMoney);
					returnMap.put("BALANCE", String.valueOf(balance1));
					returnMap.put("PAY_SUM", String.valueOf(pay_sum1));
				}
			}else{
				returnMap.put("BALANCE", balance);
				returnMap.put("PAY_SUM", pay_sum);
			}

		}else{
			returnMap.put("BALANCE", balance);
			returnMap.put("PAY_SUM", pay_sum);
		}
		return returnMap;
	}

	/**
	 * 根据amdirectpay表中posttext文本条件,获得结果数据的预算金额和余额
	 * @param tablename
	 * @param posttexttemp
	 * @param viewname 按BI_BALANCE_ID查询余额的视图
	 * @param decBalflag
	 * @return
	 * @throws BusinessException
	 */
	private Map getBiBalanceForAmDirectpay(String tablename, String posttexttemp,String viewname,String decBalflag,boolean flg) throws BusinessException{
		if("1=0".equals(posttexttemp)){
			return null;
		}
		Map condition = new HashMap(); 
		DBHelper.parseParamsSimpleForSql(posttexttemp, condition);
		
		condition.put("tablename",tablename);
		
		OracleDao baseDao = (OracleDao) ApplusContext.getBean("baseDao");
		dataMap = null;
		try {
			// Follows the same steps again with the AmDirectpay query, and writes its figures into
			// the shared returnMap.
			dataMap = (Map)baseDao.queryForObject("am-javaSql.getDataFromAmDirectpay",condition);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (dataMap == null) {
			return null;
		}
		// 是否有效
		String isValid = dataMap.get("IS_VALID").toString();
		// 状态id
		String A_STATUS_CODE = dataMap.get("A_STATUS_CODE").toString();
		// 预算余额Id
		String BI_BALANCE_ID = dataMap.get("BI_BALANCE_ID").toString();
		// 年份
		String ND = dataMap.get("ND").toString();
		// 金额
		String ORG_MONEY = dataMap.get("ORG_MONEY").toString();
		// ==========================================
		// 余额
		String selectTemp = "SELECT * FROM " + viewname;
		String sqlTemp = selectTemp + " where " + viewname + ".BI_BALANCE_ID=?";
		
		sqlTemp = sqlTemp + " and " + viewname + ".ND=?";
		// 查询余额视图
		dataMap = DBHelper.queryOneRow(dataSource, sqlTemp,new String[]{BI_BALANCE_ID,ND});
		if (dataMap == null) {
			return null;
		}
		// 审批中、已否决、最新版本、未过账、生效的，在对方系统已领出，本系统数据恢复
		String balance = null;
		if(flg){
			balance = dataMap.get("BALANCE").toString();
		}else{
			balance = dataMap.get("BALANCEZH").toString();
		}
		
		// 预算金额
		String BI_MONEY = dataMap.get("BI_MONEY").toString();
		String pay_sum = "0";
		if (dataMap.get("PAY_SUM") != null) {
			pay_sum = dataMap.get("PAY_SUM").toString();
		}

		BigDecimal balance1 = new BigDecimal(balance);
		BigDecimal pay_sum1 = new BigDecimal(pay_sum);
		BigDecimal orgMoney = new BigDecimal(ORG_MONEY);
		returnMap.put("BI_MONEY", BI_MONEY);

		// Uses the same add-back rule, so BALANCE grows and PAY_SUM shrinks by ORG_MONEY only on
		// the valid, flag-"0" path.
		if ((!A_STATUS_CODE.equalsIgnoreCase("3"))
				&& (!A_STATUS_CODE.equalsIgnoreCase("5"))) {
			if (decBalflag.equalsIgnoreCase("0")) {
				if (isValid.equalsIgnoreCase("0")) {
					// 无效的不用加金额和减拖累金额
					returnMap.put("BALANCE", balance);
					returnMap.put("PAY_SUM", pay_sum);
				} else {
					balance1 = balance1.add(orgMoney);
					pay_sum1 = pay_sum1.subtract(orgMoney);
					returnMap.put("BALANCE", String.valueOf(balance1));
					returnMap.put("PAY_SUM", String.valueOf(pay_sum1));
				}
			}else{
				returnMap.put("BALANCE", balance);
				returnMap.put("PAY_SUM", pay_sum);
			}

		}else{
			returnMap.put("BALANCE", balance);
			returnMap.put("PAY_SUM", pay_sum);
		}
		return returnMap;
	}
	
	/**
	 * 根据DP_DETAIL/DP_DETAIL_NEW表中posttext文本条件,获得结果数据的预算金额和余额
	 * @param tablename
	 * @param posttexttemp
	 * @param viewname 按BI_BALANCE_ID查询余额的视图
	 * @param decBalflag
	 * @return
	 * @throws BusinessException
	 */
	private Map getBiBalance(String tablename, String posttexttemp,String viewname,String decBalflag,boolean flg) throws BusinessException{
		
		if("1=0".equals(posttexttemp)){
			return null;
		}
		Map condition = new HashMap(); 
		DBHelper.parseParamsSimpleForSql(posttexttemp, condition);
		
		condition.put("tablename",tablename);
		
		OracleDao baseDao = (OracleDao) ApplusContext.getBean("baseDao");
		String sql = "";
		// DP_DETAIL_NEW uses the "New" dp query; any other table name falls through to the
		// standard dp query.
		if("DP_DETAIL_NEW".equals(tablename)){
			sql = "dp-javaSql.getDataFromDpBalanceNew";
		 }else{
			 sql = "dp-javaSql.getDataFromDpBalance";
		 }
		dataMap = null;
		try {
			dataMap = (Map)baseDao.queryForObject(sql,condition);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (dataMap == null) {
			return null;
		}
		// 是否有效
		String isValid = dataMap.get("IS_VALID").toString();
		// 状态id
		String A_STATUS_CODE = dataMap.get("A_STATUS_CODE").toString();
		// 预算余额Id
		String BI_BALANCE_ID = dataMap.get("BI_BALANCE_ID").toString();
		// 年份
		String ND = dataMap.get("ND").toString();
		// 金额
		String ORG_MONEY = dataMap.get("ORG_MONEY").toString();
		// ==========================================
		// 余额
		String selectTemp = "SELECT * FROM " + viewname;
		String sqlTemp = selectTemp + " where " + viewname + ".BI_BALANCE_ID=?";
		
		// The balance view is filtered by BI_BALANCE_ID and year, both bound as parameters, and
		// only the first matching row is used.
		sqlTemp = sqlTemp + " and " + viewname + ".ND=?";
		// 查询余额视图
		dataMap = DBHelper.queryOneRow(dataSource, sqlTemp,new String[]{BI_BALANCE_ID,ND});
		if (dataMap == null) {
			return null;
		}
		// 审批中、已否决、最新版本、未过账、生效的，在对方系统已领出，本系统数据恢复
		String balance = null;
		if(flg){
			balance = dataMap.get("BALANCE").toString();
		}else{
			balance = dataMap.get("BALANCEZH").toString();
		}
		
		// 预算金额
		String BI_MONEY = dataMap.get("BI_MONEY").toString();
		String pay_sum = "0";
		if (dataMap.get("PAY_SUM") != null) {
			pay_sum = dataMap.get("PAY_SUM").toString();
		}

		BigDecimal balance1 = new BigDecimal(balance);
		BigDecimal pay_sum1 = new BigDecimal(pay_sum);
		BigDecimal orgMoney = new BigDecimal(ORG_MONEY);
		returnMap.put("BI_MONEY", BI_MONEY);

		// Uses the same add-back rule as the AM lookups; for example, BALANCE 300 and ORG_MONEY 50
		// with PAY_SUM 120 give "350" and "70".
		if ((!A_STATUS_CODE.equalsIgnoreCase("3"))
				&& (!A_STATUS_CODE.equalsIgnoreCase("5"))) {
			if (decBalflag.equalsIgnoreCase("0")) {
				if (isValid.equalsIgnoreCase("0")) {
					// 无效的不用加金额和减拖累金额
					returnMap.put("BALANCE", balance);
					returnMap.put("PAY_SUM", pay_sum);
				} else {
					balance1 = balance1.add(orgMoney);
					pay_sum1 = pay_sum1.subtract(orgMoney);
					returnMap.put("BALANCE", String.valueOf(balance1));
					returnMap.put("PAY_SUM", String.valueOf(pay_sum1));
				}
			}else{
				returnMap.put("BALANCE", balance);
				returnMap.put("PAY_SUM", pay_sum);
			}

		}else{
			returnMap.put("BALANCE", balance);
			returnMap.put("PAY_SUM", pay_sum);
		}
		return returnMap;
	}
	
	/**
	 * 获得预算年度余额。
	 * @param tablename
	 * @param posttexttemp
	 * @return
	 * @throws BusinessException
	 */
	 public String getDpBalanceForDP(String tablename, String posttexttemp) throws BusinessException{
		 // Returns an empty string, not null, both for the no-row filter and when the document
		 // query finds nothing.
		 if("1=0".equals(posttexttemp)){
				return "";
			}
			//是否小数点
			String decBalflag = getGkOptionValue.getDecBalFlag(tablename.substring(0,2));	
			OracleDao baseDao = (OracleDao) ApplusContext.getBean("baseDao");
			 // Always uses the standard dp query whatever the tablename, unlike the private
			 // getBiBalance, which switches on DP_DETAIL_NEW.
			 String sql = "dp-javaSql.getDataFromDpBalance";
			 Map condition = new HashMap(); 
			 DBHelper.parseParamsSimpleForSql(posttexttemp, condition);
				
				condition.put("tablename",tablename);
			 dataMap = null;
			 try {
					dataMap = (Map)baseDao.queryForObject(sql,condition);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			 
			 
			 if (dataMap == null) {
			      return "";
			}
			 // 是否有效
				String isValid = dataMap.get("IS_VALID").toString();
				// 状态id
				String A_STATUS_CODE = dataMap.get("A_STATUS_CODE").toString();
				// 预算年度Id
				String DP_BALANCE_ID = (String)dataMap.get("DP_BALANCE_ID");
				// 年份
				String ND = dataMap.get("ND").toString();
				// 月份
				String MONTH = dataMap.get("MONTH").toString();
				// 金额
				String ORG_MONEY = dataMap.get("ORG_MONEY").toString();
			 // ==========================================
				// 余额
				String selectTemp = "select * from V_DP_SELECT_DP_BALANCE";
				// The monthly balance view is keyed by DP_BALANCE_ID, year and month, all three
				// bound as parameters.
				String sqlTemp = selectTemp + " where V_DP_SELECT_DP_BALANCE.DP_BALANCE_ID=?";
				sqlTemp = sqlTemp + " and V_DP_SELECT_DP_BALANCE.ND=?";
				sqlTemp = sqlTemp + " and V_DP_SELECT_DP_BALANCE.MONTHID=?";
				dataMap = DBHelper.queryOneRow(dataSource, sqlTemp,new String[]{DP_BALANCE_ID,ND,MONTH});
				// A missing view row or a null BALANCE counts as "0", so this method returns a
				// number string instead of null.
				String balance = "0";
				if(dataMap != null){
					if(dataMap.get("BALANCE") != null){
						balance = dataMap.get("BALANCE").toString();
					}
				}
				String returnvalue = "";
				BigDecimal orgMoney = new BigDecimal(ORG_MONEY);
				BigDecimal dpm = new BigDecimal(balance);
				// Uses the same test as the BI lookups, but only the balance is adjusted; for
				// example, balance 800 with ORG_MONEY 150 on the valid, flag-"0" path returns
				// "950".
				if ((!A_STATUS_CODE.equalsIgnoreCase("3"))
						&& (!A_STATUS_CODE.equalsIgnoreCase("5"))) {
					if (decBalflag.equalsIgnoreCase("0")) {
						if (isValid.equalsIgnoreCase("0")) {
							// 无效的不用加金额和减拖累金额
							returnvalue = balance;
						} else {
							returnvalue = String.valueOf(orgMoney.add(dpm));
						}
					}else{
						returnvalue = balance;
					}

				}else{
					returnvalue = balance;
				}
			 return returnvalue;	
			
		}
	 
	 public String getDpBalanceForAM(String tablename, String posttexttemp) throws BusinessException{
		 
		//是否小数点
		String decBalflag = getGkOptionValue.getDecBalFlag(tablename.substring(0,2));
		// The decimal flag is read before this check, so even a "1=0" call needs a tablename of
		// two or more characters. "1=0" returns null, while an empty query result returns "".
		if("1=0".equals(posttexttemp)){
			return null;
		}
		Map condition = new HashMap(); 
		DBHelper.parseParamsSimpleForSql(posttexttemp, condition);
		condition.put("tablename",tablename);
		// Reads the document row from the AmVoucher query. IS_VALID and A_STATUS_CODE are cast to
		// String, so they must come back as strings, and a null status makes the later comparison
		// throw.
		String sql = "am-javaSql.getDataFromAmVoucher";
		 OracleDao baseDao = (OracleDao) ApplusContext.getBean("baseDao");
		dataMap = null;
		 try {
			dataMap = (Map)baseDao.queryForObject(sql,condition);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		 if (dataMap == null) {
		      return "";
			}
		// 是否有效
		String isValid = (String)dataMap.get("IS_VALID");
		// 状态id
		String A_STATUS_CODE = (String)dataMap.get("A_STATUS_CODE");
		// 预算年度Id
		String DP_BALANCE_ID = (String) dataMap.get("DP_BALANCE_ID");
		// 年份
		String ND = dataMap.get("ND").toString();
		// 月份
		String MONTH = dataMap.get("PRE_MONTH").toString();
		// 金额
		String ORG_MONEY = dataMap.get("ORG_MONEY").toString();
	 // ==========================================
		// 余额
		String selectTemp = "select * from V_AM_SELECT_DP_BALANCE";
		// The month comes from the row's PRE_MONTH column and is bound together with DP_BALANCE_ID
		// and year against V_AM_SELECT_DP_BALANCE.
		String sqlTemp = selectTemp + " where V_AM_SELECT_DP_BALANCE.DP_BALANCE_ID=?";
		sqlTemp = sqlTemp + " and V_AM_SELECT_DP_BALANCE.ND=?";
		sqlTemp = sqlTemp + " and V_AM_SELECT_DP_BALANCE.MONTHID=?";
		dataMap = DBHelper.queryOneRow(dataSource, sqlTemp,new String[]{DP_BALANCE_ID,ND,MONTH});
		// As in getDpBalanceForDP, a missing row or null BALANCE becomes "0" before it is parsed.
		String balance = "0";
		if(dataMap != null){
			if(dataMap.get("BALANCE") != null){
				balance = dataMap.get("BALANCE").toString();
			}
		}
		String returnvalue = "";
		BigDecimal orgMoney = new BigDecimal(ORG_MONEY);
		BigDecimal dpm = new BigDecimal(balance);
		// Only status "3" skips the add-back here, so status "5" still has ORG_MONEY added when
		// the flag is "0" and the row is valid.
		if ((!A_STATUS_CODE.equalsIgnoreCase("3"))) {
			if (decBalflag.equalsIgnoreCase("0")) {
				if (isValid.equalsIgnoreCase("0")) {
					// 无效的不用加金额和减拖累金额
					returnvalue = balance;
				} else {
					returnvalue = String.valueOf(orgMoney.add(dpm));
				}
			}else{
				returnvalue = balance;
			}

		}else{
			returnvalue = balance;
		}
	 return returnvalue;
	 }
	
}
