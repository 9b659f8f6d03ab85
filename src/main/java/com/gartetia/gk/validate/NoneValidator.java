package com.gartetia.gk.validate;

import com.gartetia.gk.config.GKConfig;
import com.gartetia.gk.core.Validator;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.RowDelta;

import javax.servlet.http.HttpServletRequest;

/**
 * NoneValidator : NoneValidator.java
 * 该类的作用：不对数据进行校验；<br/>
 *
 */
public class NoneValidator implements Validator {

  /* (non-Javadoc)
   * @see com.gartetia.gk.core.Validator#validate(com.gartetia.gk.config.GKConfig, javax.servlet.http.HttpServletRequest)
   */
  public void validate( GKConfig config, HttpServletRequest request ) throws BusinessException {
    //do nothing
  }

  /* (non-Javadoc)
   * @see com.gartetia.gk.core.Validator#validate(com.gartetia.gk.config.GKConfig, java.lang.String, java.lang.String, com.gartetia.gp.pub.RowDelta)
   */
  public void validate( GKConfig config, String nd, String compName, RowDelta delta )
      throws BusinessException {
    // do nothing
  }


}
