/*
 * Produces AMV export text: a summary line of gkCode followed by the AMV.SUMARY fields after the
 * first, then one line per detail row. Each detail row holds the mapped unit, account and outlay
 * codes, a constant 1 and the money. The adjust code on the bill drives two substitutions worked
 * out up front: code 200 replaces the pay account with the receiving account, and codes 100 and
 * 200 take the remark code from different system options. getFormatData loads compareInformation
 * for ioRuleId before building, since each getOutValue call reads it.
 */
package com.gartetia.gk.baexport.bainterface;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.GeneralFunc;

import java.util.ArrayList;
import java.util.Hashtable;

public class ExportAMVFormatData extends AbsractExportFormatData {

	public String getFormatData(Hashtable hashBill, ArrayList vecSub) throws BusinessException {
		
		compareInformation = new BAPub().getCompareInformation(ioRuleId);
		return getDfltAMVText(hashBill, vecSub);
	}
	
	private String getDfltAMVText(Hashtable hashBill, ArrayList vecSub) throws BusinessException {
		BAPub pub = new BAPub();
	
		String customerPrefix = "";
		if(pbsVersion.equals("30")){
			customerPrefix = customePrefix;
		}
		
		//当adjustCode为"200"时，要把 付款账号 改为 接收方账号 
		boolean adjustIs200=false;
		if(Tool.getFieldStringValue(hashBill, "CP_ADJUST_CODE").equals("200")){
			adjustIs200=true;
		}
		
		//当adjustCode为"100"时，要把remarkCode改为 GeneralFunc.getOption("OPT_CP_PBI_AVR_CODE")  准备金账户间转账
		//当adjustCode为"200"时，要把remarkCode改为 GeneralFunc.getOption("OPT_CP_PBI_ARVR_CODE") 准备金账户到账户转账
		String remarkCode = "";
		if(Tool.getFieldStringValue(hashBill, "CP_ADJUST_CODE").equals("100")){
			remarkCode = GeneralFunc.getOption("OPT_CP_PBI_AVR_CODE");
		}else if(Tool.getFieldStringValue(hashBill, "CP_ADJUST_CODE").equals("200")){
			remarkCode = GeneralFunc.getOption("OPT_CP_PBI_ARVR_CODE");
		}
		// A null option value becomes empty, as does any adjust code other than 100 or 200, so the
		// remark field never prints null.
		if(remarkCode==null){
			remarkCode="";
		}
		
		StringBuffer buffer = new StringBuffer();
		
		String fieldNames = properties.getProperty("AMV.SUMARY");
		
		String value = null;
		String field= null;
		
		//默认字段间的间隔符为tb键
		String fieldDelimiter = properties.getProperty("FIELD.DELIMITER", "\t");
		
		// Money is written as-is only when this property is exactly Y; any other value, including
		// the tab default, sends it through formatMoneyField.
		String isMoneyNegative = properties.getProperty("FIELD.MONEY_NEGATIVE", "\t");
		
		String[] fieldNames2 = fieldNames.split(",");
		
		buffer.append(customerPrefix);
		buffer.append(gkCode);
		// Index 0 is skipped because gkCode, appended above, stands in for the first configured
		// field.
		for (int i = 1; i < fieldNames2.length; i++) {
			field = fieldNames2[i];
			//值获取
			
			value = getFieldValue(hashBill, field);
			
			if(isPayVouList(field)){
				
				value = handlePayVouList(value, "AMV");
			}
			
			if(isInSpecial(field, "AMV")){
				
				value = handleSpecialField(field, value, "AMV");
			}
			
			//字段转码
			
			if(!field.equals("") && "FUND_CODE".equals(field.substring(1))){
				
				value=  pub.getOutValue("FUND_CODE", value, compareInformation);
			}
			
			//当adjustCode为"200"时，要把 付款账号 改为 接收方账号 
			if(!field.equals("") && "PAY_ACC_NO".equals(field.substring(1))){
				
				// Only adjust code 200 swaps in RECE_ACC_NO; for other codes the pay account value
				// read from the bill is kept.
				if( adjustIs200){
					
					value=  Tool.getFieldStringValue(hashBill, "RECE_ACC_NO");
				}
			}
			
			//备注码取系统选项值
			if(!field.equals("") && "REMARK_CODE".equals(field.substring(1))){
				
				value=  remarkCode;
			}
			
			//金额有负号
			if(!field.equals("") && "SUM_MONEY".equals(field.substring(1))){
				
				value = "Y".equals(isMoneyNegative)?value:formatMoneyField(value);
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
			
			buffer.append(pub.getOutValue("CO_CODE", Tool.getFieldStringValue(hashSub, "CO_CODE"), compareInformation)).append(fieldDelimiter)
			      .append(pub.getOutValue("B_ACC_CODE", Tool.getFieldStringValue(hashSub, "B_ACC_CODE"), compareInformation)).append(fieldDelimiter)
			      .append(pub.getOutValue("OUTLAY_CODE", Tool.getFieldStringValue(hashSub, "OUTLAY_CODE"), compareInformation)).append(fieldDelimiter)
			      .append("1").append(fieldDelimiter);
			//添加金额负号
			buffer.append("Y".equals(isMoneyNegative)?Tool.getDoubleFieldStringValue(hashSub, "MONEY"):formatMoneyField(Tool.getDoubleFieldStringValue(hashSub, "MONEY"))).append(lineSign);
		}
		
		return buffer.toString();
	}
	
}
