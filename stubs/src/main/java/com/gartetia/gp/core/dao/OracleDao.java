/*
 * Stand-in for the absent platform's OracleDao (Spring bean "baseDao"), written from the callers
 * in src/main/java: runs iBatis statements by id through Spring's SqlMapClientTemplate (the
 * SqlMapClient is set on the bean). Callers handle SQLException as iBatis' own SqlMapExecutor
 * throws it, so a database error that Spring wrapped is handed back as its SQLException.
 */
package com.gartetia.gp.core.dao;

import java.sql.SQLException;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class OracleDao extends SqlMapClientDaoSupport {

	public int update(String statementId, Object param) throws SQLException {
		try {
			return getSqlMapClientTemplate().update(statementId, param);
		} catch (DataAccessException e) {
			throw unwrap(e);
		}
	}

	public int delete(String statementId, Object param) throws SQLException {
		try {
			return getSqlMapClientTemplate().delete(statementId, param);
		} catch (DataAccessException e) {
			throw unwrap(e);
		}
	}

	public List queryForList(String statementId, Object param) throws SQLException {
		try {
			return getSqlMapClientTemplate().queryForList(statementId, param);
		} catch (DataAccessException e) {
			throw unwrap(e);
		}
	}

	public Object queryForObject(String statementId, Object param) throws SQLException {
		try {
			return getSqlMapClientTemplate().queryForObject(statementId, param);
		} catch (DataAccessException e) {
			throw unwrap(e);
		}
	}

	private static SQLException unwrap(DataAccessException e) {
		if (e.getCause() instanceof SQLException) {
			return (SQLException) e.getCause();
		}
		throw e;
	}
}
