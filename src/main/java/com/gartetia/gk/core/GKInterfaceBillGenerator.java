/*
 * Builds a chain of related bills from one parameter record passed in by an external interface.
 * execute saves the parameters, and init derives the year, budget target and month and picks the
 * ordered list of bill types from BILL_TYPE_GROUP. generateBills then inserts one row per type.
 * Each row is assembled from MA_CP_BILL_ELEMENT settings: it inherits from the previous bill's
 * data (upperData) or a BI_BALANCE record, then parameter and fixed fields named in that table's
 * field list are laid over it. After the loop, voucher ids are written back to apply rows and the
 * budget balance is charged with a guarded update. All per-call state lives in instance fields
 * (paraData, fixData, billSql, upperData, applyId), so one instance serves one execute call at a
 * time.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.common.Tool;
import com.gartetia.gk.dp.bl.DpBalanceHandler;
import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.Pub;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.meta.MetaManager;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.LangResource;
import com.gartetia.gp.pub.NumTool;
import com.gartetia.gp.pub.ServiceFacade;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * <p>外部接口单据生成器</p>
 * 根据外部接口传入的参数，按单据类型组依次生成各类单据。
 */
public class GKInterfaceBillGenerator implements BillGenerator {
	private static final Logger log = Logger
			.getLogger(GKInterfaceBillGenerator.class);

	/**
	 * 数据源。
	 */
	private DataSource ds = null;

	/**
	 * 参数。
	 */
	private TableData paraData = null;

	/**
	 * 生成单据的插入Sql。
	 */
	private StringBuffer billSql = new StringBuffer();

	/**
	 * 当前年度。
	 */
	private String ND = "";

	/**
	 * 单据类型对应的单据组件和数据表。
	 */
	private Map billCompoTable = new HashMap();

	/**
	 * 固定字段数据
	 */
	private TableData fixData = new TableData();

	/**
	 * 本次业务涉及到的各类单据需要取的字段的清单
	 */
	private Map fieldsMap = new HashMap();

	/**
	 * 本次业务需要自动生成的单据类型。
	 */
	private String[] billType2Generator = null;

	/**
	 * Comma-wrapped lists of the columns each target table may receive, filled by initFieldNames;
	 * a parameter or fixed field not named here is never inserted.
	 */
	private StringBuffer CP_VOUCHER_FIELDS = new StringBuffer();
	private StringBuffer CP_APPLY_FIELDS = new StringBuffer();
	private StringBuffer DP_DETAIL_FIELDS = new StringBuffer();
	private StringBuffer AM_VOUCHER_FIELDS = new StringBuffer();
	private StringBuffer AM_APPLY_FIELDS = new StringBuffer();

	/**
	 * 当前单据申请单id。
	 */
	private String applyId = "";

	/**
	 * 上一次生成单据的数据
	 */
	private TableData upperData = null;

	/**
	 * 单据类型组
	 */
	private String billTypeGroup = "";

	/**
	 * 单据流程类型
	 */
	private String billFlowType = "";

	/*===================函数======================*/
	/*-------------------接口----------------------*/
	public GKInterfaceBillGenerator(DataSource ds) {
		this.ds = ds;
	}

	/**
	 * Returns Pub.makeRetString(true, ...) around the "-->"-joined bill ids; any failure in init
	 * or generateBills leaves as a BusinessException instead of a false result.
	 */
	public String execute(TableData paraData) throws BusinessException {
		// 保存参数
		this.paraData = paraData;

		// 初始化
		init();

		// 生成单据并返回结果
		String result = "";
		return Pub.makeRetString(true, generateBills());
	}

	/**
	 * 初始化单据信息
	 * 
	 * @throws BusinessException
	 */
	private void init() throws BusinessException {
		// 清空单据信息
		upperData = null;
		// Cleared so the previous call's apply id and bill data cannot feed the first bill of this
		// call; with upperData null, genInsData starts the first bill from the parameters.
		applyId = "";

		// 单据类型组
		billTypeGroup = paraData.getFieldValue("BILL_TYPE_GROUP");

		// 单据流程类型
		billFlowType = paraData.getFieldValue("BILL_FLOW_TYPE");

		// The derived year is also written into the parameters so it reaches the ND column through
		// the field lists.
		ND = getNd();
		paraData.setField("ND", ND);

		// 取预算目标值
		String financeLevel = (String) DBHelper.queryOneValue(ds,
				"select FINA_LEVEL from MA_COMPANY where CO_CODE=? and nd=?",
				new String[] { paraData.getFieldValue("CO_CODE"), ND });
		// A missing MA_COMPANY row for this company and year, or an empty level, falls back to
		// "01".
		if (financeLevel == null || financeLevel.equals("")) {
			financeLevel = "01";
		}
		paraData.setField("BI_TARGET_CODE", financeLevel);

		// 设置月份：优先取 MONTH，否则取业务日期中的月份
		String fieldValue = paraData.getFieldValue("MONTH");
		// PROC_DATE is split on "-", so a value in the form YYYY-03-DD yields month "03"; a date
		// with no "-" gives no month part.
		String[] procDateParts = paraData.getFieldValue("PROC_DATE").split("-");
		// A non-empty MONTH parameter wins over the date; if both give nothing, the current month
		// is used without a leading zero, e.g. "3".
		String month = fieldValue.equals("") ? (procDateParts.length > 1 ? procDateParts[1] : "")
				: fieldValue;
		if (month.equals("")) {
			month = String.valueOf(new GregorianCalendar().get(Calendar.MONTH) + 1);
		}
		// The same month is stored under three names because DP_DETAIL_FIELDS lists MONTH,
		// BEGIN_MONTH and END_MONTH.
		paraData.setField("BEGIN_MONTH", month);
		paraData.setField("END_MONTH", month);
		paraData.setField("MONTH", month);

		// 生成单据类型清单
		confirmBills();

		// 初始化单据类型对应的单据组件和数据表
		initBillCompoTable();

		// 初始化字段清单。
		initFieldNames();

		// 初始化各个单据需要取的字段的清单。
		initFieldsMap();
	}

	/**
	 * 生成本次的单据
	 * 
	 * @return 各单据id，以“-->”连接
	 * @throws BusinessException
	 */
	private String generateBills() throws BusinessException {
		// 待返回的单据号
		String[] billIds = new String[this.billType2Generator.length];

		// 单据的流程类型，默认为1。
		String flowType = "1";

		// Bills are inserted strictly in billType2Generator order, because later bills read
		// applyId, upperData and DP_BALANCE_ID left by earlier ones.
		try {
			int length = this.billType2Generator.length;
			for (int i = 0; i < length; i++) {
				// 最后一张单据的流程类型以传入参数信息为准。
				if (i == (length - 1)) {
					// Only the last bill takes the caller's BILL_FLOW_TYPE; earlier bills use "1".
					// For group 006_015_018 with flow type "0", only the 018 bill gets a draft and
					// status "0".
					flowType = this.billFlowType;
				}
				String billType = this.billType2Generator[i];
				// 设置固定字段信息和其他信息。
				setFixField(billType);

				// 插入数据到各个单据表。
				billIds[i] = insertBillData(billType, flowType);

				// 记录申请单号，供后续凭证回写
				if (billType.equals("008")
						|| billType.equals("009")
						|| billType.equals("015")
						|| billType.equals("016")) {
					// Apply bills (008, 009, 015, 016) store their id so a voucher later in the
					// same group can link back to it.
					this.applyId = billIds[i];
				}
				// An 011 voucher follows an AM apply bill in groups 009_011 and 004_008_011, and
				// its id is written into that am_apply row.
				if (billType.equals("011")) {
					// 如果当前单据是支付凭证,则更新申请单信息。
					DBHelper
							.executeUpdate(this.ds,
									"update am_apply set am_voucher_id=? where am_apply_id=?",
									new String[] { billIds[i], this.applyId });
				}
				// For 018 and 020 the cp_apply row gets the voucher id; in group 006_020 no apply
				// bill precedes, so applyId is still the empty value set in init.
				if (billType.equals("018")
						|| billType.equals("020")) {
					// 如果当前单据是支付凭证,则更新申请单信息。
					DBHelper
							.executeUpdate(this.ds,
									"update cp_apply set cp_voucher_id=? where cp_apply_id=?",
									new String[] { billIds[i], this.applyId });
				}
			}// end 生成单据循环

			// 更新预算余额表相关的字段。
			processBiBalance();
		} catch (Exception e) {
			// Every failure, including a BusinessException from a helper, is logged and rethrown
			// as a new BusinessException carrying only the message.
			log.error(e.getMessage(), e);
			throw new BusinessException(e.getMessage());
		}

		// 各单据id以“-->”连接
		return Tool.array2string(billIds, "-->");

	}

	/**
	 * 获取年度
	 * 
	 * @return
	 */
	private String getNd() {
		String fieldValue = this.paraData.getFieldValue("PROC_DATE");
		String nd;
		// An empty PROC_DATE or one of at most four characters falls back to the current year;
		// otherwise the first four characters are taken, so "YYYY-MM-DD" gives "YYYY".
		if (fieldValue.equals("") || fieldValue.length() <= 4) {
			nd = String.valueOf(new GregorianCalendar().get(Calendar.YEAR));
		} else {
			nd = fieldValue.substring(0, 4);
		}
		return nd;
	}

	/**
	 * 获取并返回指定单据类型的参数配置数据记录集。
	 * 
	 * @param billType
	 * @return Delta 配置数据的delta（记录集）。
	 */
	private Delta getConfig(String billType) {
		// 004 使用 006 的配置
		if (billType.equals("004")) {
			// Bill type 004 has no element rows of its own and reads those of 006.
			billType = "006";
		}

		// 020 使用 018 的配置
		if (billType.equals("020")) {
			// Likewise 020 reads the element rows of 018.
			billType = "018";
		}

		// Only rows for the current year with IS_INCLUDE='1' are returned; each row describes one
		// element (column) of the bill.
		return DBHelper.queryToDelta(this.ds,
				"select * from MA_CP_BILL_ELEMENT where BILL_TYPE_CODE=? and ND=? and IS_INCLUDE='1'",
				new String[] { billType, this.ND });
	}

	/**
	 * 返回指定预算余额表记录
	 * 
	 * @param biBalanceId
	 *            预算余额ID
	 * @return TableData 预算余额表记录；如果不存在，则返回新的（空的）TableData实例。
	 * 
	 */
	private TableData getBiBalance(String biBalanceId) {
		Delta delta = DBHelper.queryToDelta(this.ds,
				"select * from BI_BALANCE a where a.BI_BALANCE_ID =? and a.ND=? ",
				new String[] { biBalanceId, this.ND });

		// Only the first matching row is used for the given id and year.
		if (delta.size() > 0) {
			return (TableData) delta.get(0);
		}

		// With no matching row, an empty record is returned, so every inherited element then reads
		// from an empty record.
		return new TableData();
	}

	/**
	 * 把单据数据设置为上一级单据的数据。
	 * 
	 * @param delta
	 *            单据元素Delta。
	 * @param upper
	 *            上一级数据。
	 * @return
	 * @throws BusinessException
	 */
	private TableData setDataByUpper(Delta delta, TableData upper)
			throws BusinessException {
		TableData result = new TableData();

		// Without an upper record, each element takes the parameter value stored under its own
		// ELEMENT_CODE when included, else its DEFAULT_VAL_CODE.
		if (upper == null) {
			for (Iterator iterator = delta.iterator(); iterator.hasNext();) {
				TableData elementConfig = (TableData) iterator.next();
				String elementCode = elementConfig.getFieldValue("ELEMENT_CODE");

				// 设置纳入的单据元素
				if (elementConfig.getFieldValue("IS_INCLUDE").equals("1")) {
					result.setField(elementCode, this.paraData
							.getFieldValue(elementCode));
				} else {
					result.setField(elementCode, elementConfig
							.getFieldValue("DEFAULT_VAL_CODE"));
				}
			}
		} else {
			for (Iterator iterator = delta.iterator(); iterator.hasNext();) {
				TableData elementConfig = (TableData) iterator.next();
				String elementCode = elementConfig.getFieldValue("ELEMENT_CODE");

				// 设置关联上一级单据的字段
				if (elementConfig.getFieldValue("IS_INHERIT").equals("1")) {
					result
							.setField(elementCode, upper
									.getFieldValue(elementConfig
											.getFieldValue("INHERIT_ELEMENT_CODE")));
				} else {
					result.setField(elementCode, elementConfig
							.getFieldValue("DEFAULT_VAL_CODE"));
				}
			}
		}

		return result;
	}

	/**
	 * 校验字段级次
	 * 
	 * @throws BusinessException
	 */
	private void checkFieldLevel(TableData elementConfig, TableData billData)
			throws BusinessException {
		// LEVEL_CTRL holds how many code levels the value must cover; empty or "0" turns the check
		// off for this element.
		String levelCtrl = elementConfig.getFieldValue("LEVEL_CTRL");
		if (levelCtrl.equals("") || levelCtrl.equals("0")) {
			// 无需校验
			return;
		}

		String elementCode = elementConfig.getFieldValue("ELEMENT_CODE");
		// 取字段的值
		String elementValue = billData.getFieldValue(elementCode);
		if (elementValue.equals("")) {
			// 未填写数据，不校验
			return;
		}
		// 求字段长度
		int length = elementValue.length();
		if (length == 0) {
			throw new BusinessException(elementCode + "的值不符合级次控制规则！\n");
		}

		// 取字段定义
		Delta delta = DBHelper.queryToDelta(this.ds,
				"select * from ma_cp_element_config where element_code=?",
				new String[] { elementCode });
		// A level-controlled element must have a row in ma_cp_element_config; otherwise the bill
		// is refused.
		if (delta.size() == 0) {
			throw new BusinessException("级次控制规则中" + elementCode
					+ "定义的选项不存在！\n");
		}
		// 取类别配置数据
		TableData elementConfigRef = (TableData) delta.get(0);
		// 取级次控制参数（各级代码长度以“-”分隔）
		String option = GeneralFunc.getOption(elementConfigRef
				.getFieldValue("LEVEL_ID"), this.paraData
				.getFieldValue("CO_CODE"));
		// 计算级次控制规则对应的代码总长度
		int newLen = calcLength(option + "-", levelCtrl);
		// A value at least as long as the required code length passes without touching the
		// referenced table.
		if (newLen <= length) {
			// 通过检查
			return;
		}

		// 编码长度不足时，检查是否存在以当前编码开头的更长编码。
		String sql = "select * from "// 引用的表
				+ elementConfigRef.getFieldValue("REF_TAB_NAME") + " where "
				// 用于引用的字段
				+ elementConfigRef.getFieldValue("REF_TAB_FIELD_CODE")
				+ " like ?"
				// 比当前编码更长的编码
				+ " and length(" + elementConfigRef.getFieldValue("REF_TAB_FIELD_CODE")
				+ ")>" + length;
		// A shorter value still passes if no longer code in the referenced table starts with it.
		// With required length 5, value "123" fails if "12301" exists and passes if "123" has no
		// longer codes. The table and column names are joined into the SQL text from the config
		// row.
		if (DBHelper.queryToDelta(this.ds, sql,
				new String[] { elementValue + "%" }).size() > 0) {
			throw new BusinessException(elementCode + "的值" + elementValue
					+ "不符合级次控制规则！\n");
		}
	}

	/**
	 * Sums the first num segment lengths of a "-"-terminated rule; if there are fewer segments
	 * than num, it returns the sum so far. A non-numeric num or segment makes Integer.parseInt
	 * throw.
	 */
	private int calcLength(String controlRule, String num) {
		int totalLength = 0;
		int controlRuleNum = Integer.parseInt(num);
		for (int i = 0; i < controlRuleNum; i++) {
			int pos = controlRule.indexOf("-");
			if (pos < 0) {
				return totalLength;
			}
			totalLength = totalLength
					+ Integer.parseInt(controlRule.substring(0, pos));
			controlRule = controlRule.substring(pos + 1);
		}
		return totalLength;
	}

	/**
	 * 把字段名追加到 billSql，把对应的占位符追加到 sql，并把字段值填入 values。
	 * 
	 * @param sql
	 *            (StringBuffer)用于接收values部分占位符的串。
	 * @param fields
	 *            (List)插入表的字段
	 * @param offset
	 *            大于0时，第一个字段前也加逗号。
	 * @param values
	 *            (String[])TableData中字段的值，要提供一个不小于字段个数的数组作为参数。
	 * @param prefix
	 *            (String)数据前缀。
	 * @param data
	 *            输入供构造Sql的数据TableData。
	 */
	private void constructSql(StringBuffer sql, List fields, int offset,
			String[] values, String prefix, TableData data) {
		// Column names go to billSql and placeholders to sql in the same order, and values[j] is
		// filled at the same position, so the three stay aligned for positional binding.
		int j = 0, size = fields.size();
		for (int i = 0; i < size; i++) {
			String fieldCode = (String) fields.get(i);
			// A positive offset also puts a comma before the first field, which allows appending
			// to a column list that already has entries.
			if (offset > 0 || j > 0) {
				sql.append(",");
				this.billSql.append(",");
			}
			this.billSql.append(fieldCode);

			values[j] = data.getFieldValue(fieldCode);
			// 日期型字段需要转换
			if (fieldCode.equalsIgnoreCase("CDATE")
					|| fieldCode.equalsIgnoreCase("PROC_DATE")
					|| fieldCode.equalsIgnoreCase("EFFECT_DATE")) {
				sql.append("to_date(?, 'YYYY-MM-DD')");
			} else {
				sql.append("?");
			}

			++j;
		}
	}

	/**
	 * 执行单笔单据的生成插入操作。
	 * 
	 * @param billType
	 *            需要插入的单据的billType。
	 * @return String 生成的单据id。
	 * @throws BusinessException
	 */
	private String insertBillData(String billType, String flowType)
			throws BusinessException {
		// 需要处理的单据类型。
		String[] compo = (String[]) this.billCompoTable.get(billType);

		// 初始化Sql
		this.billSql = new StringBuffer();
		// billSql is rebuilt for each bill; compo[1] is the target table and compo[0] the
		// component. Every type that confirmBills can choose has an entry in billCompoTable.
		this.billSql.append("insert into ").append(compo[1]).append("(");

		// 设置单据编号字段并取单据号。
		String billId = this.setBillNumberFields(compo[0], compo[1]);

		try {
			// 取参数数据。
			TableData billData = genInsData(billType);

			// 这两个单据类型组中后面会直接生成凭证，“是否已生成凭证”设置为1。
			if (this.billTypeGroup.equals("016_018")
					|| this.billTypeGroup.equals("006_015_018")) {
				// Overrides the "0" that setFixField puts in IS_CREATE_VOU, for the two groups
				// whose last bill is an 018 voucher.
				billData.setField("IS_CREATE_VOU", "1");
			}

			// 流程类型为0时，单据状态设置为0。
			if (flowType.equals("0")) {
				// Flow type "0" overrides the 5 or 3 status that setFixField chose.
				billData.setField("A_STATUS_CODE", "0");
			}

			// 设置数据
			String[] values = new String[billData.getFieldNames().size()];
			StringBuffer valueSql = new StringBuffer();
			constructSql(valueSql, billData.getFieldNames(), 0, values,
					billType + "_", billData);

			// 流程类型为0时，需要记录当前单据对应流程实例的id。
			if (flowType.equals("0")) {
				// PROCESS_INST_ID goes after all bound columns, and its value is appended after
				// all placeholders, so column and value order still match.
				this.billSql.append(",PROCESS_INST_ID");
			}
			this.billSql.append(") values(");
			this.billSql.append(valueSql.toString());

			if (flowType.equals("0")) {
				// A draft is created for the component, titled with the value of the component's
				// title field and owned by INPUTOR_ID; the returned draft id is written into the
				// SQL text itself rather than bound.
				ServiceFacade serviceFacade = (ServiceFacade) ApplusContext
						.getBean("serviceFacade");
				String compoName = ((String[]) this.billCompoTable
						.get(billType))[0];
				String tableName = ((String[]) this.billCompoTable
						.get(billType))[1];
				String draftId = serviceFacade.createDraft(compoName, billData
						.getFieldValue(MetaManager.getCompoMeta(compoName)
								.getTitleField()), tableName, billData
						.getFieldValue("INPUTOR_ID"));
				this.billSql.append(",").append(draftId);
			}
			this.billSql.append(")");

			// 执行单据保存。
			DBHelper.executeUpdate(this.ds, this.billSql.toString(), values);

			// 处理计划余额。
			processDpBalance(billType, billId);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new BusinessException(e.getMessage());
		}

		return billId;
	}
	
	private void processDpBalance(String billType, String billId) throws BusinessException {
		// Only DP_DETAIL bills (004, 006, 007) touch the plan balance; other types return at once.
		if (billType.equals("004")
				|| billType.equals("006")
				|| billType.equals("007")) {
			String balanceId;
			DpBalanceHandler dpBalanceH = (DpBalanceHandler) ApplusContext
					.getBean("dpBalanceDpMoneyHandler");
			try {
				// The first handler runs for all three types; the second handler differs: 004 uses
				// the AM handler and 006/007 the CP handler.
				dpBalanceH.handle(billId);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				throw new BusinessException(e.getMessage());
			}

			String dpBalanceHandler = "dpBalanceDpAmMoneyHandler";
			if (billType.equals("006")
					|| billType.equals("007")) {
				dpBalanceHandler = "dpBalanceDpCpMoneyHandler";
			}
			balanceId = "";

			DpBalanceHandler dpBalanceH2 = (DpBalanceHandler) ApplusContext
					.getBean(dpBalanceHandler);
			try {
				balanceId = dpBalanceH2.handle(billId);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				throw new BusinessException(e.getMessage());
			}
			// 从处理结果中取出“计划余额表[...]”中的计划余额id
			int pos = balanceId.indexOf("计划余额表[");
			if (pos > -1) {
				balanceId = balanceId.substring(pos + 6);
			}
			pos = balanceId.indexOf("]");
			if (pos > -1) {
				balanceId = balanceId.substring(0, pos);
			}
			// Stored in the parameters so the later bills of the group receive DP_BALANCE_ID
			// through their field lists.
			this.paraData.setField("DP_BALANCE_ID", balanceId);

			// 把计划余额id更新到当前处理的计划调整单据。
			DBHelper.executeUpdate(ds,
					"update dp_detail set dp_balance_id=? where dp_detail_id=?",
					new String[] { balanceId, billId });
		}
	}

	/**
	 * 设置不同单据类型对应的固定字段（固定的值）。
	 * @param billType
	 *            单据类型。
	 */
	private void setFixField(String billType) {
		// A new record per bill, so id and number fields set for the previous bill do not carry
		// over.
		fixData = new TableData();

		// 凭证类型
		String voucherType = paraData.getFieldValue("VOUCHER_TYPE");

		// 共用的字段值。
		// 是否已生成凭证，默认为0
		fixData.setField("IS_CREATE_VOU", "0");
		fixData.setField("PRINT_TIMES", "0");
		fixData.setField("DEAL_STATE", "0");
		fixData.setField("PM_ADJUST_CODE", "101");
		fixData.setField("IS_SUM_AM_APPLY", "0");
		fixData.setField("IS_SUM_AM_VOUCHER", "0");
		fixData.setField("IS_SUM_CP_APPLY", "0");
		fixData.setField("IS_SUM_DP", "0");
		fixData.setField("DP_IS_CARRYDOWN", "0");

		// 007 单据不做预算控制，其余单据都做预算控制。
		if (billType.equals("007")) {
			fixData.setField("IS_DEC_BI", "0");
			fixData.setField("IS_BI_CONTROL", "0");
		} else {
			fixData.setField("IS_DEC_BI", "1");
			fixData.setField("IS_BI_CONTROL", "1");
		}

		// 计划调整单据状态为5，其余单据为3。
		if (billType.equals("004")
				|| billType.equals("006")
				|| billType.equals("007")) {
			fixData.setField("A_STATUS_CODE", "5");
		} else {
			fixData.setField("A_STATUS_CODE", "3");
		}

		// 设置支付方式
		String defaultPayType = "";
		if (billType.equals("016") || billType.equals("018")
				|| billType.equals("006")
				|| billType.equals("015")
				|| billType.equals("020")
				|| billType.equals("021")
				|| billType.equals("007")) {
			// This fixed default covers the listed types; 004 and the remaining AM types fall to
			// the next branch.
			defaultPayType = "0201";
		} else {
			// 其它类型的单据，默认支付方式。
			if (billType.equals("004")) {
				defaultPayType = "01";
			} else if (voucherType.indexOf("_PRE") > -1) {
				defaultPayType = "0102";
			} else {
				defaultPayType = "0101";
			}
		}
		String payTypeCode = this.paraData.getFieldValue("PAYTYPE_CODE");
		// A non-empty PAYTYPE_CODE from the caller always replaces the default.
		if (payTypeCode.equals("")) {
			fixData.setField("PAYTYPE_CODE", defaultPayType);
		} else {
			fixData.setField("PAYTYPE_CODE", payTypeCode);
		}

		// 设置摘要
		if (this.paraData.getFieldValue("REMARK").length() == 0) {
			if (this.paraData.getFieldValue("GB_PACT_CODE").length() > 0) {
				fixData.setField("REMARK", "政府采购");
			} else {
				fixData.setField("REMARK", "工资统发");
			}
		}

		fixData.setField("IS_SUM_CP_VOUCHER", "0");
		setControlType(billType);
		fixData.setField("CP_ADJUST_CODE", "101");
		fixData.setField("AM_ADJUST_CODE", "101");

		fixData.setField("IS_VALID", "1");// 是否有效 default 1
		fixData.setField("VOU_TYPE", "1");// 凭证类型

		// MONEY is copied into the parameters, not into fixData, so ORG_MONEY and CUR_MONEY reach
		// the bill through the field lists and processBiBalance can read ORG_MONEY.
		String money = this.paraData.getFieldValue("MONEY");
		this.paraData.setField("ORG_MONEY", money);
		this.paraData.setField("CUR_MONEY", money);

		fixData.setField("IS_EFFECT", "1");// 是否生效 default 1
		fixData.setField("PM_TYPE", "1");// 调整类型 default 1

	}

	/**
	 * Types 004, 006 and 007 match no branch and get no CONTROL_TYPE; DP_DETAIL_FIELDS does not
	 * list it either.
	 */
	private void setControlType(String billType) {
		if (billType.equals("014")
				|| billType.equals("021")) {
			fixData.setField("CONTROL_TYPE", "4");
		}
		if (billType.equals("012")
				|| billType.equals("009")
				|| billType.equals("016")) {
			fixData.setField("CONTROL_TYPE", "2");
		}
		if (billType.equals("013")
				|| billType.equals("008")
				|| billType.equals("015")) {
			fixData.setField("CONTROL_TYPE", "1");
		}
		if (billType.equals("011")
				|| billType.equals("018")
				|| billType.equals("020")
				|| billType.equals("010")) {
			fixData.setField("CONTROL_TYPE", "3");
		}
	}

	/*====================内部实现的相关设置或初始化函数====================*/

	/**
	 * 初始化单据类型对应的单据组件和数据表（{组件, 数据表}）。
	 * 
	 */
	private void initBillCompoTable() {
		// Maps each bill type to {component, table}; the component drives numbering, draft
		// creation and title lookup, and the table is the insert target. 004 and 006 share
		// component DP_EDIT_XX.
		billCompoTable.put("021", new String[] { "CP_DV_NC",
				"CP_VOUCHER" });
		billCompoTable.put("020", new String[] { "CP_DV",
				"CP_VOUCHER" });
		billCompoTable.put("018", new String[] { "CP_DV",
				"CP_VOUCHER" });
		billCompoTable.put("015", new String[] { "CP_DA_1",
				"CP_APPLY" });
		billCompoTable.put("016", new String[] { "CP_DA_2",
				"CP_APPLY" });

		// 表头为DP_DETAIL的单据
		billCompoTable.put("006", new String[] { "DP_EDIT_XX",
				"DP_DETAIL" });
		billCompoTable.put("007", new String[] { "DP_NBI_EDIT",
				"DP_DETAIL" });

		billCompoTable.put("014", new String[] { "AM_PVE",
				"AM_VOUCHER" });

		billCompoTable.put("011", new String[] { "AM_PAFPV",
				"AM_VOUCHER" });

		billCompoTable.put("012", new String[] { "AM_PVM_BI",
				"AM_VOUCHER" });

		billCompoTable.put("013", new String[] { "AM_PVM_DP",
				"AM_VOUCHER" });

		billCompoTable.put("009", new String[] { "AM_BPAE",
				"AM_APPLY" });

		billCompoTable.put("004", new String[] { "DP_EDIT_XX",
				"DP_DETAIL" });

		billCompoTable.put("008", new String[] { "AM_PPAE",
				"AM_APPLY" });

		billCompoTable.put("010", new String[] { "AM_WPAE",
				"AM_APPLY" });

	}

	/**
	 * 设置单据的编号字段的值。
	 * 
	 * @param billType
	 *            单据组件名。
	 * @param tableName
	 *            数据表名。
	 * 
	 * @return String 单据号。
	 */
	private String setBillNumberFields(String billType, String tableName) {
		// billType here receives the component name (compo[0]), and each getNo call draws a number
		// from that component's rule, using ND, CO_CODE and PROC_DATE.
		NumTool tool = new NumTool();
		// 提供单据的编号生成的规则所必须的数据。
		TableData data = new TableData();
		data.setField("ND", this.ND);
		data.setField("CO_CODE", this.paraData.getFieldValue("CO_CODE"));
		data.setField("PROC_DATE", this.paraData.getFieldValue("PROC_DATE"));
		String billId = "";

		// 设置输入序号
		fixData.setField("INPUT_GROUP_ID", tool.getNo(billType,
				"INPUT_GROUP_ID", data));

		// Tables whose name contains "_VOUCHER" past position 0 (CP_VOUCHER, AM_VOUCHER) also get
		// a voucher number.
		if (tableName.indexOf("_VOUCHER") > 0) {
			// 凭证号
			fixData.setField("VOU_NO", tool.getNo(billType, "VOU_NO", data));
		}
		if (tableName.equalsIgnoreCase("CP_VOUCHER")) {
			billId = tool.getNo(billType, "CP_VOUCHER_ID", data);
			fixData.setField("CP_VOUCHER_ID", billId);
		}

		// Matches CP_DA_1 and CP_DA_2; the length check keeps substring(0, 6) from going out of
		// range.
		if (billType.length() > 5
				&& billType.substring(0, 6).equalsIgnoreCase("CP_DA_")) {
			billId = tool.getNo(billType, "CP_APPLY_ID", data);
			fixData.setField("CP_APPLY_ID", billId);
		}

		if (billType.equalsIgnoreCase("DP_EDIT_XX")) {
			billId = tool.getNo(billType, "DP_DETAIL_ID", data);
			fixData.setField("DP_DETAIL_ID", billId);
		}

		if (billType.equalsIgnoreCase("DP_NBI_EDIT")) {
			billId = tool.getNo(billType, "DP_DETAIL_ID", data);
			fixData.setField("DP_DETAIL_ID", billId);
		}

		if (billType.equalsIgnoreCase("AM_BPAE")
				|| billType.equalsIgnoreCase("AM_PPAE")
				|| billType.equalsIgnoreCase("AM_WPAE")) {
			billId = tool.getNo(billType, "AM_APPLY_ID", data);
			fixData.setField("AM_APPLY_ID", billId);
		}

		// AM_P 开头的凭证组件（AM_PPAE 除外）
		if (!billType.equalsIgnoreCase("AM_PPAE")
				&& (billType.length() >= 4)
				&& (billType.substring(0, 4).equalsIgnoreCase("AM_P"))) {
			billId = tool.getNo(billType, "AM_VOUCHER_ID", data);
			fixData.setField("AM_VOUCHER_ID", billId);
		}

		// Each component listed in billCompoTable matches one branch, so the returned id is the
		// one the bill row carries.
		return billId;
	}

	/**
	 * 确定本次要生成单据的清单。
	 * 
	 * @throws BusinessException
	 */
	private void confirmBills() throws BusinessException {
		// 验证单据类型组。
		this.billType2Generator = null;
		// A missing or empty group is refused before any matching.
		if (billTypeGroup == null || billTypeGroup.equals("")) {
			throw new BusinessException("错误的单据类型组参数。", null);
		}

		// An unmatched group is refused; each match also sets DEC_TYPE for every bill of the group.
		if (billTypeGroup.equals("021")) {
			this.billType2Generator = new String[] { "021" };
			this.paraData.setField("DEC_TYPE", "4");
		}

		if (billTypeGroup.equals("006_015")) {
			this.billType2Generator = new String[] { "006", "015" };
			this.paraData.setField("DEC_TYPE", "1");
		}

		if (billTypeGroup.equals("006_015_018")) {
			this.billType2Generator = new String[] { "006", "015", "018" };
			this.paraData.setField("DEC_TYPE", "1");
		}

		if (billTypeGroup.equals("016")) {
			this.billType2Generator = new String[] { "016" };
			this.paraData.setField("DEC_TYPE", "2");
		}

		if (billTypeGroup.equals("016_018")) {
			this.billType2Generator = new String[] { "016", "018" };
			this.paraData.setField("DEC_TYPE", "2");
		}

		if (billTypeGroup.equals("006_020")) {
			this.billType2Generator = new String[] { "006", "020" };
			this.paraData.setField("DEC_TYPE", "1");
		}

		if (billTypeGroup.equals("007_015")) {
			this.billType2Generator = new String[] { "007", "015" };
			this.paraData.setField("DEC_TYPE", "1");
		}

		// 凭证类型以AM开头时的单据类型组。
		if (paraData.getFieldValue("VOUCHER_TYPE").substring(0, 2)
				.equalsIgnoreCase("AM")) {

			// Groups in this block are accepted only when VOUCHER_TYPE starts with "AM" in any
			// case; VOUCHER_TYPE must have at least two characters, or substring throws.
			if (this.billTypeGroup.equals("010")) {
				this.billType2Generator = new String[] { "010" };
				this.paraData.setField("DEC_TYPE", "3");
			}

			if (this.billTypeGroup.equals("009")) {
				this.billType2Generator = new String[] { "009" };
				this.paraData.setField("DEC_TYPE", "3");
			}

			if (this.billTypeGroup.equals("014")) {
				this.billType2Generator = new String[] { "014" };
				this.paraData.setField("DEC_TYPE", "4");
			}

			if (this.billTypeGroup.equals("012")) {
				this.billType2Generator = new String[] { "012" };
				this.paraData.setField("DEC_TYPE", "2");
			}

			if (this.billTypeGroup.equals("009_011")) {
				this.billType2Generator = new String[] { "009", "011" };
				this.paraData.setField("DEC_TYPE", "2");
			}

			if (this.billTypeGroup.equals("004_013")) {
				this.billType2Generator = new String[] { "004", "013" };
				this.paraData.setField("DEC_TYPE", "1");
			}

			if (this.billTypeGroup.equals("004_008_011")) {
				this.billType2Generator = new String[] { "004", "008", "011" };
				this.paraData.setField("DEC_TYPE", "1");
			}

			if (this.billTypeGroup.equals("011")) {
				// Uses the group string itself, which is "011".
				this.billType2Generator = new String[] { this.billTypeGroup };
				this.paraData.setField("DEC_TYPE", "3");
			}
		}
		// A group that matched none of the branches above is refused.
		if (this.billType2Generator == null) {
			throw new BusinessException("错误的单据类型组参数。", null);
		}

	}

	/**
	 * 初始化可能的字段清单。
	 */
	private void initFieldNames() {
		// 各类单据可从参数中取值的字段，前后都带逗号，便于按“,字段,”查找。
		this.CP_VOUCHER_FIELDS
				.append(",BI_TARGET_CODE,CREATE_TYPE,INPUTOR_ID,CDATE,PROC_DATE,");
		this.CP_VOUCHER_FIELDS
				.append("CO_CODE,B_ACC_CODE,OUTLAY_CODE,BI_BALANCE_ID,");
		this.CP_VOUCHER_FIELDS
				.append("PAY_CODE,PAY_ACCCODE,PAY_ACCNAME,PAY_BANKACCCODE,");
		this.CP_VOUCHER_FIELDS
				.append("PAY_BANKNODECODE,PAY_BANKNODENAME,PAY_BANKNO,");
		this.CP_VOUCHER_FIELDS
				.append("RECE_CODE,RECE_ACCCODE,RECE_ACCNAME,RECE_BANKACCCODE,");
		this.CP_VOUCHER_FIELDS
				.append("RECE_BANKNODECODE,RECE_BANKNODENAME,RECE_BANKNO,");
		this.CP_VOUCHER_FIELDS.append("GB_PACT_CODE,CMN_PACT_CODE,DEC_TYPE,");
		this.CP_VOUCHER_FIELDS
				.append("IS_SUM_CP_VOUCHER,CONTROL_TYPE,CP_ADJUST_CODE,PAYTYPE_CODE,");
		this.CP_VOUCHER_FIELDS
				.append("REMARK,IS_VALID,VOU_TYPE,PRINT_TIMES,DEAL_STATE,ND,");
		this.CP_VOUCHER_FIELDS
				.append("INPUT_GROUP_ID,VOU_NO,CP_APPLY_ID,CP_VOUCHER_ID,DP_BALANCE_ID,");
		// The same column list is used for 018, 020 and 021, so all three voucher types may
		// receive the same fields.
		this.CP_VOUCHER_FIELDS
				.append("ORG_MONEY,CUR_MONEY,A_STATUS_CODE,OPERATION_TYPE_CODE,");

		// Apply lists carry IS_CREATE_VOU and BAL_MODE_CODE, which the voucher lists lack, and the
		// CP apply list has no PAY_* fields.
		this.CP_APPLY_FIELDS
				.append(",CREATE_TYPE,INPUTOR_ID,CDATE,PROC_DATE,");
		this.CP_APPLY_FIELDS
				.append("CO_CODE,B_ACC_CODE,OUTLAY_CODE,BI_BALANCE_ID,");
		this.CP_APPLY_FIELDS
				.append("RECE_CODE,RECE_ACCCODE,RECE_ACCNAME,RECE_BANKACCCODE,");
		this.CP_APPLY_FIELDS
				.append("RECE_BANKNODECODE,RECE_BANKNODENAME,RECE_BANKNO,");
		this.CP_APPLY_FIELDS.append("GB_PACT_CODE,DEC_TYPE,IS_CREATE_VOU,");
		this.CP_APPLY_FIELDS
				.append("IS_SUM_CP_APPLY,CONTROL_TYPE,CP_ADJUST_CODE,PAYTYPE_CODE,");
		this.CP_APPLY_FIELDS.append("REMARK,IS_VALID,ND,BI_TARGET_CODE,");
		this.CP_APPLY_FIELDS
				.append("INPUT_GROUP_ID,CP_VOUCHER_ID,CP_APPLY_ID,DP_BALANCE_ID,");
		this.CP_APPLY_FIELDS
				.append("ORG_MONEY,CUR_MONEY,A_STATUS_CODE,OPERATION_TYPE_CODE,BAL_MODE_CODE,");

		this.DP_DETAIL_FIELDS
				.append(",CREATE_TYPE,INPUTOR_ID,CDATE,PROC_DATE,");
		this.DP_DETAIL_FIELDS
				.append("CO_CODE,B_ACC_CODE,OUTLAY_CODE,BI_BALANCE_ID,");
		this.DP_DETAIL_FIELDS
				.append("IS_SUM_DP,PM_ADJUST_CODE,PAYTYPE_CODE,BI_TARGET_CODE,");
		this.DP_DETAIL_FIELDS.append("REMARK,IS_VALID,DP_IS_CARRYDOWN,IS_DEC_BI,ND,");
		this.DP_DETAIL_FIELDS
				.append("INPUT_GROUP_ID,DP_DETAIL_ID,DP_BALANCE_ID,");
		this.DP_DETAIL_FIELDS
				.append("PM_TYPE,MONTH,BEGIN_MONTH,END_MONTH,IS_EFFECT,");
		this.DP_DETAIL_FIELDS.append("ORG_MONEY,CUR_MONEY,A_STATUS_CODE,IS_BI_CONTROL,");
		// EFFECT_DATE appears only in this list and is bound through to_date in constructSql.
		this.DP_DETAIL_FIELDS.append("EFFECT_DATE,");

		// Only the two AM lists include PRE_MONTH.
		this.AM_VOUCHER_FIELDS
				.append(",CREATE_TYPE,INPUTOR_ID,CDATE,PROC_DATE,PRE_MONTH,");
		this.AM_VOUCHER_FIELDS
				.append("CO_CODE,B_ACC_CODE,OUTLAY_CODE,BI_BALANCE_ID,");
		this.AM_VOUCHER_FIELDS
				.append("PAY_CODE,PAY_ACCCODE,PAY_ACCNAME,PAY_BANKACCCODE,");
		this.AM_VOUCHER_FIELDS
				.append("PAY_BANKNODECODE,PAY_BANKNODENAME,PAY_BANKNO,");
		this.AM_VOUCHER_FIELDS
				.append("RECE_CODE,RECE_ACCCODE,RECE_ACCNAME,RECE_BANKACCCODE,");
		this.AM_VOUCHER_FIELDS
				.append("RECE_BANKNODECODE,RECE_BANKNODENAME,RECE_BANKNO,DEC_TYPE,");
		this.AM_VOUCHER_FIELDS
				.append("IS_SUM_AM_VOUCHER,CONTROL_TYPE,AM_ADJUST_CODE,PAYTYPE_CODE,");
		this.AM_VOUCHER_FIELDS
				.append("REMARK,IS_VALID,PRINT_TIMES,DEAL_STATE,ND,VOU_NO,");
		this.AM_VOUCHER_FIELDS
				.append("INPUT_GROUP_ID,AM_VOUCHER_ID,DP_BALANCE_ID,");
		this.AM_VOUCHER_FIELDS
				.append("ORG_MONEY,CUR_MONEY,A_STATUS_CODE,BI_TARGET_CODE,OPERATION_TYPE_CODE,");

		this.AM_APPLY_FIELDS
				.append(",CREATE_TYPE,INPUTOR_ID,CDATE,PROC_DATE,PRE_MONTH,");
		this.AM_APPLY_FIELDS
				.append("CO_CODE,B_ACC_CODE,OUTLAY_CODE,BI_BALANCE_ID,");
		this.AM_APPLY_FIELDS
				.append("RECE_CODE,RECE_ACCCODE,RECE_ACCNAME,RECE_BANKACCCODE,");
		this.AM_APPLY_FIELDS
				.append("RECE_BANKNODECODE,RECE_BANKNODENAME,RECE_BANKNO,DEC_TYPE,");
		this.AM_APPLY_FIELDS
				.append("IS_SUM_AM_APPLY,CONTROL_TYPE,AM_ADJUST_CODE,PAYTYPE_CODE,");
		this.AM_APPLY_FIELDS.append("REMARK,IS_VALID,ND,AM_VOUCHER_ID,IS_CREATE_VOU,");
		this.AM_APPLY_FIELDS
				.append("INPUT_GROUP_ID,AM_APPLY_ID,DP_BALANCE_ID,BI_TARGET_CODE,");
		this.AM_APPLY_FIELDS
				.append("ORG_MONEY,CUR_MONEY,A_STATUS_CODE,OPERATION_TYPE_CODE,BAL_MODE_CODE,");
	}

	/**
	 * 初始化各个单据需要实际生成的字段清单。
	 */
	private void initFieldsMap() {
		// Needs billType2Generator from confirmBills and filled buffers from initFieldNames; each
		// entry stores a String snapshot of the buffer at this moment.
		int length = this.billType2Generator.length;
		for (int i = 0; i < length; i++) {
			String billType = this.billType2Generator[i];
			// Each type that confirmBills can choose falls into exactly one of these branches.
			if (billType.equals("018")
					|| billType.equals("020")
					|| billType.equals("021")) {
				this.fieldsMap.put(billType, CP_VOUCHER_FIELDS.toString());
			}
			if (billType.equals("015")
					|| billType.equals("016")) {
				this.fieldsMap.put(billType, CP_APPLY_FIELDS.toString());
			}
			if (billType.equals("004")
					|| billType.equals("006")
					|| billType.equals("007")) {
				this.fieldsMap.put(billType, DP_DETAIL_FIELDS.toString());
			}
			if (billType.equals("011")
					|| billType.equals("012")
					|| billType.equals("013")
					|| billType.equals("014")) {
				this.fieldsMap.put(billType, AM_VOUCHER_FIELDS.toString());
			}
			if (billType.equals("008")
					|| billType.equals("009")
					|| billType.equals("010")) {
				this.fieldsMap.put(billType, AM_APPLY_FIELDS.toString());
			}

		}
	}

	/**
	 * 组装指定单据类型需要插入的数据：先按单据元素配置取值，再用参数和固定字段覆盖。
	 * 
	 * @param billType
	 *            需要处理的单据类型。
	 * @return TableData
	 * @throws BusinessException
	 */
	private TableData genInsData(String billType) throws BusinessException {
		// 异常时提供的多语支持信息
		LangResource langResource = LangResource.getInstance();

		TableData billData = new TableData();
		Delta delta = getConfig(billType);

		// The first bill of a group with a BI_BALANCE_ID starts from that balance record as its
		// upper data.
		if (this.billType2Generator[0].equals(billType)
				&& !(this.paraData.getFieldValue("BI_BALANCE_ID").equals(""))) {
			// 第一张单据且指定了预算余额id，以预算余额记录作为上一级数据
			billData = setDataByUpper(delta, getBiBalance(this.paraData
					.getFieldValue("BI_BALANCE_ID")));
		} else {
			// When the group starts with 007, every bill other than a first bill with a
			// BI_BALANCE_ID is built from the parameters, not from the previous bill.
			if (this.billType2Generator[0].equals("007")) {
				billData = setDataByUpper(delta, null);
			} else if (this.billType2Generator[0].equals("016")
					&& this.paraData.getFieldValue("BI_BALANCE_ID").equals("")) {
				billData = setDataByUpper(delta, null);
			} else {
				// Any other bill inherits from the previous bill's data; for a first bill without
				// a balance id, upperData is still null from init, so parameters are used.
				billData = setDataByUpper(delta, this.upperData);
			}
		}

		// 从参数中取当前单据字段清单中包含的字段数据。
		String fieldsList = (String) this.fieldsMap.get(billType);
		List fieldNames = this.paraData.getFieldNames();
		int size = fieldNames.size();
		String fieldName;

		for (int i = 0; i < size; i++) {
			fieldName = (String) fieldNames.get(i);

			// The comma-wrapped search matches whole names only: ",CO_CODE," is found, but a field
			// named CODE is not found inside it.
			if (fieldsList.indexOf("," + fieldName + ",") > -1) {

				billData.setField(fieldName, this.paraData
						.getField(fieldName));

			}
		}

		// 加入固定字段值。
		List fixFieldNames = this.fixData.getFieldNames();
		size = fixFieldNames.size();
		for (int i = 0; i < size; i++) {
			fieldName = (String) fixFieldNames.get(i);
			// Fixed fields are applied after parameters, so they win whenever both name the same
			// column.
			if (fieldsList.indexOf("," + fieldName + ",") > -1) {
				billData.setField(fieldName, fixData.getField(fieldName));
			}
		}

		// 校验字段是否符合级次控制规则，并将单据元素的数据进行设置。
		for (Iterator iterator = delta.iterator(); iterator.hasNext();) {
			TableData elementConfig = (TableData) iterator.next();
			// 校验字段是否符合级次控制规则
			checkFieldLevel(elementConfig, billData);

			// 010 单据的单据元素直接取参数中的值。
			if (billType.equals("010")) {
				String elementCode = elementConfig.getFieldValue("ELEMENT_CODE");
				billData.setField(elementCode, this.paraData
						.getField(elementCode));
			}

		}

		// 检校操作业务类型是否取到（是否设置）。
		// 计划调整单据不检校操作业务类型。
		if (!(billType.equals("004")
				|| billType.equals("006") || billType
					.equals("007"))
				&& billData.getFieldValue("OPERATION_TYPE_CODE").equals("")) {
			// The error names the target table through its localized label taken from
			// LangResource.
			throw new BusinessException(langResource
					.getLang(((String[]) this.billCompoTable.get(billType))[1])
					+ "中缺少业务类型，无法生成凭证！");
		}

		// 获取当前单据数据的所有字段的值，作为下一级单据的数据基础。
		List fieldNames2 = billData.getFieldNames();
		// A copy of this bill's values becomes the upper data for the next bill in the group.
		this.upperData = new TableData();
		int size2 = fieldNames2.size();
		for (int i = 0; i < size2; i++) {
			fieldName = (String) fieldNames2.get(i);
			upperData.setField(fieldName, billData.getFieldValue(fieldName));
		}

		return billData;
	}

	/**
	 * 更新预算余额表相关的金额字段。
	 * 
	 * @throws BusinessException
	 */
	private void processBiBalance() throws BusinessException {
		// Groups led by 004, 006 or 007 charge as DP; otherwise a VOUCHER_TYPE starting with "AM"
		// selects AM, and anything else CP.
		String productSign = "DP";
		if ((this.billType2Generator[0].equals("004")
				|| billType2Generator[0].equals("006") || this.billType2Generator[0]
				.equals("007"))) {
			// 计划调整单据使用 DP
		} else if (paraData.getFieldValue("VOUCHER_TYPE").substring(0, 2)
				.equalsIgnoreCase("AM")) {
			productSign = "AM";
		} else {
			productSign = "CP";
		}
		log.info("productSign=" + productSign);
		String decBalFlag = getGkOptionValue.getDecBalFlag(productSign);

		// BI_BALANCE_FLAG 为0时不处理。
		if (this.paraData.getFieldValue("BI_BALANCE_FLAG").equals("0")) {
			return;
		} else {
			// 配置项不为0且流程类型为0时不处理。
			if (!decBalFlag.equals("0") && this.billFlowType.equals("0")) {
				return;
			}
		}

		// The update applies only while the available amount, after subtracting all used amounts,
		// still covers ORG_MONEY; a shortfall updates no row and is refused.
		String condition = "(BI_MONEY-BI_ASSIGN_MONEY-AM_MONEY-DP_MONEY-"
				+ "CP_MONEY-LP_MONEY-FREEZE_MONEY-CD_MONEY)-?>=0";
		String biBalanceId = paraData.getFieldValue("BI_BALANCE_ID");
		// Without a balance id there is no row to charge.
		if (biBalanceId.length() == 0) {
			return;
		}

		String orgMoney = paraData.getFieldValue("ORG_MONEY");
		int updated;
		try {
			// Only 004 and 006 lead to dp_money; a 007-led group falls to the AM or CP branch by
			// VOUCHER_TYPE.
			if (this.billType2Generator[0].equals("004")
					|| this.billType2Generator[0].equals("006")) {
				// 计划调整
				updated = DBHelper.executeUpdate(this.ds, "update "
						+ "bi_balance" + " set dp_money=dp_money+? "
						+ "where bi_balance_id=? and " + condition,
						new String[] { orgMoney, biBalanceId, orgMoney });
			} else {
				if (paraData.getFieldValue("VOUCHER_TYPE").substring(0, 2)
						.equalsIgnoreCase("AM")) {
					// 更新 am_money
					updated = DBHelper.executeUpdate(this.ds, "update "
							+ "bi_balance" + " set am_money=am_money+? "
							+ "where bi_balance_id=? and " + condition,
							new String[] { orgMoney, biBalanceId, orgMoney });
				} else {
					// 更新 cp_money
					updated = DBHelper.executeUpdate(this.ds, "update "
							+ "bi_balance" + " set cp_money=cp_money+? "
							+ "where bi_balance_id=? and " + condition,
							new String[] { orgMoney, biBalanceId, orgMoney });
				}
			}
			// Exactly one row must change. With BI_MONEY 100, used amounts totalling 70 and
			// ORG_MONEY 40, the condition gives 30-40<0, no row is updated and the bill is
			// refused; an unknown id fails the same way.
			if (updated != 1) {
				throw new BusinessException("预算余额[" + biBalanceId + "]不足！");
			}
		} catch (Exception e) {
			// The shortfall exception thrown just above is also caught here and rethrown with its
			// message.
			log.error(e.getMessage(), e);
			throw new BusinessException(e.getMessage());
		}

	}

}
