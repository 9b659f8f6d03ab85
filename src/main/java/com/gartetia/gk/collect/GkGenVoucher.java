/*
 * Runs GkTovou.executeGK through a transaction bean and wraps the result in a return element with
 * success="true". Element 0 is reported as the voucher number and the later elements are joined as
 * bill ids.
 */
package com.gartetia.gk.collect;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 生成凭证
 */
public class GkGenVoucher {
	
	private static final Logger logger =
		Logger.getLogger(GkGenVoucher.class);
	public String gkGenGlvous(String ids,HttpServletRequest request)throws BusinessException{
		StringBuffer typebuff=new StringBuffer();//返回信息
		GkTovou bean = (GkTovou) ApplusContext.getTransactionBean(GkTovou.class);
		String[] result =bean.executeGK(ids,request);
		String dpvous="";  //拨款凭证ID
		String catvoctg="";//记帐凭证号
		// Starting at index 1 skips the voucher number. For example, [V,A,B] gives "A,B".
		for (int i=1;i<result.length;i++){
			if (i==1){
				dpvous=result[1];
			}else{
				dpvous=dpvous+","+result[i];
			}
		}
		catvoctg=result[0];
		
		typebuff.append("拨款凭证ID: ").append(dpvous).append(" 对应记帐凭证号：").append(catvoctg).append("\n");
		logger.debug("生成凭证返回信息："+typebuff.toString());
		StringBuffer ret = new StringBuffer();
		ret.append("<return success=\"true\">");
		ret.append(typebuff.toString());
		ret.append("</return>");
		return ret.toString();
	}
}
