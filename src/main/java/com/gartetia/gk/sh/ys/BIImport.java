/*
 * Moves staged rows from the BI_IMPORT table into the indicator tables, either for one project or
 * for every project under a unit code. getReportData picks the project codes and routes each one
 * by the OPT_CP_IMPBI_GENASSIGN option. Option "0" takes the project's distinct ADJUST_CODE values
 * and hands each to BIImportApp to build or reduce track and balance records. Any other value
 * passes the full row set to BiImportHelper, configured from MA_CP_BILL_ELEMENT. The assign path
 * always deletes the project's staged rows after the helper import, and the other path does so
 * once it has handled at least one adjust code.
 */
package com.gartetia.gk.sh.ys;

import com.gartetia.gk.bi.BiImportHelper;
import com.gartetia.gk.config.DefaultGKConfig;
import com.gartetia.gk.config.GKConfig;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.access.QueryReportWithConn;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class BIImport implements QueryReportWithConn {
	private final static Logger logger = Logger.getLogger(BIImport.class);
	/**
	 * ADJUST_CODE values are compared case-insensitively in dealWith: 101 and 102 both lead to
	 * genTrackAndBal, 103 leads to DecreaseBalance, and any other code is skipped.
	 */
	private String adjustCodeapp = "101";

	private String adjustCodeAdd = "102";
 
	private String adjustCodeDel = "103";

  
	/**
	 * Created anew in processNotAssign for each project and used at the end of dealWith to delete
	 * that project's staged rows, so dealWith must run after it is set.
	 */
	private BiImportPub biimportpub = null;

	/**
	 * The caller's parameter object, kept for dealWith, which overwrites its CONDITION,
	 * PROJECT_CODE and ADJUST_CODE fields, so after a run they hold the last project's values.
	 */
	private TableData param = null;

	/**
	 * With no PROJECT_CODE, every project whose CO_CODE starts with the given unit code is
	 * processed; otherwise only PROJECT_CODE itself. The returned Delta is always empty.
	 */
	public Delta getReportData(Connection pConn, TableData paramTableData)
			throws BusinessException {
		System.out.println("指标接口开始处理************************************************************************");
		this.param = paramTableData;
		Delta acctDel = new Delta(); 
		 
		String projectCode = (String) paramTableData.getField("PROJECT_CODE");// 项目编码
		String flag="";
		
		 
		// Read once per call: "0" in any case selects processNotAssign for every project, and any
		// other value selects processAssign.
		String op = GeneralFunc.getOption("OPT_CP_IMPBI_GENASSIGN"); 
		
		if (projectCode == null) {
			 
			String coCode = (String) paramTableData.getField("CO_CODE");
			// 更新标志
			String updatetype = (String) paramTableData.getField("UPDATE_TYPE");
			// 取消转指标时指标系统不处理
			if (updatetype != null && updatetype.equals("2")) {
				throw new BusinessException("项目库往指标系统发送信息:取消转指标,不再继续处理!");
			}
			// The pattern is the unit code plus %, so unit 0101 matches 0101 and 010101 but not
			// 0102; distinct lists a project once even when it has many staged rows.
			Object[] projectCodes = DBHelper
					.queryOneColumn(pConn,
							"select distinct project_code from bi_import where co_code like ?",
							new String[] { coCode + "%"});
			if (projectCodes == null) {
				throw new BusinessException("项目库往指标系统发送项目信息失败,请确认是否已经发送!");
			}
			for (int j = 0; j < projectCodes.length; j++) {
				if(op.equalsIgnoreCase("0")) {
					this.processNotAssign(pConn,projectCodes[j].toString());
				}else {
					this.processAssign(pConn,projectCodes[j].toString());
				}
			}
		} else {
			System.out.println("指标系统接收到的项目号PROJECT_CODE=" + projectCode);
			// 项目导入指标系统的临时数据表中是否有数据
			try {
				// Prefix match on the project code; a count of 0 means nothing was staged, so
				// processing stops before either path runs.
				Object projectCodeCount = DBHelper
						.queryOneValue(pConn,
								"SELECT COUNT(1) FROM bi_import WHERE project_code like ?",
								new String[] { projectCode + "%"});
				if (projectCodeCount.toString().equals("0")) {
					throw new BusinessException("项目库往指标系统发送项目信息失败,请确认该项目是否已经发送!");
				}
			} catch (SQLException e) {
				throw new BusinessException("在表pd_project取项目明细数出错"
						+ e.getMessage());
			}
			
			if(op.equalsIgnoreCase("0")) {
				this.processNotAssign(pConn,projectCode);
			}else {
				this.processAssign(pConn,projectCode);
			}
		}

		return acctDel;
 
		
	}

	/**
	 * Reads year and level from the staged rows, builds the element configuration for that pair,
	 * and lets BiImportHelper import all staged rows. It then deletes those rows and runs the
	 * helper's follow-up procedure, so they are already gone when processProcedure runs. Any
	 * exception, SQL errors included, is rethrown as a BusinessException carrying only its
	 * message.
	 */
	private void processAssign(Connection pConn, String projectCode) throws BusinessException {
		try {
			// ND and BI_LEVEL are taken from one arbitrary row of the project, so all its rows are
			// assumed to share them.
			String nd = getNd(projectCode);
			String bilevel = getBilevel(projectCode);
			// Null when MA_CP_BILL_ELEMENT has no rows for this level and year; it is passed to
			// the helper as is.
			GKConfig gd=this.getGKConfig(nd, bilevel);
			BiImportHelper helper = new BiImportHelper(pConn,bilevel,nd);
			helper.setDecFieldsStr();
			helper.processImportData(gd, this.getTableData(projectCode));
			this.deleteBiRecord(projectCode);
			helper.processProcedure("","");
		}catch(Exception e) {
			throw new BusinessException(e.getMessage());
		}
	}

	/**
	 * Only when the project has at least one adjust code are the codes processed and the staged
	 * rows deleted; a project without rows is left untouched.
	 */
	private void processNotAssign(Connection pConn, String projectCode) throws BusinessException {
		this.biimportpub = new BiImportPub(pConn);
		Map<String, String> sqlParams = new HashMap<String, String>();
		sqlParams.put("PROJECTCODE",projectCode );
		Delta adjustcode= getAdjustCode(pConn,projectCode);
		if (!adjustcode.isEmpty()) {
			dealWith(pConn, adjustcode, projectCode, this.param);
		}
	}


	/**
	 * 构造份额和份额追踪表中的内容
	 * 
	 * @throws BusinessException
	 */
	private void dealWith(Connection conn, Delta adjustCodeDel,
			String projectCode, TableData dt) throws BusinessException {
		Iterator it = adjustCodeDel.iterator();
		BIImportApp biimportapp = new BIImportApp();
		// The condition is an exact match on PROJECT_CODE.
		dt.setField("CONDITION", getBiImportAddSql(projectCode));
		// Every adjust code reuses the same dt: CONDITION stays fixed, while PROJECT_CODE and
		// ADJUST_CODE are overwritten before each BIImportApp call reads them.
		while (it.hasNext()) {
			TableData dataItem = (TableData) it.next();
			String ADJUST_CODE = dataItem.getFieldValue("ADJUST_CODE");
			dt.setField("PROJECT_CODE",projectCode);
			dt.setField("ADJUST_CODE", ADJUST_CODE);
			if (ADJUST_CODE != null
					&& (ADJUST_CODE.equalsIgnoreCase(adjustCodeapp) || ADJUST_CODE
							.equalsIgnoreCase(adjustCodeAdd))) { // 如果是新增
				// 由项目的单据Id去查询指标明细，和指标表 bi_import,bi_track,bi_balance:直接处理单据就OK了
				biimportapp.genTrackAndBal(conn, dt);
			} else if (ADJUST_CODE != null
					&& ADJUST_CODE.equalsIgnoreCase(this.adjustCodeDel)) { // 如果是减少
				// 更新指标明细bi_import和bi_balance 更新bi_import中的作废标记
				biimportapp.DecreaseBalance(conn, dt);
			}
		}
		// Runs after every code has been handled; an exception from BIImportApp propagates before
		// this line, so the staged rows stay in place.
		this.biimportpub.deleteBiImport(projectCode);
	}
 
	/**
	 * 生成查询BI_Import的查询条件
	 * 
	 * @return
	 */
	private String getBiImportAddSql(String projectCode) {
		 
		// Builds a literal condition; for example, project A'1 gives PROJECT_CODE ='A''1'.
		StringBuffer str = new StringBuffer();
		// 转义单引号,防止项目编码破坏SQL条件
		str.append(" PROJECT_CODE ='")
				.append(projectCode == null ? null : projectCode.replace("'", "''"))
				.append("'");
		 
		return str.toString();
	}

	private Delta getAdjustCode(Connection pConn, String projectCode) throws BusinessException {
		StringBuffer strBuf = new StringBuffer();
		// GROUP BY returns each adjust code once, so staged codes 101, 101 and 103 give two rows.
		strBuf.append("SELECT ADJUST_CODE FROM BI_IMPORT WHERE PROJECT_CODE=?"
				+ " GROUP BY ADJUST_CODE");
		try {
			Delta adjustCodeDel = DBHelper.queryToDelta(strBuf.toString(),new String[] {projectCode});
			return adjustCodeDel;
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug("查询临时表中的调整类型编码出错:" + strBuf.toString() + e.getMessage());
			throw new BusinessException("查询临时表中的调整类型编码出错,请查看rolling.log中的错误信息!");
		}
	}

	private Delta getTableData(String projectCode) {
		return DBHelper.queryToDelta("SELECT * FROM BI_IMPORT WHERE PROJECT_CODE = ?",new String[] {projectCode});
	}

	private void deleteBiRecord(String projectCode) throws SQLException {
		DBHelper.executeUpdate("DELETE FROM BI_IMPORT WHERE PROJECT_CODE = ?",new String[] {projectCode});
	}

	private String getNd(String projectCode) {
		return   DBHelper.queryOneValue("SELECT ND FROM BI_IMPORT T WHERE PROJECT_CODE = ? AND ROWNUM = 1",new String[] {projectCode}).toString();
		
	}

	private String getBilevel(String projectCode) {
		String bilevel = null;
		Delta result = DBHelper
				.queryToDelta(
						"SELECT BI_LEVEL FROM BI_IMPORT T WHERE PROJECT_CODE = ? AND ROWNUM = 1",new String[] {projectCode});
		if (result == null || result.isEmpty())
			return bilevel;
		Iterator it = result.iterator();
		if (it.hasNext()) {
			TableData td = (TableData) it.next();
			// The stored level gets a leading 0, so 2 becomes 02, and this value is used as
			// BILL_TYPE_CODE in getGKConfig; with no rows the method returns null.
			bilevel = "0" + (String) td.getField("BI_LEVEL");
		}
		return bilevel;
	}

	private GKConfig getGKConfig(String nd, String bilevel) {
		String sql = "select * from MA_CP_BILL_ELEMENT a where a.BILL_TYPE_CODE=? and a.ND=? ";
		 Object conn=null;
		// Parameters bind in order: the level to BILL_TYPE_CODE, then the year to ND.
		Delta data= DBHelper.queryToDelta(sql,new String[] {bilevel,nd});
		if(data.isEmpty()) return null;
		return new DefaultGKConfig(data);
	}
}
