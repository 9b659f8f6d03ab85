/*
 * Commits a batch of workflow instances by running the injected single-commit action once for each
 * row that the data getter returns. Before each call, the row's PROCESS_INST_ID is set as request
 * attribute strInstanceId and the strCompoId request parameter is copied to componame. The first
 * failing commit ends the loop as a BusinessException carrying its message; commits made before it
 * are not reversed here.
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gk.gkinterface.AllNeedProcessDataGetter;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.core.action.AjaxAction;
import com.gartetia.gp.core.action.ServletAction;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 工作流汇聚审批提交。
 * 对每条需要处理的流程实例调用单条提交。
 * 
 */
public class GKSumAuditCommitAction extends ServletAction {

	private AllNeedProcessDataGetter allNeedProcessDataGetter;

	private AjaxAction singleCommitAction = null;

	public GKSumAuditCommitAction() {
	}

	public GKSumAuditCommitAction(
			AllNeedProcessDataGetter allNeedProcessDataGetter,
			AjaxAction singleCommitAction) {
		this.allNeedProcessDataGetter = allNeedProcessDataGetter;
		this.singleCommitAction = singleCommitAction;
	}

	public String execute(HttpServletRequest request,
			HttpServletResponse respnse) throws BusinessException {
		Delta deAllNeedCommitData=this.allNeedProcessDataGetter.getAllNeedCommitData(request);
		// A null or empty batch skips the loop and still reports success.
		if( deAllNeedCommitData!=null && deAllNeedCommitData.size()>0 ){
			TableData td=null;
			for(Iterator iter=deAllNeedCommitData.iterator();iter.hasNext();){
				td=(TableData) iter.next();
				request.setAttribute("strInstanceId", td.getFieldValue("PROCESS_INST_ID"));
				request.setAttribute("componame", request.getParameter("strCompoId") );
				try{
					// Any exception, checked or unchecked, is rewrapped keeping only its message,
					// so its cause and stack are not carried along.
					this.singleCommitAction.doExecute();
				}catch(Exception e){
					throw new BusinessException(e.getMessage());
				}
			}
			
		}
		this.setResultstring(this.wrapResultStr("true", "success"));
		return "success";
	}

}
