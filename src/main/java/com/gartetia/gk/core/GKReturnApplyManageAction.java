/*
 * Manages return (negative) payment applications tied to a return voucher, using
 * CP_APPLY/CP_VOUCHER or AM_APPLY/AM_VOUCHER as picked by an apply-type string. Creation reads
 * ids, voucher number, money, user, date and component from a parameter map. For the CP type it
 * copies the source apply row into a new one, then sets the source apply's adjust code to "102"
 * and the return voucher's control type to "3". Deletion resolves both apply ids from the
 * voucher's process instance, deletes the return apply row for the CP type, then sets the source
 * adjust code back to "101". Each write must touch exactly one row, or a BusinessException is
 * thrown.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.NumTool;

import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds no state apart from the shared logger, and every call works through DBHelper, so an
 * instance carries no data between calls.
 */
public class GKReturnApplyManageAction {

	private static final Logger logger = Logger.getLogger(GKReturnApplyManageAction.class);;
	
	/**
	 * APPLY_TYPE_CP is also the table name handed to TableData when a new row is numbered.
	 */
	public static final String APPLY_TYPE_AM = "AM_APPLY";
	public static final String APPLY_TYPE_CP = "CP_APPLY";
	
	/**
	 * The voucher found by process instance holds in ADJUST_VOUCHER_ID the voucher it adjusts, and
	 * the source apply is the one on that voucher. The inner select is compared with =, so it must
	 * yield at most one row.
	 */
	public static final String SQL_GET_SOURCE_APPLY_ID_BY_VOU_INST_ID = "SELECT CP_APPLY_ID FROM CP_APPLY WHERE CP_VOUCHER_ID = (SELECT ADJUST_VOUCHER_ID FROM CP_VOUCHER WHERE PROCESS_INST_ID = ?)";
	/**
	 * Same lookup, but on the voucher's own CP_VOUCHER_ID, so it finds the return apply created
	 * for that voucher rather than the source.
	 */
	public static final String SQL_GET_RETURN_APPLY_ID_BY_VOU_INST_ID = "SELECT CP_APPLY_ID FROM CP_APPLY WHERE CP_VOUCHER_ID = (SELECT CP_VOUCHER_ID FROM CP_VOUCHER WHERE PROCESS_INST_ID = ?)";
	public static final String SQL_UPDATE_CP_SOURCE_APPLY_ADJUST_CODE = "UPDATE CP_APPLY SET CP_ADJUST_CODE = ? WHERE CP_APPLY_ID = ?";
	public static final String SQL_DELETE_CP_APPLY = "DELETE FROM CP_APPLY WHERE CP_APPLY_ID = ?";
	public static final String SQL_UPDATE_CP_VOCHER = "UPDATE CP_VOUCHER SET CONTROL_TYPE = ? WHERE CP_VOUCHER_ID = ?";
	
	public static final String SQL_UPDATE_AM_SOURCE_APPLY_ADJUST_CODE = "UPDATE AM_APPLY SET AM_ADJUST_CODE = ? WHERE AM_APPLY_ID = ?";
	public static final String SQL_GET_AM_SOURCE_APPLY_ID_BY_VOU_INST_ID = "SELECT AM_APPLY_ID FROM AM_APPLY WHERE AM_VOUCHER_ID = (SELECT ADJUST_VOUCHER_ID FROM AM_VOUCHER WHERE PROCESS_INST_ID = ?)";
	public static final String SQL_UPDATE_AM_VOCHER = "UPDATE AM_VOUCHER SET CONTROL_TYPE = ? WHERE AM_VOUCHER_ID = ?";
	
	/**
	 * Keys read from the map given to createReturnApply; each value is cast to String, so a
	 * non-String value throws ClassCastException.
	 */
	public static final String PARAM_SOURCE_APPLY_ID_CODE = "SOURCE_APPLY_ID";
	public static final String PARAM_RETURN_VOUCHER_ID_CODE = "RETURN_VOUCHER_ID";
	public static final String PARAM_RETURN_VOUCHER_NO_CODE = "RETURN_VOUCHER_NO";
	public static final String PARAM_RETURN_VOUCHER_MONEY_CODE = "RETURN_VOUCHER_MONEY";
	public static final String PARAM_SV_USER_ID_CODE = "svUserID";
	public static final String PARAM_SV_USER_NAME_CODE = "svUserName";
	public static final String PARAM_SV_TRANS_DATE_CODE = "svTransDate";
	public static final String PARAM_SV_COMPO_ID_CODE = "svCompoId";
	
	
	public GKReturnApplyManageAction(){
		
	}
	
	/**
	 * The return row is inserted before the source and voucher updates, so a failed insert throws
	 * before either status changes.
	 */
	public void createReturnApply(String applyType, Map paramMap) throws BusinessException{
		String sourceApplyId = (String)paramMap.get(PARAM_SOURCE_APPLY_ID_CODE);
		String returnVouId = (String)paramMap.get(PARAM_RETURN_VOUCHER_ID_CODE);
		String returnVouNo = (String)paramMap.get(PARAM_RETURN_VOUCHER_NO_CODE);
		String returnVouMoney = (String)paramMap.get(PARAM_RETURN_VOUCHER_MONEY_CODE);
		String svUserId = (String)paramMap.get(PARAM_SV_USER_ID_CODE);
		String svUserName = (String)paramMap.get(PARAM_SV_USER_NAME_CODE);
		String svTransDate = (String)paramMap.get(PARAM_SV_TRANS_DATE_CODE);
		String svCompoId = (String)paramMap.get(PARAM_SV_COMPO_ID_CODE);
		// Only the CP type inserts a row here; the adjust-code and control-type updates below run
		// for the AM type as well.
		if(APPLY_TYPE_AM.equals(applyType)){
		}else if(APPLY_TYPE_CP.equals(applyType)){
			// 创建负支付申请单
			createCPReturnApply(returnVouId, returnVouNo, returnVouMoney, svUserId, svUserName, svTransDate, svCompoId, sourceApplyId);
		}
		// 更改源申请单的状态
		updateApplyAdjustCode(applyType, sourceApplyId, "102");
		// 更改负支付凭证的调整类型
		updateReturnVoucherControlType(applyType, returnVouId, "3");
	}
	
	/**
	 * Both ids are looked up before anything is deleted, because the return-id lookup reads the
	 * CP_APPLY row that deleteCPReturnApply removes.
	 */
	public void deleteReturnApply(String applyType, String processInstId) throws BusinessException{
		// 获取源申请单id
		String sourceApplyId = getSourceApplyIdByVouInstId(applyType, processInstId);
		// For the AM type this returns null, since the lookup queries only CP tables.
		String returnApplyId = getReturnApplyIdByVouInstId(applyType, processInstId);
		if(APPLY_TYPE_AM.equals(applyType)){
		}else if(APPLY_TYPE_CP.equals(applyType)){
			// 删除负支付申请单
			deleteCPReturnApply(returnApplyId);
		}
		// 更改源申请单的状态
		updateApplyAdjustCode(applyType, sourceApplyId, "101");
	}
	
	/**
	 * Builds the return apply by INSERT ... SELECT from the source row. Thirteen bind values
	 * replace the ids, voucher, number, money, auditor, inputor and dates. The adjust code is
	 * fixed at '202', PROCESS_INST_ID gets an empty literal, and every other column is copied. If
	 * no row has sourceApplyId, the insert count is 0 and a BusinessException follows.
	 */
	private void createCPReturnApply(String returnVouId, String returnVouNo, String returnVouMoney, String svUserId, String svUserName, String svTransDate, String svCompoId, String sourceApplyId) throws BusinessException{
		StringBuffer sbf = new StringBuffer();
		String returnApplyId = "";
		String inputGroupId = "";
		// TableData carries PROC_DATE and is passed to both getNo calls.
		TableData td = new TableData(APPLY_TYPE_CP);
		td.setField("PROC_DATE", svTransDate);
		NumTool numTool = new NumTool();
		// Normalises the component by prefix before numbering: "CPxyz" becomes "CP_DA_1", "AMxyz"
		// becomes "AM_BPAE", and any other value passes unchanged. A null svCompoId throws
		// NullPointerException here.
		if(svCompoId.startsWith("CP")){
			svCompoId = "CP_DA_1";
		}
		if(svCompoId.startsWith("AM")){
			svCompoId = "AM_BPAE";
		}
		// Two numbers come from the same component: the new apply id and its input group id.
		returnApplyId = numTool.getNo(svCompoId, "CP_APPLY_ID", td);
		inputGroupId = numTool.getNo(svCompoId, "INPUT_GROUP_ID", td);
		// 拼sql
		sbf.append("insert into cp_apply ");
		sbf.append("(CP_APPLY_ID,INPUT_GROUP_ID,CP_VOUCHER_ID,VOU_NO,ORG_MONEY,CUR_MONEY");
		sbf.append(",PROCESS_INST_ID,AUDITOR_ID,AUDITOR_NAME,A_DATE,INPUTOR_ID,INPUTOR_NAME");
		sbf.append(",PROC_DATE,CDATE,CP_AP_BILL_ID,BI_BALANCE_ID,DP_BALANCE_ID,IS_SUM_CP_APPLY");
		sbf.append(",SUM_CP_APPLY_ID,GB_PACK_CODE,BI_TARGET_CODE,CREATE_TYPE,CONTROL_TYPE,DEC_TYPE");
		sbf.append(",CP_ADJUST_CODE,ND,OPERATION_TYPE_CODE,BAL_MODE_CODE,ORG_CODE,CO_CODE");
		sbf.append(",B_ACC_ID,B_ACC_CODE,OUTLAY_CODE,PROJECT_TYPE_CODE,PROJECT_CODE,FUND_CODE");
		sbf.append(",ORIGIN_CODE,PAYTYPE_CODE,PAYOUT_CODE,MANAGE_CODE,INCEPTDOC_CODE,SENDDOC_TYPE_CODE");
		sbf.append(",SENDDOC_CODE,REMARK,DP_CD_USE_MONEY,RECE_CODE,RECE_ACCCODE,RECE_ACCNAME");
		sbf.append(",RECE_BANKNODECODE,RECE_BANKNO,RECE_BANKNODENAME,RECE_BANKACCCODE,A_OPINION,A_STATUS_CODE");
		sbf.append(",AN_STATUS,WF_CONTENT_BRIEF,IS_VALID,CANCELER_ID,CANCEL_DATE,CANCEL_OPINION");
		sbf.append(",FILENAME,FILENAME_BLOBID,D_ATTR1,D_ATTR2,D_ATTR3");
		sbf.append(",D_ATTR4,D_ATTR5,STAMP,IS_COUNTERSIGN,COUNTERSIGNER,IS_CREATE_VOU)");
		sbf.append(" SELECT ");
		// ORG_MONEY and CUR_MONEY both receive the return voucher money.
		sbf.append("?,?,?,?,?,?");
		// Auditor and inputor both get the current user. A_DATE, PROC_DATE and CDATE all get
		// svTransDate parsed with 'yyyy-mm-dd', so the date string must be in that form.
		sbf.append(",'',?,?,to_date(?,'yyyy-mm-dd'),?,?");
		sbf.append(",to_date(?,'yyyy-mm-dd'),to_date(?,'yyyy-mm-dd'),CP_AP_BILL_ID,BI_BALANCE_ID,DP_BALANCE_ID,IS_SUM_CP_APPLY");
		sbf.append(",SUM_CP_APPLY_ID,GB_PACK_CODE,BI_TARGET_CODE,CREATE_TYPE,CONTROL_TYPE,DEC_TYPE");
		sbf.append(",'202',ND,OPERATION_TYPE_CODE,BAL_MODE_CODE,ORG_CODE,CO_CODE");
		sbf.append(",B_ACC_ID,B_ACC_CODE,OUTLAY_CODE,PROJECT_TYPE_CODE,PROJECT_CODE,FUND_CODE");
		sbf.append(",ORIGIN_CODE,PAYTYPE_CODE,PAYOUT_CODE,MANAGE_CODE,INCEPTDOC_CODE,SENDDOC_TYPE_CODE");
		sbf.append(",SENDDOC_CODE,REMARK,DP_CD_USE_MONEY,RECE_CODE,RECE_ACCCODE,RECE_ACCNAME");
		sbf.append(",RECE_BANKNODECODE,RECE_BANKNO,RECE_BANKNODENAME,RECE_BANKACCCODE,A_OPINION,A_STATUS_CODE");
		sbf.append(",AN_STATUS,WF_CONTENT_BRIEF,IS_VALID,CANCELER_ID,CANCEL_DATE,CANCEL_OPINION");
		sbf.append(",FILENAME,FILENAME_BLOBID,D_ATTR1,D_ATTR2,D_ATTR3");
		sbf.append(",D_ATTR4,D_ATTR5,STAMP,IS_COUNTERSIGN,COUNTERSIGNER,IS_CREATE_VOU");
		sbf.append(" FROM CP_APPLY WHERE CP_APPLY_ID = ?");
		//保存 SQL 语句的参数
		String[] params = { 
				returnApplyId, inputGroupId, returnVouId, returnVouNo, returnVouMoney, returnVouMoney,
				svUserId, svUserName, svTransDate, svUserId, svUserName, svTransDate, 
				svTransDate, sourceApplyId
		};
		// The params array matches the 14 placeholders in order. Six values cover ids, number and
		// money, five cover auditor and inputor, two cover process and create dates, and the last
		// is the source id in WHERE. Reordering the columns means reordering this array.
		int insertCount = DBHelper.executeSQL(sbf.toString(), params);
		if(insertCount != 1){
			String errMsg = "生成负支付申请失败！原因：插入记录数不为 1 条！";
			logger.debug(errMsg);
			throw new BusinessException(errMsg);
		}
	}
	
	private void deleteAMReturnApply(String applyType, String processInstId){
		
	}
	
	private void deleteCPReturnApply(String applyId) throws BusinessException{
		
		// Exactly one row must be removed; any other count raises a BusinessException whose
		// message includes the id.
		int deleteCount = DBHelper.executeSQL(SQL_DELETE_CP_APPLY, new String[] { applyId });
		if(deleteCount != 1){
			StringBuffer errMsgSbf = new StringBuffer();
			errMsgSbf.append("删除支付申请失败！");
			errMsgSbf.append("原因：删除的记录数不为 1 条！");
			errMsgSbf.append("（CP_APPLY_ID = ").append(applyId).append("）)");
			String errMsg = errMsgSbf.toString();
			logger.debug(errMsg);
			throw new BusinessException(errMsg);
		}
	}
	
	/**
	 * 更新申请单的调整类型
	 * 
	 * @param applyType	申请类型
	 * @param sourceApplyId 源申请ID
	 * @param newAdjustCode 新的调整类型
	 * @throws BusinessException
	 */
	private void updateApplyAdjustCode(String applyType, String sourceApplyId, String newAdjustCode) throws BusinessException{
		// "CP_APPLY" and "AM_APPLY" each select their statement. A null applyType throws at the
		// equals call.
		String sql = null;
		if(applyType.equals(APPLY_TYPE_CP)){
			sql = SQL_UPDATE_CP_SOURCE_APPLY_ADJUST_CODE;
		}else if(applyType.equals(APPLY_TYPE_AM)){
			sql = SQL_UPDATE_AM_SOURCE_APPLY_ADJUST_CODE;
		}
		int executeCount = 0;
		try {
			// executeUpdate may throw SQLException, which is wrapped below together with the
			// statement text. The count check requires exactly one updated source row.
			executeCount = DBHelper.executeUpdate(sql, new String[] { newAdjustCode, sourceApplyId });
			if (executeCount != 1) {
				String errMsg = new StringBuffer().append("更新申请单调整类型（AdjustCode）失败！原因影响记录条数：").append(executeCount).append(" 不为一！").toString();
				logger.debug(errMsg);
				throw new BusinessException(errMsg);
			}
		}catch (SQLException e) {
			String errMsg = new StringBuffer().append("更新申请单调整类型（AdjustCode）失败！原因：").append(e.getMessage())
				.append("！sql: ").append(sql).toString();
			logger.debug(errMsg);
			throw new BusinessException(errMsg);
		}
	}
	
	/**
	 * 获得源申请单id
	 * 
	 * @param applyType
	 * @param processInstId	凭证流程id
	 * @return
	 */
	private String getSourceApplyIdByVouInstId(String applyType, String processInstId){
		String sourceApplyId = null;
		Object sourceApplyIdObj = null;
		// The CP query goes through CP_VOUCHER and the AM query through AM_VOUCHER; any other type
		// leaves the object null.
		if(applyType.equals(APPLY_TYPE_CP)){
			sourceApplyIdObj = DBHelper.queryOneValue(SQL_GET_SOURCE_APPLY_ID_BY_VOU_INST_ID, new String[] { processInstId });
		}else if(applyType.equals(APPLY_TYPE_AM)){
			sourceApplyIdObj = DBHelper.queryOneValue(SQL_GET_AM_SOURCE_APPLY_ID_BY_VOU_INST_ID, new String[] { processInstId });
		}
		// Returns null when no row matches. The null is then passed
		// on as a bind value by callers.
		if(sourceApplyIdObj == null){			
			return sourceApplyId; 
		}else{
			sourceApplyId = sourceApplyIdObj.toString();
		}
		return sourceApplyId;
	}
	
	/**
	 * Called only from createReturnApply. It sets CONTROL_TYPE on the return voucher in the table
	 * for the type and requires exactly one row to be updated.
	 */
	private void updateReturnVoucherControlType(String applyType, String returnVouId, String newControlType) throws BusinessException{
		String sql = null;
		int executeCount = 0;
		if(applyType.equals(APPLY_TYPE_CP)){
			sql = SQL_UPDATE_CP_VOCHER;
		}else if(applyType.equals(APPLY_TYPE_AM)){
			sql = SQL_UPDATE_AM_VOCHER;
		}
		// Unlike updateApplyAdjustCode, this uses executeSQL, and any error it raises is not
		// wrapped here.
		executeCount = DBHelper.executeSQL(sql, new String[] { newControlType, returnVouId });
		if(executeCount != 1){
			StringBuffer errMsgSbf = new StringBuffer();
			errMsgSbf.append("更新凭证单调整类型（ControlType）失败！");
			errMsgSbf.append("原因影响记录条数：").append(executeCount).append(" 不为一！");
			String errMsg = errMsgSbf.toString();
			logger.debug(errMsg);
			throw new BusinessException(errMsg);
		}
	}
	
	/**
	 * 获得负支付申请id
	 * 
	 * @param applyType
	 * @param processInstId	凭证流程id
	 * @return
	 */
	private String getReturnApplyIdByVouInstId(String applyType, String processInstId){
		String sourceApplyId = null;
		Object sourceApplyIdObj = null;
		
		// Only the CP type is queried; for AM or any other type the result stays null.
		if(applyType.equals(APPLY_TYPE_CP)){
			sourceApplyIdObj = DBHelper.queryOneValue(SQL_GET_RETURN_APPLY_ID_BY_VOU_INST_ID, new String[] { processInstId });
		}
		if(sourceApplyIdObj == null){			
			return sourceApplyId; 
		}else{
			sourceApplyId = sourceApplyIdObj.toString();
		}
		return sourceApplyId;
	}
}
