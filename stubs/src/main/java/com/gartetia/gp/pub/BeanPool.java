/*
 * Stand-in for the absent platform's BeanPool (Spring bean "beanPool"), written from the callers
 * in src/main/java: hands out system options as OptionBeans, read like
 * GeneralFunc.getOption(optId) (the global AS_OPTION row); null when the option is not set.
 */
package com.gartetia.gp.pub;

import com.gartetia.gp.bean.OptionBean;

public class BeanPool {

	public BeanPool() {
	}

	public OptionBean getOption(String optId) {
		String value = GeneralFunc.getOption(optId);
		return value == null ? null : new OptionBean(optId, value);
	}
}
