/*
 * Builds AI export text for one bill: a tab-separated summary line from the AI.SUMARY field list,
 * then one fixed-layout detail line per entry in vecSub. Before formatting, it runs three
 * single-row queries: the unit's bank account view, the inputor's user name and the next export
 * sequence value. Those results are reused on every line. Unlike the sibling formatters,
 * getFormatData loads no code-mapping table, so compareInformation is whatever was passed to
 * setCompareInformation.
 */
package com.gartetia.gk.baexport.bainterface;

import com.gartetia.gk.common.Tool;
import com.gartetia.gk.pub.Pub;
import com.gartetia.gp.BusinessException;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class ExportAIFormatData extends AbsractExportFormatData {
	
	public void setCompareInformation(String[][] compareInformation){
		
		this.compareInformation = compareInformation;
	}
	
	
	public String getFormatData(Hashtable hashBill, ArrayList vecSub) throws BusinessException {
		
		return getDfltDMVText(hashBill, vecSub);
	
	}
	
	/**
	 * 功能说明：默认格式化数据
	 * @param hashBill
	 * @param vecSub
	 * @return
	 * @throws BusinessException
	 */
	
	private String getDfltDMVText(Hashtable hashBill, ArrayList vecSub) throws BusinessException {
		
		//获取银行相关属性
		
		String co_code=  (String) hashBill.get("CO_CODE");
		String op_id=  (String) hashBill.get("INPUTOR_ID");
		
		String accSQL="select * from V_MA_BANK_ACC_EXPORT where co_code='"+escapeSqlLiteral(co_code)+"'";
		Hashtable accH=Tool.getSingleResult(accSQL);
		
		//获得操作员信息
		String userSQL="SELECT user_name FROM AS_USER WHERE user_id='"+escapeSqlLiteral(op_id)+"'";
		Hashtable userH=Tool.getSingleResult(userSQL);
		
		//流水号
		String vouNoSQL= "SELECT SEQ_CP_VOU_NO_EXPORT.nextval  VOU_NO  FROM dual";
		// The sequence is read once per call, so every detail line of this bill carries the same
		// VOU_NO.
		Hashtable vouNoH= Tool.getSingleResult(vouNoSQL);
		
		
		String customerPrefix = "";
		
		if(pbsVersion.equals("30")){
			customerPrefix = customePrefix;
		}
		
		String billType= (String) hashBill.get("BILL_TYPE");
		
		StringBuffer buffer = new StringBuffer();
		
		String fieldNames = properties.getProperty("AI.SUMARY");
		
		String value = null;
		String field= null;
		
		//默认字段间的间隔符为tb键
	
		String fieldDelimiter = "\t";
		
		String[] fieldNames2 = fieldNames.split(",");
		
		//添加前缀
		buffer.append(customerPrefix);
		// Loops from 0, covering every configured field, and adds the delimiter only before the
		// second and later values.
		for (int i = 0; i < fieldNames2.length; i++) {
			
			field = fieldNames2[i];
			
			//值获取
			
			value = getFieldValue(hashBill, field);
			//特殊字段处理
			
			if(isPayVouList(field)){
				
				value = handlePayVouList(value, "AI");
			}
			
			if(isInSpecial(field, "AI")){
				
				value = handleSpecialField(field, value, "AI");
			}
			
			//单据编号，值替换
		
			if(!field.equals("") && "CP_VOU_NO".equals(field.substring(1))){
				
				value=  Tool.getFieldStringValue(hashBill, "BILL_NO");
				
				//单据号中的APD改成000
				
				if(value!=null && value.startsWith("APD")){
					
					// replaceAll swaps every occurrence, not just the leading one, e.g. "APD0012"
					// becomes "0000012".
					value= value.replaceAll("APD", "000");
				}
			}
			
			//表体字段总笔数 
			if(!field.equals("") && "ROWNUM".equals(field.substring(1))){
				
				// The row count comes from vecSub, not from the bill, e.g. three detail entries
				// give "3".
				value=  String.valueOf(vecSub.size());
			}
			//操作员
			if(!field.equals("") && "INPUTOR_ID".equals(field.substring(1))){
				
				value=  Tool.getFieldStringValue(userH, "USER_NAME");
			}
			//制单日期，已经用当前日期代替
			if(!field.equals("") && "PROC_DATE".equals(field.substring(1))){
				
				// Uses today's date with the dashes stripped, so the bill's own PROC_DATE value is
				// replaced.
				value=  String.valueOf(Pub.getCurDateStr().replaceAll("-", ""));
			}
			
			if(i!=0){
				
				buffer.append(fieldDelimiter);
			}
			
			buffer.append(value);
		} 
		
		buffer.append(lineSign);
		
		//明细
		Hashtable hashSub = null;
		int len = vecSub.size(); 
		
		for (int i = 0; i < len; i++) {
			
			hashSub = (Hashtable) vecSub.get(i);
			
			buffer.append("001").append(fieldDelimiter);
			buffer.append("01").append(fieldDelimiter);
			buffer.append("003").append(fieldDelimiter);
			//脚本输出的PLAN_MONTH可能为1位，补足两位
			String mon = (String) hashBill.get("PLAN_MONTH");
			// Pads a one-digit month so that ND plus month has a fixed width, e.g. "3" becomes
			// "03".
			if(mon.length()==1){	mon= new StringBuffer().append("0").append(mon).toString();}
			buffer.append(new StringBuffer().append(hashBill.get("ND") ).append(mon).toString()).append(fieldDelimiter);
			
			// Uses the same marker-prefixed form of the name that the summary loop passes to
			// getFieldValue.
			buffer.append(getFieldValue(hashBill, "%PROC_DATE")).append(fieldDelimiter);
			
			buffer.append(Tool.getFieldStringValue(vouNoH, "VOU_NO")).append(fieldDelimiter);
		
			buffer.append(Tool.getFieldStringValue(hashSub, "BI_TRACK_ID")).append(fieldDelimiter);
			
			buffer.append("演示区清算行").append(fieldDelimiter);
		
			buffer.append("演示区付款处").append(fieldDelimiter);
			
			buffer.append("271003").append(fieldDelimiter);
			
			buffer.append(Tool.getFieldStringValue(hashSub, "CO_CODE")).append(fieldDelimiter);
			
			buffer.append(Tool.getFieldStringValue(accH, "CO_NAME")).append(fieldDelimiter);
			
			buffer.append(Tool.getFieldStringValue(accH, "BANK_NAME")).append(fieldDelimiter);
		
			buffer.append(Tool.getFieldStringValue(accH, "BANK_ACC_CODE")).append(fieldDelimiter);
			
			buffer.append(Tool.getFieldStringValue(accH, "PARENT_CO_CODE")).append(fieldDelimiter);
			
			buffer.append(Tool.getFieldStringValue(accH, "PARENT_CO_NAME")).append(fieldDelimiter);
			
			buffer.append("0").append(fieldDelimiter);//有帐户-0
			
			buffer.append(Tool.getFieldStringValue(hashSub, "B_ACC_CODE")).append(fieldDelimiter);
			//科目名称中去除第一个空格及之前的部分
			String acc= Tool.getFieldStringValue(hashSub, "B_ACC_NAME");
			int namesize= acc.length();
			// Keeps the text after the first space, e.g. "5010 Salaries" gives "Salaries"; with no
			// space, indexOf returns -1, so the whole name is kept.
			buffer.append(acc.substring(acc.indexOf(" ")+1, namesize)).append(fieldDelimiter);

			buffer.append("0").append(fieldDelimiter);
			
			buffer.append("").append(fieldDelimiter);
			
			buffer.append(getDoubleFieldStringValue(hashSub, "CUR_MONEY", billType)).append(fieldDelimiter);
			
			buffer.append("").append(fieldDelimiter);
			
			buffer.append("").append(fieldDelimiter);
			
			buffer.append("0000000000").append(fieldDelimiter);
			
			buffer.append("").append(fieldDelimiter);
			
			buffer.append(" ").append(fieldDelimiter);
			
			// Every field, including the last blank one, is followed by the delimiter, so each
			// detail line ends with a delimiter before lineSign.
			buffer.append(lineSign);
			
		}
		return buffer.toString();
	}
	
	//SQL字符串常量中的单引号转义
	private static String escapeSqlLiteral(String value) {
		
		// Doubles single quotes so the value can sit inside a quoted SQL literal, e.g. A'B becomes
		// A''B; a null comes back null and concatenates as the text null.
		return value == null ? null : value.replaceAll("'", "''");
	}
	
	/**
	 * Formats to two decimals and negates for bill type 2: "7" gives "7.00", or "-7.00" when
	 * billType is "2".
	 */
	private String getDoubleFieldStringValue(Hashtable billData, String key, String billType) {
		
		String st = "";
		DecimalFormat df = new DecimalFormat("0.00");

		if (billData.get(key) != null){
			
			st = df.format(Double.parseDouble((String) billData.get(key))).toString();
			
		}
		
		if("2".equals(billType)){
			
			return new StringBuffer().append("-").append(st).toString();
			
		}else{
	
			return st;
		}
		
	}
	
}
