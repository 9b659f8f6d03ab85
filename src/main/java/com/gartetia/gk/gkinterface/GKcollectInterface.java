package com.gartetia.gk.gkinterface;

import com.gartetia.gp.BusinessException;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Description:用于生成汇总数据，比如生成要上报人大的基本科目数据、输入财政部的功能对照数据等</p>
 */

public interface GKcollectInterface {
    /**
     * 用于生成汇总数据，比如生成要上报人大的基本科目数据、输入财政部的功能对照数据等
     *
     * @param request HttpServletRequest
     * @param collectType String 要生成的汇总数据类型
     * @param collectId String 汇总数据ID
     * @return String 返回执行结果
     * @throws BusinessException BusinessException
     */
    public String genCollectData(HttpServletRequest request,
                                 String collectType, String collectId) throws
            BusinessException;
}
