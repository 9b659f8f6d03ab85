/*
 * Takes a business document's amount back off its balance table when the document is sent back,
 * using table and column names given at construction and a NewBalancePolicy for the guard. save
 * reads the document's CUR_MONEY and builds an UPDATE that subtracts either cur_money or
 * cur_money-org_money from the balance. It runs that update only when Pub.isDisposeBalance reports
 * "true", or when the amount is negative on the AM_BPAE, CP_DA_2 or AM_PVM_BI component. A run
 * must change exactly one row, otherwise a BusinessException reporting insufficient balance is
 * raised.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.pub.Pub;
import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.DBHelper;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

/**
 * 回退、退回等审批时更新业务数据的余额
 */
public class DefaultReworkBalanceSaver implements BalanceSaver {
	private DataSource ds = null;	// 数据源
	private String balanceTableName = null;	// 余额表名
	private String businessTableName = null; // 业务数据表名
	private String balMoneyField = null;	// 余额表的金额字段
	private String balanceIdField = null;	// 余额表的Id(主码字段)
	private String busiBalanceIdField = null;	// 业务数据表的Id(参照字段)
	private NewBalancePolicy bp = null;	// 新增业务单据校验策略
	
	public DefaultReworkBalanceSaver(
		DataSource ds, String balanceTableName, String businessTableName, 
		String balMoneyField, String balanceIdField, String busiBalanceIdField,
		NewBalancePolicy bp
	) {
		super();
		this.ds = ds;
		this.balanceTableName = balanceTableName;
		this.businessTableName = businessTableName;
		this.balMoneyField = balMoneyField;
		this.balanceIdField = balanceIdField;
		this.busiBalanceIdField = busiBalanceIdField;
		this.bp = bp;
	}
	/**
	 * 回退时检查余额，并更新相关余额数据
	 * @param request 请求
	 * @throws BusinessException
	 */
	public void save(HttpServletRequest request) throws BusinessException {
		String pid = (String)request.getAttribute("instanceId");
		String componame = (String)request.getAttribute("componame");
		
		// 当前单据的调整金额
		BigDecimal returnMoney = getIsReturnMoney(pid);
		
		// 根据调整金额决定更新余额的金额(cur_money/cur_money-org_money)
		String sql = constructUpdateSql(pid, returnMoney);
		
		boolean done = false;
        // The first two characters of businessTableName are passed as the first argument; a
        // shorter name throws StringIndexOutOfBoundsException.
        String fiscalYear = businessTableName.substring(0, 2);
        String decBalFlag = Pub.isDisposeBalance(fiscalYear, businessTableName, pid);
        // 未处理余额且不是指定部件的负金额回退时无需更新余额，否则更新并校验余额
		if (!decBalFlag.equals("true") && (!(returnMoney.floatValue() < 0) || !(componame.equalsIgnoreCase("AM_BPAE") || componame.equalsIgnoreCase("CP_DA_2") || componame.equalsIgnoreCase("AM_PVM_BI")))) {
			done = true;
		} else {
			done = DBHelper.executeUpdate(ds, sql, new String[] { pid, pid, pid }) == 1;
		}
	
		if(!done) {
			throw new BusinessException("余额不足，不能销审！");
		}
	}
	
	/**
	 * 根据当前的业务实例id
	 * 查询当前单据的金额
	 * @param processInstId 当前业务实例id
	 * @return  当前单据的调整金额
	 */
	private BigDecimal getIsReturnMoney(String processInstId) {
		StringBuffer sql = new StringBuffer();
		
		sql.append("SELECT CUR_MONEY FROM ");
		sql.append(businessTableName);
		sql.append(" WHERE process_inst_id= ?");

		// CUR_MONEY is cast straight to BigDecimal and is null when no row matches the instance.
		BigDecimal returnMoney = (BigDecimal)DBHelper.queryOneValue(ds, sql.toString(), new String[] {processInstId});
		
		return returnMoney;
	}
	
	/**
	 * 构造更新余额的sql语句
	 * @param instanceId
	 * @param returnMoney 调整金额
	 * @return 更新余额的sql语句
	 */
	private String constructUpdateSql(String instanceId, BigDecimal returnMoney) {
		String calcField = getCalcField(returnMoney);
		
		StringBuffer sql = new StringBuffer();
		sql.append("update "); 
		sql.append(balanceTableName);
		sql.append(" set ");
		sql.append(balMoneyField);
		sql.append("=");
		sql.append(balMoneyField);
		sql.append("-(select ");
		sql.append(calcField);
		sql.append(" from ");
		sql.append(businessTableName);
		sql.append(" where process_inst_id=?");
		sql.append(")");
		sql.append(" where ");
		sql.append(balanceIdField);
		sql.append("=(select ");
		sql.append(busiBalanceIdField);
		sql.append(" from ");
		sql.append(businessTableName);
		sql.append(" where process_inst_id=?");
		sql.append(")");
		sql.append(" and ");
		// The policy fragment plus the chosen amount must be at least zero for the row to change,
		// so a refused check yields an update count of zero.
		sql.append(bp.getBalanceString(businessTableName, instanceId));
		sql.append("+");
		sql.append("(select ");
		sql.append(calcField).append("   from ");
		sql.append(businessTableName);
		sql.append(" where process_inst_id=?)");
		sql.append(
			" >=0"
		);

		return sql.toString();
	}
	
	/**
	 * 根据调整金额返回更新余额的金额
	 * @param returnMoney 调整金额
	 * @return 用于更新余额的金额字段
	 */
	private String getCalcField(BigDecimal returnMoney){
		String fiscalYear = businessTableName.substring(0, 2);
		String decBalFlag = getGkOptionValue.getDecBalFlag(fiscalYear); 
		String addUp = "";
		// Example: with option "0" and cur_money 300, org_money 200, the balance drops by 100;
		// with any other option value, or a zero or negative amount, it drops by the full
		// cur_money.
		if (decBalFlag.equalsIgnoreCase("0") && returnMoney.floatValue() > 0) {
			addUp = "cur_money-org_money";
		}else 
			addUp = "cur_money";
		
		return addUp;
	}
	
}
