package com.gartetia.gk.gkinterface;

import com.gartetia.gp.Delta;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Description: 用于从页面取得多级审核所需的数据，
 *                 客户适用，要求客户实现此接口</p>
 */

public interface AllNeedProcessDataGetter {
    /**
     * 取得要多级审核的数据
     * @param request HttpServletRequest
     * @return Delta 当前需要审批的数据
     */
    public Delta getAllNeedCommitData(HttpServletRequest request);
}
