/*
 * Provides the default callbacks that `GKAutoCreateBill` uses. Three methods parse the request
 * attribute "data" as XML and read attributes from the first `BillInfo`, `AddInfo` and `SetInfo`
 * children of the root. `checkFieldData` always passes. `addSucceed` and `updateBalance` add an
 * amount to a money column with one parameterised UPDATE. `checkFieldData_Level` validates code
 * columns against level lengths taken from an option value such as "2-2-3", using
 * `validateControlLevel` and `getCtrlLength`.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.config.ControlElementsMeta;
import com.gartetia.gk.config.DefaultControlElementsMeta;
import com.gartetia.gk.config.GKConfig;
import com.gartetia.gk.config.GKConfigFactory;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.BeanPool;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.LangResource;
import com.gartetia.gp.util.StringTools;
import com.gartetia.gp.util.XMLTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GKAutoCreateBillPatch implements GKAutoCreateBillPatchI {

	

	private static final Logger logger = Logger.getLogger(GKAutoCreateBillPatch.class);
	public GKAutoCreateBillPatch() {
		super();
	}

	/**
	 * Expects at least one `BillInfo` element under the root. It returns that element's `ID`, or
	 * "" when the attribute is absent, as DOM's `getAttribute` does.
	 */
	public String getKeyFieldValue(HttpServletRequest request) {
		String data = (String) request.getAttribute("data");

		Document root = XMLTools.stringToDocument(data);
		NodeList billNode = null;
		Element billElement;

		try {
			billNode = XPathAPI.selectNodeList(root.getDocumentElement(),
					"BillInfo");

		} catch (TransformerException e) {
			logger
					.error("execute(Node) - Error ocurred XPathAPI.selectNodeList,node is SetInfo,BillInfo,XMLData is"
							+ (String) request.getAttribute("data"));
			throw new RuntimeException(e);
		}

		billElement = (Element) billNode.item(0);

		return billElement.getAttribute("ID");
	}

	/**
	 * Any failure, including an XPath error, is logged and rethrown unchecked. A missing `COND`
	 * yields "", which `execute` treats as no extra condition.
	 */
	public String getAdditonalCon(HttpServletRequest request) {
		String data = (String) request.getAttribute("data");

		Document root = XMLTools.stringToDocument(data);
		NodeList billNode = null;
		Element billElement;

		try {
			billNode = XPathAPI.selectNodeList(root.getDocumentElement(),
					"AddInfo");

			billElement = (Element) billNode.item(0);
		} catch (Exception e1) {
			logger.error(e1.getMessage(), e1);
			throw new RuntimeException(e1.getMessage(), e1);
		}

		return billElement.getAttribute("COND");
	}

	/**
	 * Each name in `setFields` is read as an attribute of the first `SetInfo` element. An absent
	 * attribute yields "", so the target column is set to an empty string rather than left
	 * untouched.
	 */
	public void setFieldData(DataSource ds, TableData srcData,
			TableData tarData, String[] setFields, HttpServletRequest request)
			throws BusinessException {

		String data = (String) request.getAttribute("data");

		Document root = XMLTools.stringToDocument(data);
		NodeList setNode = null;
		Element setElement;

		try {
			setNode = XPathAPI.selectNodeList(root.getDocumentElement(),
					"SetInfo");

		} catch (TransformerException e) {
			logger
					.error("execute(Node) - Error ocurred XPathAPI.selectNodeList,node is SetInfo,BillInfo,XMLData is"
							+ (String) request.getAttribute("data"));
			throw new RuntimeException(e);
		}

		setElement = (Element) setNode.item(0);

		for (int i = 0; i < setFields.length; i++) {
			tarData.setField(setFields[i], setElement.getAttribute(setFields[i]));
		}

	}

	/**
	 * Always "", meaning the bill passes. Subclasses can return a message to abort `execute`.
	 */
	public String checkFieldData(DataSource ds, TableData srcData,
			String sourceBillID, String[] setFields, HttpServletRequest request) {

		return "";
	}

	/**
	 * The source balance is parsed with commas removed, for example "1,234.50" becomes 1234.5. It
	 * is added to `updateMoneyField` of the row keyed by `sourceBillID`. Anything other than
	 * exactly one updated row raises a `BusinessException`. SQL errors become runtime exceptions,
	 * and the connection is closed in every case.
	 */
	public void addSucceed(DataSource ds, String updateTableName,
			String updateMoneyField, String sourceBalanceField,
			String sourceKeyField, String sourceBillID, TableData srcData,
			TableData tarData, HttpServletRequest request)
			throws BusinessException {

		double updateValue = Double.parseDouble(StringTools.replaceChars(srcData
				.getFieldValue(sourceBalanceField), ",", ""));

		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			String sql = "update " + updateTableName + " set " + updateMoneyField + "=" + updateMoneyField + "+? where " + sourceKeyField + "=?";

			// 获得数据库连结
			conn = ds.getConnection();
			pstmt = conn.prepareStatement(sql);
			// 更新语句赋值
			pstmt.setDouble(1, updateValue);
			pstmt.setString(2, sourceBillID);
			int aff = pstmt.executeUpdate();
			
			if (aff != 1)
				throw new BusinessException("回写余额不唯一或不存在" + sourceBillID);
		} catch (SQLException e) {
			logger.error("Execute update", e);
			throw new RuntimeException(e);
		} finally {
			DBHelper.closeConnection(conn, pstmt, null);
		}

	}

	/**
	 * Config is resolved from the row's `ND` value and the component name. Each level-control
	 * column that is not excluded (case-insensitive) and is included gets validated. Failures are
	 * concatenated as localized name plus message plus comma, and "" means all passed.
	 */
	public String checkFieldData_Level(DataSource ds, String srcCompoName,
			TableData srcData, String sourceBillID, String[] excludeFields,
			HttpServletRequest request) {

		GKConfigFactory gkcf = new GKConfigFactory(ds);
		ControlElementsMeta ctrlCompoMeta = new DefaultControlElementsMeta(ds);

		GKConfig curGKConfig = gkcf.getGKConfig(srcData.getFieldValue("ND"),
				srcCompoName);

		// get level control fields
		List ctrllst = curGKConfig.getLevelControlFieldNames();

		StringBuffer wrongFields = new StringBuffer();
		LangResource lang = LangResource.getInstance();

		for (Iterator ctrli = ctrllst.iterator(); ctrli.hasNext();) {

			String curCtlField = (String) ctrli.next();

			boolean connt = false;
			// The loop only sets a flag; a single match is enough to skip the column.
			for (int i = 0; i < excludeFields.length; i++) {
				if (curCtlField.equalsIgnoreCase(excludeFields[i])) {
					connt = true;
				}
			}

			if (connt)
				continue;

			int ctrlLevel = curGKConfig.getControlLevel(curCtlField);

			if (!curGKConfig.isIncluded(curCtlField)) {
				continue;
			}

			String fieldValue = srcData.getFieldValue(curCtlField);

			String errMessage = validateControlLevel(ds, curCtlField,
					fieldValue, ctrlLevel, ctrlCompoMeta);

			if (!errMessage.equalsIgnoreCase("")) {
				wrongFields.append(lang.getLang(curCtlField) + errMessage + ",");
			}
		}

		return wrongFields.toString();
	}

	/**
	 * An empty value fails at once. A value as long as the level length passes, and a longer one
	 * fails. A shorter value must exist in the reference table and must have no other code
	 * extending it within the level length.
	 */
	String validateControlLevel(DataSource ds, String curCtlField,
			String fieldValue, int controlLevel, ControlElementsMeta ctrlCompoMeta) {

		if (fieldValue.equalsIgnoreCase("")) {
			return "代码" + fieldValue + "不能为空";
		}

		String optionCode = ctrlCompoMeta.getOptionCode(curCtlField);
		String refTable = ctrlCompoMeta.getRefTable(curCtlField);
		String refCodeField = ctrlCompoMeta.getRefCodeField(curCtlField);

		BeanPool pool = (BeanPool) ApplusContext.getBean("beanPool");
		// For example, option "2-2-3" at level 2 gives 2 + 2 = 4.
		int len = getCtrlLength(pool.getOption(optionCode).getOptVal(),
				controlLevel);

		if (fieldValue.length() == len) {
			return "";
		} else if (fieldValue.length() > len) {
			return "大于指定的级次";
		} else {
			// 验证该值是否存在且下面是否存在节点，满足就通过
			

			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			String strSql = "";

			try {
				// 获得数据库连结
				conn = ds.getConnection();

				strSql = "select " + refCodeField + " from " + refTable + " where " + refCodeField + "=? ";

				pstmt = conn.prepareStatement(strSql);
				pstmt.setString(1, fieldValue);
				rs = pstmt.executeQuery();

				if (rs.next()) {
					// 存在
				} else {
					return "代码" + fieldValue + "不存在";
				}
				
				// This finds codes of length at most `len` that start with `fieldValue` and differ
				// from it. For example, with `len` 4 and value "01", an existing "0101" fails the
				// check, while a leaf "01" passes.
				strSql = "select " + refCodeField + " from " + refTable + " where " + "length(" + refCodeField + ")" + "<=" + Integer.toString(len) 
				+ " and ?= substr(" + refCodeField + ",1,length(?)) and ?<> " + refCodeField;
				pstmt = conn.prepareStatement(strSql);
				pstmt.setString(1, fieldValue);
				pstmt.setString(2, fieldValue);
				pstmt.setString(3, fieldValue);
				rs = pstmt.executeQuery();

				if (rs.next()) {
					// 存在
					return "代码" + fieldValue + "不满足指定级次(" + Integer.toString(controlLevel) + "级)要求";
				}
				else
					return "";

				

			} catch (SQLException e) {
				logger.error(strSql,e);
				throw new RuntimeException(e);
			} finally {
				DBHelper.closeConnection(conn, pstmt, rs);
			}

		}
	}

	/**
	 * The option is split on "-" and the first `controlLevel` parts are summed. The level is
	 * clamped to the part count, so "2-2-3" at level 5 gives 7, and level 0 gives 0.
	 */
	int getCtrlLength(String optionValue, int controlLevel) {

		String[] levelArr = StringTools.split2(optionValue, "-");

		int len = 0;
		int levelLen = levelArr.length;

		if (controlLevel > levelLen)
			controlLevel = levelLen;

		for (int i = 0; i < controlLevel; i++) {
			len += Integer.parseInt(levelArr[i]);
		}
		return len;
	}
	
	/**
	 * Works like `addSucceed`, but the amount is the target's `CUR_MONEY` with commas removed, and
	 * the row key is `strKey`. It has the same exactly-one-row rule.
	 */
	public void updateBalance(DataSource ds, String updateTableName,
			String updateMoneyField, String sourceBalanceField,
			String sourceKeyField, String strKey, TableData srcData,
			TableData tarData, HttpServletRequest request)
			throws BusinessException {

		double updateValue = Double.parseDouble(StringTools.replaceChars(tarData
				.getFieldValue("CUR_MONEY"), ",", ""));

		Connection conn = null;
		PreparedStatement pstmt = null;
		try {

			String sql = "update " + updateTableName + " set " + updateMoneyField + "=" + updateMoneyField + "+? where " + sourceKeyField + "=?";

			// 获得数据库连结
			conn = ds.getConnection();
			pstmt = conn.prepareStatement(sql);
			// 更新语句赋值
			pstmt.setDouble(1, updateValue);
			pstmt.setString(2, strKey);
			int aff = pstmt.executeUpdate();

			if (aff != 1)
				throw new BusinessException("回写余额不唯一或不存在" + strKey);
		} catch (SQLException e) {
			logger.error("Execute update", e);
			throw new RuntimeException(e);
		} finally {
			DBHelper.closeConnection(conn, pstmt, null);
		}

	}

	/**
	 * Ignores `srcMasterData` and delegates to the five-argument version.
	 */
	public void setFieldData(DataSource ds, TableData srcData,
			TableData tarData, String[] setFields,
			HttpServletRequest request, TableData srcMasterData) throws BusinessException {
		setFieldData(ds, srcData, tarData, setFields, request);
	}

}
