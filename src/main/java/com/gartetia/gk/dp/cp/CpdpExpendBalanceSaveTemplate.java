/*
 * Works like the component balance saver, but it reads a fixed table from the data and charges
 * each record's DEC_MONEY. Every pair that has a DP_BALANCE row goes through the guarded UPDATE,
 * and the offset split depends only on the difference between new and old totals. The offset used
 * by each record is written back to DEC_CD_MONEY before the data attribute is replaced.
 */
package com.gartetia.gk.dp.cp;

import com.gartetia.gk.core.BalancePolicy;
import com.gartetia.gk.core.BalanceRowPair;
import com.gartetia.gk.core.BalanceSaveUtil;
import com.gartetia.gk.core.BalanceSaver;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.Row;
import com.gartetia.gp.pub.RowDelta;
import com.gartetia.gp.pub.RowTableData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

/**
 * 冲减DP_BALANCE余额并拆分冲抵金额的保存类
 */
public class CpdpExpendBalanceSaveTemplate implements BalanceSaver {
	private DataSource ds = null;

	private BalancePolicy policy = null;

	private BalanceSaveUtil saveUtil = null;

	private String balanceMoneyField = null;

	/**
	 * Name of the table read from the submitted data.
	 */
	private String tableName = null;

	public CpdpExpendBalanceSaveTemplate(DataSource ds, BalancePolicy policy, BalanceSaveUtil saveUtil, String balanceMoneyField, String tableName) {
		this.ds = ds;
		this.policy = policy;
		this.saveUtil = saveUtil;
		this.balanceMoneyField = balanceMoneyField;
		this.tableName = tableName;
	}

	public void save(HttpServletRequest request) throws BusinessException {
		RowDelta rd = new RowDelta((String) request.getAttribute("data"));
		RowTableData masterTable = rd.getRowTableData(tableName);
		// The policy's expression feeds both the update guard and the error query.
		String calcStr = policy.getBalanceString(masterTable);
		Set result = saveUtil.sum(masterTable, request);
		Map savedDivisions = new HashMap();

		Iterator it = result.iterator();
		while (it.hasNext()) {
			BalanceRowPair brp = (BalanceRowPair) it.next();
			Division rc = getDivision(brp, calcStr);
			if (rc != null) {
				// There is no sign check here: a pair leaves the set only when its update changes
				// exactly one row.
				if (update(brp, calcStr)) {
					it.remove();
					savedDivisions.put(brp.getXxid(), rc);
				}
			}
		}

		// Leftover pairs are reported with their database balance plus old total and their
		// remaining offset.
		if (!result.isEmpty()) {
			Delta dbBalanceDelta = getNewBalance(result, calcStr);
			Set newBalanceSet = mergeNewAndOldValue(dbBalanceDelta, result);
			throw new BusinessException(format(newBalanceSet));
		}

		writeBackDivisions(masterTable, savedDivisions);

		request.removeAttribute("data");
		request.setAttribute("data", rd.toString());
	}

	/**
	 * 将冲减分账日志显示到data中
	 */
	void writeBackDivisions(RowTableData masterTable, Map savedDivisions) {
		// Hands out each ID's offset share in record order, capped at DEC_MONEY. A share of 100
		// over records of 60 and 70 gives 60, then 40.
		for (Iterator it = masterTable.getRecords().iterator(); it.hasNext();) {
			Row row = (Row) it.next();
			if (row.getAction() == "delete") {
				continue;
			}
			Division d = (Division) savedDivisions.get(row.getWhateverValue(saveUtil.getBalanceIdField()));
			double cdMoney = d.usedCdBalance;
			double usedCdMoney = 0;
			// Commas are removed so formatted amounts parse.
			double thisDecMoney = Double.parseDouble(row.getNewString("DEC_MONEY").replace(",", ""));
			if (cdMoney >= thisDecMoney) {
				usedCdMoney = thisDecMoney;
				d.usedCdBalance -= thisDecMoney;
			} else {
				usedCdMoney = d.usedCdBalance;
				d.usedCdBalance = 0;
			}
			row.setNewString("DEC_CD_MONEY", "" + usedCdMoney);
		}

	}

	/**
	 * With remaining offset r = dp_cd_money - dp_cd_use_money and diff = new - old, CDMONEY is
	 * min(r, diff) and CURMONEY is the excess. For r 30 and diff 100 the results are 30 and 70;
	 * for diff 20 they are 20 and 0.
	 */
	Division getDivision(BalanceRowPair brp, String balanceString) {
		String sql = constructDivisionSql(brp, balanceString);
		Double diff = Double.valueOf("" + (brp.getTotalNewMoney() - brp.getTotalOldMoney()));
		// The order matches the placeholders: comparison, subtraction, comparison, returned
		// amount, then the ID.
		Object[] params = new Object[] { diff, diff, diff, diff, brp.getXxid() };
		Map rds = DBHelper.queryOneRow(ds, sql, params);
		if (rds == null) {
			return null;
		}
		Division ret = new Division();
		ret.xxid = brp.getXxid();
		ret.usedCurBalance = Double.parseDouble((String) rds.get("CURMONEY"));
		ret.usedCdBalance = Double.parseDouble((String) rds.get("CDMONEY"));
		return ret;
	}

	String constructDivisionSql(BalanceRowPair brp, String balanceString) {
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("select ");
		sbSql.append("case when dp_cd_money-dp_cd_use_money >=? then ");
		sbSql.append("0 else ");
		sbSql.append("?-dp_cd_money+dp_cd_use_money end as CURMONEY,");
		sbSql.append("case when dp_cd_money-dp_cd_use_money >= ?");
		sbSql.append(" then ? else dp_cd_money-dp_cd_use_money end");
		sbSql.append(" as CDMONEY from dp_balance where DP_BALANCE_ID=?");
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
	 * Adds diff to balanceMoneyField. dp_cd_use_money grows by diff when the remaining offset
	 * covers it; otherwise it is set to dp_cd_money. For example, cd 500, use 480 and diff 50
	 * gives a use of 500.
	 */
	String constructUpdateSql(String balanceString) {
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("update DP_BALANCE set ").append(balanceMoneyField).append("=").append(balanceMoneyField).append(" + ?,");
		sbSql.append("dp_cd_use_money=case when dp_cd_money-dp_cd_use_money >= ?");
		sbSql.append(" then dp_cd_use_money + ? else dp_cd_money end");
		// Decreases pass; an increase needs the balance expression to be at least diff.
		sbSql.append(" where DP_BALANCE_ID=? and (? <=0 or ").append(balanceString).append(" >= ?)");
		return sbSql.toString();
	}

	/**
	 * The same diff fills every money placeholder, with the ID fourth.
	 */
	Object[] prepareUpdateParams(BalanceRowPair brp) {
		Double diff = Double.valueOf("" + (brp.getTotalNewMoney() - brp.getTotalOldMoney()));
		return new Object[] { diff, diff, diff, brp.getXxid(), diff, diff };
	}

	String constructQueryBalanceSql(Set result, String balanceString) {
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("select DP_BALANCE_ID XXID,");
		sbSql.append(balanceString);
		sbSql.append(" BALANCE,DP_CD_MONEY-DP_CD_USE_MONEY CD_BALANCE");
		sbSql.append(" from DP_BALANCE where DP_BALANCE_ID in (");
		boolean first = true;
		// One placeholder per pair; it is only reached when unsaved pairs remain.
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
	 * Succeeds only on exactly one updated row.
	 */
	boolean update(BalanceRowPair brp, String balanceString) {
		String sql = constructUpdateSql(balanceString);
		Object[] params = prepareUpdateParams(brp);
		return DBHelper.executeUpdate(ds, sql, params) == 1;
	}
}
