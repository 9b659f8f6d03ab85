/*
 * Exports detail rows from V_DP_SH_EXP_DP_DETAIL as one text file for each pair of bank number and
 * first fund-code character. The execute entry point copies session attributes into a TableData
 * and calls autoExecute. autoExecute stores the system date and gk code in fields, queries the
 * distinct pairs, and for each pair builds a file name, builds the content, writes the file and
 * then calls the transaction bean's ExpDp. getExpFileContent reads the gkCode and svSysDate
 * fields, so it depends on autoExecute running first. The ds and expavp fields are set only by the
 * DataSource constructor.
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
import com.gartetia.gp.util.StringTools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * 导出代发数据，生成代发文件
 * 文件命名规则：lyed_地区码_行号_资金性质码_YYYYMMDD_导出批次.txt
 * 文件内容格式：文件头部信息 + 数据行
 * 
 * 备注：文件中有个值为合计数，若有小于零的数值，需要进行合计处理！
 * 
 */
public class ExpDpAction extends ServletAction {

	/**
	 * Set only by the one-argument constructor; the no-arg constructor leaves it null, and both
	 * queries in this class read it.
	 */
	private DataSource ds = null;

	/**
	 * Assigned by autoExecute before the group loop and written as the first column of every data
	 * line.
	 */
	private String gkCode = null;

	/**
	 * Assigned by autoExecute; with its dashes removed it becomes the second column of every data
	 * line.
	 */
	private String svSysDate = null;

	/**
	 * Supplies amount formatting through processDotNumber and, like ds, exists only after the
	 * DataSource constructor runs.
	 */
	private ExpAvPub expavp = null;

	/**
	 * 构造函数
	 */
	public ExpDpAction() {
	}

	/**
	 * 构造函数
	 * 
	 * @param ds
	 */
	public ExpDpAction(DataSource ds) {
		this.ds = ds;
		this.expavp = new ExpAvPub(this.ds);
	}

	/**
	 * 按（行号+资金性质）导出代发数据
	 * 
	 * @param tableData
	 * @throws BusinessException
	 */
	public void autoExecute(TableData tableData) throws BusinessException {

		this.svSysDate = tableData.getFieldValue("svSysDate");
		gkCode = SHPub.getGKCode(tableData);

		// 查询出所有代发数据中的行号和资金性质码
		List<String[]> bankNoAndFundCode = this.getDistinctBankNoAndFundCode();

		// Each pair gets its own file and its own ExpDp call, handled one after another. A
		// BusinessException in one group stops the later groups, but the groups already handled
		// stay written and passed on.
		for (int i = 0, len = bankNoAndFundCode.size(); i < len; i++) {
			this.processForEachBankNo(bankNoAndFundCode.get(i), tableData);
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

		// These four session values are the only inputs the rest of the export receives from the
		// request.
		String userID = SessionUtils.getAttribute(request, "svUserID");
		String username = SessionUtils.getAttribute(request, "svUserName");
		String strSysDate = SessionUtils.getAttribute(request, "svSysDate");
		String nd = SessionUtils.getAttribute(request, "svNd");

		tableData.setField("svUserID", userID);
		tableData.setField("svUserName", username);
		tableData.setField("svSysDate", strSysDate);
		tableData.setField("svNd", nd);

		autoExecute(tableData);

		// The reply text is fixed, because any failure has already left through the
		// BusinessException thrown by autoExecute.
		resultstring = wrapResultStr("true", "SUCCESS");
		return "success";
	}

	/**
	 * 一个银行行号的导出代发数据处理
	 * 
	 * @param bankNoAndFundCode
	 * @param tableData
	 * @throws BusinessException
	 */
	private void processForEachBankNo(String[] bankNoAndFundCode,
			TableData tableData) throws BusinessException {

		// 生成文件名称
		String fileName = getExpFileName(bankNoAndFundCode, tableData);

		// 查询文件内容，包括文件调整代码202的金额为负，文件合计值等
		TableData fileContent = getExpFileContent(bankNoAndFundCode);

		// 将文件写入服务器相应目录中
		writeFileToServer(fileName, fileContent);

		// 更新需导出的数据
		BusProcessTransBean tx = (BusProcessTransBean) ApplusContext
				.getTransactionBean(com.gartetia.gk.sh.business.BusProcessTransBean.class);
		// The file is written before ExpDp runs, so it is already on disk if ExpDp throws; ExpDp
		// receives the same fileContent that was written.
		tx.ExpDp(bankNoAndFundCode, tableData, ds, fileName, fileContent);
	}

	/**
	 * 将代发文件写入服务器
	 * 
	 * @param fileName
	 * @param fileContent
	 */
	private void writeFileToServer(String fileName, TableData fileContent) {
		// The output directory comes from the OPT_SHBA_EXPFILE_PATH option, which is looked up
		// again on every call.
		SHPub.writeFile(fileName, fileContent, ((BeanPool) ApplusContext
				.getBean("beanPool")).getOption("OPT_SHBA_EXPFILE_PATH")
				.getOptVal());

	}

	/**
	 * 生成发放文件名称，包含行号以及资金性质
	 * 文件名称规则满足：lyed_地区码_行号_资金性质码_YYYYMMDD_导出批次.txt
	 * 
	 * @param bankNoAndFundCode
	 * @param tableData
	 * @return String
	 */
	private String getExpFileName(String[] bankNoAndFundCode,
			TableData tableData) {

		// This reads the date from tableData rather than the svSysDate field; the value is the
		// same when called through autoExecute.
		String now = tableData.getFieldValue("svSysDate");

		StringBuffer buffer = new StringBuffer();
		buffer.append("lyed_");
		buffer.append(SHPub.getAreaCode(tableData));
		buffer.append("_");
		buffer.append(bankNoAndFundCode[0]);
		buffer.append("_");
		buffer.append(bankNoAndFundCode[1]);
		buffer.append("_");
		buffer.append(StringTools.replaceAll(now, "-", ""));
		buffer.append("_");
		// The batch number is computed from the key "lyed" plus the fund character, the date and
		// the bank number. For bank B and fund "1", the key is "lyed1", and the name ends in
		// "_B_1_<date without dashes>_<batch>.txt".
		buffer.append(SHPub.calculateExpTimeBank(new StringBuffer("lyed")
				.append(bankNoAndFundCode[1]).toString(), now,
				bankNoAndFundCode[0]));
		buffer.append(".txt");

		return buffer.toString();
	}

	/**
	 * 通过行号和资金性质查询需要导出的数据并构造文件
	 * 
	 * @param bankNoAndFundCode
	 * @return TableData
	 */
	private TableData getExpFileContent(String[] bankNoAndFundCode) {
		String bankNo = bankNoAndFundCode[0];
		String fundCode = bankNoAndFundCode[1];
		StringBuffer fileContent = new StringBuffer();
		StringBuffer sql = new StringBuffer();
		sql.append("select * from V_DP_SH_EXP_DP_DETAIL  ");
		sql.append(" where BANK_NO=?");
		// The group's fund code is only the first character of fund_code, so the prefix match (for
		// example "1%") collects every row in that group.
		sql.append(" and fund_code like ?");
		// Ordering by dp_detail_id fixes the order of both the data lines and the VOU_NOS list.
		sql.append(" order by dp_detail_id");

		Delta dataDelta = DBHelper.queryToDelta(ds, sql.toString(),
				new String[] { bankNo, fundCode + "%" });
		String seperator = ((BeanPool) ApplusContext.getBean("beanPool"))
				.getOption("OPT_SHBA_EXP_SEPERATOR").getOptVal();

		TableData subData = null;
		StringBuffer content = new StringBuffer();
		// Builds a comma-separated list of quoted ids, for example ids 7 and 9 give "'7','9'"; it
		// stays empty when the query returns no rows.
		String vouNos = "";

		BigDecimal c = new BigDecimal("0");
		for (Iterator it = dataDelta.iterator(); it.hasNext();) {

			subData = (TableData) it.next();

			String adjustCode = (String) subData.getField("PM_ADJUST_CODE");
			String curMoney = subData.getFieldValue("CUR_MONEY");
			String voucherId = subData.getFieldValue("DP_DETAIL_ID");

			vouNos = vouNos.length() > 0 ? vouNos + ",'" + voucherId + "'"
					: "'" + voucherId + "'";

			// Rows with adjust code 202 are subtracted and all others are added. For example,
			// 100.00 plus a 202 row of 30.00 gives a total of 70.00. A non-numeric CUR_MONEY
			// throws NumberFormatException here.
			if (adjustCode != null && adjustCode.equalsIgnoreCase("202"))
				c = c.subtract(new BigDecimal(curMoney));
			else
				c = c.add(new BigDecimal(curMoney));

			// Column order is gk code, date, ND, season, two-digit month, GB_CODE, converted fund
			// code, B_ACC_CODE, BANK_NO, BANKNODE_NO and signed amount. Every column, including
			// the last, is followed by the separator, and the line ends with CRLF.
			content.append(gkCode);
			content.append(seperator);

			content.append(StringTools.replaceAll(svSysDate, "-", ""));
			content.append(seperator);

			content.append(subData.getFieldValue("ND"));
			content.append(seperator);

			content.append(this.getSeasonByMonth(subData
					.getFieldValue("MONTH")));
			content.append(seperator);

			String month = subData.getFieldValue("MONTH");
			// Pads single-digit months, so "3" becomes "03" while "11" is left unchanged.
			if (month.length() == 1)
				month = "0" + month;
			content.append(month);
			content.append(seperator);

			content.append(subData.getFieldValue("GB_CODE"));
			content.append(seperator);

			content.append(SHPub.getExpFundCode((String) subData
					.getField("FUND_CODE")));
			content.append(seperator);

			content.append((String) subData.getField("B_ACC_CODE"));
			content.append(seperator);

			content.append((String) subData.getField("BANK_NO"));
			content.append(seperator);

			content.append(subData.getFieldValue("BANKNODE_NO"));
			content.append(seperator);

			// The minus sign for 202 rows matches their subtraction from the header total.
			if (adjustCode != null && adjustCode.equalsIgnoreCase("202"))
				content.append("-");
			content.append(this.expavp.processDotNumber(curMoney));
			content.append(seperator);

			content.append("\r\n");
		}

		// 文件头部信息，包含合计和笔数
		fileContent.append(this.expavp.processDotNumber(c.toString()));
		fileContent.append(seperator);
		fileContent.append(dataDelta.size());
		fileContent.append("\r\n");
		fileContent.append(content.toString());

		TableData data = new TableData();
		// Both fields travel together to writeFile and ExpDp.
		data.setField("VOU_NOS", vouNos);
		data.setField("FILE_CONTENT", fileContent.toString());
		return data;
	}

	/**
	 * 根据月份判断季度
	 * 
	 * @param month
	 * @return String
	 */
	private String getSeasonByMonth(String month) {
		String season = "1";
		// A non-numeric month throws NumberFormatException. A number outside 1–12 matches no case
		// and returns the default "1", while "11", for example, returns "4".
		switch (Integer.parseInt(month)) {
		case 1:
		case 2:
		case 3:
			season = "1";
			break;
		case 4:
		case 5:
		case 6:
			season = "2";
			break;
		case 7:
		case 8:
		case 9:
			season = "3";
			break;
		case 10:
		case 11:
		case 12:
			season = "4";
			break;

		}
		return season;
	}

	/**
	 * 一次查询需导出的代发数据中需要导出到哪几个行号及资金性质
	 * 
	 * @return List，每项为 {行号, 资金性质码}
	 */
	private List<String[]> getDistinctBankNoAndFundCode() {

		List<String[]> bankNoAndFundCodeList = new ArrayList<String[]>();

		StringBuffer sql = new StringBuffer();
		// The query groups by bank and by the first character of fund_code with no further filter.
		// No order by is given, so groups are processed in the order the database returns them.
		sql.append("select BANK_NO, substr(fund_code,1,1) FUND_CODE from V_DP_SH_EXP_DP_DETAIL ");
		sql.append(" group by BANK_NO, substr(fund_code,1,1) ");

		Delta delta = DBHelper.queryToDelta(ds, sql.toString(), null);
		Iterator it = delta.iterator();
		TableData tableData = null;
		String[] bankNoAndFundCode = null;
		while (it.hasNext()) {
			tableData = (TableData) it.next();
			String bankNo = (String) tableData.getField("BANK_NO");
			String fundCode = (String) tableData.getField("FUND_CODE");

			// Index 0 holds the bank number and index 1 the fund character; getExpFileName,
			// getExpFileContent and ExpDp all index the array this way.
			bankNoAndFundCode = new String[] { bankNo, fundCode };
			bankNoAndFundCodeList.add(bankNoAndFundCode);
		}

		return bankNoAndFundCodeList;
	}

}
