package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;

import javax.servlet.http.HttpServletRequest;

/**
 * 工作流重新启动
 */
public interface WFRework {
    /**
     * 重新启动工作流
     */
    String rework(HttpServletRequest request)throws BusinessException;

}
