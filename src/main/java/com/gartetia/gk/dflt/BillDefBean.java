/*
 * Static helpers that read a user's default bill-element settings and return them as XML.
 * billDefToString finds the active default entry for the user, bill type and use type, and checks
 * the task creation date against that entry's start and end dates. If the date fits, it appends
 * the stored default value code and name for every element code configured for the bill type and
 * year, as field elements inside a root element. When no entry exists or the date falls outside
 * its range, it instead returns a root element holding SQL text followed by ;defaultId. Each query
 * helper takes its own connection from DAOFactory and closes it before returning.
 */
package com.gartetia.gk.dflt;

import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class BillDefBean {
	private static Logger logger = Logger.getLogger(BillDefBean.class);

	public BillDefBean() {
		super();
	}

	/**
	 * 返回单据要素配置信息
	 * 
	 * @param String
	 *            userId用户ID
	 * @param String
	 *            billTypeCode单据类型
	 * @param String
	 *            useTypeCode单据要素使用类型
	 * @param String
	 *            createDate任务创建日期
	 * @param String
	 *            nd年度
	 * @return String 要素配置信息
	 */
	public static String billDefToString(String userId, String billTypeCode,
			String useTypeCode, String createDate, String nd)
			throws RuntimeException {
		String strSQL = "Select DEFAULT_ID From MA_CP_BILL_DEF Where user_id = ? And "
				+ "bill_type_code = ? And use_type_code = ? And is_used = '1'";

		// queryOneRow returns an empty map when nothing matches, so a missing entry shows up as a
		// null DEFAULT_ID below; keys are the column names as the driver reports them.
		Map row = queryOneRow(strSQL, new Object[] { userId, billTypeCode,
				useTypeCode });

		String defaultId = (String) row.get("DEFAULT_ID");
		StringBuffer ret = new StringBuffer();
		ret.append("<root>");
		if (defaultId == null) {// 如果没有相应的值,则插入缺省的提取语句
			ret
					.append("Select DEFAULT_ID as defaultId From MA_CP_BILL_DEF "
							+ "Where user_id = ? And bill_type_code = ? And use_type_code = '001' And "
							+ "is_used = '1';defaultId\r\n</root>");
			return ret.toString();
		}
		strSQL = "Select start_date,end_date From MA_CP_BILL_DEF Where DEFAULT_ID = ?";
		row = queryOneRow(strSQL, new Object[] { defaultId });
		// The first ten characters are taken as the YYYY-MM-DD text that the next query passes to
		// to_date, so both dates must be non-null and at least that long.
		String st = ((String) row.get("START_DATE")).substring(0, 10);
		String ed = ((String) row.get("END_DATE")).substring(0, 10);

		strSQL = "Select default_id From MA_CP_BILL_DEF Where DEFAULT_ID = ? "
				+ "And (to_date(?, 'YYYY-MM-DD') " + "Between "
				+ "to_date(?, 'YYYY-MM-DD') "
				+ "And to_date(?, 'YYYY-MM-DD'))";

		// BETWEEN is inclusive, so a creation date equal to either end date still returns the
		// entry's id.
		row = queryOneRow(strSQL, new Object[] { defaultId, createDate, st, ed });

		String strDefaultId = (String) row.get("DEFAULT_ID");
		if ((strDefaultId == null)) {// 不在定义的时间范围内
			ret
					.append("Select default_id From MA_CP_BILL_DEF "
							+ "Where DEFAULT_ID = ? And (to_date(?, 'YYYY-MM-DD') "
							+ "Between to_date(?, 'YYYY-MM-DD') "
							+ "And to_date(?, 'YYYY-MM-DD'));defaultId\r\n</root>");
			return ret.toString();
		}

		// An empty code list splits to one empty string, so queryElementVal then runs once with an
		// empty element code.
		String[] codeArray = queryElementCode(billTypeCode, nd).split(
				",");
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<root>");
		for (int i = 0; i < codeArray.length; i++) {
			sbXml.append(queryElementVal(strDefaultId, codeArray[i]));
		}
		sbXml.append("</root>");

		return sbXml.toString();

	}

	/**
	 * 根据缺省配置ID和要素代码查询要素值
	 * 
	 * @param String
	 *            defaultId
	 * @param String
	 *            elementCode
	 * @return String
	 */
	public static String queryElementVal(String defaultId, String elementCode)
			throws RuntimeException {
		String strSQL = "Select ELEMENT_CODE,DEFAULT_VAL_CODE,DEFAULT_VAL_NAME "
				+ "From MA_CP_BILL_DEF_VAL Where DEFAULT_ID = ? And ELEMENT_CODE = ?";
		Delta df = null;
		Connection cn = DAOFactory.getInstance().getConnection();
		try {
			String[] value = { defaultId, elementCode };
			// The connection is closed in finally before the Delta is converted, so the conversion
			// does not hold it.
			df = DBHelper.queryToDelta(cn, strSQL, value);
		} finally {
			DBHelper.closeConnection(cn);
		}
		// 将delta格式转换成字符串格式
		return DeltaToFieldStr(df);
	}

	/**
	 * 将delta格式的数据转换成字符串格式的要素配置值
	 * 
	 * @param Delta
	 *            df
	 * @return String
	 */
	private static String DeltaToFieldStr(Delta df) {
		TableData td;
		Connection cn = DAOFactory.getInstance().getConnection();
		String strValue;
		StringBuffer ret = new StringBuffer();
		try {
			// Each record becomes one self-closing field element ending in CRLF, e.g. ELEMENT_CODE
			// A, DEFAULT_VAL_CODE 01 and DEFAULT_VAL_NAME x<y produce <field ELEMENT_CODE='A'
			// DEFAULT_VAL_CODE='01' DEFAULT_VAL_NAME='x&lt;y' />.
			for (Iterator ll = df.iterator(); ll.hasNext();) {
				td = (TableData) ll.next();
				// Values are placed in single-quoted attributes with XML special characters
				// escaped.
				strValue = (String) td.getField("ELEMENT_CODE");
				ret
						.append(new StringBuffer().append("<field ELEMENT_CODE='")
								.append(escapeXml(strValue)).append("'  ").toString());
				strValue = (String) td.getField("DEFAULT_VAL_CODE");
				ret.append("DEFAULT_VAL_CODE='").append(escapeXml(strValue)).append("'").toString();
				strValue = (String) td.getField("DEFAULT_VAL_NAME");

				ret.append(new StringBuffer().append(" DEFAULT_VAL_NAME='")
						.append(escapeXml(strValue)).append("'").toString());
				ret.append(" />\r\n");
			}
		} catch (RuntimeException ie) {
			logger.error(new StringBuffer().append(
					"MA_CP_BILL_ELEMENT_VAL")
					.append(ie).toString());
			throw ie;
		} finally {
			// close connection
			DBHelper.closeConnection(cn);
		}

		return ret.toString();

	}

	private static String escapeXml(String s) {
		if (s == null) {
			// A null value is returned as is, and StringBuffer.append then writes the four letters
			// null into the attribute.
			return s;
		}
		// Ampersands are replaced first so the entities added by the later replacements are not
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}

	/**
	 * 查询单据类型缺省要素代码序列
	 * 
	 * @param String
	 *            billTypeCode:单据类型代码
	 * @param String
	 *            nd:年度
	 * @return String 缺省要素代码序列
	 */
	public static String queryElementCode(String billTypeCode, String nd)
			throws RuntimeException {
		String sql = "select ELEMENT_CODE "
				+ "from MA_CP_BILL_ELEMENT a "
				+ "where a.BILL_TYPE_CODE=? and a.ND=? And a.is_include='1'";
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		Connection cn = DAOFactory.getInstance().getConnection();
		StringBuffer ret = new StringBuffer();

		try {
			pstmt = cn.prepareStatement(sql);
			pstmt.setString(1, billTypeCode);
			pstmt.setString(2, nd);
			rs = pstmt.executeQuery();
			int i = 0;
			while (rs.next()) {
				// The comma goes before every value but the first, so rows A, B and C give A,B,C
				// and no rows give an empty string.
				if (i > 0) {
					ret.append(",");
				}
				ret.append(rs.getString("ELEMENT_CODE"));
				i++;
			}
			rs.close();
			pstmt.close();
		} catch (SQLException ie) {
			logger.error(new StringBuffer()
					.append("MA_CP_BILL_ELEMENT").append(ie)
					.toString());
			// SQL errors are logged and rethrown unchecked, so callers see only RuntimeException.
			throw new RuntimeException(ie.toString());
		} finally {
			// close connection
			DBHelper.closeConnection(cn, pstmt, null);
		}
		return ret.toString();
	}

	/**
	 * 查询一条数据
	 * 
	 * @param strSQL
	 * @param params
	 * @return
	 */
	public static Map queryOneRow(String strSQL, Object[] params) {
		Connection conn = DAOFactory.getInstance().getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(strSQL);
			if (null != params && params.length > 0) {
				setStatementParameters(pstmt, params);
			}
			rs = pstmt.executeQuery();
			// Only the first result row is read; every column value is fetched with getString, so
			// numbers and dates arrive as their string forms.
			if (rs.next()) {
				Map row = new HashMap();
				ResultSetMetaData rsdm = rs.getMetaData();
				int cnum = rsdm.getColumnCount();
				String cn = "";
				for (int i = 1; i <= cnum; i++) {
					cn = rsdm.getColumnName(i);
					row.put(cn, rs.getString(i));
				}
				return row;
			} else {
				return new HashMap();
			}
		} catch (SQLException e) {
			logger.error(strSQL, e);
			throw new RuntimeException(e);
		} finally {
			DBHelper.closeConnection(conn, pstmt, rs);
		}
	}

	/**
	 * 查询多条数据
	 * 
	 * @param strSQL
	 * @param params
	 * @return
	 */
	public static Map queryRows(String strSQL, Object[] params) {
		Connection conn = DAOFactory.getInstance().getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int i = 0;
		try {
			pstmt = conn.prepareStatement(strSQL);
			if (null != params && params.length > 0) {
				setStatementParameters(pstmt, params);
			}
			rs = pstmt.executeQuery();
			Map rows = new HashMap();
			while (rs.next()) {
				Map row = new HashMap();
				ResultSetMetaData rsdm = rs.getMetaData();
				int cnum = rsdm.getColumnCount();
				String cn = "";
				for (int j = 1; j <= cnum; j++) {
					cn = rsdm.getColumnName(j);
					row.put(cn, rs.getString(j));
				}
				// Rows are keyed by their zero-based position as a string, 0, 1, 2 and so on; the
				// HashMap keeps no order, so callers look rows up by these keys.
				rows.put(String.valueOf(i), row);
				i++;
			}
			if (i != 0) {
				return rows;
			} else {
				return new HashMap();
			}
		} catch (SQLException e) {
			logger.error(strSQL, e);
			throw new RuntimeException(e);
		} finally {
			DBHelper.closeConnection(conn, pstmt, rs);
		}
	}

	private static void setStatementParameters(PreparedStatement pstmt,
			Object[] params) throws SQLException {
		Object temp = null;
		for (int i = 0; i < params.length; i++) {
			temp = params[i];
			if (null == temp) {
				// A null parameter is bound as SQL NULL with type CHAR; parameter positions are
				// one-based, hence i + 1.
				pstmt.setNull(i + 1, Types.CHAR);
			} else {
				// Every non-null parameter is cast to String; if it contains a double quote, only
				// the text between the first and second quote is bound, e.g. the text x"abc"y
				// splits into x, abc and y and binds abc.
				if (((String) temp).indexOf("\"") > -1) {
					pstmt.setString(i + 1,((String) temp).split("\"")[1]);
				} else {
					pstmt.setObject(i + 1, temp);
				}
			}
		}
	}
}
