/*
 * Holds one voucher detail row for the gl_pzflmx table and renders it as delimited text. The
 * static methods produce the header line with the table name, the column-name line and the ==END==
 * line, and value2String produces the line for one row. Every line ends in "@Enter@", and fields
 * are separated by the char 2 control character. All fields default to "", so a field that is
 * never set prints as empty.
 */
package com.gartetia.gk.expR9Voucher;

/**内部记录行信息
 */
public class Pzflmx {
	private static final String myName = "gl_pzflmx";          //表名
	/**
	 * Written only between fields, never after the last one, so nine fields produce eight
	 * separators.
	 */
	private static final char specialChar = (char)2;       //分隔符   实际这一段是不可见字符  char(2)
	private static final String preEnter = "@Enter";     //头以后回车                                    
	private static final String aftEnter = "@";          //每行后回车 
	private String gsdm = "";                //公式代码
	private String kjqj = "";                //会计期间
	private String pzly = "";                //凭证来源
	private String pzh = "";                 //凭证号
	private String flh = "";                 //分录号
	private String mxxh = "";                //明细序号
	/**
	 * setPznrAss in GetDBInfo sets only types 4 and 5.
	 */
	private String mxlx = "";                //明细类型 1 部门 2 核算科目 3 职员 4 项目号 5 辅助核算项 6 核算单位 7 核算项目代码 8 核算单位代码
	private String fzdm = "";                //辅助代码
	private String je = "";                  //金额

	// region 数据库字段对应属性
	
	public String getFlh() {
		return flh;
	}
	public void setFlh(String flh) {
		this.flh = flh;
	}
	public String getFzdm() {
		return fzdm;
	}
	public void setFzdm(String fzdm) {
		this.fzdm = fzdm;
	}
	public String getGsdm() {
		return gsdm;
	}
	public void setGsdm(String gsdm) {
		this.gsdm = gsdm;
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
	
	public String getMxlx() {
		return mxlx;
	}
	public void setMxlx(String mxlx) {
		this.mxlx = mxlx;
	}
	public String getMxxh() {
		return mxxh;
	}
	public void setMxxh(String mxxh) {
		this.mxxh = mxxh;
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
	// endregion 数据库字段对应属性
	
	// region 文本输出方法
	
	// 头部信息
	public static String head2String() {
		StringBuffer head = new StringBuffer();
		// Produces the line "[gl_pzflmx]@Enter@".
		head.append("[").append(myName).append("]").append(preEnter).append(aftEnter);
		return head.toString();
	}
	
	
	// 字段名称信息
	public static String column2String() {
		StringBuffer column = new StringBuffer();
		// The column order must stay identical to the value order in value2String; otherwise the
		// values land under the wrong names.
		column.append("gsdm").append(specialChar);
		column.append("kjqj").append(specialChar);
		column.append("pzly").append(specialChar);
		column.append("pzh").append(specialChar);
		column.append("flh").append(specialChar);
		column.append("mxxh").append(specialChar);
		column.append("mxlx").append(specialChar);
		column.append("fzdm").append(specialChar);
		column.append("je");
		
		column.append(preEnter).append(aftEnter);
		return column.toString();
	}
	
	// 字段值信息
	public String value2String() {
		StringBuffer value = new StringBuffer();
		// A value set to null is written by StringBuffer as the text "null", not as an empty
		// field.
		value.append(getGsdm()).append(specialChar);
		value.append(getKjqj()).append(specialChar);
		value.append(getPzly()).append(specialChar);
		value.append(getPzh()).append(specialChar);
		value.append(getFlh()).append(specialChar);
		value.append(getMxxh()).append(specialChar);
		value.append(getMxlx()).append(specialChar);
		value.append(getFzdm()).append(specialChar);
		value.append(getJe()).append(preEnter).append(aftEnter);
		return value.toString();
	}
	
	
	// 尾部信息
	public static String end2String() {
		StringBuffer end = new StringBuffer();
		// Produces the closing line "==END==@Enter@".
		end.append("==END==").append(preEnter).append(aftEnter);
		return end.toString();
	}
	// endregion 文本输出方法
}
