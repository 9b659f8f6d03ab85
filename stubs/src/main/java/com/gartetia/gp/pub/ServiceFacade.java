/*
 * Stand-in for the absent platform's ServiceFacade (bean "serviceFacade"), written from the
 * callers in src/main/java. Saves the client's grid data (RowDelta) or one record (TableData)
 * into the tables of a component registered in AS_COMPO, in one transaction: "*" fields and the
 * component's empty number field (AS_COMPO.NO_FIELD) are numbered, a new master record without a
 * PROCESS_INST_ID gets a workflow draft, and the answer is
 * <message><info success="true"/><result><T rowid="1"><F>v</F>...</T></result></message>.
 * Workflow calls are handed on to the workflow stand-in (WorkflowService).
 */
package com.gartetia.gp.pub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.access.WorkflowService;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.meta.MetaManager;
import com.gartetia.gp.util.XMLTools;

public class ServiceFacade {

	private WorkflowService workflowService;

	public void setWorkflowService(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	private WorkflowService workflow() {
		return workflowService != null ? workflowService : (WorkflowService) ApplusContext.getBean("workflowService");
	}

	public String saveWithThrow(String rowDeltaXml, String isdigest, HttpServletRequest request)
			throws BusinessException {
		return save(rowDeltaXml, isdigest, request);
	}

	public String save(String rowDeltaXml, String isdigest, HttpServletRequest request) throws BusinessException {
		RowDelta delta = new RowDelta(rowDeltaXml);
		String compoId = delta.getCompoId();
		if (compoId == null || compoId.length() == 0) {
			compoId = (String) request.getAttribute("componame");
		}
		if (compoId == null || compoId.length() == 0) {
			compoId = request.getParameter("componame");
		}
		return saveDelta(delta, compoId, SessionUtils.getAttribute(request, "svUserID"));
	}

	/** Saves one <entity> record into the component's master table; action is "insert". */
	public String save(String tableDataXml, String action, String compoId, String userId) throws BusinessException {
		TableData record = new TableData(XMLTools.stringToDocument(tableDataXml).getDocumentElement());
		return saveDelta(new RowDelta(action, compoId, record), compoId, userId);
	}

	private String saveDelta(final RowDelta delta, final String compoId, final String userId)
			throws BusinessException {
		final Map compo = compoRow(compoId);
		Object result = transaction().execute(new TransactionCallback() {
			public Object doInTransaction(TransactionStatus status) {
				try {
					return saveTables(delta, compoId, compo, userId);
				} catch (BusinessException e) {
					status.setRollbackOnly();
					return e;
				}
			}
		});
		if (result instanceof BusinessException) {
			throw (BusinessException) result;
		}
		return (String) result;
	}

	private String saveTables(RowDelta delta, String compoId, Map compo, String userId) throws BusinessException {
		String masterTable = (String) compo.get("MASTER_TAB_ID");
		String noField = (String) compo.get("NO_FIELD");
		Map masterNumbers = new HashMap();
		StringBuffer result = new StringBuffer("<message><info success=\"true\"/><result>");
		for (Iterator metas = delta.getTableMetas().iterator(); metas.hasNext();) {
			RowTableMeta meta = (RowTableMeta) metas.next();
			String table = meta.tableName.toUpperCase();
			boolean isMaster = masterTable == null ? masterNumbers.isEmpty() : table.equalsIgnoreCase(masterTable);
			Map types = columnTypes(table);
			List keys = MetaManager.getKeyColumns(table);
			String noAutoNum = "," + (meta.noAutoNumFields == null ? "" : meta.noAutoNumFields.toUpperCase()) + ",";
			List records = delta.getRowTableData(meta.tableName).getRecords();
			for (Iterator it = records.iterator(); it.hasNext();) {
				Row row = (Row) it.next();
				Map values = columnValues(row.getNewValues(), types);
				if (row.getAction() == "insert") {
					for (Iterator fields = new ArrayList(values.keySet()).iterator(); fields.hasNext();) {
						String field = (String) fields.next();
						if ("*".equals(values.get(field)) && noAutoNum.indexOf("," + field + ",") < 0) {
							values.put(field, number(compoId, field, isMaster, records.size(), masterNumbers));
						}
					}
					for (Iterator key = keys.iterator(); key.hasNext();) {
						String field = (String) key.next();
						if (values.get(field) == null) {
							values.put(field, number(compoId, field, isMaster, records.size(), masterNumbers));
						}
					}
					if (isMaster && noField != null && types.containsKey(noField) && values.get(noField) == null) {
						values.put(noField, new NumTool().getNo(compoId, noField, null));
					}
					if (types.containsKey("PROCESS_INST_ID") && (values.get("PROCESS_INST_ID") == null
							|| "*".equals(values.get("PROCESS_INST_ID")))) {
						Object draft = masterNumbers.get("PROCESS_INST_ID");
						if (isMaster || draft == null) {
							String title = compo.get("TITLE_FIELD") == null ? null
									: (String) values.get(compo.get("TITLE_FIELD"));
							draft = createDraft(compoId, title, table, userId);
							if (isMaster && records.size() == 1) {
								masterNumbers.put("PROCESS_INST_ID", draft);
							}
						}
						values.put("PROCESS_INST_ID", draft);
					}
					insert(table, values, types);
				} else if (row.getAction() == "delete") {
					delete(table, keyValues(row, keys));
				} else {
					Map where = keyValues(row, keys);
					values.keySet().removeAll(where.keySet());
					update(table, values, types, where);
					values.putAll(where);
				}
				if (row.getAction() != "delete") {
					appendRecord(result, table, row.getRowId(), values);
				}
			}
		}
		return result.append("</result></message>").toString();
	}

	private Object number(String compoId, String field, boolean isMaster, int masterRecords, Map masterNumbers) {
		if (!isMaster && masterNumbers.containsKey(field)) {
			return masterNumbers.get(field);
		}
		String no = new NumTool().getNo(compoId, field, null);
		if (isMaster && masterRecords == 1) {
			masterNumbers.put(field, no);
		}
		return no;
	}

	private static void appendRecord(StringBuffer result, String table, String rowId, Map values) {
		result.append('<').append(table).append(" rowid=\"").append(TableData.escape(rowId == null ? "" : rowId))
				.append("\">");
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			result.append('<').append(entry.getKey()).append('>');
			result.append(TableData.escape(entry.getValue() == null ? "" : entry.getValue().toString()));
			result.append("</").append(entry.getKey()).append('>');
		}
		result.append("</").append(table).append('>');
	}

	/** The record's values of the table's own columns; "" is null, numbers lose thousands separators. */
	private static Map columnValues(Map given, Map types) {
		Map values = new LinkedHashMap();
		for (Iterator it = given.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String field = ((String) entry.getKey()).toUpperCase();
			Integer type = (Integer) types.get(field);
			if (type == null) {
				continue;
			}
			String value = (String) entry.getValue();
			if (value != null && isNumeric(type.intValue())) {
				value = value.replaceAll(",", "").trim();
			}
			values.put(field, value == null || value.length() == 0 ? null : value);
		}
		return values;
	}

	private static boolean isNumeric(int type) {
		return type == Types.NUMERIC || type == Types.DECIMAL || type == Types.INTEGER || type == Types.BIGINT
				|| type == Types.DOUBLE || type == Types.SMALLINT || type == Types.FLOAT || type == Types.REAL;
	}

	private static Map keyValues(Row row, List keys) throws BusinessException {
		if (keys.isEmpty()) {
			throw new BusinessException("no primary key to save this record by");
		}
		Map where = new LinkedHashMap();
		for (Iterator it = keys.iterator(); it.hasNext();) {
			String key = (String) it.next();
			String value = row.getOldString(key);
			if (value == null || value.length() == 0) {
				value = row.getNewString(key);
			}
			where.put(key, value);
		}
		return where;
	}

	private static Map columnTypes(String table) throws BusinessException {
		Connection conn = DAOFactory.getInstance().getConnection();
		ResultSet rs = null;
		try {
			Map types = new LinkedHashMap();
			rs = conn.getMetaData().getColumns(null, null, table, null);
			while (rs.next()) {
				types.put(rs.getString("COLUMN_NAME").toUpperCase(), Integer.valueOf(rs.getInt("DATA_TYPE")));
			}
			if (types.isEmpty()) {
				throw new BusinessException("table " + table + " does not exist");
			}
			return types;
		} catch (SQLException e) {
			throw new BusinessException(e.getMessage(), e);
		} finally {
			DBHelper.closeConnection(conn, null, rs);
		}
	}

	private static void insert(String table, Map values, Map types) throws BusinessException {
		StringBuffer columns = new StringBuffer();
		StringBuffer marks = new StringBuffer();
		for (Iterator it = values.keySet().iterator(); it.hasNext();) {
			columns.append(columns.length() == 0 ? "" : ", ").append(it.next());
			marks.append(marks.length() == 0 ? "?" : ", ?");
		}
		execute("insert into " + table + " (" + columns + ") values (" + marks + ")", values.values(), 1);
	}

	private static void update(String table, Map values, Map types, Map where) throws BusinessException {
		if (values.isEmpty()) {
			return;
		}
		StringBuffer sql = new StringBuffer("update ").append(table).append(" set ");
		List params = new ArrayList();
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			sql.append(params.isEmpty() ? "" : ", ").append(entry.getKey()).append(" = ?");
			params.add(entry.getValue());
		}
		appendWhere(sql, where, params);
		execute(sql.toString(), params, 1);
	}

	private static void delete(String table, Map where) throws BusinessException {
		StringBuffer sql = new StringBuffer("delete from ").append(table);
		List params = new ArrayList();
		appendWhere(sql, where, params);
		execute(sql.toString(), params, 1);
	}

	private static void appendWhere(StringBuffer sql, Map where, List params) {
		sql.append(" where ");
		for (Iterator it = where.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			sql.append(entry.getKey()).append(" = ?").append(it.hasNext() ? " and " : "");
			params.add(entry.getValue());
		}
	}

	private static void execute(String sql, java.util.Collection params, int expected) throws BusinessException {
		Connection conn = DAOFactory.getInstance().getConnection();
		try {
			int count = DBHelper.executeUpdate(conn, sql, params.toArray());
			if (count != expected) {
				throw new BusinessException("the record was changed or removed by another user; please reload it");
			}
		} catch (SQLException e) {
			throw new BusinessException(e.getMessage(), e);
		} finally {
			DBHelper.closeConnection(conn);
		}
	}

	private static Map compoRow(String compoId) throws BusinessException {
		Map compo = DBHelper.queryOneRow(DAOFactory.getDataSource(),
				"select MASTER_TAB_ID, NO_FIELD, TITLE_FIELD, DEFAULT_WF_TEMPLATE from AS_COMPO where COMPO_ID = ?",
				new Object[] { compoId });
		if (compo == null) {
			throw new BusinessException("component " + compoId + " is not registered in AS_COMPO");
		}
		return compo;
	}

	private static TransactionTemplate transaction() {
		return new TransactionTemplate((PlatformTransactionManager) ApplusContext.getBean("transactionManager"));
	}

	/** The first record of the table whose fields equal the given values, or null. */
	public TableData getEntity(String table, Map fieldEqualsValue, boolean lock) {
		StringBuffer sql = new StringBuffer("select * from ").append(table);
		List params = new ArrayList();
		if (!fieldEqualsValue.isEmpty()) {
			appendWhere(sql, fieldEqualsValue, params);
		}
		List rows = DBHelper.queryToDelta(DAOFactory.getDataSource(), sql.toString(), params.toArray());
		return rows.isEmpty() ? null : (TableData) rows.get(0);
	}

	public String createDraft(String compoId, String titleValue, String masterTable, String userId)
			throws BusinessException {
		return workflow().createDraft(compoId, titleValue, masterTable, userId);
	}

	/** Deletes a draft and the master records saved under it. */
	public void deleteDraft(String compoId, String instanceId) throws BusinessException {
		String masterTable = (String) compoRow(compoId).get("MASTER_TAB_ID");
		workflow().deleteDraft(compoId, instanceId);
		if (masterTable != null) {
			DBHelper.executeUpdate(DAOFactory.getDataSource(),
					"delete from " + masterTable + " where PROCESS_INST_ID = ?", new Object[] { instanceId });
		}
	}

	public String commit(String dataXml, String compoId, String userId, String wfDataXml) throws BusinessException {
		return workflow().commit(dataXml, compoId, userId, wfDataXml);
	}

	public String commitSimply(String instanceId, String templateId, String compoId, String userId,
			String wfDataXml, String bizDataXml) throws BusinessException {
		return workflow().commitSimply(instanceId, templateId, compoId, userId,
				wfDataXml == null ? null : DataTools.parseData(wfDataXml),
				bizDataXml == null ? null : DataTools.parseData(bizDataXml));
	}

	public String wfNewCommit(String dataXml, String compoId, String userId, String wfDataXml)
			throws BusinessException {
		return workflow().wfNewCommit(dataXml, compoId, userId, wfDataXml);
	}

	public String rework(String instanceId, String userId, String comment, String bnDataXml)
			throws BusinessException {
		return workflow().rework(instanceId, userId, comment, bnDataXml);
	}

	public String untreadSimply(String instanceId, String userId, String comment, String bnDataXml)
			throws BusinessException {
		return workflow().untreadSimply(instanceId, userId, comment, bnDataXml);
	}
}
