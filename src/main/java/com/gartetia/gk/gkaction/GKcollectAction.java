/*
 * Builds or refreshes a summary row in AM_APPLY (IS_SUM_AM_APPLY = 2) for a group of detail rows
 * (IS_SUM_AM_APPLY = 0) that share one INPUT_GROUP_ID. It returns the save XML with an extra
 * AM_APPLY table element that carries COLLECT_PROCESS_INST_ID. genCollectData is the entry point:
 * it stores the bill type, request and save XML in fields that the private helpers read, so the
 * helpers depend on it having run first. With a CollectInstId on the request, the existing summary
 * is updated and the group's detail rows are merged into it. Without one, a key is numbered, a
 * workflow draft is created and a new summary row is inserted. Both paths then blank the detail
 * rows' own process instance ids and delete their drafts.
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gk.gkinterface.GKcollectInterface;
import com.gartetia.gk.pub.Pub;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.NumTool;
import com.gartetia.gp.pub.ServiceFacade;
import com.gartetia.gp.pub.SessionUtils;
import com.gartetia.gp.util.XMLTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("unchecked")
public class GKcollectAction implements GKcollectInterface {
	private String componame = null;
	private String tablename = null;
	private String billtypecode=null;
	private DataSource dataSource = null;
	private HttpServletRequest request=null;
	private String primaryKey=null;
	private NumTool numT = new NumTool();
	/**
	 * primaryKeyValue, inputGroupId and collectprocessInstId are set only on the insert path of
	 * genCollectData and are overwritten on each call; genInsertSql binds all three.
	 */
	private String primaryKeyValue=null;
	/**
	 * The caller's save XML; the INPUT_GROUP_ID and PROCESS_INST_ID elements are parsed out of it
	 * by the helpers below.
	 */
	private String saveInfo=null;
	private String inputGroupId=null;
	private String collectprocessInstId=null;
	
	public GKcollectAction(String componame, String tablename,
			String primaryKey,DataSource ds) {
		this.componame = componame;
		this.tablename = tablename;
		this.dataSource = ds;
		this.primaryKey=primaryKey;
	}



	/**
	 * The attributes InputId, CollectInstId, CurMoney, OrgMoney and D_ATTR2 must be present, since
	 * each is trimmed without a null check, and saveInfo must contain </message>, otherwise
	 * indexOf gives -1 and insert throws. An empty CollectInstId selects the insert path. For an
	 * existing instance P1 the result ends with <table name="AM_APPLY"
	 * rowid=""><COLLECT_PROCESS_INST_ID>P1|</COLLECT_PROCESS_INST_ID></table></message>.
	 */
	public String genCollectData(HttpServletRequest request,String strxml,String billtypecode2) throws BusinessException {
		this.billtypecode=billtypecode2;
		this.request=request;
		this.saveInfo=strxml;
		String inputid = ((String) request.getAttribute("InputId")).trim();
		String processInsId = ((String) request.getAttribute("CollectInstId"))
				.trim();
		String currMoney = ((String) request.getAttribute("CurMoney")).trim();
		String orgMoney = ((String) request.getAttribute("OrgMoney")).trim();
		String d_attr2 = ((String) request.getAttribute("D_ATTR2")).trim();
		StringBuffer strxml2 = new StringBuffer(saveInfo);

		if (!processInsId.equalsIgnoreCase("")) {
			updateCollectMoney(inputid, processInsId, currMoney, orgMoney,
					d_attr2);
			StringBuffer bizStrXml = new StringBuffer();
			bizStrXml
					.append("<table name=\"AM_APPLY\" rowid=\"\"><COLLECT_PROCESS_INST_ID>")
					.append(processInsId.trim()).append("|").append(
							"</COLLECT_PROCESS_INST_ID></table>");
			// The offset comes from saveInfo, which still equals strxml2 because nothing has been
			// inserted yet; on this path nothing follows the '|'.
			strxml2.insert(saveInfo.indexOf("</message>"), bizStrXml
					.toString());
			// Order matters: detail rows are first moved into the summary's group, then their
			// drafts are deleted by selecting their PROCESS_INST_ID values, and only after that
			// are those ids blanked; blanking first would leave nothing for the draft delete to
			// match.
			this.updateDetailDataInputGroupId(processInsId);
			this.modifyclearWfDraftInstId(processInsId);
			this.modifyClearDetailDataInsId(processInsId);
		} else {
			// Each step feeds the next: the group id finds a detail row for numbering, the
			// numbered key is passed to createDraft, and the insert binds all three values.
			inputGroupId = getInputgroupid()	;									
			primaryKeyValue = getPrimaryKeyValue();
			collectprocessInstId = getProcessInstId();
			this.insertCollectdata(request);
			// The ids cleared here and the drafts deleted next come from the PROCESS_INST_ID
			// elements of the save XML, not from a database query.
			this.clearDetailDataInstId();
			this.clearWfDraftInstId();
			StringBuffer bizStrXml = new StringBuffer();
		    bizStrXml
						.append("<table name=\"AM_APPLY\" rowid=\"\"><COLLECT_PROCESS_INST_ID>")
						.append(collectprocessInstId.trim()).append("|")
						.append(primaryKeyValue.trim()).append(
								"</COLLECT_PROCESS_INST_ID></table>");
				// On this path the element holds the instance id and the new key joined by '|',
				// e.g. P2|K9.
				strxml2.insert(saveInfo.indexOf("</message>"), bizStrXml
						.toString());
		}
		return strxml2.toString();
	}

	/**
	 * Moves every row whose INPUT_GROUP_ID equals the group id in the save XML into the group of
	 * the row that owns processInsId, so newly saved detail rows join the existing summary's
	 * group.
	 */
	private void updateDetailDataInputGroupId(String processInsId) throws BusinessException {
		StringBuffer sql=new StringBuffer();
		String inputGroupId=getInputgroupid();
		sql.append("UPDATE AM_APPLY SET INPUT_GROUP_ID  =(SELECT INPUT_GROUP_ID FROM AM_APPLY WHERE PROCESS_INST_ID=?) WHERE INPUT_GROUP_ID=?"); 
		DBHelper.executeUpdate(dataSource, sql.toString(),new String[]{processInsId,inputGroupId});
	}

	/**
	 * Sets PROCESS_INST_ID to '' on rows whose id is listed in the save XML; the list handed to
	 * Pub.getInSqlFull is then bound as the statement's parameters.
	 */
	private void clearDetailDataInstId(){
		StringBuffer sql=new StringBuffer();
		ArrayList list=new ArrayList();
		sql.append("UPDATE AM_APPLY SET PROCESS_INST_ID  = '' WHERE PROCESS_INST_ID IS NOT NULL AND PROCESS_INST_ID IN  (");
		sql.append(Pub.getInSqlFull(this.getDetailDataProcessInstId().trim(),list));
		sql.append(")");
		DBHelper.executeUpdate(dataSource, sql.toString(),list.toArray());
	}

	/**
	 * Deletes this component's AS_WF_DRAFT rows whose draft id is one of the save XML's process
	 * instance ids.
	 */
	private void clearWfDraftInstId(){
		StringBuffer sql=new StringBuffer();
		ArrayList list=new ArrayList();
		sql.append("DELETE AS_WF_DRAFT WHERE COMPO_ID = ? AND WF_DRAFT_ID IN (");
		sql.append(Pub.getInSqlFull(this.getDetailDataProcessInstId().trim(),list));
		sql.append(")");
		// Index 0 because the COMPO_ID placeholder comes before the IN list's parameters.
		list.add(0,componame);
		DBHelper.executeUpdate(dataSource, sql.toString(),list.toArray());
	}
	/**
	 * Blanks PROCESS_INST_ID on the detail rows (IS_SUM_AM_APPLY = 0) in the group of the summary
	 * row (IS_SUM_AM_APPLY = 2) that owns processInstId.
	 */
	private void modifyClearDetailDataInsId(String processInstId){
    	String updatePro_instId = "" +
    		" UPDATE AM_APPLY SET PROCESS_INST_ID='' " + 
    		"WHERE IS_SUM_AM_APPLY=0 AND INPUT_GROUP_ID =  ( " +
    		"SELECT INPUT_GROUP_ID FROM AM_APPLY B " +
    		"WHERE B.IS_SUM_AM_APPLY = 2 AND B.PROCESS_INST_ID=? )" ;
    	DBHelper.executeUpdate(dataSource, updatePro_instId,new String[] { processInstId });
	}
	/**
	 * Deletes this component's drafts whose id is the PROCESS_INST_ID of a detail row in the
	 * summary's group; it reads those ids, so it must run before modifyClearDetailDataInsId blanks
	 * them.
	 */
	private void modifyclearWfDraftInstId(String processInstId){
    	String updatePro_instId =
    		"DELETE AS_WF_DRAFT WHERE COMPO_ID = ? AND WF_DRAFT_ID IN ( SELECT PROCESS_INST_ID FROM AM_APPLY B WHERE B.IS_SUM_AM_APPLY=0 AND " +
    				" INPUT_GROUP_ID = (SELECT INPUT_GROUP_ID FROM AM_APPLY C WHERE C.PROCESS_INST_ID=? AND IS_SUM_AM_APPLY = 2 ))"; 
    	DBHelper.executeUpdate(dataSource, updatePro_instId,new String[] {componame,processInstId });
	}
	/**
	 * Parameters are collected while the SQL is built, so they are bound in the order their
	 * placeholders appear.
	 */
	private void insertCollectdata(HttpServletRequest request){
		ArrayList params=new ArrayList();
		String sql=this.genInsertSql(request,params);
		DBHelper.executeUpdate(dataSource, sql,params.toArray());
	}
	private String genInsertSql(HttpServletRequest request){
		return this.genInsertSql(request,new ArrayList());
	}
	/**
	 * Builds the summary-row INSERT from the bill's included columns, copied from the group's
	 * first row, followed by the key and the fixed columns. Each params.add below must stay in
	 * step with the placeholder it follows. ORG_MONEY and CUR_MONEY both receive the group's
	 * ORG_MONEY sum as literal text, IS_SUM_AM_APPLY is fixed at 2 and A_STATUS_CODE at 0.
	 */
	private String genInsertSql(HttpServletRequest request,ArrayList params){
		StringBuffer sql=new StringBuffer();
		String columnStr=getIncludeField(request);
		String columnValStr=getIncludeFieldValue(request,params);
		String transDate = SessionUtils.getAttribute(request, "svTransDate");
		// ND is the session transaction date cut at the first space and then at the first '-',
		// i.e. its leading year field.
		String nd = transDate.split(" ")[0].split("-")[0];
		String userId=SessionUtils.getAttribute(request, "svUserID");
		String currmoney=this.getCollectMoney();
		String d_attr2 = ((String) request.getAttribute("D_ATTR2")).trim();
		String d_attr=null;
		String d_attr2Str=null;
		// D_ATTR2 is added to both the column list and the value list only when the request value
		// is non-empty; otherwise the column is left out of the insert.
		if(d_attr2!=null&&!d_attr2.equals("")){
			d_attr=",D_ATTR2";
			d_attr2Str=",?";
		}else{
			d_attr="";
			d_attr2Str="";
		}
		sql.append("INSERT INTO ");
		sql.append(this.tablename);
		sql.append(" ( ");
		sql. append(columnStr).append(",");
		sql.append(primaryKey);
		sql.append(",INPUT_GROUP_ID,PROCESS_INST_ID,ND,PROC_DATE,INPUTOR_ID,");
		sql.append("CDATE,IS_SUM_AM_APPLY,ORG_MONEY,CUR_MONEY,A_STATUS_CODE,IS_VALID ");
		sql.append(d_attr);
		sql.append(" ) ");
		
		sql.append(" values ( ");
		// When columnValStr has values it already ends with a comma, so the key placeholder
		// follows it directly.
		sql.append(columnValStr);
		sql.append(" ?,");
		params.add(primaryKeyValue);
		sql.append(" ?,");
		params.add(inputGroupId);
		sql.append(" ?,");
		params.add(collectprocessInstId);
		sql.append("?");
		params.add(nd);
		sql.append(","); 
		// PROC_DATE and CDATE both bind the full transaction date string against the 'YYYY-MM-DD'
		// format.
		sql.append("TO_DATE(?");
		params.add(transDate);
		sql.append(",'YYYY-MM-DD')");
		sql.append(",?");
		params.add(userId);
		sql.append(","); 
		sql.append("TO_DATE(?");
		params.add(transDate);
		sql.append(",'YYYY-MM-DD')"); 
		sql.append(",2,");
		sql.append(currmoney);
		sql.append(",");
		sql.append(currmoney);
		sql.append(",0,?");
		params.add("1");
		sql.append(d_attr2Str);
		// Bound last to match the optional trailing D_ATTR2 placeholder.
		if(d_attr2Str.length()>0){
			params.add(d_attr2);
		}
		sql.append(")");
		
		return sql.toString();
	}
	private String getTableData(){
		Map tmpMap = getDetailDataInfo();
		String coCode = "";
		String preMonth= "";
		if (!tmpMap.isEmpty()){
			coCode = (String) tmpMap.get("CO_CODE");
			preMonth= (String) tmpMap.get("PRE_MONTH");
			if (preMonth.length() == 1) preMonth="0"+preMonth;
		}
		
		StringBuffer sSQL = new StringBuffer("");
		sSQL.append("<entity>");
		sSQL.append("<field name=\"CO_CODE\" value=\"").append(coCode).append("\"/>\n");
		sSQL.append("<field name=\"PRE_MONTH\" value=\"").append(preMonth).append("\"/>\n");
		sSQL.append("</entity>\n");
		return sSQL.toString();
	}

	/**
	 * Writes the request's money values and D_ATTR2 onto the summary row (IS_SUM_AM_APPLY = 2) of
	 * the given instance; detail rows are left untouched.
	 */
	private void updateCollectMoney(String inputid,String processInsId,String currMoney,String orgMoney,String d_attr2){

		String sql = new StringBuffer()
				.append(" UPDATE AM_APPLY SET ORG_MONEY = ?," )
				.append("CUR_MONEY = ?,D_ATTR2 = ? ")			
				.append(" WHERE IS_SUM_AM_APPLY = 2 AND PROCESS_INST_ID = ? ")
				.toString();
		DBHelper.executeUpdate(dataSource, sql, new String[] {orgMoney, currMoney, d_attr2, processInsId.trim()});
	}

	/**
	 * Sums ORG_MONEY over the current group's detail rows; NVL makes a group with no detail rows
	 * yield "0".
	 */
	private String getCollectMoney(){
		String sql = " SELECT NVL(SUM(ORG_MONEY),0) SUM_MONEY FROM AM_APPLY WHERE INPUT_GROUP_ID = ? AND IS_SUM_AM_APPLY = 0  ";
		Map map = DBHelper.queryOneRow(dataSource, sql, new String[] { inputGroupId });
		return  map.get("SUM_MONEY").toString();
	}
	
	/**
	 * Creates a workflow draft through the serviceFacade bean for this component, numbered key and
	 * table under the session user; the returned id becomes the summary row's PROCESS_INST_ID.
	 */
	private String getProcessInstId() throws BusinessException {
		ServiceFacade serviceFacade = (ServiceFacade) ApplusContext.getBean("serviceFacade");

		String processinstid = null;
		String userId = SessionUtils.getAttribute(request, "svUserID");
		processinstid = serviceFacade.createDraft(componame, primaryKeyValue, tablename, userId);

		return processinstid;
	}
	
	/**
	 * Numbers the new summary key from one detail row's CO_CODE and PRE_MONTH, padding a one-digit
	 * month to two ("3" becomes "03"); with no detail row both fields are empty strings.
	 */
	private String getPrimaryKeyValue(){
		Map tmpMap = getDetailDataInfo();
		String coCode = "";
		String preMonth= "";
		if (!tmpMap.isEmpty()){
			coCode = (String) tmpMap.get("CO_CODE");
			preMonth= (String) tmpMap.get("PRE_MONTH");
			if (preMonth.length() == 1) preMonth="0"+preMonth;
		}
		TableData t = new TableData();
		t.setField("CO_CODE",coCode);
		t.setField("PRE_MONTH",preMonth);
		return numT.getNo(componame, primaryKey, t);
	}
	/**
	 * Text of the first INPUT_GROUP_ID element in the save XML; a missing or empty element makes
	 * item(0) or getFirstChild() null, and the call throws.
	 */
	private String getInputgroupid() throws BusinessException{
		Document doc = XMLTools.stringToDocument(saveInfo);
		NodeList list=doc.getElementsByTagName("INPUT_GROUP_ID");
		return list.item(0).getFirstChild().getNodeValue();

	}
	
	/**
	 * Comma-joins the ELEMENT_CODE values marked IS_INCLUDE = 1 for the bill type and the
	 * transaction year, so rows A and B give "A,B" and no rows give an empty string.
	 */
	private String getIncludeField(HttpServletRequest request){
		String columnstr="";
		String transDate = SessionUtils.getAttribute(request, "svTransDate");
		String nd = transDate.split(" ")[0].split("-")[0];
		String sql="SELECT ELEMENT_CODE FROM MA_CP_BILL_ELEMENT  WHERE BILL_TYPE_CODE =? AND ND=? AND IS_INCLUDE = 1";
		Delta rows = DBHelper.queryToDelta(sql.toString(), new String[] {billtypecode,nd});
		if (!rows.isEmpty()&&rows.size()>0){
			for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
				TableData t = (TableData) iterator.next();
				
				String column=(String) t.getField("ELEMENT_CODE");
				columnstr+=column+",";
			}
		}
		if(columnstr.endsWith(",")){
			columnstr=columnstr.substring(0, columnstr.length()-1);
		}
		return columnstr;
	}

	private String getIncludeFieldValue(HttpServletRequest request){
		String columnstr=this.getIncludeField(request);
		String columnstrvalue="";
		StringBuffer sql=new StringBuffer();
		sql.append("SELECT ");
		sql.append(columnstr);
		sql.append(" FROM ");
		sql.append(tablename);
		sql.append(" WHERE INPUT_GROUP_ID =? AND ROWNUM = 1");
		
		Delta rows = DBHelper.queryToDelta(sql.toString(), new String[] {inputGroupId});
		StringTokenizer st=new StringTokenizer(columnstr,",");
		if (!rows.isEmpty()&&rows.size()>0){
			Iterator iterator = rows.iterator();
			if (iterator.hasNext()) {
				TableData t = (TableData) iterator.next();
				while(st.hasMoreTokens()){
					String column=(String) t.getField(st.nextToken());
					columnstrvalue+="'"+column+"',";
				}
			}
		}
		return columnstrvalue;
	}

	/**
	 * Reads the included columns from the current group's first table row, appends one "?," per
	 * column and adds each value to params in the same order; "A,B" gives "?,?," with two values.
	 * If the group has no row, nothing is appended or added.
	 */
	private String getIncludeFieldValue(HttpServletRequest request,ArrayList params){
		String columnstr=this.getIncludeField(request);
		String columnstrvalue="";
		StringBuffer sql=new StringBuffer();
		sql.append("SELECT ");
		sql.append(columnstr);
		sql.append(" FROM ");
		sql.append(tablename);
		sql.append(" WHERE INPUT_GROUP_ID =? AND ROWNUM = 1");
		
		Delta rows = DBHelper.queryToDelta(sql.toString(), new String[] {inputGroupId});
		StringTokenizer st=new StringTokenizer(columnstr,",");
		if (!rows.isEmpty()&&rows.size()>0){
			Iterator iterator = rows.iterator();
			if (iterator.hasNext()) {
				TableData t = (TableData) iterator.next();
				while(st.hasMoreTokens()){
					String column=(String) t.getField(st.nextToken());
					columnstrvalue+="?,";
					params.add(column);
				}
			}
		}
		return columnstrvalue;
	}
	/**
	 * Parses the XML string and returns every element with the given tag name, in document order.
	 */
	private NodeList getXmlstr(String xml, String tagName) {
		Document doc = null;
		doc = XMLTools.stringToDocument(xml);
		NodeList list = doc.getElementsByTagName(tagName);
		return list;
	}

	/**
	 * Quotes and comma-joins the text of every PROCESS_INST_ID element in the save XML, so P1 and
	 * P2 give 'P1','P2'; the final substring needs at least one element.
	 */
	private String getDetailDataProcessInstId() {
		NodeList queryStr=getXmlstr(saveInfo, "PROCESS_INST_ID");
		String a="";
		for (int i = 0; i < queryStr.getLength(); i++) {
			Element r = (Element) queryStr.item(i);
			a+="'"+r.getFirstChild().getNodeValue()+"',";
		}
		a=a.substring(0, a.length()-1);
		return a;
	}

	private String processAutoNum(String value) {
		
		String result="";
		StringBuffer sSQL = new StringBuffer("");
		sSQL.append(" SELECT CO_CODE,PRE_MONTH FROM AM_APPLY WHERE INPUT_GROUP_ID=?");
		sSQL.append(" AND IS_SUM_AM_APPLY = 0 AND ROWNUM = 1");
		Map tmpMap = DBHelper.queryOneRow(dataSource, sSQL.toString(),new String[] { inputGroupId });
		if(!tmpMap.isEmpty()){
			String compName = (String) tmpMap.get("CO_CODE");
			String year = (String) tmpMap.get("PRE_MONTH");
			if (year.length() == 1) year="0"+year;
			int i = value.indexOf(" ");
			int j = value.lastIndexOf(" ");
			String a = value.substring(0, i);
			String c = value.substring(j + 3, value.length());
			result = a + compName + year+c;
		}
			return result;
	}
	/**
	 * Returns CO_CODE and PRE_MONTH of one detail row in the current inputGroupId, so that field
	 * must already be set; callers treat an empty map as no detail data.
	 */
	private Map getDetailDataInfo(){
		StringBuffer sSQL = new StringBuffer("");
		sSQL.append(" SELECT CO_CODE,PRE_MONTH FROM AM_APPLY WHERE INPUT_GROUP_ID=?");
		sSQL.append(" AND IS_SUM_AM_APPLY = 0 AND ROWNUM = 1");
		Map tmpMap = DBHelper.queryOneRow(dataSource, sSQL.toString(),new String[] { inputGroupId });
		return tmpMap;
	}
	
}
