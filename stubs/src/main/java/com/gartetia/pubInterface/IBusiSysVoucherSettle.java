/*
 * Stand-in for the absent interface com.gartetia.pubInterface.IBusiSysVoucherSettle, written from the callers in
 * src/main/java: settling a business system's vouchers into the ledger
 * (implemented by common/AccountSettleVoucher).
 */
package com.gartetia.pubInterface;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;

public interface IBusiSysVoucherSettle {

	void settle(TableData params) throws BusinessException;
}
