/*
 * Commits one or more workflow instances in a single request, delegating each instance to a
 * GKSingleCommitAction bean. doExecute resolves the servlet request and response, then calls
 * execute. execute reads the instance ids, template, step, user and data, and parses the workflow
 * data once. It then loops over the comma-separated ids, publishing each id as a request attribute
 * before committing it. The four collaborators given to the constructor are passed to the commit
 * bean before the loop starts, and the same bean handles every instance.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.Pub;
import com.gartetia.gp.TableData;
import com.gartetia.gp.access.WorkflowService;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.AjaxAction;
import com.gartetia.gp.pub.DataTools;
import com.gartetia.gp.pub.SessionUtils;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GKCommitAction extends AjaxAction implements ServletRequestAware, ServletResponseAware{
	public GKCommitAction() {
	}
	
	/**
	 * The no-argument constructor leaves all four collaborators null, and getSingleCommitAction
	 * then passes those nulls to the commit bean.
	 */
	public GKCommitAction(WorkflowService wfService,BalanceSaver balanceSaver,StatusGetter statusGetter,IAfterCommit aferCommit) {
		this.wfService = wfService;
		this.balanceSaver = balanceSaver;
		this.statusGetter = statusGetter;
		this.aferCommit = aferCommit;
	}
	
	/**
	 * These are either set by the servlet-aware callbacks or, when still null, taken from
	 * ServletActionContext for the length of one doExecute call.
	 */
	protected HttpServletRequest request;
	protected HttpServletResponse response;

	
	private WorkflowService wfService = null;
    private BalanceSaver balanceSaver = null;
    private StatusGetter statusGetter = null;
	private IAfterCommit aferCommit = null;
	
	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	public void setServletResponse(HttpServletResponse response) {
		this.response = response;
	}
  
	
	public static final String CUR_INSTANCE_ID_TAG="curInstanceId";
	
	/**
	 * 提交
	 */
	public String execute(HttpServletRequest request,HttpServletResponse response)  throws BusinessException {
		// getValue looks in the request parameters first and falls back to request attributes, so
		// a caller can supply any of these values either way.
		String insIdArray = this.getValue("strInstanceId");//实例标识
		String buTabName = this.getValue("strTemplateId");//模板标识
		String bsCode = this.getValue("strCompoId");//环节标识
		String userId = SessionUtils.getAttribute(request, "svUserID");//提交人
		String WorkFlowData = this.getValue("strWfData"); //流程数据
		String proBizData = this.getValue("strBuData"); //业务数据
		
		// A missing or blank id list commits nothing but still reports success to the client.
		if(insIdArray==null || insIdArray.trim().equals("")) {
			resultstring =wrapResultStr("true","");
			return "success";
		}
		
		// One transaction bean is fetched and reused for every id below.
		GKSingleCommitAction singleCommitAction= getSingleCommitAction();
		String[] insIdList = insIdArray.split(",");
		
		// The workflow data is parsed once and shared by all instances, while the business data is
		// optional and indexed by position.
		TableData wfTableData = DataTools.parseData(WorkFlowData);
		Delta delta = getDelta(proBizData);
		TableData buTableData = null;
		int count = insIdList.length;
		// For ids "a,b" with business data present, "a" gets delta.get(0) and "b" gets
		// delta.get(1). Without business data, each call receives null.
		for(int i=0;i<count;i++){
			// This is overwritten on each pass so that code reached from singleCommit sees the id
			// being committed now.
			request.setAttribute(CUR_INSTANCE_ID_TAG, insIdList[i]);
			if(delta != null){
				 buTableData = (TableData) delta.get(i);
				singleCommitAction.singleCommit(request,insIdList[i], buTabName, bsCode, userId, wfTableData, buTableData);
			}else{
				singleCommitAction.singleCommit(request,insIdList[i], buTabName, bsCode, userId, wfTableData,null);
			}
		}
			
		resultstring =wrapResultStr("true","");
		return "success";
	}

	private GKSingleCommitAction getSingleCommitAction() {
		// Each collaborator is set on the bean before it is returned, so the bean must accept
		// these setters before singleCommit is called.
		GKSingleCommitAction  singleCommitAction = (GKSingleCommitAction) ApplusContext.getTransactionBean(GKSingleCommitAction.class);
		singleCommitAction.setBalanceSaver(balanceSaver);
		singleCommitAction.setStatusGetter(statusGetter);
		singleCommitAction.setWfService(wfService);
		singleCommitAction.setAferCommit(aferCommit);
		return singleCommitAction;
	}
	
	private Delta getDelta(String proBizData) {
		Delta delta = null;
		// A null or blank string yields null, which selects the branch that passes no business
		// data.
		if(proBizData!=null&&!proBizData.trim().equals("")){
			 delta = new Delta(proBizData);
		}
		return delta;
	}

	private String getValue(String paramKey) {
		String paramValue = this.request.getParameter(paramKey);
		// Returns null when the key is neither a parameter nor an attribute.
		if(paramValue==null)
			paramValue = (String) this.request.getAttribute(paramKey);
		return paramValue;
	}

	public String doExecute() throws Exception {
		String returnValue = "success";
		
		boolean isAjax = false;

		try {

			// A null request means nothing was injected, so the call takes the request and
			// response from the action context and is treated as Ajax.
			if (null == request) {
				isAjax = true;
				request = ServletActionContext.getRequest();
				response = ServletActionContext.getResponse();
			}
			
       	 returnValue = execute(request, response);
         
		} catch (Exception e) {
			// Ajax calls rethrow the exception to the caller. Injected calls instead store the
			// error text in resultstring and still return "success".
			if (isAjax == true) {
				throw e;
			} else {
				this.resultstring = Pub.makeRetInfo2(false, "", e.getMessage(), "");
			}
		} finally {
			// a request taken from the context belongs to this call only
			if (isAjax) {
				request = null;
				response = null;
			}
		}

		return returnValue;
	}
	
}
