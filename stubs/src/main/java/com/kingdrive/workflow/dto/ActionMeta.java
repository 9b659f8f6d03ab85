/*
 * Stand-in for the absent workflow engine's ActionMeta, written from the callers in src/main/java
 * (GkCommitListener, which takes it in beforeUntread/afterUntread and reads nothing from it): the
 * untread (send-back) action being taken on a workflow instance.
 */
package com.kingdrive.workflow.dto;

public class ActionMeta {

	private int templateId;

	private int instanceId;

	private String userId;

	public ActionMeta() {
	}

	public ActionMeta(int templateId, int instanceId, String userId) {
		this.templateId = templateId;
		this.instanceId = instanceId;
		this.userId = userId;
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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
