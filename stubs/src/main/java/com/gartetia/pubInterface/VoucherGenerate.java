/*
 * Stand-in for the absent interface com.gartetia.pubInterface.VoucherGenerate, written from the callers in
 * src/main/java: a voucher generator called with its parameters, answering a result
 * message (implemented by core/PrGbVoucherGenerate).
 */
package com.gartetia.pubInterface;

import com.gartetia.gp.TableData;

public interface VoucherGenerate {

	String execute(TableData params);
}
