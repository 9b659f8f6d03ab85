/*
 * Builds an update on BI_TRACK that copies statusField from the row whose PROCESS_INST_ID equals
 * the first parameter to every row sharing that row's groupField value, which is looked up through
 * the second parameter.
 */
package com.gartetia.gk.bi;

/**
 * 紧急改单时需同步追踪子表数据用
 *
 */
public class BiStatusHelper {

	private static final String dpIdFieldName = "PROCESS_INST_ID";
	/**
	 * Both placeholders take the same source id, and the column names are concatenated as given.
	 */
	public static String getSynStatusForGroupSql (String statusField, String groupField){
		String or = "";
		StringBuffer ret = new StringBuffer();
		ret.append("update BI_TRACK");
		ret.append(" set ");
		ret.append(statusField);
		ret.append("=(select ");
		ret.append(statusField);
		ret.append(" from BI_TRACK where ");
		ret.append(dpIdFieldName);
		ret.append("=?");//原业务对象ID
		ret.append(")");
		ret.append(" where ");
		ret.append(groupField);
		ret.append("= (select ");
		ret.append(groupField);
		ret.append(" from BI_TRACK");
		ret.append("  where ");
		ret.append(dpIdFieldName);
		ret.append("=?");//原业务对象ID
		ret.append(")");
		return ret.toString();
	}
}
