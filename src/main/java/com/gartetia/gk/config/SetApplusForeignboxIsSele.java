/*
 * Runs at construction and sets the is_sele display flag in as_tab_col for five groups of tables,
 * based on the current year's bill element configuration. The constructor builds two parallel
 * lists: billTypes holds each group's bill type codes, and tabs holds the same group's table ids
 * at the same index. queryElementCode returns one pair of element lists per group, excluded first
 * and included second, with each code followed by its derived name column. updateAsTabColIsSele
 * then writes 'N' for the excluded items and 'Y' for the included ones. An SQLException from
 * either step stops construction with a RuntimeException.
 */
package com.gartetia.gk.config;

import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.DBHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * <p>Description: 如果在某些数据查询语句中返回了不需要显示的数据，可以将下面的表中的IS_SELE字段置成N,不显示该字段。
 * 在启动时对指定的表指定的字段置是否显示标志</p>
 *
 */
public class SetApplusForeignboxIsSele{

	private static Logger logger = Logger.getLogger(SetApplusForeignboxIsSele.class);

  public SetApplusForeignboxIsSele() throws SQLException{
    DataSource ds = (DataSource)ApplusContext.getBean("myDataSource");
    ArrayList billTypes = new ArrayList();
    ArrayList tabs = new ArrayList();
    // The current calendar year is used as the ND period in every query.
    int year = Calendar.getInstance().get(Calendar.YEAR);
    List parasBi = new ArrayList();
    billTypes.add(0,new String[]{"001"});//合并
    billTypes.add(1,new String[]{"002"});//独立
    billTypes.add(2,new String[]{"003"});//投资
    billTypes.add(3,new String[]{"001","002"});//合并集团控制
    billTypes.add(4,new String[]{"006","007"});//单户权益法

    // Index i here must match index i in billTypes, because updateAsTabColIsSele pairs tables with
    // query results by position.
    tabs.add(0,new String[]{"V_BI_ABI_BALANCE","V_BI_ABI_ADJ_BALANCE"});   //母公司合并报表公共体系表;
    tabs.add(1,new String[]{"V_BI_TBI_BALANCE","V_BI_TBI_ADJ_BALANCE"});   //集团合并报表公共体系表
    tabs.add(2,new String[]{"V_BI_DBI_BALANCE","V_BI_DBI_ADJ_BALANCE","V_BI_DBI_ADJ_BALANCE","V_AM_SELECT_BI_BALANCE","V_DP_SELECT_BI_BALANCE","V_AMBI_SELECT_BI_BALANCE"});   //投资
    tabs.add(3,new String[]{"V_BI_CTRL_SELECT_BI_BALANCE"});   //集团控制
    tabs.add(4,new String[]{"V_DP_SELECT_DP_BALANCE","V_DP_SELECT_DP_BALANCE_UF","V_AM_SELECT_DP_BALANCE","V_AMDP_SELECT_DP_BALANCE"});   //单户权益法

    List elmAndNameAll;
    try {
      elmAndNameAll = queryElementCode(ds,year,billTypes);
    }
    catch (SQLException ex) {
      logger.error("queryElementCode",ex);
      throw new RuntimeException(ex);
    }
    try {
      updateAsTabColIsSele(ds,tabs,elmAndNameAll);
    }
    catch (SQLException ex) {
      logger.error("updateAsTabColIsSele",ex);
      throw new RuntimeException(ex);
    }

  }
  /**
   * 取得所有的是否要被显示的要素代码和对应的名称,配置是否要显示再在系统选项里面对用户级权和集团级权进行设定
   * @return 所有合并要用到的要素代码和名称列表
   */
  public List queryElementCode(DataSource ds, int nd,ArrayList billTypes) throws SQLException {
    StringBuffer buff = null;
    StringBuffer needed = null;
    List result = new ArrayList();
    List selIn = new ArrayList();
    List selOut = new ArrayList();
    Connection conn = null;
    // One pass per group; each pass adds one [excluded, included] pair to result, in the same
    // order as billTypes.
    for(int i = 0; i < billTypes.size(); i++) {
      String[] types = (String[])billTypes.get(i);
      ArrayList billTypePara = new ArrayList();
      needed = new StringBuffer();
      // Builds the bind list as [year, code1, code2, ...] with one placeholder per code. For
      // example, {"001","002"} gives the placeholders "?,?" and three values, with the year first
      // to match ND=?.
      for(int j = 0; j < types.length; j++) {
        if(j == 0){
          billTypePara.add(j,Integer.toString(nd));
          needed.append("?");
        }
        billTypePara.add(j+1,types[j]);
        if(j > 0) {
          needed.append(",?");
        }
      }
      buff = new StringBuffer("Select DISTINCT ELEMENT_CODE From MA_CP_BILL_ELEMENT Where IS_INCLUDE ='1' AND ND=? and BILL_TYPE_CODE in(").append(needed.toString()).append(")");
      try {
        conn = ds.getConnection();
        selIn = DBHelper.queryToList(buff.toString(),billTypePara.toArray());
        selIn = convToNormalList(selIn);
        selIn = convToCodeName(selIn);
        // This query has no DISTINCT, unlike the included query, so a code excluded for several
        // bill types of the group appears once per type.
        buff = new StringBuffer("Select ELEMENT_CODE From MA_CP_BILL_ELEMENT Where IS_INCLUDE ='0' AND ND=? and BILL_TYPE_CODE in(").append(needed.toString()).append(") ORDER BY ELEMENT_CODE");
        selOut = DBHelper.queryToList(buff.toString(),billTypePara.toArray());
        selOut = convToNormalList(selOut);
        // "?" has length 1, so this step runs only for groups with two or more bill types, where
        // it removes the repeated codes.
        if(needed.length() > 1) {
           selOut = convToIntersection(selOut);
        }
        selOut = convToCodeName(selOut);
        ArrayList selList = new ArrayList();
        selList.add(selOut);
        selList.add(selIn);
        result.add(selList);
      } catch (SQLException e) {
        throw new RuntimeException(e.getMessage());
      } finally {
        DBHelper.closeConnection(conn);
      }
    }
    return result;
  }
  /**
   * Keeps the first occurrence of each value and preserves order; for example, [A, A, B] gives [A,
   * B].
   */
  public List convToIntersection(List raw) {
    List result = new ArrayList();
    String temp = null;
    for(int i = 0,length = raw.size(); i < length; i++) {
      temp = (String)raw.get(i);
      if(!result.contains(temp)) {
        result.add(temp);
      }
    }
    return result;
  }
  public List convToCodeName(List raw) {
    List result = new ArrayList();
    String temp = null;
    for(int i = 0,length = raw.size(); i < length; i++) {
      temp = (String)raw.get(i);
      result.add(temp);
      // Each code is followed by its name column from toName, except BI_TARGET_CODE, which is
      // added alone. For example, ["X_CODE"] gives ["X_CODE", "X_NAME"].
      if(!temp.equals("BI_TARGET_CODE")) {
        result.add(toName(temp));
      }
    }
    return result;
  }
  /**
   * 从TABLEDATA中取出数据用到的字段,并将之转化成List,放在result中
   * @param rawList 取得TABLEDATA的列表
   * @return 返回取出数据的列表
   */
  public List convToNormalList(List rawList) {
    List result = new ArrayList();
    for(int i = 0,length = rawList.size(); i < length; i++) {
      // Each raw row is an Object[] of column values; only the first value is taken.
      result.add(((Object[])rawList.get(i))[0]);
    }
    return result;
  }
  /**
   * 把数据IS_SELE字段写入各个表
   *
   * @param tables 指定的表名
   * @param rawList 要素项目的列表
   */
  public void updateAsTabColIsSele(DataSource ds,List tables,List rawList) throws SQLException {
    StringBuffer tabNameBuff = null;
    StringBuffer inBuff = null;
    StringBuffer outBuff = null;
    List tabname = null;
    List inPara = null;
    List outPara = null;
    ArrayList inOut = new ArrayList();
    ArrayList in = new ArrayList();
    ArrayList out = new ArrayList();
    tabname = tables;
    for(int i = 0,size = tabname.size(); i < size; i++) {
      tabNameBuff = new StringBuffer();
      inPara = new ArrayList();
      outPara = new ArrayList();
      String[] curTabName = (String[])tabname.get(i);
      for(int j = 0,length = curTabName.length; j < length; j++) {
        inPara.add(curTabName[j]);
        outPara.add(curTabName[j]);
        if(j > 0) {
          tabNameBuff.append(",?");
        } else {
          tabNameBuff.append("?");
        }
      }
      // rawList needs an entry for every table group. Entry i is the pair built for bill type
      // group i: its first list, the excluded elements, becomes in, and its second, the included
      // elements, becomes out.
      inOut = (ArrayList)rawList.get(i);
      in = (ArrayList)inOut.get(0);
      out = (ArrayList)inOut.get(1);
      // Both parameter lists already start with the table ids, so the item values are appended
      // after them. This matches the placeholder order, tab_id in(...) and then data_item in(...).
      inBuff = providePara(in.size());
      outBuff = providePara(out.size());
      for(int j = 0,length = in.size(); j < length; j++) {
        inPara.add(in.get(j));
      }
      for(int j = 0,length = out.size(); j < length; j++) {
        outPara.add(out.get(j));
      }
      // An empty list is skipped, as "in()" is not valid SQL.
      if(in.size() > 0)
      DBHelper.executeUpdate(ds,new StringBuffer("update as_tab_col set is_sele ='N' where tab_id in(").append(tabNameBuff.toString()).append(") and data_item in(").append(inBuff.toString()).append(")").toString(),inPara.toArray());
      // The 'Y' update runs after the 'N' update. An item excluded for one bill type of a group
      // and included for another therefore ends up 'Y'.
      if(out.size() > 0)
      DBHelper.executeUpdate(ds,new StringBuffer("update as_tab_col set is_sele ='Y' where tab_id in(").append(tabNameBuff.toString()).append(") and data_item in(").append(outBuff.toString()).append(")").toString(),outPara.toArray());
    }
  }
  /**
   * Returns size comma-separated placeholders: 3 gives "?,?,?", and 0 gives an empty buffer.
   */
  public StringBuffer providePara(int size) {
    StringBuffer buff = new StringBuffer();
    for(int i = 0; i < size; i++) {
      if(i > 0) {
        buff.append(",?");
      } else {
        buff.append("?");
      }
    }
    return buff;
  }
  public String toName(String name) {
    String result = null;
    // A code that does not start with D_ATTR has every "_CODE" replaced, so "ACCT_CODE" becomes
    // "ACCT_NAME". A code starting with D_ATTR gets "_NAME" appended, so "D_ATTR1" becomes
    // "D_ATTR1_NAME".
    if(name.indexOf("D_ATTR") != 0) {
      result = name.replaceAll("_CODE","_NAME");
    } else {
      result = new StringBuffer().append(name).append("_NAME").toString();
    }
    return result;
  }

}
