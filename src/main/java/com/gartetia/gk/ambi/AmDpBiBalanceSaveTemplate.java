/*
 * Saves balance changes posted from the page. The "data" request parameter is parsed into a
 * RowDelta, one table's rows are taken from it, and saveUtil sums them per XXID into
 * BalanceRowPair objects. Each pair whose totals are not negative is written by one conditional
 * UPDATE that the helper builds from the policy's balance string. Pairs that update exactly one
 * row are dropped from the set. For the pairs left over, the current balances are queried, and if
 * any rows come back a BusinessException carrying an error listing per XXID is thrown.
 */
package com.gartetia.gk.ambi;

import com.gartetia.gk.core.BalanceHelper;
import com.gartetia.gk.core.BalancePolicy;
import com.gartetia.gk.core.BalanceRowPair;
import com.gartetia.gk.core.BalanceSaveUtil;
import com.gartetia.gk.core.BalanceSaver;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.RowDelta;
import com.gartetia.gp.pub.RowTableData;
import com.gartetia.gp.pub.RowTableMeta;
import com.gartetia.gp.util.StringTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

public class AmDpBiBalanceSaveTemplate implements BalanceSaver {

	private BalancePolicy policy = null;
	private BalanceSaveUtil saveUtil = null;
	private javax.sql.DataSource ds = null;
	private BalanceHelper helper = null;
	/**
	 * Optional detail table to read from the delta; when null, getTableName falls back to the
	 * first table meta of the posted delta.
	 */
	private String tableName = null;

	/**
	 * Leaves tableName null, so the table comes from the posted delta.
	 */
	public AmDpBiBalanceSaveTemplate(javax.sql.DataSource ds, BalanceHelper helper, BalancePolicy policy, BalanceSaveUtil saveUtil) {
		this.ds = ds;
		this.helper = helper;
		this.policy = policy;
		this.saveUtil = saveUtil;
	}

	/**
	 * 指定要处理的明细表名
	 * 
	 * @param ds
	 * @param helper
	 * @param policy
	 * @param saveUtil
	 * @param tableName
	 */
	public AmDpBiBalanceSaveTemplate(DataSource ds, BalanceHelper helper, BalancePolicy policy, BalanceSaveUtil saveUtil, String tableName) {
		this.ds = ds;
		this.helper = helper;
		this.policy = policy;
		this.saveUtil = saveUtil;
		this.tableName = tableName;
	}

	public void save(HttpServletRequest request) throws BusinessException {
		RowDelta delta = new RowDelta(request.getParameter("data"));
		RowTableData rowTableData = delta.getRowTableData(getTableName(delta));

		// The same balance string feeds both the update SQL and the balance query, so the
		// condition checked on update matches the one reported on failure.
		String balanceString = policy.getBalanceString(rowTableData);

		// 1.算出待更新信息，按XXID重新汇总，放到balanceRowPairs中
		Set balanceRowPairs = saveUtil.sum(rowTableData, request);

		// 2.更新所有满足余额条件的行，不满足的则放入返回信息
		Iterator iterator = balanceRowPairs.iterator();
		for (; iterator.hasNext();) {
			BalanceRowPair balanceRowPair = (BalanceRowPair) iterator.next();
			// Pairs with a negative new or old total are removed without being updated, so they
			// also never appear in the error report.
			if (balanceRowPair.getTotalNewMoney() < 0 || balanceRowPair.getTotalOldMoney() < 0) {
				// Removal goes through the iterator so the set can be changed while it is walked
				// without a ConcurrentModificationException.
				iterator.remove();
				continue;
			}
			// Only pairs whose update failed stay in the set; they become the input of the balance
			// check below.
			if (update(balanceRowPair, balanceString)) {
				// 更新成功，从重新汇总表中删除
				iterator.remove();
			}
		}

		// 3.查找数据库中余额不满足数据,注意merge时的脱节
		if (!balanceRowPairs.isEmpty()) {
			Delta dbBalanceInfo = getNewBalance(balanceRowPairs, balanceString);
			// If the query finds no rows for the remaining pairs, save returns normally even
			// though those updates did not happen.
			if (!dbBalanceInfo.isEmpty()) {
				Set balanceRowPairs2 = mergeNewAndOldValue(dbBalanceInfo, balanceRowPairs);
				throw new BusinessException(format(balanceRowPairs2));
			}
		}
	}

	/**
	 * Each row's balance attribute is totalNewMoney plus totalOldMoney; after mergeNewAndOldValue
	 * the new money is the database balance, so a balance of 40 with old money 10 prints
	 * balance="50".
	 */
	private String format(Set s) {
		StringBuffer sb = new StringBuffer();
		sb.append("&lt;error type=\"balance\">\n");
		Iterator iterator = s.iterator();
		for (; iterator.hasNext();) {
			BalanceRowPair brp = (BalanceRowPair) iterator.next();
			sb.append("&lt;row xxid=\"").append(brp.getXxid()).append("\" balance=\"").append(brp.getTotalNewMoney() + brp.getTotalOldMoney()).append("\" />\n");
		}
		sb.append("&lt;/error>\n");
		return sb.toString();
	}

	/**
	 * The HashSet copy holds the same BalanceRowPair objects, so setTotalNewMoney also changes the
	 * pairs in the set passed in.
	 */
	private Set mergeNewAndOldValue(Delta dbBalanceInfo, Set set) {
		Set balanceRowPairs2 = new HashSet(set);

		for (Iterator iterator = balanceRowPairs2.iterator(); iterator.hasNext();) {
			BalanceRowPair balanceRowPair = (BalanceRowPair) iterator.next();
			// An XXID with no row in the query result gets a balance of 0.
			double dbBalance = getDbBalance(dbBalanceInfo, balanceRowPair.getXxid());
			balanceRowPair.setTotalNewMoney(dbBalance);
		}
		return balanceRowPairs2;
	}

	/**
	 * Linear scan over the result rows; the first row whose XXID matches wins, and its BALANCE
	 * text must parse as a double or Double.parseDouble throws NumberFormatException.
	 */
	private double getDbBalance(Delta dbBalanceInfo, String xxid) {
		double ret = 0;
		for (java.util.Iterator iterator = dbBalanceInfo.iterator(); iterator.hasNext();) {
			TableData tableData = (TableData) iterator.next();
			if (tableData.getField("XXID").equals(xxid)) {
				ret = Double.parseDouble(tableData.getFieldValue("BALANCE"));
				break;
			}
		}
		return ret;
	}

	/**
	 * 返回当前更新记录中XXID的更新后的余额，供比较以及记录使用
	 * 
	 * @param balanceRowPairs
	 * @param balanceString
	 * @return
	 */
	public Delta getNewBalance(Set balanceRowPairs, String balanceString) {

		ArrayList params = new ArrayList();
		// The helper fills params as a side effect with the bind values for the placeholders of
		// the SQL it returns, so both must be used together.
		String sql = helper.constructQueryBalanceSql(balanceRowPairs, balanceString, params);
		Delta newBalanceDelta = DBHelper.queryToDelta(ds, sql, params.toArray());

		return newBalanceDelta;
	}

	/**
	 * 更新当前行成功则返回true
	 * 
	 * @param balanceRowPair
	 * @param balanceString
	 * @return
	 */
	public boolean update(BalanceRowPair balanceRowPair, String balanceString) {
		String updateSQL = helper.constructUpdateSql(balanceString);
		Object[] params = helper.prepareUpdateParams(balanceRowPair);
		// When the first update parameter is negative, for example "-20", the IS_CARRYDOWN='1'
		// text in the SQL is rewritten to IS_CARRYDOWN='0' before execution.
		if (Double.parseDouble(params[0].toString()) < 0)
			updateSQL = StringTools.replaceAll(updateSQL, "IS_CARRYDOWN='1'", "IS_CARRYDOWN='0'");
		int count = DBHelper.executeUpdate(ds, updateSQL, params);
		// Zero rows means the balance condition held back the update; only exactly one changed row
		// counts as success.
		return count == 1;
	}
	/**
	 * 根据RowDelta决定要处理的那个表名
	 * @param delta
	 * @return
	 */
	String getTableName(RowDelta delta){
		// An explicitly configured table name takes precedence over the delta's own metadata.
		if (this.tableName != null) return this.tableName;
		RowTableMeta meta = (RowTableMeta)delta.getTableMetas().get(0);
		return meta.tableName;
	}

}
