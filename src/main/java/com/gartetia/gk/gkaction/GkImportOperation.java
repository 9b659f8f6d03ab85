/*
 * Runs a stored procedure by name with a parameter map on a connection from DAOFactory. It
 * rethrows a failure as a BusinessException with a prefixed message.
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.access.StoredProcedure;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;

import java.sql.Connection;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>Description:调用存储过程 </p>
 */

public class GkImportOperation {
	private static final Logger logger = Logger
	.getLogger(GkImportOperation.class); 
		

	protected void processData(String sql, Map params)
			throws BusinessException {
		Connection con = null;
		try {
			StoredProcedure sp = new StoredProcedure();
			con = DAOFactory.getInstance().getConnection();
			sp.excuteSP(con, sql, params);

		} catch (BusinessException ex) {
			logger.debug("执行存储过程出错:" + ex.getMessage());
			throw new BusinessException("执行存储过程出错:" + ex.getMessage(), null);
		} finally {
			// Runs on success and on failure, so each call releases the connection it opened.
			DBHelper.closeConnection(con);

		}

	}
}
