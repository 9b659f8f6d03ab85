/*
 * Maps a two-letter business sign to its balance-check option value, read through
 * GeneralFunc.getOption, and logs each result.
 */
package com.gartetia.gk.pub;

import com.gartetia.gp.pub.GeneralFunc;

import org.apache.log4j.Logger;

public class getGkOptionValue {
    private static final Logger log = Logger.getLogger(getGkOptionValue.class);

    /**
     * 从系统数据中取得 是否判断余额的标志
     * @param sign
     * @return
     */
    public static String getDecBalFlag(String sign) {
        // Unrecognized signs keep "0". Matching ignores case, so "dp" reads OPT_CP_DECBAL_FLAG_DP.
        // A null sign throws NullPointerException at the first comparison.
        String decBalFlag = "0";
        if (sign.equalsIgnoreCase("BI"))
            decBalFlag = GeneralFunc.getOption("OPT_CP_DECBAL_FLAG_BI");
        else if (sign.equalsIgnoreCase("DP"))
            decBalFlag = GeneralFunc.getOption("OPT_CP_DECBAL_FLAG_DP");
        else if (sign.equalsIgnoreCase("CP"))
            decBalFlag = GeneralFunc.getOption("OPT_CP_DECBAL_FLAG_CP");
        else if (sign.equalsIgnoreCase("AM"))
            decBalFlag = GeneralFunc.getOption("OPT_CP_DECBAL_FLAG_AM");
        // Logs at info level on every call, including the default case.
        log.info("sign="+sign+",decBalFlag="+decBalFlag);
        return decBalFlag;
    }
}
