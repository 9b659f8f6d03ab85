/*
 * Stand-in for the absent platform's QueryReportWithConn, written from the callers in
 * src/main/java (implemented by sh/ys/BIImport): a report query run on the caller's connection.
 */
package com.gartetia.gp.access;

import java.sql.Connection;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;

public interface QueryReportWithConn {

	Delta getReportData(Connection conn, TableData params) throws BusinessException;
}
