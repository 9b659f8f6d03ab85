/*
 * Carries the inputs for one accounting operation as a mutable bean: context codes, dates and a
 * year, a master record held as a Hashtable, detail rows held as an ArrayList, and names of fields
 * plus type codes. Each property is read and written only through its plain getter and setter,
 * with no checks, copying or derived values, so callers may fill it in any order and read it back
 * unchanged.
 */
package com.gartetia.gk.vo;

import java.util.ArrayList;
import java.util.Hashtable;

public class AccountVO {
	/**
	 * Every String property starts as the empty string rather than null, so reads before any set
	 * return ""; passing null to a setter replaces that, and later reads return null.
	 */
	private String systemCode = "";
	private String systemName = "";
	private String compoCode = "";
	private String userCode = "";
	private String coCode = "";
	/**
	 * Dates are plain strings; no format is parsed or enforced here, so callers must agree on one.
	 */
	private String vouDate="";
	private String transactionDate = "";
	private String systemDate = "";
	/**
	 * Zero is both the default and a value a caller can set, so an unset year cannot be told apart
	 * from 0.
	 */
	private int year = 0;
	/**
	 * Raw, untyped collections whose element types are never checked, so readers must cast; both
	 * stay null until set. As a Hashtable, master rejects null keys and values when entries are
	 * put into it.
	 */
	private Hashtable master = null;
	private ArrayList detail = null;
	private String summary = "";
	/**
	 * The only property with a non-empty default; the other field-name properties start empty.
	 */
	private String moneyFieldName="CUR_MONEY";
	private String carryforwardMoneyFieldName="";
	private String billTypeCode="";
	private String carryforwardBillTypeCode="";
	private String accountKindCode="";
	private String operationTypeCode="";
	private String fundCode="";
	private String accountVoucherFieldName="";
	private String bankAccountFieldName="";
	private String outerIdField="";
	
    public String getOuterIdField() {
		return outerIdField;
	}

	public void setOuterIdField(String outerIdField) {
		this.outerIdField = outerIdField;
	}

	public String getBankAccountFieldName() {
		return bankAccountFieldName;
	}

	public void setBankAccountFieldName(String bankAccountFieldName) {
		this.bankAccountFieldName = bankAccountFieldName;
	}

	public String getCarryforwardBillTypeCode() {
		return carryforwardBillTypeCode;
	}

	public void setCarryforwardBillTypeCode(String carryforwardBillTypeCode) {
		this.carryforwardBillTypeCode = carryforwardBillTypeCode;
	}

	public String getCarryforwardMoneyFieldName() {
		return carryforwardMoneyFieldName;
	}

	public void setCarryforwardMoneyFieldName(String carryforwardMoneyFieldName) {
		this.carryforwardMoneyFieldName = carryforwardMoneyFieldName;
	}

	public String getAccountVoucherFieldName() {
		return accountVoucherFieldName;
	}

	public void setAccountVoucherFieldName(String accountVoucherFieldName) {
		this.accountVoucherFieldName = accountVoucherFieldName;
	}

	public String getFundCode() {
		return fundCode;
	}

	public void setFundCode(String fundCode) {
		this.fundCode = fundCode;
	}

	public String getOperationTypeCode() {
		return operationTypeCode;
	}

	public void setOperationTypeCode(String operationTypeCode) {
		this.operationTypeCode = operationTypeCode;
	}

	public String getAccountKindCode() {
		return accountKindCode;
	}

	public void setAccountKindCode(String accountKindCode) {
		this.accountKindCode = accountKindCode;
	}

	public String getBillTypeCode() {
		return billTypeCode;
	}

	public void setBillTypeCode(String billTypeCode) {
		this.billTypeCode = billTypeCode;
	}

	public String getMoneyFieldName() {
		return moneyFieldName;
	}

	public void setMoneyFieldName(String moneyFieldName) {
		this.moneyFieldName = moneyFieldName;
	}

	/**
	 * Returns the stored reference itself, and setMaster stores the given table without copying,
	 * so changes made through it are seen by every holder of this object.
	 */
	public Hashtable getMaster() {
		return master;
	}

	public void setMaster(Hashtable master) {
		this.master = master;
	}
	
	public String getCoCode() {
		return coCode;
	}

	public void setCoCode(String coCode) {
		this.coCode = coCode;
	}

	public String getCompoCode() {
		return compoCode;
	}

	public void setCompoCode(String compoCode) {
		this.compoCode = compoCode;
	}

	/**
	 * Like master, the list is shared by reference in both directions.
	 */
	public ArrayList getDetail() {
		return detail;
	}

	public void setDetail(ArrayList detail) {
		this.detail = detail;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSystemCode() {
		return systemCode;
	}

	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}

	public String getSystemDate() {
		return systemDate;
	}

	public void setSystemDate(String systemDate) {
		this.systemDate = systemDate;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public String getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	} 
	/**
	 * vouDate, transactionDate and systemDate are independent strings; nothing here links or
	 * cross-checks them.
	 */
	public String getVouDate() {
		return vouDate;
	}
	public void setVouDate(String vouDate) {
		this.vouDate = vouDate;
	}

}
