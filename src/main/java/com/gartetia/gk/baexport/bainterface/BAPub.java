/*
 * Shared helpers for bank file export. One loads the code-mapping table for an export rule into a
 * three-column array, and another looks up output codes in it. Others find the highest export
 * group id for a type and day and step a group id through the sequence 00–99 then a0 onward.
 * Another builds the export file name from the date, a zero-padded group number, the operation
 * type and a trailing "0".
 */
package com.gartetia.gk.baexport.bainterface;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * <p>
 * Title: BAPub
 * </p>
 * <p>
 * Description: 银行文件导出公用类
 * </p>
 * 
 */
public class BAPub {

	/**
	 * <p>
	 * getCompareInformation 方法的功能描述
	 * </p>
	 * 
	 * @param ioRuleId
	 *            导出规则
	 * @return String[][]
	 * @throws BusinessException
	 */
	public String[][] getCompareInformation(String ioRuleId)
			throws BusinessException {
		// 存放对照信息
		String infoRet[][];

		StringBuffer strBuffer = new StringBuffer();
		// Joins rule details with relation details on ND and TNS_RELATION_ID; the rule id is
		// quoted into the SQL text rather than bound.
		strBuffer
				.append(
						"select A.ND, A.IN_FIELDNAME, A.TNS_RELATION_ID, B.SOURCE_VALUE_CODE, B.SOURCE_VALUE_NAME")
				.append(
						", B.OUT_VALUE_CODE, B.OUT_VALUE_NAME")
				.append(
						" from MA_CP_IO_RULE_DETAIL A, MA_CP_GLVOU_TNS_R_DETAIL B")
				.append(
						" where A.ND=B.ND and A.TNS_RELATION_ID=B.TNS_RELATION_ID and IO_RULE_ID='")
				.append(ioRuleId).append("'");
		String sql = strBuffer.toString();
		ArrayList listInfo = Tool.getListResult(sql);
		// An empty mapping is a business error, so callers never get an empty array.
		if (listInfo.size() < 1) {
			throw new BusinessException("没有找到任何对照信息，请先在导出规则中进行设置。", null);
		}
		// Column 0 is the input field name, 1 the source code and 2 the output code; the other
		// selected columns are dropped.
		infoRet = new String[listInfo.size()][3];
		for (int i = 0, size = listInfo.size(); i < size; i++) {
			Hashtable ht = (Hashtable) listInfo.get(i);
			infoRet[i][0] = Tool.getFieldStringValue(ht, "IN_FIELDNAME");
			infoRet[i][1] = Tool.getFieldStringValue(ht, "SOURCE_VALUE_CODE");
			infoRet[i][2] = Tool.getFieldStringValue(ht, "OUT_VALUE_CODE");
		}
		return infoRet;
	}

	/**
	 * <p>
	 * getOutValue 方法的功能描述
	 * </p>
	 * 
	 * @param inFiledName
	 *            字段名
	 * @param sourceValueCode
	 *            源值代码
	 * @param infoRet
	 *            对照信息
	 * @return String
	 * @throws BusinessException
	 */
	public String getOutValue(String inFiledName, String sourceValueCode,
			String[][] infoRet) throws BusinessException {
		String outValueCode = "";
		// An empty source code returns "" before scanning; otherwise the first row matching both
		// field and source wins, and no match returns "".
		if (sourceValueCode.equals("")) {
			return "";
		}
		for (int i = 0, size1 = infoRet.length; i < size1; i++) {
			if ((infoRet[i][0]).equals(inFiledName)) {
				if ((infoRet[i][1]).equals(sourceValueCode)) {
					outValueCode = infoRet[i][2];
					break;
				}
			}
		}
		return outValueCode;
	}

	/**
	 * <p>getMaxExpGroupId() 获得当前日期的最大导出组编号</p>
	 * <p>
	 * 其他说明:获取当前导出类型和当前日期的最大导出组编号，如果查询结果的值为空，则设置导出组编号为“00”。
	 * </p>
	 * 
	 * @param tb
	 * @return
	 * @throws BusinessException
	 */
	public String getMaxExpGroupId(TableData tb) throws BusinessException {
		String maxExpGroupId = null;
		
	   //导出类型
	   String exptype = (String) tb.getField("expType");
       //当前的导出日期
       String expDate = (String) tb.getField("expDate");
       
   	   StringBuffer strSql = new StringBuffer();
   	   strSql.append("select  MAX(EXP_GROUP_ID) EXP_GROUP_ID from ma_cp_exp_record ");
       strSql.append(" where exp_type=?");
       // The comparison is by calendar day, with the date passed as a yyyy-mm-dd string.
       strSql.append(" and  to_date(to_char(EXP_DATE, 'yyyy-mm-dd'), 'yyyy-mm-dd') ");
       strSql.append("=to_date(?, 'yyyy-mm-dd')");
       
       maxExpGroupId = Tool.getSingleFieldValue(strSql.toString(), "EXP_GROUP_ID", new String[]{exptype, expDate}, "得到最大导出组编号时出错。");
       // No earlier export for that type and day yields "00".
       if(maxExpGroupId == null || maxExpGroupId.equals("")){
    	   maxExpGroupId = "00";
       }

		return maxExpGroupId;
	}

	/**
	 * <p>
	 * getRightGroupId() 获得下一个正确的导出组编号
	 * </p>
	 * <p>
	 * 其他说明: 组编号字段的第一位为｛0-9 a-z｝、第二位为｛0-9 a-z｝。99之后从a0开始
	 * </p>
	 * 
	 * @param maxExpGroupId
	 * @return
	 */
	public String getRightGroupId(String maxExpGroupId) {
		// 定义getRiteExpGroupId
		String rightExpGroupId = null;
		// 存放26个小写字母
		String abList = "abcdefghijklmnopqrstuvwxyz";
		// 存放小写字母和0－9
		String abnumList = "0123456789abcdefghijklmnopqrstuvwxyz";

		// Numeric ids count up with two digits ("07" to "08", "09" to "10") and "99" rolls to
		// "a0"; a letter first gives "a5" to "a6", "a9" to "aa", "az" to "b0".
		switch (maxExpGroupId.charAt(0)) {
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			if (maxExpGroupId.equalsIgnoreCase("99")) {
				rightExpGroupId = "a0";
			} else {
				int k = Integer.parseInt(maxExpGroupId);
				k++;
				if (k < 10) {
					rightExpGroupId = "0" + String.valueOf(k);
				} else {
					rightExpGroupId = String.valueOf(k);
				}
			}
			break;
		default:
			// flag is the second character's position in 0-9a-z; at 35 ('z') the first letter
			// advances and the second resets to "0".
			int flag = abnumList.indexOf(maxExpGroupId.charAt(1));
			if (flag + 1 == abnumList.length()) {
				rightExpGroupId = abList.substring(
						(abList.indexOf(maxExpGroupId.charAt(0)) + 1),
						abList.indexOf(maxExpGroupId.charAt(0)) + 2)
						+ "0";
			} else {
				rightExpGroupId = maxExpGroupId.charAt(0)
						+ abnumList.substring(flag + 1, flag + 2);
			}
			break;
		} // end of switch
		return rightExpGroupId;

	}

	/**
	 * <p>
	 * getExpFileName()
	 * </p>
	 * 
	 * 功能：获得要导出的文件名称
	 * <p>
	 * 其他说明:导出的文件名由导出日期、导出组编号、操作类型代码和"0"构成。
	 * </p>
	 * 
	 * @param formField
	 * @param strExpGroupId
	 * @return
	 */
	public String getExpFileName(TableData formField,String strExpGroupId)
			throws BusinessException {
		// 定义ExpFileName
		String ExpFileName = null;
		// 当前的导出日期
		String expDate = (String) formField.getField("expDate");
		// 获取操作类型
		String dataOperType = (String) formField.getField("operType");
		// 获取导出组编号位数
		String flowDigit = (String) formField.getField("flowDigit");
		// flowDigit must be a numeric string; it sets the padded width of the group number.
		int digit = Integer.parseInt(flowDigit);
		// 获取当前导出日期的导出组编号
		String maxExpGroupId=strExpGroupId;
		// 去掉日期中的分隔符
		String currentDate = expDate.replaceAll("-", "");
		// 得到当前的导出组编号
		String capExpGroupId = getExpGroupId(maxExpGroupId, digit);

		// With group id "04" and digit 3, the name is the date's digits, then "005", the operation
		// type and "0".
		ExpFileName = currentDate + capExpGroupId + dataOperType + "0";
		return ExpFileName;
	}

	// 得到当前的有效导出组编号
	private String getExpGroupId(String maxExpGroupId, int digit) {
		// The id is parsed as a number and incremented, then left-padded to digit characters: "04"
		// gives "5", then "005"; a result already digit long or longer is not padded.
		String expGroupId = String.valueOf(Integer.parseInt(maxExpGroupId) + 1);
		int switchNum = digit - expGroupId.length();
		for (int i = 0; i < switchNum; i++) {
			expGroupId = "0" + expGroupId;
		}
		return expGroupId;
	}

}
