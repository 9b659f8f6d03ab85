package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;

import javax.servlet.http.HttpServletRequest;

/**
 * 设置业务单据决策标志
 */
public interface DecFlgSetter {
	//当前节点为决策移交时，设置决策标志。
	public abstract void setDecFlg(HttpServletRequest request) throws BusinessException;
	//当前节点为决策移交被退回时，取消决策标志。
	public abstract void cancelDecFlg(HttpServletRequest request) throws BusinessException;
}
