/*
 * Builds a new target bill from an existing source bill and saves it through the service facade.
 * The full constructor fixes the configuration: field lists, component names, key and balance
 * columns, and the patch object. `execute` then runs the steps in order. It reads the session
 * user, asks the patch for the source bill ID and any extra condition, and loads the source master
 * row. Next it lets the patch veto the operation. It then fills the target row from defaults,
 * copied columns and patch-set columns, inserts it, and may call the patch to write a balance
 * back.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.meta.MetaManager;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.ServiceFacade;
import com.gartetia.gp.pub.SessionUtils;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class GKAutoCreateBill extends ServletAction {

	private DataSource ds = null;
	/**
	 * 当前单据需要自动编号的栏目组
	 */
	private String[] autonumFields;

	/**
	 * 默认栏目组
	 */
	private String[] defFields;

	/**
	 * 默认值组
	 */
	private String[] defValues;

	/**
	 * 复制栏目组
	 */
	private String[] copyFields;

	/**
	 * 复制源栏目组
	 */
	private String[] copyFromFields;

	/**
	 * Supplies the key value, the extra condition, the check, the set fields and the balance
	 * write-back. `execute` dereferences it, so it must be set through the full constructor.
	 */
	private GKAutoCreateBillPatchI autoCreatePatch = null;

	/**
	 * Holds the configured set columns plus `INPUTOR_NAME` and `REMARK`, which are appended in the
	 * constructor.
	 */
	private String[] setFields = null;

	private String sourceCompoName;

	private String sourceKeyField;

	private String updateMoneyField;

	private String sourceBalanceField;

	private String updateTableName;

	private String targetCompoName;

	private String targetKeyField;

	private String sourceBillID;

	private String sourceBillAddCon;

	// get from session
	private String userID;

	private String userName =null;
	
	/**
	 * Read only when the source component is `AM_BPAE_A`.
	 */
	private String isInCtlOut = null;
	
	private String sInComeMoney = null;
	private static final Logger logger = Logger.getLogger(GKAutoCreateBill.class);

	public GKAutoCreateBill() {

	}

	/**
	 * Each list is split on commas. `defFields` pairs with `defValues` by index, and `copyFields`
	 * pairs with `copyFromFields`. The second array of each pair needs at least as many entries as
	 * the first, or `execute` indexes past its end.
	 */
	public GKAutoCreateBill(String _autonumFieldList, String _defFieldList,
			String _defValueList, String _copyFieldList,
			String _copyFromFieldList, String _setColList,
			String _sourceCompoName, String _sourceKeyField,
			String _sourceBalanceField, String _updateTableName,
			String _updateMoneyField, String _targetCompoName,
			String _targetKeyField, DataSource ds,
			GKAutoCreateBillPatch fetchPatch) {

		this.ds = ds;

		this.autoCreatePatch = fetchPatch;

		this.autonumFields = _autonumFieldList.split(",");

		this.defFields = _defFieldList.split(",");

		this.defValues = _defValueList.split(",");

		this.copyFields = _copyFieldList.split(",");

		this.copyFromFields = _copyFromFieldList.split(",");

		// For example, a `_setColList` of "A,B" becomes [A, B, INPUTOR_NAME, REMARK]. The patch's
		// `setFieldData` therefore writes those two columns too, before `execute` adjusts them.
		StringBuffer fields = new StringBuffer();
		fields.append(_setColList);
		fields.append(",");
		fields.append("INPUTOR_NAME");
		fields.append(",");
		fields.append("REMARK");
		this.setFields = fields.toString().split(",");

		this.sourceCompoName = _sourceCompoName;

		this.sourceKeyField = _sourceKeyField;

		this.sourceBalanceField = _sourceBalanceField;

		this.updateTableName = _updateTableName;

		this.updateMoneyField = _updateMoneyField;

		this.targetCompoName = _targetCompoName;

		this.targetKeyField = _targetKeyField;

	}

	/**
	 * The steps run in order: load the source, check, build the target, insert, optionally write
	 * the balance back, and wrap the result. A `BusinessException` from the check or from a
	 * missing source row stops everything before any insert.
	 */
	public String execute(HttpServletRequest request, HttpServletResponse response)throws BusinessException {

		this.userID = SessionUtils.getAttribute(request, "svUserID");
		this.userName = SessionUtils.getAttribute(request, "svUserName");
		//账户余额转出生成存款结清时，是否转出存款剩余部分
		if (this.sourceCompoName.equalsIgnoreCase("AM_BPAE_A")) {
			// These request attributes are set by the caller. They are used only in the
			// capped-amount copy below.
			this.isInCtlOut = (String) request.getAttribute("theRowIsInCtlOut");
			this.sInComeMoney = (String) request.getAttribute("InComeMoney");
		}
		// 通过配置文件取得源组件的主表名
		String sourceMasterTable = MetaManager.getCompoMeta(sourceCompoName)
				.getMasterTable();

		// 通过GKAutoCreateBillPatch扩展获取传入的单据id
		this.sourceBillID = autoCreatePatch.getKeyFieldValue(request);

		// 通过GKAutoCreateBillPatch扩展获取源单据查询条件
		String cond = sourceKeyField + "=" + sourceBillID;

		// An empty condition means none. Otherwise it is joined with a semicolon, for example
		// "BILL_ID=100;STATUS=1", which is the form passed to `parseParamsSimpleForSql`.
		this.sourceBillAddCon = autoCreatePatch.getAdditonalCon(request);
		if (!this.sourceBillAddCon.equals("")) {
			cond += ";" + this.sourceBillAddCon;
		}

		// 取源单据
		ServiceFacade sf = (ServiceFacade) ApplusContext
				.getBean("serviceFacade");
		HashMap vals = new HashMap();
		DBHelper.parseParamsSimpleForSql(cond, vals); // 转化
		TableData srcData = sf.getEntity(sourceMasterTable, vals, false);
		// No matching row aborts with the table and condition in the message.
		if (null == srcData) {
			throw new BusinessException("找不到源单据数据，表名:" + sourceMasterTable
					+ "，条件:" + cond + "！");
		}

		// The default patch always returns "". Any other text becomes the exception message, and
		// nothing is saved.
		String message = autoCreatePatch.checkFieldData(this.ds, srcData,
				this.sourceBillID, this.setFields, request);
		if (!message.equalsIgnoreCase("")) {
			throw new BusinessException(message);
		}

		TableData tarData = new TableData();

		// 设置默认栏目
		for (int i = 0; i < defFields.length; i++) {
			tarData.setField(defFields[i], defValues[i]);
		}

		// 复制栏目
		for (int i = 0; i < copyFields.length; i++) {
			if (this.sourceCompoName.equalsIgnoreCase("AM_BPAE_A")) {
				if (this.isInCtlOut.equalsIgnoreCase("Y")) {
					if ((copyFields[i].equalsIgnoreCase("ORG_MONEY")) || (copyFields[i].equalsIgnoreCase("CUR_MONEY"))) {
						// Commas are stripped before comparing. For example, `InComeMoney`
						// "1,000.00" against a source "2,500.00" gives 1000 < 2500, so the target
						// gets "1,000.00". The source row is overwritten too, so later reads of
						// that source column see the capped amount. An equal or larger income
						// copies the source value unchanged.
						if (Double.parseDouble(this.sInComeMoney.replaceAll(",", "")) < Double.parseDouble(srcData.getField(copyFromFields[i]).toString().replaceAll(",", ""))) {
							tarData.setField(copyFields[i], this.sInComeMoney);						
							srcData.setField(copyFromFields[i], this.sInComeMoney);
						} else{
							tarData.setField(copyFields[i], srcData
									.getField(copyFromFields[i]));
						}
					} else{
						tarData.setField(copyFields[i], srcData
								.getField(copyFromFields[i]));
					}
				} else{
					tarData.setField(copyFields[i], srcData
							.getField(copyFromFields[i]));
				}
			} else
			tarData.setField(copyFields[i], srcData
					.getField(copyFromFields[i]));
		}

		// 通过GKAutoCreateBillPatch扩展获取单据的更新列
		autoCreatePatch.setFieldData(this.ds, srcData, tarData, this.setFields,
				request);
		
		String targetRemark = (String) tarData.getField("REMARK");
		String sourceRemark = (String) srcData.getField( "REMARK");
		// A missing or empty target remark falls back to the source remark. An empty remark is
		// what `setFieldData` produces when `SetInfo` lacks the attribute.
		if((targetRemark == null || "".equals(targetRemark)) && sourceRemark != null && !"".equals(sourceRemark)) {
			tarData.setField("REMARK", sourceRemark);
		}
		
		// Written after the patch, so the session user name always wins.
		tarData.setField("INPUTOR_NAME", this.userName);
		
		// 设置自动编号栏目为自动编号
		for (int i = 0; i < autonumFields.length; i++) {
			tarData.setField(autonumFields[i], "*");
		}
		
		// 保存新表

		String resultXML = sf.save(tarData.toString(), "insert",
				targetCompoName, userID);

		// 由callback处理余额账户
		if ("0".equals(getGkOptionValue.getDecBalFlag(sourceCompoName.substring(0,2)))){
			autoCreatePatch.addSucceed(this.ds, updateTableName,
					updateMoneyField, sourceBalanceField, sourceKeyField,
					sourceBillID, srcData, tarData, request);
		}
		
		StringBuffer xmlTxt = new StringBuffer();
		// The facade's result XML is wrapped in a `success="true"` envelope for the response.
		xmlTxt.append("<return success=\"true\">");
		xmlTxt.append(resultXML);
		xmlTxt.append("</return>");

		setResultstring(xmlTxt.toString());

		return "success";
	}

}
