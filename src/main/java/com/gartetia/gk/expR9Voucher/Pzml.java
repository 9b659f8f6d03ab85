/*
 * Holds one voucher header as text fields and gathers its entry lines into two maps, one for debit
 * lines and one for credit lines. Adding a line whose key is already present does not store a
 * second entry: its amount, and its Pzflmx amount when both sides have one, is summed into the
 * stored line. The static methods build a section header, a column-name row and an end marker.
 * value2String builds one data row whose 23 fields follow the order of column2String. Fields are
 * split by char 0x02 and each row ends with "@Enter@".
 */
package com.gartetia.gk.expR9Voucher;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Pzml {
	
	/**
	 * Goes between fields; the last field of a row gets the row terminator instead of this
	 * separator.
	 */
	private final static char specialChar = 0x02;
	private final static String preEnter = "@Enter";
	private final static String aftEnter = "@";
	/**
	 * Used by head2String to build the section header "[gl_pzml]".
	 */
	public final static String myName = "gl_pzml";
	
	private String gsdm = "";//公司代码
	private String kjqj = "";//会计期间 
	private String pzly = "";//凭证类型
	private String pzh = "";//凭证号
    private String pzrq = "";//凭证日期 
	private String fjzs = "";//附件张数
	private String srID = "";//凭证录入人员ID 
	private String sr = "";//凭证录入人员
	private String shID = "";//凭证审核人员ID
	private String sh = "";//凭证审核人员
	private String jsr = "";
	private String jzrID = "";//凭证记帐人员ID 
	private String jzr = "";//凭证记帐人
	private String srrq = "";//凭证输入日期 
	private String shrq = "";//凭证审核日期
	private String jzrq = "";//凭证记帐日期
	private String pzhzkmdy = "";//科目对应类型
	private String pzhzbz = "";//凭证汇总币种类型
	private String zt = "";//记账/审批状态
	private String pzzy = "";//凭证摘要
	private String pzje = "";//凭证金额
	private String CN = "";
	private String BZ = "";//备注
	
	/**
	 * Not written by column2String or value2String, so it is kept in memory only and is not part
	 * of the output row.
	 */
	private String kjzg = "";//会计主管
	
	/**
	 * Like kjzg, not part of the output row.
	 */
	private String curId = "";
	
	/**
	 * Raw HashMap from a key string to the first Pznr added under that key; later lines with the
	 * same key are summed into that stored object.
	 */
	private Map pznrsJ;//借方科目详细信息
	/**
	 * Keyed by Pznr.genKey, which leaves out department and project, so credit lines merge more
	 * coarsely than debit lines.
	 */
	private Map pznrsD;//贷方科目详细信息
	
	public String getBZ() {
		return BZ;
	}
	public void setBZ(String bz) {
		BZ = bz;
	}
	public String getCN() {
		return CN;
	}
	public void setCN(String cn) {
		CN = cn;
	}
	public String getFjzs() {
		return fjzs;
	}
	public void setFjzs(String fjzs) {
		this.fjzs = fjzs;
	}
	public String getGsdm() {
		return gsdm;
	}
	public void setGsdm(String gsdm) {
		this.gsdm = gsdm;
	}
	public String getJsr() {
		return jsr;
	}
	public void setJsr(String jsr) {
		this.jsr = jsr;
	}
	public String getJzr() {
		return jzr;
	}
	public void setJzr(String jzr) {
		this.jzr = jzr;
	}
	public String getJzrID() {
		return jzrID;
	}
	public void setJzrID(String jzrID) {
		this.jzrID = jzrID;
	}
	public String getJzrq() {
		return jzrq;
	}
	public void setJzrq(String jzrq) {
		this.jzrq = jzrq;
	}
	public String getKjqj() {
		return kjqj;
	}
	public void setKjqj(String kjqj) {
		this.kjqj = kjqj;
	}
	
	public String getKjzg() {
		return kjzg;
	}
	public void setKjzg(String kjzg) {
		this.kjzg = kjzg;
	}
	public String getPzh() {
		return pzh;
	}
	public void setPzh(String pzh) {
		this.pzh = pzh;
	}
	public String getPzhzbz() {
		return pzhzbz;
	}
	public void setPzhzbz(String pzhzbz) {
		this.pzhzbz = pzhzbz;
	}
	public String getPzhzkmdy() {
		return pzhzkmdy;
	}
	public void setPzhzkmdy(String pzhzkmdy) {
		this.pzhzkmdy = pzhzkmdy;
	}
	public String getPzje() {
		return pzje;
	}
	public void setPzje(String pzje) {
		this.pzje = pzje;
	}
	public String getPzly() {
		return pzly;
	}
	public void setPzly(String pzly) {
		this.pzly = pzly;
	}
	public String getPzrq() {
		return pzrq;
	}
	public void setPzrq(String pzrq) {
		this.pzrq = pzrq;
	}
	public String getPzzy() {
		return pzzy;
	}
	public void setPzzy(String pzzy) {
		this.pzzy = pzzy;
	}
	public String getSh() {
		return sh;
	}
	public void setSh(String sh) {
		this.sh = sh;
	}
	public String getShrq() {
		return shrq;
	}
	public void setShrq(String shrq) {
		this.shrq = shrq;
	}
	public String getSr() {
		return sr;
	}
	public void setSr(String sr) {
		this.sr = sr;
	}
	public String getSrrq() {
		return srrq;
	}
	public void setSrrq(String srrq) {
		this.srrq = srrq;
	}
	public String getZt() {
		return zt;
	}
	public void setZt(String zt) {
		this.zt = zt;
	}
	
	public String getShID() {
		return shID;
	}
	public void setShID(String shID) {
		this.shID = shID;
	}
	public String getSrID() {
		return srID;
	}
	public void setSrID(String srID) {
		this.srID = srID;
	}
	public String getCurId() {
		return curId;
	}
	public void setCurId(String curId) {
		this.curId = curId;
	}
	
	/**
	 * Both maps exist from construction, so the add and get methods never see a null map.
	 */
	public Pzml(){
		pznrsJ = new HashMap();
		pznrsD = new HashMap();
	}
	/**
	 * The key is read from the line's current fields when it is added, so changing kmdm, bmdm,
	 * xmdm or the Pzflmx afterwards does not re-key it. Example: a line with je "100.50" followed
	 * by a line with the same key and je " 20 " leaves one stored line with je "120.50".
	 */
	public void addPznrJ(Pznr pznr){
		if(pznrsJ.containsKey(pznr.genDetailKey())){
			{
				Pznr temp1 = (Pznr)pznrsJ.get(pznr.genDetailKey());
				// The amount is kept as text, so merging parses both values as decimals and writes
				// the sum back as plain text; an empty or non-numeric je throws
				// NumberFormatException.
				temp1.setJe(new BigDecimal(temp1.getJe().trim()).add(new BigDecimal(pznr.getJe().trim())).toPlainString());
				Pzflmx pzflmx1 = temp1.getPzflmx();
				Pzflmx pzflmx2= pznr.getPzflmx();
				// When either line has no Pzflmx, only the line amount is summed and the incoming
				// detail amount is not carried over.
				if(pzflmx1!=null && pzflmx2!=null){
					pzflmx1.setJe(new BigDecimal(pzflmx1.getJe().trim()).add(new BigDecimal(pzflmx2.getJe().trim())).toPlainString());
				}
			}
		}else {
			// Debit lines are stored and merged under genDetailKey (subject + department + project +
			// assist code).
			pznrsJ.put(pznr.genDetailKey(), pznr);
		}
	}
	/**
	 * Example: credit lines with kmdm "2202" and bmdm "01" and "02", and no Pzflmx, both get key
	 * "2202" and merge into one line, while addPznrJ would keep them apart.
	 */
	public void addPznrD(Pznr pznr){
		if(pznrsD.containsKey(pznr.genKey())){
			Pznr temp2 = (Pznr)pznrsD.get(pznr.genKey());
			// Same decimal summing as the debit side; the first Pznr stored is mutated in
			// place and the incoming one is dropped.
			temp2.setJe(new BigDecimal(temp2.getJe().trim()).add(new BigDecimal(pznr.getJe().trim())).toPlainString());
			Pzflmx pzflmx1 = temp2.getPzflmx();
			Pzflmx pzflmx2= pznr.getPzflmx();
			if(pzflmx1!=null && pzflmx2!=null){
				pzflmx1.setJe(new BigDecimal(pzflmx1.getJe().trim()).add(new BigDecimal(pzflmx2.getJe().trim())).toPlainString());
			}
		}else{
			pznrsD.put(pznr.genKey(),pznr); 
		} 
	}
	/**
	 * Returns the map's live values view; HashMap order is unspecified, so lines do not come back
	 * in the order they were added.
	 */
	public Collection getPznrJ(){
		return pznrsJ.values();
	}
	public Collection getPznrD(){
		return pznrsD.values();
	}
	public static String head2String(){
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(Pzml.myName).append("]").append(preEnter).append(aftEnter);
		return sb.toString();
	}
	/**
	 * Column names must keep the same order and count as the values in value2String, or rows no
	 * longer line up with their headers.
	 */
	public static String column2String(){
		StringBuffer sb = new StringBuffer();
		sb.append("gsdm").append(specialChar);
		sb.append("kjqj").append(specialChar);
		sb.append("pzly").append(specialChar);
		sb.append("pzh").append(specialChar);
		sb.append("pzrq").append(specialChar);
		sb.append("fjzs").append(specialChar);
		sb.append("srID").append(specialChar);
		sb.append("sr").append(specialChar);
		sb.append("shID").append(specialChar);
		sb.append("sh").append(specialChar);
		sb.append("jsr").append(specialChar);
		sb.append("jzrID").append(specialChar);
		sb.append("jzr").append(specialChar);
		sb.append("srrq").append(specialChar);
		sb.append("shrq").append(specialChar);
		sb.append("jzrq").append(specialChar);
		sb.append("pzhzkmdy").append(specialChar);
		sb.append("pzhzbz").append(specialChar);
		sb.append("zt").append(specialChar);
		sb.append("pzzy").append(specialChar);
		sb.append("pzje").append(specialChar);
		sb.append("CN").append(specialChar);
		sb.append("BZ").append(preEnter).append(aftEnter);
		return sb.toString();
	}
	/**
	 * Fields default to "" and so produce empty columns; a field set to null is appended by
	 * StringBuffer as the text "null".
	 */
	public String value2String(){
		StringBuffer sb = new StringBuffer();
		sb.append(getGsdm()).append(specialChar);
		sb.append(getKjqj()).append(specialChar);
		sb.append(getPzly()).append(specialChar);
		sb.append(getPzh()).append(specialChar);
		sb.append(getPzrq()).append(specialChar);
		sb.append(getFjzs()).append(specialChar);
		sb.append(getSrID()).append(specialChar);
		sb.append(getSr()).append(specialChar);
		sb.append(getShID()).append(specialChar);
		sb.append(getSh()).append(specialChar);
		sb.append(getJsr()).append(specialChar);
		sb.append(getJzrID()).append(specialChar);
		sb.append(getJzr()).append(specialChar);
		sb.append(getSrrq()).append(specialChar);
		sb.append(getShrq()).append(specialChar);
		sb.append(getJzrq()).append(specialChar);
		sb.append(getPzhzkmdy()).append(specialChar);
		sb.append(getPzhzbz()).append(specialChar);
		sb.append(getZt()).append(specialChar);
		sb.append(getPzzy()).append(specialChar);
		sb.append(getPzje()).append(specialChar);
		sb.append(getCN()).append(specialChar);
		sb.append(getBZ()).append(preEnter).append(aftEnter);
		return sb.toString();
	}
	public static String end2String(){
		StringBuffer sb = new StringBuffer();
		sb.append("==END==").append(preEnter).append(aftEnter);
		return sb.toString();
	}
}
