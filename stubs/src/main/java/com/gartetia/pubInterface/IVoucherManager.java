/*
 * Stand-in for the absent interface com.gartetia.pubInterface.IVoucherManager, written from the callers in
 * src/main/java: the ledger's voucher factory (Spring bean "voucherManager", common/Account).
 */
package com.gartetia.pubInterface;

public interface IVoucherManager {

	/** A new, unsaved voucher of a company's account set for a fiscal year and month. */
	IVoucher createVoucher(String coCode, String accountId, int year, int month);
}
