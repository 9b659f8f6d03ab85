/*
 * Composite validator that runs each contained validator in array order, passing the same
 * arguments for both request-based and delta-based validation. Nothing is caught, so the first
 * BusinessException stops the chain and the later validators never run. An empty array accepts
 * everything.
 */
package com.gartetia.gk.validate;

import com.gartetia.gk.config.GKConfig;
import com.gartetia.gk.core.Validator;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.RowDelta;

import javax.servlet.http.HttpServletRequest;

/**
 * ValidatorSet.java 实现Validator接口
 * 
 */
public class ValidatorSet implements Validator {

  /**
   * The array passed in is kept as given, not copied, and its order is the order of checking.
   */
  private Validator[] validators = null;

  /**
   * ValidatorSet.java的默认构造方法
   * @param validators 实现Validator接口的对象
   */
  public ValidatorSet( Validator[] validators ) {
    this.validators = validators;
  }

  /**
   * 调用Validator中的校验方法
   * @param config 码表信息配置类
   * @param request Http请求信息
   * @throws BusinessException 可能抛出的异常
   * @see com.gartetia.gk.core.Validator#validate(com.gartetia.gk.config.GKConfig, javax.servlet.http.HttpServletRequest)
   */
  public void validate( GKConfig config, HttpServletRequest request ) throws BusinessException {
    for ( int i = 0, validatorCount = this.validators.length; i < validatorCount; ++i ) {
      this.validators[i].validate( config, request );
    }
  }

  /** (non-Javadoc)
   * @see com.gartetia.gk.core.Validator#validate(com.gartetia.gk.config.GKConfig, java.lang.String, java.lang.String, com.gartetia.gp.pub.RowDelta)
   */
  public void validate( GKConfig config, String subject, String io, RowDelta rowDelta )
      throws BusinessException {
    // Arguments pass through unchanged; subject and io reach each validator in its nd and compName
    // positions.
    for ( int i = 0, validatorCount = this.validators.length; i < validatorCount; ++i ) {
      this.validators[i].validate( config, subject, io, rowDelta );
    }
  }
}
