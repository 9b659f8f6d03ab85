/*
 * Decides element inclusion for a group consolidation page. It loads two bill type configurations
 * for the same period and reports an element as included only when both include it. If either
 * configuration is missing, or either lookup throws, the answer is "false".
 */
package com.gartetia.gk.config;

import com.gartetia.gp.context.ApplusContext;

/**
 * <p>Description: </p>
 * 集团合并单据要素控制
 */

public class CustomPageCollect {
  private String billTypeCode;
  private String nd;
  private GKConfig dgkConfig;
  private GKConfig cgkConfig;
  private ControlElementsMeta configMeta;

  public CustomPageCollect(String cBillTypeCode, String dBillTypeCode, String nd) {
    GKConfigFactory factory = (GKConfigFactory)ApplusContext.getBean("gkConfigFactory");
    cgkConfig = factory.getGKConfig(nd, cBillTypeCode);
    dgkConfig = factory.getGKConfig(nd, dBillTypeCode);
    configMeta = (ControlElementsMeta)ApplusContext.getBean("ctrlElementsMeta");
  }
  /**
   * 该单据是否要包含某个要素
   * @param elementCode 要素代码
   * @return true or false
   */
  public String isInclude(String elementCode) {
    String bRet =  "false";
    try {
      if (dgkConfig != null && cgkConfig != null && dgkConfig.isIncluded(elementCode)) {
        if (cgkConfig.isIncluded(elementCode)) {
          bRet =  "true";
        }
      }
    } catch (Exception ex) {
      bRet = "false";
    }
    return bRet;
  }

}
