/*
 * Takes an AM voucher's amount off either bi_balance or dp_balance when its process instance is
 * sent back, and refuses if the guarded update cannot run. save reads the instanceId request
 * attribute and asks updateBiBalance which table applies, using the voucher's control_type and,
 * for type 3, the control_type of the am_apply row linked through adjust_voucher_id. It then
 * builds the matching UPDATE and binds the instance id to its three placeholders. The update must
 * change exactly one row, otherwise a BusinessException reporting insufficient balance is thrown.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.bi.NewBiBalancePolicy;
import com.gartetia.gk.dp.am.NewAmdpBalancePolicy;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.DBHelper;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

public class AMReturnReworkBalanceSaver implements BalanceSaver {
	private DataSource ds = null;

	public AMReturnReworkBalanceSaver(DataSource ds) {
		super();
		this.ds = ds;
	}

	public void save(HttpServletRequest request) throws BusinessException {
		String instanceId = (String)request.getAttribute("instanceId");
		boolean done = updateBiBalance(instanceId);
		String sql;
		if(done) {
			sql = constructUpdateBiSql(instanceId);
		} else {
			sql = constructUpdateDpSql(instanceId);
		}
		
		// The three instance ids fill, in order, the cur_money being subtracted, the balance-id
		// lookup and the cur_money added in the guard; a count of zero means no matching balance
		// row or a failed guard.
		done = DBHelper.executeUpdate(ds, sql, new String[] { instanceId, instanceId, instanceId }) == 1;
		if(!done) {
			throw new BusinessException("余额不足，不能销审！");
		}
	}

	/**
	 * 决策是更新预算余额(bi_balance)还是dp_balance余额
	 * @param instanceId
	 * @throws BusinessException
	 */
	private boolean updateBiBalance(String instanceId) throws BusinessException {
 		boolean yes = false;

		// Control type "2" selects bi_balance and "3" defers to the linked application's type; any
		// other value, such as "1", sends save to the dp_balance statement.
		String controlType = (String)DBHelper.queryOneValue(ds, "select control_type from AM_VOUCHER where process_inst_id= ?", new String[]{instanceId});
		if (controlType.equalsIgnoreCase("2")) 
			yes = true;
		else if (controlType.equalsIgnoreCase("3")) {
			controlType = getApplyControlType(instanceId);
			if (controlType != null && controlType.equalsIgnoreCase("2")) {
				yes = true;
			}
		}

		return yes;
	}

	/**
	 *取的申请单的控制类型
	 */
	private String getApplyControlType(String processInstId) throws BusinessException {
		StringBuffer tempSql = new StringBuffer();
		// The subquery follows the voucher's adjust_voucher_id to am_apply; a null result is
		// handled by the caller as not "2".
		tempSql.append("select control_type from am_apply where am_voucher_id in ( select adjust_voucher_id ")
			.append(" from am_voucher where process_inst_id=?)");

		String controlType = (String)com.gartetia.gp.pub.DBHelper.queryOneValue(ds, tempSql.toString(), new String[] { processInstId });
		return controlType;
	}

	/**
	 * 构造预算余额更新sql语句
	 */
	private String constructUpdateBiSql(String instanceId) {
		NewBiBalancePolicy np = new NewBiBalancePolicy();

		StringBuffer sql = new StringBuffer();
		sql.append("update bi_balance set am_money=am_money" );
		sql.append("-( select cur_money from am_voucher ");
		sql.append(" where process_inst_id=?)");
		sql.append(" where bi_balance_id ");
		sql.append("=( select bi_balance_id from am_voucher ");
		sql.append(" where process_inst_id=? )");
		sql.append(" and ");
		// The row is updated only if the policy's balance fragment plus the voucher's cur_money is
		// at least zero, so a failed check shows up as an update count of zero.
		sql.append(np.getBalanceString("AM_VOUCHER", instanceId));
		sql.append("+");
		sql.append("(select cur_money from am_voucher ");
		sql.append(" where process_inst_id=?)");
		sql.append(" >=0");

		return sql.toString();
	}

	private String constructUpdateDpSql(String instanceId) {
		NewAmdpBalancePolicy np = new NewAmdpBalancePolicy(this.ds);

		StringBuffer sql = new StringBuffer();
		sql.append("update dp_balance set am_money=am_money" );
		sql.append("-( select cur_money from am_voucher ");
		sql.append(" where process_inst_id=?)");
		sql.append(" where dp_balance_id ");
		sql.append("=( select dp_balance_id from am_voucher ");
		sql.append(" where process_inst_id=? )");
		sql.append(" and ");
		sql.append(np.getBalanceString("AM_VOUCHER", instanceId));
		sql.append("+");
		sql.append("(select cur_money from am_voucher ");
		sql.append(" where process_inst_id=?)");
		sql.append(" >=0");

		return sql.toString();
	}
}
