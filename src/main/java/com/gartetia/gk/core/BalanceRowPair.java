package com.gartetia.gk.core;

/**
 * 余额/记录的表示法，
 * 现在只有余额ID
 */
public class BalanceRowPair {
	/**
	 * xxid is the only identity: equals and hashCode use it alone, so totals accumulate per id
	 * while the pair is a map key.
	 */
	private String xxid = null;
	private double totalNewMoney = 0;
	private double totalOldMoney = 0;
	// 信用卡支付时的 oldmoney newmoney
	private double totalNewCdUseMoney = 0;
	/**
	 * Accumulated by BalanceSaveUtil.sum(type, ...) from DP_CD_USE_MONEY.
	 */
	private double totalOldCdUseMoney = 0;
	public double getTotalNewCdUseMoney() {
		return totalNewCdUseMoney;
	}
	public void setTotalNewCdUseMoney(double totalNewCdUseMoney) {
		this.totalNewCdUseMoney = totalNewCdUseMoney;
	}
	public double getTotalOldCdUseMoney() {
		return totalOldCdUseMoney;
	}
	public void setTotalOldCdUseMoney(double totalOldCdUseMoney) {
		this.totalOldCdUseMoney = totalOldCdUseMoney;
	}
	/**
	 * @param id balanceId 或者其他的id，唯一标示一个余额块
	 */
	public BalanceRowPair(String id) {
		xxid = id;
	}

	/**
	 * @return balanceId Or other id for uniquely identifies a balance block.
	 */
	public String 	getXxid() {
		return xxid;
	}
	
	/**
	 * @return 新增的记录
	 */
	public double getTotalNewMoney() {
		return totalNewMoney;
	}

	/**
	 * @param totalNewMoney
	 */
	public void setTotalNewMoney(double totalNewMoney) {
		this.totalNewMoney = totalNewMoney;
	}

	/**
	 * @return 已经存在的记录
	 */
	public double getTotalOldMoney() {
		return totalOldMoney;
	}

	/**
	 * @param totalOldMoney
	 */
	public void setTotalOldMoney(double totalOldMoney) {
		this.totalOldMoney = totalOldMoney;
	}
	
	//覆写BalanceRowPair的方法,因为HashSet比较的时候只会比较地址
	public boolean equals(Object o) {
		// Pairs with the same id are equal whatever their totals; keep hashCode in step with this.
		return ((BalanceRowPair)o).getXxid().equals(getXxid());
	}
	public int hashCode() {
		return getXxid().hashCode();
	}

}
