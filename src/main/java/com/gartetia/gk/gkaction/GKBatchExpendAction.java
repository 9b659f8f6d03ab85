/*
 * Passes the whole request to GKBatchExpendInterface.saveExpendData and wraps the text it returns
 * as a true result. A BusinessException thrown there leaves execute without setting resultstring.
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gk.gkinterface.GKBatchExpendInterface;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.action.ServletAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 批量新增最终支出，生成Gka命令文件
 */
public class GKBatchExpendAction extends ServletAction
{
	private GKBatchExpendInterface gkbatchexpend = null;

	public GKBatchExpendAction()
	{
	}
	public GKBatchExpendAction(GKBatchExpendInterface gkbatchexpend)
	{
		this.gkbatchexpend = gkbatchexpend;
	}
	public String execute(HttpServletRequest request, HttpServletResponse response) throws BusinessException
	{
		resultstring = wrapResultStr("true", gkbatchexpend.saveExpendData(request));
		return "success";
	}
}
