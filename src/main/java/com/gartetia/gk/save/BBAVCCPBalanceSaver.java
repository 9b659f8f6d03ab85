/*
 * Applies the change in a document's current amount to its linked balance row with a single SQL
 * update, and fails when that update does not hit exactly one row. save reads the old and new
 * CUR_MONEY and the adjust code from the master table of the request's row delta, then turns the
 * workflow instance id into a number. It fills a 13-slot parameter array, which SqlCenter turns
 * into the update statement together with money columns chosen from the record's PROC_DATE. Only
 * the data source, table name and id getter passed to the constructor are kept.
 */
package com.gartetia.gk.save;

import com.gartetia.gk.common.Tool;
import com.gartetia.gk.core.BalanceSaver;
import com.gartetia.gk.core.WFInstanceIdGetter;
import com.gartetia.gk.cp.SqlCenter;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.meta.MetaManager;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.Row;
import com.gartetia.gp.pub.RowDelta;
import com.gartetia.gp.pub.RowTableData;
import com.gartetia.gp.util.StringTools;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

public class BBAVCCPBalanceSaver implements BalanceSaver{
	private DataSource ds = null;
	private String businessTableName = null;
	private WFInstanceIdGetter wfInstanceIdGetter = null;
	private SqlCenter sc = new SqlCenter();
	
	public BBAVCCPBalanceSaver(DataSource ds, String procType, String businessTableName, 
			String moneyFieldName, String moneyField_zeroValue2, String policyType,
			WFInstanceIdGetter wfInstanceIdGetter)
	{
		this.ds = ds;
		this.businessTableName = businessTableName;
		this.wfInstanceIdGetter = wfInstanceIdGetter;
	}
	/**
	 * 补充汇标调整单
	 * @throws BusinessException 
	 */
	public void save(HttpServletRequest request) throws BusinessException {
		HttpServletRequest rq = (HttpServletRequest)request;
		RowDelta rd = new RowDelta((String)rq.getAttribute("data"));
		String compoName = rq.getParameter("componame");
		RowTableData rtdMaster = rd.getRowTableData(MetaManager.getCompoMeta(compoName).getMasterTable());
		double newMoney = 0;
		double oldMoney = 0;
		String adjustCode="";
		// Each master record overwrites the three values, so with several records only the last
		// one counts. With no records, both amounts stay 0 and the code stays empty.
		Iterator it = rtdMaster.getRecords().iterator();
		while(it.hasNext())
		{
			Row row = (Row)it.next();
			// 得到单据，过程中去掉千分位空格
	        newMoney = Double.parseDouble(StringTools.replaceAll(row.getNewString("CUR_MONEY"),",",""));
	        // Commas are stripped before parsing, so "1,200.00" becomes 1200.0. A value that is
	        // still not a number after stripping makes parseDouble throw NumberFormatException.
	        oldMoney = Double.parseDouble(StringTools.replaceAll(row.getOldString("CUR_MONEY"),",",""));
	        adjustCode = StringTools.replaceAll(row.getNewString("CP_ADJUST_CODE"),",","");
		}
		// The id is parsed as a long before it is concatenated into the subqueries below.
		String processInstId = toNumericId(this.wfInstanceIdGetter.getWfInstanceId(request));
		String tableLock = "";
		// Slots hold either decimal strings from Double's toString or SQL subquery text. Which
		// slot goes where is decided by getUpdateDPBalanceSql2, so the positions must not shift.
		String[] para = new String[13];
		para[0] = ""+oldMoney;
		para[1] = ""+newMoney;
		para[2] = para[1];
		para[3] = "(select DP_CD_USE_MONEY from " + this.businessTableName + " where PROCESS_INST_ID = "+
				  processInstId +")";
		para[4] = para[1];
		/*------原参数------*/
		para[5] = para[0];
		para[6] = para[1];
		para[7] = para[1];
		/*------------------*/
		para[8] = para[2];
		para[9] = para[2];		
		// Adjust code 202 takes the balance id from the row linked to the voucher named by
		// CP_VOUCHER.ADJUST_VOUCHER_ID for this process instance. Any other code uses this process
		// instance's own row.
		if(adjustCode.equalsIgnoreCase("202")){
			para[10] = "(select DP_BALANCE_ID from " + this.businessTableName + " where CP_VOUCHER_ID=(" +
			"SELECT ADJUST_VOUCHER_ID FROM CP_VOUCHER WHERE  PROCESS_INST_ID = "+
			  processInstId +"))";
		}else{
			para[10] = "(select DP_BALANCE_ID from " + this.businessTableName + " where PROCESS_INST_ID = "+
			  processInstId +")";
		}		
		// The signed change: old 1200.0 and new 1500.0 give "300.0", and a decrease yields a
		// negative string.
		para[11] = ""+(newMoney- oldMoney);
		para[12] = ""+(newMoney- oldMoney);
		
		//得到表的业务日期
        String sql = "select PROC_DATE from " + this.businessTableName + " where PROCESS_INST_ID = "+
        			  processInstId;
        // PROC_DATE decides which money columns are updated. The third argument is the error text
        // Tool uses for a failed read.
        String procDate = Tool.getSingleFieldValue(sql, "PROC_DATE", "得到表 "+this.businessTableName+" 业务日期时出错。");
        
//      根据日期得到需要更新的日期字段
        String moneyFields = sc.getMoneyFields(procDate);
        
        String sql2 = sc.getUpdateDPBalanceSql2(para, moneyFields);
		int num = DBHelper.executeUpdate(this.ds, sql2, null);
		// Zero or several updated rows both abort with a BusinessException.
		if(num != 1)
			throw new BusinessException("余额不足！");
	}

	/**
	 * Normalizes the id to a plain long, so " 00123 " becomes "123". Null becomes the text "null"
	 * and, like any non-numeric or out-of-range value, raises BusinessException.
	 */
	private static String toNumericId(String id) throws BusinessException {
		try {
			return String.valueOf(Long.parseLong(String.valueOf(id).trim()));
		} catch (NumberFormatException e) {
			throw new BusinessException("流程实例号无效！");
		}
	}

}
