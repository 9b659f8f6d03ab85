/*
 * Removes the BI_MONEY and BALANCE columns from the select field list of a component's table
 * metadata, and does nothing when that metadata is absent.
 */
package com.gartetia.gk.pub;

import com.gartetia.gp.meta.MetaManager;
import com.gartetia.gp.meta.TableMeta;

public class GKCompoMeta {
	public static void modifyBiCtrlForPgMeta(String compoName) {
		TableMeta tableMeta = MetaManager.getTableMetaByCompoName(compoName);
		if (tableMeta == null) {
			return;
		}
		tableMeta.getSelectFieldNames().remove("BI_MONEY");
		tableMeta.getSelectFieldNames().remove("BALANCE");
	}

}
