package com.gartetia.gk.core;

import com.gartetia.gp.pub.RowTableData;

/**
 * 余额校验策略
 */
public interface BalancePolicy {
	/**
	 * 组织 新增/修改数据行 校验余额的sql语句片段
	 * 
	 * @param table 提交的数据
	 * @return 返回的校验余额的sql（字段）
	 */
	public abstract String getBalanceString(RowTableData table);
}
