/*
 * Turns one configuration row for a bill element into typed flags and values, all read once in the
 * constructor. Column strings are compared against "0" or "1". IS_INCLUDE is the only flag that
 * defaults to true, and only "0" switches it off. The other flags default to false and are
 * switched on only by "1". isRandomEdit is derived from four columns together. Only the
 * balance-level value can be changed after construction.
 */
package com.gartetia.gk.config;

import com.gartetia.gp.TableData;

/**
 * <p>Description: 存储单据配置, GKConfig接口的默认实现使用该类存储单据中一个要素的下列信息:
 * 是否要包含在对应单据中(IS_INCLUDE),
 * 该要素的用户级权层级控制(LEVEL_CTRL),
 * 该要素是否在录入或审核时可编辑(IS_EDIT_PUTIN, IS_EDIT_AUDIT),
 * 是否为该单据的特征值字段(IS_RANDOM_EDIT)</p>
 */

public class GKControlProperty {
    String elementCode = null;
    String elementName = null;
    /**
     * Any IS_INCLUDE value other than "0" leaves this true.
     */
    boolean isInclude = true;
    boolean decFlag =false;
    int levelCtrl = 0;
    boolean isEidtPutIn = false;
    boolean isEditAudit = false;
    boolean isInherit = false;
    boolean isEdit = false;
    boolean isRandomEdit = false;
    boolean isNull = false;
    /**
     * The constructor always assigns this from EXTEND_ELEMENT_TYPE, so this default is replaced.
     */
    String extendType = "1";
    String inheritElementCode = null;
    String inheritElementName = null;
    int genBalanceLevelCtrl = 0;
    /**
     * 用该单据一条配置信息的查询结果初始化该类
     * @param row TableData
     */
    public GKControlProperty(TableData row) {
        elementCode = row.getFieldValue("ELEMENT_CODE");
        elementName = row.getFieldValue("ELEMENT_NAME");
        if (row.getFieldValue("IS_INCLUDE").equals("0")) {
            this.isInclude = false;
        }
        if(row.getFieldValue("DEC_FLAG").equals("1")){
        	this.decFlag = true;
        }
        if (row.getFieldValue("IS_NULL").equals("1")) {
            this.isNull = true;
        }
        if (row.getFieldValue("IS_EDIT").equals("1")){
          this.isEdit = true;
        }
        if (row.getFieldValue("IS_INHERIT").equals("1")){
          this.isInherit = true;
        }
        // True only when IS_RANDOM_EDIT is "0" and IS_EDIT, IS_INCLUDE and IS_INHERIT are each
        // "1". For example, IS_RANDOM_EDIT "1" gives false whatever the other columns hold.
        // IS_INCLUDE must be exactly "1" here, while isInclude above only rejects "0".
        if (row.getFieldValue("IS_RANDOM_EDIT").equals("0") && row.getFieldValue("IS_EDIT").equalsIgnoreCase("1") && row.getFieldValue("IS_INCLUDE").equals("1") &&
            row.getFieldValue("IS_INHERIT").equals("1")) {
          this.isRandomEdit = true;
        }
        // Read as an int. DefaultGKConfig.getLevelControlFieldNames treats a value of zero or less
        // as no user-level control.
        levelCtrl = row.getFieldInt("LEVEL_CTRL");
        extendType = row.getFieldValue("EXTEND_ELEMENT_TYPE");
        // A value of "1" marks the element as editable at put-in or at audit.
        isEidtPutIn = "1".equals(row.getFieldValue(
            "IS_EDIT_PUTIN"));
        isEditAudit = "1".equals(row.getFieldValue(
            "IS_EDIT_AUDIT"));
        inheritElementCode = row.getFieldValue("INHERIT_ELEMENT_CODE");
        inheritElementName = row.getFieldValue("INHERIT_ELEMENT_NAME");
        this.genBalanceLevelCtrl = row.getFieldInt("GENBALANCE_LEVEL_CTRL");
    }
    public boolean isDecFlag(){
    	return this.decFlag;
    }
    public boolean isNull(){
    	return this.isNull;
    }
    public String getElementCode() {
      return elementCode;
    }

    public String getElementName() {
      return elementName;
    }
    /**
     * 返回穿透要素代码，没有配置则为空
     * @return String
     */
    public String getInheritElementCode(){
      return this.inheritElementCode;
    }
    /**
     * 返回穿透要素中文
     * @return String
     */
    public String getInheritElementName(){
      return this.inheritElementName;
    }
    /**
     * 是否可编辑
     * @return boolean
     */
    public boolean isEdit(){
      return this.isEdit;
    }
    /**
     * 是否录入可编辑
     * @return boolean
     */
    public boolean isEidtPutIn(){
        return this.isEidtPutIn;
    }

    /**
     * 是否审核可编辑
     * @return boolean
     */
    public boolean isEidtAudit(){
        return this.isEditAudit;
    }
    /**
     * 是否包含此要素, 默认包含
     * @return boolean
     */
    public boolean isInclude() {
        return this.isInclude;
    }

    /**
     * 是否是此单据的特征值字段
     * @return boolean
     */
    public boolean isRandomEdit() {
        return isRandomEdit;
    }
    /**
     * 是否能穿透
     * @return boolean
     */
    public boolean isInherit(){
      return this.isInherit;
    }


  /**
   * 取的要素的扩展项类型
   * @return 扩展项类型
   */
  public String getExtendElementType() {
    return this.extendType;
  }

  /**
     * 取的该要素用户级权层级控制
     * @return 层级控制
     */
    public int getLevelCtrl() {
      return this.levelCtrl;
    }


    /**
     * 取得生成余额表的控制层级
     */
    public int getGenBalanceLevelCtrl() {
    	return this.genBalanceLevelCtrl;
    }

    /**
     * 设置生成余额表的控制层级
     */
    public void setGenBalanceLevelCtrl(int levelCtrl) {
    	// This is the only setter; it lets a caller replace the value read from
    	// GENBALANCE_LEVEL_CTRL.
    	this.genBalanceLevelCtrl = levelCtrl;
    }
}
