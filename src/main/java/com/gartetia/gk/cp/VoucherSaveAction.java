/*
 * Links saved form rows to a target table after a save. For each inserted row, it writes the
 * main-table id from the save result, with IS_CREATE_VOU set to '1', onto the target row matched
 * by that row's CP_APPLY_ID. For each deleted row, it clears that id and resets the flag to '0'.
 * execute reads the submitted delta from the request's data parameter and passes it, with the
 * result XML, to parseResultAndUpdate.
 */
package com.gartetia.gk.cp;

import com.gartetia.gk.core.ExtraSaver;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.Row;
import com.gartetia.gp.pub.RowDelta;
import com.gartetia.gp.pub.RowTableData;
import com.gartetia.gp.pub.RowTableMeta;
import com.gartetia.gp.util.XMLTools;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VoucherSaveAction implements ExtraSaver {
	
	private DataSource ds = null;
	/**
	 * Names both the child element read from the save result and the target-table column that
	 * receives its value.
	 */
	private String mainTableId = "";
	private String targetTable="";
	private String targetTableId="";
	
	/**
	 * 构造方法
	 * @param	ds 数据源
	 * @param 	mainTableId 主表id字段
	 * @param	targetTable 目标表名
	 * @param	targetTableId 目标表关联id
	 */
	public VoucherSaveAction(DataSource ds,String mainTableId,String targetTable,String targetTableId) {
		this.ds = ds;
		this.mainTableId = mainTableId; 
		this.targetTable = targetTable;
		this.targetTableId = targetTableId;
	}
	/*
	 * 实现ExtraSaver接口的execute方法
	 * @param request 客户端请求
	 * @param resultXml 表单提交结果
	*/
	public void execute(HttpServletRequest request, String resultXml)
			throws BusinessException {
		//从request中获取data参数
		String data = request.getParameter("data");
		//处理保存结果和更新
		parseResultAndUpdate(data,resultXml);
	}
	/*
	 * 处理保存结果和更新
	 * @param data 表单提交的data
	 * @param result 表单提交结果
	 * 
	*/
	public void parseResultAndUpdate(String data, String result) throws BusinessException {
		
		RowDelta dt = new RowDelta(data); 
		RowTableData tabdata = dt.getRowTableData(((RowTableMeta)dt.getTableMetas().get(0)).tableName); 
		// Newlines are removed before parsing so that line-break text nodes do not sit among the
		// result children walked below, each of which is read for a rowid attribute.
		Document doc = XMLTools.stringToDocument(result.replaceAll("\\n", ""));		
		Iterator it = tabdata.getRecords().iterator();
		while (it.hasNext()) {
			String rs = "";
			String iv = null;
			
			String[] tvalue = new String[2];
			StringBuffer ssql = new StringBuffer();
			Row row = (Row)it.next();
			if (row.getAction() == "insert") {		 
				String tmpo = row.getNewString("CP_APPLY_ID");
				String ti = row.getRowId();	//新增行
				NodeList nodeList = doc.getElementsByTagName ("result");	
				// Only the first result element is searched; its children are matched to the
				// inserted row by rowid, ignoring case.
				Node temp = nodeList.item(0);
				NodeList childNodes = temp.getChildNodes();
				int cLength = childNodes.getLength();		
				for(int i = 0 ; i<cLength ; i++){
					boolean b = false;	//新增行匹配标记,成功则为true
					Node n = childNodes.item(i);
					NamedNodeMap list = n.getAttributes();
					String rowId = list.getNamedItem("rowid").getNodeValue();
					if (rowId.equalsIgnoreCase(ti)) {
						NodeList field = n.getChildNodes();
						int fLength = field.getLength(); 
						//查找指定的字段 -- 主表id
						for (int j =0 ; j< fLength; j++) {
							Node f = field.item(j);
							String fName = f.getNodeName();				
							if (fName.equalsIgnoreCase(mainTableId)) {								
								String fFlag = f.getFirstChild().getNodeValue();
								rs = fFlag;	
								b = true;
								break;
							}
						}
						//已经找到主表id，放弃余下的查找
						if(b){
							break;
						}
					}
				}
				// If no result child matches the row id, or none holds the main id field, rs stays
				// the empty string and that value is written.
				iv = tmpo;
				//执行更新
				ssql.append("update ").append(targetTable).append(" set ").append(mainTableId).append("=?, IS_CREATE_VOU='1' where "+targetTableId+"=?").append(" AND IS_CREATE_VOU='0' AND "+mainTableId+" IS NULL");
				tvalue[0] = rs;
				tvalue[1] = iv; 					
			}else if (row.getAction() == "delete") {
				String tmpo = row.getOldString("CP_APPLY_ID");	//旧数据
				iv = tmpo;		
				//执行更新
				ssql.append("update ").append(targetTable).append(" set ").append(mainTableId).append("=?, IS_CREATE_VOU='0' where "+targetTableId+"=?").append(" AND IS_CREATE_VOU='1' AND "+mainTableId+" IS NOT NULL");
				tvalue[0] = null;
				tvalue[1] = iv; 
			}else {
				// Rows with any other action issue no update and skip the count check.
				continue;
			}
			
			//检查更新是否成功
			int cnt = DBHelper.executeUpdate(ds, ssql.toString(), tvalue); 
			// Zero rows means the guard conditions no longer hold, which the message reports as a
			// change by another user; the exception ends processing of the remaining rows.
			if(cnt != 1){				
				throw new BusinessException("抱歉!有的数据已被其他用户修改,请重新编辑!");
			}
		} 

	}	
}
