/*
 * BalanceRestore whose restore ignores its arguments, leaving balances unchanged.
 */
package com.gartetia.gk.core;

public class NoneBalanceRestore implements BalanceRestore {
	public void restore(String tableName,String instanceId,String orgidField, String moneyField) {
	}
}
