/*
 * Backs written-off amounts out of a balance table. For each bill ID in the request's billid
 * attribute, it builds an UPDATE that subtracts that bill's ma_cp_dec_record amounts from
 * moneyField and, when set, from cdUseMoneyField. The update covers the balance rows those records
 * point to. The SQL and one argument string per bill go to Pub.executeBatchSql.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.pub.Pub;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.util.StringTools;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 申请单核销后回退指标余额.
 * 
 */

public class GKUnExpendBalanceSaver implements BalanceSaver {
	public final static Logger logger = Logger.getLogger(GKUnExpendBalanceSaver.class);

	private DataSource ds = null;

	private String balanceTableName = null;

	private String moneyField = null;

	/**
	 * This stays null with the first constructor, and then only moneyField is changed.
	 */
	private String cdUseMoneyField = null;

	private String balanceIdField = null;

	/**
	 * 构造方法一.
	 * 
	 * @param ds
	 * @param balanceTableName
	 *            指标表名称
	 * @param moneyField
	 *            可用金额字段名
	 * @param balanceIdField
	 *            关键值字段.
	 */
	public GKUnExpendBalanceSaver(DataSource ds, String balanceTableName, String moneyField, String balanceIdField) {
		this.ds = ds;
		this.balanceTableName = balanceTableName;
		this.moneyField = moneyField;
		this.balanceIdField = balanceIdField;
	}

	/**
	 * 构造方法二
	 * 
	 * @param ds
	 * @param balanceTableName
	 *            指标表名称
	 * @param moneyField
	 *            可用金额字段名
	 * @param cdUseMoneyField
	 *            可用现金字段名
	 * @param balanceIdField
	 *            关键值字段
	 */
	public GKUnExpendBalanceSaver(DataSource ds, String balanceTableName, String moneyField, String cdUseMoneyField, String balanceIdField) {
		this.ds = ds;
		this.balanceTableName = balanceTableName;
		this.moneyField = moneyField;
		this.cdUseMoneyField = cdUseMoneyField;
		this.balanceIdField = balanceIdField;
	}

	/**
	 * 在这个方法中执行余额扣减操作.
	 * 
	 * @param req
	 * @throws BusinessException
	 */
	public void save(HttpServletRequest req) throws BusinessException {
		// Quotes are removed before splitting on commas, so "'A1','A2'" yields A1 and A2.
		String billIdStr = (String) req.getAttribute("billid");
		// 申请单ID
		List lstBillID = StringTools.split(billIdStr.replaceAll("'", ""), ",");

		String updateSql = "";
		List lstArgs = new ArrayList();
		// The SQL text does not depend on the bill, so the last one built serves for all; each
		// bill's ID goes only into its argument string.
		for (String str : (List<String>) lstBillID) {
			StringBuffer sbArgValue = new StringBuffer();
			updateSql = constructEachUpdateSql(str, sbArgValue);
			lstArgs.add(sbArgValue.toString());
		}

		Pub.executeBatchSql(ds, updateSql, lstArgs, null);
	}

	/**
	 * Puts a placeholder for the bill ID in each subquery and in the WHERE clause. It appends the
	 * ID once per placeholder, comma-separated in order: "A1,A1" without cdUseMoneyField,
	 * "A1,A1,A1" with it.
	 */
	private String constructEachUpdateSql(String billID, StringBuffer sbArgValue) {
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("update ");
		sbSql.append(balanceTableName);
		sbSql.append(" set ");
		sbSql.append(moneyField);
		// The correlated subquery subtracts the record's amount, matched on this bill and on the
		// row's balance ID, from the column's current value.
		sbSql.append(" =(select ");
		sbSql.append(balanceTableName);
		sbSql.append(".");
		sbSql.append(moneyField);
		sbSql.append("-");
		sbSql.append("ma_cp_dec_record.dec_money from ma_cp_dec_record ");
		sbSql.append("where ma_cp_dec_record.dec_bill_id= ?");
		sbArgValue.append(billID);
		sbSql.append(" and ");
		sbSql.append(balanceTableName);
		sbSql.append(".");
		sbSql.append(balanceIdField);
		sbSql.append(" = ");
		sbSql.append(" ma_cp_dec_record.dec_balance_id) ");

		if (cdUseMoneyField != null) {
			sbSql.append(",");
			sbSql.append(cdUseMoneyField);
			sbSql.append(" =(select ");
			sbSql.append(balanceTableName);
			sbSql.append(".");
			sbSql.append(cdUseMoneyField);
			sbSql.append("-");
			sbSql.append("ma_cp_dec_record.DEC_CD_MONEY from ma_cp_dec_record ");
			sbSql.append("where ma_cp_dec_record.dec_bill_id= ?");
			sbSql.append(" and ");
			sbSql.append(balanceTableName);
			sbSql.append(".");
			sbSql.append(balanceIdField);
			sbSql.append(" = ");
			sbSql.append(" ma_cp_dec_record.dec_balance_id) ");

			sbArgValue.append("," + billID);
		}

		// Restricts the update to balance rows that have a write-off record for this bill; other
		// rows keep their values.
		sbSql.append(" where ");
		sbSql.append(balanceTableName);
		sbSql.append(".");
		sbSql.append(balanceIdField);
		sbSql.append(" in ");
		sbSql.append("(select dec_balance_id from ma_cp_dec_record where dec_bill_id=?");
		sbSql.append(")");
		sbArgValue.append("," + billID);
		return sbSql.toString();
	}

}
