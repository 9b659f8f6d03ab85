package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.DBHelper;

import javax.sql.DataSource;

/**
 * <p>资产账调整撤消时，调用的Action.</p>
 */
public class GkAdjAssUndoAction extends GkUndoAction {
	public GkAdjAssUndoAction() {
		super();
	}

	public GkAdjAssUndoAction(DataSource ds, BalanceRestore balanceRestore,
			String tableName, String balanceCodeFieldName,
			String balanceMoneyFieldName) {
		super(ds, balanceRestore, tableName, balanceCodeFieldName,
				balanceMoneyFieldName);
	}

	/**
	 * Every row that shares the input group of this instance is marked with is_valid "0" and
	 * status "9", not just the row of the instance itself; a group already voided is refused.
	 */
	protected void setIsValidFlag(DataSource ds, String tableName, String instanceId)
		throws BusinessException {
		StringBuffer sql = new StringBuffer("update ");
		sql.append(tableName);
		sql.append(" set ");
		sql.append("is_valid");
		sql.append("=?,");
		sql.append("a_status_code");
		sql.append("=? where ");
		sql.append("input_group_id");
		sql.append(" in ");
		sql.append("(select input_group_id from ");
		StringBuffer name = new StringBuffer();
		name.append(tableName).append(" where ");
		name.append("process_inst_id");
		name.append("=?) and is_valid='1'");
		sql.append(name.toString());
		// Values bind in order: is_valid, a_status_code, then the process instance id used in the
		// subquery.
		String[] param = new String[] { "0","9",instanceId};
		if (DBHelper.executeUpdate(ds, sql.toString(), param) < 1) {
			throw new BusinessException("所要作废的单据已经作废或不存在。");
		}
	}

}
