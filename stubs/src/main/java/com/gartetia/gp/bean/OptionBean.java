/*
 * Stand-in for the absent platform's OptionBean, written from the callers in src/main/java:
 * one system option (AS_OPTION.OPT_ID / OPT_VAL); callers read only getOptVal().
 */
package com.gartetia.gp.bean;

public class OptionBean {

	private final String optId;

	private final String optVal;

	public OptionBean(String optId, String optVal) {
		this.optId = optId;
		this.optVal = optVal;
	}

	public String getOptId() {
		return optId;
	}

	public String getOptVal() {
		return optVal;
	}
}
