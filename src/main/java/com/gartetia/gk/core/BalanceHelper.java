package com.gartetia.gk.core;

import java.util.ArrayList;
import java.util.Set;

/**
 * BalanceSaver所使用的小助手
 */
public interface BalanceHelper {
	/**
	 * 构造查询余额表的sql语句
	 * @param balancePairs 汇总的数据信息
	 * @param fieldName 字段名
	 * @return 查询余额表的sql语句
	 */
	public abstract String constructQueryBalanceSql(Set balancePairs, String fieldName);
	
	/**
	 * Overload that also receives a list, param, which implementations may fill alongside the
	 * returned SQL.
	 */
	public String constructQueryBalanceSql(Set balancePairs, String fieldName, ArrayList param);
	
	/**
	 * 构造更新余额表金额字段的sql语句
	 * @param fieldName 字段名
	 * @return 更新余额表的sql语句
	 */
	public abstract String constructUpdateSql(String fieldName);
	
	/**
	 * 组织更新sql语句的参数
	 * @param p 汇总的数据信息
	 * @return 组织好的参数
	 */
	public abstract Object[] prepareUpdateParams(BalanceRowPair p);
}
