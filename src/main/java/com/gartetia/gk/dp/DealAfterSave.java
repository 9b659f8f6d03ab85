/*
 * Runs a component's configured after-save step. saveAfterClass reads the class name stored in the
 * JSP column of as_custom_config for func_name 'aftersave', returning the text "null" when nothing
 * is found. handleCustomConfig joins the text of every DP_DETAIL_ID element in the detail XML into
 * a comma list and instantiates the named class by reflection as a DPEditAfterSaveAction. It then
 * calls execute with that list, the component's MASTER_TAB_ID from AS_COMPO and the component
 * name. Each lookup opens and closes its own connection.
 */
package com.gartetia.gk.dp;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.util.XMLTools;

import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 该类完成如下功能：如果该部件配置了后台处理类就获取该类执行后台处理
 */
public class DealAfterSave {

	public void handleCustomConfig(String detailXml,String compoName) throws BusinessException{
		String saveAfterClassName=saveAfterClass(compoName);
		if(saveAfterClassName!="null"){
			try{
			Document detailDoc = XMLTools.stringToDocument(detailXml);
			NodeList nl = detailDoc.getElementsByTagName("DP_DETAIL_ID");
			StringBuffer buffer = new StringBuffer();
			String detailIds = "";
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				// Each DP_DETAIL_ID element needs a text child, whose value becomes one entry;
				// elements holding 11 and 12 give "11,12".
				String value = node.getFirstChild().getNodeValue();
				if (i != 0) {
					buffer.append(",");
				}
				buffer.append(value);
			}
			// The configured class must be DPEditAfterSaveAction or a subclass with an accessible
			// no-argument constructor, or the cast or instantiation fails and is rethrown below.
			DPEditAfterSaveAction saveFuc=(DPEditAfterSaveAction)Class.forName(saveAfterClassName).newInstance();
			String tableId=getMasterTableId(compoName);
			saveFuc.execute(buffer.toString(),tableId,compoName);
			}catch(Exception e){
				throw new RuntimeException("处理后台信息发生错误！" +
				"\n详细错误信息为：" + e.getMessage());
			}
		}
	}

	private String getMasterTableId(String compoName) throws BusinessException {
		Connection conn = null;
		try {
			conn = DAOFactory.getInstance().getConnection();
			Object obj = DBHelper.queryOneValue(conn, "SELECT MASTER_TAB_ID FROM AS_COMPO WHERE COMPO_ID = ?", new String[] { compoName });
			// A null query result is returned as null, not as the text "null" used by
			// saveAfterClass.
			return obj == null ? null : obj.toString();
		} catch (SQLException e) {
			throw new BusinessException("得到部件对应主表时出错。");
		} finally {
			DBHelper.closeConnection(conn);
		}
	}

	/**
	 * 查询部件的后台保存之后进行处理的类名
	 * @param componame
	 * @return
	 * @throws BusinessException
	 */
	public String saveAfterClass(String componame) throws BusinessException {
   
		Connection conn = null;
		try {
			conn = DAOFactory.getInstance().getConnection();
			Object obj = DBHelper.queryOneValue(conn, "Select JSP From as_custom_config Where compo_name=? And func_name='aftersave'", new String[] { componame });
			if (obj == null)
				obj = "null";
			return obj.toString();

		} catch (SQLException e) {
			throw new BusinessException("查询配置信息时出错!");
		} finally {
			DBHelper.closeConnection(conn);
		}
	}

}
