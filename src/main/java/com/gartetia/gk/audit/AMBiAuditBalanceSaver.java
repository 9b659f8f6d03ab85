/*
 * Adds a workflow instance's business money to two fields of its balance row in one UPDATE with no
 * balance guard. The component name comes from the "componame" request attribute, or else the
 * "strCompoId" parameter, and its first two characters select the dec-bal flag. Flag "0" picks
 * constructUpdateSql, which adds cur_money-org_money to balMoneyField and cur_money to
 * balMoneyField_tow. Any other flag picks constructUpdateSql2, which adds cur_money to both. The
 * row count is not checked, so a missing balance row raises no error.
 */
package com.gartetia.gk.audit;

import com.gartetia.gk.core.BalanceSaver;
import com.gartetia.gk.core.WFInstanceIdGetter;
import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.DBHelper;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

public class AMBiAuditBalanceSaver implements BalanceSaver {

	@SuppressWarnings("unused")
	private javax.sql.DataSource ds = null;
	@SuppressWarnings("unused")
	private String balanceTableName = null;
	@SuppressWarnings("unused")
	private String businessTableName = null;
	@SuppressWarnings("unused")
	private String balMoneyField = null;
	@SuppressWarnings("unused")
	private String balMoneyField_tow = null;
	@SuppressWarnings("unused")
	private String balanceIdField = null;
	@SuppressWarnings("unused")
	private String busiBalanceIdField = null;
	@SuppressWarnings("unused")
	private WFInstanceIdGetter wfInstanceIdGetter = null;

	public AMBiAuditBalanceSaver(javax.sql.DataSource ds,String balanceTableName, String businessTableName, String balMoneyField,String balMoneyField_tow,
			String balanceIdField, String busiBalanceIdField, WFInstanceIdGetter wfInstanceIdGetter) {
		this.ds = ds;
		this.balanceTableName = balanceTableName;
		this.businessTableName = businessTableName;
		this.balMoneyField = balMoneyField;
		this.balMoneyField_tow = balMoneyField_tow;
		this.balanceIdField = balanceIdField;
		this.busiBalanceIdField = busiBalanceIdField;
		this.wfInstanceIdGetter = wfInstanceIdGetter;
	}
	
	public void save(HttpServletRequest request) throws BusinessException {
		@SuppressWarnings("unused")
		int count ;
		String wfInstanceId = wfInstanceIdGetter.getWfInstanceId(request);
		
		
		String componame = (String)request.getAttribute("componame");
        // The parameter is the fallback only when the attribute is absent; the resulting name must
        // be at least two characters long.
        if(componame==null) componame = request.getParameter("strCompoId");
        String updateSQL = "";
        // This comparison is case-sensitive with equals, where the other savers use
        // equalsIgnoreCase.
        if(getGkOptionValue.getDecBalFlag(componame.substring(0,2)).equals("0")){ //业务员余额释放，不是按申领单，而是按调整金额	
        	updateSQL = constructUpdateSql();
        } else{
            updateSQL = constructUpdateSql2();
        }
        System.out.println("che_AMBalanceSave_SQL: "+updateSQL);
        
        // The three placeholders (first amount, second amount, balance id) all bind the same
        // instance id.
        count = DBHelper.executeUpdate(ds, updateSQL,new String[]{wfInstanceId,wfInstanceId,wfInstanceId});
		
	}
	
	private String constructUpdateSql() {
		/**
		 * 业务员余额释放设置为0时使用此更新语句,
		 * 否则使用constructUpdateSql2
		 */
		StringBuffer sb = new StringBuffer();
		sb.append("update ")
			.append(balanceTableName)
			.append(" set ").append(balMoneyField).append("=").append(balMoneyField).append("+")
			.append("(select cur_money-org_money from ").append(businessTableName)
			.append(" where process_inst_id=?) ,").append(balMoneyField_tow).append("=").append(balMoneyField_tow).append("+")
	        .append("(select cur_money from ").append(businessTableName)
	        .append(" where process_inst_id=?) ") 
	        .append(" where ").append(balanceIdField).append("=")
			.append("(select ").append(busiBalanceIdField).append(" from ").append(businessTableName)
			.append(" where process_inst_id=?)");
		
		return sb.toString();
	}
	/**
	 * Both fields rise by the same full cur_money, e.g. 100 each.
	 */
	private String constructUpdateSql2() {
		/**
		 * 业务员余额释放设置不为0时使用此更新语句
		 */
		StringBuffer sb = new StringBuffer();
		sb.append("update ")
			.append(balanceTableName)
			.append(" set ").append(balMoneyField).append("=").append(balMoneyField).append("+")
			.append("(select cur_money").append(" from ").append(businessTableName)
			.append(" where process_inst_id=?) ,").append(balMoneyField_tow).append("=").append(balMoneyField_tow).append("+")
	        .append("(select cur_money").append(" from ").append(businessTableName)
	        .append(" where process_inst_id=?) ") 
	        .append(" where ").append(balanceIdField).append("=")
			.append("(select ").append(busiBalanceIdField).append(" from ").append(businessTableName)
			.append(" where process_inst_id=?)");
		
		return sb.toString();
	}	
	
}
