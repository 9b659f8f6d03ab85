/*
 * Stand-in for the absent platform's StoredProcedure, written from the callers in src/main/java.
 * The database is H2, where each of the product's procedures is a Java alias
 * (CREATE ALIAS NAME AS $$ ... $$). Callers pass the arguments as a Map keyed by parameter name,
 * so the parameter names are read from the alias's source (INFORMATION_SCHEMA.ROUTINES.
 * ROUTINE_DEFINITION; H2's INFORMATION_SCHEMA.PARAMETERS only knows P1, P2, ...), a leading
 * java.sql.Connection parameter is skipped, and CALL NAME(?, ...) is run with the values in
 * that order (a missing key gives null; a key is matched exactly, else ignoring case).
 * The returned Map is a copy of the arguments plus the procedure's return value under "RESULT"
 * (absent for a void procedure).
 */
package com.gartetia.gp.access;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;

public class StoredProcedure {

	public static final String RESULT = "RESULT";

	public StoredProcedure() {
	}

	/** Runs the procedure on the caller's connection, which stays open. */
	public Map excuteSP(Connection conn, String name, Map params) throws BusinessException {
		return excuteSP(conn, name, params, false);
	}

	/**
	 * closeConnection: whether to release the connection when done. The one caller
	 * (cp/CpIncomeImpAction) passes false and closes it itself; the 3-argument form, whose
	 * callers reuse or close the connection themselves (sh/ys/BiImportPub calls it in a loop on
	 * one connection), behaves as false.
	 */
	public Map excuteSP(Connection conn, String name, Map params, boolean closeConnection)
			throws BusinessException {
		try {
			return call(conn, name, params);
		} finally {
			if (closeConnection) {
				DBHelper.closeConnection(conn);
			}
		}
	}

	/** Runs the procedure on a connection of its own and gives its return value as text. */
	public String excuteSPWithResult(String name, Map params) throws BusinessException {
		Map out = excuteSP(DAOFactory.getInstance().getConnection(), name, params, true);
		Object result = out.get(RESULT);
		return result == null ? null : result.toString();
	}

	private Map call(Connection conn, String name, Map params) throws BusinessException {
		Map args = params == null ? new HashMap() : params;
		Map out = new HashMap(args);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String[] routine = readRoutine(conn, name);
			List paramNames = parameterNames(routine[1], name);
			StringBuffer sql = new StringBuffer("CALL ").append(routine[0]).append("(");
			for (int i = 0; i < paramNames.size(); i++) {
				sql.append(i == 0 ? "?" : ", ?");
			}
			sql.append(")");
			ps = conn.prepareStatement(sql.toString());
			for (int i = 0; i < paramNames.size(); i++) {
				ps.setObject(i + 1, argument(args, (String) paramNames.get(i)));
			}
			boolean hasResult = ps.execute();
			if (hasResult && !"PROCEDURE".equalsIgnoreCase(routine[2])) {
				rs = ps.getResultSet();
				if (rs.next()) {
					out.put(RESULT, rs.getObject(1));
				}
			}
			return out;
		} catch (SQLException e) {
			// the procedure's own message, without the database's "; SQL statement: CALL ..." ending
			String message = e instanceof org.h2.jdbc.JdbcException ? ((org.h2.jdbc.JdbcException) e).getOriginalMessage()
					: e.getMessage();
			throw new BusinessException(message, e);
		} finally {
			DBHelper.closeConnection(null, ps, rs);
		}
	}

	/** {quoted name, Java source, ROUTINE_TYPE} of the alias; name may be SCHEMA.NAME. */
	private String[] readRoutine(Connection conn, String name) throws SQLException, BusinessException {
		if (name == null || name.trim().length() == 0) {
			throw new BusinessException("stored procedure name is empty");
		}
		String routineName = name.trim();
		String schema = null;
		int dot = routineName.lastIndexOf('.');
		if (dot > 0) {
			schema = routineName.substring(0, dot);
			routineName = routineName.substring(dot + 1);
		}
		String sql = "SELECT ROUTINE_SCHEMA, ROUTINE_NAME, ROUTINE_DEFINITION, ROUTINE_TYPE"
				+ " FROM INFORMATION_SCHEMA.ROUTINES WHERE UPPER(ROUTINE_NAME) = UPPER(?)"
				+ " AND UPPER(ROUTINE_SCHEMA) = UPPER(" + (schema == null ? "CURRENT_SCHEMA" : "?") + ")";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, routineName);
			if (schema != null) {
				ps.setString(2, schema);
			}
			rs = ps.executeQuery();
			if (!rs.next()) {
				throw new BusinessException("stored procedure " + name + " does not exist");
			}
			String quoted = "\"" + rs.getString(1) + "\".\"" + rs.getString(2) + "\"";
			return new String[] { quoted, rs.getString(3), rs.getString(4) };
		} finally {
			DBHelper.closeConnection(null, ps, rs);
		}
	}

	/** Names of the Java method's parameters, without a leading Connection. */
	static List parameterNames(String source, String name) throws BusinessException {
		if (source == null || source.trim().length() == 0) {
			throw new BusinessException("stored procedure " + name
					+ " has no source to read its parameter names from (CREATE ALIAS ... AS $$ ... $$)");
		}
		String code = source.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("//[^\\n]*", " ");
		int codeMark = code.indexOf("@CODE");
		if (codeMark >= 0) {
			code = code.substring(codeMark + "@CODE".length());
		}
		int open = code.indexOf('(');
		if (open < 0) {
			throw new BusinessException("cannot read the parameters of stored procedure " + name);
		}
		List declarations = new ArrayList();
		StringBuffer current = new StringBuffer();
		int depth = 0;
		int i = open + 1;
		for (; i < code.length(); i++) {
			char c = code.charAt(i);
			if (c == ')' && depth == 0) {
				break;
			}
			if (c == '<' || c == '(') {
				depth++;
			} else if (c == '>' || c == ')') {
				depth--;
			}
			if (c == ',' && depth == 0) {
				declarations.add(current.toString().trim());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		if (i >= code.length()) {
			throw new BusinessException("cannot read the parameters of stored procedure " + name);
		}
		if (current.toString().trim().length() > 0) {
			declarations.add(current.toString().trim());
		}
		List names = new ArrayList();
		for (int k = 0; k < declarations.size(); k++) {
			String declaration = (String) declarations.get(k);
			String[] words = declaration.split("\\s+");
			String type = words.length > 1 ? words[words.length - 2] : "";
			if (k == 0 && (type.equals("Connection") || type.equals("java.sql.Connection"))) {
				continue;
			}
			names.add(words[words.length - 1].replace("[]", ""));
		}
		return names;
	}

	private static Object argument(Map args, String paramName) {
		if (args.containsKey(paramName)) {
			return args.get(paramName);
		}
		for (Iterator it = args.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (entry.getKey() != null && paramName.equalsIgnoreCase(entry.getKey().toString())) {
				return entry.getValue();
			}
		}
		return null;
	}
}
