/*
 * Contract for handling a send-back request and returning a result string to the caller.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;

import javax.servlet.http.HttpServletRequest;

/**
 * 工作流审核退回，退回到初始节点,会签退回所有人
 */
public interface WFUntread {

String untread(HttpServletRequest request) throws BusinessException;

}
