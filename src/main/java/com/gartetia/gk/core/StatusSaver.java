package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;

/**
 * Pre-save hook; a non-empty return signals a pre-save error message.
 */
public interface StatusSaver {
	/**
     * 自定义预保存功能接口
     * @param tableName 原始表名
     * @return 非空返回预保存错误消息
     */
    public String save(String tableName) throws BusinessException;
}
