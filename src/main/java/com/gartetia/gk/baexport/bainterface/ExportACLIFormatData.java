/*
 * Turns one bill and its detail rows into ACLI export text: a summary line built from the
 * comma-separated field list in the ACLI.SUMARY property, then one delimited line per detail row.
 * getFormatData first loads the code-mapping table for ioRuleId into compareInformation. The later
 * getOutValue calls read that table, so the load must happen before the text is built.
 */
package com.gartetia.gk.baexport.bainterface;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class ExportACLIFormatData extends AbsractExportFormatData {
	
	public String getFormatData(Hashtable hashBill, ArrayList vecSub) throws BusinessException {
	
		compareInformation = new BAPub().getCompareInformation(ioRuleId);
		return getDfltACLIText(hashBill, vecSub);

	}
	
	private String getDfltACLIText(Hashtable hashBill, ArrayList vecSub) throws BusinessException {
		
		BAPub pub = new BAPub();
		
		String customerPrefix = "";
		String billType= (String) hashBill.get("BILL_TYPE");
		
		// Only PBS version 30 output gets the customer prefix ahead of gkCode; other versions
		// start the line with gkCode directly.
		if(pbsVersion.equals("30")){
			customerPrefix = customePrefix;
		}
		StringBuffer buffer = new StringBuffer();
		
		String fieldNames = properties.getProperty("ACLI.SUMARY");
		
		String value = null;
		String field= null;
		
		//默认字段间的间隔符为tab键
		
		String fieldDelimiter = properties.getProperty("FIELD.DELIMITER", "\t");
		
		String[] fieldNames2 = fieldNames.split(",");
		
		buffer.append(customerPrefix);
		buffer.append(gkCode);
		// Starts at 1 because gkCode takes the place of the first configured field; names carry a
		// one-character marker, hence the substring(1) comparisons below.
		for (int i = 1; i < fieldNames2.length; i++) {
			
			field = fieldNames2[i];
			
			//值获取
			
			value = getFieldValue(hashBill, field);
			//特殊字段处理
			
			if(isPayVouList(field)){
				
				value = handlePayVouList(value, "ACLI");
			}
			
			if(isInSpecial(field, "ACLI")){
				
				value = handleSpecialField(field, value, "ACLI");
			}
			
			//数据格式转换
			
			if(!field.equals("") && "CO_CODE".equals(field.substring(1))){
				
				 value=  pub.getOutValue("CO_CODE", value, compareInformation);
			}
			
			if(!field.equals("") && "FUND_CODE".equals(field.substring(1))){
				
				value=  pub.getOutValue("FUND_CODE", value, compareInformation);
			}
			
			buffer.append(fieldDelimiter);
			
			buffer.append(value);
		} 
		
		buffer.append(lineSign);
		
		//--多行输出	
		Hashtable hashSub = null;
		int len = vecSub.size(); 
		
		for (int i = 0; i < len; i++) {
			
			hashSub = (Hashtable) vecSub.get(i);
			
			buffer.append(pub.getOutValue("B_ACC_CODE", Tool.getFieldStringValue(hashSub, "B_ACC_CODE"), compareInformation)).append(fieldDelimiter)
			.append(pub.getOutValue("OUTLAY_CODE", Tool.getFieldStringValue(hashSub, "OUTLAY_CODE"), compareInformation)).append(fieldDelimiter)//此处没有getFieldValue原因-为添加负数
			.append(getDoubleFieldStringValue(hashSub, "MONEY", billType)).append(fieldDelimiter)
			.append("0.00").append(lineSign);
			
		}
		return buffer.toString();
	}
	
	/**
	 * Formats to two decimals and negates for bill type 2, e.g. MONEY "12.5" gives "12.50", or
	 * "-12.50" when billType is "2"; a missing value yields "" or just "-", and non-numeric text
	 * throws NumberFormatException.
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
