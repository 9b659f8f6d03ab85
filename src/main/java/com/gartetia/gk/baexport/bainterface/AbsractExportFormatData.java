/*
 * Base for bank-format exporters; subclasses supply getFormatData, which returns null here. The
 * constructor reads export options and loads exportdata.properties into a static Properties that
 * all instances share. getFieldValue turns a rule into text by its prefix: $ for a plain field, &
 * for a two-decimal amount, % for a date, anything else as a literal. Per-type keys such as
 * <type>.SHOW_PAY_VOU_NO_LIST, <type>.PAY_VOU_NO_LIST_JOINT and <type>.SPECIAL_HANDLE control how
 * voucher lists are shortened and substrings extracted.
 */
package com.gartetia.gk.baexport.bainterface;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.BeanPool;
import com.gartetia.gp.pub.GeneralFunc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * <p>
 * Title: AbsractExportFormatData
 * </p>
 * <p>
 * Description: 生成银行格式数据的接口抽象实现类
 * </p>
 * 此类的功能：
 * <li>封装公共变量（详细参考定义的变量）</li>
 * <li>提供一系列的处理公共部分字段的方法</li>
 * <li>封装完成公共字段的处理</li>
 * 
 */
public class AbsractExportFormatData implements ExportFormatDataInterface {
	/**
	 * Fetched once, when the class loads, and used by every constructor call.
	 */
	private static BeanPool beanPool = (BeanPool) ApplusContext.getBean("beanPool");
	private final static String PROPERTIES_FILE_NAME = "/com/gartetia/gk/baexport/bainterface/exportdata.properties";

	protected String lineSign = null; // 换行符
	protected String compareInformation[][]; // 存放对照字段
	protected String gkCode = null; // 往帐手工录入交易码
	protected String ioRuleId = null; // 缺省导出规则
	protected String customePrefix = null; // 客户号前缀取值
	protected String pbsVersion = null; // 导出版本

	// 属性文件读取exportdata.properties
	protected static Properties properties = new Properties();
	// 金额处理格式为0.00
	private static NumberFormat moneyFormat = new DecimalFormat("0.00");
	protected String sSetting = null;

	/**
	 * <p>getFormatData() 方法的功能描述</p>
	 * <p>其他说明：由子类实现 </p>
	 * @param formatData
	 * @param rows
	 * @return
	 * @throws BusinessException
	 */
	public String getFormatData(Hashtable formatData, ArrayList rows) throws BusinessException {
		return null;
	}

	public AbsractExportFormatData() {
		super();
		// Each named option must exist, since getOptVal is called on the returned object directly.
		gkCode = beanPool.getOption("OPT_CP_PBI_T_CODE").getOptVal();
		pbsVersion = beanPool.getOption("OPT_CP_PBI_BS_VER").getOptVal();
		ioRuleId = beanPool.getOption("OPT_CP_PBI_OUTRULE").getOptVal();
		customePrefix = beanPool.getOption("OPT_CP_PBI_PREFIX").getOptVal();
		sSetting = GeneralFunc.getOption("OPT_BB_EXP_SETTING");
		// 为空时设置空字符串
		if (customePrefix == null) {
			customePrefix = "";
		}
		// The line break is "\n" only when OPT_BB_EXP_SETTING is "0", otherwise "\r\n"; the
		// setting must be non-null.
		lineSign = "\n";
		if (!sSetting.equals("0")) {
			lineSign = "\r\n";
		}

		try {
			// Each construction reloads into the same static Properties; I/O errors are swallowed,
			// so later lookups return null or their defaults.
			properties
					.load(AbsractExportFormatData.class.getResourceAsStream(PROPERTIES_FILE_NAME));
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * <p>getFieldValue() 获得需要导出的单个字段的字符串形式</p>
	 * <p>
	 * 其他说明：通过Tool类的 getDateFieldStringValue()、
	 * getFieldStringValue() 以及 getDoubleFieldStringValue() 来得到对应的结果
	 * </p>
	 * 
	 * @param dataEntity,rule
	 * @return
	 * @throws BusinessException
	 */
	protected String getFieldValue(Hashtable dataEntity, String rule)
			throws BusinessException {
		String fieldValue = null;

		String billType = (String) dataEntity.get("BILL_TYPE");
		// For example, "$NAME" reads field NAME, "&AMT" with "12.5" gives "12.50" (or "-12.50"
		// when BILL_TYPE is "2"), "%D" formats with FIELD.DATEFORMAT or yyyy-MM-dd, and "ABC"
		// stays "ABC".
		if (rule == null) {
			fieldValue = "";
		} else if (rule.startsWith("$")) {
			fieldValue = Tool.getFieldStringValue(dataEntity, rule.substring(1));
		} else if (rule.startsWith("&")) {
			fieldValue = getDoubleFieldStringValue(dataEntity,
					rule.substring(1), billType);
		} else if (rule.startsWith("%")) {
			fieldValue = Tool.getDateFieldStringValue(dataEntity,
					rule.substring(1), properties.getProperty("FIELD.DATEFORMAT",
							"yyyy-MM-dd"));
		} else {
			fieldValue = rule;
		}
		return fieldValue;
	}

	/**
	 * <p>isPayVouList() 方法的功能描述</p>
	 * @param s
	 * @return
	 */
	protected boolean isPayVouList(String s) {
		return "$PAY_VOU_NO_LIST".equals(s);
	}

	/**
	 * <p>handlePayVouList() 方法的功能描述</p>
	 * @param payVouNoList, type
	 * @return
	 */
	protected String handlePayVouList(String payVouNoList, String type) {
		String temp = null;
		String showPayVouNoList = properties.getProperty(type + ".SHOW_PAY_VOU_NO_LIST");
		String payVouNoListJoint = properties.getProperty(type + ".PAY_VOU_NO_LIST_JOINT");
		if ("0".equals(showPayVouNoList)) { // 全部显示
			return payVouNoList;
		} else { // 显示首尾
			// Any setting other than "0", including a missing one, keeps only the first and last
			// items: "A1,A2,A3" with joint "-" gives "A1-A3", and a single "A1" gives "A1-A1".
			String[] temps = payVouNoList.split(",");
			temp = temps[0] + payVouNoListJoint + temps[temps.length - 1];
			return temp;
		}

	}

	/**
	 * <p>isInSpecial() 方法的功能描述</p>
	 * @param rule,type
	 * @return
	 */
	protected boolean isInSpecial(String rule, String type) {
		String specialHandlerStr = properties.getProperty(type + ".SPECIAL_HANDLE");

		if(specialHandlerStr == null || specialHandlerStr.equals("") || rule.equals("")) {
			return false;
		} else if(specialHandlerStr.indexOf(rule.substring(1) + "[") != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * <p>handleSpecialField() 方法的功能描述</p>
	 * <p>其他说明：生成导出文件中特殊字段 </p>
	 * @param rule, value, type
	 * @return
	 */
	protected String handleSpecialField(String rule, String value, String type) {
		// The setting holds entries separated by ";" such as "ACC[2,6]" or "ACC[3]"; call this
		// only after isInSpecial is true, since it assumes the property exists.
		String[] specialHandlerStrings = properties.getProperty(type + ".SPECIAL_HANDLE").split(";");
		String start, end, temp;
		String[] startEnd;
		temp = null;
		for(int i = 0; i < specialHandlerStrings.length; i++) {
			String s = specialHandlerStrings[i];
			if(s.indexOf(rule.substring(1) + "[") != -1) {
				// With value "62220001", [2,6] gives "2200" and [3] gives "20001"; a later
				// matching entry overwrites an earlier one, and no match returns null.
				startEnd = s.substring(s.indexOf("[") + 1, s.indexOf("]")).split(",");
				if(startEnd.length == 1) {    //如果只有起点，而没有终点
				     temp = value.substring(Integer.parseInt(startEnd[0])); 
				}
				else if(startEnd.length == 2){
				     start = startEnd[0];
				     end = startEnd[1];
				     temp = value.substring(Integer.parseInt(start), Integer.parseInt(end));
				}
			}
		}
		return temp;
	}

	/**
	 * <p>formatMoneyField() 方法的功能描述</p>
	 * <p>其他说明：要导出的金额取绝对值并设置两位小数位 </p>
	 * @param value
	 * @return
	 */
	protected String formatMoneyField(String value) {
		// Takes the absolute value, then formats it to two decimals: "-3.456" becomes "3.46".
		double d = 0;
		d = Double.parseDouble(value);
		d = Math.abs(d);
		return moneyFormat.format(d);
	}

	// 判断是否是常字段(既不是引用字段也不是双数字段)
	protected boolean isConstants(String s) {
		boolean flag = true;
		// Any string without a $, & or % prefix is a constant, including one starting with other
		// symbols.
		if (s.startsWith("$") || s.startsWith("&") || s.startsWith("%")) {
			flag = false;
		}
		return flag;
	}

	/**
	 * <p>getDoubleFieldStringValue() 方法的功能描述</p>
	 * @param formFields,fieldName,billType
	 * @return
	 */
	private String getDoubleFieldStringValue(Hashtable formFields, String fieldName, String billType) {
		//如没有该字段则用空串表示
		String tt = "";
		// A missing field leaves "", so with BILL_TYPE "2" the result is just "-".
		if (formFields.get(fieldName) != null)
		{
			DecimalFormat format = new DecimalFormat("0.00");
			tt = format.format(Double.parseDouble((String) formFields.get(fieldName))).toString();
		}
		//单据类型为2时在前面加负号
		if("2".equals(billType))
		{
			tt = "-"+tt;
		}
		return tt;
	}
}
