/*
 * Applies the money changes of a submitted component's master table to DP_BALANCE and records how
 * much offset ("cd") balance each record used. saveUtil.sum groups the records into BalanceRowPair
 * totals per balance ID. For each pair, getDivision first reads its offset share, then a guarded
 * UPDATE changes the balance. Pairs that fail stay in the set; if any remain, their current
 * balances are queried and thrown as a balance error. Otherwise writeBackDivisions spreads each
 * share over the records, and the rewritten data replaces the request attribute.
 */
package com.gartetia.gk.dp.cp;

import com.gartetia.gk.core.BalancePolicy;
import com.gartetia.gk.core.BalanceRowPair;
import com.gartetia.gk.core.BalanceSaveUtil;
import com.gartetia.gk.core.BalanceSaver;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.meta.MetaManager;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.Row;
import com.gartetia.gp.pub.RowDelta;
import com.gartetia.gp.pub.RowTableData;
import com.gartetia.gp.util.StringTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

public class CpdpBalanceSaveTemplate implements BalanceSaver {
	private BalancePolicy policy = null;

	private BalanceSaveUtil saveUtil = null;

	/**
	 * DP_BALANCE column that receives the difference between new and old totals.
	 */
	private String balanceMoneyField = null;

	private DataSource ds = null;

	public CpdpBalanceSaveTemplate(DataSource ds, BalancePolicy policy, BalanceSaveUtil saveUtil, String balanceMoneyField) {
		this.ds = ds;
		this.policy = policy;
		this.saveUtil = saveUtil;
		this.balanceMoneyField = balanceMoneyField;
	}

	public void save(HttpServletRequest request) throws BusinessException {
		RowDelta rd = new RowDelta((String) request.getAttribute("data"));
		String compoName = request.getParameter("componame");
		String masterTableName = MetaManager.getCompoMeta(compoName).getMasterTable();
		RowTableData masterTable = rd.getRowTableData(masterTableName);
		// If the data has no master table, nothing is updated and the data attribute is left
		// untouched.
		if (masterTable != null) {
			String calcStr = policy.getBalanceString(masterTable);
			Set result = saveUtil.sum("CP", masterTable, request);
			// Keyed by balance ID; holds each ID's offset share, which writeBackDivisions draws
			// down.
			Map savedDivisions = new HashMap();

			Iterator it = result.iterator();
			while (it.hasNext()) {
				BalanceRowPair brp = (BalanceRowPair) it.next();
				Division rc = getDivision(brp, calcStr);
				// A null division means no DP_BALANCE row has this ID, so the pair stays in result
				// and ends up in the error.
				if (rc != null) {
					// Pairs with a negative new or old total count as saved without running the
					// UPDATE.
					if (brp.getTotalNewMoney() < 0 || brp.getTotalOldMoney() < 0) {
						it.remove();
						savedDivisions.put(brp.getXxid(), rc);
					} else if (update(brp, calcStr)) {
						it.remove();
						savedDivisions.put(brp.getXxid(), rc);
					}
				}
			}

			// Any pair still here had no row or a refused update. The message lists each such ID
			// with its database balance plus old total, and its remaining offset.
			if (!result.isEmpty()) {
				Delta dbBalanceDelta = getNewBalance(result, calcStr);
				Set newBalanceSet = mergeNewAndOldValue(dbBalanceDelta, result);
				throw new BusinessException(format(newBalanceSet));
			}

			writeBackDivisions(masterTable, savedDivisions);

			// Replaces the attribute so later steps see the DP_CD_USE_MONEY values written into
			// the records.
			request.removeAttribute("data");
			request.setAttribute("data", rd.toString());
		}
	}

	/**
	 * 将使用的冲抵金额写回data中
	 */
	void writeBackDivisions(RowTableData masterTable, Map savedDivisions) {
		// Walks non-deleted records in order, giving each part of its ID's offset share, capped at
		// its CUR_MONEY. For example, a share of 100 with records of 60 and 70 gives 60, then 40,
		// then 0 for any later record.
		for (Iterator it = masterTable.getRecords().iterator(); it.hasNext();) {
			Row row = (Row) it.next();
			if (row.getAction() == "delete") {
				continue;
			}
			Division d = (Division) savedDivisions.get(row.getWhateverValue(saveUtil.getBalanceIdField()));
			double cdMoney = d.usedCdBalance;
			double usedCdMoney = 0.0;
			// CUR_MONEY may hold thousands separators, which are stripped before parsing.
			double thisCurMoney = Double.parseDouble(StringTools.replaceAll(row.getNewString("CUR_MONEY"), ",", ""));
			// A zero share or a non-positive CUR_MONEY leaves this record's used amount at 0.
			if (cdMoney != 0 && !(thisCurMoney <= 0)) {
				if (cdMoney >= thisCurMoney) {
					usedCdMoney = thisCurMoney;
					d.usedCdBalance -= thisCurMoney;
				} else {
					usedCdMoney = d.usedCdBalance;
					d.usedCdBalance = 0;
				}
			}
			row.setNewString("DP_CD_USE_MONEY", "" + usedCdMoney);
		}

	}

	/**
	 * CDMONEY is the offset this ID may spread. Example: with dp_cd_money 500, use 300, old use 50
	 * and new total 100, the sum 500-300+50=250 is at least 100, so the result is 100; with a new
	 * total of 400 it is 250.
	 */
	Division getDivision(BalanceRowPair brp, String balanceString) {
		String sql = constructDivisionSql(brp, balanceString);
		// Values follow the six placeholders: old use for the equal case, old use and new total in
		// the comparison, new total when it fits, old use in the else branch, and the ID last.
		Object[] params = new Object[] { Double.valueOf("" + brp.getTotalOldCdUseMoney()), Double.valueOf("" + brp.getTotalOldCdUseMoney()), Double.valueOf("" + brp.getTotalNewMoney()), Double.valueOf("" + brp.getTotalNewMoney()), Double.valueOf("" + brp.getTotalOldCdUseMoney()), brp.getXxid() };
		Map rds = DBHelper.queryOneRow(ds, sql, params);
		if (rds == null) {
			return null;
		}
		Division ret = new Division();
		ret.xxid = brp.getXxid();
		ret.usedCdBalance = Double.parseDouble((String) rds.get("CDMONEY"));
		return ret;
	}

	String constructDivisionSql(BalanceRowPair brp, String balanceString) {
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("select");
		sbSql.append(" case");
		sbSql.append(" when dp_cd_money = 0 then 0");
		sbSql.append(" when dp_cd_money = dp_cd_use_money then ?");
		sbSql.append(" when dp_cd_money - dp_cd_use_money + ? >= ? then ?");
		sbSql.append(" else dp_cd_money - dp_cd_use_money + ?");
		sbSql.append(" end as CDMONEY");
		sbSql.append(" from dp_balance where DP_BALANCE_ID = ?");
		return sbSql.toString();
	}

	String format(Set unBalanceSet) {
		StringBuffer ret = new StringBuffer();
		ret.append("&lt;error type=\"balance\">\n");
		for (Iterator it = unBalanceSet.iterator(); it.hasNext();) {
			NewBalancePair nbp = (NewBalancePair) it.next();
			ret.append("&lt;row xxid=\"").append(nbp.xxid).append("\" balance=\"").append(nbp.balance + nbp.oldBalance);
			ret.append("\" cdbalance=\"");
			ret.append(nbp.cd_balance);
			ret.append("\" />\n");
		}
		ret.append("&lt;/error>\n");
		return ret.toString();
	}

	Set mergeNewAndOldValue(Delta dbBalanceDelta, Set result) {
		Set ret = new HashSet();
		for (Iterator it = result.iterator(); it.hasNext();) {
			BalanceRowPair brp = (BalanceRowPair) it.next();
			NewBalancePair nbp = new NewBalancePair();
			nbp.xxid = brp.getXxid();
			nbp.oldBalance = brp.getTotalOldMoney();
			setDbBalance(dbBalanceDelta, nbp);
			ret.add(nbp);
		}
		return ret;
	}

	void setDbBalance(Delta dbBalanceDelta, NewBalancePair nbp) {
		for (Iterator it = dbBalanceDelta.iterator(); it.hasNext();) {
			TableData td = (TableData) it.next();
			if (td.getField("XXID").equals(nbp.xxid)) {
				nbp.balance = Double.parseDouble(td.getFieldValue("BALANCE"));
				nbp.cd_balance = Double.parseDouble(td.getFieldValue("CD_BALANCE"));
			}
		}
	}

	/**
	 * Adds price to balanceMoneyField and recomputes dp_cd_use_money. Example: with cd 500, use
	 * 300, old use 50, new 100 and old 80, price is 20 and use becomes 300-50+100=350, provided
	 * the balance expression is at least 20.
	 */
	String constructUpdateSql(String balanceString) {
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("update DP_BALANCE set ").append(balanceMoneyField).append(" = ").append(balanceMoneyField).append(" + ?,");
		sbSql.append(" dp_cd_use_money =");
		sbSql.append(" case ");
		sbSql.append(" when dp_cd_money = 0 then 0");
		sbSql.append(" when ? > 0 then");
		sbSql.append(" case");
		sbSql.append(" when dp_cd_money - dp_cd_use_money + ? >= ? then dp_cd_use_money - ? + ?");
		sbSql.append(" else dp_cd_money");
		sbSql.append(" end");
		sbSql.append(" when ? < 0 then");
		sbSql.append(" case");
		sbSql.append(" when ? = 0 then dp_cd_use_money");
		sbSql.append(" else dp_cd_use_money - ?");
		sbSql.append(" end");
		sbSql.append(" end");
		// The guard lets decreases (price <= 0) through unconditionally; an increase updates
		// nothing unless the balance covers it.
		sbSql.append(" where DP_BALANCE_ID = ? and (? <= 0 or ").append(balanceString).append(" >= ?)");
		
		return sbSql.toString(); 
	}

	/**
	 * Builds the twelve values in the exact order of the placeholders in constructUpdateSql.
	 */
	Object[] prepareUpdateParams(BalanceRowPair brp) {
		double price = brp.getTotalNewMoney() - brp.getTotalOldMoney();
		double loseMoney = brp.getTotalNewMoney();
		// When the new total is 0, loseMoney becomes minus the old total (old 80 gives -80), so
		// the "< 0" branch returns the old offset use.
		if (loseMoney == 0) {
			loseMoney = -1 * brp.getTotalOldMoney();
		}
		Double priceValue = Double.valueOf("" + price);
		Double loseValue = Double.valueOf("" + loseMoney);
		Double oldCdValue = Double.valueOf("" + brp.getTotalOldCdUseMoney());
		return new Object[] { priceValue, loseValue, oldCdValue, loseValue, oldCdValue, loseValue, loseValue, oldCdValue, oldCdValue, brp.getXxid(), priceValue, priceValue };
	}

	String constructQueryBalanceSql(Set result, String balanceString) {
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("select DP_BALANCE_ID XXID,");
		sbSql.append(balanceString);
		sbSql.append(" BALANCE,DP_CD_MONEY-DP_CD_USE_MONEY CD_BALANCE");
		sbSql.append(" from DP_BALANCE where DP_BALANCE_ID in (");
		boolean first = true;
		// Emits one placeholder per pair, for example "in (?,?,?)" for three. save calls this only
		// with a non-empty set.
		for (Iterator it = result.iterator(); it.hasNext();) {
			if (first) {
				first = false;
			} else {
				sbSql.append(",");
			}
			it.next();
			sbSql.append("?");
		}
		sbSql.append(")");
		return sbSql.toString();
	}

	Delta getNewBalance(Set result, String balanceString) {
		String sql = constructQueryBalanceSql(result, balanceString);
		// 按IN列表的顺序绑定DP_BALANCE_ID参数
		List params = new ArrayList();
		for (Iterator it = result.iterator(); it.hasNext();) {
			params.add(((BalanceRowPair) it.next()).getXxid());
		}
		return DBHelper.queryToDelta(ds, sql, params.toArray());
	}

	/**
	 * True only when exactly one row changed, meaning the ID exists and the guard held.
	 */
	boolean update(BalanceRowPair brp, String balanceString) {
		String sql = constructUpdateSql(balanceString);
		Object[] params = prepareUpdateParams(brp);
		return DBHelper.executeUpdate(ds, sql, params) == 1;
	}
}
