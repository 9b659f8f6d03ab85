/*
 * Caches one bill type's element configuration as a map from element code to GKControlProperty,
 * built from query rows. Single-element methods look up the entry and return one of its flags or
 * values. The list methods copy the map's keys, then drop the codes that fail a test. Callers
 * therefore get a fresh list they can change without affecting the cache. List order follows the
 * HashMap and is not sorted.
 */
package com.gartetia.gk.config;

import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>Description: 管控配置的默认实现, 缓存单据配置内容</p>
 */

public class DefaultGKConfig implements GKConfig {
  /**
   * Keyed by ELEMENT_CODE; when the rows contain a duplicate code, only the last row's entry is
   * kept.
   */
  private Map billConfigMap = new HashMap();

  /**
   * 用查询的数据结果集实始化该类
   * @param delta Delta
   */
  public DefaultGKConfig(Delta delta) {
    for (Iterator it = delta.iterator(); it.hasNext(); ) {
      TableData row = (TableData) it.next();
      String elementCode = row.getFieldValue("ELEMENT_CODE");
      GKControlProperty entry = new GKControlProperty(row);
      billConfigMap.put(elementCode, entry);
    }
  }

  /**
   * 获得指定要素的用户级权层级控制
   * @param elementCode 要素代码
   * @return 返回该要素要按用户级权控制时的层级代码
   */
  public int getControlLevel(String elementCode) {
    // The element code is expected to be a key in the map; the value comes from the row's
    // LEVEL_CTRL column.
    GKControlProperty entry = (GKControlProperty) billConfigMap.get(elementCode);
    return entry.getLevelCtrl();
  }

  /**
   * 该要素是否要包含在单据中
   * @param elementCode 要素代码
   * @return 如果返回真, 表示该要素需要包含在对应的单据中, 否则表示该要素不需要包含在对应的单据中
   */
  public boolean isIncluded(String elementCode) {
    GKControlProperty entry = (GKControlProperty) billConfigMap.get(elementCode);
    return entry.isInclude();
  }

  /**
   * 取得指定要素是否为单据的特征值字段
   * @param elementCode 要素代码
   * @return 如果返回真, 表示该要素需要作为单据的特征值字段, 否则表示该要素不需要作为单据的特征值字段
   */
  public boolean isRandomEdit(String elementCode) {
    GKControlProperty entry = (GKControlProperty) billConfigMap.get(elementCode);
    return entry.isRandomEdit();
  }

  /**
   * 取的要素的扩展项类型
   * @param elementCode 要素代码
   * @return 扩展项类型
   */
  public String getExtendElementType(String elementCode) {
    GKControlProperty entry = (GKControlProperty) billConfigMap.get(elementCode);
    return entry.getExtendElementType();
  }

  /**
   * 取得要素名称
   * @param elementCode 要素代码
   * @return 要素名称
   */
  public String getElementName(String elementCode) {
    GKControlProperty entry = (GKControlProperty) billConfigMap.get(elementCode);
    return entry.getElementName();
  }

  /**
   * 面板中是否可编辑
   * @param elementCode 要素代码
   * @return 如果返回真, 表示该要素可以编辑, 否则表示其不可以编辑
   */
  public boolean isEdit(String elementCode) {
    GKControlProperty entry = (GKControlProperty) billConfigMap.get(elementCode);
    return entry.isEdit();
  }

  public boolean isNull(String elementCode) {
    GKControlProperty entry = (GKControlProperty) billConfigMap.get(elementCode);
    return entry.isNull();
  }

  /**
   *取得按用户级权控制的要素代码列表
   * @return 返回好多个字符串对象的列表
   */
   public List getLevelControlFieldNames(){
     // A code is kept only when its control level is above zero and the element is included. For
     // example, level 2 with IS_INCLUDE "0" is dropped.
     List fields = new ArrayList(this.billConfigMap.keySet());
     for(Iterator it = fields.iterator();it.hasNext();){
       String filed = (String)it.next();
       if(this.getControlLevel(filed)<=0 || !this.isIncluded(filed)){
         // Removing through the iterator allows deletion while walking the copy; the map's own key
         // set is untouched.
         it.remove();
       }
     }
     return fields;
   }

   /**
    *取得是特征值要素代码列表
    * @return 返回好多个字符串对象的列表
    */
   public List getDecFieldNames(){
	   List fields =new ArrayList(this.billConfigMap.keySet());
	   for(Iterator it = fields.iterator();it.hasNext();){
		   String elementCode = (String)it.next();
		   GKControlProperty entry = (GKControlProperty) billConfigMap.get(elementCode);
		   // Keeps the codes whose DEC_FLAG was "1" and that are also included.
		   if(!entry.isDecFlag() || !entry.isInclude()){
			   it.remove();
		   }
	   }
	   return fields;
   }
  /**
   * 取得是否包含要素代码列表
   * @return 返回好多个字符串对象的列表
   */
  public List getIncludeFieldNames(){
    List fields = new ArrayList(this.billConfigMap.keySet());
    for (Iterator it = fields.iterator(); it.hasNext(); ) {
      String filed = (String) it.next();
      // Keeps the codes whose IS_INCLUDE column was anything other than "0".
      if (!this.isIncluded(filed)) {
        it.remove();
      }
    }
    return fields;
  }

  /**
   * 取得特征值要素代码列表
   * @return 返回好多个字符串对象的列表
   */
  public List getIsRandomEditFieldNames() {
    List fields = new ArrayList(this.billConfigMap.keySet());
    for (Iterator it = fields.iterator(); it.hasNext(); ) {
      String filed = (String) it.next();
      // isRandomEdit can only be true for an element whose IS_INCLUDE is "1", so no separate
      // inclusion test is needed here.
      if (!this.isRandomEdit(filed)) {
        it.remove();
      }
    }
    return fields;
  }

  public List getIsNullFieldNames() {
    List fields = new ArrayList(this.billConfigMap.keySet());
    for (Iterator it = fields.iterator(); it.hasNext(); ) {
      String filed = (String) it.next();
      // Keeps the codes whose IS_NULL column was "1", whether or not the element is included.
      if (!this.isNull(filed)) {
        it.remove();
      }
    }
    return fields;
  }

  public int getGenBalanceLevel(String elementCode) {
	    GKControlProperty entry = (GKControlProperty) billConfigMap.get(elementCode);
	    // Returns the value read from GENBALANCE_LEVEL_CTRL, unless setGenBalanceLevelCtrl has
	    // since replaced it on the entry.
	    return entry.getGenBalanceLevelCtrl();
  }
}
