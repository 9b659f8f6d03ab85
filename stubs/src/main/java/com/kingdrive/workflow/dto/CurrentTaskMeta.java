/*
 * Stand-in for the absent workflow engine's CurrentTaskMeta, written from the callers in
 * src/main/java (GkCommitListener): the task just executed, named by its workflow template and
 * instance ids; handed to each TaskListener.
 */
package com.kingdrive.workflow.dto;

public class CurrentTaskMeta {

	private int templateId;

	private int instanceId;

	public CurrentTaskMeta() {
	}

	public CurrentTaskMeta(int templateId, int instanceId) {
		this.templateId = templateId;
		this.instanceId = instanceId;
	}

	public int getTemplateId() {
		return templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public int getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(int instanceId) {
		this.instanceId = instanceId;
	}
}
