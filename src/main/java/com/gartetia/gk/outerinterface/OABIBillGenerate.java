/*
 * Turns OA budget records posted from a page into budget change tracks and links each record to
 * its track. execute stores the inputor id in a field and builds a Delta from oaBiDelta, with each
 * record stamped with oaDocNumber. It then inserts one BI_TRACK row per record under one shared
 * input group id, with a workflow draft for each, and writes each new track id onto its OA_BI_ITEM
 * row. Failures surface as a BusinessException built from the original message.
 */
package com.gartetia.gk.outerinterface;

import com.gartetia.gk.pub.Pub;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.access.WorkflowService;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.NumTool;
import com.gartetia.gp.util.StringTools;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class OABIBillGenerate extends ServletAction{


	private static final long serialVersionUID = 1L;
	/**
	 * Used only by updateOaBiItem; the track inserts call DBHelper without a data source.
	 */
	private DataSource ds =null;
	/**
	 * Set from the request at the start of execute and read by getParams, so execute must run
	 * before any track is built.
	 */
	private String inputorId = null;//录入人id
	
	public OABIBillGenerate()
	{
		this.ds = DAOFactory.getDataSource();
	}
	//构造方法
	public OABIBillGenerate(DataSource ds)
	{
		this.ds = ds;
	}
	
	public String execute(HttpServletRequest request,HttpServletResponse response)
			throws BusinessException {
		inputorId = request.getParameter("inputorId");
		try
		{
			Delta dalta = getDalta(request);
			String strOaBiItemId = InsertTrackSql(dalta);//返回oa预算主键与指标变更主键，逗号隔开
			String[] ErrorTrackId = new String[dalta.size()];

			// The string has the form item;track,item;track, for example A1;T1,A2;T2, so splitting
			// on commas and then on semicolons yields each pair.
			String[] records = strOaBiItemId.split(",");//每条记录
			String[] strToken = new String[records.length];

			//在oa预算表里更新BI_TRACK_ID，以判定是否已生成Track
			for (int nk = 0; nk < records.length; nk++) {
				String[] pair = records[nk].split(";");
				// Only a row whose BI_TRACK_ID is still null is updated, so an item already linked
				// yields a count other than 1 and aborts with the concurrent-change message.
				if (updateOaBiItem(pair[0], pair[1]) != 1) {
					throw new BusinessException("数据已被其他用户修改，请刷新后重新操作！");
				}
			}
			String ResultError = "true";
			
			String ResultMsg = "操作成功!";
			ResultMsg = wrapResultStr(ResultError,ResultMsg);
			setResultstring(ResultMsg);
			return "success";
		}
		catch(Exception e)
		{
			// Every exception, including the BusinessException above and runtime ones such as a
			// bad ND number, is rewrapped into a BusinessException built from its message.
			throw new BusinessException(e.getMessage(),null);
		}
		
	}
	//取得前台传来的参数，并set合同审批单号
	private Delta getDalta(HttpServletRequest request)
	{
		String oaDocNumber = request.getParameter("oaDocNumber");//合同审批单号
		String oaBiDelta = request.getParameter("oaBiDelta");//oa预算数据包
		Delta dalta = new Delta(oaBiDelta);
		for(int i=0;i<dalta.size();i++)
		{
			TableData td = (TableData)dalta.get(i);
			td.setField("SENDDOC_NAME",oaDocNumber);
		}
		return dalta;
	}
	//将DELTA数据变成TRACK数据并存到数据库
	private String InsertTrackSql(Delta dalta) throws BusinessException,SQLException
	{
		
		String returnValue = "";
		String strOaBiItemId = "";
		Iterator ti = dalta.iterator();
		String strSql = TrackSql();
		// One input group id is drawn before the loop, so all tracks created by this call share
		// it.
		NumTool nt = new NumTool();
		//为组成指标变更类型
		String procTypeCode = "BI_DBI_XXX";
		//得到input_group_id;
		String strInputGroupId = nt.getNo(procTypeCode,"INPUT_GROUP_ID",new TableData());

		WorkflowService ws = new WorkflowService();
		while (ti.hasNext())
		{
			TableData tdTrack = (TableData) ti.next();
			List track = getParams(tdTrack,strInputGroupId,ws);
			DBHelper.executeUpdate(strSql,track.toArray());
			StringBuffer sb = new StringBuffer();
			// track.get(0) is the generated track id, because getParams adds it first.
			sb.append(tdTrack.getFieldValue("OA_BI_ITEM_ID")).append(";").append((String)track.get(0)).append(",");
			strOaBiItemId += sb.toString();
		}
		returnValue += strOaBiItemId;
		// Drops the trailing comma; with an empty Delta the string is empty and substring(0,-1)
		// throws StringIndexOutOfBoundsException.
		returnValue = returnValue.substring(0,returnValue.length()-1);
		return returnValue;
	}
	
	/**
	 * The 38 listed columns are bound by position, with PROC_DATE and CDATE converted from
	 * YYYY-MM-DD strings by to_date.
	 */
	private String TrackSql()
	{
		//产生track数据
        StringBuffer sb = new StringBuffer();

        //-------指标变更单
        sb.append("insert into BI_TRACK (BI_TRACK_ID, INPUT_GROUP_ID,");
        sb.append("BI_ADJUST_CODE, CREATE_TYPE, IS_CONTROL,");
        sb.append("IS_CARRYDOWN,A_STATUS_CODE,IS_VALID,REMARK,INPUTOR_ID,");
        sb.append("ORG_MONEY,CUR_MONEY,PROC_DATE,CDATE,ND,");
        sb.append("ORG_CODE,CO_CODE,BI_LEVEL,B_ACC_CODE,OUTLAY_CODE,");
        sb.append("PROJECT_TYPE_CODE,PROJECT_CODE,FUND_CODE,ORIGIN_CODE,");
        sb.append("PAYTYPE_CODE,PAYOUT_CODE,MANAGE_CODE,INCEPTDOC_CODE,INCEPTDOC_NAME,");
        sb.append("SENDDOC_TYPE_CODE,SENDDOC_CODE,SENDDOC_NAME,PROCESS_INST_ID,D_ATTR1,D_ATTR2,D_ATTR3,");
        sb.append("D_ATTR4,D_ATTR5 ) VALUES ");
        sb.append("(?,?,?,?,?,?,?,?,?,?,?,?,to_date(?,'YYYY-MM-DD'),to_date(?,'YYYY-MM-DD'),");
        sb.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        return sb.toString();
	}
	
	//得到提交所需要的参数
	private List getParams(TableData trackdata,String batchNo,WorkflowService ws) throws BusinessException
	{
		// Values are added in exactly the column order of TrackSql, 38 in all; inserting or
		// removing one shifts every later column.
		List params = new ArrayList();
		//得到当前日期
		String curDate = Pub.getCurDateStr();
		NumTool nt = new NumTool();
		//为组成指标变更类型
		String procTypeCode = "BI_DBI_XXX";
		String tablename = "BI_TRACK";
		
		String senddocname = (String)trackdata.getFieldValue("SENDDOC_NAME");
		// The track id is drawn per record from NumTool and reused for SENDDOC_CODE and the
		// workflow draft.
		String trackId = nt.getNo(procTypeCode,"BI_TRACK_ID",trackdata);
		// Thousands separators are stripped before binding, so 1,234.50 becomes 1234.50; the same
		// value fills ORG_MONEY and CUR_MONEY.
		String orgmoney = (String)StringTools.replaceAll((String)ternary(trackdata.getFieldValue("ORG_MONEY")),",","");

		params.add(trackId);
		params.add(batchNo);
		params.add("101");
		params.add("0");
		params.add("0");
		params.add("0");
		params.add("0");
		params.add("1");
		params.add(ternary(trackdata.getFieldValue("REMARK")));
		params.add(this.inputorId);
		params.add(orgmoney);
		params.add(orgmoney);
		params.add(trackdata.getFieldValue("PROC_DATE"));
		params.add(curDate);
		// ND must be a decimal integer string; otherwise NumberFormatException ends the whole
		// execute call.
		params.add(new Integer((String)trackdata.getFieldValue("ND")));
		params.add(ternary(trackdata.getFieldValue("ORG_CODE")));
		params.add(ternary(trackdata.getFieldValue("CO_CODE")));
		params.add("03");
		params.add(ternary(trackdata.getFieldValue("B_ACC_CODE")));
		params.add(ternary(trackdata.getFieldValue("OUTLAY_CODE")));
		params.add(ternary(trackdata.getFieldValue("PROJECT_TYPE_CODE")));
		params.add(ternary(trackdata.getFieldValue("PROJECT_CODE")));
		params.add(ternary(trackdata.getFieldValue("FUND_CODE")));
		params.add(ternary(trackdata.getFieldValue("ORIGIN_CODE")));
		params.add(ternary(trackdata.getFieldValue("PAYTYPE_CODE")));
		params.add(ternary(trackdata.getFieldValue("PAYOUT_CODE")));
		params.add(ternary(trackdata.getFieldValue("MANAGE_CODE")));
		params.add(ternary(trackdata.getFieldValue("INCEPTDOC_CODE")));
		params.add(ternary(trackdata.getFieldValue("INCEPTDOC_NAME")));
		params.add(ternary(trackdata.getFieldValue("SENDDOC_TYPE_CODE")));
		params.add("SENDDOC_"+trackId);
		params.add(senddocname);
		// A workflow draft is created for each track, and its returned value is stored as
		// PROCESS_INST_ID.
		params.add(ws.createDraft(procTypeCode,trackId,tablename,this.inputorId));
		params.add(ternary(trackdata.getFieldValue("D_ATTR1")));
		params.add(ternary(trackdata.getFieldValue("D_ATTR2")));
		params.add(ternary(trackdata.getFieldValue("D_ATTR3")));
		params.add(ternary(trackdata.getFieldValue("D_ATTR4")));
		params.add(ternary(trackdata.getFieldValue("D_ATTR5")));
        return params;
	}
	
	/**
	 * Returns its argument unchanged for any non-null string; a null field value throws
	 * NullPointerException, which execute rewraps.
	 */
	private String ternary(String value)
	{
		String s = null;
		return value.equals("")?"":value;
	}
	
	// 根据OaBiItemId更新BI_TRACK_ID
	private int updateOaBiItem(String oabiitemid, String trackid) throws BusinessException
	{
		String strSql = "UPDATE OA_BI_ITEM SET BI_TRACK_ID=? WHERE OA_BI_ITEM_ID=? and BI_TRACK_ID is null";
		String[] param = {trackid,oabiitemid};
		return DBHelper.executeUpdate(ds,strSql,param);
	}
}
