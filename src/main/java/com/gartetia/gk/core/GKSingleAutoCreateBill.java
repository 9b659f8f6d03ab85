/*
 * Creates payment application bills from one balance row. isAvgexecute loads its settings from a
 * positional list into fields, collects per-balance amounts from request deltas, then calls
 * processSingleRow once per month or once per pay-rule row. Each call builds a new row from
 * default values, copied fields and an amount from getAvgMoney, lets the patch object adjust it,
 * and saves it through the service facade. It then reads the new ID back with getApplyIdFromReturn
 * and may update the balance. processSingleRow reads the fields that isAvgexecute sets, so
 * isAvgexecute must run first on an instance.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.RowDelta;
import com.gartetia.gp.pub.RowTableMeta;
import com.gartetia.gp.pub.ServiceFacade;
import com.gartetia.gp.util.StringTools;
import com.gartetia.gp.util.XMLTools;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class GKSingleAutoCreateBill {

	private DataSource ds = null;

	private GKAutoCreateBillPatchI autoCreatePatch = null;

	/**
	 * Each field listed here is set to "*" on every new row before saving.
	 */
	private String[] autonumFields;

	/**
	 * Paired by index with defValues, so defValues needs at least as many entries.
	 */
	private String[] defFields;

	private String[] defValues;

	/**
	 * Paired by index with copyFromFields: copyFields names the field on the new row, and
	 * copyFromFields names the source field on the balance row.
	 */
	private String[] copyFields;

	private String[] copyFromFields;

	private String[] setFields;

	private String sourceCompoName;

	private String sourceKeyField;

	private String updateMoneyField;

	private String sourceBalanceField;

	private String updateTableName;

	private String targetCompoName;

	private String avgInfo;

	private String userID;

	private String userName;

	/**
	 * Number of bills made for types other than "04", and the divisor for type "01".
	 */
	private int avgmonth;

	/**
	 * Parsed as an integer to derive the PRE_MONTH of each bill.
	 */
	private String startMonth;

	private String inputGroupID;
	private String residueType;
	private String rationMoney;
	private String avgType;

	/**
	 * Maps a balance ID to its ORG_MONEY, filled from the request's "Delta" attribute for type
	 * "04".
	 */
	private HashMap orgMoneyMap = new HashMap();

	/**
	 * Maps a balance ID to its INCOME, filled from "IcmCtlOutDelta" for types "01" and "02". An
	 * INCOME of "-2" leaves the source amount unchanged.
	 */
	private HashMap incomeMap = new HashMap();

	private final static Logger logger = Logger.getLogger(GKBatchAutoCreateBill.class);

	/**
	 * The list is read by position: index 17 is skipped and index 21 must exist. The returned text
	 * lists the created bill IDs after a fixed prefix, separated by commas.
	 */
	public String isAvgexecute(HttpServletRequest request, HttpServletResponse response, GKAutoCreateBillPatchI autoCreatePatch, TableData regTable, List lst, int avgmonth) throws BusinessException {
		this.autoCreatePatch = autoCreatePatch;
		this.avgmonth = avgmonth;
		this.sourceKeyField = (String) lst.get(0);
		this.setFields = (String[]) lst.get(1);
		this.defFields = (String[]) lst.get(2);
		this.defValues = (String[]) lst.get(3);
		this.copyFields = (String[]) lst.get(4);
		this.copyFromFields = (String[]) lst.get(5);
		this.autonumFields = (String[]) lst.get(6);
		this.targetCompoName = (String) lst.get(7);
		this.sourceCompoName = (String) lst.get(8);
		this.updateTableName = (String) lst.get(9);
		this.updateMoneyField = (String) lst.get(10);
		this.sourceBalanceField = (String) lst.get(11);
		this.avgInfo = (String) lst.get(12);
		this.userID = (String) lst.get(13);
		this.userName = (String) lst.get(14);
		this.ds = (DataSource) lst.get(15);
		this.startMonth = (String) lst.get(16);
		this.residueType = (String) lst.get(18);
		this.rationMoney = (String) lst.get(19);
		this.avgType = (String) lst.get(20);
		this.inputGroupID = (String) lst.get(21);

		String errorMessage = "";

		Delta incomeDelta = null;

		// 支付规则佈款的平均分摊
		if (avgType.equals("04")) {
			// processSingleRow later looks up this map by sourceKeyValue, so the submitted rows
			// must include the one for this balance.
			String strDelta = (String) request.getAttribute("Delta");
			Delta updateDelta = new Delta(strDelta);
			for (Iterator iterator = updateDelta.iterator(); iterator.hasNext();) {
				TableData singleRow = (TableData) iterator.next();
				String tempID = singleRow.getFieldValue("BI_BALANCE_ID");
				String tempIncome = singleRow.getFieldValue("ORG_MONEY");
				orgMoneyMap.put(tempID, tempIncome);
			}
		}

		// The accumulated income collected here later acts as an upper bound on the amount to be
		// divided.
		if (avgType.equals("01") || avgType.equals("02")) {
			// 取出累计收入资料
			String strDelta = (String) request.getAttribute("IcmCtlOutDelta");
			Delta updateDelta = new Delta(strDelta);
			for (Iterator iterator = updateDelta.iterator(); iterator.hasNext();) {
				TableData singleRow = (TableData) iterator.next();
				String tempID = singleRow.getFieldValue("BI_BALANCE_ID");
				String tempIncome = singleRow.getFieldValue("INCOME");
				incomeMap.put(tempID, tempIncome);
			}
		}

		// 单笔处理
		String sourceKeyValue = regTable.getFieldValue(sourceKeyField);
		// 处理佈款报告
		if (avgType.equals("04")) {
			String operationtype = (String) request.getAttribute("OPERATION_TYPE_CODE");
			String year = regTable.getFieldValue("ND");
			// Selects pay-rule detail rows for the balance's company, the request's operation type
			// and the row's ND year. Each row later yields one bill with its PERCENT share.
			String paySql = "select D.* from MA_CP_AM_PAY_RULE M,MA_CP_AM_PAY_RULE_DETAIL D WHERE M.IID=D.IID";
			paySql = paySql + " AND CO_CODE=(SELECT CO_CODE FROM BI_BALANCE WHERE BI_BALANCE_ID=?)";
			paySql = paySql + " AND OPERATION_TYPE_CODE=? AND M.ND=?";
			incomeDelta = DBHelper.queryToDelta(this.ds, paySql, new String[] { sourceKeyValue, operationtype, year });
			if (incomeDelta.isEmpty()) {
				throw new BusinessException("指标" + sourceKeyValue + "对应的单位没有设置拨款规则！");
			}
		}
		// The patch returns an empty string when the row passes; any other text is thrown as the
		// error.
		String valid = autoCreatePatch.checkFieldData(ds, regTable, sourceKeyValue, setFields, request);
		if (!valid.equalsIgnoreCase("")) {
			throw new BusinessException(valid);
		}
		// 处理成功情况
		errorMessage = errorMessage + "指标余额ID " + sourceKeyValue + "  生成拨款申请单:";
		// A comma goes before each ID except the first, because only the bare prefix ends with a
		// colon. With avgmonth 3 the text ends ":ID1,ID2,ID3" and a newline. Every type "04" bill
		// passes avgNO 1.
		if (avgType.equals("04")) {
			for (Iterator iterator = incomeDelta.iterator(); iterator.hasNext();) {
				String onceResult = "";
				TableData paymentRow = (TableData) iterator.next();
				if (!errorMessage.endsWith(":")) {
					errorMessage = errorMessage + ",";
				}
				onceResult = processSingleRow(regTable, 1, sourceKeyValue, paymentRow, request);
				errorMessage = errorMessage + onceResult;
			}
		} else {
			// If avgmonth is zero or negative, no bill is made and only the prefix and the newline
			// are returned.
			for (int i = 1; i <= avgmonth; i++) {
				String onceResult = "";
				if (!errorMessage.endsWith(":")) {
					errorMessage = errorMessage + ",";
				}
				onceResult = processSingleRow(regTable, i, sourceKeyValue, null, request);
				errorMessage = errorMessage + onceResult;
			}

		}
		errorMessage = errorMessage + "\n";
		return errorMessage;
	}

	/**
	 * Builds and saves one bill and returns its ID. avgNO is the bill's 1-based position, used for
	 * the month and the last-month residue; paymentRow is read only for type "04".
	 */
	private String processSingleRow(TableData regTable, int avgNO, String sourceKeyValue, TableData paymentRow, HttpServletRequest request) throws BusinessException {
		TableData newTable = new TableData();
		StringBuffer apNo = new StringBuffer();
		int monthint = Integer.parseInt(startMonth);

		for (int i = 0; i < defFields.length; i++) {
			newTable.setField(defFields[i], defValues[i]);
		}
		for (int i = 0; i < copyFields.length; i++) {
			// 拨款申请单的申请金额字段
			if (copyFields[i].equalsIgnoreCase("ORG_MONEY") || copyFields[i].equalsIgnoreCase("CUR_MONEY")) {
				String newMoneyStr = "";
				String moneyStr = "";

				if (avgType.equals("04")) {
					moneyStr = orgMoneyMap.get(sourceKeyValue).toString();
				} else if (avgType.equals("01") || avgType.equals("02")) {
					String incomeMoney = incomeMap.get(sourceKeyValue).toString();
					// The income replaces the source amount only when it is not "-2" and is
					// smaller, with both compared after removing commas. For example, income 80
					// against 100 gives 80.
					if (!incomeMoney.equalsIgnoreCase("-2") && (Double.parseDouble(StringTools.replaceAll(incomeMoney, ",", "")) < Double.parseDouble(StringTools.replaceAll(regTable.getField(copyFromFields[i]).toString(), ",", "")))) {
						moneyStr = incomeMoney;
						// 新增产生的拨款申请单金额为累计收入
						newTable.setField(copyFromFields[i], moneyStr);
						// Writing back to regTable means later bills in the same run, and the
						// balance update, see 80 instead of 100.
						regTable.setField(copyFromFields[i], moneyStr);
					} else {
						moneyStr = regTable.getField(copyFromFields[i]).toString();
					}
				} else {
					moneyStr = regTable.getField(copyFromFields[i]).toString();
				}

				// Thousands separators are removed because BigDecimal rejects them.
				moneyStr = StringTools.replaceAll(moneyStr, ",", "");
				BigDecimal tempMoney = new BigDecimal(moneyStr);
				BigDecimal tempProcess = new BigDecimal("0");

				if (avgType.equals("04")) {
					String percent = paymentRow.getFieldValue("PERCENT");
					String newMoney = getAvgMoney(avgInfo, moneyStr, avgType, avgmonth, percent);
					tempProcess = new BigDecimal(newMoney);
				} else {
					String newMoney = getAvgMoney(avgInfo, moneyStr, avgType, avgmonth, "");
					tempProcess = new BigDecimal(newMoney);
				}

				// 按月份均分的处理方式，余数累加在最后一个月中
				if ((avgNO == avgmonth) && avgType.equalsIgnoreCase("01")) {
					// For type "01" the last bill takes the total minus the other bills, so the
					// sum matches. For example, 100 over 3 months gives 33.33, 33.33 and 100 - 2 ×
					// 33.33 = 33.34; with whole-number rounding it gives 33, 33 and 34.
					BigDecimal tempResidue = new BigDecimal(avgmonth);
					tempResidue = tempResidue.subtract(new BigDecimal("1"));
					tempResidue = tempResidue.multiply(tempProcess);
					tempResidue = tempMoney.subtract(tempResidue);
					newTable.setField(copyFields[i], tempResidue);
				} else {
					newTable.setField(copyFields[i], tempProcess);
				}
			} else {
				newTable.setField(copyFields[i], regTable.getField(copyFromFields[i]));
			}
		}

		// 自定义处理
		if (avgType.equals("04")) {
			autoCreatePatch.setFieldData(ds, regTable, newTable, setFields, request, paymentRow);
		} else {
			autoCreatePatch.setFieldData(ds, regTable, newTable, setFields, request);
		}

		// 取输入备注和缺省备注，缺省备注标注了系统批量处理的信息
		String inputRemark = (String) newTable.getField("REMARK");
		String defaultRemark = (String) regTable.getField("REMARK");

		// The balance row's REMARK is used only when the new row still has none after the patch
		// ran.
		if (inputRemark == null || "".equals(inputRemark)) {
			if (defaultRemark != null && !"".equals(defaultRemark)) {
				newTable.setField("REMARK", defaultRemark);
			}
		}

		// Months count on from startMonth: a start of 3 gives 3, 4 and 5 for avgNO 1 to 3.
		newTable.setField("PRE_MONTH", String.valueOf(monthint + avgNO - 1));
		for (int i = 0; i < autonumFields.length; i++) {
			newTable.setField(autonumFields[i], "*");
		}

		newTable.setField("INPUT_GROUP_ID", inputGroupID);
		newTable.setField("INPUTOR_NAME", userName);

		org.w3c.dom.Document domdoc = null;
		domdoc = XMLTools.stringToDocument(newTable.toString());
		TableData tempF = new TableData(domdoc.getDocumentElement());
		RowDelta rd = new RowDelta("insert", targetCompoName, tempF);
		((RowTableMeta) rd.getTableMetas().get(0)).noAutoNumFields = "INPUT_GROUP_ID";
		// get service facade
		ServiceFacade serviceFacade = (ServiceFacade) ApplusContext.getBean("serviceFacade");
		// The save reply is XML text, from which the new bill's AM_APPLY_ID is read.
		String ret = serviceFacade.save(rd.toString(), "false", request);
		String retID = getApplyIdFromReturn(ret);
		apNo.append(retID);

		// 更新指标余额
		if (getGkOptionValue.getDecBalFlag(sourceCompoName.substring(0, 2)).equalsIgnoreCase("0")) {
			// 普通方式更新指标余额
			autoCreatePatch.updateBalance(ds, updateTableName, updateMoneyField, sourceBalanceField, sourceKeyField, sourceKeyValue, regTable, newTable, request);
		}
		return apNo.toString();
	}

	/**
	 * Returns one bill's amount as text, by type. "01" divides by intAvgMonth, and "02" divides by
	 * the months left in the year, counting the current one. "03" ignores the amount and returns
	 * rationMoney. "04" takes percent of the amount: 1000.00 at 30 gives 30000.00 / 100 = 300.00,
	 * keeping the product's two decimals.
	 */
	private String getAvgMoney(String avgInfo, String moneyStr, String strAvgFlg, int intAvgMonth, String percent) {

		String sNewMoney = "";
		// Calendar months start at 0, hence the +1. In October this gives 10, so type "02" divides
		// by 12 - 10 + 1 = 3.
		int iCurrentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
		// 按指定月份均分'01'
		if (strAvgFlg.equalsIgnoreCase("01")) {
			// Keeps two decimals, half up: 100 / 3 = 33.33. An intAvgMonth of 0 makes BigDecimal
			// throw ArithmeticException.
			sNewMoney = new BigDecimal(moneyStr).divide(new BigDecimal(intAvgMonth), 2, BigDecimal.ROUND_HALF_UP).toString();
			logger.debug("'01', '按指定月份均分' sNewMoney= " + sNewMoney);
		} else if (strAvgFlg.equalsIgnoreCase("03")) {
			// 输入定额分配03
			sNewMoney = rationMoney;
			logger.debug("'03', '输入定额分配' sNewMoney= " + sNewMoney);
		} else if (strAvgFlg.equalsIgnoreCase("02")) {
			sNewMoney = new BigDecimal(moneyStr).divide(new BigDecimal(12 - iCurrentMonth + 1), 2, BigDecimal.ROUND_HALF_UP).toString();

			logger.debug("'02', '按剩下月平均数分配到指定月' sNewMoney= " + sNewMoney);
		} else if (strAvgFlg.equalsIgnoreCase("04")) {
			// 按拨款规则的比例分配
			sNewMoney = new BigDecimal(moneyStr).multiply(new BigDecimal(percent)).divide(new BigDecimal(100), BigDecimal.ROUND_HALF_UP).toString();
		}

		// 取整数，则保留整数
		if (residueType.equalsIgnoreCase("01")) {
			// intValue drops the fraction without rounding, so 33.67 becomes 33.
			sNewMoney = String.valueOf(new BigDecimal(sNewMoney).intValue());
		}

		return sNewMoney;
	}

	/**
	 * Wrapping the reply in one root element lets several top-level elements parse as a single
	 * document. The text of the first AM_APPLY_ID element is returned.
	 */
	private String getApplyIdFromReturn(String retStr) {
		org.w3c.dom.Document doc = XMLTools.stringToDocument("<web-app>" + retStr + "</web-app>");
		NodeList fl = doc.getElementsByTagName("AM_APPLY_ID");
		return fl.item(0).getFirstChild().getNodeValue();
	}
}
