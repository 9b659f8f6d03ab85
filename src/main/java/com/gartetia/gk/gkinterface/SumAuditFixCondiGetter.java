package com.gartetia.gk.gkinterface;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Description: 用于在汇总审核时从页面取得修改的条件，比如在执行中调整要发文号
 *   必须由客户实现此功能，如果不实现，将使用直连修改
 *   执行的结果为一like条件，用于直接修改数据库</p>
 */

public interface SumAuditFixCondiGetter {
    /**
     * 此方法用于根据页面取得的数据和当前选择的流程结点生成修改所需的条件
     *
     * @param request HttpServletRequest
     * @param sumAuditInstId ArrayList 所有选中要批量审核的流程实例ID，
     * 做参以备产品不做处理时使用，
     * 但客户此处最好做一以上判断
     * @return String 执行的结果为一like条件，用于直接修改数据库
     */
    public String getFixCondi(HttpServletRequest request,
                              ArrayList sumAuditInstId);
}
