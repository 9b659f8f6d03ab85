/*
 * Stand-in for the absent platform's component meta, written from the callers in src/main/java
 * (MetaManager.getCompoMeta(..).getMasterTable() / .getTitleField()): one AS_COMPO row.
 */
package com.gartetia.gp.meta;

public class CompoMeta {

	private final String compoId;

	private final String masterTable;

	private final String titleField;

	public CompoMeta(String compoId, String masterTable, String titleField) {
		this.compoId = compoId;
		this.masterTable = masterTable;
		this.titleField = titleField;
	}

	public String getCompoId() {
		return compoId;
	}

	public String getMasterTable() {
		return masterTable;
	}

	public String getTitleField() {
		return titleField;
	}
}
