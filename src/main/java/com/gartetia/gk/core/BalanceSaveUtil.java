/*
 * Groups a submitted table's rows by balance id and totals old and new amounts per group for the
 * balance savers. Both sum overloads walk rf's records and look up or create a BalanceRowPair
 * keyed by the row's balanceIdField value, since BalanceRowPair compares only that id. They add
 * money parsed from the row after stripping commas. Deleted rows add only the old amount, inserted
 * rows only the new, and other rows both. The second overload also totals old DP_CD_USE_MONEY
 * amounts.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.pub.Row;
import com.gartetia.gp.pub.RowTableData;
import com.gartetia.gp.util.StringTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * balance.
 */
public class BalanceSaveUtil {
	
	// 金额字段
	private String requestMoneyField = null;
	// 余额ID的字段名
	private String balanceIdField = null;
	//信用卡支付金额字段
	private String cdUseMoneyField = "DP_CD_USE_MONEY";
	/**
	 * (全参数)构造函数
	 */
	public BalanceSaveUtil(String fieldName, String gkBalanceField) {
		// fieldName names the money column read from each row and gkBalanceField the column
		// holding the balance id used for grouping.
		requestMoneyField = fieldName;
		balanceIdField = gkBalanceField;
	}

	public String getBalanceIdField() {
		return balanceIdField;
	}
	
	/**
	 * 汇总数据行（计算出各个部分的金额是多少：新增的记录以及已经存在的新记录）
	 */
	public Set	sum(RowTableData rf, HttpServletRequest request) {
		// 记录 余额 和 余额对应计算的金额
		Map balanceBalancePairs = new HashMap();
		
		List rl = (List)rf.getRecords();
		
		BalanceRowPair balanceRowPair = null; // 余额对及其相关金额
		
		for (int i = 0; i < rl.size(); i++) {
			Row row = (Row)rl.get(i);
			// This fresh pair serves only as a lookup key; because equality is on the id alone,
			// rows with the same balance id reach the same stored pair and accumulate into it.
			balanceRowPair = new BalanceRowPair(row.getWhateverValue(balanceIdField));
			
			// 查看当前余额是否已经存在
			// 直接调用balanceRowPair的equals方法来判断
			if (balanceBalancePairs.containsKey(balanceRowPair)) {
				// 存在，则取出已有的余额对象
				balanceRowPair = (BalanceRowPair)balanceBalancePairs.get(balanceRowPair);
			} else {
				// 不存在 则建立
				balanceBalancePairs.put(balanceRowPair, balanceRowPair);
			}
			
			// 计算的金额（原有、新增）
			if (row.getAction() == "delete") {
				// Commas are stripped before parsing, so "1,200.50" adds 1200.50; a value that is
				// still not numeric makes Double.parseDouble throw NumberFormatException.
				balanceRowPair.setTotalOldMoney(balanceRowPair.getTotalOldMoney() + Double.parseDouble(StringTools.replaceChars(row.getOldString(requestMoneyField), ",", "")));
			} else if (row.getAction() == "insert") {
				balanceRowPair.setTotalNewMoney(balanceRowPair.getTotalNewMoney() + Double.parseDouble(StringTools.replaceChars(row.getNewString(requestMoneyField), ",", "")));
			} else { 
				// When givebackDraft is present and not "false" (any case), the old amount of an
				// updated row is read from ORG_MONEY instead of the configured money field.
				String givebackDraft = request.getParameter("givebackDraft");	
				if(givebackDraft != null && !givebackDraft.equalsIgnoreCase("false")) { 
					balanceRowPair.setTotalOldMoney(balanceRowPair.getTotalOldMoney() + Double.parseDouble(StringTools.replaceChars(row.getOldString("ORG_MONEY"), ",", "")));
				} else {	
					balanceRowPair.setTotalOldMoney(balanceRowPair.getTotalOldMoney() + Double.parseDouble(StringTools.replaceChars(row.getOldString(requestMoneyField), ",", "")));
				}
				// Example: an updated row with old 100 and new 150, plus an inserted row of 50 on
				// the same balance, gives old 100 and new 200.
				balanceRowPair.setTotalNewMoney(balanceRowPair.getTotalNewMoney() + Double.parseDouble(StringTools.replaceChars(row.getNewString(requestMoneyField), ",", "")));
			}
		}

		// Keys and values are the same objects, so the key set carries the accumulated totals.
		return balanceBalancePairs.keySet();
	}
	/**
	 * 汇总数据行（计算出各个部分的金额是多少：新增的记录以及已经存在的新记录），同时汇总信用卡支付金额
	 */
	public Set	sum(String type, RowTableData rf, HttpServletRequest request) {
		// 记录 余额 和 余额对应计算的金额
		Map balanceBalancePairs = new HashMap();
		
		List rl = (List)rf.getRecords();
		
		BalanceRowPair balanceRowPair = null; // 余额对及其相关金额
		
		for (int i = 0; i < rl.size(); i++) {
			Row row = (Row)rl.get(i);
			balanceRowPair = new BalanceRowPair(row.getWhateverValue(balanceIdField));
			
			// 查看当前余额是否已经存在
			// 直接调用balanceRowPair的equals方法来判断
			if (balanceBalancePairs.containsKey(balanceRowPair)) {
				// 存在，则取出已有的余额对象
				balanceRowPair = (BalanceRowPair)balanceBalancePairs.get(balanceRowPair);
			} else {
				// 不存在 则建立
				balanceBalancePairs.put(balanceRowPair, balanceRowPair);
			}
			
			// 计算的金额（原有、新增）
			if (row.getAction() == "delete") {
				balanceRowPair.setTotalOldMoney(balanceRowPair.getTotalOldMoney() + Double.parseDouble(StringTools.replaceChars(row.getOldString(requestMoneyField), ",", "")));
				// Card-use money is tracked only as an old amount; inserted rows add nothing to
				// it.
				balanceRowPair.setTotalOldCdUseMoney(balanceRowPair.getTotalOldCdUseMoney() + Double.parseDouble(StringTools.replaceChars(row.getOldString(cdUseMoneyField), ",", "")));
			} else if (row.getAction() == "insert") {
				balanceRowPair.setTotalNewMoney(balanceRowPair.getTotalNewMoney() + Double.parseDouble(StringTools.replaceChars(row.getNewString(requestMoneyField), ",", "")));
			} else { 
				String givebackDraft = request.getParameter("givebackDraft");	
				if(givebackDraft != null && !givebackDraft.equalsIgnoreCase("false")) { 
					balanceRowPair.setTotalOldMoney(balanceRowPair.getTotalOldMoney() + Double.parseDouble(StringTools.replaceChars(row.getOldString("ORG_MONEY"), ",", "")));
				} else {	
					balanceRowPair.setTotalOldMoney(balanceRowPair.getTotalOldMoney() + Double.parseDouble(StringTools.replaceChars(row.getOldString(requestMoneyField), ",", "")));
				}
				balanceRowPair.setTotalNewMoney(balanceRowPair.getTotalNewMoney() + Double.parseDouble(StringTools.replaceChars(row.getNewString(requestMoneyField), ",", "")));
				// Updated rows add their old card-use money even when givebackDraft switches the
				// main old amount to ORG_MONEY.
				balanceRowPair.setTotalOldCdUseMoney(balanceRowPair.getTotalOldCdUseMoney() + Double.parseDouble(StringTools.replaceChars(row.getOldString(cdUseMoneyField), ",", "")));
			}
		}

		return balanceBalancePairs.keySet();
	}
}
