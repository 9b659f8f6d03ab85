/*
 * Reads one row of DP_CD_DETAIL by its id and turns it either into a DP_DETAIL whose ND is one
 * higher, or into a DP_BALANCE carrying the same coding fields. A static helper also asks AutoNum
 * for a new number. Both construct methods run the same parameterized query on a connection from
 * DAOFactory and copy columns by name into a fresh object. They then release the connection,
 * statement and result set in finally through DBHelper. Only the detail path rejects unknown ids
 * and rows whose IS_CREATE_DP is "1". No state is kept between calls apart from the static logger.
 */
package com.gartetia.gk.dp.bl;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.meta.Field;
import com.gartetia.gp.meta.MetaManager;
import com.gartetia.gp.pub.AutoNum;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DPConstructor {
	/**
	 * One logger for the class, shared by all instances. Debug messages are wrapped in
	 * isDebugEnabled so the strings are only built when that level is on.
	 */
	private static final Logger logger = Logger.getLogger(com.gartetia.gk.dp.bl.DPConstructor.class); 
	/**
	 * Holds no fields, so an instance only groups the methods; any instance behaves the same.
	 */
	public DPConstructor(){
		
    }
    /**
     * Builds a DP_DETAIL from one DP_CD_DETAIL row and throws BusinessException when the row is
     * missing, already flagged, or the query fails. Columns the DP_DETAIL does not receive are
     * still selected, such as NEW_DP_DETAIL_ID, DP_CREATOR_ID and DP_CREATOR_DATE. DP_CD_DETAIL_ID
     * and PROC_DATE are not copied from the row either.
     */
    public DP_DETAIL constructDpDetailFromCD(String dp_CD_DETAIL_ID) throws BusinessException{
        if (logger.isDebugEnabled()) {
			logger.debug("constructFromCD(String) - start");
		}
        
          
            // The column names here must match the names passed to rs.getString and the other
            // getters below. A getter naming a column missing from this list throws SQLException,
            // which the catch turns into BusinessException.
            String SQL = "SELECT "
            + "DP_CD_DETAIL_ID, "
            + "INPUT_GROUP_ID, "
            + "BI_BALANCE_ID, "
            + "DP_BALANCE_ID, "
            + "DP_BILL_ID, "
            + "PLAN_CLEAR_BILL_ID, "
            + "PLAN_AGENT_BILL_ID, "
            + "PLAN_AGENT_DBILL_ID, "
            + "PLAN_CO_BILL_ID, "
            + "NEW_DP_DETAIL_ID, "
            + "NEW_DP_BALANCE_ID, "
            + "IS_CREATE_DP, "
            + "DP_CREATOR_ID, "
            + "DP_CREATOR_DATE, "
            + "BI_TARGET_CODE, "
            + "INPUTOR_ID, "
            + "CDATE, "
            + "ND, "
            + "PROC_DATE, "
            + "ORG_CODE, "
            + "CO_CODE, "
            + "B_ACC_ID, "
            + "B_ACC_CODE, "
            + "OUTLAY_CODE, "
            + "PROJECT_TYPE_CODE, "
            + "PROJECT_CODE, "
            + "FUND_CODE, "
            + "ORIGIN_CODE, "
            + "PAYTYPE_CODE, "
            + "PAYOUT_CODE, "
            + "MANAGE_CODE, "
            + "INCEPTDOC_CODE, "
            + "SENDDOC_TYPE_CODE, "
            + "SENDDOC_CODE, "
            + "PROCESS_INST_ID, "
            + "AUDITOR_ID, "
            + "A_DATE, "
            + "A_OPINION, "
            + "A_STATUS_CODE, "
            + "AN_STATUS, "
            + "IS_VALID, "
            + "IS_EFFECT, "
            + "EFFECT_ID, "
            + "EFFECT_DATE, "
            + "REMARK, "
            + "ORG_MONEY, "
            + "CUR_MONEY, "
            + "FILENAME, "
            + "FILENAME_BLOBID, "
            + "D_ATTR1, "
            + "D_ATTR2, "
            + "D_ATTR3, "
            + "D_ATTR4, "
            + "D_ATTR5, "
            + "CO_VOU_NO, "
            + "CO_VOU_INPUTOR_ID, "
            + "CO_VOU_DATE, "
            + "CP_VOU_NO, "
            + "CP_VOU_INPUTOR_ID, "
            + "CP_VOU_DATE, "
            + "GL_VOU_NO, "
            + "GL_VOU_INPUTOR_ID, "
            + "GL_VOU_DATE, "
            + "STAMP, "
            + "WF_CONTENT_BRIEF "
            + "FROM "
            +  "DP_CD_DETAIL"
			+ " WHERE DP_CD_DETAIL_ID = ?";
            
	        // The connection is taken outside try, so if getConnection itself fails there is
	        // nothing for finally to close.
	        Connection con = DAOFactory.getInstance().getConnection();
	        PreparedStatement st = null;
	        ResultSet rs = null;
	        DP_DETAIL dpDetail = new DP_DETAIL();
	        try {
	            // The id is bound as a parameter rather than concatenated, so any text in
	            // dp_CD_DETAIL_ID is only compared as a value.
	            st = con.prepareStatement(SQL);
	            st.setString(1, dp_CD_DETAIL_ID);
	
	            rs = st.executeQuery();
	
	            // The lookup is by one id, so at most one row is expected; if several came back,
	            // the last row's values would win. An unknown id throws, so no empty
	            // DP_DETAIL is carried forward.
	            if (!rs.next()) throw new BusinessException("用款计划[" + dp_CD_DETAIL_ID + "]不存在．");
	            do {
	            	// A row with IS_CREATE_DP "1" aborts the whole call, and the exception message
	            	// names that row's id. Any other value, including null, passes, because the
	            	// check is "1".equals(...), which also avoids a NullPointerException on null.
	            	if("1".equals(rs.getString("IS_CREATE_DP"))){
	            		throw new BusinessException( "用款计划["  + rs.getString("DP_CD_DETAIL_ID") + "]已结转，不能再次结转．" );
	            	}
	            	dpDetail.setINPUT_GROUP_ID(rs.getString("INPUT_GROUP_ID")); 
	            	dpDetail.setBI_BALANCE_ID(rs.getString("BI_BALANCE_ID")); 
	            	dpDetail.setDP_BALANCE_ID(rs.getString("DP_BALANCE_ID")); 
	            	dpDetail.setDP_BILL_ID(rs.getString("DP_BILL_ID")); 
	            	dpDetail.setBI_TARGET_CODE(rs.getString("BI_TARGET_CODE")); 
	            	dpDetail.setINPUTOR_ID(rs.getString("INPUTOR_ID")); 
	            	// The date is read twice and turned into text with java.sql.Date.toString,
	            	// giving the yyyy-mm-dd form. An SQL NULL stays null rather than becoming a
	            	// string. The same pattern is used for A_DATE, EFFECT_DATE and the three
	            	// voucher dates.
	            	dpDetail.setCDATE(rs.getDate("CDATE")==null?null:rs.getDate("CDATE").toString()); 
	            	// ND is moved forward by one; a row with ND 10 gives ND 11. JDBC getInt
	            	// returns 0 for an SQL NULL, so a null ND becomes 1.
	            	dpDetail.setND(rs.getInt("ND")+1); 
	            	// PROC_DATE is built as text from the same incremented value plus "-1-1", so
	            	// ND 10 yields "11-1-1". There is no zero padding, and the ND column is read a
	            	// second time.
	            	dpDetail.setPROC_DATE((rs.getInt("ND")+1) + "-1-1"); 
	            	dpDetail.setORG_CODE(rs.getString("ORG_CODE")); 
	            	dpDetail.setCO_CODE(rs.getString("CO_CODE")); 
	            	dpDetail.setB_ACC_ID(rs.getString("B_ACC_ID")); 
	            	dpDetail.setB_ACC_CODE(rs.getString("B_ACC_CODE")); 
	            	dpDetail.setOUTLAY_CODE(rs.getString("OUTLAY_CODE")); 
	            	dpDetail.setPROJECT_TYPE_CODE(rs.getString("PROJECT_TYPE_CODE")); 
	            	dpDetail.setPROJECT_CODE(rs.getString("PROJECT_CODE")); 
	            	dpDetail.setFUND_CODE(rs.getString("FUND_CODE")); 
	            	dpDetail.setORIGIN_CODE(rs.getString("ORIGIN_CODE")); 
	            	dpDetail.setPAYTYPE_CODE(rs.getString("PAYTYPE_CODE")); 
	            	dpDetail.setPAYOUT_CODE(rs.getString("PAYOUT_CODE")); 
	            	dpDetail.setMANAGE_CODE(rs.getString("MANAGE_CODE")); 
	            	dpDetail.setINCEPTDOC_CODE(rs.getString("INCEPTDOC_CODE")); 
	            	dpDetail.setSENDDOC_TYPE_CODE(rs.getString("SENDDOC_TYPE_CODE")); 
	            	dpDetail.setSENDDOC_CODE(rs.getString("SENDDOC_CODE")); 
	            	dpDetail.setPROCESS_INST_ID(rs.getString("PROCESS_INST_ID")); 
	            	dpDetail.setAUDITOR_ID(rs.getString("AUDITOR_ID")); 
	            	dpDetail.setA_DATE(rs.getDate("A_DATE")==null?null:rs.getDate("A_DATE").toString()); 
	            	dpDetail.setA_OPINION(rs.getString("A_OPINION")); 
	            	dpDetail.setA_STATUS_CODE(rs.getString("A_STATUS_CODE")); 
	            	dpDetail.setAN_STATUS(rs.getString("AN_STATUS")); 
	            	dpDetail.setIS_VALID(rs.getString("IS_VALID")); 
	            	dpDetail.setIS_EFFECT(rs.getString("IS_EFFECT")); 
	            	dpDetail.setEFFECT_ID(rs.getString("EFFECT_ID")); 
	            	dpDetail.setEFFECT_DATE(rs.getDate("EFFECT_DATE")==null?null:rs.getDate("EFFECT_DATE").toString()); 
	            	dpDetail.setREMARK(rs.getString("REMARK")); 
	            	// getDouble returns 0.0 for SQL NULL, so a missing amount cannot be told apart
	            	// from zero here, and likewise for CUR_MONEY and STAMP below.
	            	dpDetail.setORG_MONEY(rs.getDouble("ORG_MONEY")); 
	            	dpDetail.setCUR_MONEY(rs.getDouble("CUR_MONEY")); 
	            	dpDetail.setFILENAME(rs.getString("FILENAME")); 
	            	dpDetail.setFILENAME_BLOBID(rs.getString("FILENAME_BLOBID")); 
	            	dpDetail.setD_ATTR1(rs.getString("D_ATTR1")); 
	            	dpDetail.setD_ATTR2(rs.getString("D_ATTR2")); 
	            	dpDetail.setD_ATTR3(rs.getString("D_ATTR3")); 
	            	dpDetail.setD_ATTR4(rs.getString("D_ATTR4")); 
	            	dpDetail.setD_ATTR5(rs.getString("D_ATTR5")); 
	            	dpDetail.setCO_VOU_NO(rs.getString("CO_VOU_NO")); 
	            	dpDetail.setCO_VOU_INPUTOR_ID(rs.getString("CO_VOU_INPUTOR_ID")); 
	            	dpDetail.setCO_VOU_DATE(rs.getDate("CO_VOU_DATE")==null?null:rs.getDate("CO_VOU_DATE").toString()); 
	            	dpDetail.setCP_VOU_NO(rs.getString("CP_VOU_NO")); 
	            	dpDetail.setCP_VOU_INPUTOR_ID(rs.getString("CP_VOU_INPUTOR_ID")); 
	            	dpDetail.setCP_VOU_DATE(rs.getDate("CP_VOU_DATE")==null?null:rs.getDate("CP_VOU_DATE").toString()); 
	            	dpDetail.setGL_VOU_NO(rs.getString("GL_VOU_NO")); 
	            	dpDetail.setGL_VOU_INPUTOR_ID(rs.getString("GL_VOU_INPUTOR_ID")); 
	            	dpDetail.setGL_VOU_DATE(rs.getDate("GL_VOU_DATE")==null?null:rs.getDate("GL_VOU_DATE").toString()); 
	            	dpDetail.setSTAMP(rs.getInt("STAMP")); 
	            	dpDetail.setPLAN_CLEAR_BILL_ID(rs.getString("PLAN_CLEAR_BILL_ID")); 
	            	dpDetail.setPLAN_AGENT_BILL_ID(rs.getString("PLAN_AGENT_BILL_ID")); 
	            	dpDetail.setPLAN_AGENT_DBILL_ID(rs.getString("PLAN_AGENT_DBILL_ID")); 
	            	dpDetail.setPLAN_CO_BILL_ID(rs.getString("PLAN_CO_BILL_ID")); 
	            	dpDetail.setWF_CONTENT_BRIEF(rs.getString("WF_CONTENT_BRIEF")); 
           } while (rs.next());
        }catch (SQLException e) {
        	logger.error("constructFromCD(String)", e);
			throw new BusinessException(e.getMessage());
        }finally {
			// When prepareStatement throws, st and rs are still null when they reach
			// closeConnection. This runs on success and on every exception path.
			DBHelper.closeConnection(con, st, rs);
		}
        if (logger.isDebugEnabled()) {
			logger.debug("constructFromCD(String) - end");
		}
        return dpDetail;
    }
    
    
    /**
     * Uses the same query as constructDpDetailFromCD but fills a DP_BALANCE. There is no existence
     * check and no IS_CREATE_DP check, so an unknown id returns a DP_BALANCE left as its
     * constructor made it instead of throwing. ND is copied unchanged here, not incremented.
     */
    public DP_BALANCE constructDpBalanceFromCD(String dp_CD_DETAIL_ID) throws BusinessException{
        if (logger.isDebugEnabled()) {
			logger.debug("constructFromCD(String) - start");
		}
        
          
            String SQL = "SELECT "
            + "DP_CD_DETAIL_ID, "
            + "INPUT_GROUP_ID, "
            + "BI_BALANCE_ID, "
            + "DP_BALANCE_ID, "
            + "DP_BILL_ID, "
            + "PLAN_CLEAR_BILL_ID, "
            + "PLAN_AGENT_BILL_ID, "
            + "PLAN_AGENT_DBILL_ID, "
            + "PLAN_CO_BILL_ID, "
            + "NEW_DP_DETAIL_ID, "
            + "NEW_DP_BALANCE_ID, "
            + "IS_CREATE_DP, "
            + "DP_CREATOR_ID, "
            + "DP_CREATOR_DATE, "
            + "BI_TARGET_CODE, "
            + "INPUTOR_ID, "
            + "CDATE, "
            + "ND, "
            + "PROC_DATE, "
            + "ORG_CODE, "
            + "CO_CODE, "
            + "B_ACC_ID, "
            + "B_ACC_CODE, "
            + "OUTLAY_CODE, "
            + "PROJECT_TYPE_CODE, "
            + "PROJECT_CODE, "
            + "FUND_CODE, "
            + "ORIGIN_CODE, "
            + "PAYTYPE_CODE, "
            + "PAYOUT_CODE, "
            + "MANAGE_CODE, "
            + "INCEPTDOC_CODE, "
            + "SENDDOC_TYPE_CODE, "
            + "SENDDOC_CODE, "
            + "PROCESS_INST_ID, "
            + "AUDITOR_ID, "
            + "A_DATE, "
            + "A_OPINION, "
            + "A_STATUS_CODE, "
            + "AN_STATUS, "
            + "IS_VALID, "
            + "IS_EFFECT, "
            + "EFFECT_ID, "
            + "EFFECT_DATE, "
            + "REMARK, "
            + "ORG_MONEY, "
            + "CUR_MONEY, "
            + "FILENAME, "
            + "FILENAME_BLOBID, "
            + "D_ATTR1, "
            + "D_ATTR2, "
            + "D_ATTR3, "
            + "D_ATTR4, "
            + "D_ATTR5, "
            + "CO_VOU_NO, "
            + "CO_VOU_INPUTOR_ID, "
            + "CO_VOU_DATE, "
            + "CP_VOU_NO, "
            + "CP_VOU_INPUTOR_ID, "
            + "CP_VOU_DATE, "
            + "GL_VOU_NO, "
            + "GL_VOU_INPUTOR_ID, "
            + "GL_VOU_DATE, "
            + "STAMP, "
            + "WF_CONTENT_BRIEF "
            + "FROM "
            +  "DP_CD_DETAIL"
			+ " WHERE DP_CD_DETAIL_ID = ?";
            
	        Connection con = DAOFactory.getInstance().getConnection();
	        PreparedStatement st = null;
	        ResultSet rs = null;
	        DP_BALANCE dpBalance = new DP_BALANCE();
	        try {
	            st = con.prepareStatement(SQL);
	            st.setString(1, dp_CD_DETAIL_ID);
	
	            rs = st.executeQuery();
	
	            // With no row the loop body never runs. If several rows matched, each would
	            // overwrite the same object and the last one would win.
	            while (rs.next()) {
	            	dpBalance.setBI_BALANCE_ID(rs.getString("BI_BALANCE_ID")); 
	            	dpBalance.setDP_BALANCE_ID(rs.getString("DP_BALANCE_ID")); 
	            	dpBalance.setBI_TARGET_CODE(rs.getString("BI_TARGET_CODE")); 
	            	dpBalance.setND(rs.getInt("ND")); 
	            	dpBalance.setORG_CODE(rs.getString("ORG_CODE")); 
	            	dpBalance.setCO_CODE(rs.getString("CO_CODE")); 
	            	dpBalance.setB_ACC_ID(rs.getString("B_ACC_ID")); 
	            	dpBalance.setB_ACC_CODE(rs.getString("B_ACC_CODE")); 
	            	dpBalance.setOUTLAY_CODE(rs.getString("OUTLAY_CODE")); 
	            	dpBalance.setPROJECT_TYPE_CODE(rs.getString("PROJECT_TYPE_CODE")); 
	            	dpBalance.setPROJECT_CODE(rs.getString("PROJECT_CODE")); 
	            	dpBalance.setFUND_CODE(rs.getString("FUND_CODE")); 
	            	dpBalance.setORIGIN_CODE(rs.getString("ORIGIN_CODE")); 
	            	dpBalance.setPAYTYPE_CODE(rs.getString("PAYTYPE_CODE")); 
	            	dpBalance.setPAYOUT_CODE(rs.getString("PAYOUT_CODE")); 
	            	dpBalance.setMANAGE_CODE(rs.getString("MANAGE_CODE")); 
	            	dpBalance.setINCEPTDOC_CODE(rs.getString("INCEPTDOC_CODE")); 
	            	dpBalance.setSENDDOC_TYPE_CODE(rs.getString("SENDDOC_TYPE_CODE")); 
	            	dpBalance.setSENDDOC_CODE(rs.getString("SENDDOC_CODE")); 
	            	// The row's D_ATTR1 to D_ATTR5 columns are stored in the balance's ATTR1 to
	            	// ATTR5 properties; the names differ between the two objects.
	            	dpBalance.setATTR1(rs.getString("D_ATTR1")); 
	            	dpBalance.setATTR2(rs.getString("D_ATTR2")); 
	            	dpBalance.setATTR3(rs.getString("D_ATTR3")); 
	            	dpBalance.setATTR4(rs.getString("D_ATTR4")); 
	            	dpBalance.setATTR5(rs.getString("D_ATTR5")); 
	            	dpBalance.setSTAMP(rs.getInt("STAMP")); 
           }
        }catch (SQLException e) {
        	// The log label and the debug labels in this method are the same text as in
        	// constructDpDetailFromCD. Log lines alone do not tell the two methods apart.
        	logger.error("constructFromCD(String)", e);
			throw new BusinessException(e.getMessage());
        }finally {
			DBHelper.closeConnection(con, st, rs);
		}
        if (logger.isDebugEnabled()) {
			logger.debug("constructFromCD(String) - end");
		}
        return dpBalance;
    }
    
   
    /**
     * Returns a new number from AutoNum for the given component and field, and opens no JDBC
     * resources of its own. The field's type field and type table are passed along with an empty
     * TableData. fieldName must exist in the component's table metadata, because the result of
     * getField is used directly with no null check.
     */
    public static String getDP_DETAIL_Id(String compoName,String fieldName){
		Field field = MetaManager.getTableMetaByCompoName(compoName).getField(fieldName);
		// A new AutoNum and an empty TableData are made on each call, so nothing is reused between
		// calls to this method.
		AutoNum autoNum = new AutoNum();
		TableData td = new TableData();
		return autoNum.getNum(compoName, field.getTypeField(), field.getTypeTable(), td);
    }
    
}
