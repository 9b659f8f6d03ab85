/*
 * Declares hooks a save flow can call with the current request and response, one before saving and
 * one after, to handle extra tables; each returns a string or throws BusinessException.
 */
package com.gartetia.gk.gkinterface;

import com.gartetia.gp.BusinessException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Description: 用于在保存和删除时处理额外的逻辑，比如对于要处理分月
 *                 数据的表，目前系统缺省只处理主表，如果想处理预算分表，
 *                 则可在保存和删除前或后执行分表的处理</p>
 */

public interface IGKExtraSaver {

    public String executeBeforeSave(HttpServletRequest request,
                                  HttpServletResponse response) throws
        BusinessException;

    public String excuteAfterSave(HttpServletRequest request,
                                  HttpServletResponse response) throws
        BusinessException;

}
