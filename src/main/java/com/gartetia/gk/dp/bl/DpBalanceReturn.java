/*
 * Cancels the issue of a spending plan detail by reversing its amount in the DP_BALANCE table.
 * Both public entry points follow the same steps. They load the DP_DETAIL row with a prepared
 * query, read its two-character pay type to pick a system option, and build a DP_BALANCE_ID='…'
 * condition that later statements reuse. handle deletes the balance row when exactly one detail
 * row references it; otherwise it subtracts CUR_MONEY from one amount column and rewrites
 * descriptive columns. returnDpBalanceMoney only subtracts, after checking that the computed
 * available balance covers the amount. Statements are built as text and run through DBHelper on
 * the DataSource given to the constructor.
 */
package com.gartetia.gk.dp.bl;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Instances keep only the DataSource and the configured money column; each call reads everything
 * else fresh from the database.
 */
public class DpBalanceReturn {
	/**
	 * Leaves ds and moneyFieldName null, so getDpDetailBean fails at ds.getConnection(); callers
	 * of handle or returnDpBalanceMoney need the two-argument constructor.
	 */
	public DpBalanceReturn() {
	}

	/**
	 * Used for every query and update except delOrUpdate, whose DBHelper.queryToDelta call takes
	 * no DataSource.
	 */
	private DataSource ds = null;

	/**
	 *
	 * @param ds
	 *            DataSource
	 * @param moneyFieldName
	 *            用款计划金额字段名称
	 */
	public DpBalanceReturn(DataSource ds, String moneyFieldName) {
		this.ds = ds;
		// Decides which column is reduced: "DP_MONEY" in any case means the month column
		// DP_MONEY<month>, any other name is used as given, and carry-down details override both
		// with DP_CD_MONEY.
		this.moneyFieldName = moneyFieldName;
	}

	/** 计划金额字段名 */
	private String moneyFieldName = null;
	static Logger logger = Logger.getLogger(DpBalanceReturn.class);

	/***************************************************************************************************************************************************************************
	 * <B>功能</B>：<br>
	 * 取消下达用款计划单时对计划余额的处理：删除或修改计划余额表中对应的记录。<br>
	 *
	 * @param dpDetailId
	 *            String 要处理的用款计划单ID。<br>
	 * @return String 用款计划单对应的计划余额表ID。<br>
	 * @throws SQLException
	 *             所有的SQL异常。
	 * @throws Exception
	 *             其余所有异常。
	 */

	public String handle(String dpDetailId) throws Exception {

		// logmsg collects the success text written once at the end; errormsg is filled only in the
		// catch blocks, which then rethrow.
		StringBuffer logmsg = new StringBuffer();
		StringBuffer errormsg = new StringBuffer();
		DP_DETAIL dpDetailBean = null;
		String dpBalanceId = null;
		String option = null;
		try {
			// Loaded first, so a missing detail row throws here before the pay type or any option
			// is read.
			dpDetailBean = getDpDetailBean(dpDetailId);
			// 获取用款计划单关联的付款方式编码。
			String pay = getPAYTYPE_CODE(dpDetailId);

			// 获取系统选项

			if ("01".equals(pay)) {
				// Pay types "01" and "02" read different option keys; the value must be "0" or
				// "1", otherwise constructDpBalanceSQL throws.
				option = GeneralFunc.getOption("OPT_CP_AM_TRACK", "*");
			} else if ("02".equals(pay)) {
				option = GeneralFunc.getOption("OPT_CP_CP_TRACK", "*");
			} else {
				throw new Exception("支付方式类型不正确.");
			}

			dpBalanceId = dpDetailBean.getDP_BALANCE_ID(); // 用款计划余额表ID.

			// Single quotes in the ID are doubled so the literal stays closed, e.g. A'B becomes
			// DP_BALANCE_ID='A''B'. The same text serves as the WHERE clause for DP_BALANCE and
			// for the dp_detail lookup in delOrUpdate.
			String balanceIdStr = "DP_BALANCE_ID='"
					+ (dpBalanceId == null ? null : dpBalanceId.replaceAll("'", "''")) + "' ";
			// Sets only one of the two statements, chosen by its own delOrUpdate query.
			SQLBean sql = constructDpBalanceSQL(dpDetailBean, option,
					balanceIdStr);

			double money = dpDetailBean.getCUR_MONEY(); // 当前金额。
			// Repeats the dp_detail lookup that constructDpBalanceSQL already made. If the count
			// changed between the two queries, the getter below may yield no statement, and the
			// null checks turn that into an exception.
			Delta rec = delOrUpdate(balanceIdStr);
			// When exactly one dp_detail row points at this balance, the whole balance row is
			// deleted. With zero, or two or more rows, the row is kept and only reduced. For
			// example, two details sharing a balance leave it in place, minus this detail's
			// CUR_MONEY.
			if (rec.size() == 1) {
				String balanceSql = sql.getDeleteDpBalance();
				if (balanceSql == null) {
					throw new Exception("获取需要删除的语句为null.");
				}
				// Any count other than one affected row is a failure; the BusinessException is
				// then wrapped by the Throwable catch below.
				int updres = DBHelper.executeUpdate(ds, balanceSql, null);
				if (updres != 1) {
					throw new BusinessException("计划余额表中删除记录["
							+ dpBalanceId + "]时失败.");
				}
				logmsg.append("用款计划单[" + dpDetailId + "]取消下达成功.\n");
				// The wording depends only on moneyFieldName; the month printed comes from the
				// detail's MONTH.
				if ("DP_CD_MONEY".equalsIgnoreCase(moneyFieldName)) {
					logmsg.append("计划余额表删除记录[" + dpBalanceId
							+ "]中的计划结转金额[DP_CD_MONEY]为" + money + "元.\n");
				} else {
					logmsg.append("计划余额表删除记录[" + dpBalanceId
							+ "]中的月份金额[DP_MONEY" + dpDetailBean.getMONTH()
							+ "]为" + money + "元.\n");
				}
			} else {
				String updatebalanceSql = sql.getUpdateDpBalance();
				logger.info(updatebalanceSql);
				if (updatebalanceSql == null) {
					throw new Exception("获取需要更新的语句为null.");
				}

				// The update must also touch exactly one row; a balance ID that no longer exists
				// gives 0 and fails.
				int updres = DBHelper.executeUpdate(ds, updatebalanceSql, null);
				if (updres != 1) {
					throw new BusinessException("计划余额表中记录[" + dpBalanceId
							+ "]更新金额[DP_MONEY" + dpDetailBean.getMONTH()
							+ "]时失败.");
				}
				logmsg.append("用款计划单[" + dpDetailId + "]取消下达成功.\n");
				if ("DP_CD_MONEY".equalsIgnoreCase(moneyFieldName)) {
					logmsg.append("计划余额表[" + dpBalanceId + "]中的计划结转金额[DP_CD_MONEY]"
							+ "减少了" + money + "元.\n");
				} else {
					logmsg.append("计划余额表[" + dpBalanceId + "]中的月份金额[DP_MONEY"
							+ dpDetailBean.getMONTH() + "]" + "减少了" + money
							+ "元.\n");
				}
			}

		} catch (SQLException se) {
			errormsg.append(dpDetailId + "取消下达失败,错误 :" + se.getMessage() + ".\n");
			logger.error(se.getMessage(), se);
			// The rethrown SQLException carries only the SQL state and message text; the full
			// stack trace goes to the log on the line above.
			throw new SQLException("取消下达失败:" + se.getSQLState() + " 错误 :"
					+ se.getMessage());
		} catch (Throwable e) {
			// Every other failure, including BusinessException and runtime errors, is logged and
			// wrapped as the cause of a plain Exception.
			logger.error(e.getMessage(), e);
			errormsg.append(dpDetailId + "取消下达失败,错误 :" + e.getMessage() + ".\n");
			throw new Exception(e);
		}
		// Reached only on success, so the log receives just the success lines.
		logmsg.append(errormsg);
		logger.info(logmsg.toString());
		return dpBalanceId;
	}

	/*****
	 * <B>功能</B> ： 处理月份余额，从计划余额表对应月份金额中减去用款计划金额。<br>
	 *
	 * @param dpDetailId
	 *            String，指定用款计划明细表ID
	 * @return String，返回处理后指定的记录对应的余额表ID.
	 */

	public String returnDpBalanceMoney(String dpDetailId) throws Exception {
		StringBuffer logmsg = new StringBuffer();
		StringBuffer errormsg = new StringBuffer();
		DP_DETAIL dpDetailBean = null;
		String dpBalanceId = null;

		try {
			// Unlike handle, this path never deletes the balance row and never rewrites its
			// descriptive columns; it only subtracts CUR_MONEY after a sufficiency check.
			dpDetailBean = getDpDetailBean(dpDetailId);
			// 获取用款计划单关联的付款方式编码。
			String pay = getPAYTYPE_CODE(dpDetailId);

			// 获取系统选项
			String option = null;

			// Same pay-type rule as handle; the resulting option is passed on to
			// constructUpdateDpBalanceSQL.
			if ("01".equals(pay)) {
				option = GeneralFunc.getOption("OPT_CP_AM_TRACK", "*");
			} else if ("02".equals(pay)) {
				option = GeneralFunc.getOption("OPT_CP_CP_TRACK", "*");
			} else {
				throw new Exception("支付方式类型不正确.");
			}

			dpBalanceId = dpDetailBean.getDP_BALANCE_ID(); // 用款计划余额表ID.
			String condition = "DP_BALANCE_ID='"
					+ (dpBalanceId == null ? null : dpBalanceId.replaceAll("'", "''")) + "' ";
			// Throws when the available balance is smaller than CUR_MONEY, so no update runs in
			// that case.
			SQLBean sql = constructUpdateDpBalanceSQL(dpDetailBean, option,
					condition);
			double money = dpDetailBean.getCUR_MONEY(); // 当前金额。
			String updatebalanceSql = sql.getUpdateDpBalance();
			logger.info(updatebalanceSql);
			if (updatebalanceSql == null) {
				throw new Exception("获取需要更新的语句为null.");
			}
			// The update filters on ND as well as the balance ID. A balance row of another year
			// therefore gives 0 rows and a BusinessException.
			int updres = DBHelper.executeUpdate(ds, updatebalanceSql, null);
			if (updres != 1) {
				throw new BusinessException("计划余额表中记录[" + dpBalanceId
						+ "]更新金额[DP_MONEY" + dpDetailBean.getMONTH() + "]时失败.");
			}

			logmsg.append("用款计划单[" + dpDetailId + "]取消下达成功.\n");
			if ("DP_CD_MONEY".equalsIgnoreCase(moneyFieldName)) {
				logmsg.append("计划余额表[" + dpBalanceId + "]中的计划结转金额[DP_CD_MONEY]"
						+ "减少了" + money + "元.\n");
			} else {
				logmsg.append("计划余额表[" + dpBalanceId + "]中的月份金额[DP_MONEY"
						+ dpDetailBean.getMONTH() + "]" + "减少了" + money
						+ "元.\n");
			}

		} catch (SQLException se) {
			errormsg.append(dpDetailId + "取消下达失败,错误 :" + se.getMessage() + ".\n");
			logger.error(se.getMessage(), se);
			throw new SQLException("取消下达失败:" + se.getSQLState() + " 错误 :"
					+ se.getMessage());
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			errormsg.append(dpDetailId + "取消下达失败,错误 :" + e.getMessage() + ".\n");
			throw new Exception(e);
		}
		logmsg.append(errormsg);
		logger.info(logmsg.toString());
		return dpBalanceId;
	}

	/*************************************************************************************************************************************************************************
	 * <B>功能</B>：<br>
	 * 获取用款计划单支付类型编码（前两位，只允许01或02）。<br>
	 *
	 * @param dpDetailId
	 *            String 要处理的用款计划单ID。<br>
	 * @return String 支付类型编码。<br>
	 * @throws Exception
	 *             找不到支付类型或编码不正确时。
	 */
	public String getPAYTYPE_CODE(String dpDetailId) throws SQLException,
			Exception {
		// 获取用款计划单关联的付款方式编码。
		String strSql = "select PAYTYPE_CODE from dp_detail where dp_detail_id ='"
				+ (dpDetailId == null ? null : dpDetailId.replaceAll("'", "''")) + "'";
		// A null value here, whether from a missing row or a NULL column, raises the exception
		// below.
		Object paycode = DBHelper.queryOneValue(ds, strSql, null);
		if (paycode == null) {
			logger.error(strSql);
			throw new Exception("获取指定的用款计划支付类型时为null.");
		}
		// Only the first two characters count, e.g. code 0201 gives 02. A code shorter than two
		// characters makes substring throw StringIndexOutOfBoundsException.
		String tmp = paycode.toString().substring(0, 2);
		if (!tmp.equals("01") && !tmp.equals("02")) {
			logger.error("获取到的用款计划类型编码:" + tmp + "不正确．");
			throw new Exception("获取到的用款计划类型编码:" + tmp + "不正确．");
		}
		return tmp;
	}

	/*************************************************************************************************************************************************************************
	 * <B>功能</B>：<br>
	 * 获取用款计划明细实体。<br>
	 *
	 * @param dpDetailId
	 *            String 要处理的用款计划单ID。<br>
	 * @return DP_DETAIL 用款计划明细对象。<br>
	 * @throws SQLException
	 *             查询时的SQL异常。
	 * @throws Exception
	 *             没有找到记录时。
	 */
	public DP_DETAIL getDpDetailBean(String dpDetailId) throws SQLException,
			Exception {
		// 获取用款计划单。
		String strSql = "select "
				+ "DP_DETAIL_ID, INPUT_GROUP_ID, BI_BALANCE_ID, DP_BALANCE_ID, DP_BILL_ID, "
				+ "IS_SUM_DP, SUM_PD_ID, DP_IS_CARRYDOWN, IS_BI_CONTROL, IS_DEC_BI, "
				+ "PM_ADJUST_CODE, BI_TARGET_CODE, CREATE_TYPE, PM_TYPE, BEGIN_MONTH, "
				+ "END_MONTH, INPUTOR_ID, CDATE, ND, PROC_DATE, "
				+ "MONTH, ORG_CODE, CO_CODE, B_ACC_ID, B_ACC_CODE, "
				+ "OUTLAY_CODE, PROJECT_TYPE_CODE, PROJECT_CODE, FUND_CODE, ORIGIN_CODE, "
				+ "PAYTYPE_CODE, PAYOUT_CODE, MANAGE_CODE, INCEPTDOC_CODE, SENDDOC_TYPE_CODE, "
				+ "SENDDOC_CODE, PROCESS_INST_ID, AUDITOR_ID, A_DATE, A_OPINION, "
				+ "A_STATUS_CODE, AN_STATUS, IS_VALID, IS_EFFECT, EFFECT_ID, "
				+ "EFFECT_DATE, REMARK, ORG_MONEY, CUR_MONEY, FILENAME, "
				+ "FILENAME_BLOBID, D_ATTR1, D_ATTR2, D_ATTR3, D_ATTR4, "
				+ "D_ATTR5, CO_VOU_NO, CO_VOU_INPUTOR_ID, CO_VOU_DATE, CP_VOU_NO, "
				+ "CP_VOU_INPUTOR_ID, CP_VOU_DATE, GL_VOU_NO, GL_VOU_INPUTOR_ID, GL_VOU_DATE, "
				+ "STAMP,D_ATTR5 from DP_DETAIL where DP_DETAIL_ID =?";
		DP_DETAIL dpDetailBean = new DP_DETAIL();

		// Acquired outside the try, so a failing getConnection leaves nothing to close. After
		// that, the finally block releases the connection, statement and result set, even when no
		// row is found.
		Connection conn = ds.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(strSql);
			// The ID is bound as a parameter here, unlike the string-built queries elsewhere in
			// this class.
			stmt.setString(1, dpDetailId);
			rs = stmt.executeQuery();
			// Only the first matching row is read; further rows with the same ID are ignored.
			if (rs.next()) {
				dpDetailBean.setDP_DETAIL_ID(rs.getString("DP_DETAIL_ID"));
				dpDetailBean.setINPUT_GROUP_ID(rs.getString("INPUT_GROUP_ID"));
				dpDetailBean.setBI_BALANCE_ID(rs.getString("BI_BALANCE_ID"));
				dpDetailBean.setDP_BALANCE_ID(rs.getString("DP_BALANCE_ID"));
				dpDetailBean.setDP_BILL_ID(rs.getString("DP_BILL_ID"));
				dpDetailBean.setIS_SUM_DP(rs.getString("IS_SUM_DP"));
				dpDetailBean.setSUM_PD_ID(rs.getString("SUM_PD_ID"));
				dpDetailBean.setDP_IS_CARRYDOWN(rs
						.getString("DP_IS_CARRYDOWN"));
				dpDetailBean.setIS_BI_CONTROL(rs.getString("IS_BI_CONTROL"));
				dpDetailBean.setIS_DEC_BI(rs.getString("IS_DEC_BI"));
				dpDetailBean.setPM_ADJUST_CODE(rs.getString("PM_ADJUST_CODE"));
				dpDetailBean.setBI_TARGET_CODE(rs.getString("BI_TARGET_CODE"));
				dpDetailBean.setCREATE_TYPE(rs.getString("CREATE_TYPE"));
				dpDetailBean.setPM_TYPE(rs.getString("PM_TYPE"));
				// JDBC getInt returns 0 for SQL NULL, so a NULL BEGIN_MONTH, END_MONTH, ND, MONTH
				// or STAMP becomes 0.
				dpDetailBean.setBEGIN_MONTH(rs.getInt("BEGIN_MONTH"));
				dpDetailBean.setEND_MONTH(rs.getInt("END_MONTH"));
				dpDetailBean.setINPUTOR_ID(rs.getString("INPUTOR_ID"));
				// Dates are kept as text in the java.sql.Date form yyyy-mm-dd; NULL stays null.
				dpDetailBean
						.setCDATE(rs.getDate("CDATE") == null ? null : rs
								.getDate("CDATE").toString());
			    dpDetailBean.setND(rs.getInt("ND"));
				dpDetailBean
						.setPROC_DATE(rs.getDate("PROC_DATE") == null ? null
								: rs.getDate("PROC_DATE").toString());
				dpDetailBean.setMONTH(rs.getInt("MONTH"));
				dpDetailBean.setORG_CODE(rs.getString("ORG_CODE"));
				dpDetailBean.setCO_CODE(rs.getString("CO_CODE"));
				dpDetailBean.setB_ACC_ID(rs.getString("B_ACC_ID"));
				dpDetailBean.setB_ACC_CODE(rs.getString("B_ACC_CODE"));
				dpDetailBean.setOUTLAY_CODE(rs.getString("OUTLAY_CODE"));
				dpDetailBean.setPROJECT_TYPE_CODE(rs
						.getString("PROJECT_TYPE_CODE"));
				dpDetailBean.setPROJECT_CODE(rs.getString("PROJECT_CODE"));
				dpDetailBean.setFUND_CODE(rs.getString("FUND_CODE"));
				dpDetailBean.setORIGIN_CODE(rs.getString("ORIGIN_CODE"));
                dpDetailBean.setD_ATTR5(rs.getString("D_ATTR5")); // 是否下达结转
				dpDetailBean.setPAYTYPE_CODE(rs.getString("PAYTYPE_CODE"));
				dpDetailBean.setPAYOUT_CODE(rs.getString("PAYOUT_CODE"));
				dpDetailBean.setMANAGE_CODE(rs.getString("MANAGE_CODE"));
				dpDetailBean.setINCEPTDOC_CODE(rs.getString("INCEPTDOC_CODE"));
				dpDetailBean.setSENDDOC_TYPE_CODE(rs
						.getString("SENDDOC_TYPE_CODE"));
				dpDetailBean.setSENDDOC_CODE(rs.getString("SENDDOC_CODE"));
				dpDetailBean
						.setPROCESS_INST_ID(rs.getString("PROCESS_INST_ID"));
				dpDetailBean.setAUDITOR_ID(rs.getString("AUDITOR_ID"));
				dpDetailBean.setA_DATE(rs.getDate("A_DATE") == null ? null : rs
						.getDate("A_DATE").toString());
				dpDetailBean.setA_OPINION(rs.getString("A_OPINION"));
				dpDetailBean.setA_STATUS_CODE(rs.getString("A_STATUS_CODE"));
				dpDetailBean.setAN_STATUS(rs.getString("AN_STATUS"));
				dpDetailBean.setIS_VALID(rs.getString("IS_VALID"));
				dpDetailBean.setIS_EFFECT(rs.getString("IS_EFFECT"));
				dpDetailBean.setEFFECT_ID(rs.getString("EFFECT_ID"));
				dpDetailBean.setEFFECT_DATE(rs.getDate("EFFECT_DATE") == null ? null
						: rs.getDate("EFFECT_DATE").toString());
				dpDetailBean.setREMARK(rs.getString("REMARK"));
				dpDetailBean.setORG_MONEY(rs.getDouble("ORG_MONEY"));
				// getDouble gives 0.0 for a NULL CUR_MONEY, so cancelling such a detail subtracts
				// nothing.
				dpDetailBean.setCUR_MONEY(rs.getDouble("CUR_MONEY"));
				dpDetailBean.setFILENAME(rs.getString("FILENAME"));
				dpDetailBean
						.setFILENAME_BLOBID(rs.getString("FILENAME_BLOBID"));
				dpDetailBean.setD_ATTR1(rs.getString("D_ATTR1"));
				dpDetailBean.setD_ATTR2(rs.getString("D_ATTR2"));
				dpDetailBean.setD_ATTR3(rs.getString("D_ATTR3"));
				dpDetailBean.setD_ATTR4(rs.getString("D_ATTR4"));

                dpDetailBean.setD_ATTR5(rs.getString("D_ATTR5"));
				dpDetailBean.setCO_VOU_NO(rs.getString("CO_VOU_NO"));
				dpDetailBean.setCO_VOU_INPUTOR_ID(rs
						.getString("CO_VOU_INPUTOR_ID"));
				dpDetailBean.setCO_VOU_DATE(rs.getDate("CO_VOU_DATE") == null ? null
						: rs.getDate("CO_VOU_DATE").toString());
				dpDetailBean.setCP_VOU_NO(rs.getString("CP_VOU_NO"));
				dpDetailBean.setCP_VOU_INPUTOR_ID(rs
						.getString("CP_VOU_INPUTOR_ID"));
				dpDetailBean.setCP_VOU_DATE(rs.getDate("CP_VOU_DATE") == null ? null
						: rs.getDate("CP_VOU_DATE").toString());
				dpDetailBean.setGL_VOU_NO(rs.getString("GL_VOU_NO"));
				dpDetailBean.setGL_VOU_INPUTOR_ID(rs
						.getString("GL_VOU_INPUTOR_ID"));
				dpDetailBean.setGL_VOU_DATE(rs.getDate("GL_VOU_DATE") == null ? null
						: rs.getDate("GL_VOU_DATE").toString());
				dpDetailBean.setSTAMP(rs.getInt("STAMP"));
			} else {
				// Logs the statement text only; the ID is not part of it because it is bound as a
				// parameter.
				logger.error(strSql);
				throw new Exception("没有找到记录.");
			}
		} finally {
			DBHelper.closeConnection(conn, stmt, rs);
		}

		return dpDetailBean;
	}

	/*************************************************************************************************************************************************************************
	 * <B>功能</B>：<br>
	 * 动态组成删除或修改计划余额表的语句。<br>
	 *
	 * @param dpDetailBean
	 *            DP_DETAIL，用款计划明细表对象。<br>
	 * @param option
	 *            String，控制选项，只允许"0"或"1"。 <br>
	 * @param condition
	 *            String，计划余额表的查询条件。 <br>
	 * @return SQLBean 包含删除或修改语句的对象。<br>
	 * @throws SQLException
	 *             查询计划明细时的SQL异常。
	 * @throws Exception
	 *             控制选项值不正确时。
	 */
	private SQLBean constructDpBalanceSQL(DP_DETAIL dpDetailBean,
			String option, String condition) throws SQLException, Exception {
		SQLBean resbean = new SQLBean();

		// MONTH names the month column, e.g. 3 gives DP_MONEY3.
		int monthField = dpDetailBean.getMONTH(); // 获取月份。
		String isCarryDown = dpDetailBean.getD_ATTR5();
		if (isCarryDown == null) {
			isCarryDown = "";
		}
		// 确定要修改的金额字段。
		String colname = null;
		// Carry-down (D_ATTR5 equal to Y in any case) wins over moneyFieldName. With
		// moneyFieldName DP_MONEY and month 3, the column is DP_MONEY3, but the same detail
		// flagged Y reduces DP_CD_MONEY. Any other moneyFieldName is used verbatim.
		if ("DP_MONEY".equalsIgnoreCase(moneyFieldName)
				&& !isCarryDown.equalsIgnoreCase("Y")) {
			colname = "DP_MONEY" + monthField;
		} else if (isCarryDown.equalsIgnoreCase("Y")) {
			colname = "DP_CD_MONEY";
		} else {
			colname = moneyFieldName;
		}

		// Runs before any getter value is read into the statement text below.
		dpDetailBean.preConstruct();

		double money = dpDetailBean.getCUR_MONEY(); // 当前金额。
		// Counts the dp_detail rows sharing this balance ID; a count of one means the balance row
		// belongs to this detail alone and is deleted.
		Delta rec = delOrUpdate(condition);
		// Both option values follow the same delete-or-update rule; "1" differs only by also
		// rewriting BI_BALANCE_ID. Any other value, null included, throws.
		if ("0".equals(option)) {
			if (rec.size() == 1) {
				String deletedpbalanceSql = new StringBuffer().append(
						"delete from DP_BALANCE where ").append(condition)
						.toString();
				System.out.println(new StringBuffer().append("修改后的插入计划余额表的语句：")
						.append(deletedpbalanceSql).toString());
				resbean.setDeleteDpBalance(deletedpbalanceSql);
			} else {
				// Copies the detail's descriptive columns onto the balance row and reduces the
				// chosen column in SQL. With money 500.0 and colname DP_MONEY3, the fragment is
				// DP_MONEY3=COALESCE(DP_MONEY3,0)-500.0, so a NULL column becomes -500.0. Values
				// are concatenated as the getters return them. The amount is written with
				// Double.toString, so 12000000.0 appears as 1.2E7.
				String updatebalances = new StringBuffer()
						.append("update dp_balance set ND="
								+ dpDetailBean.getND() + ", BI_TARGET_CODE="
								+ dpDetailBean.getBI_TARGET_CODE()
								+ ", ORG_CODE=" + dpDetailBean.getORG_CODE()
								+ ", CO_CODE=" + dpDetailBean.getCO_CODE())
						.append(", B_ACC_ID=" + dpDetailBean.getB_ACC_ID()
								+ ", B_ACC_CODE=" + dpDetailBean.getB_ACC_CODE()
								+ ", OUTLAY_CODE="
								+ dpDetailBean.getOUTLAY_CODE())
						.append(", PROJECT_TYPE_CODE="
								+ dpDetailBean.getPROJECT_TYPE_CODE()
								+ ", PROJECT_CODE="
								+ dpDetailBean.getPROJECT_CODE()
								+ ", FUND_CODE="
								+ dpDetailBean.getFUND_CODE())
						.append(", ORIGIN_CODE="
								+ dpDetailBean.getORIGIN_CODE()
								+ ", PAYTYPE_CODE="
								+ dpDetailBean.getPAYTYPE_CODE()
								+ ", PAYOUT_CODE="
								+ dpDetailBean.getPAYOUT_CODE())
						.append(", MANAGE_CODE="
								+ dpDetailBean.getMANAGE_CODE()
								+ ", INCEPTDOC_CODE="
								+ dpDetailBean.getINCEPTDOC_CODE()
								+ ", SENDDOC_TYPE_CODE="
								+ dpDetailBean.getSENDDOC_TYPE_CODE())
						.append(", SENDDOC_CODE="
								+ dpDetailBean.getSENDDOC_CODE()
								+ ",STAMP="
								+ dpDetailBean.getSTAMP()
								+ ","
								+ colname
								+ "=COALESCE("
								+ colname
								+ ",0)-"
								+ money)
						.append(", D_ATTR1=" + dpDetailBean.getD_ATTR1()
								+ ", D_ATTR2=" + dpDetailBean.getD_ATTR2()
								+ ", D_ATTR3=" + dpDetailBean.getD_ATTR3()
								+ ", D_ATTR4="
								+ dpDetailBean.getD_ATTR4()
								+ ", D_ATTR5="
								+ dpDetailBean.getD_ATTR5())
						.append(" where " + condition).toString();
				System.out.println(new StringBuffer().append("更新计划明细表:")
						.append(updatebalances).toString());
				resbean.setUpdateDpBalance(updatebalances);
			}
		} else if ("1".equals(option)) {
			if (rec.size() == 1) {
				resbean.setDeleteDpBalance(new StringBuffer().append(
						"delete from DP_BALANCE where ").append(condition)
						.toString());
			} else {
				// Same statement as for option "0", with BI_BALANCE_ID added first; the condition
				// after WHERE is identical.
				resbean.setUpdateDpBalance(new StringBuffer().append("update dp_balance set BI_BALANCE_ID="+ dpDetailBean.getBI_BALANCE_ID()).append(", ND="+ dpDetailBean.getND()).append(", BI_TARGET_CODE="+ dpDetailBean.getBI_TARGET_CODE()).append(", ORG_CODE="+ dpDetailBean.getORG_CODE()).append(", CO_CODE="+ dpDetailBean.getCO_CODE()).append(", B_ACC_ID="+ dpDetailBean.getB_ACC_ID()).append(", B_ACC_CODE="+ dpDetailBean.getB_ACC_CODE()).append(", OUTLAY_CODE="+ dpDetailBean.getOUTLAY_CODE()).append(", PROJECT_TYPE_CODE="+ dpDetailBean.getPROJECT_TYPE_CODE()).append(", PROJECT_CODE="+ dpDetailBean.getPROJECT_CODE()).append(", FUND_CODE="+ dpDetailBean.getFUND_CODE()).append(", ORIGIN_CODE="+ dpDetailBean.getORIGIN_CODE()).append(", PAYTYPE_CODE="+ dpDetailBean.getPAYTYPE_CODE()).append(", PAYOUT_CODE="+ dpDetailBean.getPAYOUT_CODE()).append(", MANAGE_CODE="+ dpDetailBean.getMANAGE_CODE()).append(", INCEPTDOC_CODE="+ dpDetailBean.getINCEPTDOC_CODE()).append(", SENDDOC_TYPE_CODE="+ dpDetailBean.getSENDDOC_TYPE_CODE()).append(", SENDDOC_CODE="+ dpDetailBean.getSENDDOC_CODE()).append(",STAMP="+ dpDetailBean.getSTAMP()+ ","+ colname+ "=COALESCE("+ colname+ ",0)-"+ money).append(", D_ATTR1="+ dpDetailBean.getD_ATTR1()).append(", D_ATTR2="+ dpDetailBean.getD_ATTR2()).append(", D_ATTR3="+ dpDetailBean.getD_ATTR3()).append(", D_ATTR4="+ dpDetailBean.getD_ATTR4()).append(", D_ATTR5="+ dpDetailBean.getD_ATTR5()).append(" WHERE " + condition).toString());
			}
		} else {
			throw new Exception("系统选项值:" + option + " 不正确.");
		}

		return resbean;
	}

	/**
	 * <B>功能</B> ： 组成更新计划余额表月份金额的语句；计划余额不足时抛出异常。<br>
	 *
	 * @param dpDetailBean
	 *            DP_DETAIL，用款计划明细表对象。
	 * @param option
	 *            String，控制选项。
	 * @param condition
	 *            String，计划余额表的查询条件。
	 * @return SQLBean 包含更新语句的对象。
	 */
	private SQLBean constructUpdateDpBalanceSQL(DP_DETAIL dpDetailBean,
			String option, String condition) throws SQLException, Exception {
		SQLBean resbean = new SQLBean(); // 返回对象。

		int monthField = dpDetailBean.getMONTH(); // 获取月份。
		String dpbalance = "";
		// Same column rule as constructDpBalanceSQL, written as a nested conditional in which Y
		// selects DP_CD_MONEY first.
		String isCarryDown = dpDetailBean.getD_ATTR5() == null ? "" : dpDetailBean.getD_ATTR5();
		String colname = isCarryDown.equalsIgnoreCase("Y") ? "DP_CD_MONEY"
				: "DP_MONEY".equalsIgnoreCase(moneyFieldName) ? "DP_MONEY" + monthField : moneyFieldName;
		dpDetailBean.preConstruct();
		double money = dpDetailBean.getCUR_MONEY(); // 当前金额。

		// Builds the available-balance expression up to the detail's month, e.g. month 2 gives
		// DP_CD_MONEY+DP_MONEY1+DP_MONEY2-AM_MONEY-CP_MONEY-FREEZE_MONEY-CD_MONEY.
		dpbalance = getDpBalanceString(monthField);
		String sql = new StringBuffer().append("SELECT ").append(dpbalance)
				.append(" FROM DP_BALANCE WHERE ND =").append(
						dpDetailBean.getND()).append(" AND ").append(condition)
				.toString();

		// Under SQL null rules, a NULL in any column of the expression makes the whole sum NULL.
		Object qobj = DBHelper.queryOneValue(ds, sql, null);
		// No row or a NULL sum counts as 0, so any positive amount then fails the check; an amount
		// of 0 still passes.
		if (qobj == null) {
			qobj = "0";
		}
		// For example, balance 800 and money 500 leave 300 and the update is built, while money
		// 900 gives -100 and throws. A remainder of exactly zero is allowed.
		double result = Double.parseDouble(qobj.toString()) - money;
		if (result >= 0) {
			// Subtracts the amount from one column only; the check above used the summed
			// expression, not this column alone.
			String updatebalanceSql = new StringBuffer().append(
					"UPDATE DP_BALANCE SET ").append(colname).append("=COALESCE(")
					.append(colname).append(",0)-").append(money).append(" WHERE ND=").append(
							dpDetailBean.getND()).append(" AND ").append(
							condition).toString();
			resbean.setUpdateDpBalance(updatebalanceSql);
		} else {
			throw new Exception("计划余额不足，无法取消接收！");
		}

		return resbean;
	}

	/**
	 * <B>功能</B> ： 获取计划余额的字符串。<br>
	 * <p>
	 * 余额 = DP_CD_MONEY + DP_MONEY1 + ... + DP_MONEYn - AM_MONEY - CP_MONEY
	 * - FREEZE_MONEY - CD_MONEY
	 *
	 * @param mont
	 *            int，月份。
	 * @return String 返回计划余额计算的总表达式。
	 */
	private String getDpBalanceString(int mont) {
		String res = "DP_CD_MONEY";
		// The loop bound is inclusive, so month 12 adds DP_MONEY1 through DP_MONEY12. Month 0 or
		// less adds no month column and leaves DP_CD_MONEY minus the four deductions.
		for (int i = 1; i <= mont; i++) {
			res = res + "+DP_MONEY" + i;
		}
		res = res + "-AM_MONEY-CP_MONEY-" + "FREEZE_MONEY-CD_MONEY";
		return res;
	}

	/**
	 * <B>功能</B> ： 查询符合条件的计划明细记录，用于判断删除还是修改余额记录。<br>
	 *
	 * @param condition
	 *            String，条件。
	 * @return Delta，查询到的计划明细记录。
	 */
	private Delta delOrUpdate(String condition) {
		StringBuffer sbuffer = new StringBuffer();
		// The condition is the balance-ID clause, so this lists every detail row linked to the
		// balance, including the one being cancelled.
		sbuffer.append(" Select dp_detail_id From dp_detail Where " + condition);
		// Runs without the ds field; callers use only the size of the returned Delta.
		Delta txt = DBHelper.queryToDelta(sbuffer.toString(), null);
		return txt;
	}
}
