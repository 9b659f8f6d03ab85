/*
 * Computes, for each unit row passed in the request, how much income is still available under an
 * income-controls-spending rule, and checks whether the requested spending goes beyond it. Rows
 * arrive as Delta XML in the request attribute sData, and each row is first checked against the
 * rule table MA_CP_INCTRLOUT_F. Income is then built from the unit's active formula items, whose
 * values are fetched from the general-ledger bean glGetData and summed, while spending is summed
 * from a pay table. Available income is income minus spending, and "-1" marks a unit with no rule.
 * Year and posting date come from the session, and results are returned as hand-built
 * delta/entity/field XML strings.
 */
package com.gartetia.gk.cp;

import com.gartetia.gk.gkinterface.IncomeCtrlPayoutInterface;
import com.gartetia.gk.pub.Pub;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.SessionUtils;
import com.gartetia.gp.util.StringTools;
import com.gartetia.pubInterface.IGL_GET_DATA;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Holds the data source used by every query and a default pay table name, both set once in the
 * constructor, so no per-request state is stored on the instance.
 */
public class CpIncomeCtrlPayout implements IncomeCtrlPayoutInterface {

	/**
	 * getIncome always uses this table, while checkValidIncomeMoney uses it only when the request
	 * gives no PayMoneyTableName parameter.
	 */
	private String payMoneyTableName = null; // 支出表名称

	private DataSource datasource = null;

	private static final Logger logger = Logger.getLogger(CpIncomeCtrlPayout.class);

	public CpIncomeCtrlPayout(DataSource ds, String _payMoneyTableName) {
		this.datasource = ds;
		this.payMoneyTableName = _payMoneyTableName;
	}

	/**
	 * 显示各单位可用的收入数（收入-支出）
	 * 
	 * @param request
	 *            请求，属性sData中存放各单位的数据
	 * @return 收入-支出，xml格式
	 * @throws BusinessException
	 */

	public String getIncome(HttpServletRequest request) throws BusinessException {
		String result = "";
		result = "<delta>\n";
		// Year, period and posting date are read from the session, so every row in one call is
		// evaluated for the same year.
		String nd = SessionUtils.getAttribute(request, "svNd");
		String fiscalPeriod = SessionUtils.getAttribute(request, "svFiscalPeriod");
		String transDate = SessionUtils.getAttribute(request, "svTransDate");
		// Each entity in sData yields exactly one INCOME_MONEY entity in the output, in the same
		// order as the input rows.
		String parames = request.getAttribute("sData").toString();
		Delta ydata = new Delta(parames);

		for (Iterator it = ydata.iterator(); it.hasNext();) {
			TableData td = (TableData) it.next();
			String coCode = td.getFieldValue("CO_CODE");
			String compoId = td.getFieldValue("COMPO_ID");
			String findKey = td.getFieldValue("FINDKEY");
			String opType = td.getFieldValue("OPERATION_TYPE_CODE");
			String fundCode = td.getFieldValue("FUND_CODE");
			String value = "";
			String s = null;
			// 该单位配置了以收定支时计算收入
			if (IsInctrloutCoCode(compoId, findKey, coCode, fundCode, opType)) {
				// 收入
				String income = getIncomeMoney(compoId, findKey, coCode, fundCode, opType, nd, transDate, fiscalPeriod);
				// 支出
				String pay = getPayMoney(findKey, fundCode, opType, coCode, nd, payMoneyTableName);
				// 收入不为-1时 可用的结存收入就是收入-支出
				if (!income.equalsIgnoreCase("-1")) {
					// Example: income "1000.0" and pay "250" give "750.0", because BigDecimal
					// keeps the larger scale.
					s = new BigDecimal(income).subtract(new BigDecimal(pay)).toString();
				}
				// 收入为-1时直接返回-1
				else {
					s = income;
				}

			} else {
				// Units without a matching rule report -1, so the caller can tell "no control"
				// apart from a zero balance.
				s = "-1";
			}
			result += "<entity>\n";
			result += "<field name=\"INCOME_MONEY\" value=\"" + s + "\" />\n";
			result += "</entity>\n";
		}
		result += "</delta>\n";

		logger.debug("可用的收入数： " + result);

		return result;
	}

	/**
	 * 作用：判断该单位是否配置了以收定支
	 */

	public boolean IsInctrloutCoCode(String compoId, String findKey, String coCode, String fundCode,
			String opType) {
		StringBuffer sqlB = new StringBuffer();
		sqlB.append("SELECT COUNT(*) ");
		sqlB.append("FROM MA_CP_INCTRLOUT_F ");
		sqlB.append("WHERE COMPO_ID =? ");
		sqlB.append("AND CO_CODE=? ");
		String[] values = null;
		// A findKey of "1" narrows the rule by operation type and "2" narrows it by fund code;
		// compoId and coCode are always bound first.
		if (findKey.equals("1")) {
			sqlB.append(" AND OPERATION_TYPE_CODE=?");
			values = new String[] { compoId, coCode, opType };
		} else if (findKey.equals("2")) {
			sqlB.append(" AND FUND_CODE=?");
			values = new String[] { compoId, coCode, fundCode };
		}

		// True when at least one rule row matches; COUNT(*) is read back as a BigDecimal.
		if (((BigDecimal) DBHelper.queryOneValue(datasource, sqlB.toString(), values)).intValue() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取此单位所用的收入公式，并从总账中按此公式获取收入数。
	 * 
	 * @param compoId
	 *            机构Id 可是多个以 ,分割
	 * @param findKey
	 *            收定支查询关键字（1表示业务类型 2：表示资金性资产）
	 * @param coCode
	 *            传入的单位代码 可是多个以 ,分割
	 * @return 收入数，多个以 ,分割
	 */
	private String getIncomeMoney(String compoId, String findKey, String coCode, String fundCode,
			String opType, String nd, String transDate, String fiscalPeriod)
			throws BusinessException {
		// coCode, compoId and the key chosen below are comma lists split in parallel, so index i
		// of each list forms one lookup.
		Vector vcoCode = StringTools.split(coCode, ',');
		List compoIds = StringTools.split(compoId, ',');
		List key = null;
		StringBuffer sql = new StringBuffer(
				"SELECT A.ACCOUNT_ID,A.F_CO_CODE, B.* FROM MA_CP_INCTRLOUT_F A, MA_CP_INCTRLOUT_F_ITEM B WHERE A.CO_CODE=? AND A.COMPO_ID=? AND ");
		if (findKey.equalsIgnoreCase("2")) {
			sql.append(" A.FUND_CODE=? ");
			key = StringTools.split(fundCode, ',');
		} else if (findKey.equalsIgnoreCase("1")) {
			sql.append(" A.OPERATION_TYPE_CODE=? ");
			key = StringTools.split(opType, ',');
		}

		sql.append("AND A.FORMULA_ID=B.FORMULA_ID AND A.IS_USED='1' AND B.IS_USED='1'");
		// Both the rule header and its items must be flagged IS_USED '1' and belong to the session
		// year.
		sql.append(" AND A.ND=B.ND AND A.ND=" + nd);

		return getIncomeFormula(vcoCode, compoIds, key, nd, transDate, fiscalPeriod, sql.toString());

	}

	private String getIncomeFormula(List vCoCode, List poId, List key, String nd, String tequaDate,
			String fiscalPeri, String sql) throws BusinessException {
		StringBuffer result = new StringBuffer();
		String s_income = "";
		// Example: coCode "A,B" with fundCode "F1" gives sizes 2 and 1, so the method throws
		// before any query runs.
		if (vCoCode.size() != key.size()) {
			throw new RuntimeException("传入的单位代码个数与资金性资或者业务类型的个数不一致！");
		}
		// 取得所收入公式
		int size = vCoCode.size();

		for (int i = 0; i < size; i++) {
			// SQL语句中的参数值
			String[] params = new String[] { (String) vCoCode.get(i), (String) poId.get(i),
					(String) key.get(i) };
			// 查到收入公式表
			Delta formulas = DBHelper.queryToDelta(sql, params);
			s_income = "-1";
			logger.info("获取以收定支公式:" + sql);
			if (formulas != null && formulas.size() > 0) {
				// 获取收入公式,总账外部接口调用
				s_income = getIncome(formulas, nd, tequaDate, fiscalPeri);
			} else {
				logger.info("没有取到以收定支公式．Delta返回值：" + formulas);
				// A unit whose rule exists but has no active formula items aborts the whole call
				// with a BusinessException.
				throw new BusinessException("没有取到以收定支公式!");
			}
			// Values are joined in unit order, for example "1200.0,300.0" for two units.
			if (i > 0) {
				result.append(",");
			}
			result.append(s_income);
		}
		logger.debug("获取收入数 "+ result.toString());
		return result.toString();
	}

	/*
	 * 从总账按收入公式得到收入
	 * formulas - 收入公式明细 transDate - 帐户日期
	 */
	private String getIncome(Delta formulas, String nd, String transDate, String fiscalPeri) throws RuntimeException {
		TableData formula;
		Delta nc_result;
		double income = 0;
		// The general-ledger bean is looked up from the application context once per formula set.
		IGL_GET_DATA glgetData = (IGL_GET_DATA) ApplusContext.getBean("glGetData");
		// 公式的内容可以有多个，要遍历
		for (Iterator it = formulas.iterator(); it.hasNext();) {
			// 获取就收入公式明细
			formula = (TableData) it.next();
			nc_result = new Delta();
			try {
				// 总账接口调用
				nc_result = glgetData.getReportData(genPara(formula, transDate));
			} catch (Exception e) {
				logger.error("以收定支程序调用总账接口出错！\n错误提示：\n" + e.toString(), e);
				throw new RuntimeException("以收定支程序调用总账接口出错！\n错误提示：\n" + e.toString());
			}
			logger.info(String.valueOf(nc_result));
			if (nc_result != null) {
				// Only the first row returned by the ledger is read for each formula item.
				TableData temp = (TableData) nc_result.iterator().next();
				// Rows not flagged Y are skipped and add nothing to the income.
				if (temp.getFieldValue("validity_flag").equalsIgnoreCase("Y")) {
					logger.info("标记为有效的公式：\n" + temp.toString());
					String strIncome = temp.getFieldValue("re_value");
					// A null or empty re_value counts as zero rather than failing the parse.
					if (strIncome == null || strIncome.equalsIgnoreCase("")) {
						strIncome = "0";
					}
					// 转化为double
					double m = Double.parseDouble(strIncome);
					// 按百分比计算
					m = m * formula.getFieldInt("PERCENT") / 100;
					if (formula.getFieldValue("OPERATOR").equalsIgnoreCase("I")) {
						income += m;
					} else {
						income -= m;
					}
				} else {
					logger.info("标记为无效的公式：\n" + temp.toString());
				}
			}
		}
		logger.debug("从帐务取出的收入数： " + String.valueOf(income));
		// String.valueOf on a double yields forms such as "750.0", which callers feed back into
		// BigDecimal.
		return String.valueOf(income);
	}

	private TableData genPara(TableData formula, String transDate) {
		// 传给总账的数据

		// HAS_POSTED 包括未过账 ‘Y’ 否则只是过账 ‘N’

		TableData args = new TableData("");
		// The keys are the ledger interface's parameter names; only the values taken from the
		// formula row vary, and the rest are fixed.
		args.setField("HAS_POSTED", formula.getFieldValue("IS_INCLUDE_NOTACC"));
		args.setField("2", formula.getFieldValue("ACCOUNT_ID"));// 会计科目
		args.setField("4", formula.getFieldValue("ACC_CODE"));// 会计科目模式
		args.setField("5", formula.getFieldValue("GETDATA_TYPE_CODE"));// 公式类型
		args.setField("6", "C");// 多辅助核算标志
		args.setField("7", "C");// 科目组合是复杂还是简单 复杂 C 简单 S
		args.setField("8", "Y");// 是否逐级汇总
		args.setField("9", "RMB");// 结算币种(引用币种目录)
		args.setField("1", formula.getFieldValue("F_CO_CODE"));// 被查询的单位代码
		args.setField("13", formula.getFieldValue("CO_CODE"));// 符合条件的单位代码
		args.setField("svDate", transDate);// 传入账务帐户日期
		// The parameter set is written both to standard output and to the debug log.
		System.out.println("传递"+args.toString());
		logger.debug("传递给总会计的参数： \n" + args.toString());
		return args;
	}

	/**
	 * 作用：获取支出金额
	 */
	private String getPayMoney(String findKey, String fundCode, String opType, String coCode,
			String nd, String payMoneyTableName) {
		StringBuffer sql = new StringBuffer(
				"SELECT NVL(SUM(CUR_MONEY),0) FROM  ");
		sql.append(payMoneyTableName);
		sql.append(" WHERE IS_VALID = 1 AND CO_CODE =?");
		sql.append(" AND ");

		// values[0] is always the unit, and values[1] is the fund code or operation type,
		// depending on findKey.
		String[] values = new String[2];
		values[0] = coCode;
		if (findKey.equalsIgnoreCase("2")) {
			sql.append(" FUND_CODE=?");
			values[1] = fundCode;
		} else if (findKey.equalsIgnoreCase("1")) {
			sql.append(" OPERATION_TYPE_CODE=?");
			values[1] = opType;
		}
		// The year is appended as a quoted literal, not as a bound parameter.
		sql.append(" AND ND='").append(nd).append("'");
		logger.debug("取得支出数： " + sql.toString());
		Object o = DBHelper.queryOneValue(datasource, sql.toString(), values);
		logger.debug("支出数金额： " + o.toString());
		return o.toString();
	}

	/**
	 * 
	 * 检查支出是否超出可用收入，超出时返回超标单位的信息，xml格式 <delta> <entity> <field
	 * name="CO_CODE_TYPE" value=""/> <field name="CO_CODE" value=""/>
	 * <field name="OPERATION_TYPE_CODE" value=""/> <field name="FUND_CODE"
	 * value=""/> </entity> </delta>
	 * 
	 */
	public String checkValidIncomeMoney(HttpServletRequest request) throws BusinessException {
		// Remembers the unit of the previous processed row, so income, pay and spending totals are
		// recomputed only when CO_CODE changes between consecutive rows.
		String tempCoCode = "";
		String incomeMoney = null;
		String payMoney = null;
		String result = "";
		// 支出累加
		String orgMoneyHj = "0";
		String orgMoney = "";
		String xml = request.getAttribute("sData").toString();
		result = "<delta>\n";
		Iterator itY = new Delta(xml).iterator();
		String nd = SessionUtils.getAttribute(request, "svNd");
		String fiscalPeriod = SessionUtils.getAttribute(request, "svFiscalPeriod");
		String transDate = SessionUtils.getAttribute(request, "svTransDate");
		String coCode = SessionUtils.getAttribute(request, "svCoCode");
		// An optional request parameter can replace the default pay table; it is checked with
		// isTableName before any SQL uses it.
		String payTable = request.getParameter("PayMoneyTableName");
		if (payTable != null && !isTableName(payTable)) {
			throw new BusinessException("支出表名称不正确：" + payTable);
		}
		// The type comes from the session unit, not the row unit, so every reported entity carries
		// the same value.
		String s_co_code_type = Pub.getCoCodeType(coCode);

		while (itY.hasNext()) {

			TableData td = (TableData) itY.next();
			String coCode1 = td.getFieldValue("CO_CODE");
			String coName = td.getFieldValue("CO_NAME");
			String compoId = td.getFieldValue("COMPO_ID");
			String findKey = td.getFieldValue("FINDKEY");
			String opType = td.getFieldValue("OPERATION_TYPE_CODE");
			String operName = td.getFieldValue("OPERATION_TYPE_NAME");
			String fundCode = td.getFieldValue("FUND_CODE");
			// 看到是否需要检测是否超出收入

			if (!IsInctrloutCoCode(compoId, findKey, coCode1, fundCode, opType)) {
				continue;
			}

			if (!tempCoCode.equalsIgnoreCase(coCode1)) {
				// 收入
				incomeMoney = getIncomeMoney(compoId, findKey, coCode1, fundCode, opType, nd, transDate,
						fiscalPeriod);
				// 支出
				payMoney = getPayMoney(findKey, fundCode, opType, coCode1, nd, payTable != null ? payTable : payMoneyTableName);
				// 获取同一单位的所有支出累加和
				for (Iterator it2 = new Delta(request.getAttribute("sData").toString()).iterator(); it2.hasNext();) {
					TableData td2 = (TableData) it2.next();

					if (td2.getFieldValue("CO_CODE").equalsIgnoreCase(coCode1)) {
						orgMoney = td2.getFieldValue("ORG_MONEY");
						orgMoneyHj = new BigDecimal(orgMoneyHj).add(new BigDecimal(orgMoney)).toString();
					}
				}

			}
			double d_orgMoneyHj = 0;
			String income = "0";
			// 收入可用时
			if (!incomeMoney.equalsIgnoreCase("-1")) {
				income = new BigDecimal(incomeMoney).subtract(new BigDecimal(payMoney)).toString();
				d_orgMoneyHj = Double.parseDouble(orgMoneyHj);
				double d_income = Double.parseDouble(income);
				// Example: income 1000.0 minus pay 900 leaves 100.0, so a request total of 150 is
				// reported as an overrun and the loop stops at this first one.
				if (d_orgMoneyHj > d_income) {
					result += "<entity>\n";
					result += "<field name=\"" + "CO_CODE_TYPE" + "\" value=\"" + s_co_code_type
							+ "\" />\n";
					result += "<field name=\"" + "CO_CODE" + "\" value=\"" + coName + "\" />\n";
					result += "<field name=\"" + "OPERATION_TYPE_CODE" + "\" value=\"" + operName
							+ "\" />\n";
					result += "<field name=\"" + "FUND_CODE" + "\" value=\"" + fundCode + "\" />\n";
					result += "</entity>\n";
					break;
				}
			}
			// 收入为-1时直接返回该收入数
			else {
				// When income is -1, that value is echoed back instead of running a comparison.
				result += "<entity>\n";
				result += "<field name=\"INCOME_MONEY\" value=\"" + incomeMoney + "\" />\n";
				result += "</entity>\n";
			}
			tempCoCode = coCode1;
			// The spending total is cleared after every row, including rows that reuse the cached
			// income.
			orgMoneyHj = "0";
		}
		result += "</delta>\n";

		return result;
	}

	/**
	 * Accepts only letters, digits, "_", "$", "#" and "."; for example "GK_PAY.T1" passes, while
	 * "T1 X" or "" fails.
	 */
	private static boolean isTableName(String name) {
		if (name.length() == 0) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#' && c != '.') {
				return false;
			}
		}
		return true;
	}
}
