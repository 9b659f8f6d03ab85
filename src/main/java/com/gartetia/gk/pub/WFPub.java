/*
 * Submits a business record into the workflow engine by building two XML fragments and passing
 * them, with the draft's user, to the serviceFacade bean's wfNewCommit. wfNewCommit is the entry
 * point and calls getCompoData, getUserId and getWfData in that order. Each helper reads the
 * configured data source on its own, and no state is kept between calls. The record fragment
 * identifies the row by its key column and process instance id. The workflow fragment carries the
 * template, organization, year, position and one workflow variable, with the template either fixed
 * by compo type or looked up from as_compo.
 */
package com.gartetia.gk.pub;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.ServiceFacade;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.sql.DataSource;

public class WFPub {
	// 工作流
    public WFPub() {
    }

    /**
     * 业务提交到工作流
     * @param data
     * @throws BusinessException
     */
    public void wfNewCommit(String wfDraftId,
                            String compoType, String tableName,
                            TableData data) throws BusinessException {

        // wfDraftId is used twice: as the process_inst_id looked up in the business table, and as
        // the wf_draft_id key in as_wf_draft.
        String compoCode = getCompoData(wfDraftId, tableName);
        String userId = getUserId(wfDraftId);
        String wfData = getWfData(data, compoType);

        // The facade is fetched from the application context on every call.
        ServiceFacade sf = (ServiceFacade) ApplusContext.getBean("serviceFacade");
        sf.wfNewCommit(compoCode, compoType, userId, wfData);
    }

    /**
     * Builds a delta fragment that names the business table's key column and its value for the row
     * whose process_inst_id equals wfDraftId. The key column is chosen by table name, ignoring
     * case; for example, "mom_bill" gives pkfield BILL_NO.
     */
    private String getCompoData(String wfDraftId, String tableName) {
        StringBuffer compoData = new StringBuffer();

        DataSource ds = DAOFactory.getDataSource();
        String pkfield = null;
        String pk = null;
        if (tableName.equalsIgnoreCase("AM_APPLY"))
            pkfield = "AM_APPLY_ID";
        else if (tableName.equalsIgnoreCase("AM_VOUCHER"))
            pkfield = "AM_VOUCHER_ID";
        else if (tableName.equalsIgnoreCase("MOM_BILL"))
            pkfield = "BILL_NO";
        StringBuffer sql = new StringBuffer();
        sql.append("select ").append(pkfield).append(" from ").append(tableName).
                append(" where process_inst_id=?");
        // The returned value is cast to String, so a non-string column value would raise
        // ClassCastException.
        Object obj = DBHelper.queryOneValue(ds, sql.toString(),
                                            new String[] {wfDraftId});
        if (obj != null) {
            pk = (String) obj;
        }

        compoData.append(
                "<delta><entity><field name=\"").append(pkfield).append(
                "\" value=\"").append(pk).append(
                "\"/><field name=\"PROCESS_INST_ID\" value=\"").append(wfDraftId).
                append("\"/></entity></delta>");

        return compoData.toString();
    }

    /**
     * Reads the user that owns the draft from as_wf_draft and returns null when the lookup yields
     * no value.
     */
    private String getUserId(String wfDraftId) throws BusinessException {

        DataSource ds = DAOFactory.getDataSource();
        String userId = null;
        StringBuffer sql = new StringBuffer();
        sql.append("select user_id from as_wf_draft where wf_draft_id=?");

        Object obj = DBHelper.queryOneValue(ds, sql.toString(),
                                            new String[] {wfDraftId});
        if (obj != null) {
            userId = (String) obj;
        }
        return userId;
    }

    /**
     * Builds the workflow entity fragment. ND is the server's current calendar year at call time,
     * not a value taken from the record.
     */
    private String getWfData(TableData data, String compoType) throws
            BusinessException {

        String year = String.valueOf(new GregorianCalendar().get(Calendar.YEAR));

        StringBuffer wfData = new StringBuffer();

        // ORG_CODE and POSITION_ID are cast to String, so the TableData must hold them as strings.
        // ORG_CODE is written twice: as WF_ORG_CODE and as the value of the svOrgCode variable.
        String orgCode = (String) data.getField("ORG_CODE");
        String positionId = (String) data.getField("POSITION_ID");

        String compoTemplateId = null;
        // Two bill compo types have fixed template ids and skip the database. Matching ignores
        // case, so "mom_bill_zc" also maps to 40018. Any other type reads its default template.
        if (compoType.equalsIgnoreCase("MOM_BILL_ZC"))
            compoTemplateId = "40018";
        else if (compoType.equalsIgnoreCase("MOM_BILL_SR"))
            compoTemplateId = "40014";
        else
            compoTemplateId = getWfTemplateId(compoType);

        wfData.append("<entity><field name=\"WF_TEMPLATE_ID\" value=\"");
        wfData.append(compoTemplateId);
        wfData.append("\"/><field name=\"WF_ORG_CODE\" value=\"");
        wfData.append(orgCode);
        wfData.append("\"/><field name=\"ND\" value=\"");
        wfData.append(year);
        wfData.
                append("\"/><field name=\"WF_POSITION_ID\" value=\"");
        wfData.append(positionId);
        // The WF_VARIABLE entity holds a single row. The last append closes the row, the variable
        // entity and the outer entity, so the fragment is balanced only when all appends run in
        // this order.
        wfData.append("\"/><entity name=\"WF_VARIABLE\">");
        wfData.append(
                "<row><entity><field name=\"VariableName\" value=\"svOrgCode\"/>");
        wfData.append("<field name=\"VariableValue\" value=\"");
        wfData.append(orgCode);
        wfData.append("\"/></entity></row></entity></entity>");

        return wfData.toString();

    }

    /**
     * Returns as_compo.default_wf_template for the given compo id, or null when the query yields
     * nothing.
     */
    private String getWfTemplateId(String compoType) throws BusinessException {

        DataSource ds = DAOFactory.getDataSource();
        String ppId = null;
        StringBuffer sql = new StringBuffer();
        sql.append(" select default_wf_template from as_compo ");
        sql.append(" where compo_id=?");

        Object obj = DBHelper.queryOneValue(ds, sql.toString(),
                                            new String[] {compoType});
        if (obj != null) {
            ppId = (String) obj;
        }
        return ppId;

    }


}
