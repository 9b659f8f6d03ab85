package com.gartetia.gk.gkinterface;

import com.gartetia.gp.BusinessException;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Description:通过实现此接口，将外界的收入控制指标转为基层的可录入预算的指标信息，或根据录入的预算开单的金额将此处和指标相联 </p>
 */

public interface IncomeCtrlPayoutInterface {
    /**
     * 通过实现此接口，将外界的收入控制指标转为基层的可录入预算的指标信息
     *
     * @param request HttpServletRequest
     * @return String
     * @throws BusinessException BusinessException
     */
    public String getIncome(HttpServletRequest request) throws
            BusinessException;

    /**
     * 根据录入的预算开单的金额将此处和指标相联
     *
     * @param request HttpServletRequest
     * @return String
     */
    public String checkValidIncomeMoney(HttpServletRequest request) throws BusinessException;
}
