/*
 * Holds one voucher entry as paired debit and credit values, each a nullable String, with plain
 * getters and setters and no logic or checks.
 */
package com.gartetia.gk.vo;

public class AccountVOU {
	/**
	 * Every field starts as null, so getters return null until set; amounts stay strings and are
	 * never parsed or checked for balance here.
	 */
	private String vouId=null;//凭证id
	private String dAccCode=null;//借方科目编码 
	private String cAccCode=null;//贷方科目编码
	private String dAssRelationId=null;//借方辅助核算id
	private String cAssRelationId=null;//贷方辅助核算id
	private String dCurMoney=null;//借方金额
	private String cCurMoney=null;//贷方金额
	private String coCode=null;
	private String accountId=null;//帐套
	private String accountKind=null;//账套用途
	private String dArrr3=null;
	private String dArrr4=null;
	private String dArrr5=null;
	private String dRemark=null;//借方凭证摘要
	private String cRemark=null;//贷方凭证摘要
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	/**
	 * Accessor names capitalize the one-letter prefix, so JavaBeans introspection sees properties
	 * such as CAccCode and DCurMoney rather than cAccCode, which matters for any name-based
	 * property mapping.
	 */
	public String getCAccCode() {
		return cAccCode;
	}
	public void setCAccCode(String code) {
		cAccCode = code;
	}
	public String getCCurMoney() {
		return cCurMoney;
	}
	public void setCCurMoney(String curMoney) {
		cCurMoney = curMoney;
	}
	public String getCoCode() {
		return coCode;
	}
	public void setCoCode(String coCode) {
		this.coCode = coCode;
	}
	public String getCRemark() {
		return cRemark;
	}
	public void setCRemark(String remark) {
		cRemark = remark;
	}
	public String getDAccCode() {
		return dAccCode;
	}
	public void setDAccCode(String code) {
		dAccCode = code;
	}
	public String getDArrr3() {
		return dArrr3;
	}
	public void setDArrr3(String arrr3) {
		dArrr3 = arrr3;
	}
	public String getDArrr4() {
		return dArrr4;
	}
	public void setDArrr4(String arrr4) {
		dArrr4 = arrr4;
	}
	public String getDArrr5() {
		return dArrr5;
	}
	public void setDArrr5(String arrr5) {
		dArrr5 = arrr5;
	}
	public String getDCurMoney() {
		return dCurMoney;
	}
	public void setDCurMoney(String curMoney) {
		dCurMoney = curMoney;
	}
	public String getDRemark() {
		return dRemark;
	}
	public void setDRemark(String remark) {
		dRemark = remark;
	}
	public String getVouId() {
		return vouId;
	}
	public void setVouId(String vouId) {
		this.vouId = vouId;
	}
	/**
	 * accountKind and accountId are set independently, and nothing here keeps them consistent.
	 */
	public String getAccountKind() {
		return accountKind;
	}
	public void setAccountKind(String accountKind) {
		this.accountKind = accountKind;
	}

	/**
	 * Both relation-id setters take a parameter named assRelationId without the prefix; only the
	 * method name selects the debit or credit side.
	 */
	public String getCAssRelationId() {
		return cAssRelationId;
	}
	public void setCAssRelationId(String assRelationId) {
		cAssRelationId = assRelationId;
	}
	public String getDAssRelationId() {
		return dAssRelationId;
	}
	public void setDAssRelationId(String assRelationId) {
		dAssRelationId = assRelationId;
	}
}
