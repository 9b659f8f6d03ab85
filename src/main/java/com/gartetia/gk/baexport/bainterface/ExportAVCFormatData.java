/*
 * getFormatData loads the code-mapping table for ioRuleId first, because the FUND_CODE lookup in
 * the summary and the unit, account and outlay lookups on each detail line read it. The summary
 * line starts with the optional version-30 prefix and gkCode, then the AVC.SUMARY fields after the
 * first. Detail lines carry only the three mapped codes, with no money.
 */
package com.gartetia.gk.baexport.bainterface;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.GeneralFunc;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Builds the AVC export text: a summary line, then one detail line per entry in vecSub.
 */
public class ExportAVCFormatData extends AbsractExportFormatData {
	
	public String getFormatData(Hashtable hashBill, ArrayList vecSub) throws BusinessException {
	
		compareInformation = new BAPub().getCompareInformation(ioRuleId);
		return getDfltAVCText(hashBill, vecSub);

	}
	
	private String getDfltAVCText(Hashtable hashBill, ArrayList vecSub) throws BusinessException {
		
		BAPub pub = new BAPub();
		
		String customerPrefix = "";
		if(pbsVersion.equals("30")){
			customerPrefix = customePrefix;
		}
		
		
		//当adjustCode为"100"时，要把remarkCode改为 GeneralFunc.getOption("OPT_CP_PBI_AVR_CODE") 额度资金间转账调整
		//当adjustCode为"200"时，要把remarkCode改为GeneralFunc.getOption("OPT_CP_PBI_ARVR_CODE") 额度资金转为现金
		String remarkCode = "";
		
		// Adjust codes 100 and 200 each select a different system option for the remark code;
		// other codes, or a null option, leave it empty.
		if(Tool.getFieldStringValue(hashBill, "CP_ADJUST_CODE").equals("100")){
			remarkCode = GeneralFunc.getOption("OPT_CP_PBI_AVR_CODE");
		}else if(Tool.getFieldStringValue(hashBill, "CP_ADJUST_CODE").equals("200")){
			remarkCode = GeneralFunc.getOption("OPT_CP_PBI_ARVR_CODE");
		}
		if(remarkCode==null){
			remarkCode="";
		}
		
		StringBuffer buffer = new StringBuffer();
		
		String fieldNames = properties.getProperty("AVC.SUMARY");
		
		String value = null;
		String field= null;
	
		//默认字段间的间隔符为tab键
		String fieldDelimiter = properties.getProperty("FIELD.DELIMITER", "\t");
		
		// Only a value of exactly Y keeps CUR_MONEY unchanged; otherwise, including the tab
		// default, it goes through formatMoneyField.
		String isMoneyNegative = properties.getProperty("FIELD.MONEY_NEGATIVE", "\t");
		
		String[] fieldNames2 = fieldNames.split(",");
		
		buffer.append(customerPrefix);
		buffer.append(gkCode);
		// Starts at 1: gkCode, already appended, takes the first field's slot, and each remaining
		// value gets a leading delimiter.
		for (int i = 1; i < fieldNames2.length; i++) {
			
			field = fieldNames2[i];
			
			//值获取
			
			value = getFieldValue(hashBill, field);
			
			if(isPayVouList(field)){
				
				value = handlePayVouList(value, "AVC");
			}
			
			if(isInSpecial(field, "AVC")){
				
				value = handleSpecialField(field, value, "AVC");
			}
			
			//FUND_CODE进行对照
			if(!field.equals("") && "FUND_CODE".equals(field.substring(1))){
				
				value=  pub.getOutValue("FUND_CODE", value, compareInformation);
			}
	
			//备注码取系统选项值
			if(!field.equals("") && "REMARK_CODE".equals(field.substring(1))){
				
				value=  remarkCode;
			}
			
			//添加负号
			if(!field.equals("") && "CUR_MONEY".equals(field.substring(1))){
				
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
			
			// Unlike the AI format, a detail line here has no trailing delimiter; its last code is
			// followed directly by lineSign.
			buffer.append(pub.getOutValue("CO_CODE",Tool.getFieldStringValue(hashSub, "CO_CODE") ,compareInformation )).append(fieldDelimiter)
			      .append(pub.getOutValue("B_ACC_CODE", Tool.getFieldStringValue(hashSub, "B_ACC_CODE"),compareInformation)).append(fieldDelimiter)
			      .append(pub.getOutValue("OUTLAY_CODE",Tool.getFieldStringValue(hashSub, "OUTLAY_CODE") , compareInformation)).append(lineSign);
		}
		
		return buffer.toString();
	}
}
