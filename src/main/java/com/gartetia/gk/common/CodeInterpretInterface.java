/*
 * Turns a business code into a display string by looking up its name in a table chosen by a
 * code-type keyword such as GNFL or KZZD1. opinionType maps the keyword to a table, key column,
 * name column and level option. getLevelValues and getLevelCtrlLen cut the code to a requested
 * level, using a dash-separated list of segment lengths read from that option. get_sbSQL and
 * getDeltas build and run a parameterised query bound to a year, and formatOutput joins the code
 * segment and the name according to a display type. The public overloads all end in the
 * eight-argument getCodeInterpert; getCodeName is a separate path for the payout table, and each
 * query opens its own connection and closes it in a finally block.
 */
package com.gartetia.gk.common;

import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.util.StringTools;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class CodeInterpretInterface
{
  /**
   * Keys of the map that opinionType returns; the methods below use the same literals directly.
   */
  private static final String TABLE_NAME = "TABLENAME";
  private static final String TABLE_KEY = "TABLEKEY";
  private static final String RESULT_NAME = "RESULTNAME";
  private static final String OPTION_ID = "OPT_ID";
  private static final Logger logger = Logger.getLogger(CodeInterpretInterface.class);

  /**
   * Code-type keywords that opinionType accepts, compared without regard to case.
   */
  private static final String YSDW = "YSDW";
  private static final String YWKS = "YWKS";
  private static final String GNFL = "GNFL";
  private static final String XMLB = "XMLB";
  private static final String YSXM = "YSXM";
  private static final String JJFL = "JJFL";
  private static final String ZBLY = "ZBLY";
  private static final String ZJXZ = "ZJXZ";
  private static final String ZFFS = "ZFFS";
  private static final String ZCLX = "ZCLX";
  private static final String GLLX = "GLLX";
  private static final String JSFS = "JSFS";
  private static final String FWLB = "FWLB";
  private static final String FWGW = "FWGW";
  private static final String SWLB = "SWLB";
  private static final String SWGW = "SWGW";
  private static final String YWLX = "YWLX";
  private static final String GXS = "GXS";
  private static final String YHML = "YHML";
  private static final String YHWD = "YHWD";
  private static final String KZZD1 = "KZZD1";
  private static final String KZZD2 = "KZZD2";
  private static final String KZZD3 = "KZZD3";
  private static final String KZZD4 = "KZZD4";
  private static final String KZZD5 = "KZZD5";

  protected Connection conn;

  /**
   * Looks up a name only when strtype is ZCLX in any case: the code is cut to the length of its
   * first iLevel segments from OPT_CP_PAYOUT_LEVEL, read for user "*", and the payout name for
   * that code and the year from Dates is fetched. Any other type, or no matching row, returns the
   * empty string held in objCode.
   */
  public static String getCodeName(String strCode, String strtype, int iLevel)
    throws RuntimeException
  {
    Object objCode = "";
    Object objName = null;
    if (strtype.equalsIgnoreCase(ZCLX)) {
      // If strCode is shorter than the summed segment length, substring throws
      // StringIndexOutOfBoundsException before any query runs.
      strCode = strCode.substring(0, getCtrlLength(GeneralFunc.getOption("OPT_CP_PAYOUT_LEVEL", "*"), iLevel));
      String strTableName = "ma_cp_payout";
      String strTableKey = "payout_code";
      String strName = "payout_name";
      int magNd = new Dates().getYear();
      String strSql = new StringBuffer().append("select ").append(strName).append(" from ").append(strTableName).append(" where ").append(strTableKey).append("=? and nd=?").toString();
      Connection objConn = DAOFactory.getInstance().getConnection();
      try {
        objName = DBHelper.queryOneValue(objConn, strSql, new String[] { strCode, String.valueOf(magNd) });
      }
      catch (SQLException ex) {
        logger.error(ex.toString(), ex);
        // The SQLException is logged and rethrown unchecked; the finally block still closes the
        // connection.
        throw new RuntimeException(ex.toString());
      }
      finally {
        DBHelper.closeConnection(objConn);
      }
    }
    if (objName != null)
      return String.valueOf(objName);
    return String.valueOf(objCode);
  }

  /**
   * Sums the first iLevel segment lengths, capping iLevel at the number of segments. With strCtrl
   * "2-2-3", level 2 gives 2+2=4 and level 5 is capped to 3, giving 7; a level of 0 or less gives
   * 0, and a non-numeric segment throws NumberFormatException.
   */
  private static int getCtrlLength(String strCtrl, int iLevel)
  {
    String[] strCtlLens = StringTools.split2(strCtrl, "-");
    int iLen = 0;

    int iMaxLevelNum = strCtlLens.length;

    if (iLevel > iMaxLevelNum) {
      iLevel = iMaxLevelNum;
    }
    for (int i = 0; i < iLevel; i++) {
      iLen += Integer.parseInt(strCtlLens[i]);
    }
    return iLen;
  }

  /**
   * Looks the code up as GNFL at the given level, for the year from Dates, shown as "code name"
   * (dispType "2"), without debug output.
   */
  public static String getCodeInterpert(String code, String codeType)
    throws RuntimeException
  {
    return getCodeInterpert(code, GNFL, codeType, "", String.valueOf(new Dates().getYear()), "2", "", "N");
  }

  /**
   * Passes an empty codeType, so the whole code is used as the key with no level cutting, and the
   * result is shown as "code name".
   */
  public static String getName(String code, String codeName)
    throws RuntimeException
  {
    return getCodeInterpert(code, codeName, "", "", String.valueOf(new Dates().getYear()), "2", "", "N");
  }

  public static String getCodeInterpert(String code, String codeType, String dispType)
    throws RuntimeException
  {
    return getCodeInterpert(code, GNFL, codeType, "", String.valueOf(new Dates().getYear()), dispType, "", "N");
  }

  public static String getCodeInterpert(String code, String codeType, String year, String changFlag)
    throws RuntimeException
  {
    String strRetValue = "";
    // A null flag, or anything other than "N" in any case, queries the given year with debug
    // printing on; "N" ignores year and uses the year from Dates.
    if ((changFlag == null) || (!changFlag.toUpperCase().equals("N"))) {
      strRetValue = getCodeInterpert(code, GNFL, codeType, "", year, "2", "", "Y");
    }
    else {
      strRetValue = getCodeInterpert(code, codeType);
    }
    return strRetValue;
  }

  public static String getCodeInterpert(String code, String parmType, String codeType, String userID, String year, String dispType, String splitStr)
    throws RuntimeException
  {
    return getCodeInterpert(code, parmType, codeType, userID, year, dispType, splitStr, "N");
  }

  /**
   * Main path: resolve the table for parmType, cut the code to level codeType, fetch the row for
   * that code and year, then format the level's own segment together with the name.
   */
  public static String getCodeInterpert(String code, String parmType, String codeType, String userID, String year, String dispType, String splitStr, String debug)
    throws RuntimeException
  {
    String strRetValue = null;

    Object objCode = null;
    Object objName = null;
    Map paramTables = opinionType(parmType);

    // SWLB maps to an empty table name, so no query runs and the method returns "".
    if (!paramTables.get("TABLENAME").equals("")) {
      String resultTableSQL = get_sbSQL(paramTables);
      String codeLevelValue = "";
      //获取级次码
      if ((!codeType.equals("")) && (!paramTables.get("OPT_ID").toString().equals(""))) {
        codeLevelValue = getLevelValues(paramTables.get("OPT_ID").toString(), codeType, code, userID);
      }
      else {
        codeLevelValue = code;
      }
      // An empty level value means the code was too short for the level or the option was missing;
      // the lookup is skipped and "" returned, so the debug output is printed here because the
      // later block is not reached.
      if ((codeLevelValue == null) || (codeLevelValue.equals(""))) {
        if (debug.equals("Y")) {
          System.out.println(new StringBuffer().append("传入的参数列表：（").append(code).append(",").append(parmType).append(",").append(codeType).append(",").append(userID).append(",").append(year).append(",").append(dispType).append(",").append(splitStr).append(",").append(debug).append("）").toString());
          System.out.println(new StringBuffer().append("取级次的条件：表名 ").append(paramTables.get("TABLENAME")).append(" 表主键 ").append(paramTables.get("TABLEKEY")).append(" 返回值 ").append(paramTables.get("RESULTNAME")).append(" 取数规则名 ").append(paramTables.get("OPT_ID")).toString());
          System.out.println(new StringBuffer().append("返回的值：").append(strRetValue).toString());
        }
        if (strRetValue == null) {
          return "";
        }
        return strRetValue;
      }
      Delta objDlt = null;
      try {
        objDlt = getDeltas(paramTables, resultTableSQL, codeLevelValue, year, parmType);
      }
      catch (Exception ex)
      {
        logger.error(new StringBuffer().append("查询出错").append(ex.toString()).toString(), ex);
        throw new RuntimeException(ex.toString());
      }

      // Each row overwrites strRetValue, so if several rows match, the name from the last one is
      // kept.
      Iterator iter = objDlt.iterator();
      while (iter.hasNext()) {
        TableData tableData = (TableData)iter.next();
        strRetValue = tableData.getFieldValue(paramTables.get("RESULTNAME").toString());
      }

      // The code shown beside the name is only the segment added at this level, not the full code.
      strRetValue = formatOutput(formatLenValue(codeLevelValue, codeType, paramTables, code, userID), strRetValue, dispType, splitStr);
    }

    if (debug.equals("Y")) {
      System.out.println(new StringBuffer().append("传入的参数列表：（").append(code).append(",").append(parmType).append(",").append(codeType).append(",").append(userID).append(",").append(year).append(",").append(dispType).append(",").append(splitStr).append(",").append(debug).append("）").toString());

      System.out.println(new StringBuffer().append("取级次的条件：表名 ").append(paramTables.get("TABLENAME")).append(" 表主键 ").append(paramTables.get("TABLEKEY")).append(" 返回值 ").append(paramTables.get("RESULTNAME")).append(" 取数规则名 ").append(paramTables.get("OPT_ID")).toString());

      System.out.println(new StringBuffer().append("返回的值：").append(strRetValue).toString());
    }

    if (strRetValue == null) {
      return "";
    }
    return strRetValue;
  }

  /**
   * Strips the parent level's prefix from the level value. With option "2-2-2", code "010203" and
   * codeType "2", the level value is "0102" and the level-1 prefix is "01", so this returns "02";
   * with codeType "1" there is no parent and "01" comes back unchanged.
   */
  private static String formatLenValue(String codeLevelValue, String codeType, Map paramTables, String code, String userID)
  {
    if ("".equals(codeType)) return codeLevelValue;

    // codeType must be an integer string here; a non-numeric value throws NumberFormatException.
    int nextType = Integer.valueOf(codeType).intValue();
    String preLevelValue = null;
    if (nextType > 1) {
      nextType--;
      if ((!codeType.equals("")) && (!paramTables.get("OPT_ID").toString().equals(""))) {
        preLevelValue = getLevelValues(paramTables.get("OPT_ID").toString(), String.valueOf(nextType), code, userID);
      }
    }

    if ((preLevelValue != null) && (!preLevelValue.equals(""))) {
      // The part after the parent code: code "0102" with parent "01" gives "02", "0101" gives "01".
      if (codeLevelValue.startsWith(preLevelValue) && codeLevelValue.length() > preLevelValue.length())
        return codeLevelValue.substring(preLevelValue.length());
    }
    return codeLevelValue;
  }

  /**
   * Table and column names come from the fixed map in opinionType, while the code and year are
   * bound as parameters. PD_PROJECT filters on PD_YEAR, MA_CP_EXTEND also filters on EXTEND_TYPE,
   * and every other table filters on ND.
   */
  private static String get_sbSQL(Map paramTables)
  {
    StringBuffer resultTableSQL = new StringBuffer();
    if ((paramTables.get("TABLENAME").equals("PD_PROJECT")) || (paramTables.get("TABLENAME").equals("MA_CP_EXTEND")))
    {
      if (!paramTables.get("TABLENAME").equals("MA_CP_EXTEND")) {
        resultTableSQL.append(new StringBuffer().append("Select * From ").append(paramTables.get("TABLENAME")).append(" Where ").append(paramTables.get("TABLEKEY")).append("=? And PD_YEAR=?").toString());
      }
      else
        resultTableSQL.append(new StringBuffer().append("Select * From ").append(paramTables.get("TABLENAME")).append(" Where ").append(paramTables.get("TABLEKEY")).append("=? And ND=? And EXTEND_TYPE=?").toString());
    }
    else {
      resultTableSQL.append(new StringBuffer().append("Select * From ").append(paramTables.get("TABLENAME")).append(" Where ").append(paramTables.get("TABLEKEY")).append("=? And ND=?").toString());
    }
    return resultTableSQL.toString();
  }

  /**
   * The bound values must match the placeholders from get_sbSQL: two for ordinary tables, three
   * for MA_CP_EXTEND. For that table the extend type comes from the exact, case-sensitive
   * parmType; KZZD1 to KZZD4 give "01" to "04", and any other value, KZZD5 included, gives "05".
   */
  private static Delta getDeltas(Map paramTables, String resultTableSQL, String codeLevelValue, String year, String parmType)
    throws RuntimeException
  {
    Delta objDlt = null;
    try {
      if (!paramTables.get("TABLENAME").equals("MA_CP_EXTEND")) {
        objDlt = getQueryDeltaBySql(resultTableSQL, new String[] { codeLevelValue, year });
      } else if (parmType.equals("KZZD1"))
        objDlt = getQueryDeltaBySql(resultTableSQL, new String[] { codeLevelValue, year, "01" });
      else if (parmType.equals("KZZD2"))
        objDlt = getQueryDeltaBySql(resultTableSQL, new String[] { codeLevelValue, year, "02" });
      else if (parmType.equals("KZZD3"))
        objDlt = getQueryDeltaBySql(resultTableSQL, new String[] { codeLevelValue, year, "03" });
      else if (parmType.equals("KZZD4"))
        objDlt = getQueryDeltaBySql(resultTableSQL, new String[] { codeLevelValue, year, "04" });
      else
        objDlt = getQueryDeltaBySql(resultTableSQL, new String[] { codeLevelValue, year, "05" });
    }
    catch (Exception ex)
    {
      logger.error(new StringBuffer().append("查询出错").append(ex.toString()).toString(), ex);
      throw new RuntimeException(ex.toString());
    }
    return objDlt;
  }

  /**
   * dispType "1" gives the name, "2" gives "code name", "3" joins code and name with splitStr, and
   * "4" gives the code alone. For example, code "02", name "Office", type "3" and splitStr "-"
   * give "02-Office".
   */
  private static String formatOutput(String objCode, String objName, String dispType, String splitStr)
  {
    StringBuffer strb = new StringBuffer();
    if (dispType.equals("1"))
      strb.append(objName);
    else if (dispType.equals("2"))
      strb.append(new StringBuffer().append(objCode).append(" ").append(objName).toString());
    else if (dispType.equals("3"))
      strb.append(new StringBuffer().append(objCode).append(splitStr).append(objName).toString());
    else if (dispType.equals("4")) {
      strb.append(objCode);
    }
    // Any other dispType, or an empty result such as type "4" with an empty code, falls back to
    // the name alone.
    if (strb.length() == 0)
      strb.append(objName);
    return strb.toString();
  }

  /**
   * Trims the code and cuts it to the summed length for the level. With option "2-2-3" and level 2
   * the length is 4, so "0102003" becomes "0102".
   */
  private static String getLevelValues(String strOption, String Codelevel, String Code, String userID)
  {
    String strRetValue = Code.trim();

    int nSubLen = 0;

    nSubLen = getLevelCtrlLen(strOption, Codelevel, userID);

    // When the option is missing the length is 0, so any non-empty code is cut to "".
    if (strRetValue.length() > nSubLen) strRetValue = strRetValue.substring(0, nSubLen);

    // A code shorter than the level needs, such as "010" for length 4, cannot name that level and
    // yields "".
    if (strRetValue.length() < nSubLen) strRetValue = "";

    return strRetValue;
  }

  /**
   * Builds the table, key column, name column and level-option entries for a code type. An empty
   * OPT_ID turns off level cutting in the caller, and an empty TABLENAME turns off the lookup.
   */
  private static Map opinionType(String type)
  {
    Map paramTables = new HashMap();
    String parmType = type;
    int intType = 0;

    // Upper-casing makes the keyword match case-insensitive here, unlike the exact comparison in
    // getDeltas.
    if (parmType.toUpperCase().equals("YSDW"))
      intType = 1;
    else if (parmType.toUpperCase().equals("YWKS"))
      intType = 2;
    else if (parmType.toUpperCase().equals("GNFL"))
      intType = 3;
    else if (parmType.toUpperCase().equals("XMLB"))
      intType = 4;
    else if (parmType.toUpperCase().equals("YSXM"))
      intType = 5;
    else if (parmType.toUpperCase().equals("JJFL"))
      intType = 6;
    else if (parmType.toUpperCase().equals("ZBLY"))
      intType = 7;
    else if (parmType.toUpperCase().equals("ZJXZ"))
      intType = 8;
    else if (parmType.toUpperCase().equals("ZFFS"))
      intType = 9;
    else if (parmType.toUpperCase().equals("ZCLX"))
      intType = 10;
    else if (parmType.toUpperCase().equals("GLLX"))
      intType = 11;
    else if (parmType.toUpperCase().equals("JSFS"))
      intType = 12;
    else if (parmType.toUpperCase().equals("FWLB"))
      intType = 13;
    else if (parmType.toUpperCase().equals("FWGW"))
      intType = 14;
    else if (parmType.toUpperCase().equals("SWLB"))
      intType = 15;
    else if (parmType.toUpperCase().equals("SWGW"))
      intType = 16;
    else if (parmType.toUpperCase().equals("YWLX"))
      intType = 17;
    else if (parmType.toUpperCase().equals("GXS"))
      intType = 18;
    else if (parmType.toUpperCase().equals("YHML"))
      intType = 19;
    else if (parmType.toUpperCase().equals("YHWD"))
      intType = 20;
    else if ((parmType.toUpperCase().equals("KZZD1")) || (parmType.toUpperCase().equals("KZZD2")) || (parmType.toUpperCase().equals("KZZD3")) || (parmType.toUpperCase().equals("KZZD4")) || (parmType.toUpperCase().equals("KZZD5"))) {
      intType = 21;
    }
    // A keyword not matched above leaves intType at 0, which hits no case and returns an empty
    // map.
    switch (intType)
    {
    case 1:
      paramTables.put("TABLENAME", "MA_COMPANY");
      paramTables.put("TABLEKEY", "CO_CODE");
      paramTables.put("RESULTNAME", "CO_NAME");
      paramTables.put("OPT_ID", "OPT_CO_CODE");
      break;
    case 2:
      paramTables.put("TABLENAME", "AS_ORG");
      paramTables.put("TABLEKEY", "ORG_CODE");
      paramTables.put("RESULTNAME", "ORG_NAME");
      paramTables.put("OPT_ID", "OPT_ORG_LEVEL");
      break;
    case 3:
      paramTables.put("TABLENAME", "MA_BACC");
      paramTables.put("TABLEKEY", "B_ACC_CODE");
      paramTables.put("RESULTNAME", "B_ACC_NAME");
      paramTables.put("OPT_ID", "OPT_BACC_LEVEL");
      break;
    case 4:
      paramTables.put("TABLENAME", "MA_PROJECT_TYPE");
      paramTables.put("TABLEKEY", "PROJECT_TYPE_CODE");
      paramTables.put("RESULTNAME", "PROJECT_TYPE_NAME");
      paramTables.put("OPT_ID", "OPT_CP_PROJECT_TYPE_LEVEL");
      break;
    case 5:
      // Project codes have no level option, so they are always looked up whole, and get_sbSQL
      // filters them on PD_YEAR.
      paramTables.put("TABLENAME", "PD_PROJECT");
      paramTables.put("TABLEKEY", "PD_PROJECT_CODE");
      paramTables.put("RESULTNAME", "PD_PROJECT_NAME");
      paramTables.put("OPT_ID", "");
      break;
    case 6:
      paramTables.put("TABLENAME", "MA_OUTLAYTYPE");
      paramTables.put("TABLEKEY", "OUTLAY_CODE");
      paramTables.put("RESULTNAME", "OUTLAY_NAME");
      paramTables.put("OPT_ID", "OPT_CP_OUTLAYTYPE_LEVEL");
      break;
    case 7:
      paramTables.put("TABLENAME", "MA_CP_ORIGIN");
      paramTables.put("TABLEKEY", "ORIGIN_CODE");
      paramTables.put("RESULTNAME", "ORIGIN_NAME");
      paramTables.put("OPT_ID", "OPT_CP_ORIGIN_LEVEL");
      break;
    case 8:
      paramTables.put("TABLENAME", "MA_CP_FUND");
      paramTables.put("TABLEKEY", "FUND_CODE");
      paramTables.put("RESULTNAME", "FUND_NAME");
      paramTables.put("OPT_ID", "OPT_CP_FUND_LEVEL");
      break;
    case 9:
      paramTables.put("TABLENAME", "MA_CP_PAYTYPE");
      paramTables.put("TABLEKEY", "PAYTYPE_CODE");
      paramTables.put("RESULTNAME", "PAYTYPE_NAME");
      paramTables.put("OPT_ID", "OPT_CP_PAYTYPE_LEVEL");
      break;
    case 10:
      paramTables.put("TABLENAME", "MA_CP_PAYOUT");
      paramTables.put("TABLEKEY", "PAYOUT_CODE");
      paramTables.put("RESULTNAME", "PAYOUT_NAME");
      paramTables.put("OPT_ID", "OPT_CP_PAYOUT_LEVEL");
      break;
    case 11:
      paramTables.put("TABLENAME", "MA_CP_MANAGE");
      paramTables.put("TABLEKEY", "MANAGE_CODE");
      paramTables.put("RESULTNAME", "MANAGE_NAME");
      paramTables.put("OPT_ID", "OPT_CP_MANAGE_LEVEL");
      break;
    case 12:
      paramTables.put("TABLENAME", "MA_CP_BAL_MODE");
      paramTables.put("TABLEKEY", "BAL_MODE_CODE");
      paramTables.put("RESULTNAME", "BAL_MODE_NAME");
      paramTables.put("OPT_ID", "OPT_CP_BALMODE_LEVEL");
      break;
    case 13:
      paramTables.put("TABLENAME", "MA_CP_SENDDOC_TYPE");
      paramTables.put("TABLEKEY", "SENDDOC_TYPE_CODE");
      paramTables.put("RESULTNAME", "SENDDOC_TYPE_NAME");
      paramTables.put("OPT_ID", "OPT_CP_SENDDOCTYPE_LEVEL");
      break;
    case 14:
      paramTables.put("TABLENAME", "MA_CP_SENDDOC");
      paramTables.put("TABLEKEY", "SENDDOC_CODE");
      paramTables.put("RESULTNAME", "SENDDOC_NAME");
      paramTables.put("OPT_ID", "OPT_CP_SENDDOC_LEVEL");
      break;
    case 15:
      // Every entry is empty, so the caller skips the query for SWLB.
      paramTables.put("TABLENAME", "");
      paramTables.put("TABLEKEY", "");
      paramTables.put("RESULTNAME", "");
      paramTables.put("OPT_ID", "");
      break;
    case 16:
      paramTables.put("TABLENAME", "MA_CP_INCEPTDOC");
      paramTables.put("TABLEKEY", "INCEPTDOC_CODE");
      paramTables.put("RESULTNAME", "INCEPTDOC_NAME");
      paramTables.put("OPT_ID", "OPT_CP_INCEPTDOC_LEVEL");
      break;
    case 17:
      paramTables.put("TABLENAME", "MA_CP_OPERATION_TYPE");
      paramTables.put("TABLEKEY", "OPERATION_TYPE_CODE");
      paramTables.put("RESULTNAME", "OPERATION_TYPE_NAME");
      paramTables.put("OPT_ID", "OPT_CP_OPERATION_TYPE_LEVEL");
      break;
    case 18:
      paramTables.put("TABLENAME", "MA_CP_PROVIDER");
      paramTables.put("TABLEKEY", "PROVIDER_CODE");
      paramTables.put("RESULTNAME", "PROVIDER_NAME");
      paramTables.put("OPT_ID", "OPT_CP_PROVIDER_LEVEL");
      break;
    case 19:
      paramTables.put("TABLENAME", "MA_BANK");
      paramTables.put("TABLEKEY", "BANK_CODE");
      paramTables.put("RESULTNAME", "BANK_NAME");
      paramTables.put("OPT_ID", "");
      break;
    case 20:
      paramTables.put("TABLENAME", "MA_BANKNODE");
      paramTables.put("TABLEKEY", "BANKNODE_CODE");
      paramTables.put("RESULTNAME", "BANKNODE_NAME");
      paramTables.put("OPT_ID", "");
      break;
    // KZZD1 to KZZD5 share the extend table; they differ only in level option and, through
    // getDeltas, in extend type.
    case 21:
      paramTables.put("TABLENAME", "MA_CP_EXTEND");
      paramTables.put("TABLEKEY", "EXTEND_CODE");
      paramTables.put("RESULTNAME", "EXTEND_NAME");
      if (parmType.toUpperCase().equals("KZZD1")) {
        paramTables.put("OPT_ID", "OPT_CP_EXTEND01_LEVEL");
      } else if (parmType.toUpperCase().equals("KZZD2")) {
        paramTables.put("OPT_ID", "OPT_CP_EXTEND02_LEVEL");
      } else if (parmType.toUpperCase().equals("KZZD3")) {
        paramTables.put("OPT_ID", "OPT_CP_EXTEND03_LEVEL");
      } else if (parmType.toUpperCase().equals("KZZD4")) {
        paramTables.put("OPT_ID", "OPT_CP_EXTEND04_LEVEL");
      } else if (parmType.toUpperCase().equals("KZZD5")) {
        paramTables.put("OPT_ID", "OPT_CP_EXTEND05_LEVEL");
      }
      else
        paramTables.put("OPT_ID", "");
      break;
    }
    return paramTables;
  }

  /**
   * Runs one query on its own connection; the finally block closes it whether the query succeeds
   * or throws.
   */
  private static Delta getQueryDeltaBySql(String sql, String[] values)
    throws RuntimeException
  {
    Connection conn = DAOFactory.getInstance().getConnection();
    Delta ret = null;
    try {
      ret = DBHelper.queryToDelta(conn, sql, values);
    }
    finally {
      DBHelper.closeConnection(conn);
    }
    return ret;
  }

  /**
   * Reads the level option for userID and sums its first codeLevel lengths. A null or blank option
   * gives 0; a level above the segment count is capped, so "2-2" at level 3 gives 4.
   */
  private static int getLevelCtrlLen(String strOption, String codeLevel, String userID)
  {
    int iLen = 0;

    String strCtrl = GeneralFunc.getOption(strOption, userID);

    if ((strCtrl == null) || (strCtrl.trim().length() == 0)) return iLen;

    List ctrlLens = StringTools.split(strCtrl, "-");
    int iMaxLevelNum = ctrlLens.size();

    // codeLevel must be an integer string; a non-numeric value throws NumberFormatException.
    if (Integer.parseInt(codeLevel) > iMaxLevelNum) codeLevel = String.valueOf(iMaxLevelNum);

    int iLevel = Integer.parseInt(codeLevel);

    for (int i = 0; i < iLevel; i++) {
      iLen += Integer.parseInt((String)ctrlLens.get(i));
    }

    return iLen;
  }

  /**
   * Inner class, so an enclosing CodeInterpretInterface instance is needed to create it; its
   * fields are filled from the clock when it is constructed.
   */
  class Datesimple
  {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-H-mm-ss");
    Date currentTime = new Date();
    /**
     * Field initialisers run in declaration order, so the formatted string and tokenizer exist
     * before the six nextToken calls read year, month, day, hour, minute and second.
     */
    String str_date = this.formatter.format(this.currentTime);
    StringTokenizer token = new StringTokenizer(this.str_date, "-");

    String year = this.token.nextToken();
    String month = this.token.nextToken();
    String day = this.token.nextToken();
    String hh = this.token.nextToken();
    String mm = this.token.nextToken();
    String second = this.token.nextToken();
    /**
     * Builds a Chinese date-time label with literal backslashes after the year, hour and second
     * parts.
     */
    String riqi = new StringBuffer().append(this.year).append("年\\").append(this.month).append("月").append(this.day).append("日").append(" ").append(this.hh).append("点\\").append(this.mm).append("分").append(this.second).append("秒\\").toString();
    String newdir = new StringBuffer().append(this.year).append(this.month).append(this.day).toString();
    /**
     * Joins hour, minute and second; the "H" pattern leaves hours before ten unpadded, so 9:05:07
     * gives "90507".
     */
    String wenjian = new StringBuffer().append(this.hh).append(this.mm).append(this.second).toString();

    Datesimple()
    {
    }
  }
}
