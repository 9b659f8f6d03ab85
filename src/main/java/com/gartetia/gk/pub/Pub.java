/*
 * Static helpers for the pages and services around it: they build SQL text and bound-parameter
 * lists, run single-value or single-row lookups and batch updates, and turn request XML into
 * comma-joined value strings. They also produce XML and HTML fragments for page definitions and
 * decide which monthly or quarterly columns a page shows. Visibility answers come back as the
 * strings "true" and "false". Most lookups go through DBHelper with the data source from
 * DAOFactory, and each result is returned directly to the caller. Apart from the logger and its
 * cached class object the class holds no state, so the methods can be called in any order.
 */
package com.gartetia.gk.pub;

import com.gartetia.gk.config.CustomPage;
import com.gartetia.gk.dflt.GetBillDefBean;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.LangResource;
import com.gartetia.gp.pub.RightUtil;
import com.gartetia.gp.pub.SessionUtils;
import com.gartetia.gp.util.StringTools;
import com.gartetia.gp.util.XMLTools;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Pub{
	/**
	 * The logger is named after this class, which is resolved by name through loadClass on first
	 * use and kept in classPubClass.
	 */
	private static Logger logger = Logger.getLogger(Pub.classPubClass == null ? (classPubClass = loadClass("com.gartetia.gk.pub.Pub")) : Pub.classPubClass);
	
	
	
	/**
     * 将字符串中的|替换为,后生成IN语句的占位符
     * @param str
     * @param sqlPlaces
     * @return
     */
    public static String getInSqlSplit(String str,ArrayList sqlPlaces){
    	// Every | becomes a comma first, so "a|b|c" gets the same treatment in getInSql as
    	// "a,b,c".
    	str = str.replaceAll("\\|", "\\,");
    	return getInSql(str,sqlPlaces);
    }
    
    /**
     * Returns one ? per comma-separated item and appends each item, in the same order, to
     * sqlPlaces, so the caller can bind them by position; for example "x,y" gives "?,?" and adds x
     * then y.
     */
    public static String getInSql(String str,ArrayList sqlPlaces){
		String[] s = str.split(",");
		StringBuffer sqlStr = new StringBuffer();
		// String.split drops trailing empty items, so the array is empty only when str is made of
		// commas alone (for example ",,"); then one placeholder binds the whole string.
		if(s.length>0){
			for(int i=0;i<s.length;i++){
				if(i>0){
					sqlStr.append(",");
				}
				sqlStr.append("?");
				sqlPlaces.add(s[i]);
			}
		}else{
			sqlStr.append("?");
			sqlPlaces.add(str);
		}
		return sqlStr.toString();
	}
    
    /**
     * Works like getInSql, but drops the first and last character of each item before binding it.
     * For example "'a','b'" yields "?,?" with a and b, so every item must be at least two
     * characters long.
     */
    public static String getInSqlFull(String str,ArrayList sqlPlaces){
		String[] s = str.split(",");
		StringBuffer sqlStr = new StringBuffer();
		if(s.length>0){
			for(int i=0;i<s.length;i++){
				if(i>0){
					sqlStr.append(",");
				}
				sqlStr.append("?");
				sqlPlaces.add(s[i].substring(1,s[i].length()-1));
			}
		}else{
			sqlStr.append("?");
			sqlPlaces.add(str.substring(1,str.length()-1));
		}
		return sqlStr.toString();
	}
    
    /**
  	 * 获取单位的的单位类型
  	 * 
  	 * @param coCode
  	 * @return
  	 */
  	public static String getCoCodeType(String coCode) {
  		// The company code is bound as a parameter; the single value in the first column is
  		// returned as a String.
  		StringBuffer sql = new StringBuffer();
  		sql.append(" SELECT CO_TYPE_CODE FROM MA_COMPANY WHERE CO_CODE = ?");
  		return (String) DBHelper.queryOneValue(DAOFactory.getDataSource(), sql.toString(), new String[] { coCode });
  	}
  	
  	
  	/**
  	 * 获取是不是最底层单位的
  	 * 
  	 * @param coCode
  	 * @param nd
  	 * @return
  	 */
  	public static String getIsLowest(String coCode,String nd) {

  		StringBuffer sql = new StringBuffer();
  		// Unlike getCoCodeType, this lookup is limited to the given year ND.
  		sql.append(" SELECT IS_LOWEST FROM MA_COMPANY WHERE CO_CODE = ?");
  		sql.append(" AND ND=?");
  		return (String) DBHelper.queryOneValue(DAOFactory.getDataSource(), sql.toString(), new String[] { coCode, nd});
  	}
    
    public static String getCoCodeFinaLevel(String coCode) {
      	StringBuffer sql = new StringBuffer();
      	// The year comes from the current calendar through getNd, not from the caller.
      	String nd=getNd();
        sql.append("select FINA_LEVEL from ma_company where CO_CODE=?");
     	sql.append(" and nd= ?");
        return (String) DBHelper.queryOneValue(DAOFactory.getDataSource(), sql.toString(), new String[] { coCode ,nd});
    }
   
    public static String getGcoCode(String coCode,String nd) {
        StringBuffer sql = new StringBuffer();
        // F_CO_CODE is read as the parent unit's code for the given year.
        sql.append("SELECT F_CO_CODE FROM MA_COMPANY WHERE CO_CODE=? and ND=?");
        return (String) DBHelper.queryOneValue(DAOFactory.getDataSource(), sql.toString(), new String[]{coCode,nd});
    }  
    
    public static Map getGCodeName(String coCode,String nd) {
        StringBuffer sql = new StringBuffer();
        // Returns the code and name of the parent unit found through F_CO_CODE. The year is bound
        // twice, once for the inner lookup and once for the outer one.
        sql.append("Select CO_CODE,CO_NAME From ma_company Where CO_CODE In (SELECT F_CO_CODE FROM MA_COMPANY Where CO_CODE=? And ND=? ) And nd=?");
        return DBHelper.queryOneRow(DAOFactory.getDataSource(), sql.toString(), new String[]{coCode,nd,nd});
    }
    
    public static String getOpertionTypeName(String OperationTypeCode,String nd) {
        StringBuffer sql = new StringBuffer();
        sql.append("Select OPERATION_TYPE_NAME From ma_cp_operation_type Where operation_type_code=? And nd=?");
        return (String) DBHelper.queryOneValue(DAOFactory.getDataSource(), sql.toString(), new String[]{OperationTypeCode,nd});
    }
    
    /**
     * 获取当前的日期字符串
     * 
     * @return
     */
    public static String getCurDateStr(){
    	GregorianCalendar date = new GregorianCalendar();
    	StringBuffer dateStr = new StringBuffer();
    	// Produces year-month-day with month and day padded to two digits by getMonth and getDay.
    	dateStr.append(getYear(date)).append("-").append(getMonth(date)).append("-").append(getDay(date));
    	
    	return dateStr.toString();
    }
	
	/**
	 * 获取年度
	 * 
	 * @return
	 */
	public static String getNd(){
	 // Uses the default time zone and locale; the four-digit year string is what the lookups here
	 // bind as ND.
	 GregorianCalendar G = new GregorianCalendar();
	 
	 return getYear(G);
	}
	
	/**
	 * 获取年
	 * @param curDay
	 * @return
	 */
	private static String getYear(GregorianCalendar curDay){
		return String.valueOf(curDay.get(GregorianCalendar.YEAR));
	}
	
	/**
	 * 获取月
	 * @param curDay
	 * @return
	 */
	private static String getMonth(GregorianCalendar curDay){
		// Calendar months count from 0, hence the +1. March is 2, becomes "3", then "03".
		String month = String.valueOf(curDay.get(GregorianCalendar.MONTH) + 1);
		if(month.length() == 1){
			month = new StringBuffer().append("0").append(month).toString();
		}
		
		return month;
	}
	
	/**
	 * 获取日
	 * @param curDay
	 * @return
	 */
	private static String getDay(GregorianCalendar curDay){
		// Days count from 1, so no offset is needed here. Only the single-digit days 1 to 9 get
		// the leading zero.
		String day = String.valueOf(curDay.get(GregorianCalendar.DAY_OF_MONTH));
		if(day.length() == 1){
			day = new StringBuffer().append("0").append(day).toString();
		}
		
		return day;
	}
    
    
    
    /**
  	 * 判断某列在指定季度是否显示，TRUE-显示，FALSE-不显示
  	 * 
  	 * @param colName
  	 * @param quarter
  	 * @return
  	 */
  	public static String isColVisibleForDPSum(String colName, String quarter) {
  		// Columns not starting with MONTH or QUARTER are visible in every quarter 1 to 4. For
  		// quarter "2", "MONTH05_AMT" is visible and "MONTH07_AMT" is not. Quarter 1 matches
  		// QUARTER1 by case-insensitive equality, while the other quarters match any name that
  		// starts with QUARTERn. A quarter outside "1" to "4" makes every column "false".
  		if (quarter.equals("1")) {
  			if (colName.startsWith("MONTH01") || colName.startsWith("MONTH02") || colName.startsWith("MONTH03") || colName.equalsIgnoreCase("QUARTER1")
  					|| (!colName.startsWith("MONTH") && !colName.startsWith("QUARTER")))
  				return "true";
  		} else if (quarter.equals("2")) {
  			if (colName.startsWith("MONTH04") || colName.startsWith("MONTH05") || colName.startsWith("MONTH06") || colName.startsWith("QUARTER2")
  					|| (!colName.startsWith("MONTH") && !colName.startsWith("QUARTER")))
  				return "true";
  		} else if (quarter.equals("3")) {
  			if (colName.startsWith("MONTH07") || colName.startsWith("MONTH08") || colName.startsWith("MONTH09") || colName.startsWith("QUARTER3")
  					|| (!colName.startsWith("MONTH") && !colName.startsWith("QUARTER")))
  				return "true";
  		} else if (quarter.equals("4")) {
  			if (colName.startsWith("MONTH10") || colName.startsWith("MONTH11") || colName.startsWith("MONTH12") || colName.startsWith("QUARTER4")
  					|| (!colName.startsWith("MONTH") && !colName.startsWith("QUARTER")))
  				return "true";
  		}
  		return "false";
  	}
  	
  	
  	
  	/**
  	 * Collects the comma-joined DEC_RECORD_ID values for a bill, kept only where the linked
  	 * balance has AM_MONEY above zero.
  	 */
  	public static String getDecBillID(String pDEC_BILL_ID,String pDEC_PAGE_TYPE_CODE){
  		String strSQL="";
  	    // Page type "1" checks DP_BALANCE and "2" checks BI_BALANCE; any other type skips the
  	    // query and returns "".
  	    if (pDEC_PAGE_TYPE_CODE.equals("1")){
  	    	strSQL="Select DEC_RECORD_ID From MA_CP_DEC_RECORD A,DP_BALANCE B Where A.DEC_BALANCE_ID=B.DP_BALANCE_ID And B.AM_MONEY>0 "
  	    	+"AND A.DEC_BILL_ID=?";
  	    }else if (pDEC_PAGE_TYPE_CODE.equals("2")){
  	    	strSQL="Select DEC_RECORD_ID From MA_CP_DEC_RECORD A,BI_BALANCE B Where A.DEC_BALANCE_ID=B.BI_BALANCE_ID And B.AM_MONEY>0 "
  	    	+"AND A.DEC_BILL_ID=?";
  	    }else{
  	    	return "";
  	    }
  	    
  	    Delta dta = DBHelper.queryToDelta(DAOFactory.getDataSource(),strSQL,new String[]{pDEC_BILL_ID});
  	    StringBuffer DecRecordID=new StringBuffer();
  	    // Each row's ID is joined with commas and no comma at the end, so ids 7 and 9 give "7,9",
  	    // and no rows gives "".
  	    for (Iterator it = dta.iterator(); it.hasNext();) {
			TableData td = (TableData) it.next();
  	    	if(DecRecordID.length()>0){
  	    		DecRecordID.append(",");
  	    	}
  	    	DecRecordID.append(td.getFieldValue("DEC_RECORD_ID"));
  	    }
  	    return DecRecordID.toString();
  	}
  	
  	
  	/**
  	 * Sends every SQL string in list order as one plain-statement batch on a connection of its
  	 * own.
  	 */
  	public static void executeBatchSQL(List sqlList,DataSource ds) throws BusinessException {
		Connection conn = null;
		Statement ps = null;
		try {
			
			conn = ds.getConnection();
			ps = conn.createStatement();
			
			for (int i = 0; i < sqlList.size(); i++) {
				ps.addBatch(((String) sqlList.get(i)));
				logger.debug("(String)sqlList.get(i)" + (String) sqlList.get(i));
			}
			ps.executeBatch();
		} 
		catch (Exception e) {
			// Any failure, including a bad entry in the list, becomes a BusinessException that
			// only carries a fixed message; the cause goes only to the error log.
			e.getMessage();
			logger.error("批量执行sql语句出错:"+e.getMessage());
			throw new BusinessException("批量执行sql语句出错！");
		} 
		finally  {
			// Runs on success and on failure, so the connection and statement are always handed to
			// DBHelper for closing.
			DBHelper.closeConnection(conn, ps, null);
		}
	}
  	
    public static String getSeasonByMonth(String month) {
        String retStr="1";
        // A non-numeric month throws NumberFormatException. A number outside 1 to 12 hits the
        // default branch and keeps the initial "1".
        int _month = Integer.parseInt(month);
        // The empty cases fall through, so months 1 to 3 give "1", 4 to 6 give "2", and so on;
        // "08" parses to 8 and returns "3".
        switch (_month) {
            case 1:;
            case 2:;
            case 3:
                // in season 1
                retStr="1";
                break;
            case 4:;
            case 5:;
            case 6:
                // in season 2
                retStr="2";
                break;
            case 7:;
            case 8:;
            case 9:
                // in season 3
                retStr="3";
                break;
            case 10:;
            case 11:;
            case 12:
                // in season 4
                retStr="4";
                break;
            default:
                break;
        }
        return retStr;
    }
    
    public static String isColVisible(String colName, String quarter) {
        // Only the exact, case-sensitive names ORG_MONEY1 to ORG_MONEY12 can be visible, three per
        // quarter. For example ORG_MONEY5 is "true" only for quarter "2"; any other name is always
        // "false".
        if (quarter.equals("1") && (
            colName.equals("ORG_MONEY1") ||
            colName.equals("ORG_MONEY2") ||
            colName.equals("ORG_MONEY3")
            ))
            return "true";
        else if (quarter.equals("2") &&
                 (colName.equals("ORG_MONEY4") ||
                  colName.equals("ORG_MONEY5") ||
                  colName.equals("ORG_MONEY6")))
            return "true";
        else if (quarter.equals("3") &&
                 (colName.equals("ORG_MONEY7") ||
                  colName.equals("ORG_MONEY8") ||
                  colName.equals("ORG_MONEY9")))
            return "true";
        else if (quarter.equals("4") &&
                 (colName.equals("ORG_MONEY10") ||
                  colName.equals("ORG_MONEY11") ||
                  colName.equals("ORG_MONEY12")))
            return "true";
        else
            return "false";

    }
     
    /**
     * Each entry of values is one row of comma-separated parameters for sql. dateFlags lists the
     * 1-based parameter positions, as strings, that are bound as dates.
     */
    public static int executeBatchSql(DataSource ds, String sql, List values, List dateFlags)
           throws BusinessException {
    	Connection conn = null;
    	PreparedStatement ps = null;

       
        try {
        	conn = ds.getConnection();
        	ps = conn.prepareStatement(sql);
           
            // With no rows the statement runs once without parameters and returns the driver's
            // update count.
            if (null == values || values.size() <= 0) {
                return ps.executeUpdate();
            }
            else {
                for (int i = 0, size = values.size(); i < size; i++) {
                    setStatementParameters(ps, (String) values.get(i), dateFlags);
                    ps.addBatch();
                }
                ps.executeBatch();
                // For batches the row count of values is returned, not the per-row update counts
                // from executeBatch.
                return values.size();
            }
        } 
        catch (SQLException sqle) {
            // Here SQL errors surface unchecked as RuntimeException, not as the declared
            // BusinessException.
            throw new RuntimeException(sqle);
        } 
        finally {
        	DBHelper.closeConnection(conn, ps, null);
        }
    }

	private static void setStatementParameters(PreparedStatement preparedStmt, String splitValues, List dateFlags) throws SQLException {
    
        // Parameters are bound in split order at 1-based positions. With dateFlags ["2"], the
        // second item is parsed by java.sql.Date.valueOf, which expects yyyy-[m]m-[d]d and throws
        // IllegalArgumentException otherwise.
        List valueList = StringTools.split(splitValues, ",");
        for (int i = 0; i < valueList.size(); i++) {
            String paramValue = (String) valueList.get(i);

            if (null == paramValue) {
            	// A null item is bound as SQL NULL with type CHAR instead of going through
            	// setObject.
            	preparedStmt.setNull(i + 1, Types.CHAR);
            }
            else if (dateFlags != null && dateFlags.contains(String.valueOf(i + 1))) {
                    Date date = Date.valueOf(paramValue);
                    preparedStmt.setDate(i + 1, date);
            }
            else {
            	// All other items stay strings, so the driver must convert them to the column
            	// types.
            	preparedStmt.setObject(i + 1, paramValue);
            }
        }
    }
    
    public static Map getIsInctrloutCoType(String compoId){
    	StringBuffer sql =new StringBuffer();
    	sql.append(" SELECT IS_INCTRLOUT,IS_CZCOTYPE,FINDKEY FROM MA_INCTRLOUT_COMPO WHERE COMPO_ID = ?");
    	// Returns the IS_INCTRLOUT, IS_CZCOTYPE and FINDKEY columns as one row map for the
    	// component.
    	return  DBHelper.queryOneRow(DAOFactory.getDataSource(),sql.toString(), new String[]{compoId});
    	
    }
    
    public static String getIsInctrloutFundCode(String compoId)throws SQLException{
    	StringBuffer sql =new StringBuffer();
    	sql.append(" SELECT FUND_CODE FROM MA_CP_INCTRLOUT_F WHERE COMPO_ID = ?");
    	// This DBHelper overload is called without a data source argument, unlike the lookups
    	// above.
    	Delta delta = DBHelper.queryToDelta(sql.toString(), new String[]{compoId});
    	
    	String fundCode ="";
    	for (Iterator it = delta.iterator(); it.hasNext();) {
			TableData td = (TableData) it.next();
			// Every code, including the last, is followed by a comma, so codes F1 and F2 give
			// "F1,F2,"; no rows give "".
			fundCode =fundCode+td.getFieldValue("FUND_CODE")+",";
    	}
    	return fundCode;
    }
	/**
	 * 根据COMPO_ID 获取业务类型
	 * @param compoId
	 * @return
	 */
	public static String getIsInctrloutOptTypeCode(String compoId)throws SQLException{
	    	StringBuffer sql =new StringBuffer();
	    	sql.append(" SELECT OPERATION_TYPE_CODE FROM MA_CP_INCTRLOUT_F WHERE COMPO_ID = ?");
	    	Delta delta = DBHelper.queryToDelta(sql.toString(), new String[]{compoId});
	    	
	    	String code ="";
	    	for (Iterator it = delta.iterator(); it.hasNext();) {
				TableData td = (TableData) it.next();
				// Like the fund codes, each operation type code ends with a comma, so rows A and B
				// give "A,B,".
				code =code+td.getFieldValue("OPERATION_TYPE_CODE")+",";
	    	}
	    	return code;
	}  
   
    public static Map getCoCodeAccountInfo(String CoCode,String nd) throws BusinessException{
    	Map accountMap = null;
    	StringBuffer sql =new StringBuffer();
    	// Only account rows with ACCO_TYPE '04' are read, and the first matching row is returned.
    	sql.append("SELECT * FROM V_CP_PAY_IF WHERE CO_CODE = ? AND ND = ? AND ACCO_TYPE = '04'");
    	
    	accountMap = DBHelper.queryOneRow(DAOFactory.getDataSource(),sql.toString(), new String[]{CoCode,nd});
    	
    	// Callers always get a map; when no row matches it is an empty HashMap.
    	return accountMap != null ? accountMap : new HashMap();
    }
    
    public static String getCompoNumLim(HttpServletRequest request, String findKey){
		// The user ID is read from the session attribute svUserID and passed on with the fixed
		// scope "fquote" and the given key.
		return RightUtil.getUserNumLimCondition(request, SessionUtils
				 .getAttribute(request, "svUserID"), "fquote", findKey, null, null);
    }

    public static Map getKeyValues(String FieldNames,String strXml){
		// A null or blank XML string returns null, not an empty map.
		if(strXml==null||strXml.trim().equals(""))
			return null;
		
		Map keyValues = new HashMap();
    	StringBuffer KEY = new StringBuffer();
    	StringBuffer VALUE = new StringBuffer();

    	Document document=XMLTools.stringToDocument(strXml);
    	Element root=document.getDocumentElement();
    	NodeList nodeList=null;
    	Node node = null;
    	// Every element named FieldNames anywhere under the root is visited in document order.
    	nodeList=root.getElementsByTagName(FieldNames);
    	for (int i = 0,num=nodeList.getLength(); i < num; i++) {
    		if(i>0){
    			KEY.append(",");
    			VALUE.append(",");
    		}
    		node = nodeList.item(i);
        	Node firstChild = node.getChildNodes().item(0);
        	// An element with no children adds "" to VALUE, so the value positions still line up
        	// with KEY.
        	String strValue = firstChild == null ? "" : firstChild.getNodeValue();

        	KEY.append(FieldNames);
            VALUE.append(strValue);
		}
		// KEY repeats the tag name once per match. Two <A> elements holding x and y give KEY "A,A"
		// and VALUE "x,y".
		keyValues.put("KEY",KEY.toString());
		keyValues.put("VALUE",VALUE.toString());
		return keyValues;
    }
    
    public static String getNamedFieldValues(String FieldNames,String strXml){
		if(strXml==null||strXml.trim().equals(""))
			return null;
		StringBuffer result = new StringBuffer();
		// Scans the raw text without parsing the XML, so only tags written exactly as <name>
		// match; a tag with attributes or a different case is not seen.
		String startNodeTagName="<"+FieldNames+">";
		String endNodeTagName="</"+FieldNames+">";
		int i=strXml.indexOf(startNodeTagName);
		if(i>-1){
			int j;
			// prev holds the start position of the previously handled tag
			int prev=0;
			// The loop stops when no further start tag is found, because i becomes -1 and drops
			// below prev. It also stops when a start tag has no end tag after it.
			while(prev<=i){
				j=strXml.indexOf(endNodeTagName,i);
				if(j>i){
					String str=strXml.substring(i+startNodeTagName.length(),j);
					// Blank contents are skipped, so "<F>a</F><F> </F><F>b</F>" gives "a,b".
					if(!str.trim().equals("")){
						if(result.length()>0){
							result.append(",");
						}
						result.append(str);
					}
				}
				prev=i;
				i=j<0 ? -1 : strXml.indexOf(startNodeTagName,j);
			}
		}
		return result.toString();
    }
    
    public static boolean isSaveSuccess(String result) {
		if( result == null || result.trim().equals("")) {
			return false;
		}

		Document document=XMLTools.stringToDocument(result);
		Element root = document.getDocumentElement();
		// A missing attribute reads as "", and Boolean.valueOf treats everything except a
		// case-insensitive "true" as false.
		String successFlag = root.getAttribute("success");

		if( Boolean.valueOf(successFlag).booleanValue() == false) {
			return false;
		}
		else {
			return true;
		}
	}
    
    /**
     * 判断当前计划是否能够拨付
     * @param CoCode
     * @param interfaceName
     * @param planId
     * @return
     */
    public static String isDisposeBalance(String CoCode,String interfaceName,String planId){
    	// Plans start as payable and only the balance check below can mark them "false".
    	String isDispose = "true";
//    	批复控制单位是否启余额控制
    	if(getGkOptionValue.getDecBalFlag(CoCode).equalsIgnoreCase("0")){
//    		获取批复当前余额
    		String curmoney = DBHelper.queryOneValue("select cur_money-org_money from "+interfaceName+" where process_inst_id=?", new String[]{planId}).toString();
    		// Only a balance whose text is exactly "0" marks the plan as not payable.
    		if(curmoney.equals("0")){
    			isDispose = "false";
    		}
    	}
    	return isDispose;
    }
    
    /**
     * 获取收款账户名称
     * @param vouNo
     * @return
     */
    public static String SelectFieldValue(String vouNo){
    	// Returns RECE_ACC_NAME of the voucher with this number; the result is turned into a
    	// string with toString.
    	return DBHelper.queryOneValue("select RECE_ACC_NAME from CP_VOUCHER where  VOU_NO=?", new String[] {vouNo}).toString();
    }

    /**
     * 获取扩展字段
     * @param customPage
     * @param dialogWidth
     * @param getDef
     * @return
     */
    public static String ShowDAttr(CustomPage customPage,String dialogWidth,GetBillDefBean getDef){
    	 StringBuffer result = new StringBuffer();
    	 // When this option is Y, the first extended field reads its choices from MA_CO_ORG_ACC
    	 // instead of its own extend table.
    	 String isEdit = GeneralFunc.getOption("OPT_CO_ACC_CODE");
		 // Builds one <field> element for each of D_ATTR1 to D_ATTR5, taking the caption from the
		 // language resource key D_ATTRn_NAME.
		 for(int i=1;i<=5;i++){
			 String fieldName = "D_ATTR"+i;
			 String fieldLangName = fieldName+"_NAME";
			 String fieldnameTxt = LangResource.getInstance().getLang(fieldLangName);
			 String isInclude = customPage.isInclude(fieldName);
			 String isReadOnly = customPage.isReadOnly(fieldName);
			 String userCon=customPage.userCondi(fieldName);
			 String type = customPage.getExtendElementType(fieldName);
			 result.append("<field name='");
			 
			 // Type "1" fields are named D_ATTRn_NAME and become ForeignBox tree pickers. Type "2"
			 // fields become plain text boxes, and any other type becomes a ComboBox filled from
			 // the valset query for MA_CP_EXTENDn.
			 if ( "1".equals(type) ){
					result.append(fieldLangName);
			 }else{
				 result.append(fieldName);
			 }
			 
			 result.append("' caption='").append(fieldnameTxt)
				.append("' width='100' isvisible='").append(isInclude)
				.append("' usercond='").append(userCon)
				.append("' isallowinput='true' isreadonly='").append(isReadOnly).append("'");
			 
			 if ( "1".equals(type) ){
				result.append(" editboxtype='ForeignBox' ");
				// The query id gets its closing quote from the condition append that follows.
				if (i == 1 && isEdit.equalsIgnoreCase("Y")) {
					result.append("sqlid='gk-selectPage.getDataFromMA_CO_ORG_ACC");
				}else {
					result.append("sqlid='gk-selectPage.getDataFromMA_CP_EXTEND").append(i);
				}				
				
				// dialogWidth goes into the condition attribute of each picker.
				result.append("' condition='")
					.append(dialogWidth)
					.append("' istreeview='true'");
				if(getDef != null){
				     // Defaults for type "1" are looked up by the _NAME key, the same name the
				     // field carries; the other types use D_ATTRn.
				     result.append(" defvalue='").append(getDef.getDef(fieldLangName)).append("'");
			    }
			 }else if ( "2".equals(type) ){
				 result.append(" editboxtype='TextBox'");
				 // A defvalue attribute is written only when a default bean is given.
				 if(getDef != null){
				     result.append(" defvalue='").append(getDef.getDef(fieldName)).append("'");
			    }
			 }else{
				 result.append(" editboxtype='ComboBox' ");
				 result.append("sqlid='gk-valset.getDataFromMA_CP_EXTEND").append(i);
				 result.append("' condition='")
					.append(dialogWidth)
					.append("'");
				 if(getDef != null){
				     result.append(" defvalue='").append(getDef.getDef(fieldName)).append("'");
			    }
			 }
			 result.append("/>\n");
		 }
		return result.toString();
    }
    
    
    /**
     * 产生特定的脚本语句
     * @param fileName 文件名
     * @param projectPath
     * @return String 生成的脚本语句
     */
    public static String addSpecialScript(String fileName, String projectPath) {
       StringBuffer scriptStr = new StringBuffer("<SCRIPT language=\"javascript\"");
        
       // The path gets a leading slash and repeats projectPath. ("a", "web") gives
       // src="/web/script/web/a.js".
       scriptStr.append(" src=\"/" + projectPath + "/script/");
       
       scriptStr.append(projectPath + "/" + fileName + ".js" + "\"></SCRIPT>\n");
       return scriptStr.toString();
    }
    
    public static String addSpecialScript(String fileName, String projectPath, String fileFolder) {
        StringBuffer scriptStr = new StringBuffer("<SCRIPT language=\"javascript\"");
         
        // This overload adds no leading slash and uses fileFolder for the sub-folder. ("a",
        // "/web", "x") gives src="/web/script/x/a.js".
        scriptStr.append(" src=\"" + projectPath + "/script/");
        
        scriptStr.append(fileFolder + "/" + fileName + ".js" + "\"></SCRIPT>\n");
        return scriptStr.toString();
     }
     
    
    /**
     * 因为oracle 的IN只支持1000，因此要添加判断
     * @param oracleField
     * @param oracleValue
     * @return
     */
    public static String getOraMaxInSql(String oracleField,String oracleValue) {
    	StringBuffer retSql = new StringBuffer();
    	// Single quotes are removed before splitting on commas, so both 'a','b' and a,b give the
    	// values a and b.
    	List totalValue = Arrays.asList(oracleValue.replaceAll("'", "").split(","));
    	List subList = null;
    	int listSize = totalValue.size();
    	retSql.append(" ( ");
    	// While more than 1000 values remain, the first 800 go into their own IN list and the next
    	// one is joined with OR. For 2500 values this gives two lists of 800 and a last list of
    	// 900.
    	while(listSize > 1000) {
    		subList = totalValue.subList(0, 800);
    		retSql.append(oracleField);
    		retSql.append(" IN ( ");
    		retSql.append(instanceListToSqlStr(subList));
    		retSql.append(" ) OR ");
    		// subList returns a view of the list, so each pass narrows the same backing list and
    		// copies nothing.
    		totalValue = totalValue.subList(800, listSize);
    		listSize = totalValue.size();
    	}
    	if(listSize > 0) {
    		retSql.append(oracleField);
    	    retSql.append(" IN ( ");
    	    retSql.append(instanceListToSqlStr(totalValue));
    	    retSql.append(" )");
    	}else {
    		String tempSql = retSql.toString();
    		// Cuts the text built so far at its last OR.
    		retSql = new StringBuffer(tempSql.substring(0,tempSql.lastIndexOf("OR")));
    	}
    	// The whole OR chain is wrapped in brackets so it can sit inside a larger WHERE clause.
    	retSql.append(" ) ");
    	return retSql.toString();
    }
    
    
    /**
     * 把一个list中的String变成用,号分隔的
     * @param totalValue
     * @return
     */
    public static String instanceListToSqlStr(List totalValue) {
    	StringBuffer sb = new StringBuffer();
    	// Each value is wrapped in single quotes and a comma goes between them, so [a, b] gives
    	// 'a','b' and an empty list gives "". Quotes inside a value are left as they are.
    	for(Iterator it = totalValue.iterator();it.hasNext();) {
    		String temp = (String)it.next();
   		sb.append("'");
   		sb.append(temp);
   		if(it.hasNext()) {
   			sb.append("',");
   		}else sb.append("'");
    	}
    	return sb.toString();
    }

    
    static Class loadClass(String s) {
        try {
            // A failed lookup is rethrown as NoClassDefFoundError, so it stops class setup without
            // needing a checked exception.
            return Class.forName(s);
        }catch(ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
    
    /**
     * Stays null until the logger setup resolves and stores the class.
     */
    static Class classPubClass;
}
