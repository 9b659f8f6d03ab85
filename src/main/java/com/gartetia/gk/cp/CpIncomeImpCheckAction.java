/*
 * Checks, for each imported income record chosen on the page, whether indicator balances cover its
 * amount, and reports the outcome. execute reads the BillInfo elements of the request's XML and
 * loads each record from CP_INCOME_IMP by IMP_RECORD_ID. It builds a filter on V_BI_DBI_BALANCE
 * with getDecEleQueryCondi, which uses the element codes from getDecEleCodes. Each record falls
 * into one of three groups: covered, no positive balance, or balance too low. The groups and a
 * message go into resultstring through wrapResultStr, and the year ND read from the session at the
 * start is used by both helpers.
 */
package com.gartetia.gk.cp;

import com.gartetia.gk.config.BillElementBean;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.LangResource;
import com.gartetia.gp.pub.SessionUtils;
import com.gartetia.gp.util.XMLTools;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CpIncomeImpCheckAction extends ServletAction {
	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = 1L;

	/** 日志 **/
	private static final Logger logger = Logger
			.getLogger(CpIncomeImpCheckAction.class);

	/** 数据源 **/
	private DataSource ds = null;
	private String ND = "";

	/** 构造方法 **/
	public CpIncomeImpCheckAction() {

	}

	/** 构造方法 **/
	public CpIncomeImpCheckAction(DataSource ds) {
		// Every query in execute runs against ds, which only this constructor sets.
		this.ds = ds;
	}
	
	/** 分隔符 **/
	private String separator = "~!@#$";

	/**
	 * 处理方法。
	 * 
	 * @return String 字符串
	 */
	public String execute(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {
		// ND is stored in a field first because getDecEleQueryCondi and the balance queries read
		// it.
		ND = (String) SessionUtils.getAttribute(request, "svNd");
		String strXML = (String) request.getAttribute("data");
		Document doc = XMLTools.stringToDocument(strXML);

		NodeList snChildNodes;// BillInfo节点
		try {
			// 创建billInfo路径下List
			snChildNodes = XPathAPI.selectNodeList(doc.getDocumentElement(),
					"BillInfo");
		} catch (TransformerException e) {
			logger.error(new StringBuffer(
					"execute(Node) - Error ocurred XPathAPI.selectNodeList,node is BillInfo,XMLData is")
					.append((String) request.getAttribute("data")));
			throw new RuntimeException(e);
		}
		HashMap billRow = new HashMap();

		// 返回指标余额足 billId
		StringBuffer availableBillId = new StringBuffer();

		// 无指标余额 billId
		StringBuffer unavailableBillId = new StringBuffer();

		// 返回指标余额不足 billId
		StringBuffer unavailableBillId2 = new StringBuffer();

		// 无指标余额
		int countUnavailableBillId = 0;

		// 返回指标余额不足
		int countUnavailableBillId2 = 0;

		// 返回指标余额足
		int countAvailableBillId = 0;

		// 无指标余额提示信息
		StringBuffer unavailableBillId2Msg = new StringBuffer();

		// 余额不足提示信息
		StringBuffer unavailableBillId2Msg2 = new StringBuffer();

		// 提示处理响应信息
		StringBuffer infoMsg = new StringBuffer();

		String msg = "";
		String msg2 = "";
		try {
			// 循环每条凭证(单据基本信息)
			for (int i = 0; i < snChildNodes.getLength(); i++) {
				Element deply = (Element) snChildNodes.item(i);
				// billId is the IMP_RECORD_ID that the import assigned to the record.
				String billId = deply.getAttribute("billId");

				String IMP_MONEY1 = "";
				String IMP_MONEY2 = "";

				// 查询导入记录
				billRow = (HashMap) DBHelper
						.queryOneRow(
								ds,
								"SELECT * FROM CP_INCOME_IMP R WHERE R.IMP_RECORD_ID = ?",
								new String[] { billId });

				// Both amounts go through toString and BigDecimal, so a non-numeric value throws
				// and ends the whole check through the catch below; the sum is exact, e.g. 100.50
				// and 20 give 120.50.
				IMP_MONEY1 = billRow.get("IMP_MONEY1").toString();

				IMP_MONEY2 = billRow.get("IMP_MONEY2").toString();

				// 转换成数字
				BigDecimal b1 = new BigDecimal(IMP_MONEY1);
				BigDecimal b2 = new BigDecimal(IMP_MONEY2);

				// 总金额
				String sumMoney = b1.add(b2).toString();
				// p1 is the SQL filter on the element columns and p2 the readable description used
				// in messages.
				String[] params = getDecEleQueryCondi(billRow);
				String p1 = params[0];
				String p2 = params[1];

				// 查询满足条件且余额足够的指标
				Map iBalanceRow = DBHelper
						.queryOneRow(
								ds,
								new StringBuffer(
										"SELECT BI_BALANCE_ID,IDCOUNT,BALANCE FROM (SELECT MAX(BI_BALANCE_ID) BI_BALANCE_ID, COUNT(BI_BALANCE_ID) IDCOUNT,SUM(BALANCE) BALANCE FROM V_BI_DBI_BALANCE BAL WHERE ND=?")
										.append(" AND ")
										.append(p1)
										.append(") WHERE BALANCE-")
										.append(sumMoney).append(">=0")
										.toString(),
								new String[] { ND });

				// 判断是否找到余额足够的指标
				if (iBalanceRow != null
						&& (String) iBalanceRow.get("IDCOUNT") != null
						&& Integer.parseInt((String) iBalanceRow.get("IDCOUNT")) != 0) {
					// The inner query sums the balances of all matching indicators, and the outer
					// filter keeps that row only when the sum minus sumMoney is at least 0.
					// IDCOUNT is therefore non-zero only when the matching indicators together
					// cover the amount; balances 300 and 500 against 600 give IDCOUNT 2.
					String idCount = (String) iBalanceRow.get("IDCOUNT");
					// With one matching indicator, MAX(BI_BALANCE_ID) is that indicator, and the
					// entry is billId;balanceId.
					if (Integer.parseInt(idCount) == 1) {
						countAvailableBillId++;
						if (availableBillId.length() > 0) {
							availableBillId.append(",");
						}
						String balanceId = (String) iBalanceRow
								.get("BI_BALANCE_ID");
						availableBillId.append(billId + ";" + balanceId);
					} else if (Integer.parseInt(idCount) > 1) {

						// With several indicators, all those with a positive balance are listed in
						// ascending balance order and joined with @, giving an entry such as
						// billId;id1@id2.
						String sql = new StringBuffer(
								"SELECT BI_BALANCE_ID FROM V_BI_DBI_BALANCE WHERE ")
								.append(p1).append(" AND ND=?")
								.append(" AND BALANCE>0 ORDER BY BALANCE ASC")
								.toString();
						Object[] ids = DBHelper.queryOneColumn(ds, sql, new String[] { ND });
						StringBuffer id = new StringBuffer();
						for (int i3 = 0; i3 < ids.length; i3++) {
							if (id.toString().length() > 0) {
								id.append("@");
							}
							id.append(ids[i3]);
						}
						countAvailableBillId++;
						if (availableBillId.length() > 0) {
							availableBillId.append(",");
						}
						availableBillId.append(billId + ";" + id.toString());
					}
				} else {
					// 判断是否有指标是否有余额
					BigDecimal rCount = (BigDecimal) DBHelper.queryOneValue(ds,
							new StringBuffer("SELECT COUNT(BI_BALANCE_ID) IDCOUNT FROM V_BI_DBI_BALANCE BAL WHERE ND=? AND ")
									.append(p1).append(" AND BALANCE>0").toString(), new String[]{ND});
					// No positive balance under the filter puts the bill in the no-indicator
					// group. Otherwise positive balances exist but sum below the amount, e.g. 300
					// against 600, and the bill is marked as short.
					if (rCount.intValue() == 0) {

						// 没有找到要核销的指标
						countUnavailableBillId++;
						if (unavailableBillId.length() > 0) {
							unavailableBillId.append(",");
						}
						unavailableBillId.append(billId);
						unavailableBillId2Msg.append(p2
								+ "的单据没有找到要核销的指标" + "\n");
					} else {
						// 余额不足提示
						countUnavailableBillId2++;
						if (unavailableBillId2.length() > 0) {
							unavailableBillId2.append(",");
						}
						unavailableBillId2.append(billId);
						unavailableBillId2Msg2.append(p2 + "的单据要核销的指标余额不足"
								+ "\n");
					}
				}
			}
			// 有余额不足的记录且没有可核销的记录
			if (countUnavailableBillId2 > 0 && countAvailableBillId == 0) {
				// Reached only when some bills are short and none is covered; both message lists
				// are appended.
				msg2 += "\n 所选页面记录都没有找到要核销的指标。";
				msg2 += unavailableBillId2Msg.toString();
				msg2 += unavailableBillId2Msg2.toString();
			}
			// 如果有无余额和余额不足
			else if (countUnavailableBillId2 > 0 || countUnavailableBillId > 0) {
				// This branch also handles bills that lack any indicator when none are short.
				msg += " 所选页面记录存在无法核销指标的行，这些行将不被生成单据。\n";
				if (countUnavailableBillId > 0) {
					msg += unavailableBillId2Msg.toString();
				}
				if (countUnavailableBillId2 > 0) {
					msg += unavailableBillId2Msg2.toString();
				}
			} else {
				msg = "检查通过！";
			}
			infoMsg.append(msg + msg2);
			// 提示信息后接分隔符，再用|分隔余额不足、可核销、无指标三组单据ID
			resultstring = wrapResultStr("true", infoMsg.toString() + separator
					+ unavailableBillId2.toString() + "|"
					+ availableBillId.toString() + "|"
					+ unavailableBillId.toString());

		} catch (Exception e) {
			// Any exception in the loop, such as a failed amount parse, is logged and rethrown as
			// BusinessException prefixed with whatever message was built so far.
			logger.error(("" + infoMsg.toString() + e.getMessage()));
			throw new BusinessException(("" + infoMsg.toString() + e
					.getMessage()));
		}
		// The check outcome goes back through resultstring; when no exception occurs the return
		// value is always "success".
		return "success";
	}

	/**
	 * Desc 根据单据中核销档案元素的值组成指标查询条件和提示信息。
	 * 
	 * @param billRow 导入记录
	 * @return 查询条件串和提示信息
	 */
	@SuppressWarnings("unchecked")
	private String[] getDecEleQueryCondi(HashMap billRow) {
		
		// Builds p1 by joining one clause per element code with AND. A non-blank value is cut to
		// the code's level length when one is configured, so value 1001 with length 2 gives
		// CODE='10'. A blank or missing value gives (CODE='' OR CODE IS NULL). p2 collects the
		// language label and cut value of each non-blank element.
		String p1

		, p2;
		
		StringBuffer conditonBuffer = new StringBuffer();
		StringBuffer msg = new StringBuffer();
		// 单据类型
		String billType = "12";
		String[] eleCond = getDecEleCodes(billType, ND);
		String curDecEleCode = "";
		String curDecEleValue = "";
		//当前层级控制档案的长度
		String curLevelLength = "";
		Map ctrlFieldToLen = BillElementBean.getLevelCtrlFieldToLen("003", ND);

		// 如果档案元素不为空
		if (eleCond != null && eleCond.length > 0) {
			boolean bFlag = false;
			for (int i = 0; i < eleCond.length; i++) {
				curDecEleCode = eleCond[i];
				curDecEleValue = (String) billRow.get(curDecEleCode);
				curLevelLength = (String) ctrlFieldToLen.get(curDecEleCode);
				if (bFlag == false) {
					bFlag = true;
				} else {
					conditonBuffer.append(" AND ");
				}

				// 有层级控制长度时按该长度截取值
				if (curDecEleValue != null
						&& !curDecEleValue.trim().equals("")) {

					conditonBuffer.append(" " + curDecEleCode);
					int value = 0, curType = 0;
					String s = "";
					if (curLevelLength != null) {
						value = curDecEleValue.length();
						// curLevelLength must be an integer string, or Integer.parseInt throws.
						curType = Integer.parseInt(curLevelLength);
						if (value > curType) {
							value = curType;
						}
						s = curDecEleValue.substring(0, value);
					} else {
						s = curDecEleValue;
					}

					// Single quotes are doubled because the value is embedded in the SQL text
					// rather than bound as a parameter.
					conditonBuffer.append("='" + s.replace("'", "''") + "'");

					msg.append(" "
							+ LangResource.getInstance().getLang(curDecEleCode)
							+ "为" + s);
				} else {
					// 值为空时匹配空值
					conditonBuffer.append(" (" + curDecEleCode + "='' OR "
							+ curDecEleCode + " IS NULL )");
				}

			}
		}
		p1 = conditonBuffer.toString();
		p2 = msg.toString();
		return new String[] { p1, p2 };
	}

	/**
	 * Desc 查询需要核销的档案元素编码
	 * 
	 * @param billType 单据类型
	 * @param nd 年度 
	 * @return String[] 返回档案元素编码数组
	 */
	@SuppressWarnings("unchecked")
	private String[] getDecEleCodes(String billType, String nd)
			throws RuntimeException {
		// Selects the element codes with DEC_FLAG='1' for the bill type and year; their order is
		// the order the query returns.
		String sql = new StringBuffer(
				"select ELEMENT_CODE from MA_CP_DEC_ELEMENT a where a.BILL_TYPE_CODE=?")
				.append(" and a.ND=?").append(
						" and a.DEC_FLAG='1' ").toString();

		Connection conn = DAOFactory.getInstance().getConnection();
		String[] fieldNamesTmp = null;
		Object[] oFieldNames = null;
		try {
			oFieldNames = DBHelper.queryOneColumn(conn, sql, new String[] { billType, nd });
		} finally {
			// The connection is closed even when the query throws.
			DBHelper.closeConnection(conn);
		}
		if (null != oFieldNames) {// 结果不为null时转换为字符串数组，否则返回空数组
			fieldNamesTmp = new String[oFieldNames.length];
			for (int i = 0, cnt = oFieldNames.length; i < cnt; i++) {
				fieldNamesTmp[i] = (String) oFieldNames[i];
			}
		} else {
			// A null result becomes an empty array, which leaves p1 empty in getDecEleQueryCondi.
			fieldNamesTmp = new String[0];
		}
		return fieldNamesTmp;
	}
}
