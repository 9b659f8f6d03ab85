/*
 * Reduces indicator tracking and balance amounts by the staged BI_IMPORT money for a project.
 * genTrackAndBal builds a BiImportPub on the given connection, selects the rows for the caller's
 * CONDITION with adjust code 103, and adds track and balance fields and sequence numbers to them.
 * Then, for each BI_IMPORT_ID of the project, it subtracts the staged CUR_MONEY from BI_TRACK and
 * from BI_BALANCE. The private update methods use the connection and helper fields, so they work
 * only after genTrackAndBal has set them.
 */
package com.gartetia.gk.sh.ys;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DBHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 追减指标:更新指标追踪表和指标余额表
 */
public class BIImportDel {
    private final static Logger logger = Logger.getLogger(BIImportDel.class);
	private BiImportPub biimportpub = null;
	private Connection conn = null;

	/**
	 * 从临时表中将相关属性更新到追踪表和balance表中
	 * 
	 * @param conn
	 * @param param
	 * @throws BusinessException
	 */
	public void genTrackAndBal(Connection conn, TableData param)
			throws BusinessException {
		this.conn = conn;
		biimportpub = new BiImportPub(conn);
		String CONDITION = (String) param.getFieldValue("CONDITION");
		// Combines the caller's condition with adjust code 103 into the select text used below.
		CONDITION = BiImportPub.constructSelectBiImport(CONDITION, "103");
		StringBuilder CONDITIONDelBiImport = new StringBuilder(CONDITION);
		List<TableData> biImpLst = biimportpub.queryMultiRow(
				CONDITIONDelBiImport.toString(), null, true);
		biImpLst = biimportpub.addNameValueToList(biImpLst, new String[] {
				"BI_TRACK_ID", "INPUT_GROUP_ID", "BI_TARGET_CODE",
				"TARGET_BALANCE_ID", "BI_BALANCE_ID", "BI_MONEY",
				"A_STATUS_CODE" });
		// 生成份额和追踪流水号
		biimportpub.processStockNo(biImpLst, param.getFieldValue("ND"));
		String projrctCode = param.getFieldValue("PROJECT_CODE");
		// Each returned row supplies one BI_IMPORT_ID; when there are none, only a debug message
		// is produced.
		Delta biBillIds = biimportpub.getBiBillIdFromBiImport(projrctCode);
		if (!biBillIds.isEmpty()) {
			for (Iterator it = biBillIds.iterator(); it.hasNext();) {
				TableData tde = (TableData) it.next();
				String biImportId = (String) tde.getFieldValue("BI_IMPORT_ID");
				// 查询bi_balance_id
				String biBalanceId   = biimportpub.getBiBalanceFromBiTrack(biImportId);
				// For each import id the track is reduced before the balance; each update catches
				// its own SQLException, so a failure in one does not stop the other.
				updateBiTrack(biImportId);
				updateBibalance(biImportId,biBalanceId);
			}
		}else{
			biimportpub.outputDebugInfo("在临时表中没有查询到相关数据,追减指标失败!","","传递的项目代码为:"+projrctCode);
		}
	}

	/**
	 * 减少指标修改指标明细表
	 * @param importId
	 * @throws BusinessException 
	 */
	private void updateBiTrack(String importId) throws BusinessException{
		StringBuffer sqlUpdBiTrack = new StringBuffer();
		sqlUpdBiTrack
				.append("UPDATE BI_TRACK SET CUR_MONEY = CUR_MONEY - (SELECT  CUR_MONEY  ");
		// The import id binds both placeholders, so the track row whose BI_BILL_ID equals the
		// BI_IMPORT_ID is reduced; staged CUR_MONEY 300 on a track of 500 leaves 200.
		sqlUpdBiTrack.append(" FROM BI_IMPORT WHERE BI_IMPORT_ID = ? ) WHERE BI_BILL_ID = ?");
		try {
			//更新指标追踪表
			int result = DBHelper.executeUpdate(conn,sqlUpdBiTrack.toString(), new String[]{importId,importId});
			// Zero or several matched rows are reported through outputDebugInfo rather than
			// stopping the loop.
			if (result != 1) {
				biimportpub.outputDebugInfo("追减指标更新指标明细表不为一行",
						sqlUpdBiTrack.toString(), "行数为" + result + " 行;");
			}
		} catch (SQLException e) {
			biimportpub.outputDebugInfo("追减指标更新指标明细表出错",
					sqlUpdBiTrack.toString(), e.getMessage());
		}
	}
	/**
	 * 减少指标修改指标余额表
	 * @param importId
	 * @param biBalanceId
	 * @throws BusinessException 
	 */
	private void updateBibalance(String importId,String biBalanceId) throws BusinessException {
		StringBuffer sqlUpdBalance = new StringBuffer();
		sqlUpdBalance
				.append("UPDATE BI_BALANCE SET BI_MONEY = BI_MONEY - (SELECT CUR_MONEY  ");
		sqlUpdBalance.append(" FROM BI_IMPORT WHERE BI_IMPORT_ID = ? ) WHERE BI_BALANCE_ID = ?");
		// 保证更新后的指标可用余额不小于零
		sqlUpdBalance
				.append(" AND BI_MONEY-BI_ASSIGN_MONEY-AM_MONEY-DP_MONEY-CP_MONEY-LP_MONEY-FREEZE_MONEY-CD_MONEY >= ");
		// The 0.000001 tolerance lets an available amount that falls short only by rounding still
		// pass: 99.9999995 available against 100 staged compares with 99.999999 and succeeds.
		sqlUpdBalance
				.append(" (SELECT CUR_MONEY FROM BI_IMPORT WHERE BI_IMPORT_ID = ?) - 0.000001 ");
		try {
			// Binds import id, balance id and import id to the three placeholders in order; when
			// the available amount is too small no row matches, and the count 0 is reported below.
			int result = DBHelper.executeUpdate(conn,sqlUpdBalance.toString(), new String[]{importId,biBalanceId,importId});
			if (result != 1) {
				biimportpub.outputDebugInfo("追减指标更新指标余额表不为一行",
						sqlUpdBalance.toString(), "行数为" + result + " 行;");
			}
		} catch (SQLException e) {
			biimportpub.outputDebugInfo("追减指标更新指标明细表出错",
					sqlUpdBalance.toString(), e.getMessage());
		}
	}
}
