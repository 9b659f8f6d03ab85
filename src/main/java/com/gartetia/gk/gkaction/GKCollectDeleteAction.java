/*
 * Deletes the summary data for a process instance. When getDecBalFlag, given the first two
 * characters of the component name, returns 0, it first restores the balance of each detail
 * AM_APPLY row linked to the instance. It then deletes the tableName rows of the instance's input
 * groups, and then the AS_WF_DRAFT rows. Pub.getInSql supplies the IN-list text for processInstId
 * and fills pars with the values it binds. compoName is a field set by execute, and
 * deleteWfDraftInstId reads it, so execute must run first.
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gk.core.BalanceRestore;
import com.gartetia.gk.pub.Pub;
import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.DBHelper;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 删除时的处理：恢复余额，删除汇总数据和流程草稿。
 */
public class GKCollectDeleteAction extends ServletAction
{
private static final Logger logger = Logger.getLogger(GKCollectDeleteAction.class);
	private DataSource ds = null;
	private BalanceRestore balance = null;
	private String tableName = null;
	private String balanceIdField = null;
	private String moneyField = null;
	private String compoName = null;

	public GKCollectDeleteAction()
	{}

	public GKCollectDeleteAction(DataSource ds, BalanceRestore balance,
			String tableName, String balanceIdField, String moneyField)
	{
		this.ds = ds;
		this.balance = balance;
		this.tableName = tableName;
		this.balanceIdField = balanceIdField;
		this.moneyField = moneyField;

	}

	public String execute(HttpServletRequest request, HttpServletResponse response) throws BusinessException
	{
		String processInstId =(String)request.getAttribute("PROCESS_INST_ID");

		// compoName needs at least two characters, because substring(0, 2) picks the option. A
		// null or one-character name throws.
		compoName = (String) request.getAttribute("componame");

		//如果允许恢复余额处理
		if(getGkOptionValue.getDecBalFlag(compoName.substring(0, 2)).equalsIgnoreCase("0")){
			Delta delDetail = getDetailData(processInstId);
			if(!delDetail.isEmpty()&&delDetail.size()>0)
			{
				//恢复余额。
				for(Iterator it = delDetail.iterator();it.hasNext();){
					TableData amApply = (TableData)it.next();
					String amApplyID = amApply.getFieldValue("AM_APPLY_ID");
					// balance.restore runs once per detail row, with that row's AM_APPLY_ID and
					// the configured table, balance-id field and money field.
					balance.restore(tableName,amApplyID, this.balanceIdField,this.moneyField);
				}
			}
		}
		// Balances are restored before the deletes, while the summary AM_APPLY rows that
		// getDetailData joins through are still in place. The deletes themselves run whether or
		// not restoring was enabled.
		deleteData(processInstId);
		deleteWfDraftInstId(processInstId);

		//设置返回信息
		this.setResultstring(wrapResultStr("true", "删除成功"));
		return "success";
	}

	/**
	 * 根据processInstId删除汇总数据
	 * @param processInstId String
	 * @throws BusinessException
	 */
	protected void deleteData(String processInstId) throws BusinessException{
		ArrayList pars = new ArrayList();

		StringBuffer delStm = new StringBuffer();
		// Removes every tableName row whose INPUT_GROUP_ID belongs to a summary AM_APPLY row
		// (IS_SUM_AM_APPLY = 2) of the given instances.
		delStm.append("DELETE FROM ").append(tableName);
		delStm.append(" WHERE INPUT_GROUP_ID IN ");
		delStm.append(" (SELECT INPUT_GROUP_ID FROM AM_APPLY A ");
		delStm.append("WHERE A.PROCESS_INST_ID IN (");
		delStm.append(Pub.getInSql(processInstId, pars)).append(")  AND IS_SUM_AM_APPLY = 2 )");
        DBHelper.executeUpdate(this.ds, delStm.toString(), pars.toArray());
    }

	/*
	 * 删除AS_WF_DRAFT的数据，WF_DRAFT_ID列
	 */
	private void deleteWfDraftInstId(String processInstId){
		ArrayList pars = new ArrayList();
		StringBuffer delSql = new StringBuffer();
		delSql.append("DELETE AS_WF_DRAFT WHERE COMPO_ID =? AND WF_DRAFT_ID IN (");
		delSql.append(Pub.getInSql(processInstId, pars)).append(")");
		// The component id goes in at index 0 because its ? comes before the IN list, and getInSql
		// has already added the list values. The name is trimmed here but used untrimmed for the
		// option lookup.
		pars.add(0, compoName.trim());
		DBHelper.executeUpdate(ds,delSql.toString(),pars.toArray());
	}

	/**
	 * 根据processInstId获得所有明细的ID
	 * @param processInstId
	 */
	private Delta getDetailData(String processInstId){
		StringBuffer buffer = new StringBuffer();
		ArrayList pars = new ArrayList();

		// Selects detail rows (IS_SUM_AM_APPLY = 0 with a null PROCESS_INST_ID) that share an
		// input group with a summary row of the given instances. An empty result means no balance
		// is restored.
		buffer.append(" SELECT AM_APPLY_ID FROM AM_APPLY ");
		buffer.append(" WHERE IS_SUM_AM_APPLY = 0");
		buffer.append(" AND PROCESS_INST_ID IS NULL");
		buffer.append(" AND INPUT_GROUP_ID IN");
		buffer.append(" (SELECT INPUT_GROUP_ID FROM AM_APPLY B WHERE B.IS_SUM_AM_APPLY = 2 AND");
		buffer.append(" B.PROCESS_INST_ID IN (");
		buffer.append(Pub.getInSql(processInstId, pars)).append("))");
		return DBHelper.queryToDelta(buffer.toString(),pars.toArray());
	}
}
