/*
 * Holds the element metadata table in memory. The constructor reads every row of
 * MA_CP_ELEMENT_CONFIG once and stores one property object per element code. The getters then
 * answer from that map and never go back to the database. A query failure is logged and thrown as
 * a RuntimeException from the constructor, so no instance exists without its loaded map.
 */
package com.gartetia.gk.config;

import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DBHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DefaultControlElementsMeta implements ControlElementsMeta {
  private final static Logger logger = Logger.getLogger(DefaultControlElementsMeta.class);
  /**
   * Maps each element code to its ControlElementMetaProperty. It is filled only during
   * construction, and a later row with the same code replaces an earlier one.
   */
  private Map elementsMeta = new HashMap();
  public DefaultControlElementsMeta(DataSource ds) {
    Delta delta = queryElementsConfig(ds);
    constructElementsMeta(delta);
  }

  private void constructElementsMeta(Delta delta) {
    for (Iterator it = delta.iterator(); it.hasNext(); ) {
      TableData row = (TableData) it.next();

      String elementCode = row.getFieldValue("ELEMENT_CODE");
      String levelId = row.getFieldValue("LEVEL_ID");
      String refTabName = row.getFieldValue("REF_TAB_NAME");
      String refTabCodeField = row.getFieldValue("REF_TAB_FIELD_CODE");
      String refTabNameField = row.getFieldValue("REF_TAB_FIELD_NAME");

      elementsMeta.put(elementCode, new ControlElementMetaProperty(elementCode,
          levelId, refTabName, refTabCodeField, refTabNameField));
    }
  }

  private Delta queryElementsConfig(DataSource ds){
    Connection con = null;
    Object[] values = null;
    String sql = "select * from MA_CP_ELEMENT_CONFIG";
    try {
      con = ds.getConnection();
      // No bind values are needed, so the null array stands for an unparameterised query.
      Delta delta = DBHelper.queryToDelta(con, sql, values);
      return delta;
    } catch (SQLException ex) {
      logger.error("queryElementsConfig(DataSource) - Error ocurred when query from MA_CP_ELEMENT_COFIG",
                   ex);
      throw new RuntimeException(ex.toString());
    } finally {
      // The connection is closed whether the query succeeded or failed. The returned Delta is
      // iterated after this point, so its rows are already in memory.
      DBHelper.closeConnection(con);
    }
  }

  /**
   * 取的要素代码对应的参照信息对象
   * @param elementCode 要素代码
   * @return 参照对象的模型名
   */
  public String getRefTable(String elementCode) {
    // This getter and the three below all read the same map built at construction.
    ControlElementMetaProperty row = (ControlElementMetaProperty) elementsMeta.
        get(elementCode);
    return row.getRefTableName();
  }

  /**
   * 取的要素代码对应的参照信息对象编码字段
   * @param elementCode 要素代码
   * @return 参照对象编码字段
   */
  public String getRefCodeField(String elementCode) {
    ControlElementMetaProperty row = (ControlElementMetaProperty) elementsMeta.
        get(elementCode);
    return row.getRefCodeField();
  }

  /**
   * 取的要素代码对应的参照信息对象名称字段
   * @param elementCode 要素代码
   * @return 参照对象名称字段
   */
  public String getRefNameField(String elementCode) {
    ControlElementMetaProperty row = (ControlElementMetaProperty) elementsMeta.
        get(elementCode);
    return row.getRefNameField();
  }

  /**
   * 该要素是否启用系统选项控制
   * @param elementCode 要素代码
   * @return 要素启用控制的系统选项代码
   */
  public String getOptionCode(String elementCode) {
    ControlElementMetaProperty row = (ControlElementMetaProperty) elementsMeta.
        get(elementCode);
    return row.getOptionCode();
  }
}
