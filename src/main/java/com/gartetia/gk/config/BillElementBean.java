/*
 * Reads element configuration for a bill type and year from MA_CP_BILL_ELEMENT and related tables,
 * and turns it into several forms: XML strings of element attributes, maps from element code to
 * level-control length, comma lists of level fields, and DOM documents of field properties placed
 * on a servlet request. All methods are static, and the logger is the only shared state; most
 * methods open a connection from DAOFactory and close it in a finally block. A level-control
 * length comes from an option value made of level widths joined by "-": the first LEVEL_CTRL
 * widths are summed. billElementToString drives the XML path: DeltaToFieldStr2 collects the
 * level-controlled rows into a list table, setLevelCtrlLen fills it through two lookups and
 * calculateLen, and the XML is then written from the original rows. setElementFieldProp drives the
 * field-property path through getFieldPropMap, getFieldPropMapForEachTable and getFieldPropStr.
 */
package com.gartetia.gk.config;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.BeanPool;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.util.StringTools;
import com.gartetia.gp.util.XMLTools;

import java.sql.Connection;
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

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class BillElementBean {

	private static Logger logger = Logger.getLogger(BillElementBean.class);

	
	/**
	 * Loads every MA_CP_BILL_ELEMENT row for the bill type and year and returns them as a <root>
	 * XML string with one <field> element per row. The connection is closed before the conversion
	 * starts, because DeltaToFieldStr2 runs its own lookups.
	 */
	public static String billElementToString(String billTypeCode, String nd, String coCode) throws Exception
	{
		Connection con = DAOFactory.getInstance().getConnection();
		String strDec = "select * from MA_CP_BILL_ELEMENT a where a.BILL_TYPE_CODE=? and a.ND=? ";
		Delta delta=null;
		try
		{
			delta = DBHelper.queryToDelta(con,strDec,new String[]{billTypeCode,nd});
		}
		finally
		{
			DBHelper.closeConnection(con);
		}
		return DeltaToFieldStr2(delta, coCode);
	}
	
	/**
	 * 执行带参数的查询
	 * @param strSql 查询的sql语句
	 * @param params 查询参数
	 * @return 查询结果
	 * @throws RuntimeException 
	 */
	private static Delta getQueryDeltaBySql(String strSql, String[] params) throws RuntimeException
	{
		// Shared helper for the single-query methods. The connection is closed in finally even
		// when the query throws, and the Delta is returned only after that.
		Connection con = DAOFactory.getInstance().getConnection();
		Delta delta=null;
		
		try
		{
			delta = DBHelper.queryToDelta(con,strSql,params);
		}
		finally
		{
			DBHelper.closeConnection(con);
		}
		return delta;
	}
		
	/**
	 * Returns the ELEMENT_CODE of each row flagged DEC_FLAG='1' for the bill type and year, in
	 * query order. It yields an empty array, not null, when DBHelper returns null.
	 */
	public static String[] getDecEleCodes(String billTypeCode, String nd) throws RuntimeException
	{
		String strDec = "select ELEMENT_CODE from MA_CP_DEC_ELEMENT a where a.BILL_TYPE_CODE=? and a.ND=? " +
						"and a.DEC_FLAG='1' ";
		Connection con = DAOFactory.getInstance().getConnection();
		Object[] objs = null;
		try
		{
			objs = DBHelper.queryOneColumn(con, strDec, new String[]{billTypeCode, nd});
		}
		finally
		{
			DBHelper.closeConnection(con);
		}
		
		String[] rtrs = null;
		if(objs != null)
		{
			rtrs = new String[objs.length];
			for(int i = 0, len = objs.length; i < len; i++)
			{
				rtrs[i] = (String)objs[i];
			}
		}
		else
		{
			rtrs = new String[0];
		}
		
		return rtrs;
	}
	
	/**
	 * 获取级次控制的长度,key = 字段名，value = 该字段的长度
	 * @param billTypeCode
	 * @param nd
	 * @return
	 */
	public static Map getLevelCtrlFieldToLen(String billTypeCode, String nd)
	{
		// Joins each bill element with its MA_CP_ELEMENT_CONFIG row to get the LEVEL_ID option
		// key. Only rows with LEVEL_CTRL above zero come back, so elements without level control
		// are absent from the returned map.
		String strDec = "select a.ELEMENT_CODE, a.LEVEL_CTRL, b.LEVEL_ID from MA_CP_BILL_ELEMENT a, " +
				"MA_CP_ELEMENT_CONFIG b where a.BILL_TYPE_CODE=? and a.ND=? and a.ELEMENT_CODE= " +
				"b.ELEMENT_CODE and a.LEVEL_CTRL> 0";
		
		Delta lcDelta = getQueryDeltaBySql(strDec, new String[]{billTypeCode, nd});
        Map rtrm = new HashMap();
        String fieldName, levelCtrl, levelCtrlLen;
		for(Iterator it = lcDelta.iterator(); it.hasNext(); )
		{
			TableData td = (TableData)it.next();
			fieldName = (String)td.getField("ELEMENT_CODE");
			levelCtrl = (String)td.getFieldValue("LEVEL_CTRL");
			// Lengths are stored as strings; for example, LEVEL_CTRL 2 with level widths "4-2-2"
			// gives "6".
			levelCtrlLen = String.valueOf(getLevelCtrlLen((String)td.getField("LEVEL_ID"),Integer.parseInt(levelCtrl)));
			rtrm.put(fieldName, levelCtrlLen);
		}
		return rtrm;
		
	}
	
	//取得长度
	private static int getLevelCtrlLen(String levelId,int levelCtrl)
	{
		// The option is read through the beanPool bean with no company code, unlike the
		// four-argument overload, which reads it for a given company.
		String optVal = ((BeanPool)ApplusContext.getBean("beanPool")).getOption(levelId).getOptVal();
		String[] levelLens = StringTools.split2(optVal, "-");
		int totalLen =0 ;
		// A LEVEL_CTRL deeper than the configured levels is clamped. With "4-2-2", a LEVEL_CTRL of
		// 5 sums all three widths to 8.
		if(levelCtrl > levelLens.length)
		{
			levelCtrl = levelLens.length;
		}
		for(int i = 0; i < levelCtrl; i++)
		{
			totalLen +=Integer.parseInt(levelLens[i]);
		}
		return totalLen;

	}
	
	
	/**
	 * 获取上级级次控制的长度,key = 字段名，value = 该字段的长度
	 * @param billTypeCode
	 * @param nd
	 * @return
	 */
	public static Map getParentLevelCtrlFieldToLen(String billTypeCode, String nd)
	{
		// Works like getLevelCtrlFieldToLen but is driven by PARENT_LEVEL_CTRL. It gives the
		// parent-level prefix length for each element whose PARENT_LEVEL_CTRL is above zero.
		String strDec = "select a.ELEMENT_CODE, a.PARENT_LEVEL_CTRL, b.LEVEL_ID from MA_CP_BILL_ELEMENT a, " +
				"MA_CP_ELEMENT_CONFIG b where a.BILL_TYPE_CODE=? and a.ND=? and a.ELEMENT_CODE= " +
				"b.ELEMENT_CODE and a.PARENT_LEVEL_CTRL> 0";
		
		Delta lcDelta = getQueryDeltaBySql(strDec, new String[]{billTypeCode, nd});
        Map rtrm = new HashMap();
        String fieldName, levelCtrl, levelCtrlLen;
		for(Iterator it = lcDelta.iterator(); it.hasNext(); )
		{
			TableData td = (TableData)it.next();
			fieldName = (String)td.getField("ELEMENT_CODE");
			levelCtrl = (String)td.getFieldValue("PARENT_LEVEL_CTRL");
			levelCtrlLen = String.valueOf(getLevelCtrlLen((String)td.getField("LEVEL_ID"),Integer.parseInt(levelCtrl)));
			rtrm.put(fieldName, levelCtrlLen);
		}
		return rtrm;
		
	}
	
	/**
	 * Delta 转化为xml字符串
	 * @param d bill element Delta
	 * @param coCode company code
	 * @return String represent the XML
	 */
	private static String DeltaToFieldStr(Delta d, String coCode)
	{
		// This variant opens one connection for the whole conversion, passes it to the per-element
		// level lookup, and closes it in finally.
		Connection con = DAOFactory.getInstance().getConnection();
		StringBuffer rt = new StringBuffer();
		String tmpStr, tmpStr2, elementCode;
		Iterator it=d.iterator();
		TableData td;
		int i, len;
		List fieldNames;
		
		rt.append("<root>");
		try
		{
			while(it.hasNext())
			{
				td = (TableData)it.next();
				
				elementCode = (String)td.getField("ELEMENT_CODE");
				
				tmpStr = "<field ELEMENT_CODE='" + elementCode +  "'  ";
				rt.append(tmpStr);
				fieldNames = td.getFieldNames();
				// ELEMENT_CODE is removed from the name list so it is written only once, as the
				// leading attribute.
				fieldNames.remove("ELEMENT_CODE");
				for(i = 0, len = fieldNames.size(); i < len; i++)
				{	  
					tmpStr = (String)fieldNames.get(i);
					String fieldvalue = td.getFieldValue(tmpStr); 
					tmpStr2 = tmpStr + " ='" + fieldvalue + "' ";
					rt.append(tmpStr2);
					// A LEVEL_CTRL_LEN attribute follows LEVEL_CTRL only when the value parses
					// above zero. A non-numeric value raises NumberFormatException, which the
					// catch below logs and rethrows.
					if(tmpStr.equalsIgnoreCase("LEVEL_CTRL")&&Integer.parseInt(fieldvalue)>0)
					{
						rt.append("LEVEL_CTRL_LEN");
						int totalLen = getLevelCtrlLen(elementCode, fieldvalue, coCode,con);
						rt.append(" ='"+totalLen + "'  ");
					}
				}
				rt.append(" />\r\n");
			}	
		}
		catch (RuntimeException e)
		{
			logger.error("配置表MA_CP_BILL_ELEMENT信息转换错误："+e);
			throw e;
		}
		
		finally
		{
			DBHelper.closeConnection(con);
		}
		rt.append("</root>");
		
		return rt.toString();
	}
	

	/**
	 * Delta 转化为xml字符串
	 * @param d bill element Delta
	 * @param coCode company code
	 * @return String represent the XML
	 */
	private static String DeltaToFieldStr2(Delta d, String coCode) throws Exception
	{
		StringBuffer rt = new StringBuffer();
		// Maps a row's position in the Delta, as a string, to its row number in delta_items, so
		// the second pass can find the length computed for that row.
		Map levelCtrlMap = new HashMap();

		String delta_itemS = "DELTA_INDEX";
		String elementCodeS = "ELEMENT_CODE";
		String levelCtrlS = "LEVEL_CTRL";
		String levelCtrlLenS = "LEVEL_CTRL_LEN";
		String levelIdS = "LEVEL_ID";
		String colTextS = "OPT_VAL";

		List delta_i2dom;

		// delta_items is a table of ArrayLists. Row 0 holds the column names; each later row holds
		// index, element code, LEVEL_CTRL, length, level id and option value, and the last three
		// start as "@" placeholders that setLevelCtrlLen fills.
		List delta_items = new ArrayList();
		// 第0行存放数组列名
		delta_i2dom = new ArrayList();
		delta_i2dom.add(delta_itemS);
		delta_i2dom.add(elementCodeS);
		delta_i2dom.add(levelCtrlS);
		delta_i2dom.add(levelCtrlLenS);
		delta_i2dom.add(levelIdS);
		delta_i2dom.add(colTextS);
		delta_items.add(delta_i2dom);

		// 从第一行开始存放数据
		TableData td;
		int levelCtrl;

		int i = 1, index = 0;
		for (Iterator it = d.iterator(); it.hasNext();) {
			td = (TableData) it.next();
			levelCtrl = td.getFieldInt(levelCtrlS);
			// Only rows with LEVEL_CTRL above zero get a table row; i counts table rows while
			// index counts all Delta rows. For rows A (0), B (2) and C (1), the map becomes
			// {"1":"1","2":"2"}.
			if (levelCtrl > 0) {
				delta_i2dom = new ArrayList();
				delta_i2dom.add(Integer.toString(index));
				delta_i2dom.add(td.getField(elementCodeS));
				delta_i2dom.add(Integer.toString(levelCtrl));
				delta_i2dom.add("@");
				delta_i2dom.add("@");
				delta_i2dom.add("@");

				delta_items.add(delta_i2dom);
				levelCtrlMap.put(Integer.toString(index), Integer
						.toString(i));
				i++;
			}
			index++;
		}

		// After this call, column 3 of each table row holds the summed length as a string.
		setLevelCtrlLen(delta_items, coCode);

		String tmpStr, tmpStr2, elementCode;
		// The Delta is walked a second time, and rowIndex must advance in step with the first
		// pass's index so the map keys line up.
		Iterator it = d.iterator();

		List fieldNames;

		rt.append("<root>");
		int rowIndex = 0;
		while (it.hasNext()) {
			td = (TableData) it.next();

			elementCode = (String) td.getField("ELEMENT_CODE");

			tmpStr = "<field ELEMENT_CODE='" + elementCode + "'  ";
			rt.append(tmpStr);
			fieldNames = td.getFieldNames();
			fieldNames.remove("ELEMENT_CODE");
			// index is reused here as the attribute-count bound; the map was fully built above, so
			// its earlier value is no longer needed.
			for (i = 0, index = fieldNames.size(); i < index; i++) {
				tmpStr = (String) fieldNames.get(i);
				String fieldvalue = td.getFieldValue(tmpStr);
				tmpStr2 = tmpStr + " ='" + fieldvalue + "' ";
				rt.append(tmpStr2);
				String rowIndexS = Integer.toString(rowIndex);
				// The length is looked up only when this attribute is LEVEL_CTRL and the row was
				// level-controlled. A computed length of 0, for instance when no option value was
				// found, omits LEVEL_CTRL_LEN entirely.
				if (tmpStr.equalsIgnoreCase(levelCtrlS)&&levelCtrlMap.containsKey(rowIndexS)) {
					
					delta_i2dom = (ArrayList) delta_items
							.get(Integer
									.parseInt((String)levelCtrlMap.get(rowIndexS)));
					int totalLen = Integer.parseInt((String)delta_i2dom.get(3));
					if (totalLen != 0){
						rt.append(levelCtrlLenS+"='" + totalLen + "'  ");						
					}
				}
			}
			rt.append(" />\r\n");
			rowIndex++;
		}

		rt.append("</root>");

		return rt.toString();
	}

	/**
	 * Fills columns 4, 5 and 3 of delta_items in place: first each element's LEVEL_ID, then each
	 * level id's option value, then the summed widths via calculateLen. A table holding only the
	 * header row returns at once, which also avoids building an empty IN list.
	 */
	public static void setLevelCtrlLen(List delta_items, String coCode)
			throws Exception {
		StringBuffer strbits = new StringBuffer();
		int len = delta_items.size() - 1;
		if (len == 0) {
			return;
			// 如果只是标题。不做处理
		}
		// One "?" placeholder is built per data row, and the same placeholder string serves the
		// lookup, since it binds exactly len values.
		Object[] objs = new Object[len];

		// 生成in语句中的参数占位符
		for (int i = 0; i < len; i++) {
			if (i == 0) {
				strbits.append("?");
			} else {
				strbits.append(",?");
			}
		}
		String bits = strbits.toString();

		for (int i = 1; i <= len; i++) {
			objs[i - 1] = (String) ((ArrayList) delta_items.get(i)).get(1);
		}

		String sql1 = "select ELEMENT_CODE, LEVEL_ID from MA_CP_ELEMENT_CONFIG "
				+ "where ELEMENT_CODE in (" + bits + ")";
		// The result is a header row followed by (ELEMENT_CODE, LEVEL_ID) rows; fillArrayList keys
		// them by column 1 and writes column 4.
		List result = queryMultiRow(sql1, objs);

		fillArrayList(delta_items, result, 1, 4);
		// ElementCode对应levelID

		for (int i = 1; i <= len; i++) {
			// The parameter array is overwritten with the level ids, so the next lookup runs on
			// the same rows in the same order.
			objs[i - 1] = ((ArrayList) delta_items.get(i)).get(4);
		}

		String sql2 = "select OPT_ID LEVEL_ID, OPT_VAL from as_option where CO_CODE='*' And COMPO_ID='*' And TRANS_TYPE='*' AND opt_id in ("
				+ bits + ")";

		// Option values are fetched one level id at a time through GeneralFunc.getOption and
		// returned in the same header-plus-rows shape.
		result = queryMultiRow(objs);

		fillArrayList(delta_items, result, 4, 5);

		calculateLen(delta_items);
	}

	// 用result中的键值对补填delta_items，i1为delta_items中键所在的列，i2为待填的列
	public static void fillArrayList(List delta_items, List result, int i1,
			int i2) {
		// Builds a key-to-value map from columns 0 and 1 of result, skipping its header row; when
		// a key repeats, the last row wins.
		List delta_i2dom;
		Map nameValueL = new HashMap();
		String key, value;
		for (int i = 1, len = result.size() - 1; i <= len; i++) {
			delta_i2dom = (ArrayList) result.get(i);
			key = (String) delta_i2dom.get(0);
			value = (String) delta_i2dom.get(1);
			nameValueL.put(key, value);
		}
		// Each data row of delta_items gets column i2 set from the map. A key with no match sets
		// null, which for column 5 makes prdcLen return 0.
		for (int i = 1, len = delta_items.size() - 1; i <= len; i++) {
			delta_i2dom = (ArrayList) delta_items.get(i);
			key = (String) delta_i2dom.get(i1);
			delta_i2dom.set(i2, nameValueL.get(key));
		}
	}

	// 计算级次控制长度，依赖于ArrayList结构：baseItem(deltaItem,elementCode,
	// levelCtrl,totalLen,levelId,optVal )
	public static void calculateLen(List delta_items) {
		List delta_i2dom;
		int totalLen = 0;
		// Starts at 1 to skip the header row. Column 2 must hold a numeric string, or parseInt
		// throws.
		for (int i = 1, len = delta_items.size(); i < len; i++) {
			delta_i2dom = (ArrayList) delta_items.get(i);
			totalLen = prdcLen(Integer.parseInt((String) delta_i2dom.get(2)),
					(String) delta_i2dom.get(5));
			delta_i2dom.set(3, Integer.toString(totalLen));
		}
	}

	// int levelCtrl是级次控制的级数，optVal存放级次的位数，levelLenL存放各级的位数
	private static int prdcLen(int levelCtrl, String optVal) {
		int totalLen = 0;
		// A missing or blank option value gives length 0.
		if (optVal == null || optVal.trim().length() == 0) {
			return totalLen;
		}
		List levelLenL = StringTools.split(optVal, "-");
		int levelCtrlTem = levelLenL.size();
		// For example, levelCtrl 2 with "2-2-3" gives 4, while levelCtrl 5 is clamped to the 3
		// levels and gives 7.
		if (levelCtrl > levelCtrlTem)
			levelCtrl = levelCtrlTem;

		for (int i = 0; i < levelCtrl; i++) {
			totalLen += Integer.parseInt((String) levelLenL.get(i));
		}
		return totalLen;
	}

	/**
	 * 获取级次控制的长度
	 * @param elementCode
	 * @param levelCtrl
	 * @param coCode
	 * @param con
	 * @return
	 */
	private static int getLevelCtrlLen(String elementCode, String levelCtrl,
			String coCode, Connection con) {
		// Uses the caller's connection and leaves it open for the caller to close; SQL errors are
		// logged and rethrown unchecked.
		String levelCtrlLenSql = "select LEVEL_ID from MA_CP_ELEMENT_CONFIG where ELEMENT_CODE=?";
		
		String levelId = null;

		try {
			levelId = (String) DBHelper.queryOneValue(con, levelCtrlLenSql,
					new String[] { elementCode });
		} catch (SQLException e) {
			logger.error("查询表MA_CP_ELEMENT_CONFIG出错：" + levelCtrlLenSql, e);
			throw new RuntimeException(e);
		}
		// The option is read for the given company code, unlike the beanPool overload.
		String optVal = GeneralFunc.getOption(levelId, coCode);
		
		int totalLen = 0;
		if (optVal == null || optVal.trim().length() == 0) {
			return totalLen;
		}
		List levelDiv = StringTools.split(optVal, "-");
		int levelCtrlTem = levelDiv.size();
		// Applies the same clamp-and-sum rule as prdcLen, here to a string levelCtrl.
		if (Integer.parseInt(levelCtrl) > levelCtrlTem)
			levelCtrl = String.valueOf(levelCtrlTem);
		
		for (int i = 0, levelCtrllen = Integer.parseInt(levelCtrl); i < levelCtrllen; i++) {
			totalLen += Integer.parseInt((String) levelDiv.get(i));
		}
		return totalLen;
	}

	/**
	 * 将各个字段的属性设置在request对象的相关属性中
	 * 
	 * @param request 待设置属性的request对象
	 * @param field2dstcfg 其key为每个表格Id，其value是该表格的相应的String数组，
	 * 第一个元素为单据类型代码，第二个元素为年度
	 */
	public static void setElementFieldProp(HttpServletRequest request, Map field2dstcfg)
	{
		
		// Each table's field-property map is rendered to XML and parsed into a Document keyed by
		// table id. The request attribute name is fixed, so readers of it must use the same name.
		Map field2prop = getFieldPropMap(field2dstcfg);
		
		String tabId;
		Map fieldPropMap;
		Map domMap = new HashMap();
		//将Map对象field2prop转换为Map对象domMap,
		for(Iterator it = field2prop.keySet().iterator(); it.hasNext(); )
		{
			tabId = (String)it.next();			
			fieldPropMap = (Map)field2prop.get(tabId);
			domMap.put(tabId, getDocumentForProp(fieldPropMap, tabId));
		}
		// 设置属性
		request.setAttribute("tag_outer_interface_field_map_20060718", domMap);
	}
	
	
	/**
	 * 获取字段属性的Document对象
	 * @param fieldProp 指定字段的属性Map对象
	 * @param tabId 某原始表格Id
	 * @return fieldProp对应的Document对象
	 */
	private static Document getDocumentForProp(Map fieldProp, String tabId) 
	{
		return XMLTools.stringToDocument(getFieldPropStr(fieldProp, tabId));
	}
	
	
	/**
	 * 获取字段属性的XML字符串
	 * @param fieldProp 某一表格的字段属性Map对象。其key为字段名称，value为该字段属性的Map对象
	 * @param tabId 某一原始表格Id
	 * @return 代表表格tabId中每个字段属性的XML字符串
	 */
	private static String getFieldPropStr(Map fieldProp, String tabId)
	{
		// Produces one empty <field> per field name, with each property as an attribute, e.g.
		// <field  name="X" isallownull="true" boxsetrow="-1"></field>. Attribute order follows
		// HashMap iteration and is not fixed.
		StringBuffer sb = new StringBuffer();
		sb.append("<fields>\n");
		
		String fieldname, propname, propValue;
		Map fieldPropMap;
		
		for(Iterator it1 = fieldProp.keySet().iterator(); it1.hasNext(); )
		{
			fieldname = (String)it1.next();
			sb.append("<field ");
			sb.append(" name=\"" );
			sb.append(fieldname);
			sb.append("\"");
			fieldPropMap = (Map)fieldProp.get(fieldname);
			
			
			for(Iterator it2 = fieldPropMap.keySet().iterator(); it2.hasNext(); )
			{
				// 对每一属性名称进行处理
				propname = (String)it2.next();
				propValue = (String)fieldPropMap.get(propname);
				sb.append(" ");
				sb.append(propname);
				sb.append("=\"");
				sb.append(propValue);
				sb.append("\"");				
			}
			sb.append(">");
			sb.append("</field>\n");
		}
		
		sb.append("</fields>\n");
		return sb.toString();		
	}
	
	/**
	 * 获取系统所有单据的表格的字段属性Map对象
	 * @param field2dstcfg 其key为每个表格Id，其value是该表格的相应的String数组，
	 * 第一个元素为单据类型代码，第二个元素为年度
	 * @return  系统所有单据的表格的字段属性Map对象，Map对象的key是原始表格的编号，
	 * 它的值为该表对表字段属性的Map对象，字段属性的Map对象的key是字段名称，它的
	 * 值为该字段对应的属性Map对象，其key是属性名称，其值是属性值
	 */
	private static Map getFieldPropMap(Map field2dstcfg)
	{
		// Each value array must supply the bill type code at index 0 and the year at index 1; a
		// shorter array throws ArrayIndexOutOfBoundsException.
		Map rtrMap = new HashMap();
		String tabId;
		for(Iterator it = field2dstcfg.keySet().iterator(); it.hasNext(); )
		{
			tabId = (String)it.next();
			String[] billypen = (String[])field2dstcfg.get(tabId);
			rtrMap.put(tabId, getFieldPropMapForEachTable(tabId, billypen[0], billypen[1]));
		}
		
		return rtrMap;
	}
	
	/**
	 * 获取指定表格的字段属性的Map对象
	 * @param tabId 原始表格的编号
	 * @param billTypeCode 单据类型代码
	 * @param nd 年度
	 * @return 该表格指定的字段属性的Map对象，key是字段名称，它的值为该字段对应的属性Map对象，
	 * 其key是属性名称，其值是属性值
	 */
	private static Map getFieldPropMapForEachTable(String tabId, String billTypeCode, String nd)
	{
		// The result maps field name to property map. Several fields can share one map instance,
		// and a later element row overwrites earlier entries for the same field.
		Map rtrMap = new HashMap();
		Delta nullDelta =getElementNullProp(billTypeCode, nd);
		Map fieldNameToRefname = getFieldNameToRefName(tabId);
		
		TableData td;
		String isInclude, isNull, isAlowNull, tmpElementCode;
		Map tmpFieldPropMap=null;
		List fields;
		int size;
		for(Iterator it = nullDelta.iterator(); it.hasNext(); )
		{
			td = (TableData)it.next();
			isInclude = (String)td.getField("IS_INCLUDE");
			tmpElementCode = (String)td.getField("ELEMENT_CODE");
			tmpFieldPropMap = null;
			// IS_INCLUDE and IS_NULL must be non-null, since equalsIgnoreCase is called on them.
			if(isInclude.equalsIgnoreCase("1"))
			{
				// 如果包含此元素，ISALLOWNULL属性的值由IS_NULL字段的值转换而来，即0为false, 1为true
				isNull = (String)td.getField("IS_NULL");				
				isAlowNull = isNull.equalsIgnoreCase("1")? "true":"false";
			}
			else
			{
				// 如果没有包含该元素，则允许空
				isAlowNull = "true";	
			}
			
			// 获取与此元素参照相同的字段列表
			fields = getAllRelNameField(fieldNameToRefname, tmpElementCode, (String)fieldNameToRefname.get(tmpElementCode));
			
			// 如果允许为空，则把此元素也加进来，如果不允许为空，则此元素本身单独设为允许空
			if(isAlowNull.equalsIgnoreCase("true"))
			{
				// The element itself joins the list only when nulls are allowed, so it receives
				// the same shared map as its related fields.
				fields.add(tmpElementCode);
			}
			else
			{
				// For a required element with a reference name, the element keeps this separate
				// map allowing nulls, while its related fields get isallownull false below.
				// Without a reference name the list holds the element itself, so the loop below
				// replaces this map.
				Map tmpMap = new HashMap();
				tmpMap.put("isallownull", "true");
				// 如果是不包含此元素，则不允许输入
				if(isInclude.equalsIgnoreCase("0"))
				{
					tmpMap.put("boxsetrow", "-1");
				}
				rtrMap.put(tmpElementCode, tmpMap);
			}
			
			// 设置字段属性
			tmpFieldPropMap = new HashMap();				
			tmpFieldPropMap.put("isallownull", isAlowNull);
			
			// 如果是不包含此元素，则不允许输入，如果包含此元素，则允许输入
			if(isInclude.equalsIgnoreCase("0"))
			{
				tmpFieldPropMap.put("boxsetrow", "-1");
			}
			size = fields.size();
			// 批量设置属性
			for(int i = 0; i < size; i++)
			{
				rtrMap.put((String)fields.get(i), tmpFieldPropMap);				
			}
		}
		
		return rtrMap;
		
	}
	
	
	/**
	 * 获取某一指定表的字名称与参照名称
	 * 
	 * @param tabNo 表格编号
	 * @return Map 其key为字段名称，value为参照的名称
	 */ 
	private static Map getFieldNameToRefName(String tabNo)
	{
		// Only columns with a non-null F_REF_NAME are loaded, so fields without a reference never
		// appear in related-field lists.
		Map rtrMap = new HashMap();
		String strElement = "select DATA_ITEM, F_REF_NAME from as_tab_col where tab_id= ? and f_ref_name is not null";
		Delta refNamesDelta = getQueryDeltaBySql(strElement, new String[]{tabNo});
		TableData tmpTd;
		for(Iterator it = refNamesDelta.iterator(); it.hasNext(); )
		{
			tmpTd = (TableData)it.next();
			rtrMap.put((String)tmpTd.getField("DATA_ITEM"), (String)tmpTd.getField("F_REF_NAME"));
		}		
		
		return rtrMap;
	}
	
	/**
	 * 获取指定表中与某一字段参照相同的其他字段；该字段没有参照时只返回该字段本身
	 * 
	 * @param fieldName2RefName 指定表的字表名称与参照名称的映射关系
	 * @param fieldName 字段名称
	 * @param refName 参照的名称
	 * @return List 与本字段有相同参照的字段名称
	 */
	private static List getAllRelNameField(Map fieldName2RefName, String fieldName, String refName)
	{
		// Returns a new mutable list because the caller may append the element itself. Names are
		// compared case-insensitively, and the field itself is never included when it has a
		// reference name.
		List rtrList = new ArrayList();
		List fieldNames = new ArrayList();
		fieldNames.addAll(fieldName2RefName.keySet());
		
		String fName, fRefName;
		// 字段没有参照时只加本字段
		if(refName == null || refName.equalsIgnoreCase(""))
		{			
			rtrList.add(fieldName);
		}
		else
		{
			for(int i = 0, len = fieldNames.size(); i < len; i++)
			{
				fName = (String)fieldNames.get(i);
				fRefName = (String)fieldName2RefName.get(fName);
				// 如果不是本字段并且参照名称相同
				if(!fName.equalsIgnoreCase(fieldName))
				{
					if(refName.equalsIgnoreCase(fRefName))
					{
						rtrList.add(fName);
					}
				}
			}
		}
		return rtrList;
	}
	
	
	/**
	 * 查询指定的元素的特性，包括IS_NULL和IS_INCLUDE字段
	 * 
	 * @param billTypeCode 单据类型代码
	 * @param nd 年度
	 * @return Delta 包括以下字段：ELEMENT_CODE, IS_NULL,IS_INCLUDE
	 */
	private static Delta getElementNullProp(String billTypeCode, String nd)
	{
		String strElement = "select ELEMENT_CODE, IS_NULL, IS_INCLUDE from MA_CP_BILL_ELEMENT where bill_type_code=? " +
				" and nd=? ";
		Delta elementsDelta = getQueryDeltaBySql(strElement, new String[]{billTypeCode, nd});
		
		return elementsDelta;
		
	}
	
	
	
	/**
	 * Builds the same header-plus-rows shape as the SQL overload without running a query. Row 0 is
	 * LEVEL_ID, OPT_VAL, and each later row pairs a level id with its option value from
	 * GeneralFunc.getOption, in parameter order.
	 */
	public static List queryMultiRow(Object[] objs){
	
		
	List nvl = new ArrayList();
	List delta_i2dom = new ArrayList();
	
	delta_i2dom.add("LEVEL_ID");
	delta_i2dom.add("OPT_VAL");
	nvl.add(delta_i2dom);
	delta_i2dom = null;

	for (int i = 0; i < objs.length; i++) {
		delta_i2dom=new ArrayList();
		delta_i2dom.add(objs[i]);
		delta_i2dom.add(GeneralFunc.getOption((String)objs[i]));
		nvl.add(delta_i2dom);				
	}	
			
	return nvl;    
	}
	
	
	/**
	 * Returns row 0 as the result set's column names and each later row as the column values read
	 * with getString, in result order. SQL errors are logged with the statement and rethrown
	 * unchecked; connection, statement and result set are closed in finally.
	 */
	public static List queryMultiRow(String sql,Object[] objs){
    	
        Connection con = DAOFactory.getInstance().getConnection();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List nvl = new ArrayList();
        List delta_i2dom = null;
        try {
            pstmt = con.prepareStatement(sql);

            if (null != objs && objs.length > 0) {
                setStatementParameters(pstmt, objs);
            }
            rs = pstmt.executeQuery();

            // 获取结果集的列名
            delta_i2dom = new ArrayList();
            ResultSetMetaData rsmdAsb = rs.getMetaData();
            int columnCount = rsmdAsb.getColumnCount();

            for (int k = 1; k <= columnCount; k++) {
                delta_i2dom.add(rsmdAsb.getColumnName(k));
            }
            nvl.add(delta_i2dom);
            delta_i2dom = null;

            while (rs.next()) {
            	delta_i2dom=new ArrayList();
                for (int j = 1; j <= columnCount; j++) {
                	delta_i2dom.add(rs.getString(j));
                }           
                nvl.add(delta_i2dom);
            }
        } catch (SQLException e) {
            logger.error(sql, e);
            throw new RuntimeException(e);
        } finally {
            DBHelper.closeConnection(con, pstmt, rs);
        }
        
    	return nvl;    
    }
	
    /**
     * JDBC parameter indexes are 1-based, so array element i binds placeholder i+1. Null values
     * are bound as SQL NULL of type CHAR.
     */
    private static void setStatementParameters(PreparedStatement pstmt, Object[] objs)
            throws SQLException
    {
        for (int i = 0; i < objs.length; i++)
        {
            Object param = objs[i];
            if (null == param)
            {
                pstmt.setNull(i + 1, Types.CHAR);
            } else {
                pstmt.setObject(i + 1, param);
            }
        }
    }

	/**
	 * 取得单据类型配置表中数据级次信息
	 * @param billTypeCode
	 * @param nd String
	 * @return String[5] 依次表示以逗号分隔的：字段名、字段中文名、级次名、级次名、级次名     
	 * @throws BusinessException
	 */
	 public static String[] getDataLevel(String billTypeCode, String nd) throws BusinessException
     {
		 // Only rows flagged DEC_FLAG=1 contribute, in query order. At least one row is needed,
		 // since substring(1) drops the leading comma of each list.
		 String[] rtnS=new String[5];

	        StringBuffer sb1 = new StringBuffer();//要素代码
	        
	        StringBuffer sb2 = new StringBuffer();//级次字段
	        StringBuffer sb3 = new StringBuffer();//级次字段
	  
	        Iterator it = getElementInfo(billTypeCode,nd).iterator();

	        while (it.hasNext()) 
	        {
	            TableData ele = (TableData) it.next();

	            sb1.append(",").append(ele.getFieldValue("ELEMENT_CODE"));
	            
	            // A LEVEL_CTRL of "0" means no level control, so the plain element code goes into
	            // both level lists; otherwise Tool.field2level builds the entry, once with false
	            // and once with true.
	            if(!ele.getFieldValue("LEVEL_CTRL").equals("0")){
	            	sb2.append(",").append(Tool.field2level(ele.getFieldValue("ELEMENT_CODE"),ele.getFieldValue("LEVEL_CTRL"),false));
	            	sb3.append(",").append(Tool.field2level(ele.getFieldValue("ELEMENT_CODE"),ele.getFieldValue("LEVEL_CTRL"),true));
	            }
	            else
	            {	//未设级次即取这个字段本身的值
	            	sb2.append(",").append(ele.getFieldValue("ELEMENT_CODE"));
	            	sb3.append(",").append(ele.getFieldValue("ELEMENT_CODE"));
	            }
	        }
	        rtnS[0]=sb1.substring(1);
	        rtnS[2]=sb2.substring(1);
	        rtnS[3]=sb3.substring(1);
	        //字段的中文名
	        rtnS[1] = Tool.array2string(Tool.code2name(rtnS[0].split(","),true),",",true);
	        //关联tt表去取得相应的字段的中文名
	        rtnS[4] = Tool.array2string(Tool.code2nameSql (rtnS[0].split(","),""+nd,"tt",true,true),",",true);
	        
	        return rtnS;
     }

	 private static Delta getElementInfo(String billTypeCode, String nd)
	 {
		 // Builds the query behind getDataLevel; here DBHelper.queryToDelta is called without an
		 // explicit connection.
		 StringBuffer sb=new StringBuffer();

		 sb.append("SELECT ELEMENT_CODE,LEVEL_CTRL FROM MA_CP_BILL_ELEMENT ");
		 sb.append(" WHERE BILL_TYPE_CODE=?");
	 
		 sb.append(" AND DEC_FLAG =1 AND ND = ?");

		 Delta d = DBHelper.queryToDelta(sb.toString(),new String[]{billTypeCode, nd});

		 return d;
	}
}
