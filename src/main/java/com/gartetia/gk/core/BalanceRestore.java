package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;

/**
 * 恢复业务数据余额（用于回退、退回等）
 */
public interface BalanceRestore {
	/**
	 * 恢复业务数据对用的余额信息
	 * 构造sql语句并执行
	 * @param busiTableName 业务数据表名
	 * @param processInstId 业务数据对应的流程实例id
	 * @param balanceIdField
	 * @param moneyField 金额字段名（可以是org_money或者cd_use_money等）
	 */
	public abstract void restore(String busiTableName, String processInstId, String balanceIdField, String moneyField) throws BusinessException;
}
