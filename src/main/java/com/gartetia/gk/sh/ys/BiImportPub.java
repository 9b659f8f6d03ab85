/*
 * Supports importing budget-indicator data. It builds SQL that reads staged BI_IMPORT rows under
 * BI_TRACK column names and inserts into BI_TRACK and BI_BALANCE, runs small lookups and money
 * updates, and calls stored procedures for stock numbers and pay types, mostly on the one JDBC
 * connection handed to the constructor. Most lookups catch SQL failures and pass them to
 * outputDebugInfo, which logs them and rethrows a BusinessException carrying a shared hint.
 * queryMultiRow returns rows as lists whose first element is the column-name list, and when asked
 * it fills nameValueIndex. addNameValueToList extends both that index and the rows, so it needs
 * such a query to have run first.
 */
package com.gartetia.gk.sh.ys;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.access.StoredProcedure;
import com.gartetia.gp.pub.DBHelper;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BiImportPub {

    private static final Logger logger = Logger.getLogger(BiImportPub.class);
    
    /**
     * Suffix added to every BusinessException message raised by outputDebugInfo; it points the
     * user to the rolling.log file instead of showing SQL or driver text.
     */
    private String errorMessage = "请查看rolling.log中与该提示相关的信息!";
    /**
     * Shared by every query that takes a connection; the DBHelper.queryToDelta calls below are
     * given no connection.
     */
    private Connection conn = null;
    /**
     * Maps a column name to its zero-based position, stored as a string. queryMultiRow creates it
     * when storeColumnNames is true, and addNameValueToList appends to it.
     */
    private Map nameValueIndex = null;
    private String projectCode = null;
    
    /**BI_TRACK表的列名*/
    protected static String[] trackParameter = {"BI_BILL_ID","CREATE_TYPE", "ND", "PROC_DATE","INPUTOR_ID","CDATE",
                                        "ORG_CODE", "CO_CODE", "FUND_CODE", "ORIGIN_CODE", "B_ACC_CODE", "OUTLAY_CODE", 
                                        "D_ATTR1","D_ATTR4", "PROJECT_TYPE_CODE", "PROJECT_CODE", "PAYTYPE_CODE", "PAYOUT_CODE",
                                        "MANAGE_CODE","INCEPTDOC_CODE", "SENDDOC_CODE", "IS_VALID", "REMARK", "ORG_MONEY", 
                                        "CUR_MONEY","BI_LEVEL", "SENDDOC_TYPE_CODE","D_ATTR2", "D_ATTR3", "D_ATTR5",
                                        "BI_TRACK_ID", "INPUT_GROUP_ID", "BI_ADJUST_CODE","BI_TARGET_CODE","TARGET_BALANCE_ID", 
                                        "A_STATUS_CODE","IS_STOCK","STOCK_TYPE","STOCK_NO","STOCK_DATE","STOCK_PLAN_NO"
                                        ,"STOCK_PLAN_DATE","STOCK_PRICE","STOCK_NUMBER","STOCK_DETAIL"
                                        ,"STOCK_TYPICAL","AUDIT_USER_ID", "PROJECT_DETAIL_CODE"
                                        };
    
    /**BI_BALANCE表的列名*/
    protected static String[] balanceParameter = {"ND", "ORG_CODE", "CO_CODE", "FUND_CODE", "ORIGIN_CODE", 
                                            "B_ACC_CODE", "OUTLAY_CODE", "D_ATTR1","D_ATTR4","PROJECT_TYPE_CODE", 
                                            "PROJECT_CODE", "PAYTYPE_CODE", "PAYOUT_CODE","MANAGE_CODE", 
                                            "INCEPTDOC_CODE", "SENDDOC_CODE", "BI_LEVEL", "SENDDOC_TYPE_CODE",
                                            "D_ATTR2", "D_ATTR3", "D_ATTR5", "BI_BALANCE_ID", "BI_TARGET_CODE", 
                                            "BI_MONEY","PROJECT_DETAIL_CODE","EXT_MONEY1","EXT_MONEY2","IS_CARRYDOWN"
                                            };

    /**
     * The twenty element columns that appear in both trackParameter and balanceParameter, leaving
     * out the year, level, ids, status, stock and money columns.
     */
    protected static String[] decAtParameter = { "ORG_CODE", "CO_CODE", "FUND_CODE", 
                                                "ORIGIN_CODE", "B_ACC_CODE", "OUTLAY_CODE", 
                                                "D_ATTR1","D_ATTR4","PROJECT_TYPE_CODE", 
                                                "PROJECT_CODE", "PAYTYPE_CODE", 
                                                "PAYOUT_CODE","MANAGE_CODE", 
                                                "INCEPTDOC_CODE", "SENDDOC_CODE", 
                                                "SENDDOC_TYPE_CODE","D_ATTR2", "D_ATTR3", 
                                                "D_ATTR5", "PROJECT_DETAIL_CODE"
                                                };

    /**
     * The connection is only stored here; queryMultiRow closes its own statements and result sets
     * but never this connection.
     */
    public BiImportPub(Connection conn) {
        this.conn = conn;
    }

    /**
     * 通过项目代码得到该项目对应的BI_BILL_ID
     * @param projectCode
     * return String
     */
    protected String getBiBillIdFromBiTrack(String projectCode) throws BusinessException
    {
        StringBuffer sql = new StringBuffer();
        // One BI_BILL_ID for the project, read as a single value from the query and turned into
        // text.
        sql.append("SELECT BI_BILL_ID FROM BI_TRACK" + " WHERE PROJECT_CODE=?");
        String returnString = "";
        try
        {
            returnString =  DBHelper.queryOneValue(conn, sql.toString(), new String[] { projectCode }).toString();
        }
        catch (SQLException e)
        {
            // Every title passed to outputDebugInfo here is non-empty, so a failed query ends in a
            // BusinessException and the empty default is not returned.
            outputDebugInfo("根据项目代码查询BI_TRACK项目编号出错", sql.toString(), e.getMessage());
        }        
        return returnString; 
    }

    /**
     * 通过项目代码得到该项目在BI_TRACK中已有的全部BI_BILL_ID
     * @param projectCode
     * return List
     */
    protected List biBillIdFromBiTrack(String projectCode) throws BusinessException
    {
        String sql = "SELECT BI_BILL_ID FROM BI_TRACK WHERE PROJECT_CODE = ?";
        // Reads the whole column, so a project with several tracked bills yields several ids; a
        // null array gives an empty list, and each element is converted with String.valueOf.
        Object[] ids = DBHelper.queryOneColumn(conn, sql, new String[] { projectCode });
        List returnList = new ArrayList();
        for (int i = 0; ids != null && i < ids.length; i++)
        {
            returnList.add(String.valueOf(ids[i]));
        }
        return returnList;
    }

    /**
     * 通过项目代码得到该项目在BI_IMPORT中对应的BI_IMPORT_ID
     * @param projectCode
     * return Delta
     */
    protected Delta getBiBillIdFromBiImport(String projectCode) throws BusinessException
    {
        StringBuffer sql = new StringBuffer();
        // Only staged rows whose ADJUST_CODE is '103' are returned, as a Delta of BI_IMPORT_ID
        // values.
        sql.append("SELECT BI_IMPORT_ID FROM BI_IMPORT WHERE" + " PROJECT_CODE = ? AND ADJUST_CODE='103'");
        Delta returnData = new Delta();
        try
        {
            // Any Exception, not only SQLException, is caught here, so every failure surfaces as a
            // BusinessException.
            returnData = DBHelper.queryToDelta(sql.toString(), new String[] { projectCode });
        }
        catch (Exception e)
        {
            outputDebugInfo("根据项目代码查询BI_IMPORT项目编号出错", sql.toString(), e.getMessage());
        }        
        return returnData; 
    }

    /**
     * 通过BI_BILL_ID得到该单据在BI_TRACK中的TARGET_BALANCE_ID
     * @param biBillId
     * return String
     */
    protected String getBiBalanceFromBiTrack(String biBillId) throws BusinessException
    {
        StringBuffer sql = new StringBuffer();
        // Returns the balance row that the given tracked bill points to, as text.
        sql.append("SELECT TARGET_BALANCE_ID FROM BI_TRACK" + " WHERE BI_BILL_ID = ?");
        String returnString = "";
        try
        {
            returnString = DBHelper.queryOneValue(conn, sql.toString(), new String[] { biBillId }).toString();
        }
        catch (SQLException e)
        {
            outputDebugInfo("根据项目代码查询BI_TRACK项目编号出错", sql.toString(), e.getMessage());
        }        
        return returnString; 
    }

    /**
     * 输出调试信息，标题不为空时记录日志并抛出业务异常
     * @param title, String, 提示标题
     * @param sql, String, 出错的sql
     * @param errMsg, String, 错误信息
     */
    protected void outputDebugInfo(String title, String sql, String errMsg) throws BusinessException
    {
        // With an empty title nothing is logged and the method returns normally. With any other
        // title it logs title, SQL and error at debug level, then throws with only the title plus
        // errorMessage.
        if (title.length() > 0)
        {
            logger.debug(title + sql + errMsg);
            throw new BusinessException(title + errorMessage);
        }
    }

    /**
     * 构造查询BI_IMPORT表的sql
     * @param projectCode, String, 查询条件
     *        adustCode, String, 调整代码
     */
    protected static String constructSelectBiImport(String projectCode, String adustCode)
    {
        StringBuffer sql = new StringBuffer();    
        // Aliases make the result use BI_TRACK names: BI_IMPORT_ID becomes BI_BILL_ID and
        // ADJUST_CODE becomes BI_ADJUST_CODE. NVL turns null element codes into '@'.
        sql.append("SELECT BI_IMPORT_ID AS BI_BILL_ID, CREATE_TYPE, ND,");
        sql.append("PROC_DATE,INPUTOR_ID,");
        // Where an alias starts the next append, it follows the closing parenthesis with no space,
        // for example NVL(FUND_CODE,'@')FUND_CODE, which the SQL still reads as an alias.
        sql.append("CDATE, NVL(ORG_CODE, '@') ORG_CODE, NVL(CO_CODE, '@') CO_CODE, NVL(FUND_CODE,'@')");
        sql.append("FUND_CODE, NVL(ORIGIN_CODE, '@') ORIGIN_CODE, NVL(B_ACC_CODE, '@')");
        sql.append("B_ACC_CODE, NVL(OUTLAY_CODE, '@') OUTLAY_CODE, NVL(D_ATTR1, '@')");
        sql.append("D_ATTR1, NVL(D_ATTR4, '@') D_ATTR4, NVL(PROJECT_TYPE_CODE, '@')");
        sql.append("PROJECT_TYPE_CODE, NVL(PROJECT_CODE, '@') PROJECT_CODE, NVL(PAYTYPE_CODE,'@')");
        sql.append("PAYTYPE_CODE, NVL(PAYOUT_CODE, '@') PAYOUT_CODE, NVL(MANAGE_CODE, '@') MANAGE_CODE,");
        sql.append("NVL(INCEPTDOC_CODE, '@') INCEPTDOC_CODE, NVL(SENDDOC_CODE, '@') SENDDOC_CODE,");
        sql.append("IS_VALID, REMARK, ORG_MONEY, CUR_MONEY, BI_LEVEL, NVL(SENDDOC_TYPE_CODE, '@')");
        sql.append("SENDDOC_TYPE_CODE, NVL(D_ATTR2, '@') D_ATTR2, NVL(D_ATTR3, '@') D_ATTR3,");
        sql.append(" NVL(D_ATTR5, '@') D_ATTR5 ,ADJUST_CODE AS BI_ADJUST_CODE ");
        
        sql.append(",IS_STOCK,STOCK_TYPE,STOCK_NO,STOCK_DATE,STOCK_PLAN_NO");
        sql.append(",STOCK_PLAN_DATE,STOCK_PRICE,STOCK_NUMBER,STOCK_DETAIL");
        sql.append(",STOCK_TYPICAL,AUDIT_USER_ID, NVL(PROJECT_DETAIL_CODE, '@') PROJECT_DETAIL_CODE,EXT_MONEY1,EXT_MONEY2");
        
        // The first argument is spliced in as SQL text, so callers pass a whole condition and not
        // a bare code. The adjust code is quoted with single quotes doubled, so 10'3 becomes
        // '10''3'.
        sql.append(" " + " FROM BI_IMPORT WHERE ");
        sql.append(projectCode);
        sql.append(" AND ADJUST_CODE='" + (adustCode == null ? null : adustCode.replace("'", "''")) + "'");
        return sql.toString();
    }

    /**
     * 构造插入BI_TRACK表的sql
     */
    protected static String constructInsertBitrack()
    {
        StringBuffer sql = new StringBuffer();
        // Lists 48 columns and 48 placeholders, in the same order as trackParameter, so callers
        // can bind values by walking that array.
        sql.append("INSERT INTO BI_TRACK (BI_BILL_ID,CREATE_TYPE, ND, PROC_DATE, INPUTOR_ID, CDATE, "
                + "ORG_CODE, CO_CODE, FUND_CODE, ORIGIN_CODE, B_ACC_CODE, OUTLAY_CODE,"
                + "D_ATTR1, D_ATTR4, PROJECT_TYPE_CODE, PROJECT_CODE, PAYTYPE_CODE,"
                + "PAYOUT_CODE, MANAGE_CODE, INCEPTDOC_CODE, SENDDOC_CODE, IS_VALID,"
                + "REMARK, ORG_MONEY, CUR_MONEY, BI_LEVEL, SENDDOC_TYPE_CODE, D_ATTR2,"
                + "D_ATTR3,D_ATTR5,BI_TRACK_ID,INPUT_GROUP_ID,BI_ADJUST_CODE,BI_TARGET_CODE,"
                + "TARGET_BALANCE_ID, A_STATUS_CODE,IS_STOCK,STOCK_TYPE,STOCK_NO,STOCK_DATE,STOCK_PLAN_NO, "
                + "STOCK_PLAN_DATE,STOCK_PRICE,STOCK_NUMBER,STOCK_DETAIL,STOCK_TYPICAL,AUDIT_USER_ID,PROJECT_DETAIL_CODE"
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,"
                + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?)");
        return sql.toString();
    }

    /**
     * 构造插入BI_BALANCE表的sql
     */
    protected static String constructInsertBibalance()
    {
        StringBuffer sql = new StringBuffer();
        // The 28 columns are in the same order as balanceParameter, which lets binding follow that
        // array position by position.
        sql.append("INSERT INTO BI_BALANCE (ND, ORG_CODE, CO_CODE, FUND_CODE, ORIGIN_CODE,"
                + "B_ACC_CODE, OUTLAY_CODE, D_ATTR1, D_ATTR4, PROJECT_TYPE_CODE, PROJECT_CODE,"
                + "PAYTYPE_CODE, PAYOUT_CODE, MANAGE_CODE, INCEPTDOC_CODE, SENDDOC_CODE,"
                + "BI_LEVEL, SENDDOC_TYPE_CODE, D_ATTR2, D_ATTR3, D_ATTR5, BI_BALANCE_ID,"
                + "BI_TARGET_CODE, BI_MONEY,PROJECT_DETAIL_CODE,EXT_MONEY1,EXT_MONEY2,IS_CARRYDOWN"
                + ") VALUES "
                + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        return sql.toString();
    }

    /**
     * 把int型转换为String型，不足两位时前面补0
     * @param  needToFormat
     * @return String
     */
    protected String format(int needToFormat)
    {
        String returnString;
        // Pads only single digits: 5 becomes "05", 12 stays "12", and 105 stays three digits.
        if (needToFormat <= 9)
        {
            returnString = "0" + String.valueOf(needToFormat);
        }
        else
        {
            returnString = String.valueOf(needToFormat);
        }
        return returnString;
    }

    /**
     * 追加指标时用来更新指标余额表的金额字段
     * @return void
     */
    protected void updateBiBalanceMoney(TableData rowData) throws BusinessException
    {
        StringBuffer sql = new StringBuffer();
        // BI_BALANCE_ID names the balance row, and CUR_MONEY is the amount added to it; both are
        // bound as strings.
        String targetBalanceId = rowData.getFieldValue("BI_BALANCE_ID");
        String curMoney = rowData.getFieldValue("CUR_MONEY");
        sql.append("UPDATE BI_BALANCE SET BI_MONEY = BI_MONEY + ? ");
        sql.append(" WHERE BI_BALANCE_ID = ? ");
        try
        {
            int retCount = DBHelper.executeUpdate(conn, sql.toString(), new String[]{curMoney, targetBalanceId});
            // Exactly one row must change. Zero rows, as with an unknown id, or several rows both
            // raise a BusinessException, and the count goes into the logged text.
            if(retCount != 1)
            {
                outputDebugInfo("追加指标更新指标余额表出错:", sql.toString(), "更新了 " + retCount + " 行数据");
            }
        }
        catch (SQLException e)
        {
            outputDebugInfo("追加指标更新指标余额表失败:", sql.toString(), e.getMessage());
        }
    }

    /**
     * 追加指标时用来更新指标追踪表中已有单据的金额字段
     * @return void
     */
    protected void updateBiTrackCurMoney(TableData rowData) throws BusinessException
    {
        StringBuffer sql = new StringBuffer();
        // Same pattern as updateBiBalanceMoney, but it adds CUR_MONEY to the tracked bill keyed by
        // BI_BILL_ID.
        String biBillId = rowData.getFieldValue("BI_BILL_ID");
        String curMoney = rowData.getFieldValue("CUR_MONEY");
        sql.append("UPDATE BI_TRACK SET CUR_MONEY = CUR_MONEY + ? ");
        sql.append(" WHERE BI_BILL_ID = ? ");
        try
        {
            int retCount = DBHelper.executeUpdate(conn, sql.toString(), new String[]{curMoney, biBillId});
            if(retCount != 1)
            {
                outputDebugInfo("追加指标更新指标追踪表出错:", sql.toString(), "更新了 " + retCount + " 行数据");
            }
        }
        catch (SQLException e)
        {
            outputDebugInfo("追加指标更新指标追踪表失败:", sql.toString(), e.getMessage());
        }
    }

    /**
     * 删除临时表中数据
     * @param projectCode
     */
    protected void deleteBiImport(String projectCode) throws BusinessException
    {
        StringBuffer sql = new StringBuffer();
        // Removes every staged row of the project whatever its ADJUST_CODE. The deleted count is
        // not checked, so deleting nothing is not an error.
        sql.append("DELETE FROM BI_IMPORT WHERE PROJECT_CODE = ?");
        try
        {
            DBHelper.executeUpdate(conn, sql.toString(), new String[] { projectCode });
        }
        catch (SQLException e)
        {
            outputDebugInfo("删除临时表数据失败!", sql.toString(), e.getMessage());
        }       
    }

    /**
     * 计算"库存号"的值
     */
    protected void processStockNo(List objectInfo, String ND) throws BusinessException
    {
        // objectInfo uses the queryMultiRow layout: element 0 holds the column names and data rows
        // start at index 1. The id column is found by name, and the procedure runs once per data
        // row with that id and the year. With only the header row it never runs.
        int idIndex = ((ArrayList) objectInfo.get(0)).indexOf("BI_BILL_ID");
        if (objectInfo.size() > 1)
        {
            for (int i = 1; i < objectInfo.size(); i++)
            {
                String id = (String) ((ArrayList) objectInfo.get(i)).get(idIndex);
                 HashMap inMap = new HashMap();
                 inMap.put("V_BI_IMPORT_ID", id);
                 inMap.put("ND", ND);
                
             new StoredProcedure().excuteSP(conn, "SP_IMP_UPDATE_STOCK_NO", inMap);
            }
        }
    }

    /**
     * 以项目代码和岗位代码调用存储过程SP_BI_IMPORT_UPDATE_PAYTYPE
     */
    protected void updateRightPayType(TableData currentData) throws BusinessException
    {
        // The map keys are the parameter names the stored procedure is called with, filled from
        // this row's project and manage codes.
        HashMap inMap = new HashMap();
        String projectCode = currentData.getFieldValue("PROJECT_CODE");
        String manageCode = currentData.getFieldValue("MANAGE_CODE");
        inMap.put("PROJECTCODE", projectCode);
        inMap.put("MANAGERCODE", manageCode);
         StoredProcedure sp = new StoredProcedure();
         sp.excuteSP(conn, "SP_BI_IMPORT_UPDATE_PAYTYPE", inMap);  
    }
    
    /**
     * 构造指标明细表的余额ID
     */
    protected String constructBiTrackId(TableData currentData) throws BusinessException
    {
        // The id is the project code plus a padded number equal to the existing BI_TRACK row count
        // plus SEQU. For project P01 with 3 rows and SEQU 2 this gives "P0105".
        String projectCode = currentData.getFieldValue("PROJECT_CODE");
        String sequString = currentData.getFieldValue("SEQU");     
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT COUNT(*)  FROM BI_TRACK WHERE PROJECT_CODE = ?");
        String biTrackIdNumber = "";
        try
        {
            biTrackIdNumber = DBHelper.queryOneValue(conn, sql.toString(), new String[]{projectCode}).toString();
            // A non-numeric count or SEQU raises NumberFormatException, which this catch block
            // does not handle.
            biTrackIdNumber = format(Integer.parseInt(biTrackIdNumber) + Integer.parseInt(sequString));
            biTrackIdNumber = projectCode + biTrackIdNumber;
        }
        catch (SQLException e)
        {
            outputDebugInfo("构造指标明细表的余额ID出错", sql.toString(), e.getMessage());
        }
        return biTrackIdNumber;
    }

    /**
     * 返回某个单据类型所有可以作为维度作为考核维度的要素ID
     * @param billTypeCode, 指标单据类型
     *             ND, 年度
     * @return List
     */
    protected List elementDecFlag(String billTypeCode, String ND) throws BusinessException
    {
        // Collects ELEMENT_CODE for elements flagged DEC_FLAG '1' for the bill type and year, in
        // query order. An empty result gives an empty list.
        List list = new ArrayList();
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT ELEMENT_CODE FROM MA_CP_BILL_ELEMENT WHERE BILL_TYPE_CODE= ?");
        sql.append("  AND DEC_FLAG = '1' AND ND = ? ");
        try
        {
            Delta detail = DBHelper.queryToDelta(sql.toString(), new String[] {billTypeCode, ND});
            if(!detail.isEmpty())
            {
                Iterator iter = detail.iterator();
                TableData rowData;
                while (iter.hasNext())
                {
                    rowData = (TableData) iter.next();
                    list.add(rowData.getFieldValue("ELEMENT_CODE"));
                }
            }
        }
        catch (Exception e)
        {
            outputDebugInfo("查询单据类型考核要素出错", sql.toString(), e.getMessage());
        }
        return list;
    }

    /**
     * Returns a list whose element 0 is the list of column names; each later element is one row of
     * values in column order.
     */
    protected List queryMultiRow(String preStr, Object[] params, boolean storeColumnNames)
    {
        if(storeColumnNames)
        {
            // A fresh index replaces the old one only when requested; otherwise the index from an
            // earlier call stays in place.
            nameValueIndex = new HashMap();
        }
        PreparedStatement pst = null;
        ResultSet rs = null;
        // 第一行为列名，其后每行为一条记录
        List result = new ArrayList();
        try
        {
            pst = conn.prepareStatement(preStr);
            // With null or empty params the statement runs without binding anything.
            if (null != params && params.length > 0)
            {
                // No date positions are passed, so each non-null parameter goes through setObject
                // and each null becomes a CHAR null.
                setStatementParameters(pst, params, null);
            }
            rs = pst.executeQuery();
            List colNameList = new ArrayList();
            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();
            for (int i = 1; i <= columnCount; i++)
            {
                String cn =  md.getColumnName(i);
                if(storeColumnNames)
                {
                    // The index is i - 1 because metadata columns start at 1, while positions in
                    // the row lists start at 0.
                    nameValueIndex.put(cn, String.valueOf(i - 1));
                }
                colNameList.add (cn);
            }
            result.add (colNameList);
            while (rs.next())
            {
                List current = new ArrayList();
                for (int j = 1; j <= columnCount; j++)
                {
                    // Every value is read as a string, whatever its SQL type, and SQL NULL stays
                    // null in the row.
                    String value = rs.getString(j);
                    current.add(value);
                }
                result.add(current);
            }
        }
        catch (SQLException ex)
        {
            // Unlike the other lookups, failures here become an unchecked RuntimeException
            // wrapping the SQLException.
            logger.error(preStr, ex);
            throw new RuntimeException(ex);
        }
        finally
        {
            // The connection argument is null, so only the statement and result set are closed and
            // conn stays open for later calls.
            DBHelper.closeConnection(null, pst, rs);
        }
        return result;
    }
         /**
          * Parameters are bound at 1-based positions. colNameList holds those positions as
          * strings, and a match is bound as a SQL DATE built from the text before the first space;
          * Date.valueOf rejects text that is not in yyyy-mm-dd form.
          */
         private void setStatementParameters(PreparedStatement pst, Object[] params, List colNameList)
                throws SQLException
        {
            for (int i = 0; i < params.length; i++)
            {
                Object o = params[i];
                if (null == o)
                {
                    pst.setNull(i + 1, Types.CHAR);
                }
                else
                {
                    if (colNameList != null && colNameList.contains(String.valueOf(i + 1)))
                    {
                        String time = o.toString();
                        pst.setDate(i + 1, java.sql.Date.valueOf(getDateStr(time)));
                    }
                    else
                    {
                        pst.setObject(i + 1, o);
                    }
                }
            }
        }
        /**
         * Returns the part before the first space, the whole string when it has no space, and null
         * for null.
         */
        private String getDateStr(String date)
        {
            if(date != null)
            {
                String [] tims = date.split(" ");
                return tims[0];
            }
            else
            {
                return null;
            }
              
        }
    /**
    * 在List中添加几列
    * @param objectInfo, 第一行为列名的数据列表
    * @param addColumns，要添加的列的名称
    * @return List
    */
    protected List addNameValueToList(List objectInfo, String[] addColumns) throws BusinessException
    {
        TableData rowData = new TableData();
        rowData.setField("NO_FIELD", "INPUT_GROUP_ID");

        int addColumnsSize = addColumns.length;
        // The header list and row lists are changed in place, and the same objectInfo is returned.
        List object = (ArrayList) objectInfo.get(0);

        //获得CUR_MONEY列的位置
        int curMoneyIndex = object.indexOf("CUR_MONEY");

        //添加列名
        int length = nameValueIndex.keySet().size();
        for (int i = 0; i < addColumnsSize; i++)
        {
            object.add(addColumns[i]);
            nameValueIndex.put(addColumns[i], String.valueOf(length));
            length += 1;
        }

        //每条记录中添加新字段的值
        int totalColumnRow = objectInfo.size();

        for (int i = 1; i < totalColumnRow; i++)
        {
            object = (ArrayList) objectInfo.get(i);
            String curMoney = (String) object.get(curMoneyIndex);
            TableData projectAddinginfo = new TableData();
            projectAddinginfo.setField("PROJECT_CODE", projectCode);
            projectAddinginfo.setField("NO_FIELD", "BI_TRACK_ID");
            projectAddinginfo.setField("MANAGE_CODE", "01");
            projectAddinginfo.setField("SEQU", String.valueOf(i));
            // Each data row gets seven values in a fixed order: '@', '@', '01', '@', '@', the
            // row's CUR_MONEY and '3'. So addColumns must name seven columns in that order for the
            // header and rows to stay aligned.
            object.add("@");
            object.add("@");
            object.add("01");
            object.add("@");
            object.add("@");
            object.add(curMoney);
            object.add("3");
        }
        return objectInfo;
    }
    /**
     * 获取配置要素以及扩展要素
     * @param BILL_TYPE_CODE
     * @param ND
     * @return
     * @throws Exception
     */
    public Delta getConfig(String BILL_TYPE_CODE, String ND) throws Exception
    {
        // Returns every column of the element rows for the bill type and year, with no DEC_FLAG
        // filter, unlike elementDecFlag. Exceptions pass straight to the caller.
        Delta delta = DBHelper.queryToDelta("SELECT * FROM MA_CP_BILL_ELEMENT A WHERE A.BILL_TYPE_CODE=? AND A.ND=? ",
                new String[] { BILL_TYPE_CODE, ND });

        return delta;
    }
}
