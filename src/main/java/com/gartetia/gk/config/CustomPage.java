/*
 * Answers page questions about one bill type and period by loading that configuration once in the
 * constructor and then reading it per element code. Every answer comes back as a string rather
 * than a boolean. When no configuration exists, each method falls back to a fixed default:
 * "false", "true", "1=1" or null. userCondi combines the element's control level, the option code
 * from the element metadata and the option value from the bean pool to build a condition string.
 */
package com.gartetia.gk.config;

import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.BeanPool;
import com.gartetia.gp.util.StringTools;

public class CustomPage {
  private String billTypeCode;
  private String nd;
  private GKConfig gkConfig = null;;
  private ControlElementsMeta configMeta;

  public CustomPage(String billTypeCode, String nd){
    GKConfigFactory factory = (GKConfigFactory)ApplusContext.getBean("gkConfigFactory");
    // Null when the factory finds no rows for this period and bill type; every method checks for
    // that before reading.
    gkConfig = factory.getGKConfig(nd, billTypeCode);
    configMeta = (ControlElementsMeta)ApplusContext.getBean("ctrlElementsMeta");
  }
  /**
   * 该单据是否要包含某个要素
   * @param elementCode 要素代码
   * @return true or false
   */
  public String isInclude(String elementCode) {
    String bRet =  "false";
    if(gkConfig == null) return "false";

    try {
      if (gkConfig.isIncluded(elementCode)) {
    	  bRet = "true";
    }
    } catch (Exception ex) {
      bRet = "false";
    }
    return bRet;
  }

  /**
   * 该要素是否为单据的特征值要素
   * @param elementCode 要素代码
   * @return true or false
   */
  public String isDecflag(String elementCode) {
	  String bRet = "false";
	  if (gkConfig == null)
		  return "false";

	  if (gkConfig.getDecFieldNames().contains(elementCode)) {
		  bRet = "true";
	  }
	  return bRet;
  }

  /**
   * 单据上该要素是否可编辑
   * @param elementCode 要素代码
   * @return true or false
   */
  public String isReadOnly(String elementCode) {
    String bRet = "true";
    if(gkConfig == null) return "true";
    // An exception from the lookup is swallowed, which leaves the element read-only.
    try {
      if (gkConfig.isEdit(elementCode)) {
    	  bRet = "false";
    }
    } catch (Exception ex) {
    }
    return bRet;
  }

  /**
   * 该要素的用户级权条件
   * @param elementCode 要素代码
   * @return 权限控制条件
   */
  public String userCondi(String elementCode) {
    String bRet = "1=1";
    if(gkConfig == null) return "1=1";
    int level = gkConfig.getControlLevel(elementCode);
    // Level 0 means the element has no user-level control, so the always-true condition is
    // returned.
    if(level == 0) return bRet;

    String optCode = this.configMeta.getOptionCode(elementCode);
    BeanPool pool = (BeanPool)ApplusContext.getBean("beanPool");
    if( pool.getOption(optCode) == null) {
      return bRet;
    }
    // The option value is a dash-separated string of segment lengths, and the element's level
    // picks how many leading segments are summed.
    int levelCtrl = getCtrlLength(pool.getOption(optCode).getOptVal(), level);

    if(levelCtrl == 0) return bRet;

    // The result has the form "LEVEL_CTRL=4".
    return new StringBuffer().append("LEVEL_CTRL=").append(levelCtrl)
        .toString();
  }

  // 累加级次长度串("2-2-3")中前level级的长度
  private int getCtrlLength(String levelStr, int level) {
    String[] levelLengths = StringTools.split2(levelStr, "-");
    int length = 0;
    int total = levelLengths.length;
    // A level beyond the segment count is clamped. With "2-2-3", level 2 gives 2+2=4 and level 5
    // gives 2+2+3=7.
    if (level > total) {
     level = total;
    }
    for (int i=0; i < level; i++) {
     length += Integer.parseInt(levelLengths[i]);
    }
    return length;
   }

  public String getLangTrans(String fld) {
    if(gkConfig == null) return null;
    return gkConfig.getElementName(fld);
  }

  public String getExtendElementType(String fld) {
	if(gkConfig == null) return null;
	return gkConfig.getExtendElementType(fld);
  }

}
