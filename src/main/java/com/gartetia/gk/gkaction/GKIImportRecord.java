/*
 * Imports a "~"-separated text file into MA_CP_IMP_RECORD and then runs the stored procedure
 * SP_GK_IMP_PAYOUT. excute first rebuilds the raw lines so that a record split over several lines
 * becomes one line. It takes the first rebuilt line as column names, rejects a batch whose
 * O_IMP_GROUP_ID is already recorded, validates those names against the table, and builds one
 * INSERT per non-blank data line. The instance keeps the parameters, content, cached field names
 * and result message between these steps, so an instance holds the state of one import at a time.
 * The returned text is a summary, then the marker "~!@#$", then the record-id part.
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gk.upload.IGKAfterUpload;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.access.StoredProcedure;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.NumTool;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * 导入记录
 * 
 */

public class GKIImportRecord implements IGKAfterUpload {

	/**
	 * Component name passed to NumTool when drawing IMP_RECORD_ID and IMP_GROUP_ID numbers.
	 */
	public static final String COMPO_NAME = "CP_II";

	private final static org.apache.log4j.Logger logger = org.apache.log4j.Logger
			.getLogger(GKIImportRecord.class);

	public static final String DEFAULT_SEPARATOR = "~";

	/**
	 * Position of the header line in the raw content; reBuildList skips any line before it.
	 */
	public static int FIELD_NAME_ROW_INDEX = 0;

	/**
	 * Position of the first data line; reBuildList skips lines between the header and this index,
	 * and excute needs content to reach past it.
	 */
	public static int VALUE_ROW_INDEX = 1;

	/**
	 * Header names cached by getFieldNames; once they are set, later calls return them without
	 * reading content again.
	 */
	private String[] fieldNames = null;

	private Map parameters = new HashMap();

	private List content = new ArrayList();

	private NumTool numTool = new NumTool();

	/**
	 * Message returned by excute; getSqls overwrites it with the read summary and the record-id
	 * part.
	 */
	private String result = "";

	/**
	 * 执行内容。<br/>
	 * 包括：<br/>
	 * 1、处理传入的参数。<br/>
	 * 2、字段名获取。<br/>
	 * 3、值内容获取。<br/>
	 * 4、sql生成。<br/>
	 * 5、数据入库。<br/>
	 * 
	 * @param parameters
	 *            Map<br/>
	 *            参数集。<br/>
	 *            包括：<br/>
	 *            svTransDate = 日期，用于“导入日期”（IMP_DATE）的值。<br/>
	 *            操作员：svUserID，用于“导入操作员”（IMP_OPERATOR_ID）的值。<br/>
	 *            imp_compo_id：用于IMP_COMPO_ID的值。
	 * @param content
	 *            List<br/>
	 *            文件内容集。
	 * @return String<br/>
	 *         导入日志，有2部分。<br/>
	 *         1、结果提示信息，用\n进行换行。<br/>
	 *         2、flag：~!@#$。该标志前表示提示性信息集，可在页面直接进行显示。<br/>
	 *         该标志后面为导入记录id部分。
	 */
	public String excute(Map parameters, List content) {
		// Default message. Each failure path replaces it, and getSqls replaces it once rows are
		// read.
		this.result = "处理成功";
		try {
			// 1、处理传入的参数。
			this.parameters = parameters;
			// 2、重构全部内容
			this.content = this.reBuildList(
					content, GKIImportRecord.FIELD_NAME_ROW_INDEX,
					GKIImportRecord.VALUE_ROW_INDEX);
			// At least one data row is required besides the header, also once blank lines are
			// dropped; a file holding only the header returns a failure message without throwing.
			if (this.content == null || this.content.size() < (GKIImportRecord.VALUE_ROW_INDEX + 1)) {
				this.result = "处理失败"
						+ "\n"
						+ "文件中仅包含标题行，请检查。";
				return this.result;
			}
			// 3、字段名获取。
			this.fieldNames = this.getFieldNames();
			// 4检查重复
			if (this.hasCurBatch()){
				this.result = "处理失败"
					+ "\n" 
					+ "该批次数据已经导入系统中，不能重复导入。";
				return this.result;				
			}
			// 5、sql生成。
			List sqlList = this.getSqls();
			// 6、数据入库。
			if (sqlList != null && sqlList.size() > 0) {
				// All inserts go to DBHelper.executeSQLs in one call. When no line has a value,
				// nothing is inserted, but the stored procedure below still runs.
				DBHelper.executeSQLs(sqlList);
			}
		} catch (BusinessException e) {
			this.result = "处理失败" 
						+ "\n" 
						+ e.getMessage();
			logger.error(this.result, e);
			// A BusinessException from any step in this block is logged and rethrown unchecked, so
			// the failure text stored in result never reaches the caller.
			throw new RuntimeException(e);
		}
		// 7、调用存储过程SP_GK_IMP_PAYOUT。
		Connection conn = null;
		try {
			Map csVarMap=new java.util.HashMap();
			csVarMap.put("info", "");
			// The procedure runs on its own connection, which is closed in finally, and gets a map
			// whose only entry, info, is empty. The returned message is the one built before this
			// call.
			conn = DAOFactory.getInstance().getConnection();
			StoredProcedure sp=new StoredProcedure();
			sp.excuteSP(conn, "SP_GK_IMP_PAYOUT", csVarMap);
			return this.result;
		} catch (BusinessException e) {
			throw new RuntimeException(e);
		} finally {
			DBHelper.closeConnection(conn);
		}
	}

	/**
	 * 获取全部的执行sql语句。<br/>
	 * 通过文件内容，以及外部传入的日期和操作员id进行处理。<br/>
	 * 
	 * @return List
	 * @throws BusinessException
	 */
	private List getSqls() throws BusinessException {
		List sqls = new ArrayList();
		boolean isSuc = true;
		String curRowStr = null;
		String valueStr = "";
		String tempStr="";
		String valueTempRowCol = "";
		// 1、生成sql（字段名）的头
		StringBuffer sbSqlHead = new StringBuffer();
		sbSqlHead
				.append("insert into MA_CP_IMP_RECORD (IMP_RECORD_ID,IMP_GROUP_ID,IMP_DATE,IMP_OPERATOR_ID,IMP_TYPE,IMP_COMPO_ID");
		String[] strLabelTitleList = null;
		// excute has already cached the names, so this returns them. checkFieldNames then rejects
		// any name that is not a column, before the names are joined into the column list.
		this.fieldNames = this.getFieldNames();
		this.checkFieldNames(this.fieldNames);
		for (int i = 0; i < this.fieldNames.length; i++) {
			sbSqlHead.append(new StringBuffer().append(",").append(
					this.fieldNames[i]).toString());
		}
		sbSqlHead.append(") values (");
		// 2、组成sql的其他部分
		String strImpGroupId = this.getNumToolId("IMP_GROUP_ID");
		String strImpRecordResult = "";
		String strImpRecordInfo = "";
		String strNums = "";
		String strNumsInfo = "";
		int noSpaceRowCounts = 1;
		BigDecimal totalMoney=new BigDecimal("0");
		int totalLoopTime = 0;
		// The loop starts at 1 to skip the header. Lines that are empty, or made only of
		// separators and spaces, produce no statement and are not counted in totalLoopTime.
		for (int i = 1; i < this.content.size(); i++) {
			// 这里是每行的数据
			curRowStr = (String) this.content.get(i);
			// 以DEFAULT_SEPARATOR分隔后全部为空的行不生成sql
			if ((!isSpaceWithoutSeparator(curRowStr, DEFAULT_SEPARATOR)) ){
				// 获取主键
				totalLoopTime++;
				valueTempRowCol = this.getNumToolId("IMP_RECORD_ID");
				String strImpoperatorid = (String) this.parameters
						.get("svUserID");
				// svTransDate goes into to_date with the mask yyyy-mm-dd, so it must be written in
				// that form.
				String strImpdate = (String) this.parameters.get("svTransDate");
				String strO_imp_group_id=(String) this.parameters.get("imp_compo_id");
				 // A missing imp_compo_id becomes an empty string and is inserted as '' into
				 // IMP_COMPO_ID.
				 if( strO_imp_group_id==null ){
					strO_imp_group_id="";
				}
				StringBuffer sbSql = new StringBuffer();
				// 3、全部内容组装
				sbSql.append(sbSqlHead);
				sbSql.append(new StringBuffer().append("'").append(
						valueTempRowCol).append("'").toString());
				sbSql.append(new StringBuffer().append(",'")
						.append(strImpGroupId).append("'").toString());
				sbSql
						.append(new StringBuffer()
								.append(",")
								.append("to_date('")
								.append(strImpdate)
								.append("','yyyy-mm-dd')")
								.toString());
				sbSql
						.append(new StringBuffer().append(",'").append(
								strImpoperatorid).append("'").toString());
				// IMP_TYPE is fixed at '04', the same type that hasCurBatch filters on when
				// checking for a repeated batch.
				sbSql.append(",'04'");
				sbSql.append(new StringBuffer().append(",'").append(
						strO_imp_group_id.replace("'", "''")).append("'").toString());
				String[] valueStrRow = getStrArray(curRowStr);
				String colFieldName = "";
				String colFieldValue = "";
				String colSqlValueStr = "";
			
				// Columns follow the position in the header; values beyond the header names are
				// not used.
				for (int j = 0; j < Math.min(valueStrRow.length, this.fieldNames.length); j++) {
					colFieldName = this.fieldNames[j];
					colFieldValue = valueStrRow[j];
					colSqlValueStr = this
							.getSqlValueStr(colFieldName, colFieldValue);
					sbSql.append(new StringBuffer().append(",").append(
							colSqlValueStr).toString());
					// MONEY values are summed for the summary, with a blank value counted as 0.00;
					// for example, 12.50, a blank and 3 give 15.50. A value that is not a number
					// makes new BigDecimal throw NumberFormatException, which excute does not
					// catch.
					if(colFieldName.equalsIgnoreCase("MONEY")){
						tempStr=colFieldValue.trim();
						if(tempStr.equalsIgnoreCase("")){
							tempStr="0.00";
						}
						totalMoney=totalMoney.add( new BigDecimal(tempStr) );
					}
				}
				sbSql.append(")");
				if (noSpaceRowCounts == 0) {
				
						strImpRecordInfo = new StringBuffer().append(
								strImpRecordInfo).append(valueTempRowCol)
								.append("|").append(strNums).append(",")
								.toString();
				}
				sqls.add(sbSql);
			}
		}
		// 分隔提示信息与导入记录id部分的标志
		String flag = "~!@#$";
		// For example, two inserted lines with MONEY 10 and 5.5 report a count of 2 and a total of
		// 15.5, followed by the closing text and the "~!@#$" marker.
		this.result = new StringBuffer().append("共有 ").append(totalLoopTime).append(" 条，总金额为 ").append(totalMoney)
				.append(" 的记录被读取。\n").toString();
		this.result = new StringBuffer().append(this.result).append(
				strNumsInfo).append("\n").append("读取完毕。").append("\n")
				.append(flag).append(strImpRecordInfo).toString();
		if (isSuc == false)
			sqls = null;
		return sqls;
	}

	/**
	 * 检测当前批次的数据是否已经导入。<br/>
	 * 通过解析第一行数据中O_IMP_GROUP_ID字段的值进行判断。<br/>
	 * @return boolean
	 * @throws BusinessException
	 */
	private boolean hasCurBatch() throws BusinessException {
		// Takes O_IMP_GROUP_ID only from the first data line (content index 1) and treats the
		// batch as imported if any record of type '04' already holds that value. Without an
		// O_IMP_GROUP_ID header column, an empty string is looked up.
		boolean hasIt = false;
		// 1、定义组id的字段名值O_IMP_GROUP_ID，和执行sql
		String strImpGroupIdName = "O_IMP_GROUP_ID";
		String strImpGroupIdValue = "";
		String strImpGroupIdResult = null;
		// 2、从content中获取
		int startRow = 1;
		String[] valueStrRow = this
				.getStrArray((String) this.content.get(startRow));
		String strImpGroupIdTemp = null;
		for (int j = 0; j < fieldNames.length; j++) {
			strImpGroupIdTemp = this.fieldNames[j];
			if (strImpGroupIdTemp.equalsIgnoreCase(strImpGroupIdName)) {
				strImpGroupIdValue = valueStrRow[j];
				break;
			}
		}
		// 3、根据组id来进行判断
		String sql="select COUNT(1) IMPCOUNT from MA_CP_IMP_RECORD where IMP_TYPE='04' and O_IMP_GROUP_ID=?";
		Connection conn=null;
		try{
			conn=DAOFactory.getInstance().getConnection();
			Object obj=DBHelper.queryOneValue(conn, sql, new String[]{strImpGroupIdValue});
			// The count arrives as an object; its trimmed text is parsed as a base-10 int, and a
			// null or blank value leaves hasIt false.
			if( obj!=null && !String.valueOf(obj).trim().equalsIgnoreCase("")){
				int intCountThisBatch=Integer.parseInt(String.valueOf(obj).trim(),10);
				if( intCountThisBatch > 0)
					hasIt=true;
			}
		}catch(SQLException e){
			logger.error(sql, e);
			throw new BusinessException("数据库异常，不能判断是否已录入当前批次。");
		}finally{
			DBHelper.closeConnection(conn);
		}
		return hasIt;
	}

	/**
	 * 检查标题行中的字段名是否均为MA_CP_IMP_RECORD表的列。<br/>
	 * @param names String[]
	 * @throws BusinessException
	 */
	private void checkFieldNames(String[] names) throws BusinessException {
		// Column names come from the metadata of a query that returns no rows (where 1=0) and are
		// compared in upper case, so header names match regardless of case. A null name, or any
		// name that is not a column, throws with that name in the message.
		Set columns = new HashSet();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DAOFactory.getInstance().getConnection();
			ps = conn.prepareStatement("select * from MA_CP_IMP_RECORD where 1=0");
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				columns.add(md.getColumnName(i).toUpperCase());
			}
		} catch (SQLException e) {
			logger.error("MA_CP_IMP_RECORD", e);
			throw new BusinessException("数据库异常，不能读取导入记录表的字段。");
		} finally {
			// The result set and statement are closed before the connection; a failure while
			// closing them is only logged.
			try {
				if (rs != null) rs.close();
				if (ps != null) ps.close();
			} catch (SQLException e) {
				logger.error("MA_CP_IMP_RECORD", e);
			}
			DBHelper.closeConnection(conn);
		}
		for (int i = 0; i < names.length; i++) {
			if (names[i] == null || !columns.contains(names[i].toUpperCase())) {
				throw new BusinessException("文件标题行中的字段名无效：" + names[i]);
			}
		}
	}

	/**
	 * @return String[]
	 */
	private String[] getFieldNames() throws BusinessException {
		if (this.fieldNames != null && this.fieldNames.length > 0)
			return this.fieldNames;
		this.fieldNames = getStrArray((String) this.content
				.get(0));
		return this.fieldNames;
	}

	/**
	 * 获取数据拆分后的String[].<br/>
	 * 
	 * @param strSrc
	 *            String<br/>
	 *            需要拆分的内容
	 * @return String[]
	 */
	private String[] getStrArray(String strSrc) {
		String[] strResult = null;
		// Null or blank input returns null, not an empty array. Otherwise each value is trimmed,
		// so " a ~ b" gives "a" and "b".
		if (strSrc != null && !strSrc.trim().equals("")) {
			// String.split treats the separator as a regex; "~" has no special meaning there.
			// Trailing empty fields are kept, so "a~b~~" yields 4 values.
			strResult = strSrc.split(GKIImportRecord.DEFAULT_SEPARATOR, -1);
			for (int i = 0; i < strResult.length; i++) {
				strResult[i] = strResult[i].trim();
			}
		}
		return strResult;
	}

	/**
	 * 取得系统id。<br/>
	 * 
	 * @param kind
	 *            String<br/>
	 *            种类
	 * @return String
	 */
	private String getNumToolId(String kind) {
		// Only the kinds IMP_RECORD_ID and IMP_GROUP_ID draw a number from NumTool, under
		// COMPO_NAME and with an empty TableData; any other kind returns an empty string.
		String strResult = "";
		if (kind.equals("IMP_RECORD_ID")) {
			strResult = this.numTool.getNo(GKIImportRecord.COMPO_NAME,
					"IMP_RECORD_ID", new TableData());
		}
		if (kind.equals("IMP_GROUP_ID")) {
			strResult = this.numTool.getNo(GKIImportRecord.COMPO_NAME,
					"IMP_GROUP_ID", new TableData());
		}
		return strResult;
	}

	/**
	 * 组装sql语句中的字段对应的值。<br/>
	 * 一般分为2类：<br/>
	 * 1、日期：转成带()to_date()的sql字符。<br/>
	 * 2、非日期：经过trim的值加上'';如果为空，则保留''<br/>
	 * 
	 * @param fieldName
	 *            String<br/>
	 *            字段名
	 * @param xls_value
	 *            String<br/>
	 *            字段值
	 * @return String
	 */
	private String getSqlValueStr(String fieldName, String xls_value) {
		String strValueStrResult = "";
		// indexOf > 0 requires DATE to appear after the first character, so IMP_DATE matches but a
		// name that starts with DATE does not. A matching value is wrapped in TO_DATE even when
		// blank.
		if (fieldName.indexOf("DATE") > 0) {
			strValueStrResult = new StringBuffer().append("TO_DATE('").append(
					xls_value.replace("'", "''")).append("','yyyy-MM-dd')").toString();
		} else {
			if (xls_value.trim().equals("")) {
				strValueStrResult = "''";
			} else {
				// Single quotes are doubled, so the value it's is written as 'it''s'.
				strValueStrResult = new StringBuffer().append("'").append(
						xls_value.trim().replace("'", "''")).append("'").toString();
			}
		}
		return strValueStrResult;
	}

	/**
	 * 是否带分隔符的空的内容。<br/>
	 * 内容为空，或按分隔符拆分后每一部分都为空时返回true。
	 * 
	 * @param strSrc
	 *            String
	 * @param fenGeFu
	 *            String
	 * @return boolean
	 */
	private boolean isSpaceWithoutSeparator(String strSrc, String fenGeFu) {
		boolean isOK = true;
		String[] timpStr = null;
		if (strSrc == null || strSrc.trim().equals("")) {
			return isOK;
		}
		// Unlike getStrArray, this split drops trailing empty parts, which changes nothing here
		// because only non-empty parts count. For example, "~ ~~" is blank but "~x~" is not.
		timpStr = strSrc.split(fenGeFu);
		// 以下是判定带分隔符
		for (int p = 0; p < timpStr.length; p++) {
			if (!timpStr[p].trim().equals("")) {
				isOK = false;
			}
		}
		return isOK;
	}
	
	/**
	 * 因为文件内容可能超出2行，甚至存在第一行a,b为标题行；第二行a,有对应值；第三行b,有对应值，情况。<br/>
	 * 列数少于标题行的行会被合并，直到列数与标题行相同。
	 * 例如：<br/>
	 *  a,b<br/>
	 *  a,1<br/>
	 *  2,b<br/>
	 *  怎么分格导出excel后，展现成<br/>
	 *  a   b<br/>        
	 *  a   1<br/>
	 *  2   b<br/>
	 * @param curList List
	 * @param fieldRowIndex int
	 * @param valueRowIndex int
	 * @return List
	 */
	public static List reBuildList(List curList,int fieldRowIndex, int valueRowIndex) {
		// 0、过滤传入的不合理值
		if( curList==null || curList.size()<valueRowIndex+1 ){
			// Returns null when the list is null or has no line beyond valueRowIndex; excute
			// reports such a file as holding only the header line.
			return null;
		}
		List listResult=new ArrayList();
		int colTotal=0;
		String curLineStrTemp=null;
		int curColTotal=0;
		int colLinkCounts=0;
		String lineLinkStr="";
		String lineLinkSeparator="~";
		for(int i=0;i<curList.size();i++){
			// 0、过滤传入的不合理值
			if( i<fieldRowIndex )
				continue;
			// 1、清洗掉所有的双引号
			curLineStrTemp=(String) curList.get(i);
			// Double quotes are removed and one leading comma is dropped before the columns are
			// counted, so ,"a"~b becomes a~b.
			curLineStrTemp=curLineStrTemp.replaceAll("\"", "");
			// 2、去掉行首的逗号
			if( curLineStrTemp.startsWith(",") ){
				curLineStrTemp=curLineStrTemp.substring(curLineStrTemp.indexOf(",")+1);
			}
			// 3、得到按照"~"得到的数组长度
			curColTotal=GKIImportRecord.getColNum(curLineStrTemp);
			// 4、判断是否是合理的第一行
			if( i==fieldRowIndex ){
				// 4.1、记录标题行的列数
				colTotal=curColTotal;
				// 4.2、记录已合并的列数
				colLinkCounts=curColTotal;
				// 4.3、记录待合并的内容
				lineLinkStr=curLineStrTemp;
			} else {
				// Lines between the header and valueRowIndex are skipped; with the default indexes
				// 0 and 1 there are none.
				if( i<valueRowIndex )
					continue;
				// 4.2、如果本行列数小于标题行列数
				if( curColTotal<colTotal ){
					// A line with fewer columns than the header is added to the pending text after
					// a "~", and its count is added to colLinkCounts. For example, with a 3-column
					// header, "x~y" (2 columns) and then "z" (1 column) join into "x~y~z", which
					// reaches 3 and is emitted below. A line as wide as the header or wider is
					// added on its own straight away.
					if( !lineLinkStr.equals("") ){
						lineLinkStr=lineLinkStr+lineLinkSeparator;
					}
					// a、先合并lineLinkStr这部分多余余量的字符串
					lineLinkStr=lineLinkStr+curLineStrTemp;
					colLinkCounts=colLinkCounts+curColTotal;
				} else {
					// b、新增到结果集中去
					listResult.add(curLineStrTemp);
				}
			}
			// 5、合并后的列数与标题行相同时加入结果集
			if( colLinkCounts==colTotal ){
				// The header itself is emitted here on its own pass, because colLinkCounts starts
				// equal to colTotal. Pending text that passes colTotal is never emitted, and text
				// still pending after the last line is not added.
				listResult.add(lineLinkStr);
				lineLinkStr="";
				colLinkCounts=0;
			}
		}
		lineLinkStr=null;
		return listResult;
	}
	
	/**
	 * 获取按'~'拆分后的列数
	 * @param dstStr String
	 * @return int
	 */
	public static int getColNum(String dstStr){
		if( dstStr==null )
			return 0;
		// The limit -1 keeps trailing empty fields, so "a~b~" counts 3 columns, the same as the
		// split in getStrArray. An empty string counts as 1 column.
		String[] strTemp=dstStr.split(GKIImportRecord.DEFAULT_SEPARATOR, -1);
		return strTemp.length;
	}
}
