/*
 * Defines the callbacks that `GKAutoCreateBill.execute` calls in this order: `getKeyFieldValue`,
 * `getAdditonalCon`, `checkFieldData`, the five-argument `setFieldData`, then `addSucceed` when
 * the balance option is "0". The other `setFieldData` and `updateBalance` are not called from
 * `execute`.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

public interface GKAutoCreateBillPatchI {

	public String getKeyFieldValue(HttpServletRequest request);

	public String getAdditonalCon(HttpServletRequest request);

	/**
	 * <p>Description: 流转之后，将源tableData写的属性一齐写到目标tableData中</p>
	 */	
	public void setFieldData(DataSource ds, TableData srcData, TableData tarData,
			String[] setFields, HttpServletRequest request)
			throws BusinessException;
	
	/**
	 * <p>Description: 流转之后，将源表和目标表的当前和累计数量、金额和成本的纵向关联信息一齐写到目标tableData中</p>
	 */	
	public void setFieldData(DataSource ds, TableData srcData, TableData tarData,
			String[] setFields, HttpServletRequest request, TableData srcMasterData)
			throws BusinessException;

	/**
	 * A non-empty return is thrown as the `BusinessException` message and aborts the save.
	 */
	public String checkFieldData(DataSource ds, TableData srcData, String sourceBillID,
			String[] setFields, HttpServletRequest request);

	/**
	 * Called after the target insert, with the source row as possibly capped by `execute`.
	 */
	public void addSucceed(DataSource ds, String updateTableName,
			String updateMoneyField, String sourceBalanceField,
			String sourceKeyField, String sourceBillID, TableData srcData,
			TableData tarData, HttpServletRequest request)
			throws BusinessException;
	
	public void updateBalance(DataSource ds, String updateTableName,
			String updateMoneyField, String sourceBalanceField,
			String sourceKeyField, String strKey, TableData srcData,
			TableData tarData, HttpServletRequest request)
			throws BusinessException;
}
