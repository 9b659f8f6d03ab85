/*
 * Exports cp_voucher rows for pay type 0201 that pass a fixed status filter, writing one file for
 * each group of receiving bank number, first fund-code character and operation type code.
 * autoExecute builds the filter string once and reuses it for the grouping query, the detail
 * select and the ExpAv transaction call, so all three see the same rows. For each group, ExpAvPub
 * supplies the file name, the file writing and the detail query; this class builds the header and
 * data lines. gkCode is set by autoExecute and read by constructDetailData, so lines can only be
 * built after that call.
 */
package com.gartetia.gk.sh.exp;

import com.gartetia.gk.sh.SHPub;
import com.gartetia.gk.sh.business.BusProcessTransBean;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.BeanPool;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.SessionUtils;

import java.math.BigDecimal;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 导出代发（直接支付）数据，生成代发文件
 * 文件内容格式：文件头部信息 + 数据行
 * 备注：提取凭证表的 is_shba_export 字段
 *
 */
public class ExpDvAction extends ServletAction {

	private static final Logger logger = Logger.getLogger(ExpDvAction.class);
	
	private DataSource ds = null;

	/**
	 * Assigned in autoExecute and written as the first column of every data line.
	 */
	private String gkCode = null;

	// 0201为直接支付
	private String paytypecode = "0201";
	
	/**
	 * Created only by the DataSource constructor; the name, write, select and amount-formatting
	 * steps all go through it.
	 */
	private ExpAvPub expavp = null;
	
	// 文件命名前缀
	private String filePrefix = "zj";

	/**
	 * 构造函数
	 *  
	 */
	public ExpDvAction() {
	}

	/**
	 * 构造函数
	 * 
	 * @param ds
	 */
	public ExpDvAction(DataSource ds) {
		this.ds = ds;
		this.expavp = new ExpAvPub(this.ds);
	}

	/**
	 * 按（行号+资金性质）导出直接支付数据
	 * 
	 * @param tableData
	 * @throws BusinessException
	 */
	public void autoExecute(TableData tableData) throws BusinessException {

		gkCode = SHPub.getGKCode(tableData);
		// Building the condition once guarantees that the grouping, the selection and the ExpAv
		// update use identical criteria.
		String queryCondition = getQueryDataCondi();
		
		// 查询出所有代发数据中的行号和资金性质码
		Delta bankNoAndFundCodeDelta = this.getDistinctBankNoAndFundCode(queryCondition);
		/* 按（行号+资金性质）循环导出数据 */
		if(!bankNoAndFundCodeDelta.isEmpty()){
			TableData bankNoAndFundCodeRow;
			for (Iterator iter = bankNoAndFundCodeDelta.iterator(); iter.hasNext();) {
				bankNoAndFundCodeRow = (TableData) iter.next();			
				this.processForEachBankNo(bankNoAndFundCodeRow,queryCondition, tableData);
			}
		}else{
			logger.debug("没有可导出的直接支付的数据！");
		}
		
	}

	/**
	 * 方法重载，单独点击导出代发按钮触发的方法
	 * 
	 * @param request
	 * @param response
	 * @return String
	 * @see com.gartetia.gp.core.action.ServletAction#execute(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public String execute(HttpServletRequest request, HttpServletResponse response)
			throws BusinessException {
		TableData tableData = new TableData();

		String userID = SessionUtils.getAttribute(request, "svUserID");
		String username = SessionUtils.getAttribute(request, "svUserName");
		String strSysDate = SessionUtils.getAttribute(request, "svSysDate");
		String nd = SessionUtils.getAttribute(request, "svNd");

		tableData.setField("svUserID", userID);
		tableData.setField("svUserName", username);
		tableData.setField("svSysDate", strSysDate);
		tableData.setField("svNd", nd);

		autoExecute(tableData);

		resultstring = wrapResultStr("true", "SUCCESS");
		return "success";
	}
	

	/**
	 * 通过行号和资金性质查询需要导出的数据使用的查询条件
	 * 
	 * @return String
	 */
	private String getQueryDataCondi(){
		StringBuffer conditionBuffer = new StringBuffer();
		// The filter keeps rows with status '3', voucher type 1, IS_SHBA_EXPORT 'N' and IS_VALID
		// '1', plus the pay type from the field.
		conditionBuffer.append("A_STATUS_CODE='3' AND VOU_TYPE = 1 AND IS_SHBA_EXPORT='N'");
		conditionBuffer.append(" AND IS_VALID='1' and ");
		conditionBuffer.append("PAYTYPE_CODE='").append(paytypecode).append("'");
		return conditionBuffer.toString();
	}


	/**
	 * 查询需导出的代发数据中需要导出到哪几个行号及资金性质
	 * 
	 * @param conditionStr
	 * @return Delta
	 */
	public Delta getDistinctBankNoAndFundCode(String conditionStr) {
		Delta bankNoAndFundCodeDelta = new Delta();

		StringBuffer sql = new StringBuffer();
		// Grouping also by operation_type_code means one bank and fund character with two
		// operation types yields two rows, each processed separately.
		sql.append("select RECE_BANKNO, substr(fund_code,1,1) FUND_CODE,operation_type_code from cp_voucher where ");
		sql.append(conditionStr);
		sql.append(" group by RECE_BANKNO, substr(fund_code,1,1),operation_type_code ");
		logger.debug("查询行号和资金性质的sql语句"+sql.toString());
		// No parameters are bound because the condition carries all its values as literals.
		bankNoAndFundCodeDelta = DBHelper.queryToDelta(ds, sql.toString(), null);

		return bankNoAndFundCodeDelta;
	}

	/**
	 * 根据查询的（行号+资金性质）来导出数据
	 * 
	 * @param bankNoAndFundCodeRow
	 * @param conditionStr
	 * @param tableData
	 * @throws BusinessException
	 */
	private void processForEachBankNo(TableData bankNoAndFundCodeRow,String conditionStr,TableData tableData) throws BusinessException {

		// 生成文件名称
		String fileName = expavp.getExpFileName(bankNoAndFundCodeRow,this.filePrefix,tableData);

		// 查询文件内容
		TableData fileDeltaWithVoucherNos = getExpFileContent(bankNoAndFundCodeRow, conditionStr);

		// 将文件写入服务器相应目录中
		expavp.writeFileToServer(fileName, fileDeltaWithVoucherNos);

		// 更新需导出的数据
		BusProcessTransBean tx = (BusProcessTransBean) ApplusContext
				.getTransactionBean(com.gartetia.gk.sh.business.BusProcessTransBean.class);
		// ExpAv receives only the bank number and fund character in this array, while the whole
		// group row is used for the file name and the selection.
		String[] rowNoAndFundCode = new String[2];
		rowNoAndFundCode[0] = bankNoAndFundCodeRow.getFieldValue("RECE_BANKNO");
		rowNoAndFundCode[1] = bankNoAndFundCodeRow.getFieldValue("FUND_CODE");

		tx.ExpAv(rowNoAndFundCode, tableData, fileName, fileDeltaWithVoucherNos, ds, conditionStr);
	}


	/**
	 * 通过行号和资金性质查询需要导出的数据并构造文件
	 * 
	 * @param bankNoAndFundCodeRow
	 * @param conditionStr
	 * @return TableData
	 */
	private TableData getExpFileContent(TableData bankNoAndFundCodeRow, String conditionStr) throws BusinessException {
		StringBuffer fileContent = new StringBuffer();
		// 查询需导出的数据
		Delta dataDelta = expavp.selectCpvoucherDv(bankNoAndFundCodeRow, conditionStr, this.paytypecode);
		
		String seperator = ((BeanPool) ApplusContext.getBean("beanPool")).getOption("OPT_SHBA_EXP_SEPERATOR").getOptVal();
		BigDecimal curMoneyTotal = new BigDecimal("0");
		StringBuffer dataContent = new StringBuffer();
		String vouNos = "";
		// With no rows the header is the formatted zero, a separator, a count of 0 and CRLF, with
		// no data lines and an empty VOU_NOS.
		if (!dataDelta.isEmpty()){
			/* 循环构造文件数据 */
			for (Iterator iter = dataDelta.iterator(); iter.hasNext();) {
				TableData dataDetail = (TableData) iter.next();
				String curMoney = dataDetail.getFieldValue("CUR_MONEY");
				String voucherId = dataDetail.getFieldValue("CP_VOUCHER_ID");
				
				vouNos = vouNos.length() > 0 ? vouNos + ",'" + voucherId + "'" : "'" + voucherId + "'";
				// Every amount is added, with no adjust-code sign handling; for example, 100.00
				// and 30.00 give 130.00.
				curMoneyTotal = curMoneyTotal.add(new BigDecimal(curMoney));
				
				//构造单条的文件数据
				dataContent.append(constructDetailData(dataDetail,seperator));
			}
			
		}
		/*构建整个的文件数据*/
		// 文件头部信息，包含合计和笔数
		fileContent.append(expavp.processDotNumber(curMoneyTotal.toString()));
		fileContent.append(seperator);
		fileContent.append(dataDelta.size());
		fileContent.append("\r\n");
		fileContent.append(dataContent.toString());
		
		TableData data = new TableData();
		data.setField("VOU_NOS", vouNos);
		data.setField("FILE_CONTENT", fileContent.toString());
		return data;
	}
	
	/**
	 * 构造单条数据记录
	 * 
	 * @param dataDetail
	 * @param seperator
	 * @return 以分隔符连接的一行数据
	 */
	private String constructDetailData(TableData dataDetail,String seperator){
		StringBuffer dataBuffer = new StringBuffer();
		
		// The fund code feeds two different conversions: SHPub.getExpFundCode for column 7 and the
		// local getExpFundCode for column 10.
		String fundCode = dataDetail.getFieldValue("FUND_CODE");

		// Each line has 16 columns, each followed by the separator, including the last, and then
		// CRLF.
		dataBuffer.append(gkCode);
		dataBuffer.append(seperator);
		
		dataBuffer.append(dataDetail.getFieldValue("PAY_ACCNAME"));
		dataBuffer.append(seperator);
		
		dataBuffer.append(dataDetail.getFieldValue("PAY_BANKACCCODE"));
		dataBuffer.append(seperator);
		
		// Empty columns still emit their separator so later columns keep their positions.
		dataBuffer.append("");
		dataBuffer.append(seperator);
		
		dataBuffer.append(dataDetail.getFieldValue("RECE_CODE"));
		dataBuffer.append(seperator);
		
		dataBuffer.append(dataDetail.getFieldValue("RECE_BANKACCCODE"));
		dataBuffer.append(seperator);
		
		dataBuffer.append(SHPub.getExpFundCode(fundCode));
		dataBuffer.append(seperator);
		
		dataBuffer.append(dataDetail.getFieldValue("B_ACC_CODE"));
		dataBuffer.append(seperator);
		//功能分类科目代码
		dataBuffer.append("50101");
		dataBuffer.append(seperator);
		
		// This returns "1" for codes starting with "0" and "2" for codes starting with "1". Any
		// other code gives null, which StringBuffer.append writes as the text "null".
		dataBuffer.append(getExpFundCode(fundCode));
		dataBuffer.append(seperator);

		//交易款项标识
		dataBuffer.append("1");
		dataBuffer.append(seperator);
		
		dataBuffer.append(expavp.processDotNumber(dataDetail.getFieldValue("CUR_MONEY")));
		dataBuffer.append(seperator);
		
		dataBuffer.append(dataDetail.getFieldValue("VOU_NO"));
		dataBuffer.append(seperator);
		
		dataBuffer.append(dataDetail.getFieldValue("REMARK"));
		dataBuffer.append(seperator);
		
		dataBuffer.append("");
		dataBuffer.append(seperator);
		
		dataBuffer.append("");
		dataBuffer.append(seperator);
		
		dataBuffer.append("\r\n");
		return dataBuffer.toString();
	}

	/**
	 * 资金性质转换
	 * 
	 * @param fundCode
	 * @return 以0开头为"1"，以1开头为"2"，其余为null
	 */
	private String getExpFundCode(String fundCode) {

		String retstr = null;

		// A null fundCode throws NullPointerException here.
		if (fundCode.startsWith("0")) {
			retstr = "1";
		} else if (fundCode.startsWith("1")) {
			retstr = "2";
		}

		return retstr;
	}
	
	
}
