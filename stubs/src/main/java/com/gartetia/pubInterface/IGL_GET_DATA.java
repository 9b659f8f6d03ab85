/*
 * Stand-in for the absent interface com.gartetia.pubInterface.IGL_GET_DATA, written from the callers in
 * src/main/java: report figures summed from the ledger (Spring bean "glGetData",
 * cp/CpIncomeCtrlPayout, core/IncomeCtrlPayout). The argument holds a formula's fields
 * (HAS_POSTED, "1", "2", "4".."13", svDate); the first result row has validity_flag ("Y" when
 * valid) and re_value (the figure).
 */
package com.gartetia.pubInterface;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;

public interface IGL_GET_DATA {

	Delta getReportData(TableData params) throws BusinessException;
}
