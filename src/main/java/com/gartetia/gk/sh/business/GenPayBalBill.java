/*
 * Groups the selected unsettled vouchers by operation type, bank, adjust code, fund code and payer
 * account name. For each group it writes one settlement bill with its detail rows and voucher
 * links, then stamps the vouchers with the new bill ID. execute drives the flow: getSourceData
 * finds the groups, getVouNos lists each group's vouchers, getElementGroupInfo loads the
 * bill-element configuration that shapes the detail columns, and four SQL statements are built and
 * run in turn. The instance fields carry state between these steps, so the builder methods must
 * run in the order execute uses them. Every query is limited to the year read when the instance is
 * created.
 */
package com.gartetia.gk.sh.business;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.Pub;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.NumTool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 生成上海直接支付清算单
 *
 */
public class GenPayBalBill {
	public static final Logger log = Logger.getLogger(GenPayBalBill.class);

	// 选中的凭证ID列表
	private StringBuffer sbVouNos = new StringBuffer();
	/**
	 * sbVouNos gets one ? per selected voucher and aVouNos the matching voucher numbers in the
	 * same order, so together they form the bound IN list that getSourceData and getVouNos reuse;
	 * both are only appended to in this class.
	 */
	private ArrayList aVouNos = new ArrayList();

	// 当前年度
	private Calendar calender = Calendar.getInstance();
	/**
	 * Calendar year at construction, used as ND; it is sometimes bound as a parameter and
	 * sometimes spliced into the SQL text as a literal.
	 */
	private String syear = String.valueOf(calender.get(Calendar.YEAR));

	// 数据源
	private DataSource ds = null;

	// 登录用户信息
	private String suserid;

	// 分组字段
	private static String groupFields = 
		"OPERATION_TYPE_CODE,BANK_CODE,CP_ADJUST_CODE,FUND_CODE,PAY_ACCNAME";

	/**
	 * Each instance has its own array. It holds one value per group field, in the
	 * same order as groupFields, and is overwritten for each source row.
	 */
	private String[] agroupFieldsValue = new String[groupFields
			.split(",").length];

	// 分组字段-编码（带级次）
	private String groupCodeFields;
	/**
	 * Set by getElementGroupInfo for each group: the element codes, the group-by expressions, the
	 * same expressions with aliases, the name columns, and the SQL that looks those names up;
	 * insertPayBalList joins them into its column lists.
	 */
	private String groupLevelCodeFields;
	private String groupLevelCodeFieldAliases;
	private String groupNameFields;
	private String groupNameFieldSqls;

	/**
	 * Accumulators for getElementGroupInfo; execute empties them after each group, since otherwise
	 * the next call would append the configured elements again and duplicate every column list.
	 */
	private StringBuffer baseCodeFields = new StringBuffer();
	private StringBuffer levelCodeFields = new StringBuffer();
	private StringBuffer levelCodeFieldAliases = new StringBuffer();

	// 插入语句的绑定参数
	private ArrayList sqlParams = new ArrayList();

	/**
	 * 逻辑主线
	 * 
	 * @param voucherNoList
	 * @param suserid
	 * @param procDate
	 * @param fullName
	 * @return
	 * @throws BusinessException
	 */
	public String execute(List voucherNoList, String suserid, String procDate,
			String fullName) throws BusinessException {
		ds = DAOFactory.getDataSource();
		this.suserid = suserid;
		String payBalBillId = null;
		String billNo = null;

		// 拼接Where子句
		Iterator it = voucherNoList.iterator();
		// One placeholder per voucher, so three vouchers give "?,?,?"; an empty list leaves
		// sbVouNos empty and the IN clauses become "in ()".
		while (it.hasNext()) {
			if (sbVouNos.length() > 0)
				sbVouNos.append(",");
			sbVouNos.append("?");
			aVouNos.add((String) it.next());
		}

		// 查询生成清算单的源数据
		Delta dParent = getSourceData(aVouNos);

		Iterator itParent = dParent.iterator();
		NumTool numTool = new NumTool();
		TableData form = new TableData();
		// procDate must be yyyymmdd with at least eight characters, or substring throws
		// StringIndexOutOfBoundsException; here it is reformatted to yyyy-mm-dd for the
		// bill-number request, while insertPayBalBill binds the raw form to to_date(?,'yyyymmdd').
		form.setField("PROC_DATE", procDate.substring(0, 4) + "-"
				+ procDate.substring(4, 6) + "-" + procDate.substring(6, 8));

		// Each source row is one distinct group combination, so each pass produces exactly one
		// bill with its own ID and bill number.
		while (itParent.hasNext()) {
			TableData dataParent = (TableData) itParent.next();

			// 取清算单主单ID
			payBalBillId = numTool.getNo("BB_DBL", "PAY_BAL_BILL_ID",
					new TableData());

			// 取清算单号码
			billNo = numTool.getNo("BB_DBL", "BILL_NO", form);

			String[] agroupFields = groupFields.split(",");

			// agroupFieldsValue is shared state: getVouNos binds it and insertPayBalBill reads the
			// bank and fund codes from it, so it must be filled before either runs.
			for (int i = 0; i < agroupFields.length; i++) {
				agroupFieldsValue[i] = dataParent.getFieldValue(agroupFields[i]);
			}

			// 当前的分组字段对应的凭证ID组成的In子句
			String vouNos = getVouNos();

			// 取分组配置信息
			getElementGroupInfo();

			// 清算单明细
			String sqlInsertBillsFormat = insertPayBalList(payBalBillId, vouNos);

			// The detail, header and relation inserts select only vouchers whose PAY_BAL_BILL_ID
			// is null, so they must all run before updateCpVoucher sets it. Each builder clears
			// and refills sqlParams, so every executeUpdate must follow its own builder directly.
			DBHelper.executeUpdate(ds, sqlInsertBillsFormat, sqlParams.toArray());

			// 清算单主单信息
			sqlInsertBillsFormat = insertPayBalBill(payBalBillId, billNo,
					vouNos, procDate, fullName);

			DBHelper.executeUpdate(ds, sqlInsertBillsFormat, sqlParams.toArray());

			// 清算单、凭证关系
			sqlInsertBillsFormat = insertPayBalRelation(payBalBillId, vouNos);

			DBHelper.executeUpdate(ds, sqlInsertBillsFormat, sqlParams.toArray());

			// 更新凭证
			ArrayList alParam = new ArrayList();
			sqlInsertBillsFormat = updateCpVoucher(payBalBillId, vouNos,
					alParam);

			// The update takes its binds from a fresh local list, because updateCpVoucher only
			// appends and does not clear.
			DBHelper.executeUpdate(ds, sqlInsertBillsFormat, alParam.toArray());

			// 用于下一次循环，需清空
			baseCodeFields.setLength(0);
			levelCodeFields.setLength(0);
			levelCodeFieldAliases.setLength(0);

		}

		// Fixed success reply, returned once every group has been processed.
		StringBuffer discription = new StringBuffer();
		discription.append("<return success=\"true\">");
		discription.append("生成数据成功");
		discription.append("</return>");
		return discription.toString();
	}

	/**
	 * 按分组字段分组查询符合条件的生成清算单的源数据
	 * 
	 * @param alVouNos
	 *            凭证ID
	 * @return
	 */
	private Delta getSourceData(ArrayList alVouNos) {
		StringBuffer sbSQL = new StringBuffer();

		// GROUP BY over the same five columns returns each distinct combination once, among
		// selected vouchers that have no bill yet and whose ND and CO_CODE match an MA_BANK_ACC
		// row with ACCO_TYPE '04'.
		sbSQL.append("Select ").append(groupFields).append(
				" From Cp_Voucher C,MA_BANK_ACC M").append(
				" where M.ND=C.ND AND M.CO_CODE=C.CO_CODE AND M.ACCO_TYPE='04'")

				.append(" and vou_no in (").append(sbVouNos.toString())
				.append(") ").append("and PAY_BAL_BILL_ID is null ")
				.append("group by ").append(groupFields);

		// alVouNos binds, in order, to the placeholders copied from sbVouNos.
		return getDeltaData("查询直接支付凭证", sbSQL.toString(), alVouNos);
	}

	/**
	 * 查询当前分组条件下的凭证编号
	 * 
	 * @return
	 */
	private String getVouNos() {
		StringBuffer sb = new StringBuffer();
		ArrayList alTemp = new ArrayList();
		// Voucher numbers are copied first because the IN placeholders precede the group
		// conditions; the group values are added afterwards in groupFields order.
		alTemp.addAll(aVouNos);

		sb.append("Select ").append(" VOU_NO").append(
				" From Cp_Voucher C,MA_BANK_ACC M").append(
				" where M.ND=C.ND AND M.CO_CODE=C.CO_CODE AND M.ACCO_TYPE='04'")

				.append(" and vou_no in (").append(sbVouNos.toString())
				.append(") ");

		String[] agroupFields = groupFields.split(",");

		for (int i = 0; i < agroupFields.length; i++) {
			// nvl maps NULL to a blank on both sides, so a group whose value is NULL still matches
			// vouchers with NULL in that column.
			sb.append(" and nvl(").append(agroupFields[i]).append(",' ')=nvl(?,' ')");
			alTemp.add(agroupFieldsValue[i]);
		}

		Object[] vouNos = DBHelper.queryOneColumn(ds, sb.toString(), alTemp
				.toArray());

		StringBuffer sbTemp = new StringBuffer();
		// The numbers are quoted and comma-joined, so V1 and V2 become 'V1','V2'; a null result
		// becomes a single empty literal.
		if (vouNos != null) {
			int vouCnt = vouNos.length;
			for (int i = 0; i < vouCnt; i++) {
				if (i != 0) {
					sbTemp.append(",");
				}
				sbTemp.append("'");
				sbTemp.append(vouNos[i].toString());
				sbTemp.append("'");
			}
		} else {
			sbTemp.append("''");
		}
		return sbTemp.toString();
	}

	/**
	 * 获取分组配置信息(上海直接支付单据要素配置)
	 * 
	 * @param billTypeCode
	 * @return
	 */
	private Delta getElementInfo(String billTypeCode) {
		StringBuffer sb = new StringBuffer();
		// Only elements with DEC_FLAG 1 for the given bill type and the current year are returned,
		// with their level-control setting.
		sb.append("SELECT ELEMENT_CODE,LEVEL_CTRL FROM MA_CP_BILL_ELEMENT ")
				.append(" WHERE BILL_TYPE_CODE=?")
				.append(" AND DEC_FLAG = 1 AND ND = ?");

		ArrayList alParent = new ArrayList();
		alParent.add(billTypeCode);
		alParent.add(syear);

		return getDeltaData("查询单据要素配置信息语句", sb.toString(), alParent);
	}

	/**
	 * 查询数据库获取目标Delta对象
	 * 
	 * @param comments
	 * @param sql
	 * @param alParams
	 * @return
	 */
	private Delta getDeltaData(String comments, String sql, ArrayList alParams) {
		Delta d = DBHelper.queryToDelta(sql.toString(), alParams.toArray());

		// The SQL is logged at debug level after it has already run.
		log.debug(new StringBuffer().append(comments).append("： ").append(
				sql.toString()).toString());

		return d;
	}

	/**
	 * 生成清算单明细
	 * 
	 * @param payBalBillId
	 *            清算单主单ID
	 * @param vouNos
	 *            当前分组条件下的凭证ID
	 * @return
	 */
	private String insertPayBalList(String payBalBillId, String vouNos) {
		// One UID per bill; the outer select appends the row number, so the details become UID-1,
		// UID-2 and so on, with SEQU equal to that same number.
		String id = Pub.getUID();

		// Cleared first so that only the values getInSqlFull adds for the voucher list are bound
		// to this statement.
		sqlParams.clear();
		String vouNosIn = com.gartetia.gk.pub.Pub.getInSqlFull(vouNos, sqlParams);

		StringBuffer sb = new StringBuffer();

		// The inner select sums CUR_MONEY and DP_CD_USE_MONEY (NULL counted as 0) per combination
		// of configured element levels among the group's unsettled vouchers for the year. The
		// outer select, aliased Tt, adds the IDs, the year and the element names.
		sb.append(
				"insert into CP_PAY_BAL_LIST (PAY_BAL_LIST_ID, PAY_BAL_BILL_ID, SEQU, MONEY, MONEY3,ND")
				.append(",").append(groupCodeFields).append(",").append(
						groupNameFields).append(")").append(
						new StringBuffer().append(" Select '").append(id)
								.append(
										"'|| '-' || rownum listId, billId, Rownum ,"
												+ " Money ,MONEY3,'")
								.append(syear).append("'").toString()).append(
						",").append(groupCodeFields).append(",").append(
						groupNameFieldSqls).append(" from (").append(
						" select '").append(payBalBillId).append(
						"' billId, sum(CUR_MONEY) MONEY"
								+ ", sum(NVL(DP_CD_USE_MONEY,0)) MONEY3, ").append(
						groupLevelCodeFieldAliases).append(
						" from V_BB_CP_VOUCHER C")
				.append(" where PAY_BAL_BILL_ID is null and ND=").append(syear)
				.append(" and VOU_NO in (").append(vouNosIn).append(") ");

		sb.append(" group by ").append(groupLevelCodeFields).append(") Tt");

		return sb.toString();
	}

	/**
	 * 生成清算单主单
	 * 
	 * @param payBalBillId
	 *            清算单主单ID
	 * @param billNo
	 *            清算单号
	 * @param vouNos
	 *            当前分组条件下的凭证ID
	 * @param procDate
	 *            处理日期
	 * @param fullName
	 *            制单人姓名
	 * @return
	 */
	private String insertPayBalBill(String payBalBillId, String billNo,
			String vouNos, String procDate, String fullName) {
		// Totals come from the same unsettled vouchers the detail insert used, and are spliced
		// into the SQL as literal numbers.
		Map map = getPayBalBillSumMoney(vouNos);
		
		// 总金额
		Double sumMoney = new Double((String) map.get("SUM_MONEY"));
		// 单位经费总金额
		Double sumMoney3 = new Double((String) map.get("SUM_MONEY3"));

		// 下拨银行编号
		String bankCode = "";

		// 资金来源
		String fundCode = "";

		// 取列表中的值
		String[] agroupFields = groupFields.split(",");
		// Bank and fund codes are found by field name, so they do not depend on their position
		// within groupFields.
		for (int i = 0; i < agroupFields.length; i++) {
			if (agroupFields[i].equals("BANK_CODE"))
				bankCode = agroupFieldsValue[i].toString();

			if (agroupFields[i].equals("FUND_CODE"))
				fundCode = agroupFieldsValue[i].toString();
		}

		// The first character of the fund code: fund code "1xx" gives "1". It is bound as
		// FUND_CODE, decides FUND_NAME (预算内 when it is 0, otherwise 预算外), and is the LIKE prefix
		// in getBankInfo.
		String fundTypeCode = fundCode.substring(0, 1);
		String agentBankName = getAgentBankName(bankCode);

		// 按ND、资金性质FUND_CODE、受理银行BANK_CODE条件查询，取账户清单数据
		Map maAccountInfo = getBankInfo(bankCode, fundTypeCode);

		String payAccCode = (String) maAccountInfo.get("PAY_ACC_CODE");
		String payAccName = (String) maAccountInfo.get("PAY_ACC_NAME");
		String payBankCode = (String) maAccountInfo.get("PAY_BANK_CODE");
		String payBankName = (String) maAccountInfo.get("PAY_BANK_NAME");
		String payAccNo = (String) maAccountInfo.get("PAY_ACC_NO");
		String payBankNo = (String) maAccountInfo.get("PAY_BANK_NO");
		String receAccName = (String) maAccountInfo.get("RECE_ACC_NAME");
		String receBankCode = (String) maAccountInfo.get("RECE_BANK_CODE");
		String receBankName = (String) maAccountInfo.get("RECE_BANK_NAME");
		String receAccNo = (String) maAccountInfo.get("RECE_ACC_NO");
		String receBankNo = (String) maAccountInfo.get("RECE_BANK_NO");

		sqlParams.clear();
		// The add order must match the 20 placeholders in the SELECT list below. String.valueOf
		// turns a null into the text "null", while the account fields are added exactly as
		// returned.
		sqlParams.add(String.valueOf(payBalBillId));
		sqlParams.add(String.valueOf(billNo));
		sqlParams.add(String.valueOf(procDate));
		sqlParams.add(fundTypeCode);
		sqlParams.add(fundTypeCode);
		sqlParams.add(String.valueOf(bankCode));
		sqlParams.add(String.valueOf(agentBankName));
		sqlParams.add(String.valueOf(suserid));
		sqlParams.add(payAccCode);
		sqlParams.add(payAccName);
		sqlParams.add(payBankCode);
		sqlParams.add(payBankName);
		sqlParams.add(payAccNo);
		sqlParams.add(payBankNo);
		sqlParams.add(receAccName);
		sqlParams.add(receBankCode);
		sqlParams.add(receBankName);
		sqlParams.add(receAccNo);
		sqlParams.add(receBankNo);
		sqlParams.add(String.valueOf(fullName));
		// The voucher IN binds are appended last, because the IN clause is the last placeholder
		// group in the statement.
		String vouNosIn = com.gartetia.gk.pub.Pub.getInSqlFull(vouNos, sqlParams);

		StringBuffer sb = new StringBuffer();

		// Exactly one header row is inserted (ROWNUM=1), taking OPERATION_TYPE_CODE and
		// CP_ADJUST_CODE from the first matching voucher. Adjust codes 201 and 202 become 200 and
		// every other code becomes 100. Status is fixed at '3', and CDATE is today's date without
		// the time.
		sb.append(
				"insert into CP_PAY_BAL_BILL (PAY_BAL_BILL_ID,BILL_NO,ND,PROC_DATE,CDATE")
				.append(",FUND_CODE,FUND_NAME,AGENT_BANK_CODE,AGENT_BANK_NAME,CP_ADJUST_CODE")
				.append(",A_STATUS_CODE,OPERATION_TYPE_CODE,SUM_MONEY,SUM_MONEY3,INPUTOR_ID")
				.append(",PAY_ACC_CODE,PAY_ACC_NAME,PAY_BANK_CODE,PAY_BANK_NAME,PAY_ACC_NO,PAY_BANK_NO ")
				.append(",RECE_ACC_NAME,RECE_BANK_CODE,RECE_BANK_NAME,RECE_ACC_NO,RECE_BANK_NO,FULL_NAME)")
				.append(" select ? billId,? billNo,").append(
						syear).append(" ND ").append(
						",to_date(?,'yyyymmdd') PROC_DATE").append(
						",to_date(to_char(sysdate,'yyyy-mm-dd'),'yyyy-mm-dd') CDATE")
						.append(",?,decode(?,0,'预算内','预算外')")
						.append(",? AGENT_BANK_CODE,? AGENT_BANK_NAME").append(
								",CASE WHEN CP_ADJUST_CODE='201' OR CP_ADJUST_CODE='202' "
										+ "THEN '200' ELSE '100'").append(
								" END CP_ADJUST_CODE").append(
								",'3' A_STATUS_CODE,OPERATION_TYPE_CODE,")
						.append(sumMoney).append(" SUM_MONEY,").append(
								sumMoney3).append(" SUM_MONEY3,? INPUTOR_ID,")
						.append("? PAY_ACC_CODE,? PAY_ACC_NAME,? PAY_BANK_CODE,")
						.append("? PAY_BANK_NAME,? PAY_ACC_NO,? PAY_BANK_NO,")
						.append("? RECE_ACC_NAME,? RECE_BANK_CODE,? RECE_BANK_NAME,")
						.append("? RECE_ACC_NO,? RECE_BANK_NO,? FULL_NAME")
						.append(" from V_BB_CP_VOUCHER where ND=").append(syear)
						.append(" and PAY_BAL_BILL_ID is null and VOU_NO in (")
						.append(vouNosIn).append(") and ROWNUM=1");

		return sb.toString();
	}

	/**
	 * 生成清算单、凭证关系
	 * 
	 * @param payBalBillId
	 *            清算单主单ID
	 * @param vouNos
	 *            当前分组条件下的凭证ID
	 * @return
	 */
	private String insertPayBalRelation(String payBalBillId, String vouNos) {
		StringBuffer sb = new StringBuffer();

		sqlParams.clear();
		String vouNosIn = com.gartetia.gk.pub.Pub.getInSqlFull(vouNos, sqlParams);

		// The relation ID is the voucher ID followed by the bill ID, so voucher V1 and bill B9
		// give V1B9; one row is written per unsettled voucher in the group.
		sb
				.append(
						"insert into CP_PAY_BAL_RELATION (PAY_BAL_RELATION_ID,PAY_BAL_BILL_ID,CP_VOUCHER_ID)")
				.append(
						new StringBuffer().append(" Select CP_VOUCHER_ID||'")
								.append(payBalBillId).append("', '").append(
										payBalBillId)
								.append("', CP_VOUCHER_ID ").toString())
				.append(" from CP_VOUCHER C").append(
						" where PAY_BAL_BILL_ID is null and ND=").append(syear)
				.append(" and VOU_NO in (").append(vouNosIn).append(") ");

		return sb.toString();
	}

	/**
	 * 更新凭证
	 * 
	 * @param payBalBillId
	 *            清算单主单ID
	 * @param vouNos
	 *            当前分组条件下的凭证ID
	 * @return
	 */
	private String updateCpVoucher(String payBalBillId, String vouNos,
			ArrayList alParam) {
		StringBuffer sb = new StringBuffer();

		// Bind order follows the placeholders: bill ID, then ND, then the voucher IN values.
		alParam.add(payBalBillId);
		alParam.add(syear);

		vouNos = com.gartetia.gk.pub.Pub.getInSqlFull(vouNos, alParam);

		// STAMP is incremented, and only vouchers that still have no bill are changed.
		sb.append("update CP_VOUCHER set PAY_BAL_BILL_ID=?").append(
				", STAMP=STAMP+1 where PAY_BAL_BILL_ID is null and ND=?")
				.append(" and VOU_NO in (").append(vouNos).append(") ");

		return sb.toString();
	}

	/**
	 * 获取银行基本账户和零余额账户的相关名称和资金性质相关的编号等值
	 * 
	 * @param bankCode
	 *            下拨银行编号
	 * @param fundTypeCode
	 *            资金性质一级
	 * @return
	 */
	private Map getBankInfo(String bankCode, String fundTypeCode) {
		StringBuffer sb = new StringBuffer();

		sb
				.append(
						"select PAY_ACC_CODE,PAY_ACC_NAME,PAY_BANK_CODE,PAY_BANK_NAME,PAY_ACC_NO,PAY_BANK_NO")
				.append(
						",RECE_ACC_NAME,RECE_BANK_CODE,RECE_BANK_NAME,RECE_ACC_NO,RECE_BANK_NO ")
				.append("from MA_CP_BANK_BAL where BANK_CODE=?").append(
						" and FUND_CODE like ?").append(" and ND=?").append(
						" and ROWNUM=1");

		// The fund prefix is matched with LIKE, so "1" matches every fund code starting with 1;
		// only the first matching account row is used.
		Map map = DBHelper.queryOneRow(ds, sb.toString(), new String[] {
				bankCode, fundTypeCode + "%", syear });

		return map;
	}

	/**
	 * 获取分组配置信息
	 */
	private void getElementGroupInfo() {
		// 获取上海直接支付单据要素配置
		Delta dChild = getElementInfo("057");
		// Element configuration for bill type 057 in the current year.
		Iterator it = dChild.iterator();

		// 单据要素编码
		String elementCode = "";

		while (it.hasNext()) {
			TableData data = (TableData) it.next();
			elementCode = data.getFieldValue("ELEMENT_CODE");
			baseCodeFields.append(",").append(elementCode);

			// A LEVEL_CTRL other than "0" sends the code through Tool.field2level, with false for
			// the group-by list and true for the aliased list; "0" uses the plain code in both.
			if (!data.getFieldValue("LEVEL_CTRL").equals("0")) {
				levelCodeFields.append(",").append(
						Tool.field2level(data.getFieldValue("ELEMENT_CODE"),
								data.getFieldValue("LEVEL_CTRL"), false));

				levelCodeFieldAliases.append(",").append(
						Tool.field2level(data.getFieldValue("ELEMENT_CODE"),
								data.getFieldValue("LEVEL_CTRL"), true));
			} else {
				levelCodeFields.append(",").append(
						data.getFieldValue("ELEMENT_CODE"));

				levelCodeFieldAliases.append(",").append(
						data.getFieldValue("ELEMENT_CODE"));
			}
		}

		// 用逗号隔开的前缀无逗号的初始化
		groupCodeFields = baseCodeFields.substring(1);
		// substring(1) drops the leading comma each append adds; if no element rows exist, the
		// buffers stay empty and substring(1) throws StringIndexOutOfBoundsException.
		groupLevelCodeFields = levelCodeFields.substring(1);
		groupLevelCodeFieldAliases = levelCodeFieldAliases.substring(1);
		// The name columns and their lookup SQL are both derived from the plain element codes,
		// with the lookup SQL using the year and the alias tt.
		groupNameFields = Tool.array2string(Tool.code2name(groupCodeFields
				.split(","), true), ",", true);

		// 联合查询
		groupNameFieldSqls = Tool.array2string(Tool.code2nameSql(groupCodeFields
				.split(","), syear + "", "tt", true, true), ",", true);
	}

	/**
	 * 获取总金额和单位经费总金额
	 * 
	 * @param vouNos
	 *            当前的分组字段对应的凭证ID组成的In子句
	 * @return
	 */
	private Map getPayBalBillSumMoney(String vouNos) {
		StringBuffer sb = new StringBuffer();

		ArrayList alParam = new ArrayList();
		// ND is bound before the voucher values because its placeholder comes first.
		alParam.add(syear);
		String vouNosIn = com.gartetia.gk.pub.Pub.getInSqlFull(vouNos, alParam);

		sb
				.append(
						"select SUM(CUR_MONEY) SUM_MONEY,SUM(NVL(DP_CD_USE_MONEY,0)) SUM_MONEY3")
				.append(
						" from V_BB_CP_VOUCHER where PAY_BAL_BILL_ID is null and ND=?")
				.append(" and VOU_NO in (").append(vouNosIn).append(") ");

		return DBHelper.queryOneRow(ds, sb.toString(),
				(String[]) alParam.toArray(new String[alParam.size()]));
	}

	/**
	 * 获取受理银行的名称
	 * 
	 * @param bankCode
	 *            下拨银行编号
	 * @return
	 */
	private String getAgentBankName(String bankCode) {
		StringBuffer sb = new StringBuffer();

		sb.append("select BANK_NAME from MA_BANK where ND=?").append(
				" and BANK_CODE=? and ROWNUM=1");

		// Returns the first BANK_NAME found for the year and bank code.
		return (String) DBHelper.queryOneValue(ds, sb.toString(),
				new String[] { syear, bankCode });
	}
}
