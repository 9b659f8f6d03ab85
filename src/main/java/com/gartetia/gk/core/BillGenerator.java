/*
 * Contract for generating bills from submitted TableData; EXECUTE_SUCCESS is the XML-style reply
 * for a successful run.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;

/**
 * 生成票据
 */
public interface BillGenerator {
	public static final String EXECUTE_SUCCESS = "<info success= 'true' />";
	
	public abstract String execute(TableData td) throws BusinessException;
}
