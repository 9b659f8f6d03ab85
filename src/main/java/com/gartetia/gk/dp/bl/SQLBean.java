/*
 * Holds twelve SQL statement strings: an insert, update, select and delete for each of the
 * DpBalance, DpDetail and BiBalance groups. Alongside them it keeps a map that pairs a SQL name
 * with the parameter values for it. Each string starts as null and only changes through its own
 * setter, so callers must set a statement before reading it. The map's keys are whatever names
 * callers choose, and nothing ties them to the twelve fields.
 */
package com.gartetia.gk.dp.bl;

import java.util.HashMap;
import java.util.Map;

/**
 * 记录SQL语句的对象
 */
public class SQLBean {
	
	// 记录Insert的SQLbean
	private String insertDpBalance = null;
	// 记录Update的SQLbean
	private String updateDpBalance = null;
	// 记录Select的SQLbean
	private String selectDpBalance = null;	
	// 记录Delete的SQLbean
	private String deleteDpBalance = null;

	// 记录Insert的SQLbean
	private String insertDpDetail = null;
	// 记录Update的SQLbean
	private String updateDpDetail = null;
	// 记录Select的SQLbean
	private String selectDpDetail = null;	
	// 记录Delete的SQLbean
	private String deleteDpDetail = null;
	
	// 记录Insert的SQLbean
	private String insertBiBalance = null;
	// 记录Update的SQLbean
	private String updateBiBalance = null;
	// 记录Select的SQLbean
	private String selectBiBalance = null;	
	// 记录Delete的SQLbean
	private String deleteBiBalance = null;
	
	//保存对象的参数值
	private Map valueObjectArray = new HashMap();
	
	/**
	 * Returns the array stored under this name by setValueObjectArray, or null for a name never
	 * stored; the cast cannot fail for entries added through that setter, since it only accepts
	 * Object[].
	 */
	public Object[] getValue(String object){
		return (Object[])valueObjectArray.get(object); 
	}
	/**
	 * A second call with the same name replaces the earlier array; HashMap also accepts a null
	 * name, which getValue(null) then finds.
	 */
	public void setValueObjectArray(String sqlName, Object[] value){
		valueObjectArray.put(sqlName,value);
	}
    
    /**
     * Each getter returns the string from the last matching setter call, or null if that setter
     * was never called.
     */
    public String getInsertDpBalance() {
        return insertDpBalance;
    }
    
    public String getUpdateDpBalance() {
        return updateDpBalance;
    }
    
    public String getSelectDpBalance() {
        return selectDpBalance;
    }
    
    public String getDeleteDpBalance() {
        return deleteDpBalance;
    }

    
    public String getInsertDpDetail() {
        return insertDpDetail;
    }
    
    public String getUpdateDpDetail() {
        return updateDpDetail;
    }
    
    public String getSelectDpDetail() {
        return selectDpDetail;
    }
    
    public String getDeleteDpDetail() {
        return deleteDpDetail;
    }
    
    public String getInsertBiBalance() {
        return insertBiBalance;
    }
    
    public String getUpdateBiBalance() {
        return updateBiBalance;
    }
    
    public String getSelectBiBalance() {
        return selectBiBalance;
    }
    
    public String getDeleteBiBalance() {
        return deleteBiBalance;
    }
    
    /**
     * Each setter overwrites the previous statement; passing null puts the field back to its
     * initial state.
     */
    public void setInsertDpBalance(String insertDpBalance) {
        this.insertDpBalance = insertDpBalance;
    }
    
    public void setUpdateDpBalance(String updateDpBalance) {
        this.updateDpBalance = updateDpBalance;
    }
    
    public void setSelectDpBalance(String selectDpBalance) {
        this.selectDpBalance = selectDpBalance;
    }
    
    public void setDeleteDpBalance(String deleteDpBalance) {
        this.deleteDpBalance = deleteDpBalance;
    }
 
    public void setInsertDpDetail(String insertDpDetail) {
        this.insertDpDetail = insertDpDetail;
    }
    
    public void setUpdateDpDetail(String updateDpDetail) {
        this.updateDpDetail = updateDpDetail;
    }
    
    public void setSelectDpDetail(String selectDpDetail) {
        this.selectDpDetail = selectDpDetail;
    }
    
    public void setDeleteDpDetail(String deleteDpDetail) {
        this.deleteDpDetail = deleteDpDetail;
    }
    
    public void setInsertBiBalance(String insertBiBalance) {
        this.insertBiBalance = insertBiBalance;
    }
    
    public void setUpdateBiBalance(String updateBiBalance) {
        this.updateBiBalance = updateBiBalance;
    }
    
    public void setSelectBiBalance(String selectBiBalance) {
        this.selectBiBalance = selectBiBalance;
    }
    
    /**
     * Like the other eleven setters, this one leaves the parameter map untouched.
     */
    public void setDeleteBiBalance(String deleteBiBalance) {
        this.deleteBiBalance = deleteBiBalance;
    }
}
