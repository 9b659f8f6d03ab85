/*
 * Servlet action that looks up a GKConfig from its factory, using the session value svNd and the
 * request attribute billTypeCode, and then runs its validator on the request. It returns SUCCESS
 * only when validation throws nothing.
 */
package com.gartetia.gk.validate;

import com.gartetia.gk.config.GKConfig;
import com.gartetia.gk.config.GKConfigFactory;
import com.gartetia.gk.core.Validator;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.action.ServletAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SingleLevelValidator extends ServletAction {
  private Validator validator = null ;
  private GKConfigFactory configFactory = null ;
  
  /**
   * Leaves both fields null, and execute dereferences both, so instances built this way cannot run
   * it.
   */
  public SingleLevelValidator() { }
  
  public SingleLevelValidator( GKConfigFactory factory, Validator validator ) {
    this.configFactory = factory ;
    this.validator = validator ;
  }

  public String execute( HttpServletRequest req, HttpServletResponse res ) throws BusinessException {
    String company = (String)req.getSession().getAttribute( "svNd" ) ;
    String billTypeCode = (String) req.getAttribute( "billTypeCode" );
    
    GKConfig config = configFactory.getGKConfig( company, billTypeCode );
    this.validator.validate( config, req );
    return "SUCCESS";
  }

}
