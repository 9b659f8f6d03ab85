/*
 * Callback run with a data source and an attribute map; the constants are the map keys for table,
 * key field name and value, and user id.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;

import java.util.Map;

import javax.sql.DataSource;

public interface IAfterWfReWork {
	
	public final static String TABLE_NAME = "TABLE_NAME";
	
	public final static String KEY_FIELD_NAME = "KEY_FIELD_NAME";

	public final static String KEY_FIELD_VALUE = "KEY_FIELD_VALUE";
	
	public final static String USER_ID = "USER_ID";

	public String executeWhenEver(DataSource dataSource, Map attributes)throws BusinessException;

}
