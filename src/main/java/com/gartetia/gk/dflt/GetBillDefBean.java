/*
 * Works out default values for a bill's elements and serves them by element key. billDefToMap
 * first reads column defaults for tableName, then looks up an enabled bill definition for the
 * user, bill type, use type and year. Only when one exists and sysDate lies within its start and
 * end dates are that definition's per-element values laid over the column defaults. Either way
 * toKongMap trims the result to the tracked element codes and the name keys that toName derives
 * from them. setDefaultMap stores that result for getDef, and each query opens and closes its own
 * connection through DAOFactory and DBHelper.
 */
package com.gartetia.gk.dflt;

import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class GetBillDefBean {
  private static Logger logger = Logger.getLogger(GetBillDefBean.class);
  private String userId;          //用户ID
  private String bTypeCode;       //单据类型
  private String uTypeCode;        //使用类型
  private String sysDate;          //当前日期
  private String nd;               //年度
  private String tableName;
  /**
   * Filled by billDefToMap and read by toKongMap and queryElementVal, so those two need
   * billDefToMap to have run first on this instance.
   */
  private ArrayList billElementCode; //所有要取的要素
  /**
   * Empty until setDefaultMap runs, so until then getDef returns "" for every code.
   */
  private Map defaultMap = new HashMap();  //存放默认值

  /**
   * sysDate is passed to to_date with the pattern YYYY-MM-DD, so it must use that format.
   */
  public GetBillDefBean(String userId,
                        String bTypeCode,
                        String uTypeCode,
                        String sysDate,
                        String nd,
                        String tableName) {
    this.userId = userId;
    this.bTypeCode = bTypeCode;
    this.uTypeCode = uTypeCode;
    this.sysDate = sysDate;
    this.nd = nd;
    this.tableName=tableName;
  }


  /**
   * 根据单据定义获取单据要素的默认值,转换成要素名与要素编码的Map。
   * 若没有启用的单据定义或当前日期不在定义的有效期内,则使用表字段的默认值。
   * @return  Map
   */
  public Map billDefToMap() throws RuntimeException {
    billElementCode = new ArrayList();
    billElementCode.add("PROJECT_CODE");
    billElementCode.add("FUND_CODE");
    billElementCode.add("ORIGIN_CODE");
    billElementCode.add("PAYTYPE_CODE");
    billElementCode.add("PAYOUT_CODE");
    billElementCode.add("MANAGE_CODE");
    billElementCode.add("INCEPTDOC_CODE");
    billElementCode.add("SENDDOC_TYPE_CODE");
    billElementCode.add("SENDDOC_CODE");
    billElementCode.add("ORG_CODE");
    billElementCode.add("CO_CODE");
    billElementCode.add("B_ACC_CODE");
    billElementCode.add("OUTLAY_CODE");
    billElementCode.add("PROJECT_TYPE_CODE");
    billElementCode.add("OPERATION_TYPE_CODE");
    billElementCode.add("BAL_MODE_CODE");
    billElementCode.add("D_ATTR1");
    billElementCode.add("D_ATTR2");
    billElementCode.add("D_ATTR3");
    billElementCode.add("D_ATTR4");
    billElementCode.add("D_ATTR5");
    billElementCode.add("BANK_CODE");
    billElementCode.add("SET_PAY_ACCCODE");
    billElementCode.add("SET_PAY_BANKACCCODE");
    billElementCode.add("SET_PAY_BANKNO");
    billElementCode.add("SET_PAY_BANKNODECODE");
    billElementCode.add("SET_PAY_CODE");
    billElementCode.add("SET_PAY_BANKCODE");
    billElementCode.add("SET_RECE_ACCCODE");
    billElementCode.add("SET_RECE_BANKACCCODE");
    billElementCode.add("SET_RECE_BANKNO");
    billElementCode.add("SET_RECE_BANKNODECODE");
    billElementCode.add("SET_RECE_CODE");
    billElementCode.add("SET_RECE_BANKCODE");
    billElementCode.add("PAY_CODE");
    billElementCode.add("PAY_ACCCODE");
    billElementCode.add("PAY_ACCNAME");
    billElementCode.add("PAY_BANKNODECODE");
    billElementCode.add("PAY_BANKNO");
    billElementCode.add("PAY_BANKNODENAME");
    billElementCode.add("PAY_BANKACCCODE");
    billElementCode.add("RECE_CODE");
    billElementCode.add("RECE_ACCCODE");
    billElementCode.add("RECE_ACCNAME");
    billElementCode.add("RECE_BANKNODECODE");
    billElementCode.add("RECE_BANKNO");
    billElementCode.add("RECE_BANKNODENAME");
    billElementCode.add("RECE_BANKACCCODE");
    StringBuffer sqlCol = new StringBuffer();
    // Reads the table's own column defaults for a fixed set of items; this list also holds name
    // columns and BI_TARGET_CODE, which toKongMap drops later unless they match a tracked key.
    sqlCol.append("Select Data_Item ELEMENT_CODE, Nvl(Dflt_Val,'') DEFAULT_VAL ");
    sqlCol.append("From As_Tab_Col ");
    sqlCol.append("where Data_Item In ");
    sqlCol.append("('BI_TARGET_CODE', 'PROJECT_CODE', 'PROJECT_NAME', 'FUND_CODE', ");
    sqlCol.append("'FUND_NAME', 'ORIGIN_CODE', 'ORIGIN_NAME',");
    sqlCol.append("'PAYTYPE_CODE', 'PAYTYPE_NAME', 'PAYOUT_CODE', 'PAYOUT_NAME', ");
    sqlCol.append("'MANAGE_CODE', 'MANAGE_NAME', 'INCEPTDOC_CODE',");
    sqlCol.append("'INCEPTDOC_NAME', 'SENDDOC_TYPE_CODE', 'SENDDOC_TYPE_NAME', ");
    sqlCol.append(
        "'SENDDOC_CODE', 'SENDDOC_NAME', 'ORG_CODE','ORG_NAME', 'CO_CODE', 'CO_NAME', ");
    sqlCol.append(
        "'B_ACC_CODE', 'B_ACC_NAME', 'OUTLAY_CODE', 'OUTLAY_NAME', 'PROJECT_TYPE_CODE', ");
    sqlCol.append(
        "'PROJECT_TYPE_NAME', 'D_ATTR1', 'D_ATTR1_NAME', 'D_ATTR2', 'D_ATTR2_NAME', ");
    sqlCol.append(
        "'D_ATTR3', 'D_ATTR3_NAME', 'D_ATTR4', 'D_ATTR4_NAME', 'D_ATTR5', 'D_ATTR5_NAME', ");
    sqlCol.append(
        "'OPERATION_TYPE_CODE', 'OPERATION_TYPE_NAME', 'BAL_MODE_CODE', 'BAL_MODE_NAME', ");
    sqlCol.append(
        "'BANK_CODE', 'BANK_NAME' ,'SET_PAY_ACCCODE' ,'SET_PAY_ACCNAME' ,");
    sqlCol.append(
        "'SET_PAY_BANKACCCODE' ,'SET_PAY_BANKNO' ,'SET_PAY_BANKNODECODE' ,");
    sqlCol.append(
        "'SET_PAY_BANKNODENAME' ,'SET_PAY_CODE' ,'SET_PAY_BANKCODE' ,");
    sqlCol.append(
        "'SET_RECE_ACCCODE' ,'SET_RECE_ACCNAME' ,'SET_RECE_BANKACCCODE' ,");
    sqlCol.append(
        "'SET_RECE_BANKNO' ,'SET_RECE_BANKNODECODE' ,'SET_RECE_BANKNODENAME' ,");
    sqlCol.append("'SET_RECE_CODE','SET_RECE_BANKCODE' , ");
    sqlCol.append(
        "'PAY_CODE', 'PAY_ACCCODE', 'PAY_ACCNAME', 'PAY_BANKNODECODE', ");
    sqlCol.append(
        "'PAY_BANKNO', 'PAY_BANKNODENAME', 'PAY_BANKACCCODE', ");
    sqlCol.append(
        "'RECE_CODE', 'RECE_ACCCODE', 'RECE_ACCNAME', 'RECE_BANKNODECODE', ");
    sqlCol.append(
        "'RECE_BANKNO', 'RECE_BANKNODENAME', 'RECE_BANKACCCODE')");
    sqlCol.append(" and tab_id=?");
    Object[]params = {tableName};
    
    Map ret = queryRows(sqlCol.toString(),params);
    Map mapID = convertToMap(ret);
    String sqlString = "Select DEFAULT_ID From MA_CP_BILL_DEF Where user_id = ? " +
        "And bill_type_code = ? And use_type_code = ? And nd=? And is_used = '1'" ;
    // queryOneRow returns an empty map when no row matches, so DEFAULT_ID is then null and the
    // table defaults are used.
    ret = queryOneRow(sqlString,new Object[]{userId,bTypeCode,uTypeCode,nd});
    String defaultId = (String) ret.get("DEFAULT_ID");
    if (defaultId == null)return toKongMap(mapID);
    sqlString = "Select start_date,end_date From MA_CP_BILL_DEF " +
        "Where DEFAULT_ID = ? And ND = ?";
    ret = queryOneRow(sqlString,new Object[]{defaultId,nd});
    //截取日期
    String strStartDate = ( (String) ret.get("START_DATE")).substring(0, 10);
    String strEndDate = ( (String) ret.get("END_DATE")).substring(0, 10);

    // This repeats the lookup by id and returns a row only when sysDate falls within the range.
    // BETWEEN includes both ends, so the first and last days count as valid.
    sqlString = "Select default_id From MA_CP_BILL_DEF " +
        "Where DEFAULT_ID = ? " +
        "And (to_date(?, 'YYYY-MM-DD') " +
        "Between to_date(?, 'YYYY-MM-DD') And to_date(?, 'YYYY-MM-DD'))" ;
    ret = queryOneRow(sqlString,new Object[]{defaultId,sysDate, strStartDate,strEndDate });
    defaultId = (String) ret.get("DEFAULT_ID");
    if (defaultId == null)return toKongMap(mapID);
    Map mapName = queryElementVal(defaultId, bTypeCode, nd);

    // Overlays the definition's values onto mapID, which holds the table defaults, so elements
    // without a definition value keep their column default.
    return convertToDefMap(mapName, mapID);

  }

  /**
   * Looks up the map stored by setDefaultMap. A missing key and a null value both come back as "".
   */
  public String getDef(String elementCode) {
    String dValCode = (String) defaultMap.get(elementCode);
    if (dValCode == null)
      dValCode = "";
    return dValCode;
  }

  public void setDefaultMap() {
    defaultMap = billDefToMap();
  }

  /**
   * Turns queryRows output into ELEMENT_CODE to DEFAULT_VAL pairs. It walks the keys "0" to
   * size-1, which queryRows assigns without gaps, and turns a null default into "".
   */
  public Map convertToMap(Map ret) {
    Map returnMap = new HashMap();
    Map row = null;
    String ret_element_code = null;
    String ret_def_val = null;
    int size = ret.size();

    for (int j = 0; j < size; j++) {
      row = (HashMap) ret.get(String.valueOf(j));
      ret_element_code = (String) row.get("ELEMENT_CODE");
      ret_def_val = (String) row.get("DEFAULT_VAL");
      if (ret_def_val == null)
        ret_def_val = "";
      returnMap.put(ret_element_code, ret_def_val);
    }
    return returnMap;
  }

  /**
   * Each row writes two entries: the code under ELEMENT_CODE and the name under the key from
   * toName, unless toName gives the code's own key (PAY_ACCCODE). The result is then cut down to
   * the tracked elements.
   */
  public Map convertToDefMap(Map ret, Map returnMap) {
    Map row = null;
    String ret_element_code = null;
    String ret_val_code = null;
    String ret_val_name = null;
    String code_to_name = null;
    int size = ret.size();
    for (int j = 0; j < size; j++) {
      // ret comes from queryElementVal, in the same row-number key form as queryRows.
      row = (HashMap) ret.get(String.valueOf(j));
      ret_element_code = (String) row.get("ELEMENT_CODE");
      code_to_name = toName(ret_element_code);
      ret_val_code = (String) row.get("DEFAULT_VAL_CODE");
      ret_val_name = (String) row.get("DEFAULT_VAL_NAME");
      // Overwrites the table default in the caller's map in place, and the value is stored even
      // when DEFAULT_VAL_CODE is null.
      returnMap.put(ret_element_code, ret_val_code);
      if (!code_to_name.equals(ret_element_code))
        returnMap.put(code_to_name, ret_val_name);
    }
    return toKongMap(returnMap);
  }

  /**
   * Builds a fresh map holding each tracked code and its toName key, with values copied from
   * returnMap. A key missing there is stored with a null value, and keys outside the tracked list
   * are dropped. For example, PROJECT_CODE yields the keys PROJECT_CODE and PROJECT_NAME.
   */
  public Map toKongMap(Map returnMap) {
    HashMap result = new HashMap();
    String elementCode = null;
    String code_to_name = null;
    int j;
    int size = billElementCode.size();
    for (j = 0; j < size; j++) {
      elementCode = (String) billElementCode.get(j);
      code_to_name = toName(elementCode);
      result.put(elementCode, returnMap.get(elementCode));
      result.put(code_to_name, returnMap.get(code_to_name));
    }
    return result;
  }

  /**
   * Derives the key under which an element's display name is stored. The branch order matters:
   * D_ATTR codes take a _NAME suffix, the listed SET_ codes replace CODE with NAME, other SET_PAY_
   * or SET_RECE_ codes take a _NAME suffix, and everything else replaces _CODE with _NAME.
   * indexOf(...) == 0 means the code starts with that prefix.
   */
  public String toName(String elementCode) {
    String elementName = null;
    if (elementCode.indexOf("D_ATTR") == 0) {
      elementName = elementCode + "_NAME";
    } else if (elementCode.equals("SET_PAY_ACCCODE")
               || elementCode.equals("SET_PAY_BANKNODECODE")
               || elementCode.equals("SET_RECE_ACCCODE")
               || elementCode.equals("SET_RECE_BANKNODECODE")
               || elementCode.equals("SET_PAY_CODE")
               || elementCode.equals("SET_RECE_CODE")
               || elementCode.equals("SET_PAY_BANKCODE")
               || elementCode.equals("SET_RECE_BANKCODE")) {
      // Examples: SET_PAY_ACCCODE becomes SET_PAY_ACCNAME and SET_RECE_CODE becomes SET_RECE_NAME.
      // Without this branch they would fall to the next one and get a _NAME suffix instead.
      elementName = elementCode.replaceAll("CODE", "NAME");
    } else if (elementCode.indexOf("SET_PAY_") == 0
               || elementCode.indexOf("SET_RECE_") == 0) {
      // Example: SET_PAY_BANKNO becomes SET_PAY_BANKNO_NAME.
      elementName = elementCode + "_NAME";
    } else {
      // Only an underscore directly before CODE matches: B_ACC_CODE becomes B_ACC_NAME, but
      // PAY_BANKNODECODE has no _CODE and comes back unchanged.
      elementName = elementCode.replaceAll("_CODE", "_NAME");
    }
    return elementName;
  }

  /**
   * Reads the definition's value code and name for each tracked element in one IN query, and
   * returns them keyed by row number as queryRows does.
   */
  public Map queryElementVal(String defId, String bType, String nd) throws
      RuntimeException {
    ArrayList sqlParameter = new ArrayList();
    StringBuffer sql1 = new StringBuffer();
    int size = billElementCode.size();
    for (int j = 0; j < size; j++) {
      // defId goes in position 0 to match the first placeholder, DEFAULT_ID = ?, and each element
      // code then sits at j+1. With three elements the parameters are [defId, e0, e1, e2] and the
      // IN list is "?,?,?".
      if (j == 0) {
        sqlParameter.add(j, defId);
      }
      sqlParameter.add(j + 1, (String) billElementCode.get(j));
      if (j > 0) {
        sql1.append(",?");
      }
      else {
        sql1.append("?");
      }

    }

    String sql = "Select ELEMENT_CODE,DEFAULT_VAL_CODE,DEFAULT_VAL_NAME From MA_CP_BILL_DEF_VAL b Where DEFAULT_ID = ? " +
        "and ELEMENT_CODE in(" +
        sql1.toString() +
        ")" ;

    Map ret = queryRows(sql,sqlParameter.toArray());
    return ret;
  }

  

  /**
   * Lists the element codes marked as included for a bill type and year. A SQLException is logged
   * and rethrown as a RuntimeException.
   */
  public ArrayList queryElementCode(String bType, String nd) throws
      RuntimeException {
    String elementCode = null;
    String str = "select ELEMENT_CODE from MA_CP_BILL_ELEMENT a where " +
        "a.BILL_TYPE_CODE=? and a.ND=? And a.is_include='1'";

    Connection conn = DAOFactory.getInstance().getConnection();
    PreparedStatement ptsm = null;
    ResultSet rs = null;

    ArrayList mapRec = new ArrayList();
    try {
        ptsm = conn.prepareStatement(str);
        ptsm.setString(1,bType);
        ptsm.setString(2,nd);
      rs = ptsm.executeQuery();

      while (rs.next()) {
        elementCode = rs.getString("ELEMENT_CODE");
        mapRec.add(elementCode);
      }

    }
    catch (SQLException ex) {
        logger.error("MA_CP_BILL_ELEMENT"+ex);
        throw new RuntimeException(ex.toString());
    } finally {
        DBHelper.closeConnection(conn,ptsm, null);
      }

    return mapRec;
  }


  /**
   * 查询一条记录
   * @param sql 查询的SQL语句
   * @param params 查询的参数
   * @return 一条记录
   */
  public Map queryOneRow(String sql, Object[] params){
      Connection conn = DAOFactory.getInstance().getConnection();
      PreparedStatement pstm = null;
      ResultSet rs    = null;
      try {
          pstm = conn.prepareStatement(sql);
          if(null != params && params.length > 0){
              setStatementParameters(pstm,params);
          }
          rs   = pstm.executeQuery();
          if(rs.next()){
              Map result = new HashMap();
              ResultSetMetaData meta = rs.getMetaData();
              int columnCount = meta.getColumnCount();
              for(int i = 1; i <= columnCount; ++i){
                  result.put(meta.getColumnName(i),rs.getString(i));
              }
              return result;
          }
          // No row yields an empty map rather than null, so a caller's get returns null instead of
          // failing.
          return new HashMap();
      } catch (SQLException e) {
          logger.error(sql,e);
          throw new RuntimeException(e);
      } finally{
          DBHelper.closeConnection(conn,pstm,rs);
      }
  }
  /**
   * 查询多条记录
   * @param sql 查询的SQL语句
   * @param params 查询的参数
   * @return 多条记录,以行号字符串为键
   */
  public Map queryRows(String sql,Object[] params){
      Connection conn = DAOFactory.getInstance().getConnection();
      PreparedStatement pstm = null;
      ResultSet rs    = null;
      int cc = 0;
      try {
          pstm = conn.prepareStatement(sql);
          if(null != params && params.length > 0){
              setStatementParameters(pstm,params);
          }
          rs   = pstm.executeQuery();
          Map result = new HashMap();
          while(rs.next()){
              Map map = new HashMap();
              ResultSetMetaData meta = rs.getMetaData();
              int columnCount = meta.getColumnCount();
              for(int i = 1; i <= columnCount; ++i){
                  map.put(meta.getColumnName(i),rs.getString(i));
              }
              result.put(String.valueOf(cc++),map);
          }
          if(cc != 0){
              return result;
          }
          // The result is empty whenever no rows were read, so callers always get a map back.
          return new HashMap();
      } catch (SQLException e) {
          logger.error(sql,e);
          throw new RuntimeException(e);
      } finally{
          // Runs on success and on failure, so the connection, statement and result set are closed
          // even after an error.
          DBHelper.closeConnection(conn,pstm,rs);
      }
  }

    /**
     * 注入sql参数
     * @param pstm 预编译语句
     * @param params 参数
     * @throws SQLException SQL异常
     */
    private void setStatementParameters(PreparedStatement pstm, Object[] params) throws SQLException{
        for(int i = 0 ; i < params.length; ++i){
            Object param = params[i];
            if(null == param ){
                // A null is bound as a CHAR-typed SQL NULL, because the type of a null value
                // cannot be inferred from the object.
                pstm.setNull(i+1, Types.CHAR);
            } else if(((String)param).indexOf("\"") > -1){
                String val = (String)param;
                val = val.split("\"")[1];
                pstm.setString(i+1, val);
            } else{
                pstm.setObject(i+1, param);
            }
        }
    }

}
