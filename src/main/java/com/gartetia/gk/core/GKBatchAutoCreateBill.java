/*
 * Turns one or more source bills into new target bills for a web request, along one of two paths
 * chosen by the ISAVG request attribute. With ISAVG set to Y, it reads the split settings from
 * AvgInfo, loads every source row named in BILLIDS and hands each row to a transaction bean of
 * GKSingleAutoCreateBill. It then counts the successes and failures into a single message.
 * Otherwise it loads one source bill through the patch object and builds a target row from
 * default, copied and patch-set fields. It inserts that row into the target component and may
 * update source balances. The constructor fixes the field lists, execute fills the per-request
 * state (user, bill IDs, split months), and doExecute is the entry that supplies request and
 * response.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.Pub;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.AjaxAction;
import com.gartetia.gp.meta.MetaManager;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.NumTool;
import com.gartetia.gp.pub.ServiceFacade;
import com.gartetia.gp.pub.SessionUtils;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class GKBatchAutoCreateBill extends AjaxAction implements ServletRequestAware, ServletResponseAware {
	private static final long serialVersionUID = 1L;
	private DataSource ds = null;
	/**
	 * Hooks that supply key values, extra conditions, checks, field values and balance updates for
	 * the single-bill path.
	 */
	private GKAutoCreateBillPatchI autoCreatePatch = null;// 需要扩展的部分
	private String[] autonumFields;// 自动获取序号的字段列表
	private String[] defFields;// 默认值字段列表
	/**
	 * Read by the same index as defFields, so it must hold at least as many entries as defFields.
	 */
	private String[] defValues;// 默认值列表
	private String[] copyFields;// 复制字段列表(to)
	/**
	 * Paired by index with copyFields: copyFields[i] receives the source value of
	 * copyFromFields[i].
	 */
	private String[] copyFromFields;// 复制字段列表(from)
	private String[] setFields;// 需要设置之值的字段列表
	private String sourceCompoName;// 源单据审批组件
	private String sourceKeyField;// 源单据审批组件主键字段
	private String updateMoneyField;// 源单据组件财务指标金额字段
	private String sourceBalanceField;

	private String updateTableName;// 源单据组件更新数据的表名
	private String targetCompoName;// 目标单据组件

	private String targetKeyField;// 目标单据组件主键字段
	private String sourceBillID;// 源单据ID
	private String sourceBillAddCon;// 源单据附加条件
	private String userID;// 操作员ID
	private String userName;// 操作员名称

	/**
	 * Derived in setAvgInfo as endMonth minus startMonth plus one, then passed to each per-row
	 * call.
	 */
	private int avgmonth; // 总共分摊月份数
	private String startMonth; // 分摊开始月份
	private String endMonth; // 结束月份
	private String residueType; // 尾差处理方式
	private String rationMoney; // 分摊基准
	private String avgType; // 分摊类型

	
	/**
	 * Null unless the container injects it; doExecute then takes it from the WebWork context
	 * instead.
	 */
	protected HttpServletRequest request; 
	protected HttpServletResponse response;

	private static final Logger logger = Logger.getLogger(GKBatchAutoCreateBill.class);

	public GKBatchAutoCreateBill() {
	}

	// 构造
	public GKBatchAutoCreateBill(String pAutonumFields, String pDefFields, String pDefValues, String pCopyFields,
			String pCopyFromFields, String pSetFields, String pSourceCompoName, String pSourceKeyField,
			String pSourceBalanceField, String pUpdateTableName, String pUpdateMoneyField, String pTargetCompo,
			String pTargetKeyField, DataSource pDs, GKAutoCreateBillPatch pAutoCreatePatch) {
		ds = pDs;
		autoCreatePatch = pAutoCreatePatch;
		// String.split drops trailing empty entries, so "A,B," gives two fields; a null argument
		// throws here.
		autonumFields = pAutonumFields.split(",");
		defFields = pDefFields.split(",");
		// For defFields "A,B" with values "1," this array has length 1, and the default loop fails
		// at index 1.
		defValues = pDefValues.split(",");
		copyFields = pCopyFields.split(",");
		copyFromFields = pCopyFromFields.split(",");
		// REMARK is always added to the set-field list, so "X,Y" becomes X, Y, REMARK and the
		// patch checks and sets REMARK too.
		pSetFields = pSetFields + ",REMARK";
		setFields = pSetFields.split(",");
		sourceCompoName = pSourceCompoName;
		sourceKeyField = pSourceKeyField;
		sourceBalanceField = pSourceBalanceField;
		updateTableName = pUpdateTableName;
		updateMoneyField = pUpdateMoneyField;
		targetCompoName = pTargetCompo;
		targetKeyField = pTargetKeyField;
	}


	 public void setServletRequest(HttpServletRequest request) {
		 this.request = request;
	 }	 
	 public void setServletResponse(HttpServletResponse response) {
		 this.response =  response;
	 }

	// 执行
	public String execute( HttpServletRequest request,
			HttpServletResponse response)throws BusinessException
			 {
		// Creates a session if none exists, before the user attributes are read from it.
		request.getSession();
		userID = SessionUtils.getAttribute(request,"svUserID");
		userName = SessionUtils.getAttribute(request,"svUserName");
		// Read as a request attribute rather than a parameter, so an earlier step must have stored
		// it.
		String isAvg = (String) request.getAttribute("ISAVG");

		Delta oldBalanceData = null;// 源单据数据
		int sucCount = 0;
		int failCount = 0;
		StringBuffer succMsg = new StringBuffer();
		StringBuffer failMsg = new StringBuffer();
		String temp = "";
		String allRetMsg = "";
		StringBuffer okMsg = new StringBuffer();

		if (isAvg.equalsIgnoreCase("Y")) {// 表示维护分摊和预提

			String sourceTableName = MetaManager.getCompoMeta(sourceCompoName).getMasterTable();
			List sourceTables = new ArrayList();
			sourceTables.add(sourceTableName);

			// 取得页面上需要的Avg数据
			sourceBillID = (String) request.getAttribute("BILLIDS"); // 要传递的BillID名称
			// Parsed by setAvgInfo before the source rows are loaded, so the month fields are set
			// before the parameter list below copies them.
			String strAvgInfo = (String) request.getAttribute("AvgInfo"); // AvgInfo可以重页面上传递过来

			// 取得avginfo页面传递过来的信息
			setAvgInfo(strAvgInfo);

			// 源单据数据
			oldBalanceData = getBalanceData(sourceTableName);

			// An empty result aborts the whole batch before any bill is generated.
			if (oldBalanceData.isEmpty()) {
				throw new BusinessException("\u627e\u4e0d\u5230\u6e90\u5355\u636e\u6570\u636e\uff0c\u8868\u540d:" + sourceTableName);
			}

			// 传递给单条生成的参数列表
			List vec = new ArrayList();
			// Entries go in by position with no keys, so changing the order changes what each
			// index holds for isAvgexecute.
			vec.add(sourceKeyField);
			vec.add(setFields);
			vec.add(defFields);
			vec.add(defValues);
			vec.add(copyFields);
			vec.add(copyFromFields);
			vec.add(autonumFields);
			vec.add(targetCompoName);
			vec.add(sourceCompoName);
			vec.add(updateTableName);
			vec.add(updateMoneyField);
			vec.add(sourceBalanceField);
			vec.add(strAvgInfo);
			vec.add(userID);
			vec.add(userName);
			vec.add(ds);
			vec.add(this.startMonth);
			vec.add(this.endMonth);
			vec.add(this.residueType);
			vec.add(this.rationMoney);
			vec.add(this.avgType);
			// Taken once per batch, so every row generated in this run shares the same input group
			// number.
			vec.add(new NumTool().getNo(this.targetCompoName,"INPUT_GROUP_ID",new TableData()));

			// 1、循环统计
			for (Iterator it = oldBalanceData.iterator(); it.hasNext();) {
				TableData rowData = (TableData) it.next();
				String strBalanceKey = rowData.getFieldValue(sourceKeyField);

				// Each row goes through its own transaction bean call; a BusinessException on one
				// row is counted and the loop goes on, while other exception types leave execute.
				try {
					String returnStr = ((GKSingleAutoCreateBill) ApplusContext
							.getTransactionBean(GKSingleAutoCreateBill.class)).isAvgexecute(request,response,autoCreatePatch,
							rowData, vec, avgmonth);

					sucCount = sucCount + 1;
					succMsg.append(returnStr);
				} catch (BusinessException ae) {
					String errMsg = ae.getMessage();
					failCount = failCount + 1;
					failMsg.append(" \u6307\u6807" + strBalanceKey + "\u751f\u6210\u62e8\u6b3e\u7533\u8bf7\u5355\u5931\u8d25\uff0c\u539f\u56e0\uff1a" + errMsg + "\n");
				}
			}

			// Failure details come before success details, and each section appears only when its
			// count is above zero.
			allRetMsg = "\u5176\u4e2d" + sucCount + " \u6761\u6210\u529f\uff0c" + failCount + " \u6761\u5931\u8d25\u3002\n";
			if (failCount > 0) {
				allRetMsg = allRetMsg + "\u5931\u8d25\u4fe1\u606f\u5982\u4e0b\uff1a\n" + failMsg;
			}
			if (sucCount > 0) {
				allRetMsg = allRetMsg + "\u751f\u6210\u7ed3\u679c\u5982\u4e0b\uff1a\n" + succMsg;
			}

			// The batch reports true even when every row failed; the failures are listed in the
			// message only.
			resultstring = wrapResultStr("true", allRetMsg);
		} else {
			// 以下是普通的单据保存生成下一单据
			resultstring = wrapResultStr("true", isNotAvgexecute(request,response));
		}
		return "success";

	}

	// 以下是普通的单据保存生成下一单据
	private String isNotAvgexecute(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {
		
		String sourceTableName = MetaManager.getCompoMeta(sourceCompoName).getMasterTable();
		List sourceTables = new ArrayList();
		sourceTables.add(sourceTableName);
		// 源单据数据
		sourceBillID = autoCreatePatch.getKeyFieldValue(request);
		StringBuffer temCon = new StringBuffer();
		temCon.append(sourceTableName).append(".").append(sourceKeyField)
				.append("=");
		temCon = DBHelper.appendQuotedValue(temCon, sourceBillID);
		// This condition string only feeds the not-found error message; the lookup below uses
		// keyMap.
		String con = temCon.toString();
		// 源单据附加条件
		sourceBillAddCon = autoCreatePatch.getAdditonalCon(request);

		// A null additional condition throws here; the patch must return "" when there is none.
		// A source row found by key must also satisfy this condition, or it is treated as not found.
		if (!sourceBillAddCon.equals("")) {
			con = con + " and (" + sourceBillAddCon + ") ";
		}
		ServiceFacade serviceFacade = (ServiceFacade) ApplusContext
				.getBean("serviceFacade");

		Map keyMap = new HashMap();
		keyMap.put(sourceKeyField, sourceBillID);
		// Parses the extra condition into keyMap next to the key, so getEntity matches on both.
		DBHelper.parseParamsSimpleForSql(sourceBillAddCon, keyMap);

		// 拿到前一张单据
		TableData billData = serviceFacade.getEntity(sourceTableName, keyMap,
				false);

		if (null == billData) {
			throw new BusinessException("\u627e\u4e0d\u5230\u6e90\u5355\u636e\u6570\u636e\uff0c\u8868\u540d:" + sourceTableName + "\uff0c\u6761\u4ef6:"
					+ con + "\uff01");
		}

		// 基础检查子类实现
		String canSetValue = autoCreatePatch.checkFieldData(ds, billData,
				sourceBillID, setFields, request);

		// The patch reports an error as non-empty text; an empty string lets generation go on.
		if (!canSetValue.equalsIgnoreCase("")) {
			throw new BusinessException(canSetValue);
		}

		// 设置新单据默认值
		TableData ret = new TableData();
		// Defaults are set first, so a copied field or a patch-set field with the same name
		// replaces the default.
		for (int i = 0; i < this.defFields.length; i++) {
			ret.setField(this.defFields[i], this.defValues[i]);
		}

		// 拷贝字段
		for (int i = 0; i < copyFields.length; i++) {
			ret.setField(this.copyFields[i], billData
					.getField(this.copyFromFields[i]));
		}

		// 给字段赋值
		autoCreatePatch.setFieldData(ds, billData, ret, setFields, request);
		
		// The source REMARK is kept only when the patch left the new REMARK null or empty and the
		// source has non-empty text.
		String newStrRemark= (String)ret.getField("REMARK");
		String oldBalanceDataRemark=(String)billData.getField("REMARK");

		if ((newStrRemark==null || "".equals(newStrRemark)) && (oldBalanceDataRemark!=null && !"".equals(oldBalanceDataRemark)) ){
			ret.setField("REMARK",oldBalanceDataRemark);
		}
		
		// 新增填充序号值
		for (int i = 0; i < autonumFields.length; i++) {
			// Set after setFieldData, so the "*" marker wins over any value the patch gave these
			// fields.
			ret.setField(autonumFields[i], "*");
		}
		
		//设置录入人
		ret.setField("INPUTOR_NAME",userName);

		// 保存
		String s = serviceFacade.save(ret.toString(), "insert",
				targetCompoName, userID);

		// 4、根据系统选项判断是否要通过追加金额的方式修正指标数据
		String isInc = getGkOptionValue
				.getDecBalFlag(sourceCompoName.substring(0, 2));

		// The option key is the first two characters of the source component name, so a shorter
		// name throws; balances are updated only when the option is "0".
		if ("0".equals(isInc)) {
			// 更新源单据和指标数据的计算余额，扩展类中实现
			autoCreatePatch.addSucceed(ds, updateTableName,
					updateMoneyField, sourceBalanceField, sourceKeyField,
					sourceBillID,billData, ret,request);
		}

		// Wraps the save result in a return element; execute wraps this text again with
		// wrapResultStr.
		StringBuffer temSb= new StringBuffer();
		temSb.append("<return success=\"true\">");
		temSb.append(s);
		temSb.append("</return>");
        return temSb.toString();
	}

	// 解析分摊信息
	private void setAvgInfo(String strAvgInfo) {
		// Only the first row of AvgInfo is used; with no rows, the month fields keep their earlier
		// values.
		Delta avgInfoRow = new Delta(strAvgInfo);
		if (!avgInfoRow.isEmpty()) {
			Iterator selectRow = avgInfoRow.iterator();
			if (selectRow.hasNext()) {
				TableData selected = (TableData) selectRow.next();
				this.startMonth = selected.getFieldValue("SET_PRE_MONTH"); // 分摊开始月份
				this.endMonth = selected.getFieldValue("SET_END_MONTH"); // 结束月份
				this.avgType = selected.getFieldValue("AVG_TYPE"); // 分摊类型
				this.residueType = selected.getFieldValue("RESIDUE_TYPE"); // 尾差处理方式
				this.rationMoney = selected.getFieldValue("RATION_MONEY"); // 分摊基准
				// Both months must parse as integers; for start "3" and end "5" this gives 3
				// months.
				this.avgmonth = Integer.parseInt(endMonth)
						- Integer.parseInt(startMonth) + 1;
			}
		}

	}

	// 取得源单据数据
	private Delta getBalanceData(String strTableName) {
		// The IN list is built from the comma-separated sourceBillID, and the rows come back
		// sorted by key in descending order.
		StringBuffer sql = new StringBuffer("SELECT * FROM ");
		sql.append(strTableName).append(" WHERE ").append(sourceKeyField)
				.append(" IN( ");
		// Splitting an empty string yields one empty element, so the IN list never has zero
		// values.
		String[] billIds = (sourceBillID == null ? "" : sourceBillID).split(",");
		for (int i = 0; i < billIds.length; i++) {
			if (i > 0) {
				sql.append(",");
			}
			// Each ID is stripped of surrounding quotes and then re-quoted by DBHelper, so both
			// 'A' and A give the same value.
			sql = DBHelper.appendQuotedValue(sql, unquoteBillId(billIds[i]));
		}
		sql.append(")").append(
						" ORDER BY ").append(sourceKeyField).append(" DESC");
		logger.debug("\u67e5\u8be2\u6307\u6807\u6570\u636e\u7684sql\u8bed\u53e5\uff1d " + sql.toString());

		return DBHelper.queryToDelta(sql.toString(), null);


	}

	// 去掉单据ID两侧的引号
	private static String unquoteBillId(String billId) {
		// Trims first, so " 'x' " becomes x; a lone "'" is shorter than two characters and stays
		// as it is.
		String v = billId.trim();
		if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
			// Doubled quotes inside are reduced, so 'a''b' becomes a'b.
			v = v.substring(1, v.length() - 1).replace("''", "'");
		}
		return v;
	}

    /**
     * Result name stays "success" even when the error is turned into a failure result.
     */
    public String doExecute() throws Exception {
        String resultname="success";
        boolean booltype=false;
         try {
            
             // The flag records that request and response came from WebWork rather than injection.
             if(null == request) {
            	 booltype=true;
                 // 从webwork中得到相应信息
                 request = ServletActionContext.getRequest();
                 response = ServletActionContext.getResponse();
             }
             resultname=execute(request,response);
         } catch (Exception ex) {
        	// A request taken from WebWork rethrows the error, while an injected one turns it into
        	// a false result carrying the exception message.
        	if (booltype) {
                throw ex;
            } else {
                resultstring = Pub.makeRetInfo2(false, "", ex.getMessage(), "");
            }
         }
        return resultname;
    }
    
    
}
