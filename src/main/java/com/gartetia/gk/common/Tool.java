/*
 * Static helpers for a budget module: JDBC queries and updates, converting row values to strings,
 * two-decimal money arithmetic, and building SQL text for coded fields. Each JDBC method gets a
 * connection from DAOFactory, runs plain or parameterized SQL (parameters go through
 * setStatementParameters), turns rows into Hashtables of column name to string, and closes
 * everything through DBHelper in a finally block. SQLExceptions are logged and rethrown as
 * BusinessException. The getSingleFieldValue variants sit on getSingleResult and
 * getFieldStringValue. The code/name helpers share the elementFields list and two lookup tables:
 * field2level gets prefix lengths through getFieldLevelLength and getFieldLevelOption, and
 * code2nameSql fills SQL templates.
 */
package com.gartetia.gk.common;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.dao.OracleDao;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.ibatis.sqlmap.client.SqlMapExecutor;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.orm.ibatis.SqlMapClientCallback;

/*******************************************************************************
 * 预算公共类
 */
public class Tool {
	
	/**
	 * Shared by every catch block; the full exception is logged here because the BusinessException
	 * thrown afterwards carries only the message text, not the cause.
	 */
	private static final Logger log = Logger.getLogger(Tool.class);

	/**
	 * @return String 当前时间
	 * @throws BusinessException
	 */
	public String getCurrentDateTime() throws BusinessException
	{
		Date date = Calendar.getInstance().getTime();
		// A new SimpleDateFormat is built per call, so no formatter is shared between threads; the
		// result has millisecond precision after a space, in the shape yyyy-MM-dd HH:mm:ss SSS.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(date);
	}
	
	/**
	 * String转换为java.sql.Date
	 * @param dateValue		传入的String
	 * @return java.sql.Date	转换后的日期
	 * @throws BusinessException
	 */
	public static java.sql.Date getSqlDate(String dateValue) throws BusinessException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		java.util.Date date = null;
		try {
			// parse(String) reads only as much as the pattern needs, so text after the date part
			// (such as a time) is ignored; text that does not start with a yyyy-MM-dd date raises
			// ParseException, which becomes a BusinessException.
			date = format.parse(dateValue);
		} catch (ParseException e) {
			log.error("日期转换错误。\n" + e.getMessage(), e);
			throw new BusinessException("日期转换错误。\n" + e.getMessage());
		}
		// The java.sql.Date holds the parsed instant, which is midnight in the JVM's default time
		// zone.
		return new java.sql.Date(date.getTime());
	}
	
	/**
	 * 用于返回执行查询语句后获得的结果
	 *  @param sql：SQL语句
	 * @return ArrayList	查询的结果集
	 * @throws BusinessException 
	 */
	public static ArrayList getListResult(String sql,Object[] parameter) throws BusinessException {
		ArrayList list = new ArrayList();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		log.debug(sql);
		try {
			conn = DAOFactory.getInstance().getConnection();
			ps = conn.prepareStatement(sql);
			// A null or empty array means the SQL is run with no bindings, so it must then contain
			// no '?' placeholders.
			if (null != parameter && parameter.length > 0) {
				setStatementParameters(ps, parameter);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				// 一条记录
				Hashtable htField = new Hashtable();
				// Metadata is read again for each row; every row has the same columns, so each
				// Hashtable gets the same key set.
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();
				for (int i = 1; i <= columnCount; i++) {
					String columnName = rsmd.getColumnName(i).toString();
					String fieldValue = rs.getString(i);
					// Hashtable refuses null values, so SQL NULLs become "" and callers cannot
					// tell NULL from an empty string.
					if (fieldValue == null)
						fieldValue = "";
					// Keys are the names the driver reports; if two columns share a name, the
					// later column overwrites the earlier one in the row.
					htField.put(columnName, fieldValue);
				}
				list.add(htField);
			}
		} catch (SQLException err) {
			log.error("getListResult执行异常：\n" + err.getMessage(), err);
			throw new BusinessException("getListResult执行异常：\n" + err.getMessage());
		} finally {
			// Runs on success and on failure, so the connection, statement and result set are
			// released even when a BusinessException is on its way out.
			DBHelper.closeConnection(conn,ps,rs);
		}
		return list;
	}
	/**
	 * 用于返回执行查询语句后获得的结果(无参)
	 *  @param sql：SQL语句
	 * @return ArrayList	查询的结果集
	 * @throws BusinessException 
	 */
	public static ArrayList getListResult(String sql) throws BusinessException {
		ArrayList list = new ArrayList();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		log.debug(sql);
		try {
			conn = DAOFactory.getInstance().getConnection();
			stmt = conn.createStatement();
			// The SQL text is run as given, with no binding step; any values must already be part
			// of the string.
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				// 一条记录
				Hashtable htField = new Hashtable();
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();
				for (int i = 1; i <= columnCount; i++) {
					String columnName = rsmd.getColumnName(i).toString();
					String fieldValue = rs.getString(i);
					if (fieldValue == null)
						fieldValue = "";
					htField.put(columnName, fieldValue);
				}
				list.add(htField);
			}
		} catch (SQLException err) {
			log.error("getListResult执行异常：\n" + err.getMessage(), err);
			throw new BusinessException("getListResult执行异常：\n" + err.getMessage());
		} finally {
			DBHelper.closeConnection(conn,stmt,rs);
		}
		return list;
	}	
	
	/**
	 *用于返回执行查询语句后获得的结果(组装成string)
	 * 
	 * @param sql			SQL语句
	 * @param separator		分离符
	 * @return String 		查询的结果集
	 * @throws BusinessException
	 */
	public static String getListResultAsString(String sql, String separator)
			throws BusinessException {
		StringBuffer sqlStr = new StringBuffer();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		log.debug(sql);
		try {
			conn = DAOFactory.getInstance().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				// Only the first column of each row is used; a SQL NULL is appended as the text
				// "null", because StringBuffer.append(String) writes "null" for a null reference.
				String fieldValue = rs.getString(1);
				sqlStr.append(separator).append(fieldValue);
			}
		} catch (SQLException err) {
			log.error("getListResult执行异常：\n" + err.getMessage(), err);
			throw new BusinessException("getListResult执行异常：\n" + err.getMessage());
		} finally {
			DBHelper.closeConnection(conn,stmt,rs);
		}
		// The separator is put before every value and the first one is cut off: rows A and B with
		// "," build ",A,B" and return "A,B"; no rows give "".
		return sqlStr.length() == 0 ? "" : sqlStr.substring(separator.length());
	}


	/**
	 * 返回单行记录结果查询
	 * 
	 * @param sql：SQL语句
	 * @return Hashtable	单行记录的Hashtable
	 * @throws BusinessException 
	 */
	public static Hashtable getSingleResult(String sql) throws BusinessException {
		Hashtable htField = new Hashtable();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		log.debug(sql);
		try {
			conn = DAOFactory.getInstance().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);			
			// Only the first row is read; any further rows are ignored.
			if (rs.next()) {
				// 一条记录
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();
				for (int i = 1; i <= columnCount; i++) {
					String columnName = rsmd.getColumnName(i);
					String fieldValue = rs.getString(i);
					if (fieldValue == null)
						fieldValue = "";
					htField.put(columnName, fieldValue);
				}
			}
		} catch (SQLException err) {
			log.error("getSingleResult执行异常：\n" + err.getMessage(), err);
			throw new BusinessException("getSingleResult执行异常：\n" + err.getMessage());
		} finally {
			DBHelper.closeConnection(conn,stmt,rs);
		}
		// With no rows the Hashtable is empty rather than null, which is what the
		// getSingleFieldValue variants test with isEmpty().
		return htField;
	}
	
	/**
	 * 返回单行记录结果查询(带参数)
	 * 
	 * @param sql：SQL语句
	 * @return Hashtable	单行记录的Hashtable
	 * @throws BusinessException 
	 */
	public static Hashtable getSingleResult(String sql,Object[] parameter) throws BusinessException {
		Hashtable htField = new Hashtable();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		log.debug(sql);
		try {
			conn = DAOFactory.getInstance().getConnection();
			ps = conn.prepareStatement(sql);
			if (null != parameter && parameter.length > 0) {
				setStatementParameters(ps, parameter);
			}
			rs = ps.executeQuery();		
			// Same as the no-argument variant: only the first row is read, and no row leaves the
			// table empty.
			if (rs.next()) {
				// 一条记录
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();
				for (int i = 1; i <= columnCount; i++) {
					String columnName = rsmd.getColumnName(i);
					String fieldValue = rs.getString(i);
					if (fieldValue == null)
						fieldValue = "";
					htField.put(columnName, fieldValue);
				}
			}
		} catch (SQLException err) {
			log.error("getSingleResult执行异常：\n" + err.getMessage(), err);
			throw new BusinessException("getSingleResult执行异常：\n" + err.getMessage());
		} finally {
			DBHelper.closeConnection(conn,ps,rs);
		}
		return htField;
	}
	
	/**
	 * 获取HashTable中根据键值获取内容的String
	 * @param row			记录
	 * @param columnCount	键
	 * @return String		String
	 */
	public static String getFieldStringValue(Hashtable row, String columnCount) 
	{
		String retStr = "";
		
		// A missing key returns "". Rows from this class hold only Strings, so the Integer and
		// Double branches apply only to tables filled elsewhere.
		if(row.get(columnCount) != null) 
		{
			// The check uses the exact class name, so subclasses or other number types such as
			// BigDecimal or Long fall to the String cast below and throw ClassCastException.
			if(row.get(columnCount).getClass().getName().equals("java.lang.Integer"))
			{
				retStr = row.get(columnCount).toString();
				
			}
			else if(row.get(columnCount).getClass().getName().equals("java.lang.Double"))
			{
				// A Double is formatted to two decimals, e.g. 3.5 becomes "3.50"; DecimalFormat
				// rounds HALF_EVEN by default.
				retStr = new DecimalFormat("0.00").format(row.get(columnCount)).toString();
			}
			else
				retStr = (String) row.get(columnCount);
		}
		
		return retStr;
	}
	
	/**
	 * 获取HashTable中根据键值获取内容的String;浮点类型,需要格式化
	 * @param row			记录
	 * @param columnCount	键
	 * @return String		String
	 */
	public static String getDoubleFieldStringValue(Hashtable row, String columnCount)
	{
		String retStr = "";
		if(row.get(columnCount) != null)
			retStr = new DecimalFormat("0.00").format(Double.parseDouble(((String)row.get(columnCount)))).toString();
		return retStr;	
	}
	
	/**
	 * 获取HashTable中根据键值获取内容的String;格式为日期,需要转换
	 * @param row
	 * @param columnCount
	 * @return
	 * @throws BusinessException
	 */
	public static String getDateFieldStringValue(Hashtable row,String columnCount) throws BusinessException 
	{
		String retStr = "";
		Date tempDate;
		
		if(row.get(columnCount) != null) 
		{
			try {
				// A value such as a database date with a time part parses, because parsing stops
				// after yyyy-MM-dd; the time is dropped in the result. "" (a SQL NULL from the
				// query methods) fails parsing and is rethrown as BusinessException.
				tempDate = new SimpleDateFormat("yyyy-MM-dd").parse(((String)row.get(columnCount)));
				retStr = new SimpleDateFormat("yyyy-MM-dd").format(tempDate);
			} catch (ParseException e) {
				log.error("getDateFieldStringValue执行异常：\n" + e.getMessage(), e);	
				throw new BusinessException("getDateFieldStringValue执行异常：\n" + e.getMessage());
			}			
		}
		return retStr;
	}
	
	/**
	 * 获取HashTable中根据键值获取内容的String;格式为日期,需要转换
	 * @param row
	 * @param columnCount
	 * @param bean
	 * @return
	 * @throws BusinessException
	 */
	public static String getDateFieldStringValue(Hashtable row,String columnCount, String bean) throws BusinessException 
	{
		String retStr = "";
		Date tempDate;
		
		if(row.get(columnCount) != null) 
		{
			try {
				tempDate = new SimpleDateFormat("yyyy-MM-dd").parse(((String)row.get(columnCount)));
				// The input must still start with yyyy-MM-dd; only the output uses the caller's
				// pattern in bean, and an invalid pattern makes SimpleDateFormat throw
				// IllegalArgumentException, which is not caught.
				retStr = new SimpleDateFormat(bean).format(tempDate);
			} catch (ParseException e) {
				log.error("getDateFieldStringValue执行异常：\n" + e.getMessage(), e);	
				throw new BusinessException("getDateFieldStringValue执行异常：\n" + e.getMessage());
			}			
		}
		return retStr;
	}
	
	/**
	 * 获取单行单列值
	 * 
	 * @param sql		SQL语句
	 * @param columnCount	字段名
	 * @param msg		若无结果，退出并提示
	 * @return String		取出字段值
	 * @throws BusinessException
	 */
	public static String getSingleFieldValue(String sql,String columnCount,String msg) throws BusinessException
	{
		
		Hashtable ht = getSingleResult(sql);
		// getSingleResult never returns null, so only the empty case (no row) throws; a row
		// without the named column returns "".
		if (ht == null || ht.isEmpty()) {
			throw new BusinessException(msg, null);
		} else {
			// Column lookup is an exact key match on the driver-reported name, so the case of
			// columnCount must match it.
			return getFieldStringValue(ht, columnCount);
		}
	}
	
	/**
	 * 获取单行单列值(含参数)
	 * 
	 * @param sql		SQL语句
	 * @param columnCount	字段名
	 * @param parameter 参数列表
	 * @param msg		若无结果，退出并提示
	 * @return String		取出字段值
	 * @throws BusinessException
	 */
	public static String getSingleFieldValue(String sql,String columnCount,Object[] parameter,String msg) throws BusinessException
	{
		Hashtable ht = getSingleResult(sql,parameter);
		if (ht == null || ht.isEmpty()) {
			throw new BusinessException(msg, null);
		} else {
			return getFieldStringValue(ht, columnCount);
		}
	}
	
	/**
	 * 获取单行单列值
	 * 
	 * @param sql			SQL语句
	 * @param columnCount	字段名
	 * @param msg			若无结果，退出并提示
	 * @param isAllowNull	如果执行的sql返回结果为null，是否允许值为空
	 * @return String		取出字段值
	 * @throws BusinessException
	 */
	public static String getSingleFieldValue(String sql,String columnCount,String msg,boolean isAllowNull) throws BusinessException
	{
		String returnValue = "";
		Hashtable ht = getSingleResult(sql);
		// When isAllowNull is true and no row came back, the empty table makes getFieldStringValue
		// return "" instead of throwing msg.
		if ((ht == null || ht.isEmpty()) && !isAllowNull) {
			throw new BusinessException(msg, null);
		} else {
			return getFieldStringValue(ht, columnCount);
		}
	}
	
	 /**
	 * 获取单行单列值（带参数）
	 * 
	 * @param sql			SQL语句
	 * @param columnCount	字段名
	 * @param parameter 	参数列表
	 * @param msg			若无结果，退出并提示
	 * @param isAllowNull	如果执行的sql返回结果为null，是否允许值为空
	 * @return String		取出字段值
	 * @throws BusinessException
	 */
	public static String getSingleFieldValue(String sql,String columnCount,Object[] parameter,String msg,boolean isAllowNull) throws BusinessException
	{
		// Same rule as the variant above, with the query run as a prepared statement.
		Hashtable ht = getSingleResult(sql,parameter);
		if ((ht == null || ht.isEmpty()) && !isAllowNull) {
			throw new BusinessException(msg, null);
		} else {
			return getFieldStringValue(ht, columnCount);
		}
	}
	
	/**
	 * 用反射实现方法调用
	 * 
	 * @param obj				受调用的类
	 * @param method			需调用的方法
	 * @param freeParam			方法的参数
	 * @throws BusinessException
	 */
	public static void freeInvokeMethod(Object obj,String method, Object freeParam) throws BusinessException
	{
		Method m = null;		
		try {
			// getMethod needs a public method whose single parameter type is exactly the runtime
			// class of freeParam; a method declared with a superclass or interface parameter is
			// not found. A null freeParam raises NullPointerException, which the catch turns into
			// a BusinessException.
			m = obj.getClass().getMethod(method, new Class[]{freeParam.getClass()});						
			m.invoke(obj, new Object[]{freeParam});			
		} catch (Exception err) {
			log.error("freeInvokeMethod反射异常。", err);
			throw new BusinessException("freeInvokeMethod反射异常。");
		}		
	}
	
	/**
	 * 用反射实现获取方法执行结果的方法调用
	 * 
	 * @param obj				受调用的类
	 * @param method			需调用的方法
	 * @param freeParam			方法的参数
	 * @return Object			方法调用的结果
	 * @throws BusinessException
	 */
	public static Object getFreeInvokeResult(Object obj,String method,Object freeParam) throws BusinessException
	{
		Method m = null;
		Object objResult = null;
		try {
			// A null argument selects a public no-argument method; otherwise the lookup works as
			// in freeInvokeMethod. A void method yields null.
			if(freeParam == null)
			{
				m = obj.getClass().getMethod(method, null);
				objResult = m.invoke(obj, null);
			}
			else
			{
				m = obj.getClass().getMethod(method, new Class[]{freeParam.getClass()});						
				objResult = m.invoke(obj, new Object[]{freeParam});
			}
		} catch (Exception err) {
			log.error("getFreeInvokeResult反射异常。", err);
			throw new BusinessException("getFreeInvokeResult反射异常。");
		}	
		return objResult;
	}
	
	
	/**
	 * 执行SQL语句
	 * 
	 * @param sql		SQL语句
	 * @return int		SQL语句执行后被影响的行数
	 * @throws BusinessException
	 */
	public static int executeSQL(String sql) throws BusinessException
	{
		Connection conn			= null;
		Statement st 			= null;
		int executeFlag			= 0;
			
		try 
		{ 
			conn = DAOFactory.getInstance().getConnection(); 			
			st = conn.createStatement();	
			log.debug(sql);
			// Zero affected rows throws a RuntimeException, which passes straight out because only
			// SQLException is caught; the finally block still closes the connection.
			executeFlag = st.executeUpdate(sql); 		
						
			//如果被更新的记录行数为0
			if(executeFlag < 1)
				throw new RuntimeException("executeSQL执行异常，被更新的记录为0。");			
			
		} catch (SQLException err) {
			log.error("executeSQL执行异常：\n" + err.getMessage(), err);
			throw new BusinessException("executeSQL执行异常：\n" + err.getMessage());
		}
		
		finally
		{
			DBHelper.closeConnection(conn,st,null);
		}	
		return executeFlag;
	}
	
	/**
	 * 执行SQL语句
	 * 
	 * @param sql		SQL语句
	 * @param msg		返回信息
	 * @throws BusinessException
	 */
	public static void executeSQL(String sql,String msg) throws BusinessException
	{
		Connection conn			= null;
		Statement st 			= null;
		int executeFlag			= 0;
		try 
		{ 
			conn = DAOFactory.getInstance().getConnection(); 			
			st = conn.createStatement();		
			log.debug(sql);
			// Here zero affected rows throws a BusinessException carrying the caller's msg; only a
			// SQLException is replaced by the generic message.
			executeFlag = st.executeUpdate(sql); 		
			//如果被更新的记录行数为0
			if(executeFlag < 1)
				throw new BusinessException(msg, null);			
			
		} catch (SQLException err) {
			log.error("executeSQL执行异常：\n" + err.getMessage(), err);
			throw new BusinessException(
					"executeSQL执行异常：\n" + err.getMessage());
		}
		
		finally
		{
			DBHelper.closeConnection(conn,st,null);
		}		
	}
	/**
	 * 通过传入与被扣减金额，计算除扣减金额后的剩余值
	 * 与金额相关的计算请使用BigDecimal处理，尾数会被直接截断的。
	 * @param debitMJAmount 借方目标金额
	 * @param creditAmount 被扣减的金额
	 * @return double
	 * @throws BusinessException
	 */
	public static double getDifference(double debitMJAmount,double creditAmount) throws BusinessException
	{
		double totalCreditMJAmount = 0;
		try {
			BigDecimal loBigDecimal1 = new BigDecimal(debitMJAmount);
			BigDecimal loBigDecimal2 = new BigDecimal(creditAmount);
			
			// new BigDecimal(double) keeps the exact binary value; the difference is turned back
			// into a double and rounded to two decimals with HALF_EVEN, e.g. 10.0 - 3.333 gives
			// 6.67. Under a locale whose decimal separator is not '.', parseDouble fails and a
			// BusinessException is thrown.
			totalCreditMJAmount = Double.parseDouble(new DecimalFormat("0.00").format(loBigDecimal1.subtract(loBigDecimal2).doubleValue()));
			
		} catch (Exception e) {
			log.error("金额计算出错。\n" + e.getMessage(), e);
			throw new BusinessException("金额计算出错。\n" + e.getMessage(), null);
		} 
		
		return totalCreditMJAmount;
	}
	
	//获取Code字段对应的Name字段
	public static String code2name(String code){
		// Fields containing "D_ATTR" get "_NAME" appended ("D_ATTR1" gives "D_ATTR1_NAME"); all
		// others have every "CODE" replaced by "NAME" ("BAL_MODE_CODE" gives "BAL_MODE_NAME"). A
		// null code throws NullPointerException.
		String name = "";
		//扩展自定义名称字段名称规则与其它不一致
		if(code.indexOf("D_ATTR")>-1){
			name = code + "_NAME";
		} else {
			name = code.replaceAll("CODE", "NAME");
		}
		return name;
	}
	
	//获取Code字段对应的Name字段(一组)
	public static String[] code2name(String[] codes){
		String[] names = new String[codes.length];
		for (int i = 0; i < codes.length; i++) {
			// Output is in step with the input: names[i] is the name field for codes[i].
			names[i] = code2name(codes[i]);
		}
		return names;
	}
	
	//获取Code字段对应的Name字段(一组)
	private static String[] elementFields = new String[]{
		"FUND_CODE","PAYTYPE_CODE","ORIGIN_CODE","PAYOUT_CODE","MANAGE_CODE","BAL_MODE_CODE","SENDDOC_TYPE_CODE"
		,"SENDDOC_CODE","INCEPTDOC_CODE","OUTLAY_CODE","B_ACC_CODE","D_ATTR1","D_ATTR2","D_ATTR3","D_ATTR4","D_ATTR5","CO_CODE","ORG_CODE","PROJECT_CODE","PROJECT_TYPE_CODE"
	};
	public static String[] code2name(String[] codes,boolean filterElement){
		String[] names = new String[codes.length];
		for (int i = 0; i < codes.length; i++) {
			// The test is a substring search in the comma-joined elementFields, so a fragment such
			// as "FUND" also passes; codes that fail it leave names[i] null.
			if (!filterElement || Tool.array2string(elementFields, ",").indexOf(codes[i])>=0)
				names[i] = code2name(codes[i]);
		}
		return names;
	}
	
	//将一个数组整理成分隔的字符串(有delimiter)
	public static String array2string(String[] arrIn, String delimiter){
		StringBuffer strbufOut = new StringBuffer();
		for(String code:arrIn)
			strbufOut.append(delimiter).append(code);
		// The delimiter goes before each element and the first one is then cut off. An empty array
		// with a non-empty delimiter makes substring throw StringIndexOutOfBoundsException.
		return strbufOut.substring(delimiter.length());
	}
	//将一个数组整理成分隔的字符串(有delimiter)且不做空操作
	public static String array2string(String[] arrIn, String delimiter,boolean isdel){
		StringBuffer strbufOut = new StringBuffer();
		// Elements are appended only when isdel is true and the element's text is not "null" in
		// any case, so null entries are skipped; with isdel false the result is "".
		for(int i=0;i<arrIn.length;i++)
			if(isdel && !new StringBuffer().append(arrIn[i]).append("").toString().equalsIgnoreCase("null"))
				strbufOut.append(delimiter).append(arrIn[i]);
		return strbufOut.length() == 0 ? "" : strbufOut.substring(delimiter.length());
	}
	
	/**
	 * 通用SQL语句上取某字段指定级长度前缀SQL代码
	 * @param codeFieldName
	 * @param level
	 * @return
	 */
	public static String field2level(String codeFieldName,String level,boolean retainCodeName){
		StringBuffer outSql = new StringBuffer("SUBSTR(");
		outSql.append(codeFieldName).append(",1,");
		// With level lengths "2-2-3" and level "2", FUND_CODE gives SUBSTR(FUND_CODE,1,4), and
		// with retainCodeName adds " AS FUND_CODE"; a non-numeric level throws
		// NumberFormatException.
		outSql.append(getFieldLevelLength(codeFieldName, Integer.parseInt(level))).append(")");
		if (retainCodeName) outSql.append(" AS ").append(codeFieldName);
		return outSql.toString();
	}
	
	/**
	 * 返回一个基础数据编码字段的级次控制参数ID
	 * @param codeFieldName = {"FUND_CODE","PAYTYPE_CODE","ORIGIN_CODE","PAYOUT_CODE","MANAGE_CODE","BAL_MODE_CODE","SENDDOC_TYPE_CODE"
			,"SENDDOC_CODE","INCEPTDOC_CODE","OUTLAY_CODE","B_ACC_CODE","D_ATTR1","D_ATTR2","D_ATTR3","D_ATTR4","D_ATTR5"}
	 * @return
	 */
	public static String getFieldLevelOption(String codeFieldName){
		String optionId = "";
		// Each pair maps a code field to the option id holding its level lengths;
		// PROJECT_TYPE_CODE has no entry here although elementFields lists it.
		String[][] mapList = {
				{"FUND_CODE","OPT_CP_FUND_LEVEL"}
				,{"PAYTYPE_CODE","OPT_CP_PAYTYPE_LEVEL"}
				,{"ORIGIN_CODE","OPT_CP_ORIGIN_LEVEL"}
				,{"PAYOUT_CODE","OPT_CP_PAYOUT_LEVEL"}
				,{"MANAGE_CODE","OPT_CP_MANAGE_LEVEL"}
				,{"BAL_MODE_CODE","OPT_CP_BALMODE_LEVEL"}
				,{"SENDDOC_TYPE_CODE","OPT_CP_SENDDOCTYPE_LEVEL"}
				,{"SENDDOC_CODE","OPT_CP_SENDDOC_LEVEL"}
				,{"INCEPTDOC_CODE","OPT_CP_INCEPTDOC_LEVEL"}
				,{"OUTLAY_CODE","OPT_CP_OUTLAYTYPE_LEVEL"}
				,{"B_ACC_CODE","OPT_BACC_LEVEL"}
				,{"D_ATTR1","OPT_CP_EXTEND01_LEVEL"}
				,{"D_ATTR2","OPT_CP_EXTEND02_LEVEL"}
				,{"D_ATTR3","OPT_CP_EXTEND03_LEVEL"}
				,{"D_ATTR4","OPT_CP_EXTEND04_LEVEL"}
				,{"D_ATTR5","OPT_CP_EXTEND05_LEVEL"}
				,{"ORG_CODE","OPT_ORG_LEVEL"}
				,{"CO_CODE","OPT_CO_CODE"}
				,{"PROJECT_CODE","OPT_PD_PROJECT_LEVEL"}
				};
		int mapSize = mapList.length;
		for (int i = 0; i < mapSize; i++) {
			// The match ignores case and the first hit wins; an unknown field returns "".
			if (mapList[i][0].equalsIgnoreCase(codeFieldName)){
				optionId = mapList[i][1];
				break;
			}
				
		}
		return optionId;
	}
	/**
	 * 返回一个基础数据编码字段指定级次的长度
	 * @param fieldName
	 * @param level
	 * @return
	 */
	public static int getFieldLevelLength(String fieldName,int level){
		// The option value lists the length of each level joined by '-', e.g. "2-2-3" for levels
		// of 2, 2 and 3 characters.
		String[] arrOption = GeneralFunc.getOption(getFieldLevelOption(fieldName)).split("-");
		int tempLevel = 0;
		// A level above the number of defined levels is capped: with "2-2-3", level 5 sums all
		// three to 7, level 2 gives 4 and level 0 gives 0.
		if (level>arrOption.length)	tempLevel=arrOption.length;
		else	tempLevel = level;
		
		int tempStart = 0;
		for (int i = 0; i < tempLevel; i++) {
			tempStart = tempStart + Integer.parseInt(arrOption[i]);
		}
		return tempStart;
	}
	
	/**
	 * 返回引用基础数据编码字段的名称字段Sql语句
	 * @param fieldName
	 * @param ND
	 * @param TABLE
	 * @return
	 */
	private static String[][] elementFieldCode2NameSql={
		{"FUND_CODE","@<select FUND_NAME from MA_CP_FUND where ND=@YEAR and FUND_CODE=@TABLE.FUND_CODE@>"}
		,{"PAYTYPE_CODE","@<select PAYTYPE_NAME from MA_CP_PAYTYPE where ND=@YEAR and PAYTYPE_CODE=@TABLE.PAYTYPE_CODE@>"}
		,{"ORIGIN_CODE","@<select ORIGIN_NAME from MA_CP_ORIGIN where ND=@YEAR and ORIGIN_CODE=@TABLE.ORIGIN_CODE@>"}
		,{"PAYOUT_CODE","@<select PAYOUT_NAME from MA_CP_PAYOUT where ND=@YEAR and PAYOUT_CODE=@TABLE.PAYOUT_CODE@>"}
		,{"MANAGE_CODE","@<select MANAGE_NAME from MA_CP_MANAGE where ND=@YEAR and MANAGE_CODE=@TABLE.MANAGE_CODE@>"}
		,{"BAL_MODE_CODE","@<select BAL_MODE_NAME from MA_CP_BAL_MODE where ND=@YEAR and BAL_MODE_CODE=@TABLE.BAL_MODE_CODE@>"}
		,{"SENDDOC_TYPE_CODE","@<select SENDDOC_TYPE_NAME from MA_CP_SENDDOC_TYPE where ND=@YEAR and SENDDOC_TYPE_CODE=@TABLE.SENDDOC_TYPE_CODE@>"}
		,{"SENDDOC_CODE","@<select SENDDOC_NAME from MA_CP_SENDDOC where ND=@YEAR and SENDDOC_CODE=@TABLE.SENDDOC_CODE@>"}
		,{"INCEPTDOC_CODE","@<select INCEPTDOC_NAME from MA_CP_INCEPTDOC where ND=@YEAR and INCEPTDOC_CODE=@TABLE.INCEPTDOC_CODE@>"}
		,{"OUTLAY_CODE","@<select OUTLAY_NAME from MA_OUTLAYTYPE where ND=@YEAR and OUTLAY_CODE=@TABLE.OUTLAY_CODE@>"}
		,{"B_ACC_CODE","@<select B_ACC_NAME from MA_BACC where ND=@YEAR and B_ACC_CODE=@TABLE.B_ACC_CODE@>"}
		,{"D_ATTR1","@<select EXTEND_NAME from MA_CP_EXTEND where ND=@YEAR and EXTEND_CODE=@TABLE.D_ATTR1 and EXTEND_TYPE='01'@>"}
		,{"D_ATTR2","@<select EXTEND_NAME from MA_CP_EXTEND where ND=@YEAR and EXTEND_CODE=@TABLE.D_ATTR2 and EXTEND_TYPE='02'@>"}
		,{"D_ATTR3","@<select EXTEND_NAME from MA_CP_EXTEND where ND=@YEAR and EXTEND_CODE=@TABLE.D_ATTR3 and EXTEND_TYPE='03'@>"}
		,{"D_ATTR4","@<select EXTEND_NAME from MA_CP_EXTEND where ND=@YEAR and EXTEND_CODE=@TABLE.D_ATTR4 and EXTEND_TYPE='04'@>"}
		,{"D_ATTR5","@<select EXTEND_NAME from MA_CP_EXTEND where ND=@YEAR and EXTEND_CODE=@TABLE.D_ATTR5 and EXTEND_TYPE='05'@>"}
		,{"CO_CODE","@<select CO_NAME from MA_COMPANY where ND=@YEAR and CO_CODE=@TABLE.CO_CODE@>"}
		,{"ORG_CODE","@<select ORG_NAME from V_CP_ORG where ND=@YEAR and ORG_CODE=@TABLE.ORG_CODE@>"}
		,{"PROJECT_CODE","@<select PD_PROJECT_NAME from V_CP_PROJECT where PD_YEAR=@YEAR AND PD_PROJECT_CODE=@TABLE.PROJECT_CODE@>"}
		,{"PROJECT_TYPE_CODE","@<select PROJECT_TYPE_NAME from MA_PROJECT_TYPE where ND=@YEAR and PROJECT_TYPE_CODE=@TABLE.PROJECT_TYPE_CODE@>"}
	};
	
	public static String code2nameSql(String fieldName,String ND,String TABLE,String leftStr,String rightStr){
		String sql = fieldName;
		int i = elementFieldCode2NameSql.length;
		for (int j = 0; j < i; j++) {
			if (elementFieldCode2NameSql[j][0].equalsIgnoreCase(fieldName)){
				sql = elementFieldCode2NameSql[j][1];
				break;
			}
		}
		// With ND "Y", TABLE "T", leftStr "(" and rightStr ") FUND_NAME", FUND_CODE gives "(select
		// FUND_NAME from MA_CP_FUND where ND=Y and FUND_CODE=T.FUND_CODE) FUND_NAME". replaceAll
		// treats '$' and '\' in the replacement strings specially, so the values must not contain
		// them.
		return sql.replaceAll("@<", leftStr).replaceAll("@YEAR", ND).replaceAll("@TABLE", TABLE).replaceAll("@>", rightStr);
	}
	
	
	/**
	 * 返回一组基础数据编码字段的名称字段Sql语句
	 * @param codeFieldNames
	 * @param ND
	 * @param TABLE
	 * @return
	 */
	public static String[] code2nameSql(String[] codeFieldNames,String ND,String TABLE,boolean ifRetainCodeName){
		String[] outSql = new String[codeFieldNames.length];
		// With ifRetainCodeName each entry is a parenthesised subquery aliased as its name field
		// from code2name; without it the bare subquery comes back with no alias.
		for (int j = 0; j < codeFieldNames.length; j++) {
			if (ifRetainCodeName)
				outSql[j] = code2nameSql(codeFieldNames[j], ND, TABLE, "(", ") " + code2name(codeFieldNames[j]));
			else
				outSql[j] = code2nameSql(codeFieldNames[j], ND, TABLE, "", "");
		}
		return outSql;
	}
	
	/**
	 * 返回一组基础数据编码字段的名称字段Sql语句(含编码字段筛选方法)
	 * @param codeFieldNames
	 * @param ND
	 * @param TABLE
	 * @return
	 */
	public static String[] code2nameSql(String[] codeFieldNames,String ND,String TABLE,boolean ifRetainCodeName,boolean filterElement){
		String[] outSql = new String[codeFieldNames.length];
		for (int j = 0; j < codeFieldNames.length; j++) {
			// The same substring filter as code2name; fields that fail it leave outSql[j] null, so
			// callers must skip null entries.
			if (!filterElement || Tool.array2string(elementFields, ",").indexOf(codeFieldNames[j])>=0)
				if (ifRetainCodeName)
					outSql[j] = code2nameSql(codeFieldNames[j], ND, TABLE, "(", ") " + code2name(codeFieldNames[j]));
				else
					outSql[j] = code2nameSql(codeFieldNames[j], ND, TABLE, "", "");
		}
		return outSql;
	}
	
	/**
	 * 通过传入金额，计算金额的和
	 * 与金额相关的计算请使用BigDecimal处理，尾数会被直接截断的。
	 * @param creditAmount 加数
	 * @param debitMJAmount 另一个加数
	 * @return double
	 * @throws BusinessException
	 */
	public static double getSum(double debitMJAmount,double creditAmount) throws BusinessException
	{
		double totalCreditMJAmount = 0;
		try {
			BigDecimal loBigDecimal1 = new BigDecimal(debitMJAmount);
			BigDecimal loBigDecimal2 = new BigDecimal(creditAmount);
			
			// Works like getDifference with addition: both doubles become exact BigDecimals, and
			// the sum is rounded to two decimals with HALF_EVEN, e.g. 1.005 + 2.0 comes out near
			// 3.0 or 3.01 depending on 1.005's binary value.
			totalCreditMJAmount = Double.parseDouble(new DecimalFormat("0.00").format(loBigDecimal1.add(loBigDecimal2).doubleValue()));
			
		} catch (Exception e) {
			log.error("金额计算出错。\n" + e.getMessage(), e);
			throw new BusinessException("金额计算出错。\n" + e.getMessage(), null);
		} 
		
		return totalCreditMJAmount;
	}
	
	/**
	 * 将两个金额比较，能处理经度精确运算。<br>
	 * @param s1
	 * @param s2
	 * @return 如果 s1 - s2 等于0，返回0；<br>
	 * 如果s1 - s2小于0，返回负数 ；<br>
	 * 如果s1 - s2大于0 返回正数。
	 */
	public static int getCompare(double s1,double s2) throws BusinessException{
		int compare = 0;
		try {
			// The exact binary values are compared, so 0.1 + 0.2 against 0.3 is not 0; compareTo
			// ignores scale, so 1.0 against 1.00 gives 0. Only the sign of the result is
			// meaningful.
			compare = new BigDecimal(s1).compareTo(new BigDecimal(s2));
		} catch (Exception e) {
			log.error("金额计算出错。\n" + e.getMessage(), e);
			throw new BusinessException("金额计算出错。\n" + e.getMessage(), null);
		}
		return compare;
	}
	
	public static Integer executeSQLsByIbatis(OracleDao oracleDao,final List paraList,final List opTypeList,final List sqlidList) {
		// Every statement queued in the callback runs as one batch through the Spring iBATIS
		// template, and the batch result is handed back as an Integer.
		Object executeRetValue = oracleDao.getSqlMapClientTemplate().execute(new SqlMapClientCallback() {
			public Object doInSqlMapClient(SqlMapExecutor executor)throws SQLException {
				// startBatch must come before any insert, update or delete so they are queued
				// instead of run one by one; executeBatch below sends them.
				executor.startBatch();
				Object para1 = null;
				List paraList2 = null;
				Map paraList1 = null;
				String sqlid = null;
				String opType = null;
				// The three lists are parallel: entry i of sqlidList and opTypeList applies to
				// entry i of paraList, so both must be at least as long as paraList.
				for (int i = 0; i < paraList.size(); i++) {
					para1 = paraList.get(i);
					sqlid = (String)sqlidList.get(i);
					opType = (String)opTypeList.get(i);
					// A List entry runs the same statement once per Map it holds; a Map entry runs
					// once; any other entry type, or an opType other than insert, update or delete
					// (ignoring case), queues nothing.
					if (para1  instanceof List){
						paraList2 = (List)para1;
						for (int j = 0; j < paraList2.size(); j++) {
							if (opType.equalsIgnoreCase("insert"))
								executor.insert(sqlid, (Map)paraList2.get(j));
							else if (opType.equalsIgnoreCase("update"))
								executor.update(sqlid, (Map)paraList2.get(j));
							else if (opType.equalsIgnoreCase("delete"))
								executor.delete(sqlid, (Map)paraList2.get(j));
						}
					} else if (para1  instanceof Map){
						paraList1 = (Map)para1;
						if (opType.equalsIgnoreCase("insert"))
							executor.insert(sqlid, paraList1);
						else if (opType.equalsIgnoreCase("update"))
							executor.update(sqlid, paraList1);
						else if (opType.equalsIgnoreCase("delete"))
							executor.delete(sqlid, paraList1);
					}
				}
				// The count comes from the batch executor; the value it reports for batched
				// statements depends on the driver.
				return new Integer(executor.executeBatch());
			}
		});
		return (Integer) executeRetValue;	
	}
	
	/**
	 * 为PreparedStatement设置参数
	 * 
	 * @param ps
	 *            PreparedStatement
	 * @param parameter
	 *            参数
	 */
	public static void setStatementParameters(PreparedStatement ps, Object[] parameter) throws SQLException  {
		// JDBC parameter indexes start at 1, so array slot i binds to placeholder i+1.
		for (int i=0; i<parameter.length; i++){
			Object param = parameter[i];
			// A null is bound with setNull as CHAR; java.sql.Date and Timestamp get their own
			// setters, and anything else is left to setObject's type mapping.
			if (null == param){
				ps.setNull(i+1, java.sql.Types.CHAR);
			} else if (param instanceof java.sql.Date) {
				ps.setDate(i + 1, (java.sql.Date) param);
			} else if (param instanceof java.sql.Timestamp){
				ps.setTimestamp(i+1, (java.sql.Timestamp)param);
			} else {
				ps.setObject(i+1, param);
			}
		}
	}
}
