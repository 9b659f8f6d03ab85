/*
 * Stand-in for the absent interface com.gartetia.pubInterface.IVoucherCancel, written from the callers in
 * src/main/java: cancelling a business system's ledger vouchers
 * (implemented by common/AccountCancelVoucher).
 */
package com.gartetia.pubInterface;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;

public interface IVoucherCancel {

	void cancel(TableData params) throws BusinessException;
}
