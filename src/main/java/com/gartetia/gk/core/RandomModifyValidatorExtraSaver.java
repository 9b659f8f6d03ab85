/*
 * Extra saver whose before-save step loads the GKConfig for the session year (svNd) and this bill
 * type, then validates the whole request with it; the after-save step does nothing. Both steps
 * return null. A validation exception from the before-save step reaches the caller, which in
 * GkSaveAction happens before the posted data is parsed or saved.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.config.GKConfig;
import com.gartetia.gk.config.GKConfigFactory;
import com.gartetia.gk.gkinterface.IGKExtraSaver;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.SessionUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RandomModifyValidatorExtraSaver implements IGKExtraSaver{
	
	private Validator validator = null;
	
	// 获取GKConfig类的工厂类
	private GKConfigFactory configFactory = null;
	
	private String billTypeCode = null;
	
	/**
	 * Overwritten on every executeBeforeSave call, so it holds the config of the latest call.
	 */
	private GKConfig gkConfig = null;
	
	public RandomModifyValidatorExtraSaver(Validator validator,GKConfigFactory configFactory,String billTypeCode){
		this.validator = validator;
		this.configFactory = configFactory;
		this.billTypeCode = billTypeCode;
	}
	
	/* (non-Javadoc)
	 * @see com.gartetia.gk.gkinterface.IGKExtraSaver#excuteAfterSave(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public String excuteAfterSave(HttpServletRequest request,
			HttpServletResponse respone) throws BusinessException {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.gartetia.gk.gkinterface.IGKExtraSaver#executeBeforeSave(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public String executeBeforeSave(HttpServletRequest request,HttpServletResponse response) throws BusinessException {
		
		String year = (String) SessionUtils.getAttribute(request, "svNd");
		
		gkConfig = configFactory.getGKConfig(year, billTypeCode);
		
		validator.validate(gkConfig, request);
		
		return null;
	}
	
	
}
