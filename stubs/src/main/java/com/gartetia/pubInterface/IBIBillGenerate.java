/*
 * Stand-in for the absent interface com.gartetia.pubInterface.IBIBillGenerate, written from the callers in
 * src/main/java: generation of budget-index freeze and unfreeze bills
 * (implemented by outerinterface/GKBIBillGenerate).
 */
package com.gartetia.pubInterface;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;

public interface IBIBillGenerate {

	String genFreezeBill(TableData bill) throws BusinessException;

	String genUnFreezeBill(TableData bill) throws BusinessException;
}
