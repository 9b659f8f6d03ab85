package com.gartetia.gk.dflt;

import com.gartetia.gk.core.StatusSaver;
import com.gartetia.gp.BusinessException;

/**
 * <p>不做状态转换的单据状态保存实现</p>
 *
 */
public class NoneStatusSaver implements StatusSaver {
    /**
     * 不做状态转换
     * @param curStatus 当前单据状态
     * @return 总是返回空字符串
     * @throws BusinessException 业务异常
     */
    public String save(String curStatus) throws BusinessException {
        // An empty string tells the caller there is no status change.
        return "";
    }

}
