/*
 * Saves a bill posted by a servlet request. It runs an optional before-save hook, validates the
 * posted delta against the year's configuration, optionally records balances, stores the data
 * through the serviceFacade bean, and then runs the SP_GK_CHECK_ELEMENT procedure with the
 * collected keys and balance ids. The posted data and isdigest flag are copied into request
 * attributes before saving, because saveMainData reads them from there. Validation runs before any
 * write, so a validation exception stops the save.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.config.GKConfig;
import com.gartetia.gk.config.GKConfigFactory;
import com.gartetia.gk.gkinterface.IGKExtraSaver;
import com.gartetia.gk.pub.Pub;
import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.Row;
import com.gartetia.gp.pub.RowDelta;
import com.gartetia.gp.pub.RowTableMeta;
import com.gartetia.gp.pub.ServiceFacade;
import com.gartetia.gp.pub.SessionUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GkSaveAction extends ServletAction {

	/**
	 * Checks the parsed delta before anything is written; a thrown BusinessException ends execute.
	 */
	private Validator validator = null;

	/**
	 * Used only when needBalanceSaver allows it and the balance control option for the component
	 * prefix is "0".
	 */
	private BalanceSaver balanceSaver = null;

	// 单据类型代码
	private String billTypeCode = null;

	// 获取GKConfig类的工厂类
	private GKConfigFactory configFactory = null;

	// 附加保存类
	private IGKExtraSaver gkExtraSaver = null;

	/**
	 * Key field whose values from the posted rows, plus the key of the newly saved record, form
	 * the VALUE parameter of the element check.
	 */
	private static final String KEY_NAME = "PROCESS_INST_ID";

	private static final String KEY_CODE = "KEY";

	private static final String VALUE_CODE = "VALUE";

	private static final String COMPO_NAME_CODE = "COMPO_NAME";

	private static final String METHOD_NAME_CODE = "METHOD_NAME";

	private static final String METHOD_VALUE = "SAVE";

	private static final String DP_BALANCE_ID = "DP_BALANCE_ID";

	private static final String BI_BALANCE_ID = "BI_BALANCE_ID";

	private static final String PARAM1 = "PARAM1";

	private static final String PARAM2 = "PARAM2";

	private static final String SP_GK_CHECK_ELEMENT = "SP_GK_CHECK_ELEMENT";

	public GkSaveAction() {

	}

	public GkSaveAction(Validator validator, BalanceSaver balanceSaver,
			String billTypeCode, GKConfigFactory configFactory) {
		this.validator = validator;
		this.balanceSaver = balanceSaver;
		this.configFactory = configFactory;
		this.billTypeCode = billTypeCode;
	}

	public GkSaveAction(Validator validator, BalanceSaver balanceSaver,
			String billTypeCode, GKConfigFactory configFactory,
			IGKExtraSaver gkExtraSaver) {
		this.validator = validator;
		this.balanceSaver = balanceSaver;
		this.configFactory = configFactory;
		this.billTypeCode = billTypeCode;
		this.gkExtraSaver = gkExtraSaver;
	}

	/**
	 * The needBalanceSaver parameter defaults to "true" when absent, and any value other than
	 * "true" (case-insensitive) skips the balance step. componame must have at least two
	 * characters, because its first two select the balance control option.
	 */
	public String execute(HttpServletRequest request, HttpServletResponse response)
			throws BusinessException {

		if (gkExtraSaver != null){
			gkExtraSaver.executeBeforeSave(request, response);
		}
		
		String componame = request.getParameter("componame");

		String data = request.getParameter("data");

		RowDelta delta = new RowDelta(data);

		String isdigest = request.getParameter("isdigest");

		//将客户端发送的数据放入request中，供保存时读取。
		request.setAttribute("data", data);
		
		request.setAttribute("isdigest", isdigest);
		
		// The session year (svNd) picks the GKConfig for this bill type.
		String year = (String) SessionUtils.getAttribute(request, "svNd");

		GKConfig config = configFactory.getGKConfig(year, billTypeCode);

		validator.validate(config, year, componame, delta);

		String needBalanceSaver = request.getParameter("needBalanceSaver");
		
		if (null == needBalanceSaver){
			needBalanceSaver = "true";
		}
		
		if (needBalanceSaver.equalsIgnoreCase("true")){
		//余额控制标志为0时才保存余额
		    if(getGkOptionValue.getDecBalFlag(componame.substring(0,2)).equalsIgnoreCase("0")){
		    	balanceSaver.save(request);
		     }
		}

		String id = null;

		// The id from the service facade is reused for the key lookup and is also the action
		// result.
		id = saveMainData(request);

		Map defaultValues = getMapValues(delta);

		// Example: posted rows carrying PROCESS_INST_ID P1 and P2 give "P1,P2," followed by the
		// VALUE that Pub.getKeyValues returns for the new id.
		String keyValues = getKeyValues(defaultValues, id);

		checkElements(keyValues, componame, (String) defaultValues
				.get(DP_BALANCE_ID), (String) defaultValues.get(BI_BALANCE_ID));

		if (gkExtraSaver != null){
			// KEY_VALUES lets the after-save hook see the same key list that was passed to the
			// stored procedure.
			request.setAttribute("KEY_VALUES", keyValues);
			gkExtraSaver.excuteAfterSave(request, response);
		}
		
		resultstring = id;
		return "success";

	}

	/**
	 * 保存数据
	 * 
	 * @param request
	 * @return
	 * @throws BusinessException
	 */
	private String saveMainData(HttpServletRequest request)
			throws BusinessException {

		String id = null;
		ServiceFacade service = (ServiceFacade) ApplusContext
				.getBean("serviceFacade");
		// Reads the attributes set by execute, so it must run after they are stored.
		String data = (String) request.getAttribute("data");
		String isdigest = (String) request.getAttribute("isdigest");
		id = service.saveWithThrow(data, isdigest, request);

		return id;
	}

	/**
	 * 调用存储过程检查要素
	 */
	private void checkElements(String keyValues, String componame,
			String dpBalanceIds, String billIds) throws BusinessException {

		// Parameters for the check procedure: the component, the fixed method SAVE, the key field
		// name and values, the comma-joined balance ids, and two empty extra parameters.
		Map paramMap = new HashMap();

		paramMap.put(COMPO_NAME_CODE, componame);
		paramMap.put(METHOD_NAME_CODE, METHOD_VALUE);
		paramMap.put(KEY_CODE, KEY_NAME);
		paramMap.put(VALUE_CODE, keyValues);
		paramMap.put(DP_BALANCE_ID, dpBalanceIds);
		paramMap.put(BI_BALANCE_ID, billIds);
		paramMap.put(PARAM1, "");
		paramMap.put(PARAM2, "");

		Object storedProcedureWrapper = ApplusContext
				.getTransactionBean(GKStoredProcedureWrapper.class);
		((GKStoredProcedureWrapper) storedProcedureWrapper).processData(SP_GK_CHECK_ELEMENT, paramMap);

	}

	private String getKeyValues(Map defaultValues, String id) {
		String keyValues = (String) defaultValues.get(KEY_NAME);

		// An empty or blank existing list gets no separator, so the result is just the new key
		// value.
		if (keyValues != null && !keyValues.trim().equals("")) {
			keyValues += ",";
		}

		Map keyMap = Pub.getKeyValues(KEY_NAME, id);

		String newKeyValue = (String) keyMap.get(VALUE_CODE);

		return keyValues + newKeyValue;
	}

	/**
	 * Collects the distinct non-empty DP_BALANCE_ID, BI_BALANCE_ID and PROCESS_INST_ID values over
	 * the records of the first table in the delta, as comma-joined strings. The delta must hold at
	 * least one table meta, since get(0) on an empty list throws.
	 */
	private Map getMapValues(RowDelta delta) {
		Map defaultValues = new HashMap();

		List tableMetaList = delta.getTableMetas();
		RowTableMeta rowTableMeta = (RowTableMeta) tableMetaList.get(0);
		List rows = delta.getRowTableData(rowTableMeta.tableName).getRecords();

		HashSet balanceIdSet = new HashSet();
		HashSet biBalanceIdSet = new HashSet();
		HashSet keySet = new HashSet();

		for (Iterator iter = rows.iterator(); iter.hasNext();) {

			Row row = (Row) iter.next();

			// Each call returns the set gathered so far, so the entry written for the last row
			// holds every value; with no rows the map stays empty and lookups give null.
			defaultValues.put(DP_BALANCE_ID, getBalanceId(row, balanceIdSet,
					DP_BALANCE_ID));

			defaultValues.put(BI_BALANCE_ID, getBalanceId(row, biBalanceIdSet,
					BI_BALANCE_ID));

			defaultValues.put(KEY_NAME,
					getBalanceId(row, keySet, KEY_NAME));
		}

		return defaultValues;
	}

	/**
	 * Adds the row's value for itemName to the shared set and returns the whole set joined by
	 * commas. A read error for the field is swallowed, so a missing field leaves the set
	 * unchanged.
	 */
	private String getBalanceId(Row row, HashSet balanceIdSet, String itemName) {
		String balanceId = "";

		try {
			String temp = row.getWhateverValue(itemName);
			if (temp != null && !"".equals(temp)) {
				balanceIdSet.add(temp);
			}
		} catch (Exception ex) {

		}

		for (Iterator iter = balanceIdSet.iterator(); iter.hasNext();) {
			balanceId += "," + iter.next();
		}

		// Removes only the leading separator: a set {A, B} builds ",A,B" and returns "A,B" in
		// HashSet iteration order, and an empty set returns "".
		balanceId = balanceId.replaceFirst(",", "");

		return balanceId;
	}
}
