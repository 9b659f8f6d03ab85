/*
 * Writes a flag value into one column of a configured table, keyed by a configured key column,
 * through the given DataSource. setDecFlg marks a single row whose key comes from the first record
 * of the table named tableNameHasData inside the "data" request parameter. cancelDecFlg sets the
 * flag column for every id in the comma-separated "billid" parameter. Both methods throw
 * BusinessException, with the SQL in the message, when the updated row count differs from what
 * they expect.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.pub.Pub;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.Row;
import com.gartetia.gp.pub.RowDelta;
import com.gartetia.gp.util.StringTools;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

/**
 * 为核销记录表设置核销标志信息
 */
public class GKDecFlgSetter implements DecFlgSetter {
	private String tableName;
	private String keyField;
	private String decFieldValue;
	private String tableNameHasData;
	private String decFlgField;
	private DataSource ds;

	public GKDecFlgSetter(String tableName, String keyField,
			String decFieldValue, String tableNameHasData, String decFlgField,
			DataSource ds) {
		this.tableName = tableName;
		this.keyField = keyField;
		this.decFieldValue = decFieldValue;
		this.tableNameHasData = tableNameHasData;
		this.decFlgField = decFlgField;
		this.ds = ds;
	}

	/**
	 * This constructor leaves tableNameHasData null, and only prepareParams, called from
	 * setDecFlg, reads that field.
	 */
	public GKDecFlgSetter(String tableName, String keyField,
			String decFieldValue, String decFlgField, DataSource ds) {
		this.tableName = tableName;
		this.keyField = keyField;
		this.decFieldValue = decFieldValue;
		this.decFlgField = decFlgField;
		this.ds = ds;
	}

	public void setDecFlg(HttpServletRequest request) throws BusinessException {
		String sql = constructUpdateSql();
		String[] paraArray = prepareParams(request);
		// Exactly one row must change. Zero rows, or several rows sharing the key, both raise an
		// error.
		if (DBHelper.executeUpdate(ds, sql, paraArray) != 1) {
			throw new BusinessException("设置核销标识出现错误:" + sql);
		}
	}

	/**
	 * 取消核销标识，将核销标识字段设置为decFieldValue
	 * @see com.gartetia.gk.core.DecFlgSetter#cancelDecFlg(javax.servlet.http.HttpServletRequest)
	 */
	public void cancelDecFlg(HttpServletRequest request)
			throws BusinessException {
		String idStr = request.getParameter("billid");
		List idList = StringTools.split(idStr, ",");
		// The first bound value fills the "set flag=?" placeholder, and the values
		// Pub.getInSqlFull adds for the in clause follow it.
		ArrayList pm = new ArrayList();
		pm.add(decFieldValue);
		String inSqlFull = Pub.getInSqlFull(idStr, pm);

		String sql = constructCancelSql(inSqlFull);
		// The updated count must equal the number of ids, so "1,2,3" has to update three rows.
		if (DBHelper.executeUpdate(ds, sql, pm.toArray()) != idList.size()) {
			throw new BusinessException("取消核销标识出现错误:" + sql);
		}
	}

	private String constructCancelSql(String inSql) {
		StringBuffer buf = new StringBuffer();
		buf.append("update ");
		buf.append(tableName);
		buf.append(" set ");
		buf.append(this.decFlgField);
		buf.append("=?");
		buf.append(" where ");
		buf.append(this.keyField);
		buf.append(" in ( ");
		buf.append(inSql);
		buf.append(")");
		return buf.toString();
	}

	private String constructUpdateSql() {
		StringBuffer buf = new StringBuffer();
		buf.append(" update ");
		buf.append(tableName);
		buf.append(" set ");
		buf.append(this.decFlgField);
		// The flag value is written into the SQL as a quoted literal, and only the key is bound.
		// For example, with table T, flag F, value V and key K the result is " update T set F='V'
		// where K= ?".
		buf.append("='");
		buf.append(this.decFieldValue);
		buf.append("'");
		buf.append(" where ");
		buf.append(this.keyField);
		buf.append("= ?");
		return buf.toString();
	}

	private String[] prepareParams(HttpServletRequest request) {
		String data = request.getParameter("data");
		RowDelta rd = new RowDelta(data);
		TableData td = rd.getRowTableData(tableNameHasData);
		// Only the first record of that table is read, and its new DEC_BILL_ID value becomes the
		// single key parameter.
		Row row = (Row) td.getRecords().get(0);
		String billId = row.getNewString("DEC_BILL_ID");
		String[] result = new String[1];
		result[0] = billId;
		return result;
	}
}
