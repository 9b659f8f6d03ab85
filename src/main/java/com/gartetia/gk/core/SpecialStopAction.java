/*
 * Voids the document driven by a workflow instance and then stops that workflow. execute reads the
 * instance id, loads the undo option into the shared dvUndo field, and calls setIsValidFlag. It
 * then restores a balance in undo mode only, and finally calls stopWorkflow. Both helpers branch
 * on dvUndo, so it must be loaded first. Every statement reaches the relation row by matching
 * relationIdField against the origin row with the given PROCESS_INST_ID, and any update that
 * changes other than exactly one row throws BusinessException.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.SessionUtils;
import com.gartetia.gp.workflow.WFGeneral;
import com.gartetia.gp.workflow.util.WFException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 工作流终止的动作。工作流终止的时候，标识当前的原始表记录为无效，
 * 并按出纳工作量，同时更新日记账的余额,同时，相关登记在业务主表上的数据需要更新为无效
 */
public class SpecialStopAction extends ServletAction {
    private static final Logger logger = Logger.getLogger(SpecialStopAction.class);
    //工作流终止动作中是否作废业务主表的选项值，0 为不作废 1为作废
    private String dvUndo = "";
    private DataSource ds = null;
    private BalanceRestore dpBalance = null;
    private BalanceRestore biBalance = null;
    private String originTableName = null;
    private String relationTableName = null;
    private String relationIdField = null;
    private String dpBalanceIdField = null;
    private String biBalanceIdField = null;
    private String dpBalanceTableMoneyField = null;
    private String biBalanceTableMoneyField = null;
    private String undoOptionId = ""; //作废业务主表时从业务处引入的作废参数名
    public SpecialStopAction() {
    }


    public SpecialStopAction(DataSource ds, BalanceRestore dpBalance,
    		BalanceRestore biBalance,
                                                      String originTableName,
                                                      String relationTableName,
                                                      String relationIdField,
                                                      String dpBalanceIdField,
                                                      String biBalanceIdField,
                                                         String dpBalanceTableMoneyField,
                                                         String biBalanceTableMoneyField,
                                                         String undoOptionId) {
        this.ds = ds;
        this.dpBalance = dpBalance;
        this.biBalance = biBalance;
        this.originTableName = originTableName;
        this.relationTableName = relationTableName;
        this.relationIdField = relationIdField;
        this.dpBalanceIdField = dpBalanceIdField;
        this.biBalanceIdField = biBalanceIdField;
        this.dpBalanceTableMoneyField = dpBalanceTableMoneyField;
        this.biBalanceTableMoneyField = biBalanceTableMoneyField;
        this.undoOptionId = undoOptionId;
    }

    public String execute(HttpServletRequest request,
                          HttpServletResponse response) throws BusinessException {

        // The id is read from a request attribute, not a parameter, so the caller must set it
        // before dispatching here.
        String instanceId = (String) request.getAttribute("instanceId");
        
        // Kept in a field rather than a local because setIsValidFlag and stopWorkflow also branch
        // on it.
        dvUndo = GeneralFunc.getOption(this.undoOptionId);
        // This runs before the balance restore, but it only flags the origin row and never deletes
        // it, so the PROCESS_INST_ID subquery below still finds its relation id.
        setIsValidFlag(ds, this.originTableName, instanceId); //同时更新主表的IS_VALID标志
        //还原余额
        if(dvUndo.equals("1"))
        {
			StringBuffer sqlString = new StringBuffer();
			// Reads CONTROL_TYPE from the relation row linked to this instance's origin row; the
			// value picks which restorer is used.
			sqlString.append("select CONTROL_TYPE from ")
					.append(this.relationTableName).append(" where ").append(
							this.relationIdField).append("=(select ").append(
							this.relationIdField).append(" from ").append(
							this.originTableName).append(
							" where PROCESS_INST_ID=?");
			sqlString.append(")");
			String controType = (String) DBHelper.queryOneValue(ds,
					sqlString.toString(), new String[] {instanceId});
			// Any value other than "1" goes to biBalance.
			if (controType.equals("1")) //活期
			{
				dpBalance.restore(this.originTableName, instanceId,
						this.dpBalanceIdField, this.dpBalanceTableMoneyField);
			} else {
				biBalance.restore(this.originTableName, instanceId,
						this.biBalanceIdField, this.biBalanceTableMoneyField);
			}
		}
        // The acting user is taken from the session and passed to the workflow interruption.
        String userId = SessionUtils.getAttribute(request,"svUserID");
        stopWorkflow(instanceId,userId);

        // Reached only when no earlier step threw, since each failure raises an exception instead
        // of returning.
        setResultstring(wrapResultStr("true", ""));
        return "success";
    }

    /**
     * 把原始表相关数据的IS_VALID置为无效
     * @param ds
     * @param originTableName
     * @param instanceId
     * @throws BusinessException
     */
    protected void setIsValidFlag(DataSource ds, String originTableName,
                                  String instanceId) throws
            BusinessException {

        StringBuffer sqlString = new StringBuffer();
        // With undo on, the relation row is voided outright. With it off, the row stays valid, but
        // its voucher link fields are cleared and IS_CREATE_VOU is reset to '0'; those fields are
        // the relation id, VOU_NO and their _BAK copies.
        if(dvUndo.equals("1"))
        {
            sqlString.setLength(0);
            sqlString.append("update ").append(this.relationTableName).append(
                    " set IS_VALID=0, STAMP=STAMP+1 where ").append(this.
                    relationIdField).
                    append("=(select ").append(this.relationIdField).append(
                            " from ").append(this.originTableName).append(
                                    " where PROCESS_INST_ID=?");
            // The IS_VALID=1 guard makes a repeated stop update zero rows, which the count check
            // turns into an error.
            sqlString.append(") and IS_VALID=1");

            if (DBHelper.executeUpdate(ds, sqlString.toString(),
                                       new String[] {
                                       instanceId}) !=
                1) {
                throw new BusinessException("所要作废的关联单据已经作废或不存在。");
            }
        }
        else{
            sqlString.setLength(0);
            // Column names are derived from the configured field: a relationIdField of X yields
            // X=null and X_BAK=null.
            sqlString.append("update ").append(this.relationTableName).append(
                    " set IS_CREATE_VOU='0', ").append(this.relationIdField)
                    .append("=null,VOU_NO=null,").append(this.relationIdField)
                    .append("_BAK=null, VOU_NO_BAK=null, STAMP=STAMP+1 where ").append(this.relationIdField)
                    .append("=(select ").append(this.relationIdField).append(" from ").append(this.originTableName)
                    .append(" where PROCESS_INST_ID=?").append(") and IS_VALID=1");

            if (DBHelper.executeUpdate(ds, sqlString.toString(), new String[]{instanceId})
                    != 1) {
                throw new BusinessException("所要作废的关联单据已经作废或不存在。");
            }

        }

        sqlString.setLength(0);
		// Option value "1" gives A_STATUS_CODE 9, and any other value gives 0; the status is
		// appended to the SQL text, not bound.
		boolean isInvalidTatus = GeneralFunc.getOption("OPT_CP_DEL_INVALIDATION").equals("1");
		String status="";
		if(isInvalidTatus)//OPT_CP_DEL_INVALIDATION 删除退回是否置为作废状态，0 否， 1是
		{
			status="9";
		}
		else
		{
			status="0";
		}
        sqlString.append("update ").append(originTableName);
         sqlString.append(" set IS_VALID=0,A_STATUS_CODE=").append(status).append(
                ", STAMP=STAMP+1 where PROCESS_INST_ID=?");
        sqlString.append(" and IS_VALID=1");

        // Zero rows changed means the origin row was already invalid or no row has this
        // PROCESS_INST_ID.
        if (DBHelper.executeUpdate(ds, sqlString.toString(),
                                   new String[] {
                                   instanceId}) != 1) {
            throw new BusinessException("所要作废的单据已经作废或不存在。");
        }

    }

    /**
     * 终止工作流
     * @throws BusinessException
     */
    private void stopWorkflow(String instanceId, String userId) throws
            BusinessException {

		// Only in undo mode is the related WF_INSTANCE row closed directly, with STATUS -9 and the
		// current time, formatted as 14 digits, as END_TIME.
		if (dvUndo.equals("1")) {
			Date nowTime = Calendar.getInstance().getTime();
			SimpleDateFormat myFmt = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			String nowTimeString = myFmt.format(nowTime);


            StringBuffer sqlString = new StringBuffer("update WF_INSTANCE set STATUS=-9, END_TIME=?");
            // The target row is found through the relation row's own PROCESS_INST_ID, which is
            // reached via the origin row of instanceId.
            sqlString.append(" where INSTANCE_ID=(select PROCESS_INST_ID from ").append(this.relationTableName).append(
                    " where ").append(this.relationIdField).append("=(select ").append(this.relationIdField).append(
                            " from ").append(this.originTableName).append(" where PROCESS_INST_ID=?").append("))");

            if (DBHelper.executeUpdate(ds, sqlString.toString(), new String[] {
                    nowTimeString,
                    instanceId}) != 1) {
                // Logging the built statement puts the actual table and field names in the debug
                // log.
                logger.debug(sqlString.toString());
                throw new BusinessException("所要作废的关联单据作废时出错。");
            }

        }


        // The given instance is interrupted in both modes, only after every database update above
        // has succeeded.
        WFGeneral wFGeneral = new WFGeneral();
        try {
            wFGeneral.interruptInstance(instanceId, userId, "");
        } catch (WFException e) {
            logger.debug("工作流终止出现异常。" + e.getMessage(), e);
            // The checked WFException is rethrown unchecked, so it escapes the BusinessException
            // signature of execute.
            throw new RuntimeException(e);
        }

    }

}
