/*
 * Writes rows into the DP_DETAIL and DP_BALANCE tables over JDBC, one write per method.
 * saveDpDetail builds a complete INSERT by pasting the detail's values into the SQL text, then
 * runs it on a connection it opens from DAOFactory's DataSource. saveDpBalance and updateDpBalance
 * instead pass a statement with placeholders and a matching parameter array to
 * DBHelper.executeUpdate. Each method logs its SQL before running it and turns database errors
 * into a BusinessException that carries the original message. The methods share nothing but the
 * static logger, so they can be called in any order.
 */
package com.gartetia.gk.dp.bl;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DpSaver{
	
	/**
	 * The one logger for all instances; each method writes its full SQL text to it at info level
	 * before executing, so the logs show exactly what was sent.
	 */
	private static final Logger logger = Logger.getLogger(DpSaver.class);
	
	/**
	 * Holds no per-instance state, so a single instance can serve any number of calls.
	 */
	public DpSaver(){
		
	}

	/**
	 * 保存拨款单据明细.
	 */
	public String saveDpDetail(DP_DETAIL dpDetail)
			throws BusinessException {
		// Collects the success message that is returned; it is only filled once the insert has
		// affected exactly one row.
		StringBuffer status = new StringBuffer();
		// SQL中insert语句
		StringBuffer sql;

		// 数据源
		DataSource dataSource = DAOFactory.getDataSource();
		// 数据库连接
		Connection conn = null;
		// 连接状态
		Statement stmt = null;

		// Runs before any getter is read, so whatever values it sets or adjusts on the detail end
		// up in the statement text below.
		dpDetail.preConstruct();

		// 向表DP_DETAIL 中插入基本信息
		sql = new StringBuffer();
		// Values are appended as they are, with no quoting or escaping, so the text each getter
		// yields lands verbatim in the SQL and must already be a valid SQL literal. A null value
		// prints as the word null through StringBuffer.append. Each value sits in the same
		// position as its column in the list, and PROCESS_INST_ID is always written as a literal
		// null.
		sql.append("insert into DP_DETAIL (").append(
				"DP_DETAIL_ID, INPUT_GROUP_ID, BI_BALANCE_ID, ").append(
				"DP_BALANCE_ID, DP_BILL_ID, IS_SUM_DP, SUM_PD_ID, ").append(
				"DP_IS_CARRYDOWN, IS_BI_CONTROL, IS_DEC_BI, PM_ADJUST_CODE, ")
				.append(
						"BI_TARGET_CODE, CREATE_TYPE, PM_TYPE, BEGIN_MONTH, END_MONTH, ")
				.append(
						"INPUTOR_ID, CDATE, ND, PROC_DATE, MONTH, ORG_CODE, CO_CODE, ")
				.append(
						"B_ACC_ID, B_ACC_CODE, OUTLAY_CODE, PROJECT_TYPE_CODE, PROJECT_CODE, ")
				.append(
						"FUND_CODE, ORIGIN_CODE, PAYTYPE_CODE, PAYOUT_CODE, MANAGE_CODE, ")
				.append(
						"INCEPTDOC_CODE, SENDDOC_TYPE_CODE, SENDDOC_CODE, PROCESS_INST_ID, AUDITOR_ID, ")
				.append(
						"A_DATE, A_OPINION, A_STATUS_CODE, AN_STATUS, IS_VALID, IS_EFFECT, EFFECT_ID, ")
				.append("EFFECT_DATE, REMARK, ORG_MONEY, CUR_MONEY, FILENAME, ")
				.append(
						"FILENAME_BLOBID, D_ATTR1, D_ATTR2, D_ATTR3, D_ATTR4, D_ATTR5, ").append(
						"CO_VOU_NO, CO_VOU_INPUTOR_ID, CO_VOU_DATE, CP_VOU_NO, CP_VOU_INPUTOR_ID, CP_VOU_DATE, GL_VOU_NO, GL_VOU_INPUTOR_ID, ")
						.append(
						"GL_VOU_DATE, STAMP)").append(
						"values (").append(dpDetail.getDP_DETAIL_ID()).append(
						", ").append(dpDetail.getINPUT_GROUP_ID())
				.append(", ").append(dpDetail.getBI_BALANCE_ID()).append(", ")
				.append(dpDetail.getDP_BALANCE_ID()).append(", ").append(
						dpDetail.getDP_BILL_ID()).append(", ").append(
						dpDetail.getIS_SUM_DP()).append(", ").append(
						dpDetail.getSUM_PD_ID()).append(", ").append(
						dpDetail.getDP_IS_CARRYDOWN()).append(", ").append(
						dpDetail.getIS_BI_CONTROL()).append(", ").append(
						dpDetail.getIS_DEC_BI()).append(", ").append(
						dpDetail.getPM_ADJUST_CODE()).append(", ")
				.append(dpDetail.getBI_TARGET_CODE()).append(", ").append(
						dpDetail.getCREATE_TYPE()).append(", ").append(
						dpDetail.getPM_TYPE()).append(", ").append(
						dpDetail.getBEGIN_MONTH()).append(", ").append(
						dpDetail.getEND_MONTH()).append(", ").append(
						dpDetail.getINPUTOR_ID()).append(", ").append(
						dpDetail.getCDATE()).append(", ").append(
						dpDetail.getND()).append(", ").append(
						dpDetail.getPROC_DATE()).append(", ").append(
						dpDetail.getMONTH()).append(", ").append(
						dpDetail.getORG_CODE()).append(", ").append(
						dpDetail.getCO_CODE()).append(", ").append(
						dpDetail.getB_ACC_ID()).append(", ").append(
						dpDetail.getB_ACC_CODE()).append(", ").append(
						dpDetail.getOUTLAY_CODE()).append(", ").append(
						dpDetail.getPROJECT_TYPE_CODE()).append(", ").append(
						dpDetail.getPROJECT_CODE()).append(", ").append(
						dpDetail.getFUND_CODE()).append(", ").append(
						dpDetail.getORIGIN_CODE()).append(", ").append(
						dpDetail.getPAYTYPE_CODE()).append(", ").append(
						dpDetail.getPAYOUT_CODE()).append(", ").append(
						dpDetail.getMANAGE_CODE()).append(", ").append(
						dpDetail.getINCEPTDOC_CODE()).append(", ").append(
						dpDetail.getSENDDOC_TYPE_CODE()).append(", ").append(
						dpDetail.getSENDDOC_CODE()).append(", ").append(
						"null, ").append(dpDetail.getAUDITOR_ID()).append(
						", ").append(dpDetail.getA_DATE()).append(", ").append(
						dpDetail.getA_OPINION()).append(", ").append(
						dpDetail.getA_STATUS_CODE()).append(", ").append(
						dpDetail.getAN_STATUS()).append(", ").append(
						dpDetail.getIS_VALID()).append(", ").append(
						dpDetail.getIS_EFFECT()).append(", ").append(
						dpDetail.getEFFECT_ID()).append(", ").append(
						dpDetail.getEFFECT_DATE()).append(", ").append(
						dpDetail.getREMARK()).append(", ").append(
						dpDetail.getORG_MONEY()).append(", ").append(
						dpDetail.getCUR_MONEY()).append(", ").append(
						dpDetail.getFILENAME()).append(", ").append(
						dpDetail.getFILENAME_BLOBID()).append(", ").append(
						dpDetail.getD_ATTR1()).append(", ").append(
						dpDetail.getD_ATTR2()).append(", ").append(
						dpDetail.getD_ATTR3()).append(", ").append(
						dpDetail.getD_ATTR4()).append(", ").append(
						dpDetail.getD_ATTR5()).append(", ")
				.append(dpDetail.getCO_VOU_NO()).append(", ").append(
						dpDetail.getCO_VOU_INPUTOR_ID()).append(", ").append(
						dpDetail.getCO_VOU_DATE()).append(", ").append(
						dpDetail.getCP_VOU_NO()).append(", ").append(
						dpDetail.getCP_VOU_INPUTOR_ID()).append(", ").append(
						dpDetail.getCP_VOU_DATE()).append(", ").append(
						dpDetail.getGL_VOU_NO()).append(", ").append(
						dpDetail.getGL_VOU_INPUTOR_ID()).append(", ").append(
						dpDetail.getGL_VOU_DATE()).append(", ").append(
						dpDetail.getSTAMP()).append(")");
		// Logs the finished statement, values included, before the connection is opened.
		logger.info(sql.toString());

		try {
			conn = dataSource.getConnection();
			stmt = conn.createStatement();
			// For an INSERT, executeUpdate returns the number of rows created. Anything other than
			// 1 is treated as a failure.
			int count = stmt.executeUpdate(sql.toString());
			if (count != 1) {
				// This exception is thrown inside the try, so the catch below also catches it and
				// throws a new BusinessException with the same message.
				throw new BusinessException("在表DP_DETAIL中创建记录"
						+ dpDetail.getDP_DETAIL_ID() + "失败.");
			}
			// 记录一条日志
			logger.info("在表DP_DETAIL中成功创建记录："
					+ dpDetail.getDP_DETAIL_ID());

			// 返回处理信息
			status.append("在表DP_DETAIL中成功创建记录：").append(
					dpDetail.getDP_DETAIL_ID()).append("\n");
		} catch (Exception e) {
			// The stack trace goes to standard error as well as to the logger on the next line.
			e.printStackTrace();

			logger.error("saveDpDetail(DP_DETAIL)", e);
			// Only the message is passed on; the original exception is not attached as a cause, so
			// callers see the text but not the stack.
			throw new BusinessException(e.getMessage());
		} finally {
			// Runs on both success and failure. If getConnection threw, conn and stmt are still
			// null when they reach DBHelper.closeConnection.
			DBHelper.closeConnection(conn, stmt, null);
		}// end finally

		// Reached only when the insert succeeded, since every failure throws. For ID 1001 it
		// returns the success text followed by 1001 and a newline.
		return status.toString();
	}

	/**
	 * 保存拨款额度记录.
	 */
	public int saveDpBalance(DP_BALANCE dpBalance)
			throws BusinessException {
		// 数据源
		DataSource dataSource = DAOFactory.getDataSource();
		// 连接状态
		Statement stmt = null;

		// The column list and the placeholders both have 46 entries (23 question marks on each
		// values line), and params below supplies 46 values in the same order. Adding a column
		// means adding it at the same position in all three.
		StringBuffer sql;
		sql = new StringBuffer();
		sql
				.append("insert into DP_BALANCE (")
				.append(
						"DP_BALANCE_ID, BI_BALANCE_ID, ND, IS_CARRYDOWN, OLDPD_BALANCE_ID, BI_TARGET_CODE, ")
				.append("ORG_CODE, CO_CODE, B_ACC_ID, ")
				.append(
						"B_ACC_CODE, OUTLAY_CODE, PROJECT_TYPE_CODE, ")
				.append(
						"PROJECT_CODE, FUND_CODE, ORIGIN_CODE, PAYTYPE_CODE, ")
				.append(
						"PAYOUT_CODE, MANAGE_CODE, INCEPTDOC_CODE, SENDDOC_TYPE_CODE, ")
				.append(
						"SENDDOC_CODE, DP_CD_MONEY, DP_CD_USE_MONEY, ")
				.append(
						"AM_MONEY, CP_MONEY, FREEZE_MONEY, CD_MONEY, ATTR1, ATTR2, ")
				.append("ATTR3, ATTR4, ")
				.append("ATTR5, DP_MONEY1, DP_MONEY2, ")
				.append("DP_MONEY3, DP_MONEY4, DP_MONEY5, DP_MONEY6, DP_MONEY7, DP_MONEY8, ")
				.append("DP_MONEY9, DP_MONEY10, DP_MONEY11, DP_MONEY12, STAMP, A_FREEZE_MONEY)")
				.append("values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ")
				.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		// The order must match the column list exactly, because DBHelper binds the values by
		// position to the question marks.
		Object[] params = new Object[] {dpBalance.getDP_BALANCE_ID(),
				dpBalance.getBI_BALANCE_ID(), dpBalance.getND(),
				dpBalance.getIS_CARRYDOWN(), dpBalance.getOLDPD_BALANCE_ID(),
				dpBalance.getBI_TARGET_CODE(), dpBalance.getORG_CODE(),
				dpBalance.getCO_CODE(), dpBalance.getB_ACC_ID(),
				dpBalance.getB_ACC_CODE(), dpBalance.getOUTLAY_CODE(),
				dpBalance.getPROJECT_TYPE_CODE(), dpBalance.getPROJECT_CODE(),
				dpBalance.getFUND_CODE(), dpBalance.getORIGIN_CODE(),
				dpBalance.getPAYTYPE_CODE(), dpBalance.getPAYOUT_CODE(),
				dpBalance.getMANAGE_CODE(), dpBalance.getINCEPTDOC_CODE(),
				dpBalance.getSENDDOC_TYPE_CODE(), dpBalance.getSENDDOC_CODE(),
				dpBalance.getDP_CD_MONEY(), dpBalance.getDP_CD_USE_MONEY(),
				dpBalance.getAM_MONEY(), dpBalance.getCP_MONEY(),
				dpBalance.getFREEZE_MONEY(), dpBalance.getCD_MONEY(),
				dpBalance.getATTR1(), dpBalance.getATTR2(), dpBalance.getATTR3(),
				dpBalance.getATTR4(), dpBalance.getATTR5(),
				dpBalance.getDP_MONEY1(), dpBalance.getDP_MONEY2(),
				dpBalance.getDP_MONEY3(), dpBalance.getDP_MONEY4(),
				dpBalance.getDP_MONEY5(), dpBalance.getDP_MONEY6(),
				dpBalance.getDP_MONEY7(), dpBalance.getDP_MONEY8(),
				dpBalance.getDP_MONEY9(), dpBalance.getDP_MONEY10(),
				dpBalance.getDP_MONEY11(), dpBalance.getDP_MONEY12(),
				dpBalance.getSTAMP(), dpBalance.getA_FREEZE_MONEY()};
		// Stays 0 unless executeUpdate returns; it is returned only after a count of exactly 1 has
		// been checked.
		int count = 0;
		logger.info(sql.toString());
		try {
			// This overload is given the DataSource, not a connection, so this method opens and
			// closes no connection itself.
			count = DBHelper.executeUpdate(dataSource, sql.toString(), params); 
			if (count != 1) {
				// The message includes the SQL text, but the catch below wraps it in a new
				// BusinessException, keeping only that message.
				throw new BusinessException("更新记录不为1.\n"
						+ sql.toString());
			}
			logger.info("在表DP_BALANCE中成功创建记录："
					+ dpBalance.getDP_BALANCE_ID());

		} catch (Exception e) {
			// Every exception, including the row-count failure above, is logged and rethrown as a
			// BusinessException.
			logger.error("saveDpDetail(DP_DETAIL)", e);
			throw new BusinessException(e.getMessage());
		}

		return count;
	}

	/**
	 * 更新拨款额度记录.
	 */
	public int updateDpBalance(DP_BALANCE dpBalance)
			throws BusinessException {
		// The isDebugEnabled guard skips building the debug message when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("saveDpBalance(DP_BALANCE) - start");
		}

		// 数据库连接
		Connection conn = DAOFactory.getInstance().getConnection();
		// 连接状态
		PreparedStatement pstmt = null;
		// Neither pstmt nor this stmt is assigned, so the finally block passes a null statement
		// along with the connection.
		Statement stmt = null;

		StringBuffer sql;
		sql = new StringBuffer();
		// The 45 SET columns come first and the WHERE key comes last. The row to change is found
		// only by DP_BALANCE_ID, which this statement never changes.
		sql
				.append("update DP_BALANCE set ")
				.append(
						"BI_BALANCE_ID=?, ND=?, IS_CARRYDOWN=?, OLDPD_BALANCE_ID=?, BI_TARGET_CODE=?, ")
				.append("ORG_CODE=?, CO_CODE=?, B_ACC_ID=?, ")
				.append(
						"B_ACC_CODE=?, OUTLAY_CODE=?, PROJECT_TYPE_CODE=?, ")
				.append(
						"PROJECT_CODE=?, FUND_CODE=?, ORIGIN_CODE=?, PAYTYPE_CODE=?, ")
				.append(
						"PAYOUT_CODE=?, MANAGE_CODE=?, INCEPTDOC_CODE=?, SENDDOC_TYPE_CODE=?, ")
				.append(
						"SENDDOC_CODE=?, DP_CD_MONEY=?, DP_CD_USE_MONEY=?, ")
				.append(
						"AM_MONEY=?, CP_MONEY=?, FREEZE_MONEY=?, CD_MONEY=?, ATTR1=?, ATTR2=?, ")
				.append("ATTR3=?, ATTR4=?, ")
				.append("ATTR5=?, DP_MONEY1=?, DP_MONEY2=?, ")
				.append("DP_MONEY3=?, DP_MONEY4=?, DP_MONEY5=?, DP_MONEY6=?, DP_MONEY7=?, DP_MONEY8=?, ")
				.append("DP_MONEY9=?, DP_MONEY10=?, DP_MONEY11=?, DP_MONEY12=?, STAMP=?, A_FREEZE_MONEY=? ")
				.append("where DP_BALANCE_ID=?");
		// Same values as in saveDpBalance, but DP_BALANCE_ID moves to the end to bind to the WHERE
		// placeholder, for 46 values in all. Moving it back to the front would shift every column
		// by one.
		Object[] params = new Object[] {dpBalance.getBI_BALANCE_ID(),
				dpBalance.getND(), dpBalance.getIS_CARRYDOWN(),
				dpBalance.getOLDPD_BALANCE_ID(), dpBalance.getBI_TARGET_CODE(),
				dpBalance.getORG_CODE(), dpBalance.getCO_CODE(),
				dpBalance.getB_ACC_ID(), dpBalance.getB_ACC_CODE(),
				dpBalance.getOUTLAY_CODE(), dpBalance.getPROJECT_TYPE_CODE(),
				dpBalance.getPROJECT_CODE(), dpBalance.getFUND_CODE(),
				dpBalance.getORIGIN_CODE(), dpBalance.getPAYTYPE_CODE(),
				dpBalance.getPAYOUT_CODE(), dpBalance.getMANAGE_CODE(),
				dpBalance.getINCEPTDOC_CODE(), dpBalance.getSENDDOC_TYPE_CODE(),
				dpBalance.getSENDDOC_CODE(), dpBalance.getDP_CD_MONEY(),
				dpBalance.getDP_CD_USE_MONEY(), dpBalance.getAM_MONEY(),
				dpBalance.getCP_MONEY(), dpBalance.getFREEZE_MONEY(),
				dpBalance.getCD_MONEY(), dpBalance.getATTR1(),
				dpBalance.getATTR2(), dpBalance.getATTR3(), dpBalance.getATTR4(),
				dpBalance.getATTR5(), dpBalance.getDP_MONEY1(),
				dpBalance.getDP_MONEY2(), dpBalance.getDP_MONEY3(),
				dpBalance.getDP_MONEY4(), dpBalance.getDP_MONEY5(),
				dpBalance.getDP_MONEY6(), dpBalance.getDP_MONEY7(),
				dpBalance.getDP_MONEY8(), dpBalance.getDP_MONEY9(),
				dpBalance.getDP_MONEY10(), dpBalance.getDP_MONEY11(),
				dpBalance.getDP_MONEY12(), dpBalance.getSTAMP(),
				dpBalance.getA_FREEZE_MONEY(), dpBalance.getDP_BALANCE_ID()};
		// Unlike the insert, the count is not checked here. A DP_BALANCE_ID that matches no row
		// returns 0 instead of throwing.
		int count = 0;
		logger.info(sql.toString());
		try {

			// This overload takes the connection opened above, which is why this method closes it
			// in its own finally block.
			count = DBHelper.executeUpdate(conn, sql.toString(), params);

		} catch (SQLException e) {
			logger.error("saveDpDetail(DP_DETAIL)", e);
			throw new BusinessException(e.getMessage());
		} finally {
			DBHelper.closeConnection(conn, stmt, null);
		}// end finally

		if (logger.isDebugEnabled()) {
			logger.debug("saveDpBalance(DP_BALANCE) - end");
		}
		// The number of rows updated, normally 1 when the ID exists and 0 when it does not.
		return count;
	}
	
}
