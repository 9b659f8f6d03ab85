/*
 * Holds seven payer fields as strings: the ID number, the account area code and name, the account
 * number, the bank's full name, and the interbank node code and name. The constructor sets all
 * seven in one fixed argument order. Each field then has a plain getter and setter with no checks.
 */
package com.gartetia.gk.common;

/**
 * 定义付款人的信息变量
 */
public class PayInfoBean {
	private String payCode;//付款人证件号码
	private String payAccCode;//付款人账户开户地区代码
	private String payAccName;//付款人账户开户地区名称
	private String payBankNodeCode;//付款人开户行联行行号
	private String payBankNodeName;//付款人开户行联行行名
	private String payBankNo;//付款人开户行全称
	private String payBankAccCode;//付款人账户号码
	
	/**
	 * The argument order differs from the field order: the account number comes fourth, before the
	 * bank full name, node code and node name. All arguments are strings, so passing them in the
	 * wrong order still compiles.
	 */
	public PayInfoBean(String payCode,String payAccCode,String payAccName,String payBankAccCode,String payBankNo,String payBankNodeCode,String payBankNodeName) {
		this.payCode = payCode;
		this.payAccCode = payAccCode;
		this.payAccName = payAccName;
		this.payBankAccCode = payBankAccCode;
		this.payBankNo = payBankNo;
		this.payBankNodeCode = payBankNodeCode;
		this.payBankNodeName = payBankNodeName;
	}
	
	/**
	 * 付款人证件号码
	 * @param payCode
	 */
	public void setPayCode(String payCode) {
		// Each setter stores the value as given, including null or empty strings, and changes no
		// other field.
		this.payCode = payCode; 
	} 
	
	/**
	 * 付款人证件号码
	 */
	public String getPayCode() {
			return payCode;
	} 
	
	/**
	 * 付款人账户开户地区代码
	 * @param payAccCode
	 */
	public void setPayAccCode(String payAccCode) {
		this.payAccCode = payAccCode; 
	} 
	
	/**
	 * 付款人账户开户地区代码
	 */
	public String getPayAccCode() {
			return payAccCode;
	} 
	
	/**
	 * 付款人账户开户地区名称
	 * @param payAccName
	 */
	public void setPayAccName(String payAccName) {
		this.payAccName = payAccName; 
	} 
	
	/**
	 * 付款人账户开户地区名称
	 */
	public String getPayAccName() {
			return payAccName;
	} 
	
	/**
	 * 付款人开户行全称
	 * @param payBankNo
	 */
	public void setPayBankNo(String payBankNo) {
		this.payBankNo = payBankNo; 
	} 
	
	/**
	 * 付款人开户行全称
	 */
	public String getPayBankNo() {
			return payBankNo;
	} 
	
	/**
	 * 付款人开户行联行行号
	 * @param payBankNodeCode
	 */
	public void setPayBankNodeCode(String payBankNodeCode) {
		this.payBankNodeCode = payBankNodeCode; 
	} 
	
	/**
	 * 付款人开户行联行行号
	 */
	public String getPayBankNodeCode() {
			return payBankNodeCode;
	} 
	
	/**
	 * 付款人开户行联行行名
	 * @param payBankNodeName
	 */
	public void setPayBankNodeName(String payBankNodeName) {
		this.payBankNodeName = payBankNodeName; 
	} 
	
	/**
	 * 付款人开户行联行行名
	 */
	public String getPayBankNodeName() {
			return payBankNodeName;
	} 
	
	/**
	 * 付款人账户号码
	 * @param payBankAccCode
	 */
	public void setPayBankAccCode(String payBankAccCode) {
		this.payBankAccCode = payBankAccCode; 
	} 
	
	/**
	 * 付款人账户号码
	 */
	public String getPayBankAccCode() {
			return payBankAccCode;
	} 
 
}
