package com.gartetia.gk.gkinterface;

import com.gartetia.gp.BusinessException;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Description: 用于在批量执行时取出业务数据并执行业务逻辑，
 * 你也可以不自己运行业务逻闲，而是返回查询sql或ftString或其它什么东西，
 * 然后通过重新构建request中的缓存和让流程执行不同的struts.xml来执行其它的批量逻辑
 * </p>
 */

public interface GKBatchExpendInterface {
    /**
     * 用于在批量执行时取出业务数据并执行业务逻辑
     *
     * @param request HttpServletRequest
     * @return 结果提示
     * @throws BusinessException BusinessException
     */
    public String saveExpendData(HttpServletRequest request) throws
            BusinessException;
}
