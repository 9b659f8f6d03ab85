/*
 * Imports voucher files named by a comma-separated list of record ids. execute copies the session
 * user and the IMP_RECORD_IDS request attribute into a TableData and calls autoExecute.
 * autoExecute loads each record's stored file through ReceivePub, splits its content into lines
 * and hands them, with the file name, record id and user, to the ReceiveDv transaction bean. The
 * receivepub and userId fields are set at the start of autoExecute and read by the per-file
 * methods, so those methods depend on it running first.
 */
package com.gartetia.gk.sh.imp;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.SessionUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ReceiveDvAction extends ServletAction
{

    private static final Logger logger = Logger.getLogger(ReceiveDvAction.class);

    /**
     * Passed to ReceivePub and to ReceiveDv; only the one-argument constructor assigns it.
     */
    private DataSource ds = null;

    private String userId = null;
    
    private ReceivePub receivepub = null;
    /**
     * 空
     */
    public ReceiveDvAction()
    {}

    /**
     * 带参构造器
     * 
     * @param dataSource
     *            数据源
     */
    public ReceiveDvAction(DataSource dataSource)
    {
        ds = dataSource;
    }
    
    public String autoExecute(TableData actionData) throws BusinessException
    {
    	this.receivepub = new ReceivePub(ds);       
        // Kept in a field because processDiffTypeFile passes it to ReceiveDv for every file of
        // this call.
        this.userId = actionData.getFieldValue("svUserID");        
        // 获取ID的值
       String recordIds = actionData.getFieldValue("IMP_RECORD_IDS");

        if (recordIds != null && !recordIds.trim().equals(""))
        {
           
                // Ids are not trimmed, so "7,8" gives "7" and "8" while "7, 8" passes " 8" with
                // its space; ids are handled in list order.
                String recordIdArray[] = recordIds.split(",");
                
                for (int i = 0; i < recordIdArray.length; i++)
                {
                    String recordId = recordIdArray[i];
                    executeEachFile(recordId);
                }
                    
        }
        else
        {
        	// A null or blank id list reads nothing and still reports SUCCESS.
        	return "SUCCESS";
        }
        return "SUCCESS";
    }
	
    public String execute(HttpServletRequest request,
            HttpServletResponse response) throws BusinessException
    {   
    	String userId = SessionUtils.getAttribute(request, "svUserID");
    	// Read from the request attributes rather than the parameters, so it is null unless set as
    	// an attribute on this request.
    	String recordIds = (String) request.getAttribute("IMP_RECORD_IDS");
 
    	TableData actionData = new TableData();
    	actionData.setField("svUserID", userId);
    	actionData.setField("IMP_RECORD_IDS", recordIds);
    	
    	autoExecute(actionData);
    	
    	// Reached only when autoExecute threw no BusinessException.
    	resultstring = wrapResultStr("true", "SUCCESS");
        return "success";
    }
    
    //处理一条记录的文件
    private void executeEachFile(String recordId) 
    throws BusinessException
    {
         // A null map means no file for this id, and the id is skipped without error.
         Map eachFileInfoMap = receivepub
            .getEachFileDetail(recordId);

         if (eachFileInfoMap != null)
         {
                 String fileName = (String) eachFileInfoMap
                     .get("FILE_NAME");
                 String fileContentString = (String) eachFileInfoMap
                     .get("FILE_CONTENT");
                 String impType = (String) eachFileInfoMap
                     .get("IMP_TYPE");
                 String[] fileContentArray = parseEachFileContentArray(
                     fileName, fileContentString);

                 processDiffTypeFile(fileContentArray, impType,fileName,
                     recordId);
         }
    }
    //处理不同类型的文件
    private void processDiffTypeFile(String[] fileContentArray,
            String impType,
            String fileName,
            String recordId) throws BusinessException
    {
    		// sqzf, tzbyhd and tzhd receipts are ReceiveSqhdAction's
    		if (impType.equalsIgnoreCase("sqzf") || impType.equalsIgnoreCase("tzbyhd") || impType.equalsIgnoreCase("tzhd"))
    			return;
    		// Per-type processing runs in the transaction bean obtained from the context, with
    		// this call's user and data source.
    		ReceiveDv transactionBean
            = (ReceiveDv)ApplusContext.getTransactionBean(
                    ReceiveDv.class);
    	transactionBean.processVouTypeFile(fileContentArray, fileName,
                recordId, userId, ds);
        
    }
    
    private String[] parseEachFileContentArray(String fileName,
            String fileContentString) throws BusinessException
    {
        String[] fileContentArray = null;
        //不为空解析
        if (fileContentString != null && !fileContentString.trim().equals(""))
        {
            // Characters are rewritten by ReceivePub before the split on "\n"; null or blank
            // content returns null instead of an array.
            fileContentString = receivepub
                    .replaceChar(fileContentString);
            fileContentArray = fileContentString.split("\n");
        }
        return fileContentArray;
    }

}
