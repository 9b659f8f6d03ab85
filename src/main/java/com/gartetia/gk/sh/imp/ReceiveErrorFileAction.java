/*
 * Handles the error file returned for an exported batch of payment vouchers and re-exports what
 * remains. dealWithErrorFile reads voucher numbers from the sent file, resets their export flag,
 * then marks each voucher listed in the stored error file with status 4 and its opinion and sends
 * it back through the workflow. expErrorFile then groups the vouchers still eligible for export,
 * builds a file text per group, writes it and hands it to BusProcessTransBean. The ds,
 * impSeparator and gkCode fields are set during this flow and read by the helpers.
 */
package com.gartetia.gk.sh.imp;

import com.gartetia.gk.pub.Pub;
import com.gartetia.gk.sh.SHPub;
import com.gartetia.gk.sh.business.BusProcessTransBean;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.BeanPool;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.ServiceFacade;
import com.gartetia.gp.util.StringTools;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ReceiveErrorFileAction 
{
    private static final Logger logger = Logger.getLogger(ReceiveErrorFileAction.class);
    /**
     * Assigned in dealWithErrorFile; every query helper here reads it, so they depend on that
     * method having run.
     */
    private DataSource ds = null;
    /**
     * Import-side field separator, used by parseEachRecord as the String.split pattern.
     */
    private String impSeparator = null;
    /**
     * Set per group in processForEachBankNo and written as the first field of every exported row.
     */
    private String gkCode = null;
    
    
    /**
     * 处理错误文件
     * @param fileName
     * @param fileContentString
     * @param recordId
     * @throws BusinessException
     */
    public void dealWithErrorFile(String fileName, String fileContentString, String recordId) throws BusinessException {
        ds = (DataSource)ApplusContext.getBean("myDataSource");
        
        // Read before any line is parsed, because parseEachRecord splits with it.
        impSeparator = ((BeanPool)ApplusContext.getBean("beanPool")).getOption("OPT_SHBA_IMP_SEPERATOR").getOptVal();
        ReceivePub receivepub = new ReceivePub(ds);
        
        //解析文件
        fileContentString = receivepub.replaceChar(fileContentString);
        // The loop below starts at index 1, so the first line of the sent file is never read as a
        // voucher.
        String fileContentArray[] = fileContentString.split("\n");
        
        List voucherNoList = new ArrayList();
        String voucherNoString = "";
        TableData tableData = new TableData();
        for (int i = 1; i < fileContentArray.length; i++)
        {
            tableData = this.parseEachRecord(fileName, fileContentArray[i]);
            String voucherNo = tableData.getFieldValue("VOU_NO");
            voucherNoList.add(voucherNo);
            // Builds a quoted list for the IN clause, e.g. vouchers A1 and B2 give 'A1','B2'.
            if(voucherNoString.length() > 0){
            	voucherNoString = voucherNoString + ",'" +voucherNo +"'";
            }
            else{
            	voucherNoString = "'" +voucherNo +"'";
            }
        }
        
        //回退
        ArrayList paramlist = new ArrayList();
        // Resets the export flag on every voucher of the sent file, so they match
        // IS_SHBA_EXPORT='N' in getQueryDataCondi again.
        String backSql = "update cp_voucher set is_shba_export='N' where vou_no in (";
        // The fragment from Pub.getInSqlFull is paired with paramlist as its bind values.
        String inSql = Pub.getInSqlFull(voucherNoString, paramlist);
        backSql = backSql + inSql;
        backSql = backSql + ")";
        DBHelper.executeUpdate(ds,backSql,paramlist.toArray());
        
        // The file stored under recordId is the error file; its name replaces fileName and later
        // names the re-exported file.
        Map erroFileMap = receivepub.getEachFileDetail(recordId);
        fileName = (String)erroFileMap.get("FILE_NAME");
        fileContentString = (String)erroFileMap.get("FILE_CONTENT");
        
        fileContentString = receivepub.replaceChar(fileContentString);
        fileContentArray = fileContentString.split("\n");
        
        String RemainVoucherNoString = "";
        // Unlike the sent file, every line of the error file is read from index 0, and blank lines
        // are skipped.
        for (int i = 0; i < fileContentArray.length; i++)
        {
            tableData = this.parseEachRecord(fileName, fileContentArray[i]);
            if (tableData == null) {
                continue;
            }
            String voucherNo = tableData.getFieldValue("VOU_NO");
            String a_opinion = tableData.getFieldValue("A_OPINION");
            
            voucherNoList.remove(voucherNo);
            if(RemainVoucherNoString.length() > 0){
            	RemainVoucherNoString = RemainVoucherNoString + ",'" +voucherNo +"'";
            }
            else{
            	RemainVoucherNoString = "'" +voucherNo +"'";
            }
            // Status 4 takes the voucher out of the A_STATUS_CODE='3' export condition, so
            // error-file vouchers drop out of the re-export while the other reset vouchers still
            // qualify if their status is 3.
            DBHelper.executeUpdate(ds, "update CP_VOUCHER set A_STATUS_CODE='4',A_OPINION=? where vou_no=?"	, new String[]{a_opinion,voucherNo});
        }
        
        //处理error文件,重做
        //退单
        rework(RemainVoucherNoString);
        
        // Parameters for the re-export: fixed user name sa, today's date as yyyy-MM-dd and the
        // year as yyyy.
        TableData expFileDataOne = new TableData();
        Date date = new Date();
		//获得系统日期
		SimpleDateFormat TimeSdf = new SimpleDateFormat ("yyyy-MM-dd" ); 
		SimpleDateFormat NdSdf = new SimpleDateFormat ("yyyy"); 
		String currDate = TimeSdf.format(date); 
		String nd = NdSdf.format(date); 

		// 公共参数
		expFileDataOne.setField("svUserName", "sa");
		expFileDataOne.setField("svSysDate", currDate);
		expFileDataOne.setField("svNd", nd);
        expFileDataOne.setField("fileNameNew", fileName);
        // Runs after the status updates and rework, so the selection already reflects them.
        expErrorFile(expFileDataOne);
    }
    
    /**
     * Chooses the layout by field count: more than 17 fields is a row of an exported file, exactly
     * 2 is an error-file line of voucher number and opinion.
     */
    private TableData parseEachRecord(String fileName, String oneRowString)
    {
        if(null != oneRowString && !oneRowString.trim().equals("")){
            TableData tableData = new TableData();
            String fieldContentArray[] = oneRowString.split(impSeparator);
            
            
            // 既不多于17列也不是2列时，抛出异常
            if (fieldContentArray.length > 17)
            {
            	// Rows built by getExpFileContent carry the voucher number third, after the
            	// business code and the date.
            	String vou_no = fieldContentArray[2];
            	tableData.setField("VOU_NO", vou_no);
            }
            else if(fieldContentArray.length == 2)
            {
            	// E.g. a line V001<sep>wrong account gives VOU_NO V001 and A_OPINION wrong
            	// account.
            	String vou_no = fieldContentArray[0];
            	String A_OPINION = fieldContentArray[1];
            	tableData.setField("VOU_NO", vou_no);
            	tableData.setField("A_OPINION", A_OPINION);
            }
            else
            {
                String errorString = "读取文件 " + fileName 
                    + " 中的" + "VOU_NO" +"失败！";
                // Unchecked, so it is not a BusinessException and stops dealWithErrorFile at the
                // line being parsed.
                throw new RuntimeException(errorString);
            }

            return tableData;
        }
        // Returns null for a blank line; the sent-file caller does not check for it.
        return null;
    }
    
    /**
     * One file is built, written and passed on for each group from getDistinctBankNoAndFundCode;
     * with no eligible vouchers nothing is written.
     */
    private void expErrorFile(TableData actionData)
    {
    	//查询条件
        String sqlCondtion = getQueryDataCondi();
        //按付款行号、资金性质和单位分组取得数据
        List bankNoList = getDistinctBankNoAndFundCode(sqlCondtion);
        // Each group is handled in turn with the same condition text and actionData.
        int bankNoListLength = bankNoList.size();
        // 1: 有数据的每个行名，生成一个文件
        for (int i = 0; i < bankNoListLength; i++)
        {
            String bankNoAndFundCodeAndCoCode[] = (String[])bankNoList.get(i);
            //为每一个行名做导出到文件
            processForEachBankNo(bankNoAndFundCodeAndCoCode,
                    sqlCondtion,
                    actionData);
        }
    }
	
	
    /**
     * 获取查询条件
     *
     * @return 查询条件
     */
    private String getQueryDataCondi()
    {
        // Eligible vouchers: status 3, not summarised, type 1, not yet exported, valid and pay
        // type 0202. The same text feeds the grouping query, the content query and ExpAv.
        StringBuffer sb = new StringBuffer();
        sb.append("A_STATUS_CODE");
        sb.append("=");
        sb.append("'3' AND ");
        sb.append("IS_SUM_CP_VOUCHER");
        sb.append("='0'");
        sb.append(" AND ");
        
        sb.append("VOU_TYPE = 1");
        
        sb.append(" AND ");
        sb.append("IS_SHBA_EXPORT");
        sb.append("='N'");
        sb.append(" AND ");
        sb.append("IS_VALID");
        sb.append("='1'");
        sb.append(" and ");
        sb.append("PAYTYPE_CODE='0202'");
        return sb.toString();
    }
    
    /**
     *  按行名和用途形成不同的文件
     *
     * @param ruleCondi 查询条件
     * @return 不同行名的列表
     */
    private List getDistinctBankNoAndFundCode(String ruleCondi)
    {
        // Each element is a String[3] of pay bank number, first fund-code character and unit code
        // without its last three characters.
        List returnDistinctBankNoList = new ArrayList();

        // 查询
        StringBuffer strSql = new StringBuffer();
        strSql.append("select ");
        strSql.append("PAY_BANKNO");
        strSql.append(", ");
        // E.g. fund_code 21 groups as 2, and co_code 101001002 (length 9) groups as
        // substr(co_code,1,6), which is 101001.
        strSql.append("substr(");
        strSql.append("fund_code");
        strSql.append(",1,1) FUND_CODE");
        strSql.append(", ");
        strSql.append("substr(");
        strSql.append("co_code");
        strSql.append(", ");
        strSql.append("1, (length(");
        strSql.append("co_code");
        strSql.append(") - 3)) CO_CODE");
        strSql.append(" from ");
        strSql.append("cp_voucher");
        strSql.append(" where ");
        strSql.append(ruleCondi);
        
        strSql.append(" group by ");
        strSql.append("PAY_BANKNO");
        strSql.append(", ");
        strSql.append("substr(");
        strSql.append("fund_code");
        strSql.append(",1,1)");
        strSql.append(", ");
        strSql.append("substr(");
        strSql.append("co_code");
        strSql.append(", ");
        strSql.append("1, (length(");
        strSql.append("co_code");
        strSql.append(") - 3)) ");
        
        Delta deltaDistinctInfoList = DBHelper.queryToDelta(ds,
                strSql.toString(),
                null);

        Iterator iteratorDelta = deltaDistinctInfoList.iterator();
        TableData payBankNoAndFundCodeAndCoCods = null;
        while (iteratorDelta.hasNext())
        {
            // A new array per row, so the list elements are independent.
            String bankNoAndFundCodeAndCoCodeArray[] = new String[3];

            payBankNoAndFundCodeAndCoCods = (TableData)iteratorDelta.next();

            String payBankNo = (String)payBankNoAndFundCodeAndCoCods
                    .getField("PAY_BANKNO");
            String fundcode = (String)payBankNoAndFundCodeAndCoCods
                    .getField("FUND_CODE");
            String coCods = (String)payBankNoAndFundCodeAndCoCods
            		.getField("CO_CODE");

            bankNoAndFundCodeAndCoCodeArray[0] = payBankNo;
            bankNoAndFundCodeAndCoCodeArray[1] = fundcode;
            bankNoAndFundCodeAndCoCodeArray[2] = coCods;
            returnDistinctBankNoList.add(bankNoAndFundCodeAndCoCodeArray);
        }

        return returnDistinctBankNoList;
    }
	
    /**
     * 取得数据，并导出文件
     *
     * @param bankNoAndFundCodeAndCoCods 某个形式的行名
     * @param ruleCondi 查询条件
     * @param actionData ACTION传过来的表数据
     */
    private void processForEachBankNo(String bankNoAndFundCodeAndCoCods[],
            String ruleCondi,
            TableData actionData)
    {
    	
    	// Recomputed from actionData for each group before getExpFileContent reads the field.
    	this.gkCode = SHPub.getGKCode(actionData);
        // Every group uses this one file name, taken from the error file.
        String fileNameNew = actionData.getFieldValue("fileNameNew");
         //按行名取得导出文件的内容
        TableData expFileContentData = getExpFileContent(
                bankNoAndFundCodeAndCoCods,
                ruleCondi);

       // 在服务器上生成文件
        writeFileToServer(fileNameNew, expFileContentData);

       // 交由事务Bean处理导出结果
        BusProcessTransBean transbean = (BusProcessTransBean)ApplusContext.getTransactionBean(BusProcessTransBean.class);
        // ExpAv receives the group key, the file name and content and the same condition text.
        transbean.ExpAv(bankNoAndFundCodeAndCoCods, actionData, fileNameNew, expFileContentData,ds, ruleCondi);
      
    }
    
    /**
     * 按行名和用途取得导出文件的内容
     * 
     * @param bankNoAndFundCodeAndCoCods 某个行名
     * @param ruleCondi 查询条件
     * @return 导出文件的内容(首行为总金额和总笔数，其后每行一条凭证)
     */
    private TableData getExpFileContent(String bankNoAndFundCodeAndCoCods[],
            String ruleCondi)
    {
    	// Keys in the order set by getDistinctBankNoAndFundCode.
    	String payBankNo = bankNoAndFundCodeAndCoCods[0];
    	String fundCode = bankNoAndFundCodeAndCoCods[1];
    	String coCods = bankNoAndFundCodeAndCoCods[2];

        StringBuffer totalBuffer = new StringBuffer();
        StringBuffer strSql = new StringBuffer();
        strSql.append("SELECT * FROM ");
        strSql.append("CP_VOUCHER");
        strSql.append(" WHERE ");
        strSql.append(ruleCondi);
        strSql.append(" AND ");
        strSql.append("PAY_BANKNO = ?");
        // The fund prefix pattern and the unit truncation rebuild the grouping above.
        strSql.append(" AND FUND_CODE LIKE ? AND substr(co_code, 1, (length(co_code) - 3)) = ?");
        strSql.append(" ORDER BY ");
        strSql.append("VOU_NO");

        // The fund character gets a % suffix, so group 2 matches any FUND_CODE starting with 2;
        // rows come sorted by VOU_NO.
        Delta deltaExpContent = DBHelper.queryToDelta(ds,
                strSql.toString(),new String[]{payBankNo,fundCode+"%",coCods});

        // The export separator comes from a different option than the import separator used by
        // parseEachRecord.
        String separatorString = ((BeanPool)ApplusContext.getBean("beanPool")).getOption("OPT_SHBA_EXP_SEPERATOR").getOptVal();
        StringBuffer everyBuffer = new StringBuffer();

         // 计算总金额
        BigDecimal totalAmount = new BigDecimal("0");
        //记录已处理ID
        String voucherIds = "";
        for (Iterator iterCPVoucherData = deltaExpContent.iterator(); iterCPVoucherData
                .hasNext();)
        {
            // CPVoucher数据的TableData
            TableData CPVoucherData = (TableData)iterCPVoucherData.next();
            
            //cp_voucher提供
            String vouRight = getVouRightType(CPVoucherData);
            // Collects CP_VOUCHER_ID values, not voucher numbers, into the quoted list returned
            // under VOU_NOS.
            String cpVoucherId = CPVoucherData.getFieldValue("CP_VOUCHER_ID");
            if(voucherIds.length() > 0){
            	voucherIds = voucherIds + ",'" +cpVoucherId +"'";
            }
            else{
            	voucherIds = "'" +cpVoucherId +"'";
            }
            
            //=========================================金额处理
            String strCurMoney = CPVoucherData.getFieldValue("CUR_MONEY");
//          处理负数
            totalAmount = totalAmount.add(new BigDecimal(strCurMoney).abs());
            String fundCodeString = (String)CPVoucherData.getField("FUND_CODE");

            String pay_date = (String)CPVoucherData.getField("CDATE");
           
            //处理返回的银行编号,第一个为行号，第二个为联行号
            TableData bankNoTableData = getBankNodeNo((String)CPVoucherData.getField("CO_CODE"));

            // 业务编号：
            everyBuffer.append(this.gkCode);
            // The date has its dashes removed, e.g. 2000-01-31 becomes 20000131.
            everyBuffer.append(separatorString);
            // 日期：
            everyBuffer.append(StringTools.replaceAll(pay_date, "-",""));
            everyBuffer.append(separatorString);
         // 原凭证编号（支付/退款）：
          // 退款时，取ADJUST_VOU_NO；支付时，取VOU_NO
         if(vouRight.equalsIgnoreCase("1")){
           	//退
	            everyBuffer.append((String)CPVoucherData.getField("ADJUST_VOU_NO"));
          }else{
        	  // Type 1 writes ADJUST_VOU_NO, every other type the voucher's own VOU_NO.
        	  everyBuffer.append((String)CPVoucherData.getField("VOU_NO"));
          }
            everyBuffer.append(separatorString);
            everyBuffer.append((String)CPVoucherData
            		.getField("PAY_BANKNO"));
            everyBuffer.append(separatorString);
            // Taken from getBankNodeNo, which gives an empty TableData when the unit has no row.
            everyBuffer.append(bankNoTableData.getFieldValue("BANKNODE_NO"));
            everyBuffer.append(separatorString);
            // Type 2 swaps sides: receiver fields fill the payer columns here and payer fields
            // fill the receiver columns below.
            if(vouRight.equalsIgnoreCase("2")){
            	//退-----------------------
            	// 付款人户名：
                everyBuffer.append((String)CPVoucherData.getField("RECE_ACCNAME"));
                everyBuffer.append(separatorString);
                // 付款人开户行行名（大支行）：
                everyBuffer.append((String)CPVoucherData.getField("RECE_BANKNODENAME"));
                everyBuffer.append(separatorString);
                // 付款人账号：
                everyBuffer.append((String)CPVoucherData.getField("RECE_BANKACCCODE"));
            }else{
            	//支
            	// 付款人户名：
                everyBuffer.append((String)CPVoucherData.getField("PAY_ACCNAME"));
                everyBuffer.append(separatorString);
                // 付款人开户行行名（大支行）：
                everyBuffer.append((String)CPVoucherData.getField("PAY_BANKNODENAME"));
                everyBuffer.append(separatorString);
                // 付款人账号：
                everyBuffer.append((String)CPVoucherData.getField("PAY_BANKACCCODE"));
            }
         
            everyBuffer.append(separatorString);
//          金额：
            everyBuffer.append(this.processDotNumber(new BigDecimal(strCurMoney).abs().toString()));
            everyBuffer.append(separatorString);
            if(vouRight.equalsIgnoreCase("2")){
            	//退
          //收款人户名：
                everyBuffer.append((String)CPVoucherData.getField("PAY_ACCNAME"));
                everyBuffer.append(separatorString);
                //收款人开户行名：
                everyBuffer.append((String)CPVoucherData.getField("PAY_BANKNODENAME"));
                everyBuffer.append(separatorString);
              //收款人账号：
                everyBuffer.append((String)CPVoucherData.getField("PAY_BANKACCCODE"));
          }else{
        	  //支
        	// 收款人户名：
       	      everyBuffer.append((String)CPVoucherData.getField("RECE_ACCNAME"));
       	      everyBuffer.append(separatorString);
              //收款人开户行名：
              everyBuffer.append((String)CPVoucherData.getField("RECE_BANKNODENAME"));
              everyBuffer.append(separatorString);
            //收款人账号：
              everyBuffer.append((String)CPVoucherData.getField("RECE_BANKACCCODE"));
          }
            everyBuffer.append(separatorString);
            everyBuffer.append(bankNoTableData.getFieldValue("GB_CODE"));
            
            //资金性质：
            everyBuffer.append(separatorString);
            everyBuffer.append(SHPub.getExpFundCode(fundCodeString));
              //公务卡号：
            everyBuffer.append(separatorString);
            everyBuffer.append((String)CPVoucherData.getField("B_ACC_CODE"));
            //用途：
            everyBuffer.append(separatorString);
            everyBuffer.append((String)CPVoucherData.getField("REMARK"));
            //返回码：
            everyBuffer.append(separatorString);
            everyBuffer.append((String)CPVoucherData.getField("CHECK_NO"));
            //退款原因/支付结果
            everyBuffer.append(separatorString);
            // Type code from getVouRightType: 0, 1, 2 or 6.
            everyBuffer.append(vouRight);
            //授权时的处理日期
            everyBuffer.append(separatorString);
            // The processing date stays empty unless the type is 6; the separator is still
            // written, so every row has the same number of fields.
            if(vouRight.equalsIgnoreCase("6")){
	            everyBuffer.append(StringTools.replaceAll((String)CPVoucherData.getField("PROC_DATE"), "-",""));
            }
            //事业卡号
            everyBuffer.append(separatorString);
            String ca_voucher_id = (String)CPVoucherData.getField("CA_VOUCHER_ID");
            // A null or empty CA_VOUCHER_ID leaves the last field empty.
            if(ca_voucher_id != null && !ca_voucher_id.equals("")){
            	everyBuffer.append(ca_voucher_id);
            }
            // Rows end with CRLF, as does the header line.
            everyBuffer.append("\r\n");
            
        }
        // Header line of total and row count, e.g. rows of 30.5 and 20 give 50.50<sep>2, followed
        // by the rows.
        totalBuffer.append(this.processDotNumber(totalAmount.toString()));
        totalBuffer.append(separatorString);
        //总笔数=
        totalBuffer.append(deltaExpContent.size());
        totalBuffer.append("\r\n");
        totalBuffer.append(everyBuffer.toString());
        TableData returnFileData = new TableData();
        returnFileData.setField("VOU_NOS", voucherIds);
        // Full file text, header first, for writeFileToServer and ExpAv.
        returnFileData.setField("FILE_CONTENT", totalBuffer.toString());
        return returnFileData;
    }

    /**
     * 取得退款标记
     * @param cpVoucherData 凭证数据
     * @return 退款标记
     */
    private String getVouRightType(TableData cpVoucherData){
    	//业务类型代码
    	String grantOperTypeCode = "";
    	//默认
    	String returnType = "0";
    	// Type 6 is chosen when the voucher's operation type equals option
    	// OPT_CP_GRANT_OPERATION_TYPE, ignoring case; that check wins over the adjustment code.
    	BeanPool beanPool = (BeanPool)ApplusContext.getBean("beanPool");
        if (beanPool.getOption("OPT_CP_GRANT_OPERATION_TYPE") != null)
        	grantOperTypeCode = beanPool.getOption("OPT_CP_GRANT_OPERATION_TYPE").getOptVal();
    	String operationTypeCode = (String)cpVoucherData.getField("OPERATION_TYPE_CODE");
    	String adjustCode = (String)cpVoucherData.getField("CP_ADJUST_CODE");
    	if(grantOperTypeCode != null && grantOperTypeCode.equalsIgnoreCase(operationTypeCode)){
    		//授权
    		returnType = "6";
    	}else if(adjustCode != null && adjustCode.equalsIgnoreCase("202")){
    		//调整类型为202时，按原凭证状态区分
    		String adjustVoucherId = (String)cpVoucherData.getField("ADJUST_VOUCHER_ID");
    		// For adjustment code 202 the original voucher's deal_state decides: 3 or 4 gives 2,
    		// anything else, including an empty string for no row, gives 1; vouchers matching
    		// neither case keep 0.
    		String dealstate = getDealState(adjustVoucherId);
    		if(!dealstate.equalsIgnoreCase("3") && !dealstate.equalsIgnoreCase("4"))
            	returnType = "1";
    		else
            	returnType = "2";
    	}
    	
    	return returnType;
    }
    
    /**
     * 取得银行编号
     * @param CO_CODE 单位代码
     * @return 银行编号数据
     */
    private TableData getBankNodeNo(String CO_CODE){
    	TableData bankNodedata = new TableData();
    	StringBuffer sb = new StringBuffer();
        sb.append("select banknode_no,gb_code from V_EXP_DW_SH  where acco_type='04' ");
        sb.append("and co_code=?");
        
        Delta deltaVouTable = DBHelper.queryToDelta(ds,sb.toString(),new String[]{CO_CODE});
        // Only the first matching row of V_EXP_DW_SH with acco_type 04 is used.
        if(deltaVouTable.size()>0){
        	bankNodedata = (TableData)deltaVouTable.get(0);
        }
        return bankNodedata;
    }
    
    /**
     * 取得原凭证状态
     * @param vourchId 原凭证ID
     * @return 原凭证状态
     */
    private String getDealState(String vourchId){
    	String dealstate = "";
        StringBuffer sb =new StringBuffer();
        sb.append("select deal_state from cp_voucher where cp_voucher_id=?");
        // A missing voucher gives an empty string rather than null, so getVouRightType can compare
        // it directly.
        Object tmpObj = DBHelper.queryOneValue(ds,sb.toString(),new String[]{vourchId});
        if(tmpObj != null){
        	dealstate = (String)tmpObj;
        }
        return dealstate;
    }
    
    private void writeFileToServer(String fileName,
            TableData actionData)
    {
        
        // The target directory comes from option OPT_SHBA_EXPFILE_PATH; SHPub.writeFile receives
        // the name, the content TableData and that path.
        SHPub.writeFile(fileName, actionData, ((BeanPool)ApplusContext.getBean("beanPool")).getOption("OPT_SHBA_EXPFILE_PATH").getOptVal());
    }
    
    //金额补足两位小数
    private String processDotNumber(String xx){
    	// Pads to two decimals: 12 gives 12.00, 12.5 gives 12.50 and 12.34 is returned unchanged;
    	// null or empty gives 0.
    	if(xx == null || xx.equals(""))
    		return "0";
    	String returnString = "";
    	if(xx.indexOf(".") != -1){
    		String temp = xx.substring(xx.indexOf("."));
    		if(temp.length() == 3)
    			return xx;
    		else if(temp.length() == 2)
    			return xx + "0";
    	}else if(xx.indexOf(".") == -1){
    		returnString = xx + ".00";
    	}
    	logger.debug("数据"+xx+"被整理为："+returnString);
    	return returnString;
    }
    
    private void rework(String vichers) throws BusinessException{
    	ServiceFacade rmtfacade=new ServiceFacade();
    	ArrayList list=new ArrayList();
    	String strBackSql = "select to_char(PROCESS_INST_ID) PROCESS_INST_ID,AUDITOR_ID,A_OPINION FROM CP_VOUCHER WHERE VOU_NO IN (";
    	String sql = Pub.getInSqlFull(vichers, list);
    	strBackSql = strBackSql + sql;
    	strBackSql = strBackSql+")";
    	// Loads process instance, auditor and opinion for every voucher in the quoted list.
    	Delta backVoucherDelta = DBHelper.queryToDelta(ds, strBackSql, list.toArray());
    	Iterator itrTod=backVoucherDelta.iterator();
        while (itrTod.hasNext())
        {
        	TableData fddata = (TableData) itrTod.next();				
        	String processInstID = fddata.getFieldValue("PROCESS_INST_ID");
        	String AUDITOR_ID = fddata.getFieldValue("AUDITOR_ID");
        	String A_OPINION = fddata.getFieldValue("A_OPINION");
        	// For each voucher the rework call is made before untreadSimply, both with the stored
        	// auditor and opinion.
        	rmtfacade.rework(processInstID,AUDITOR_ID,A_OPINION,"");
        	rmtfacade.untreadSimply(processInstID,AUDITOR_ID,A_OPINION,"");
        }
    }
}
