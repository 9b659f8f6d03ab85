/*
 * Holds one detail record as plain mutable fields with getters and setters, plus two in-place
 * conversion passes that prepare the values for other code. preConstruct rewrites the fields into
 * SQL literal text: non-null strings become single-quoted literals, date strings become to_date
 * expressions, and numbers are left as they are. A flag makes that pass run at most once per
 * object. preNullConstruct instead replaces null strings with empty strings, and IS_SUM_DP with
 * "0". The order matters: after preConstruct, every getter returns literal text rather than the
 * raw value, and a setter called afterwards stores a raw value that no later pass will quote.
 */
package com.gartetia.gk.dp.bl;

/**
 * No constructor argument or setter validates anything, so any field can hold any value until one
 * of the two conversion passes runs.
 */
public class DP_DETAIL {
	/** 结余控制 **/
	
	public DP_DETAIL() {}
	
	/**
	 * Until preConstruct runs this is the raw value. Afterwards it is the quoted literal, or still
	 * Java null if it was never set.
	 */
	private String DP_DETAIL_ID = null;//编码
	private String INPUT_GROUP_ID = null;//父表ID
	private String BI_BALANCE_ID = null;//结余对应下达ID
	private String DP_BALANCE_ID = null;//结余ID
	private String DP_BILL_ID = null;//控制金额ID
	private String IS_SUM_DP = null;//是不是汇总
	private String SUM_PD_ID = null;//汇总结余ID
	private String DP_IS_CARRYDOWN = null;//是否结转下年
	/**
	 * Because of this "0" default, preConstruct emits the literal '0' even when the setter is
	 * never called, and preNullConstruct leaves it unchanged.
	 */
	private String IS_BI_CONTROL = "0";//结余控制：0否 1是，默认否
	private String IS_DEC_BI = null;//是否下达：0否 1是
	private String PM_ADJUST_CODE = null;//调整类别
	private String BI_TARGET_CODE = null;//样本对应指标库
	private String CREATE_TYPE = null;//形成方式（业务过程）
	private String PM_TYPE = null;//申请形式：1年度申请 2指标下达 3指标调整 4指标追加 5个人 6存量结余整理
	/**
	 * No setter enforces a month range. Neither conversion pass changes the month values, so
	 * whatever is set is what both passes keep.
	 */
	private int BEGIN_MONTH = 1;//起始月
	private int END_MONTH = 1;//终止月
	private String INPUTOR_ID = null;//录入人ID
	/**
	 * preConstruct puts this text inside to_date with the 'YYYY-MM-DD' pattern, so it must already
	 * be in that layout for the database to parse it.
	 */
	private String CDATE = null;//录入日期
	/**
	 * Both conversion passes leave this default year value untouched.
	 */
	private int ND = 2000;//年度
	private String PROC_DATE = null;//处理时间（即指标归属时间）
	private int MONTH = 1;//月份
	private String ORG_CODE = null;//单位
	private String CO_CODE = null;//出纳机构
	private String b_ACC_ID = null;//科目一致
	private String b_ACC_CODE = null;//科目编码
	private String OUTLAY_CODE = null;//支出功能分类
	private String PROJECT_TYPE_CODE = null;//项目类型
	private String PROJECT_CODE = null;//项目
	private String FUND_CODE = null;//资金性质
	private String ORIGIN_CODE = null;//指标来源一致
	private String PAYTYPE_CODE = null;//支付方式
	private String PAYOUT_CODE = null;//支出方式
	private String MANAGE_CODE = null;//部门预算单位编码
	private String INCEPTDOC_CODE = null;//成文依据
	private String SENDDOC_TYPE_CODE = null;//依据文种
	private String SENDDOC_CODE = null;//依据文号
	private String PROCESS_INST_ID = null;//工作流实例
	private String AUDITOR_ID = null;//审核人
	private String a_DATE = null;//审核日期
	private String a_OPINION = null;//审核意见
	private String a_STATUS_CODE = null;//审核状态
	private String AN_STATUS = null;//审计状态
	private String IS_VALID = "1";//是否有效：1是 0否，默认是
	private String IS_EFFECT = "0";//是否已生成指标：1是 0否,默认否
	private String EFFECT_ID = null;//指标制单人
	private String EFFECT_DATE = null;//生成日期
	private String REMARK = null;//备注
	/**
	 * The money amounts stay doubles through both passes and are never quoted, so callers get the
	 * numeric value back unchanged.
	 */
	private double ORG_MONEY = 0.0D;//原币金额
	private double CUR_MONEY = 0.0D;//本位币金额
	private String FILENAME = null;//证明文件文件名
	private String FILENAME_BLOBID = null;//证明文件ID
	private String d_ATTR1 = null;//保留字段1
	private String d_ATTR2 = null;//保留字段2
	private String d_ATTR3 = null;//保留字段3
	private String d_ATTR4 = null;//保留字段4
	private String d_ATTR5 = null;//保留字段5
	private String CO_VOU_NO = null;//出纳单编号
	private String CO_VOU_INPUTOR_ID = null;//出纳单制单人
	private String CO_VOU_DATE = null;//出纳单记账日期
	private String CP_VOU_NO = null;//预算凭证编号
	private String CP_VOU_INPUTOR_ID = null;//预算凭证制单人
	private String CP_VOU_DATE = null;//预算凭证记账日期
	private String GL_VOU_NO = null;//核算凭证编号
	private String GL_VOU_INPUTOR_ID = null;//核算凭证制单人
	private String GL_VOU_DATE = null;//核算凭证记账日期
	/**
	 * This int is carried through both passes unchanged, like the other numeric fields.
	 */
	private int STAMP = 0;//更新记录
	/**
	 * Neither conversion pass touches this field, so it keeps whatever raw value was set, even
	 * after preConstruct has quoted every other string.
	 */
	private String NEW_DP_BALANCE_ID = null;//新增的生成的结余ID
	/**
	 * The PLAN_* fields are declared further down, which Java permits inside method bodies. Like
	 * every other getter, this returns the quoted form once preConstruct has run.
	 */
	public String getPLAN_AGENT_BILL_ID() {
		return PLAN_AGENT_BILL_ID;
	}
	/**
	 * Setting this after preConstruct stores the raw value, because the pass will not run again to
	 * quote it.
	 */
	public void setPLAN_AGENT_BILL_ID(String pLAN_AGENT_BILL_ID) {
		PLAN_AGENT_BILL_ID = pLAN_AGENT_BILL_ID;
	}
	public String getPLAN_AGENT_DBILL_ID() {
		return PLAN_AGENT_DBILL_ID;
	}

	public void setPLAN_AGENT_DBILL_ID(String pLAN_AGENT_DBILL_ID) {
		PLAN_AGENT_DBILL_ID = pLAN_AGENT_DBILL_ID;
	}
	public String getPLAN_CLEAR_BILL_ID() {
		return PLAN_CLEAR_BILL_ID;
	}

	public void setPLAN_CLEAR_BILL_ID(String pLAN_CLEAR_BILL_ID) {
		PLAN_CLEAR_BILL_ID = pLAN_CLEAR_BILL_ID;
	}
	public String getPLAN_CO_BILL_ID() {
		return PLAN_CO_BILL_ID;
	}
	public void setPLAN_CO_BILL_ID(String pLAN_CO_BILL_ID) {
		PLAN_CO_BILL_ID = pLAN_CO_BILL_ID;
	}
	/**
	 * After preConstruct this returns the brief text wrapped in quotes with any inner quotes
	 * doubled.
	 */
	public String getWF_CONTENT_BRIEF() {
		return WF_CONTENT_BRIEF;
	}

	public void setWF_CONTENT_BRIEF(String wF_CONTENT_BRIEF) {
		WF_CONTENT_BRIEF = wF_CONTENT_BRIEF;
	}

	//agent bill id
	private String PLAN_CLEAR_BILL_ID = null;//清理金额ID
	private String PLAN_AGENT_BILL_ID = null;//转收款单据
	private String PLAN_AGENT_DBILL_ID = null;//转付款单据
	private String PLAN_CO_BILL_ID = null;//记账凭证
	private String WF_CONTENT_BRIEF = null;//工作流：工作流内容简述
	/**
	 * Guards against quoting twice. Quoting A gives 'A', and quoting that again would give
	 * '''A''', so this flag is set once and is never cleared.
	 */
	private boolean isPreConstruct = false;

	/**
	 * Converts each string field in place into text that can be placed directly into a SQL
	 * statement. Calling it a second time has no effect.
	 */
	public void preConstruct()
	{
		// The whole body is skipped once the flag is set. Fields changed through setters after the
		// first call therefore stay raw.
		if(!isPreConstruct) {
			// A null field stays Java null rather than becoming a literal, so callers can still
			// tell an unset value from an empty one.
			DP_DETAIL_ID = (DP_DETAIL_ID == null) ? null : quote(DP_DETAIL_ID);
			INPUT_GROUP_ID = (INPUT_GROUP_ID == null) ? null : quote(INPUT_GROUP_ID);
			BI_BALANCE_ID = (BI_BALANCE_ID == null) ? null : quote(BI_BALANCE_ID);
			DP_BALANCE_ID = (DP_BALANCE_ID == null) ? null : quote(DP_BALANCE_ID);
			DP_BILL_ID = (DP_BILL_ID == null) ? null : quote(DP_BILL_ID);
			// Unlike the other strings, a null here becomes a bare 0 with no quotes. A non-null
			// value is quoted like all the rest.
			IS_SUM_DP = (IS_SUM_DP == null) ? "0" : quote(IS_SUM_DP);
			SUM_PD_ID = (SUM_PD_ID == null) ? null : quote(SUM_PD_ID);
			DP_IS_CARRYDOWN = (DP_IS_CARRYDOWN == null) ? null : quote(DP_IS_CARRYDOWN);
			IS_BI_CONTROL = (IS_BI_CONTROL == null) ? null : quote(IS_BI_CONTROL);
			IS_DEC_BI = (IS_DEC_BI == null) ? null : quote(IS_DEC_BI);
			PM_ADJUST_CODE = (PM_ADJUST_CODE == null) ? null : quote(PM_ADJUST_CODE);
			BI_TARGET_CODE = (BI_TARGET_CODE == null) ? null : quote(BI_TARGET_CODE);
			CREATE_TYPE = (CREATE_TYPE == null) ? null : quote(CREATE_TYPE);
			PM_TYPE = (PM_TYPE == null) ? null : quote(PM_TYPE);
			// This ternary yields the same value on both branches, so the int keeps its value and
			// is written unquoted.
			BEGIN_MONTH = (BEGIN_MONTH == 1) ? 1 : BEGIN_MONTH;
			END_MONTH = (END_MONTH == 1) ? 1 : END_MONTH;
			INPUTOR_ID = (INPUTOR_ID == null) ? null : quote(INPUTOR_ID);
			// A non-null date string such as X becomes the text to_date('X', 'YYYY-MM-DD').
			// Quoting it first keeps an embedded apostrophe from ending the literal early.
			CDATE = (CDATE == null) ? null : "to_date(" + quote(CDATE) + ", 'YYYY-MM-DD')";
			ND = (ND == 2000) ? 2000 : ND;
			PROC_DATE = (PROC_DATE == null) ? null : "to_date(" + quote(PROC_DATE) + ", 'YYYY-MM-DD')";
			MONTH = (MONTH == 1) ? 1 : MONTH;
			ORG_CODE = (ORG_CODE == null) ? null : quote(ORG_CODE);
			CO_CODE = (CO_CODE == null) ? null : quote(CO_CODE);
			b_ACC_ID = (b_ACC_ID == null) ? null : quote(b_ACC_ID);
			b_ACC_CODE = (b_ACC_CODE == null) ? null : quote(b_ACC_CODE);
			OUTLAY_CODE = (OUTLAY_CODE == null) ? null : quote(OUTLAY_CODE);
			PROJECT_TYPE_CODE = (PROJECT_TYPE_CODE == null) ? null : quote(PROJECT_TYPE_CODE);
			PROJECT_CODE = (PROJECT_CODE == null) ? null : quote(PROJECT_CODE);
			FUND_CODE = (FUND_CODE == null) ? null : quote(FUND_CODE);
			ORIGIN_CODE = (ORIGIN_CODE == null) ? null : quote(ORIGIN_CODE);
			PAYTYPE_CODE = (PAYTYPE_CODE == null) ? null : quote(PAYTYPE_CODE);
			PAYOUT_CODE = (PAYOUT_CODE == null) ? null : quote(PAYOUT_CODE);
			MANAGE_CODE = (MANAGE_CODE == null) ? null : quote(MANAGE_CODE);
			INCEPTDOC_CODE = (INCEPTDOC_CODE == null) ? null : quote(INCEPTDOC_CODE);
			SENDDOC_TYPE_CODE = (SENDDOC_TYPE_CODE == null) ? null : quote(SENDDOC_TYPE_CODE);
			SENDDOC_CODE = (SENDDOC_CODE == null) ? null : quote(SENDDOC_CODE);
			PROCESS_INST_ID = (PROCESS_INST_ID == null) ? null : quote(PROCESS_INST_ID);
			AUDITOR_ID = (AUDITOR_ID == null) ? null : quote(AUDITOR_ID);
			// Follows the same to_date wrapping as the other date fields. A null stays null.
			a_DATE = (a_DATE == null) ? null : "to_date(" + quote(a_DATE) + ", 'YYYY-MM-DD')";
			a_OPINION = (a_OPINION == null) ? null : quote(a_OPINION);
			a_STATUS_CODE = (a_STATUS_CODE == null) ? null : quote(a_STATUS_CODE);
			AN_STATUS = (AN_STATUS == null) ? null : quote(AN_STATUS);
			IS_VALID = (IS_VALID == null) ? null : quote(IS_VALID);
			IS_EFFECT = (IS_EFFECT == null) ? null : quote(IS_EFFECT);
			EFFECT_ID = (EFFECT_ID == null) ? null : quote(EFFECT_ID);
			EFFECT_DATE = (EFFECT_DATE == null) ? null : "to_date(" + quote(EFFECT_DATE) + ", 'YYYY-MM-DD')";
			REMARK = (REMARK == null) ? null : quote(REMARK);
			// Both amounts come out of the ternary unchanged, including 0.0.
			ORG_MONEY = (ORG_MONEY == 0.0D) ? 0.0D : ORG_MONEY;
			CUR_MONEY = (CUR_MONEY == 0.0D) ? 0.0D : CUR_MONEY;
			FILENAME = (FILENAME == null) ? null : quote(FILENAME);
			FILENAME_BLOBID = (FILENAME_BLOBID == null) ? null : quote(FILENAME_BLOBID);
			d_ATTR1 = (d_ATTR1 == null) ? null : quote(d_ATTR1);
			d_ATTR2 = (d_ATTR2 == null) ? null : quote(d_ATTR2);
			d_ATTR3 = (d_ATTR3 == null) ? null : quote(d_ATTR3);
			d_ATTR4 = (d_ATTR4 == null) ? null : quote(d_ATTR4);
			d_ATTR5 = (d_ATTR5 == null) ? null : quote(d_ATTR5);
			CO_VOU_NO = (CO_VOU_NO == null) ? null : quote(CO_VOU_NO);
			CO_VOU_INPUTOR_ID = (CO_VOU_INPUTOR_ID == null) ? null : quote(CO_VOU_INPUTOR_ID);
			CO_VOU_DATE = (CO_VOU_DATE == null) ? null : "to_date(" + quote(CO_VOU_DATE) + ", 'YYYY-MM-DD')";
			CP_VOU_NO = (CP_VOU_NO == null) ? null : quote(CP_VOU_NO);
			CP_VOU_INPUTOR_ID = (CP_VOU_INPUTOR_ID == null) ? null : quote(CP_VOU_INPUTOR_ID);
			CP_VOU_DATE = (CP_VOU_DATE == null) ? null : "to_date(" + quote(CP_VOU_DATE) + ", 'YYYY-MM-DD')";
			GL_VOU_NO = (GL_VOU_NO == null) ? null : quote(GL_VOU_NO);
			GL_VOU_INPUTOR_ID = (GL_VOU_INPUTOR_ID == null) ? null : quote(GL_VOU_INPUTOR_ID);
			GL_VOU_DATE = (GL_VOU_DATE == null) ? null : "to_date(" + quote(GL_VOU_DATE) + ", 'YYYY-MM-DD')";
			// The stamp keeps its numeric value in every case.
			STAMP = (STAMP == 0) ? 0 : STAMP;
			// These bill IDs are quoted the same way as the fields above. The declarations follow
			// the getters, but that has no effect on this pass.
			PLAN_CLEAR_BILL_ID = (PLAN_CLEAR_BILL_ID == null) ? null : quote(PLAN_CLEAR_BILL_ID);
			PLAN_AGENT_BILL_ID = (PLAN_AGENT_BILL_ID == null) ? null : quote(PLAN_AGENT_BILL_ID);
			PLAN_AGENT_DBILL_ID = (PLAN_AGENT_DBILL_ID == null) ? null : quote(PLAN_AGENT_DBILL_ID);
			PLAN_CO_BILL_ID = (PLAN_CO_BILL_ID == null) ? null : quote(PLAN_CO_BILL_ID);
			WF_CONTENT_BRIEF = (WF_CONTENT_BRIEF == null) ? null : quote(WF_CONTENT_BRIEF);
			// The flag is set last. The body contains nothing that could fail midway, because
			// quote is only ever called on non-null values.
			isPreConstruct = true;
		}
	}

	/**
	 * Doubles each single quote and wraps the result in single quotes. For example, A'B becomes
	 * 'A''B' and an empty string becomes ''. It must never receive null, which is why every caller
	 * checks for null first.
	 */
	private static String quote(String value) {
		return "'" + value.replace("'", "''") + "'";
	}
	
	/**
	 * Has no guard flag, and calling it again changes nothing because only null fields are
	 * replaced. If it runs after preConstruct, the still-null fields become empty strings and the
	 * already-quoted ones stay as they are.
	 */
	public void preNullConstruct()
	{
		DP_DETAIL_ID = (DP_DETAIL_ID == null) ? "" : DP_DETAIL_ID;
		INPUT_GROUP_ID = (INPUT_GROUP_ID == null) ? "" : INPUT_GROUP_ID;
		BI_BALANCE_ID = (BI_BALANCE_ID == null) ? "" : BI_BALANCE_ID;
		DP_BALANCE_ID = (DP_BALANCE_ID == null) ? "" : DP_BALANCE_ID;
		DP_BILL_ID = (DP_BILL_ID == null) ? "" : DP_BILL_ID;
		// The replacement here is "0", matching the default that preConstruct uses for this field,
		// rather than an empty string.
		IS_SUM_DP = (IS_SUM_DP == null) ? "0" : IS_SUM_DP;
		SUM_PD_ID = (SUM_PD_ID == null) ? "" : SUM_PD_ID;
		DP_IS_CARRYDOWN = (DP_IS_CARRYDOWN == null) ? "" : DP_IS_CARRYDOWN;
		// The field starts at "0", so this only applies if a caller explicitly set it to null.
		IS_BI_CONTROL = (IS_BI_CONTROL == null) ? "" : IS_BI_CONTROL;
		IS_DEC_BI = (IS_DEC_BI == null) ? "" : IS_DEC_BI;
		PM_ADJUST_CODE = (PM_ADJUST_CODE == null) ? "" : PM_ADJUST_CODE;
		BI_TARGET_CODE = (BI_TARGET_CODE == null) ? "" : BI_TARGET_CODE;
		CREATE_TYPE = (CREATE_TYPE == null) ? "" : CREATE_TYPE;
		PM_TYPE = (PM_TYPE == null) ? "" : PM_TYPE;
		// The int and double fields get the same unchanged-value ternaries as in preConstruct, so
		// only the strings are affected by this pass.
		BEGIN_MONTH = (BEGIN_MONTH == 1) ? 1 : BEGIN_MONTH;
		END_MONTH = (END_MONTH == 1) ? 1 : END_MONTH;
		INPUTOR_ID = (INPUTOR_ID == null) ? "" : INPUTOR_ID;
		// A null date becomes an empty string here, not a to_date expression, because this pass
		// does no quoting or wrapping.
		CDATE = (CDATE == null) ? "" : CDATE;
		ND = (ND == 2000) ? 2000 : ND;
		PROC_DATE = (PROC_DATE == null) ? "" : PROC_DATE;
		MONTH = (MONTH == 1) ? 1 : MONTH;
		ORG_CODE = (ORG_CODE == null) ? "" : ORG_CODE;
		CO_CODE = (CO_CODE == null) ? "" : CO_CODE;
		b_ACC_ID = (b_ACC_ID == null) ? "" : b_ACC_ID;
		b_ACC_CODE = (b_ACC_CODE == null) ? "" : b_ACC_CODE;
		OUTLAY_CODE = (OUTLAY_CODE == null) ? "" : OUTLAY_CODE;
		PROJECT_TYPE_CODE = (PROJECT_TYPE_CODE == null) ? "" : PROJECT_TYPE_CODE;
		PROJECT_CODE = (PROJECT_CODE == null) ? "" : PROJECT_CODE;
		FUND_CODE = (FUND_CODE == null) ? "" : FUND_CODE;
		ORIGIN_CODE = (ORIGIN_CODE == null) ? "" : ORIGIN_CODE;
		PAYTYPE_CODE = (PAYTYPE_CODE == null) ? "" : PAYTYPE_CODE;
		PAYOUT_CODE = (PAYOUT_CODE == null) ? "" : PAYOUT_CODE;
		MANAGE_CODE = (MANAGE_CODE == null) ? "" : MANAGE_CODE;
		INCEPTDOC_CODE = (INCEPTDOC_CODE == null) ? "" : INCEPTDOC_CODE;
		SENDDOC_TYPE_CODE = (SENDDOC_TYPE_CODE == null) ? "" : SENDDOC_TYPE_CODE;
		SENDDOC_CODE = (SENDDOC_CODE == null) ? "" : SENDDOC_CODE;
		PROCESS_INST_ID = (PROCESS_INST_ID == null) ? "" : PROCESS_INST_ID;
		AUDITOR_ID = (AUDITOR_ID == null) ? "" : AUDITOR_ID;
		a_DATE = (a_DATE == null) ? "" : a_DATE;
		a_OPINION = (a_OPINION == null) ? "" : a_OPINION;
		a_STATUS_CODE = (a_STATUS_CODE == null) ? "" : a_STATUS_CODE;
		AN_STATUS = (AN_STATUS == null) ? "" : AN_STATUS;
		// The field starts at "1", so it only becomes empty if it was set to null.
		IS_VALID = (IS_VALID == null) ? "" : IS_VALID;
		IS_EFFECT = (IS_EFFECT == null) ? "" : IS_EFFECT;
		EFFECT_ID = (EFFECT_ID == null) ? "" : EFFECT_ID;
		EFFECT_DATE = (EFFECT_DATE == null) ? "" : EFFECT_DATE;
		REMARK = (REMARK == null) ? "" : REMARK;
		ORG_MONEY = (ORG_MONEY == 0.0D) ? 0.0D : ORG_MONEY;
		CUR_MONEY = (CUR_MONEY == 0.0D) ? 0.0D : CUR_MONEY;
		FILENAME = (FILENAME == null) ? "" : FILENAME;
		FILENAME_BLOBID = (FILENAME_BLOBID == null) ? "" : FILENAME_BLOBID;
		d_ATTR1 = (d_ATTR1 == null) ? "" : d_ATTR1;
		d_ATTR2 = (d_ATTR2 == null) ? "" : d_ATTR2;
		d_ATTR3 = (d_ATTR3 == null) ? "" : d_ATTR3;
		d_ATTR4 = (d_ATTR4 == null) ? "" : d_ATTR4;
		d_ATTR5 = (d_ATTR5 == null) ? "" : d_ATTR5;
		CO_VOU_NO = (CO_VOU_NO == null) ? "" : CO_VOU_NO;
		CO_VOU_INPUTOR_ID = (CO_VOU_INPUTOR_ID == null) ? "" : CO_VOU_INPUTOR_ID;
		CO_VOU_DATE = (CO_VOU_DATE == null) ? "" : CO_VOU_DATE;
		CP_VOU_NO = (CP_VOU_NO == null) ? "" : CP_VOU_NO;
		CP_VOU_INPUTOR_ID = (CP_VOU_INPUTOR_ID == null) ? "" : CP_VOU_INPUTOR_ID;
		CP_VOU_DATE = (CP_VOU_DATE == null) ? "" : CP_VOU_DATE;
		GL_VOU_NO = (GL_VOU_NO == null) ? "" : GL_VOU_NO;
		GL_VOU_INPUTOR_ID = (GL_VOU_INPUTOR_ID == null) ? "" : GL_VOU_INPUTOR_ID;
		GL_VOU_DATE = (GL_VOU_DATE == null) ? "" : GL_VOU_DATE;
		STAMP = (STAMP == 0) ? 0 : STAMP;
		PLAN_CLEAR_BILL_ID = (PLAN_CLEAR_BILL_ID == null) ? "" : PLAN_CLEAR_BILL_ID;
		PLAN_AGENT_BILL_ID = (PLAN_AGENT_BILL_ID == null) ? "" : PLAN_AGENT_BILL_ID;
		PLAN_AGENT_DBILL_ID = (PLAN_AGENT_DBILL_ID == null) ? "" : PLAN_AGENT_DBILL_ID;
		PLAN_CO_BILL_ID = (PLAN_CO_BILL_ID == null) ? "" : PLAN_CO_BILL_ID; 
		// NEW_DP_BALANCE_ID is not handled in this pass either, so it can still be null
		// afterwards.
		WF_CONTENT_BRIEF = (WF_CONTENT_BRIEF == null) ? "" : WF_CONTENT_BRIEF;
	}
	
	/**
	 * Returns the current form of the field, which is raw before preConstruct and quoted after it,
	 * so callers need to know which pass has run.
	 */
	public String getDP_DETAIL_ID() {
		return DP_DETAIL_ID;
	}
	/**
	 * Storing a value does not reset isPreConstruct. A value set after the first preConstruct call
	 * will not be quoted.
	 */
	public void setDP_DETAIL_ID(String dP_DETAIL_ID) {
		DP_DETAIL_ID = dP_DETAIL_ID;
	}
	public void setINPUT_GROUP_ID(String iNPUT_GROUP_ID) {
		INPUT_GROUP_ID = iNPUT_GROUP_ID;
	}
	public String getINPUT_GROUP_ID() {
		return INPUT_GROUP_ID;
	}
	public void setBI_BALANCE_ID(String bI_BALANCE_ID) {
		BI_BALANCE_ID = bI_BALANCE_ID;
	}
	public String getBI_BALANCE_ID() {
		return BI_BALANCE_ID;
	}
	public void setDP_BALANCE_ID(String dP_BALANCE_ID) {
		DP_BALANCE_ID = dP_BALANCE_ID;
	}
	public String getDP_BALANCE_ID() {
		return DP_BALANCE_ID;
	}
	public void setDP_BILL_ID(String dP_BILL_ID) {
		DP_BILL_ID = dP_BILL_ID;
	}
	public String getDP_BILL_ID() {
		return DP_BILL_ID;
	}
	/**
	 * Passing null here lets either conversion pass substitute "0".
	 */
	public void setIS_SUM_DP(String iS_SUM_DP) {
		IS_SUM_DP = iS_SUM_DP;
	}
	public String getIS_SUM_DP() {
		return IS_SUM_DP;
	}
	public void setSUM_PD_ID(String sUM_PD_ID) {
		SUM_PD_ID = sUM_PD_ID;
	}
	public String getSUM_PD_ID() {
		return SUM_PD_ID;
	}
	public void setDP_IS_CARRYDOWN(String dP_IS_CARRYDOWN) {
		DP_IS_CARRYDOWN = dP_IS_CARRYDOWN;
	}
	public String getDP_IS_CARRYDOWN() {
		return DP_IS_CARRYDOWN;
	}
	/**
	 * Setting null overrides the "0" default. preConstruct then leaves it null, while
	 * preNullConstruct turns it into an empty string.
	 */
	public void setIS_BI_CONTROL(String iS_BI_CONTROL) {
		IS_BI_CONTROL = iS_BI_CONTROL;
	}
	public String getIS_BI_CONTROL() {
		return IS_BI_CONTROL;
	}
	public void setIS_DEC_BI(String iS_DEC_BI) {
		IS_DEC_BI = iS_DEC_BI;
	}
	public String getIS_DEC_BI() {
		return IS_DEC_BI;
	}
	public void setPM_ADJUST_CODE(String pM_ADJUST_CODE) {
		PM_ADJUST_CODE = pM_ADJUST_CODE;
	}
	public String getPM_ADJUST_CODE() {
		return PM_ADJUST_CODE;
	}
	public void setBI_TARGET_CODE(String bI_TARGET_CODE) {
		BI_TARGET_CODE = bI_TARGET_CODE;
	}
	public String getBI_TARGET_CODE() {
		return BI_TARGET_CODE;
	}
	public void setCREATE_TYPE(String cREATE_TYPE) {
		CREATE_TYPE = cREATE_TYPE;
	}
	public String getCREATE_TYPE() {
		return CREATE_TYPE;
	}
	public void setPM_TYPE(String pM_TYPE) {
		PM_TYPE = pM_TYPE;
	}
	public String getPM_TYPE() {
		return PM_TYPE;
	}
	/**
	 * No check ties this to END_MONTH or to a range of months. The value is stored exactly as
	 * given.
	 */
	public void setBEGIN_MONTH(int bEGIN_MONTH) {
		BEGIN_MONTH = bEGIN_MONTH;
	}
	public int getBEGIN_MONTH() {
		return BEGIN_MONTH;
	}
	public void setEND_MONTH(int eND_MONTH) {
		END_MONTH = eND_MONTH;
	}
	public int getEND_MONTH() {
		return END_MONTH;
	}
	public void setINPUTOR_ID(String iNPUTOR_ID) {
		INPUTOR_ID = iNPUTOR_ID;
	}
	public String getINPUTOR_ID() {
		return INPUTOR_ID;
	}
	/**
	 * Give the date as 'YYYY-MM-DD' text if preConstruct is going to run, since that is the only
	 * pattern it wraps the value with.
	 */
	public void setCDATE(String cDATE) {
		CDATE = cDATE;
	}
	public String getCDATE() {
		return CDATE;
	}
	/**
	 * The year is stored as given, with no range check.
	 */
	public void setND(int nD) {
		ND = nD;
	}
	public int getND() {
		return ND;
	}
	public void setPROC_DATE(String pROC_DATE) {
		PROC_DATE = pROC_DATE;
	}
	public String getPROC_DATE() {
		return PROC_DATE;
	}
	public void setMONTH(int mONTH) {
		MONTH = mONTH;
	}
	public int getMONTH() {
		return MONTH;
	}
	public void setORG_CODE(String oRG_CODE) {
		ORG_CODE = oRG_CODE;
	}
	public String getORG_CODE() {
		return ORG_CODE;
	}
	public void setCO_CODE(String cO_CODE) {
		CO_CODE = cO_CODE;
	}
	public String getCO_CODE() {
		return CO_CODE;
	}
	/**
	 * The parameter has the same name as the field, so this. is needed here to assign to the field
	 * rather than to the parameter itself.
	 */
	public void setB_ACC_ID(String b_ACC_ID) {
		this.b_ACC_ID = b_ACC_ID;
	}
	public void setB_ACC_CODE(String b_ACC_CODE) {
		this.b_ACC_CODE = b_ACC_CODE;
	}
	/**
	 * Like the other date fields, this needs 'YYYY-MM-DD' text to suit the to_date wrapping done
	 * by preConstruct.
	 */
	public void setA_DATE(String a_DATE) {
		this.a_DATE = a_DATE;
	}
	public void setA_OPINION(String a_OPINION) {
		this.a_OPINION = a_OPINION;
	}
	public void setA_STATUS_CODE(String a_STATUS_CODE) {
		this.a_STATUS_CODE = a_STATUS_CODE;
	}
	/**
	 * This and the other d_ATTR setters store free text, which preConstruct will later quote like
	 * any other string.
	 */
	public void setD_ATTR1(String d_ATTR1) {
		this.d_ATTR1 = d_ATTR1;
	}
	public void setD_ATTR2(String d_ATTR2) {
		this.d_ATTR2 = d_ATTR2;
	}
	public void setD_ATTR3(String d_ATTR3) {
		this.d_ATTR3 = d_ATTR3;
	}
	public void setD_ATTR4(String d_ATTR4) {
		this.d_ATTR4 = d_ATTR4;
	}
	public void setD_ATTR5(String d_ATTR5) {
		this.d_ATTR5 = d_ATTR5;
	}
	/**
	 * The only field that neither conversion pass rewrites, so what is set here is what the getter
	 * returns.
	 */
	public void setNEW_DP_BALANCE_ID(String nEW_DP_BALANCE_ID) {
		NEW_DP_BALANCE_ID = nEW_DP_BALANCE_ID;
	}
	/**
	 * Stored as an int. No pass changes it.
	 */
	public void setSTAMP(int sTAMP) {
		STAMP = sTAMP;
	}
	/**
	 * Expected in the same 'YYYY-MM-DD' text form as the other dates if preConstruct will run
	 * later.
	 */
	public void setGL_VOU_DATE(String gL_VOU_DATE) {
		GL_VOU_DATE = gL_VOU_DATE;
	}
	public void setGL_VOU_INPUTOR_ID(String gL_VOU_INPUTOR_ID) {
		GL_VOU_INPUTOR_ID = gL_VOU_INPUTOR_ID;
	}
	public void setGL_VOU_NO(String gL_VOU_NO) {
		GL_VOU_NO = gL_VOU_NO;
	}
	public void setCP_VOU_DATE(String cP_VOU_DATE) {
		CP_VOU_DATE = cP_VOU_DATE;
	}
	public void setCP_VOU_INPUTOR_ID(String cP_VOU_INPUTOR_ID) {
		CP_VOU_INPUTOR_ID = cP_VOU_INPUTOR_ID;
	}
	public void setCP_VOU_NO(String cP_VOU_NO) {
		CP_VOU_NO = cP_VOU_NO;
	}
	public void setCO_VOU_DATE(String cO_VOU_DATE) {
		CO_VOU_DATE = cO_VOU_DATE;
	}
	public void setCO_VOU_INPUTOR_ID(String cO_VOU_INPUTOR_ID) {
		CO_VOU_INPUTOR_ID = cO_VOU_INPUTOR_ID;
	}
	public void setCO_VOU_NO(String cO_VOU_NO) {
		CO_VOU_NO = cO_VOU_NO;
	}
	public void setFILENAME_BLOBID(String fILENAME_BLOBID) {
		FILENAME_BLOBID = fILENAME_BLOBID;
	}
	public void setFILENAME(String fILENAME) {
		FILENAME = fILENAME;
	}
	/**
	 * The value is kept as a double. Neither pass changes it, not even 0.0.
	 */
	public void setCUR_MONEY(double cUR_MONEY) {
		CUR_MONEY = cUR_MONEY;
	}
	public void setORG_MONEY(double oRG_MONEY) {
		ORG_MONEY = oRG_MONEY;
	}
	public void setREMARK(String rEMARK) {
		REMARK = rEMARK;
	}
	public void setEFFECT_DATE(String eFFECT_DATE) {
		EFFECT_DATE = eFFECT_DATE;
	}
	public void setEFFECT_ID(String eFFECT_ID) {
		EFFECT_ID = eFFECT_ID;
	}
	/**
	 * This overrides the "0" default. If null is set, preConstruct keeps it null and
	 * preNullConstruct makes it empty.
	 */
	public void setIS_EFFECT(String iS_EFFECT) {
		IS_EFFECT = iS_EFFECT;
	}
	/**
	 * This overrides the "1" default, following the same null handling in each pass as IS_EFFECT.
	 */
	public void setIS_VALID(String iS_VALID) {
		IS_VALID = iS_VALID;
	}
	public void setAN_STATUS(String aN_STATUS) {
		AN_STATUS = aN_STATUS;
	}
	public void setAUDITOR_ID(String aUDITOR_ID) {
		AUDITOR_ID = aUDITOR_ID;
	}
	public void setPROCESS_INST_ID(String pROCESS_INST_ID) {
		PROCESS_INST_ID = pROCESS_INST_ID;
	}
	public void setSENDDOC_CODE(String sENDDOC_CODE) {
		SENDDOC_CODE = sENDDOC_CODE;
	}
	public void setSENDDOC_TYPE_CODE(String sENDDOC_TYPE_CODE) {
		SENDDOC_TYPE_CODE = sENDDOC_TYPE_CODE;
	}
	public void setINCEPTDOC_CODE(String iNCEPTDOC_CODE) {
		INCEPTDOC_CODE = iNCEPTDOC_CODE;
	}
	public void setMANAGE_CODE(String mANAGE_CODE) {
		MANAGE_CODE = mANAGE_CODE;
	}
	public void setPAYOUT_CODE(String pAYOUT_CODE) {
		PAYOUT_CODE = pAYOUT_CODE;
	}
	public void setPAYTYPE_CODE(String pAYTYPE_CODE) {
		PAYTYPE_CODE = pAYTYPE_CODE;
	}
	public void setORIGIN_CODE(String oRIGIN_CODE) {
		ORIGIN_CODE = oRIGIN_CODE;
	}
	public void setFUND_CODE(String fUND_CODE) {
		FUND_CODE = fUND_CODE;
	}
	public void setPROJECT_CODE(String pROJECT_CODE) {
		PROJECT_CODE = pROJECT_CODE;
	}
	public void setPROJECT_TYPE_CODE(String pROJECT_TYPE_CODE) {
		PROJECT_TYPE_CODE = pROJECT_TYPE_CODE;
	}
	public void setOUTLAY_CODE(String oUTLAY_CODE) {
		OUTLAY_CODE = oUTLAY_CODE;
	}
	/**
	 * The getters from here on return the quoted form for strings once preConstruct has run, and
	 * return numbers unchanged.
	 */
	public String getB_ACC_ID() {
		return b_ACC_ID;
	}
	public String getB_ACC_CODE() {
		return b_ACC_CODE;
	}
	/**
	 * After preConstruct this returns the whole to_date(...) expression, not the bare date text.
	 */
	public String getA_DATE() {
		return a_DATE;
	}
	public String getA_OPINION() {
		return a_OPINION;
	}
	public String getA_STATUS_CODE() {
		return a_STATUS_CODE;
	}
	public String getD_ATTR1() {
		return d_ATTR1;
	}
	public String getD_ATTR2() {
		return d_ATTR2;
	}
	public String getD_ATTR3() {
		return d_ATTR3;
	}
	public String getD_ATTR4() {
		return d_ATTR4;
	}
	public String getD_ATTR5() {
		return d_ATTR5;
	}
	/**
	 * Returns the raw value even after preConstruct, because that pass does not touch this field.
	 */
	public String getNEW_DP_BALANCE_ID() {
		return NEW_DP_BALANCE_ID;
	}
	public int getSTAMP() {
		return STAMP;
	}
	public String getGL_VOU_DATE() {
		return GL_VOU_DATE;
	}
	public String getGL_VOU_INPUTOR_ID() {
		return GL_VOU_INPUTOR_ID;
	}
	public String getGL_VOU_NO() {
		return GL_VOU_NO;
	}
	public String getCP_VOU_DATE() {
		return CP_VOU_DATE;
	}
	public String getCP_VOU_INPUTOR_ID() {
		return CP_VOU_INPUTOR_ID;
	}
	public String getCP_VOU_NO() {
		return CP_VOU_NO;
	}
	public String getCO_VOU_DATE() {
		return CO_VOU_DATE;
	}
	public String getCO_VOU_INPUTOR_ID() {
		return CO_VOU_INPUTOR_ID;
	}
	public String getCO_VOU_NO() {
		return CO_VOU_NO;
	}
	public String getFILENAME_BLOBID() {
		return FILENAME_BLOBID;
	}
	public String getFILENAME() {
		return FILENAME;
	}
	/**
	 * Returns the stored double. No conversion pass changes it.
	 */
	public double getCUR_MONEY() {
		return CUR_MONEY;
	}
	public double getORG_MONEY() {
		return ORG_MONEY;
	}
	public String getREMARK() {
		return REMARK;
	}
	public String getEFFECT_DATE() {
		return EFFECT_DATE;
	}
	public String getEFFECT_ID() {
		return EFFECT_ID;
	}
	/**
	 * After preConstruct this returns '0' with quotes, unless the field was set otherwise.
	 */
	public String getIS_EFFECT() {
		return IS_EFFECT;
	}
	public String getIS_VALID() {
		return IS_VALID;
	}
	public String getAN_STATUS() {
		return AN_STATUS;
	}
	public String getAUDITOR_ID() {
		return AUDITOR_ID;
	}
	public String getPROCESS_INST_ID() {
		return PROCESS_INST_ID;
	}
	public String getSENDDOC_CODE() {
		return SENDDOC_CODE;
	}
	public String getSENDDOC_TYPE_CODE() {
		return SENDDOC_TYPE_CODE;
	}
	public String getINCEPTDOC_CODE() {
		return INCEPTDOC_CODE;
	}
	public String getMANAGE_CODE() {
		return MANAGE_CODE;
	}
	public String getPAYOUT_CODE() {
		return PAYOUT_CODE;
	}
	public String getPAYTYPE_CODE() {
		return PAYTYPE_CODE;
	}
	public String getORIGIN_CODE() {
		return ORIGIN_CODE;
	}
	public String getFUND_CODE() {
		return FUND_CODE;
	}
	public String getPROJECT_CODE() {
		return PROJECT_CODE;
	}
	public String getPROJECT_TYPE_CODE() {
		return PROJECT_TYPE_CODE;
	}
	/**
	 * Like the other code getters, this returns null, empty or quoted text depending on which pass
	 * ran last.
	 */
	public String getOUTLAY_CODE() {
		return OUTLAY_CODE;
	}
}
