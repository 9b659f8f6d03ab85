/*
 * Builds summary allocation vouchers by grouping approved vouchers. For the session year and bill
 * type it reads which element columns to group on and at what level, runs one grouped query
 * through iBatis, and turns each grouped row into an insert of a new summary voucher plus two
 * update parameter sets keyed to that row. The element-to-level map and the default-field map are
 * instance state filled at the start of execute, so every other method relies on execute having
 * run first. Column lists, value lists and WHERE conditions are assembled as SQL text and passed
 * as map entries to named iBatis statements, which are handed over together in one batch call.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.common.Tool;
import com.gartetia.gk.config.ControlElementsMeta;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.bean.OptionBean;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.core.dao.OracleDao;
import com.gartetia.gp.pub.BeanPool;
import com.gartetia.gp.pub.NumTool;
import com.gartetia.gp.pub.SessionUtils;
import com.gartetia.gp.util.StringTools;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class GKAutoSumAction extends ServletAction {
	public static final Logger logger = Logger
			.getLogger(GKAutoSumAction.class);
	private DataSource ds;
	//参数：表类型
	private String billTypeCode;
	//参数：审核通过的表名
	private String tableName;
	//功能号
	private String compoName;

	/**
	 * Maps an element column to the option code whose value lists per-level code lengths; it is
	 * consulted only for elements with a nonzero control level.
	 */
	private ControlElementsMeta meta = null;
	
	public GKAutoSumAction() {
		
	}
	
	
	/**
	 * The no-argument constructor leaves every field unset, so billTypeCode, compoName and meta
	 * must come from this constructor before execute uses them.
	 */
	public GKAutoSumAction(DataSource ds, String billTypeCode, String tableName,
			String compoName, ControlElementsMeta meta) {
		super();
		this.ds = ds;
		this.billTypeCode = billTypeCode;
		this.tableName = tableName;
		this.compoName = compoName;
		this.meta = meta;
	}


	// 该字段汇总的时候自动汇总
	private static String[] fixFields = { 
		"PAY_ACCNAME", "PAY_BANKNODENAME", "PAY_BANKACCCODE",
			"RECE_ACCNAME",	"RECE_BANKNODENAME", "RECE_BANKACCCODE"
	};

	// 需要补充的字段及其值
	private Map defFieldValues = new HashMap();
	// 参数：所选主要要素,字段所对应的控制级次
	private Map includeFieldToLevel = new HashMap();

	/**
	 * Order matters: the default fields and the element-to-level map must be filled before the
	 * grouped query and the SQL text are built, because both read those instance maps.
	 */
	public String execute(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {
		// 补充缺失字段
		setDefFieldValues(request.getSession());
		// 获取凭证汇总要素
		String nd = SessionUtils.getAttribute(request, "svNd");
		// Replaced on every call, so elements from a previous request do not carry over.
		includeFieldToLevel = getIncludeFieldToLevel(nd);

		// 是否合并所有数据后再进行汇总；true=合并所有
		String isAllSum = ((String) request.getAttribute("isAllSum")).toLowerCase();
		// The id list is passed unchanged both as IDCONDI to the grouped query and as voucherIds
		// to every update parameter map.
		String voucherids = (String) request.getAttribute("voucherids");
		
		List list = getTotalQueryList(request, isAllSum, nd, voucherids);
		// The message reports how many summary vouchers were generated, and it is also returned
		// when there are none.
		resultstring = wrapResultStr("true", saveSumDataByIB(list,
				isAllSum, voucherids));

		return "success";
	}

	/**
	 * Each key becomes an extra insert column. PROC_DATE and CDATE must be YYYY-MM-DD text because
	 * they are wrapped in to_date later, and ND is inserted unquoted, so it must be numeric text.
	 * Because put overwrites existing keys, repeated calls do not duplicate columns.
	 */
	private void setDefFieldValues(HttpSession session) throws BusinessException {
		// 1-月汇总，0-实时汇总
		defFieldValues.put("IS_SUM_AM_VOUCHER", "1");
		defFieldValues.put("AM_ADJUST_CODE", "101");
		// ND
		defFieldValues.put("ND", SessionUtils.getAttribute(session, "svNd"));
		// 业務日期
		defFieldValues.put("PROC_DATE",	SessionUtils.getAttribute(session, "svTransDate"));
		// cDate
		defFieldValues.put("CDATE",	SessionUtils.getAttribute(session, "svSysDate"));
		// 录入人ID
		defFieldValues.put("INPUTOR_ID", SessionUtils.getAttribute(session,	"svUserID"));
		// 打印次数
		defFieldValues.put("PRINT_TIMES", "0");
		// 处理状态
		defFieldValues.put("DEAL_STATE", "0");
		// 生成方式
		defFieldValues.put("CREATE_TYPE", "0");
		// 有效标志
		defFieldValues.put("IS_VALID", "1");
	}

	/**
	 * Each element of list is one grouped row from getTotalQueryList; each row yields one insert
	 * map and one update map, and all of them go to the database in a single executeSQLsByIbatis
	 * call.
	 */
	private String saveSumDataByIB(List list, String isAllSum, String voucherIds) {

		StringBuffer feedbackStr = new StringBuffer();
		NumTool tool = new NumTool();
		int voucherCount = list.size();
		feedbackStr.append("共生成");
		feedbackStr.append(voucherCount);
		feedbackStr.append("张汇总拨款凭证。");
		if (voucherCount == 0) {
			return feedbackStr.toString();
		}
		// 先获取主键,凭证ID,凭证分组ID,凭证编号,
		List voucherIdList = new ArrayList();
		List amVoucherInputGroupIdList = new ArrayList();
		List vouNoList = new ArrayList();
		TableData td = new TableData();
		// All numbers are drawn before any SQL is built, and one TableData is shared. Row i later
		// takes the i-th voucher id, group id and voucher number.
		for (int i = 0; i < voucherCount; ++i) {
			voucherIdList.add(tool.getNo(compoName, "AM_VOUCHER_ID", td));
			amVoucherInputGroupIdList.add(tool.getNo(compoName,
					"INPUT_GROUP_ID", td));
			vouNoList.add(tool.getNo(compoName, "VOU_NO", td));
		}

		// 组件SQL
		Iterator it = list.iterator();
		int num = 0;
		Map insertSqlAndSqlValue_detail = null;
		HashMap query_voucher = null;
		String queryVoucherSql = null;
		Map del_voucher = new HashMap();
		Map upd_voucher = new HashMap();
		Map upd_sumvoucher = new HashMap();
		List listInsertSql = new ArrayList();
		List listUpdateSql_detail = new ArrayList();
		List listUpdateSql_sum = new ArrayList();
		// 生成插入sql和更新sql 更新sql 使用paramsMap存储sql
		while (it.hasNext()) {
			// Each row map is changed temporarily by genInsertSqlByIB and is restored by the time
			// getUpdateSqlCondiByIB reads it.
			insertSqlAndSqlValue_detail = null;

			query_voucher = (HashMap) it.next();
			// 凭证ID
			String amVoucherId = (String) voucherIdList.get(num);
			// 凭证分组ID
			String amVoucherInputGroupId = (String) amVoucherInputGroupIdList.get(num);
			// 凭证编号
			String vouNo = (String) vouNoList.get(num);
			num++;
			// 生成汇总拨款凭证
			insertSqlAndSqlValue_detail = genInsertSqlByIB(amVoucherId,
					amVoucherInputGroupId, vouNo, query_voucher);
			listInsertSql.add(insertSqlAndSqlValue_detail);
			// 生成update凭证子表和主表的是否汇总标志的sql
			queryVoucherSql = getUpdateSqlCondiByIB(query_voucher);
			//子表
			upd_voucher = genUpdateSqlByIB(amVoucherId, queryVoucherSql, isAllSum, voucherIds);
			// The same map object is added to both update lists, so the detail and summary update
			// statements receive identical parameters.
			listUpdateSql_detail.add(upd_voucher);
			//主表
			upd_sumvoucher = upd_voucher;
			listUpdateSql_sum.add(upd_sumvoucher);
		}

		List listSql = new ArrayList();
		List listSqlType = new ArrayList();
		List listSqlId = new ArrayList();
		// When voucherCount is above zero all three lists are non-empty, so every statement group
		// is sent; each entry of listSql pairs by position with its type and statement id.
		if (listInsertSql.size() > 0) {
			listSql.add(listInsertSql);
			listSqlType.add("insert");
			listSqlId.add("am-javaSql.insertam_voucher");
		}
		if (listUpdateSql_detail.size() > 0) {
			listSql.add(listUpdateSql_detail);
			listSqlType.add("update");
			listSqlId.add("am-javaSql.updateDetailSql_am_voucher");
		}
		if (listUpdateSql_sum.size() > 0) {
			listSql.add(listUpdateSql_sum);
			listSqlType.add("update");
			listSqlId.add("am-javaSql.updateSumSql_am_voucher");
		}

		// 统一执行
		if (listSql.size() > 0) {
			OracleDao dao = (OracleDao) ApplusContext.getBean("baseDao");
			// One call receives every insert and update group in the order insert, detail update,
			// summary update.
			Tool.executeSQLsByIbatis(dao, listSql, listSqlType, listSqlId);
		}
		return feedbackStr.toString();
	}

	/** 生成汇总插入sql */
	private Map genInsertSqlByIB(String amVoucherId,
			String amVoucherInputGroupId, String vouNo, Map fieldparamInsert) {

		Map insertSql_wholeTotal = null;
		// This writes two temporary keys into the row map; getGroupFieldSqlByIB reads and removes
		// them and then appends the row's own columns after the default ones.
		Map insertSql_wholeTotal_detail = getDefFieldSqlToIB(fieldparamInsert);
		insertSql_wholeTotal = getGroupFieldSqlByIB( insertSql_wholeTotal_detail);
		// 主键ID
		insertSql_wholeTotal.put("AM_VOUCHER_ID", amVoucherId);
		// 凭证分组ID
		insertSql_wholeTotal.put("INPUT_GROUP_ID", amVoucherInputGroupId);
		// 凭证编号
		insertSql_wholeTotal.put("VOU_NO", vouNo);
		return insertSql_wholeTotal;
	}

	/** 生成补充字段sql */
	private Map getDefFieldSqlToIB(Map params) {
		StringBuffer insertSql_wholeTotal = new StringBuffer();
		StringBuffer insertSqlValue_wholeTotal = new StringBuffer();
		String insertSql_total = null;
		String insertSqlValue_total = null;

		Iterator it = defFieldValues.keySet().iterator();
		String ele = null;
		String valuestring = null;

		StringBuffer sb = null;
		String fieldName_date = null;
		String fieldValue_date = null;
		try {
			while (it.hasNext()) {
				ele = (String) it.next();
				valuestring = (String) defFieldValues.get(ele);
				// 生成sql语句 如果是时间类型的字段 在处理成oracle可以识别的语句
				sb = new StringBuffer();
				fieldName_date = null;
				fieldValue_date = null;
				// A date value v becomes to_date( 'v','YYYY-MM-DD' ).
				if (ele.equalsIgnoreCase("PROC_DATE")
						|| ele.equalsIgnoreCase("CDATE")) {

					fieldName_date = ele;
					fieldValue_date = valuestring;
					sb.append("to_date( '").append(fieldValue_date).append(
							"',").append("'YYYY-MM-DD'").append(" ) ");

					valuestring = sb.toString();
				} else if (ele.equalsIgnoreCase("ND")) {
					// nd字段不需添加引号
				} else {
					// All remaining defaults are quoted as text literals; unlike the row values,
					// they are not quote-escaped.
					valuestring = new StringBuffer().append("'").append(
							valuestring).append("'").toString();
				}

				// Every column and value ends with a comma, so both strings keep a trailing comma.
				insertSql_wholeTotal.append(ele).append(",");
				insertSqlValue_wholeTotal.append(valuestring).append(",");
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			e.printStackTrace();
			// Any failure is logged and rethrown unchecked, which stops the whole batch before
			// anything is executed.
			throw new RuntimeException(e.getMessage());
		}
		insertSql_total = insertSql_wholeTotal.toString();
		insertSqlValue_total = insertSqlValue_wholeTotal.toString();
		params.put("insertSql_total", insertSql_total);
		params.put("insertSqlValue_total", insertSqlValue_total);
		return params;
	}

	/** 获取汇总元素字段的insertsql和value */
	private Map getGroupFieldSqlByIB(Map params) {

		StringBuffer insertSql_wholeTotal = new StringBuffer();
		StringBuffer insertSqlValue_wholeTotal = new StringBuffer();
		String insertSql_total = null;
		String insertSqlValue_total = null;

		// The default-field text goes first, so the default columns precede the grouped columns in
		// both lists.
		insertSql_wholeTotal.append(params.get("insertSql_total"));
		insertSqlValue_wholeTotal.append(params.get("insertSqlValue_total"));
		params.remove("insertSql_total");
		params.remove("insertSqlValue_total");
		Map paramsMap = new HashMap();
		// 生成sql语句
		for (Object fName : params.keySet()) {
			String fieldName = String.valueOf(fName);
			Object fValue = params.get(fieldName);
			String fieldValue = String.valueOf(fValue);
			// A missing value becomes a single space and is then quoted as ' '.
			if (fieldValue.equals("null")) {
				fieldValue = " ";
			}

			// A truncated element is stored back into its base column: an alias ending in _LV
			// loses those three characters.
			if (fieldName.endsWith("_LV")) {
				fieldName = fieldName.substring(0, (fieldName.length() - 3));
			}
			// 判断是否是金额
			if (fieldName.equalsIgnoreCase("ORG_MONEY")
					|| fieldName.equalsIgnoreCase("CUR_MONEY")
					|| fieldName.equalsIgnoreCase("PRE_MONTH")) {
				// 数值字段不加引号
			} else {
				// Single quotes inside the value are doubled so that the literal stays well
				// formed.
				fieldValue = new StringBuffer().append("'").append(fieldValue.replace("'", "''"))
						.append("'").toString();
			}

			insertSql_wholeTotal.append(fieldName).append(",");
			insertSqlValue_wholeTotal.append(fieldValue).append(",");
		}

		insertSql_total = insertSql_wholeTotal.toString();
		insertSqlValue_total = insertSqlValue_wholeTotal.toString();
		paramsMap.put("insertSql_total", insertSql_total);
		paramsMap.put("insertSqlValue_total", insertSqlValue_total);
		return paramsMap;
	}

	/** 生成更新sql */
	private Map genUpdateSqlByIB(String amVoucherId, String queryVoucherSql,
			String isAllSumData, String ids) {
		// Only parameters are collected here; the update text itself belongs to the named iBatis
		// statements.
		Map vouchersql = new HashMap();
		vouchersql.put("queryVoucherSql", queryVoucherSql);
		vouchersql.put("isAllSum", isAllSumData);
		vouchersql.put("voucherIds", ids);
		vouchersql.put("voucherId", amVoucherId);
		return vouchersql;
	}

	/** 根据凭证主表字段生成更新sql字段 */
	private String getUpdateSqlCondiByIB(Map vouchers) {
		// Builds the WHERE fragment that selects the source vouchers of one grouped row, with one
		// condition per grouping column joined by and.
		StringBuffer queryVoucher = new StringBuffer();
		Iterator it = vouchers.keySet().iterator();
		String fieldName = null;
		String fieldValue = null;
		String levelCtrl = null;
		BeanPool bp = (BeanPool) ApplusContext.getBean("beanPool");
		OptionBean opt = null;
		int length = 0;
		while (it.hasNext()) {
			fieldName = (String) it.next();
			// Amounts are summed rather than grouped, so they cannot identify source rows.
			if (fieldName.equalsIgnoreCase("ORG_MONEY")
					|| fieldName.equalsIgnoreCase("CUR_MONEY")) {
				continue;
			}
			fieldValue = String.valueOf(vouchers.get(fieldName));
			if (fieldValue.equals("null")) {
				// In Oracle an empty string literal is NULL, so an empty value makes the 'v' is
				// null branch match rows whose column is NULL.
				fieldValue = "";
			}
			fieldValue = fieldValue.replace("'", "''");
			if (fieldName.endsWith("_LV")) {
				fieldName = fieldName.substring(0, (fieldName.length() - 3));
			}
			// The lookup uses the base name after the _LV suffix is stripped, because
			// includeFieldToLevel is keyed by element code.
			levelCtrl = String.valueOf(includeFieldToLevel.get(fieldName));
			if (levelCtrl.equals("null") || levelCtrl.equalsIgnoreCase("")
					|| levelCtrl.equalsIgnoreCase("0")) {
				// For a value A this yields ( F= 'A' or ( 'A' is null and F is null ) ), so the
				// condition compares the full column value.
				queryVoucher.append(" ( ");
				queryVoucher.append(fieldName);
				// 如果是空的情况
				queryVoucher.append("= '");
				queryVoucher.append(fieldValue);
				queryVoucher.append("' or ( ");
				queryVoucher.append("'");
				queryVoucher.append(fieldValue);
				queryVoucher.append("' is null  and ");
				queryVoucher.append(fieldName);
				queryVoucher.append(" is null  ) ");
				queryVoucher.append(" ) ");
			} else {
				opt = bp.getOption(meta.getOptionCode(fieldName));
				if (opt == null) {
					// A leveled element without an option adds neither a condition nor an and
					// connector.
					continue;
				}
				length = getCtrlLength(opt.getOptVal(), Integer.parseInt(levelCtrl));
				queryVoucher.append(" ( ");
				// Oracle treats a substr start of 0 as 1, so this compares the first length
				// characters with the truncated grouped value.
				queryVoucher.append("substr(");
				queryVoucher.append(fieldName);
				queryVoucher.append(",0,");
				queryVoucher.append(length);
				queryVoucher.append(") = ");
				queryVoucher.append(" '");
				queryVoucher.append(fieldValue);
				queryVoucher.append("' or ( '");
				queryVoucher.append(fieldValue);
				queryVoucher.append("' is null and ");
				queryVoucher.append("substr(");
				queryVoucher.append(fieldName);
				queryVoucher.append(",0,");
				queryVoucher.append(length);
				queryVoucher.append(") is null ) ");
				queryVoucher.append(" ) ");
			}
			queryVoucher.append(" and ");
		}
		String voucherSql = null;
		// Every kept field is followed by " and ", so the last "and" is that trailing connector,
		// and cutting at its index removes it.
		int index = queryVoucher.toString().lastIndexOf("and");
		if (index > 0) {
			voucherSql = queryVoucher.toString().substring(0, index);
		}
		return voucherSql.toString();
	}

	/**
	 * The year must parse as an integer. Query failures become a BusinessException, and if an
	 * element code appears twice, the later row's level wins.
	 */
	private Map getIncludeFieldToLevel(String nd) throws BusinessException {
		Map params = new HashMap();
		OracleDao commOriginDao = (OracleDao) ApplusContext.getBean("baseDao");
		HashMap keys = new HashMap();
		// 年度
		keys.put("ND", Integer.valueOf(nd));
		keys.put("bill_type_code", this.billTypeCode);
		List elements = new ArrayList();
		try {
			elements = commOriginDao
					.queryForList(
							"am-javaSql.getDataFromAM_PVM_SUM_AUTO_ma_cp_bill_element",
							keys);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			e.printStackTrace();
			throw new BusinessException("获取汇总要素字段及其汇总级次出错:"
					+ e.getMessage(), null);
		}
		Iterator it = null;
		HashMap ele = new HashMap();
		it = elements.iterator();
		while (it.hasNext()) {
			ele = (HashMap) it.next();
			// 存入要素及其控制级次
			params.put(ele.get("ELEMENT_CODE"), ele.get("LEVEL_CTRL"));
		}
		return params;
	}

	/**
	 * Produces the inner select list: plain element columns, truncated elements aliased with _LV,
	 * then the fixed bank and account columns.
	 */
	private String getSubQuerySql(String nd) {
		StringBuffer querySubSql = new StringBuffer();
		Iterator it = includeFieldToLevel.keySet().iterator();
		String ele = null;
		String levelCtrl = null;
		BeanPool bp = (BeanPool) ApplusContext.getBean("beanPool");
		OptionBean opt = null;
		int length = 0;
		while (it.hasNext()) {
			ele = (String) it.next();
			levelCtrl = String.valueOf(includeFieldToLevel.get(ele));
			// A null, empty or 0 level means the element is grouped on its full value.
			if (levelCtrl.equals("null") || levelCtrl.equalsIgnoreCase("")
					|| levelCtrl.equalsIgnoreCase("0")) {
				querySubSql.append(ele);
			} else {
				opt = bp.getOption(meta.getOptionCode(ele));
				if (opt == null) {
					continue;
				}
				length = getCtrlLength(opt.getOptVal(), Integer.parseInt(
						levelCtrl));
				// With optVal "1-2-1-2" and level 2, element E becomes substr(E,0,3) E_LV.
				querySubSql.append("substr(");
				querySubSql.append(ele);
				querySubSql.append(",0,");
				querySubSql.append(length);
				querySubSql.append(") ");
				querySubSql.append(ele);
				querySubSql.append("_LV");
			}
			querySubSql.append(",");
		}
		// The element part always ends with a comma, so the fixed columns join it directly, and
		// only the last one goes without a comma.
		int fixFieldslen = fixFields.length;
		for (int i = 0; i < fixFieldslen; ++i) {
			querySubSql.append(fixFields[i]);
			// 最后一个不需要加，
			if (i != fixFields.length - 1) {
				querySubSql.append(",");
			}
		}
		return querySubSql.toString();
	}

	/**
	 * 根据级次获取要素汇总字段长度
	 * @param optVal，字段各级级次长度--"1-2-1-2"
	 * @param level，所选级次
	 * @return eg:optVal="1-2-1-2",level=3,则返回值=1+2+1=4
	 * */
	int getCtrlLength(String optVal, int level) {
		// The optVal parts must be integers, since each summed part goes through Integer.parseInt.
		String[] strArr = StringTools.split2(optVal, "-");
		// 总长度
		int length = 0;
		int optLength = strArr.length;
		// A level beyond the defined levels is clamped, so optVal "1-2-1-2" with level 6 gives
		// 1+2+1+2=6.
		if (level > optLength) {
			level = optLength;
		}
		// A level of 0 or below skips the loop and yields 0.
		for (int i = 0; i < level; ++i) {
			length += Integer.parseInt(strArr[i]);
		}
		return length;
	}

	/**
	 * The outer and inner select lists are built from the same unchanged map, so their element
	 * order matches; isAllSum and the id list pass straight through to the statement.
	 */
	private List getTotalQueryList(HttpServletRequest request, String isAllSum,
			String nd, String ids) {
		Map querySql = new HashMap();
		String outerFields = getOuterFields(nd);
		String subQuerySql = getSubQuerySql(nd);
		querySql.put("outerFields", outerFields);
		querySql.put("subQuerySql", subQuerySql);
		querySql.put("isAllSum", isAllSum);
		querySql.put("IDCONDI", ids);
		OracleDao commOriginDao = (OracleDao) ApplusContext.getBean("baseDao");
		List totalQuery = null;
		try {
			totalQuery = commOriginDao
					.queryForList(
							"am-javaSql.getDataFromAM_PVM_SUM_AUTO_AM_VOUCHER",
							querySql);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			e.printStackTrace();
			// A query failure is logged and rethrown unchecked, so execute does not reach
			// saveSumDataByIB.
			throw new RuntimeException(e.getMessage());
		}
		return totalQuery;
	}
	
	/**
	 * The outer select names match the inner aliases: leveled elements are referred to as ELE_LV,
	 * which is why later steps strip that suffix.
	 */
	private String getOuterFields(String nd) {
		// includeFieldToLevel 这里只包含要素.所以这里还要加上需要分组统计的几个字段
		StringBuffer outerFields = new StringBuffer();
		String ele = null;
		String levelCtrl = null;
		Iterator it = includeFieldToLevel.keySet().iterator();
		while (it.hasNext()) {
			ele = (String) it.next();
			levelCtrl = String.valueOf(includeFieldToLevel.get(ele));
			outerFields.append(ele);
			// The same three markers as in getSubQuerySql decide whether an element keeps its
			// plain name.
			if (levelCtrl.equals("null") || levelCtrl.equalsIgnoreCase("0")
					|| levelCtrl.equalsIgnoreCase("")) {

			} else {
				outerFields.append("_LV");
			}

			outerFields.append(",");
		}

		int fixFieldslen = fixFields.length;
		for (int i = 0; i < fixFieldslen; ++i) {
			outerFields.append(fixFields[i]);
			// 最后一个不需要加，
			if (i != fixFields.length - 1) {
				outerFields.append(",");
			}
		}
		return outerFields.toString();
	}
}
