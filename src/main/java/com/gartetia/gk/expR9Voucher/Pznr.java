/*
 * Holds one voucher entry line as text fields, plus an optional Pzflmx and a map of Pzflmx
 * records. The key methods join selected codes with no separator: genKey uses subject code and,
 * when a Pzflmx is set, its fzdm. genDetailKey adds department and project codes between those
 * two. Pzml merges credit lines by genKey and debit lines by genDetailKey, so setting a Pzflmx
 * changes how a line is grouped. The static methods and value2String write the same text format as
 * Pzml, with 33 columns per row. In the value row, the project code alone passes through
 * AssistMethod.cutXmdm.
 */
package com.gartetia.gk.expR9Voucher;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Pznr {
	
	/**
	 * Same separator, terminator and end marker as Pzml, so both sections share one text format.
	 */
	private final static char specialChar = 0x02;
	private final static String preEnter = "@Enter";
	private final static String aftEnter = "@";
	public final static String myName = "gl_pznr";
	
	private String gsdm = "";         //公司代码
	private String kjqj = "";         //会计期间 
	private String pzly = "";         //凭证类型
	private String pzh = "";         //凭证号
	private String flh = "";         //分录号
	private String zy = "";          //摘要
	private String kmdm = "";        //科目代码
	private String wbdm = "";        //外币代码
	private String hl = "";          //汇率
	private String jdbz = "";        //借贷标志
	private String wbje = "";        //外币金额
	/**
	 * Must hold a decimal number, with surrounding spaces allowed, before Pzml.addPznrJ or
	 * addPznrD merges this line, because both parse it with BigDecimal; the default "" throws
	 * NumberFormatException in a merge.
	 */
	private String je = "";          //金额
	private String spz = "";
	private String wldrq = "";
	private String sl = "";          //数量
	private String dj = "";          //单价
	private String bmdm = "";        //部门代码
	private String wldm = "";        //往来代码
	private String xmdm = "";        //项目代码
	private String fzsm1 = "";       //辅助说明1
	private String fzsm2 = "";       //辅助说明2
	private String fzsm3 = "";       //辅助说明3
	private String fzsm4 = "";       //辅助说明4
	private String fzsm5 = "";       //辅助说明5
	private String fzsm6 = "";       //辅助说明6
	private String fzsm7 = "";       //辅助说明7
	private String fzsm8 = "";       //辅助说明8
	private String fzsm9 = "";       //辅助说明9
	
	private String cess = "";
	private String fplx = "";        //发票类型
	private String fprq = "";        //发票日期
	
	private String fphfw1 = "";
	private String fphfw2 = "";
	
	/**
	 * When set, its fzdm is appended to both genKey and genDetailKey, and Pzml also sums its je
	 * when merging lines.
	 */
	private Pzflmx pzflmx = null;     //单个分录凭证辅助明细信息

	/**
	 * Raw HashMap from genDetailKey to Pzflmx, filled only by setPzflmxass.
	 */
	private Map pzflmxDetail ; //凭证辅助明细信息列
	
	public Pznr(){
		this.pzflmx = null;
		this.pzflmxDetail = new HashMap();
	}
	/**
	 * Changes the keys this line produces but does not add anything to pzflmxDetail.
	 */
	public void setPzflmx(Pzflmx pzflmx){
		this.pzflmx = pzflmx;
	}
	/**
	 * The field is assigned before genDetailKey is called, so the map key already includes the new
	 * Pzflmx's fzdm. A later call that yields the same key replaces the earlier entry. A null
	 * argument is stored under a key without fzdm.
	 */
	public void setPzflmxass(Pzflmx pzflmx){
		this.pzflmx = pzflmx;
		pzflmxDetail.put(this.genDetailKey(),pzflmx);
	}
	public Pzflmx getPzflmx(){
		return this.pzflmx;
	}
	/**
	 * Live values view of pzflmxDetail, in unspecified HashMap order.
	 */
	public Collection getPzflmxass(){
		return pzflmxDetail.values();
	}

    /**
     * Example: kmdm "1001" with no Pzflmx gives "1001"; with a Pzflmx whose fzdm is "A1" it gives
     * "1001A1".
     */
    public String genKey(){
    	StringBuffer sb = new StringBuffer();
    	sb.append(getKmdm());
    	// 有辅助明细时，键中带上辅助代码
    	if(this.getPzflmx( ) != null){
    		sb.append(getPzflmx( ).getFzdm());
    	}
    	return sb.toString();
    }
    /**
     * Example: kmdm "1001", bmdm "02", xmdm "P7" and no Pzflmx give "100102P7"; empty codes add
     * nothing, so they produce a shorter key.
     */
    public String genDetailKey(){
    	StringBuffer sb = new StringBuffer();
    	sb.append(getKmdm());
        sb.append(getBmdm());
        sb.append(getXmdm());
        if(this.getPzflmx( ) != null){
    		sb.append(getPzflmx( ).getFzdm());
    	}
    	return sb.toString();
    }
    /**
     * Key built from the department code alone.
     */
    public String genSubCocodeKey(){
    	StringBuffer sb = new StringBuffer();
        sb.append(getBmdm());
    	return sb.toString();
    }
    /**
     * Key built from the raw project code alone, without the cutXmdm step that value2String
     * applies.
     */
    public String genBacccodeKey(){
    	StringBuffer sb = new StringBuffer();
        sb.append(getXmdm());
    	return sb.toString();
    }
	public String getBmdm() {
		return bmdm;
	}
	public void setBmdm(String bmdm) {
		this.bmdm = bmdm;
	}
	public String getCess() {
		return cess;
	}
	public void setCess(String cess) {
		this.cess = cess;
	}
	public String getDj() {
		return dj;
	}
	public void setDj(String dj) {
		this.dj = dj;
	}
	public String getFlh() {
		return flh;
	}
	public void setFlh(String flh) {
		this.flh = flh;
	}
	public String getFphfw1() {
		return fphfw1;
	}
	public void setFphfw1(String fphfw1) {
		this.fphfw1 = fphfw1;
	}
	public String getFphfw2() {
		return fphfw2;
	}
	public void setFphfw2(String fphfw2) {
		this.fphfw2 = fphfw2;
	}
	public String getFplx() {
		return fplx;
	}
	public void setFplx(String fplx) {
		this.fplx = fplx;
	}
	public String getFprq() {
		return fprq;
	}
	public void setFprq(String fprq) {
		this.fprq = fprq;
	}
	public String getFzsm1() {
		return fzsm1;
	}
	public void setFzsm1(String fzsm1) {
		this.fzsm1 = fzsm1;
	}
	public String getFzsm2() {
		return fzsm2;
	}
	public void setFzsm2(String fzsm2) {
		this.fzsm2 = fzsm2;
	}
	public String getFzsm3() {
		return fzsm3;
	}
	public void setFzsm3(String fzsm3) {
		this.fzsm3 = fzsm3;
	}
	public String getFzsm4() {
		return fzsm4;
	}
	public void setFzsm4(String fzsm4) {
		this.fzsm4 = fzsm4;
	}
	public String getFzsm5() {
		return fzsm5;
	}
	public void setFzsm5(String fzsm5) {
		this.fzsm5 = fzsm5;
	}
	public String getFzsm6() {
		return fzsm6;
	}
	public void setFzsm6(String fzsm6) {
		this.fzsm6 = fzsm6;
	}
	public String getFzsm7() {
		return fzsm7;
	}
	public void setFzsm7(String fzsm7) {
		this.fzsm7 = fzsm7;
	}
	public String getFzsm8() {
		return fzsm8;
	}
	public void setFzsm8(String fzsm8) {
		this.fzsm8 = fzsm8;
	}
	public String getFzsm9() {
		return fzsm9;
	}
	public void setFzsm9(String fzsm9) {
		this.fzsm9 = fzsm9;
	}
	public String getGsdm() {
		return gsdm;
	}
	public void setGsdm(String gsdm) {
		this.gsdm = gsdm;
	}
	public String getHl() {
		return hl;
	}
	public void setHl(String hl) {
		this.hl = hl;
	}
	public String getJdbz() {
		return jdbz;
	}
	public void setJdbz(String jdbz) {
		this.jdbz = jdbz;
	}
	public String getJe() {
		return je;
	}
	public void setJe(String je) {
		this.je = je;
	}
	public String getKjqj() {
		return kjqj;
	}
	public void setKjqj(String kjqj) {
		this.kjqj = kjqj;
	}
	public String getKmdm() {
		return kmdm;
	}
	public void setKmdm(String kmdm) {
		this.kmdm = kmdm;
	}
	public String getPzh() {
		return pzh;
	}
	public void setPzh(String pzh) {
		this.pzh = pzh;
	}
	public String getPzly() {
		return pzly;
	}
	public void setPzly(String pzly) {
		this.pzly = pzly;
	}
	public String getSl() {
		return sl;
	}
	public void setSl(String sl) {
		this.sl = sl;
	}
	public String getSpz() {
		return spz;
	}
	public void setSpz(String spz) {
		this.spz = spz;
	}
	public String getWbdm() {
		return wbdm;
	}
	public void setWbdm(String wbdm) {
		this.wbdm = wbdm;
	}
	public String getWbje() {
		return wbje;
	}
	public void setWbje(String wbje) {
		this.wbje = wbje;
	}
	public String getWldm() {
		return wldm;
	}
	public void setWldm(String wldm) {
		this.wldm = wldm;
	}
	public String getWldrq() {
		return wldrq;
	}
	public void setWldrq(String wldrq) {
		this.wldrq = wldrq;
	}
	public String getXmdm() {
		return xmdm;
	}
	public void setXmdm(String xmdm) {
		this.xmdm = xmdm;
	}
	public String getZy() {
		return zy;
	}
	public void setZy(String zy) {
		this.zy = zy;
	}
	public static String head2String(){
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(Pznr.myName).append("]").append(preEnter).append(aftEnter);
		return sb.toString();
	}
	/**
	 * 33 column names; their order and count must match value2String.
	 */
	public static String column2String(){
		StringBuffer sb = new StringBuffer();
		sb.append("gsdm").append(specialChar);
		sb.append("kjqj").append(specialChar);
		sb.append("pzly").append(specialChar);
		sb.append("pzh").append(specialChar);
		sb.append("flh").append(specialChar);
		sb.append("zy").append(specialChar);
		sb.append("kmdm").append(specialChar);
		sb.append("wbdm").append(specialChar);
		sb.append("hl").append(specialChar);
		sb.append("jdbz").append(specialChar);
		sb.append("wbje").append(specialChar);
		sb.append("je").append(specialChar);
		sb.append("spz").append(specialChar);
		sb.append("wldrq").append(specialChar);
		sb.append("sl").append(specialChar);
		sb.append("dj").append(specialChar);
		sb.append("bmdm").append(specialChar);
		sb.append("wldm").append(specialChar);
		sb.append("xmdm").append(specialChar);
		sb.append("fzsm1").append(specialChar);
		sb.append("fzsm2").append(specialChar);
		sb.append("fzsm3").append(specialChar);
		sb.append("fzsm4").append(specialChar);
		sb.append("fzsm5").append(specialChar);
		sb.append("fzsm6").append(specialChar);
		sb.append("fzsm7").append(specialChar);
		sb.append("fzsm8").append(specialChar);
		sb.append("fzsm9").append(specialChar);
		sb.append("cess").append(specialChar);
		sb.append("fplx").append(specialChar);
		sb.append("fprq").append(specialChar);
		sb.append("fphfw1").append(specialChar);
		sb.append("fphfw2").append(preEnter).append(aftEnter);
		return sb.toString();
	}
	/**
	 * Fields left at their "" default produce empty columns between separators.
	 */
	public String value2String(){
		StringBuffer sb = new StringBuffer();
		sb.append(getGsdm()).append(specialChar);
		 sb.append(getKjqj()).append(specialChar);
		 sb.append(getPzly()).append(specialChar);
		 sb.append(getPzh()).append(specialChar);
		 sb.append(getFlh()).append(specialChar);
		 sb.append(getZy()).append(specialChar);
		 sb.append(getKmdm()).append(specialChar);
		 sb.append(getWbdm()).append(specialChar);
		 sb.append(getHl()).append(specialChar);
		 sb.append(getJdbz()).append(specialChar);
		 sb.append(getWbje()).append(specialChar);
		 sb.append(getJe()).append(specialChar);
		 sb.append(getSpz()).append(specialChar);
		 sb.append(getWldrq()).append(specialChar);
		 sb.append(getSl()).append(specialChar);
		 sb.append(getDj()).append(specialChar);
		 sb.append(getBmdm()).append(specialChar);
		 sb.append(getWldm()).append(specialChar);
		 // Only this output column goes through AssistMethod.cutXmdm; the key methods still use
		 // the value from getXmdm as stored.
		 sb.append(AssistMethod.cutXmdm(getXmdm())).append(specialChar);
		 sb.append(getFzsm1()).append(specialChar);
		 sb.append(getFzsm2()).append(specialChar);
		 sb.append(getFzsm3()).append(specialChar);
		 sb.append(getFzsm4()).append(specialChar);
		 sb.append(getFzsm5()).append(specialChar);
		 sb.append(getFzsm6()).append(specialChar);
		 sb.append(getFzsm7()).append(specialChar);
		 sb.append(getFzsm8()).append(specialChar);
		 sb.append(getFzsm9()).append(specialChar);
		 sb.append(getCess()).append(specialChar);
		 sb.append(getFplx()).append(specialChar);
		 sb.append(getFprq()).append(specialChar);
		 sb.append(getFphfw1()).append(specialChar);
		 sb.append(getFphfw2()).append(preEnter).append(aftEnter);
		 return sb.toString();
	}
	public static String end2String(){
		StringBuffer sb = new StringBuffer();
		sb.append("==END==").append(preEnter).append(aftEnter);
		return sb.toString();
	}
}
