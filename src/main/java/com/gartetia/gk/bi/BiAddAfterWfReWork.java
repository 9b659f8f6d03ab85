/*
 * When the OPT_REWORK_AUTO_UNTREAD option is Y, this workflow rework hook reads the
 * PROCESS_INST_ID of the business row described by static_para and passes it to
 * CZWFService.untreadSimply with a fixed reason text. It returns null whether or not the option is
 * set.
 */
package com.gartetia.gk.bi;

import com.gartetia.gk.core.IAfterWfReWork;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.workflow.CZWFService;

import java.util.Map;

import javax.sql.DataSource;

public class BiAddAfterWfReWork implements IAfterWfReWork {

	public String executeWhenEver(DataSource datasource, Map static_para) throws BusinessException {
    	// 设置为工作流审批回退的"后处理策略"为该类时，如果，销审自动退回后处理选项 = Y将执行
		if (GeneralFunc.getOption("OPT_REWORK_AUTO_UNTREAD").equalsIgnoreCase("Y")){
	    	String userId = (String)static_para.get("USER_ID");
	    	String tableName =(String)static_para.get("TABLE_NAME");
	    	String keyFieldValue = (String)static_para.get("KEY_FIELD_VALUE");
	    	String keyFieldName = (String)static_para.get("KEY_FIELD_NAME");
	    	// The table and key column names are put into the SQL text as given, and only the key
	    	// value is bound as a parameter.
	    	String processInstId = String.valueOf(DBHelper.queryOneValue(datasource,"SELECT PROCESS_INST_ID FROM " + tableName + " WHERE " + keyFieldName+"=?", new String[]{keyFieldValue}));
	    	CZWFService wfService = new CZWFService();
	    	wfService.untreadSimply(processInstId, userId,"销审自动退回", null);
		}
		return null;
	}

}
