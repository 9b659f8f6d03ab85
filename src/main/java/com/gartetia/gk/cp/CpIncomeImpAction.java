/*
 * Loads the lines of an uploaded text file into CP_INCOME_IMP, then runs the stored procedure
 * SP_AFTER_CP_INCOME_IMP for that file name and import date. excute copies the page parameters
 * into fields and reads the ordered column list configured for the component. It cleans the lines
 * with reBuildList and, when an import rule is configured, loads the rule's separator and a
 * per-column value translation map from getTns. getSqls then turns each non-blank line into one
 * INSERT, matching items to configured columns by position, and the batch runs through
 * DBHelper.executeSQLs before the procedure call.
 */
package com.gartetia.gk.cp;

import com.gartetia.gk.upload.IGKAfterUpload;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.access.StoredProcedure;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.NumTool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CpIncomeImpAction implements IGKAfterUpload {

	/**
	 * Component id taken from the compoID parameter; it keys the field-name configuration query
	 * and is passed to NumTool.getNo when record ids are drawn.
	 */
	public String COMPO_NAME = "";

	private static final Logger logger = Logger.getLogger(CpIncomeImpAction.class);

	/**
	 * Item separator for splitting lines; replaced by the import rule's IO_SEPATATOR when a rule
	 * is configured and that value is non-empty.
	 */
	public String DEFAULT_SEPARATOR = ",";

	public static int FIELD_NAME_ROW_INDEX = 0;

	/**
	 * Index of the first data line; excute overwrites it on each run from option
	 * OPT_CP_IMP_VALUE_ROW_INDEX, and being static the value is shared by all instances.
	 */
	public static int VALUE_ROW_INDEX = 1;

	private String svND = "";

	private String svTransDate = "";

	private String svUserID = "";

	private String fileName;

	private String[] fieldNames;

	private Map parameters = new HashMap();

	private List content = new ArrayList();

	private NumTool numTool = new NumTool();

	private String result = "";

	/**
	 * Column names of CP_INCOME_IMP and, per column, a map from imported code to stored code; both
	 * stay null when no import rule is configured, which turns translation off in getSqlValueStr.
	 */
	private Object[] exchangeFields = null;
	private Map exchangeMap = null;

	private Connection conn = null;

	public CpIncomeImpAction() {
		fileName = "";
		fieldNames = null;
		content = new ArrayList();
	}

	/**
	 * Returns "处理成功" on success; a BusinessException is logged and rethrown as RuntimeException,
	 * so the failure text built in result is not returned to the caller.
	 */
	public String excute(Map parameters, List list) {
		result = "处理成功";
		try {
			/** 将页面的参数初始化到成员变量中 **/
			this.parameters = parameters;
			// Parsed with Integer.parseInt, so a missing or non-numeric option throws
			// NumberFormatException, which this method does not catch.
			int valueRowIndex = Integer.parseInt(GeneralFunc
					.getOption("OPT_CP_IMP_VALUE_ROW_INDEX"));
			this.VALUE_ROW_INDEX = valueRowIndex;
			/** 如果读到的数据只有标题行，提示用户检查 **/
			this.content = reBuildList(list, VALUE_ROW_INDEX);
			initParam();
			// With VALUE_ROW_INDEX 1, a list of one line holds only the title row, so 1 < 2 stops
			// the import before any insert.
			if (list.size() < VALUE_ROW_INDEX + 1) {
				result = "处理失败\n" + "文件中仅包含标题行，请检查。";
				return result;
			}
			String svRuleId = GeneralFunc.getOption("OPT_CP_INCOME_IMP_RULE");
			if(svRuleId != null && !svRuleId.equals("")){
				String ioSeparator = (String)DBHelper.queryOneValue("SElECT IO_SEPATATOR FROM MA_CP_IO_RULE WHERE IO_RULE_ID=?", new String[]{svRuleId});
				if(ioSeparator != null && !ioSeparator.equals("")){
					DEFAULT_SEPARATOR = ioSeparator;
				}
				String strColumnSql = "SELECT column_name from user_tab_columns where table_name=?";
				// Reads the table's column names from the Oracle data dictionary view
				// user_tab_columns, so the translation map can cover every column of
				// CP_INCOME_IMP.
				exchangeFields = DBHelper.queryOneColumn(DAOFactory.getDataSource(), strColumnSql, new String[]{"CP_INCOME_IMP"});
				exchangeMap = getTns(exchangeFields,svRuleId);
			}
			List sqls = getSqls();
			if (sqls != null && sqls.size() > 0) {
				try {
					// All inserts go in one call; any failure is rethrown as BusinessException, so
					// the stored procedure below is not run.
					DBHelper.executeSQLs(sqls);
				} catch (Exception e) {
					throw new BusinessException(e.getMessage());
				}
			}
			Map inMap = new HashMap();
			inMap.put("AG_FILENAME", this.fileName);
			inMap.put("AG_IMP_DATE", this.svTransDate);
			StoredProcedure sp = new StoredProcedure();
			// The connection is kept in a field so the finally block can close it.
			conn = DAOFactory.getInstance().getConnection();
			sp.excuteSP(conn, "SP_AFTER_CP_INCOME_IMP", inMap, false);
		} catch (BusinessException e) {
			result = new StringBuffer().append("处理失败\n").append(e.getMessage()).toString();
			logger.error(result, e);
			throw new RuntimeException(e);
		} finally {
			DBHelper.closeConnection(conn);
		}
		return this.result;
	}

	/**
	 * Builds one INSERT per data line. With configured fields A,B, user u and line "x, y" the
	 * statement is insert into CP_INCOME_IMP (INPUTOR,A,B,IMP_RECORD_ID,IMP_DATE,ND) values
	 * ('u','x','y','<new id>',to_date(<svTransDate>,'YYYY-MM-DD'),'<svND>'); a line with fewer
	 * items gets '' for the missing columns.
	 */
	private List getSqls() throws BusinessException {
		List sqlList = new ArrayList();
		String sqlValuePart = new String();
		String tempStr = "";
		String curFieldName = "";
		String curFieldValue = null;
		/** 生成插入字段部分 **/
		StringBuffer headstr = new StringBuffer();
		headstr.append("insert into CP_INCOME_IMP (INPUTOR");
		StringBuffer sbInsertSQL = null;
		fieldNames = getFieldNames();
		for (int fieldCounter = 0; fieldCounter < fieldNames.length; fieldCounter++) {
			headstr.append("," + fieldNames[fieldCounter]);
		}
		headstr.append(",IMP_RECORD_ID,IMP_DATE,ND");
		headstr.append(") values ('");
		headstr.append(escapeSqlStr(this.svUserID));
		headstr.append("'");
		int rowIdx = 0;
		String[] StrArray = null;
		String numId = "";
		// The bound stops one short of content's size, so the final entry of content is never
		// turned into an insert.
		for (int rowCounter = 0; rowCounter < content.size() - 1; rowCounter++) {
			tempStr = (String) content.get(rowCounter);
			// Lines holding only separators and blanks are skipped and take no record id.
			if (isSpaceWithoutSeparator(tempStr, Pattern.quote(DEFAULT_SEPARATOR)))
				continue;
			rowIdx++;
			sbInsertSQL = new StringBuffer();
			sqlValuePart = "";
			sbInsertSQL.append(headstr);
			StrArray = getStrArray(tempStr);
			// Items beyond the configured fields (such as the empty one after a trailing separator)
			// are not used.
			for (int fieldCounter = 0; fieldCounter < fieldNames.length; fieldCounter++) {
				curFieldName = fieldNames[fieldCounter];
				curFieldValue = fieldCounter < StrArray.length ? StrArray[fieldCounter] : "";
				sqlValuePart += "," + getSqlValueStr(curFieldName, curFieldValue);
			}
			sbInsertSQL.append(sqlValuePart);
			// Each inserted line draws a new number for the component, so skipped lines consume no
			// ids.
			numId = getNumToolId("IMP_RECORD_ID");
			sbInsertSQL.append(",'" + numId + "',");
			sbInsertSQL.append("to_date('" + escapeSqlStr(this.svTransDate) + "','YYYY-MM-DD'),");
			// A missing svNd parameter stores SQL null in ND rather than an empty string.
			sbInsertSQL.append(this.svND == null ? "null" : "'" + escapeSqlStr(this.svND) + "'");
			sbInsertSQL.append(")");
			sqlList.add(sbInsertSQL);
		}
		return sqlList;
	}

	/**
	 * 初始化参数。
	 */
	private void initParam() throws BusinessException {
		this.svND = (String) this.parameters.get("svNd");
		this.svUserID = (String) this.parameters.get("svUserID");
		this.svTransDate = (String) this.parameters.get("svTransDate");
		this.fileName = (String) this.parameters.get("fileName");
		this.COMPO_NAME = (String) this.parameters.get("compoID");
		// COMPO_NAME is set just above because it is the query key for the field list read here.
		fieldNames = getFieldNames();
	}

	/**
	 * 获取导入配置表中的字段名列表。
	 * 
	 * @return String[] 字段名数组
	 */
	private String[] getFieldNames() throws BusinessException {
		String[] fieldNamesTmp = null;
		Object[] oFieldNames = null;
		// Returns the cached list once it holds at least one name, so the configuration is read
		// only once per instance.
		if (this.fieldNames != null && this.fieldNames.length > 0) {
			return this.fieldNames;
		}
		// ROWINDEX order decides which item position of a line feeds which column.
		String curSql = "SELECT FIELDNAME FROM GK_IMPORT_HEADER_CONFIG WHERE COMPO_ID=? ORDER BY ROWINDEX";
		Connection conn = DAOFactory.getInstance().getConnection();
		oFieldNames = DBHelper.queryOneColumn(conn, curSql, new String[] { this.COMPO_NAME });
		if (oFieldNames != null) {
			fieldNamesTmp = new String[oFieldNames.length];
		}
		for (int i = 0; i < oFieldNames.length; i++) {
			fieldNamesTmp[i] = (String) oFieldNames[i];
		}
		DBHelper.closeConnection(conn);
		return fieldNamesTmp;
	}

	/**
	 * 按分隔符拆分一行数据，并去掉各项首尾空格。
	 * 
	 * @param str 一行数据
	 * @return String[] 拆分后的各项，空行返回null
	 */
	private String[] getStrArray(String str) {
		String[] arry = null;
		String[] retArry = null;
		if (str == null || str.trim().equals(""))
			return null;
		// "^" is escaped because split takes a regex; other separators are matched literally.
		// The -1 limit keeps trailing empty items, so "a,b," gives three items.
		if (DEFAULT_SEPARATOR.equals("^")) {
			arry = str.split("\\^", -1);
		} else {
			arry = str.split(Pattern.quote(DEFAULT_SEPARATOR), -1);

		}
		retArry = new String[arry.length];
		for (int i = 0; i < arry.length; i++) {
			retArry[i] = arry[i].trim();
		}
		return retArry;

	}

	/**
	 * 取得指定编号字段的新编号。
	 * 
	 * @param idName 编号字段名
	 * @return String 新编号
	 */
	private String getNumToolId(String idName) {
		return numTool.getNo(this.COMPO_NAME, idName, new TableData());
	}

	/**
	 * Chooses the SQL literal for one value. A column whose name contains DATE after its first
	 * character becomes TO_DATE(value,'yyyy-MM-dd'), and a blank value becomes ''. Any other value
	 * is translated through exchangeMap, trimmed and quoted with single quotes doubled, so O'Brien
	 * becomes 'O''Brien'.
	 */
	private String getSqlValueStr(String strField, String strFieldValue) {
		String ret = "";
		if (strField.indexOf("DATE") > 0) {
			ret = "TO_DATE('" + strFieldValue.replace("'", "''") + "','yyyy-MM-dd')";
		} else if (strFieldValue.trim().equals("")) {
			ret = "''";
		} else {
			if(exchangeMap != null){
				strFieldValue = tnsValue(strField,exchangeMap,strFieldValue);
			}
			ret = "'" + strFieldValue.trim().replace("'", "''") + "'";
		}
		return ret;
	}

	private String escapeSqlStr(String str) {
		return str == null ? null : str.replace("'", "''");
	}

	/**
	 * Returns true when the line is null, blank or made only of blank items, e.g. ", ,," gives
	 * true and ",a" gives false; sep must already be a regex, which is why the caller quotes it.
	 */
	private boolean isSpaceWithoutSeparator(String str, String sep) {
		boolean ret = true;
		if (str == null || str.trim().equals(""))
			return true;
		String[] StrArray = str.split(sep);
		for (int i = 0; i < StrArray.length; i++) {
			if (StrArray[i].trim().equals("")) {
			} else {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * 重建List，将折行的数据进行合并，所以需要根据valueRowIndex来定需要从list的哪一行来重新组合数据。
	 * 
	 * @param list
	 *            需要被重构的list
	 * @param valueRowIndex
	 *            需要被重构list的起始行
	 * @return 重构后的list，数据不足时返回null
	 */
	public List reBuildList(List list, int valueRowIndex) {
		if (list == null || list.size() < valueRowIndex + 1)
			return null;
		int preColCounts = 0;
		int colCounts = 0;
		int recCounts = 0;
		String newLine = "";
		String line = "";
		List retList = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			// Title lines before valueRowIndex are never copied to the result.
			if (i >= valueRowIndex) {
				line = (String) list.get(i);
				// Double quotes are removed and one leading comma is dropped, so "a","b" becomes
				// a,b and ,x,y becomes x,y.
				line = line.replaceAll("\"", "");
				if (line.startsWith(",")) {
					line = line.substring(line.indexOf(",") + 1);
				}
				preColCounts = getColNum(line);
				if (preColCounts < colCounts) {
					if (!newLine.equals("")) {
						newLine += DEFAULT_SEPARATOR;
					}
					newLine += line;
					recCounts += preColCounts;
				} else {
					retList.add(line);
				}
				// 合并行，构成一个完整行
				if (recCounts == colCounts) {
					retList.add(newLine);
					newLine = "";
					recCounts = 0;
				}
			}
		}
		return retList;
	}

	/**
	 * 获得行的列数
	 * 
	 * @param line
	 * @return 列数，行为null时返回0
	 */
	public int getColNum(String line) {
		int result = 0;
		if (line == null) {
			result = 0;
		} else {
			// split treats DEFAULT_SEPARATOR as a regex and drops trailing empty items, so "a,b,,"
			// counts 2 columns.
			String[] arr = line.split(DEFAULT_SEPARATOR);
			result = arr.length;
			arr = null;
		}
		return result;
	}

	/**
	 * 判断此批次是否已经录入
	 * 
	 * @return boolean
	 * @throws BusinessException
	 */
	@SuppressWarnings("unused")
	private boolean hasCurBatch() throws BusinessException {
		
		
		boolean ret = false;
		// Counts existing rows whose IMP_DATE equals svTransDate; a count above zero returns true,
		// and a SQL failure is logged and becomes a BusinessException.
		String sql = "select COUNT(1) IMPCOUNT from CP_INCOME_IMP where IMP_DATE=TO_DATE(?,'YYYY-MM-DD')";
			
		String svTransDate=this.svTransDate;
		
		Connection conn = null;
		try{
			conn=DAOFactory.getInstance().getConnection();
			Object obj = DBHelper.queryOneValue(conn,sql,new String[]{this.svTransDate});
			if (obj != null && !String.valueOf(obj).trim().equalsIgnoreCase("") &&
					Integer.parseInt(String.valueOf(obj).trim(), 10) > 0)
				ret = true;
			} catch (SQLException e) {
				logger.error(sql,e);
				throw new BusinessException("数据库异常，不能判断是否已录入当前批次。");
			} finally {
				DBHelper.closeConnection(conn);
			}
		return ret;
		
	}
	
	/**
	 * @param pk_set pk_fieldname
	 */
	
	public Map getTns(Object[] pk_set,String strRuleId) throws BusinessException {
		StringBuffer sbDefSql = new StringBuffer();
		StringBuffer sbRuleDetail = new StringBuffer();
		String[] params = null;
		// Builds an IN list with one placeholder per column: for columns A,B the SQL ends
		// in_fieldname in(?,?) with params {ruleId,A,B}. The first query maps each column to its
		// tns_relation_id, and the loop below replaces each id with the map of out_value_code to
		// source_value_code for that relation.
		int iLength = pk_set.length;
		for (int iIndex = 0; iIndex < iLength; iIndex++){
			if (iIndex == 0){
				params = new String[iLength + 1];
				params[0] = strRuleId;
				params[1] = pk_set[iIndex].toString();
				sbRuleDetail.append("?");
			}
			else{
				sbRuleDetail.append(",?");
				params[iIndex + 1] = pk_set[iIndex].toString();
			}
		}
		sbDefSql.append("Select in_fieldname,tns_relation_id From MA_CP_IO_RULE_DETAIL Where io_rule_id=? ");
		sbDefSql.append("and in_fieldname in(").append(sbRuleDetail).append(")");
		Map defMap = queryToMap(sbDefSql.toString(), params);
		sbDefSql = null;
		params = null;
		sbRuleDetail = null;
		sbDefSql = new StringBuffer();
		sbDefSql.append("Select out_value_code,source_value_code From ma_cp_glvou_tns_r_detail Where tns_relation_id=?");
		String strpk_field = null;
		for (Object keyvalue : defMap.keySet()) {
			strpk_field = keyvalue.toString();
			// Only values of keys already present are replaced, so the key set does not change
			// while it is being iterated.
			defMap.put(strpk_field, queryToMap(sbDefSql.toString(), new String[] { defMap.get(strpk_field).toString() }));
		}
		sbDefSql = null;
		return defMap;
	}

	/**
	 * 执行查询，以第一列为键、第二列为值组成Map，值为空的行和重复的键忽略。
	 * 
	 * @return Map 查询结果
	 */
	public Map queryToMap(String sql, String[] params) throws BusinessException {
		Map defTemMap = new HashMap();
		try {
			List defTemList = DBHelper.queryToList(sql, params);
			Object[] obj;
			for (int iIndex = 0; iIndex < defTemList.size(); iIndex++) {
				obj = (Object[]) defTemList.get(iIndex);
				if (obj.length > 1) {
					String strKey = (String) obj[0];
					String strValue = (String) obj[1];
					// Rows with a null or blank value are dropped, and the first row for a key
					// wins over later duplicates.
					if (strValue != null && !strValue.trim().equals("") && !defTemMap.containsKey(strKey)) {
						defTemMap.put(strKey, strValue);
					}
				}
			}
		} catch (SQLException e) {
			throw new BusinessException("数据库异常，不能得到系统配置中的默认值列表！");
		}
		return defTemMap;
	}
	
	/**
	 * An imported value equal to an out_value_code of that column's relation is replaced by its
	 * source_value_code; values of columns without a rule, or without a match, are returned
	 * unchanged.
	 */
	private String tnsValue(String strField,Map exchangeMap,String strFieldValue) {
		if(exchangeMap.containsKey(strField)){
			Map fieldMap = (HashMap)exchangeMap.get(strField);
			if(fieldMap.containsKey(strFieldValue)){
				strFieldValue = fieldMap.get(strFieldValue).toString();
			}
		}
		return strFieldValue;
	}
}
