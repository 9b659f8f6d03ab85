/*
 * Runs a named stored procedure with a parameter map, on a connection from the DAO factory, and
 * releases that connection afterwards.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.access.StoredProcedure;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;

import java.sql.Connection;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 存储过程工具
 * 
 */

public class GKStoredProcedureWrapper {

	private final static Logger logger = Logger.getLogger(GKStoredProcedureWrapper.class);

	public GKStoredProcedureWrapper() {
	}

	/**
	 * 执行存储过程
	 * 
	 * @param storeName
	 *            存储过程名。
	 * @param params
	 *            参数的MAP
	 * @throws BusinessException
	 */
	public void processData(String storeName, Map params) throws BusinessException {
		Connection connection = null;
		try {
			StoredProcedure pro = new StoredProcedure();
			DAOFactory df = DAOFactory.getInstance();
			connection = df.getConnection();
			pro.excuteSP(connection, storeName, params);

		} catch (BusinessException e) {
			logger.debug("执行存储过程出错:" + e.getMessage());
			// The failure is logged at debug level and rethrown as a new BusinessException
			// carrying only the message.
			throw new BusinessException(e.getMessage(), null);
		} finally {
			// Reached on both success and failure, so the connection is closed either way.
			DBHelper.closeConnection(connection);
		}

	}

}
