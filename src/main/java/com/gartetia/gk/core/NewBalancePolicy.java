/*
 * Supplies a balance string for a record id and component name.
 */
package com.gartetia.gk.core;

/**
 * 修改后的预算方案
 * 
 */
public interface NewBalancePolicy {

	public String getBalanceString(String id,String compo_name);
}
