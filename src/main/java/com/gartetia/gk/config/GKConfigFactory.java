/*
 * Builds a GKConfig for a period and bill type by querying MA_CP_BILL_ELEMENT on every call, with
 * no caching. Each call borrows a connection from the injected data source and closes it before
 * the rows are wrapped.
 */
package com.gartetia.gk.config;

import com.gartetia.gp.Delta;
import com.gartetia.gp.pub.DBHelper;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * <p>Description: 根据报表期间和报表种类, 获取单据配置</p>
 */

public class GKConfigFactory {
    private final static Logger logger = Logger.getLogger(GKConfigFactory.class);
    private DataSource ds = null;

    public GKConfigFactory(DataSource ds) {
        this.ds = ds;
    }

    /**
     *
     * @param nd String 截止期间
     * @param billTypeCode String 报表种类代码
     * @return GKConfig, 没有配置时为null
     */
    public GKConfig getGKConfig(String nd, String billTypeCode) {
        String sql = "select * from MA_CP_BILL_ELEMENT a where a.BILL_TYPE_CODE=? and a.ND=? ";
        Delta delta = null;
        Connection con = null;
        Object[] vals = null;
        try {
            con = ds.getConnection();
            // The values follow the placeholder order, BILL_TYPE_CODE first and then ND, even
            // though the method takes nd first.
            vals = new Object[]{billTypeCode, nd}
            ;
            delta = DBHelper.queryToDelta(con, sql, vals);
        } catch (SQLException ex) {
            logger.error("getGKConfig(String, String) - Error ocurred when query from ma_cp_bill_element which ND is " +
                         nd + " and BILL_TYPE_CODE is " + billTypeCode, ex);
            // The SQLException is logged with both keys and then thrown again as an unchecked
            // exception.
            throw new RuntimeException(ex.toString());
        } finally {
            DBHelper.closeConnection(con);
        }
        // No rows means no configuration. This is reported as null rather than as an empty config,
        // and CustomPage tests for it.
        if (delta.isEmpty()) {
            return null;
        } else {
            return new DefaultGKConfig(delta);
        }
    }
}
