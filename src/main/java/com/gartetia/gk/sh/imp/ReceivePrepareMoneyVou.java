/*
 * Imports a file of reserve-fund (备用金) voucher lines, whose first row is a header. Each data line
 * is parsed and stamped with a clear date taken from the file name. Lines in deal state "0" then
 * update their related vouchers and clearing rows. After every line is handled, related voucher
 * numbers that still have no pay-day bill are collected into one list. The import record is then
 * marked processed, and GenPayDayBill runs on that list when it is not empty.
 */
package com.gartetia.gk.sh.imp;

import com.gartetia.gk.sh.business.GenPayDayBill;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ReceivePrepareMoneyVou {

	private static final Logger logger = Logger.getLogger(ReceivePrepareMoneyVou.class);

	/**
	 * Read in the constructor from option OPT_SHBA_IMP_SEPERATOR, default "*"; used as the split
	 * pattern for every line.
	 */
	private String impSeparator = null;

	private DataSource ds = null;

	/**
	 * Distinct voucher numbers still lacking a pay-day bill. Each processVouTypeFile call rebuilds
	 * this list, and the data source and ReceivePub, before any other step uses them.
	 */
	private List noReturnVous = null;

	private ReceivePub recepub = null;

	public ReceivePrepareMoneyVou() {
		super();
		impSeparator = GeneralFunc.getOption("OPT_SHBA_IMP_SEPERATOR", "*");
	}

	/**
	 * 处理备用金凭证文件
	 * @param rvArray 文件以行为单元存储为string数组，第一行为标题
	 * @param filename 文件名
	 * @param impRecordId 导入记录主键
	 * @param ds 数据源
	 * @throws BusinessException 
	 */
	public void processVouTypeFile(String[] rvArray, String filename, String impRecordId, String billPath, DataSource ds) throws BusinessException {
		this.ds = ds;
		this.recepub = new ReceivePub(ds);
		Delta noSearchDelta = new Delta();
		this.noReturnVous = new ArrayList();
		
		String clearDate = recepub.getCleardateFromFilename(filename);
		
		//忽略第一行，为标题
		for (int i = 1; rvArray != null && i < rvArray.length; i++) {
			TableData td = parseEachRecord(filename, i, rvArray[i]);
			//跳过空行
			if (td == null) {
				continue;
			}
			// CLEAR_DATE has to be set before processDiffReVouType, because that method reads and
			// trims it.
			td.setField("CLEAR_DATE", clearDate);
			noSearchDelta.add(td);
			processDiffReVouType(td);
		}
		// This runs only after every line has been processed, so its queries see the database
		// after all the state-0 updates.
		getDiffVousToList(noSearchDelta);
		//更新导入记录
		updateImpRecord(impRecordId);
		GenPayDayBill billReport = new GenPayDayBill();
		// The bill report runs only when at least one related voucher number was found.
		if (this.noReturnVous.size() > 0) {
			billReport.execute(this.noReturnVous, billPath, clearDate, filename);
		}
	}

	/**
	 * 获取关联凭证号，放入未生成日报的凭证集合
	 */
	private void getDiffVousToList(Delta noSearchDelta) {
		if (!noSearchDelta.isEmpty()) {
			Iterator noSearchIt = noSearchDelta.iterator();
			while (noSearchIt.hasNext()) {
				TableData noSearchTd = (TableData) noSearchIt.next();
				Delta returnVouDelta =  getReturnVouno(noSearchTd);
				if (!returnVouDelta.isEmpty()) {
					Iterator returnIt = returnVouDelta.iterator();
					while (returnIt.hasNext()) {
						TableData returnVouTd = (TableData) returnIt.next();
						String voucherno = returnVouTd.getFieldValue("VOU_NO");
						if (!this.noReturnVous.contains(voucherno)) {
							this.noReturnVous.add(voucherno);
						}
					}
				}
			}
		}
	}
	
	
	private void processDiffReVouType(TableData td) throws BusinessException {
		String dealState = td.getFieldValue("SHBA_DEAL_STATE").trim();
		String clearDate = td.getFieldValue("CLEAR_DATE").trim();
		// Only state "0" changes data. State "1" and any other value fall through with no effect.
		if (dealState.equalsIgnoreCase("0")) {
			Delta returnVouDelta = getReturnVouno(td);
			if (!returnVouDelta.isEmpty()) {
				Iterator it = returnVouDelta.iterator();
				while (it.hasNext()) {
					TableData ntd = (TableData)it.next();
					String vouno = ntd.getFieldValue("VOU_NO");
					// Each related voucher is first confirmed, then its clearing rows are flagged.
					// A BusinessException from the confirm step stops the whole file.
					processConfirmVoucher(dealState, vouno, clearDate);
					updatePrepareMoneyClear(vouno);
				}
			}
		} else if (dealState.equalsIgnoreCase("1")) {
			// 状态为1时不做处理
		}
	}


	private void processConfirmVoucher(String dealState, String vouno, String clearDate) throws BusinessException {
		String sql = "UPDATE CP_VOUCHER SET DEAL_STATE = '4'," +
						"CLEAR_DATE = TO_date(?,'yyyymmdd'), " +
						"BANK_DATE = TO_date(?,'yyyymmdd'), " +
						"SHBA_DEAL_STATE =? " +
					  "WHERE VOU_NO = ?";
		logger.debug("更新清备用金凭证的sql语句为：" + sql);
		// The parameter order must match the placeholders: clear date twice, then state, then
		// voucher number.
		int updateRow = DBHelper.executeUpdate(ds, sql, new String[] {clearDate, clearDate, dealState, vouno});
		// The update must match exactly one row. Zero rows, or two vouchers sharing a VOU_NO, both
		// raise the error.
		if (updateRow != 1) {
			throw new BusinessException("数据以更改，请再次执行！");
		}
	}
	
	
	private void updatePrepareMoneyClear(String vouno) {
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE CP_PREPAREMONEY_CLEAR SET SHBA_STATUS_CODE ='1' ");
		sql.append(" WHERE CP_VOUCHER_ID IN ( ");
		sql.append(" SELECT CP_VOUCHER_ID FROM CP_VOUCHER WHERE VOU_NO = ?)");
		// Only rows not yet flagged are set to '1', so repeating the update leaves already-flagged
		// rows untouched.
		sql.append(" AND SHBA_STATUS_CODE IS NULL");
		logger.debug("更新清算记录的sql语句为：" + sql.toString());
		DBHelper.executeUpdate(ds, sql.toString(), new String[] {vouno});
	}

	
	private void updateImpRecord(String impRecordId) throws BusinessException {
		// A null id skips the update quietly. Any other id must match exactly one row, or the
		// method throws.
		if (impRecordId == null) {
			return;
		}
		String sql = "UPDATE SHBA_IMP_RECORD R SET R.IS_PROCESS = 'Y' WHERE R.IMP_RECORD_ID = ?";
		int updateRow = DBHelper.executeUpdate(ds, sql, new String[] {impRecordId});
		if (updateRow != 1) {
			throw new BusinessException("数据已更改，请再次执行！");
		}
	}

	private TableData parseEachRecord(String filename, int lineNo, String lineStr) throws BusinessException {
		if (lineStr == null || lineStr.trim().equals("")) {
			return null;
		}
		TableData td = new TableData();
		String[] content = lineStr.split(this.impSeparator);
		// A line needs at least 22 fields, because index 21 is read. With 21 fields it throws.
		// lineNo is the array index, so the first data line after the header is reported as 1.
		if (content.length > 21) {
			td.setField("VOU_NO", content[2]);//凭证号
			td.setField("SHBA_DEAL_STATE", content[21]);//交易状态
			td.setField("CLEAR_NUM", content[19]); //清算编号
		} else {
			throw new BusinessException("文件 " + filename + " 第 " + lineNo + " 行记录中缺少字段！内容为：" + lineStr);
		}
		return td;
	}

	/**
	 * 根据传入的凭证号，获取目标凭证号
	 * @param vouTd  包含凭证号和清算编号的记录
	 */
	private Delta getReturnVouno(TableData vouTd) {
		
		String vouno = vouTd.getFieldValue("VOU_NO");
		String clearNum = vouTd.getFieldValue("CLEAR_NUM");
		
		StringBuffer sql = new StringBuffer();
		
		sql.append("SELECT DISTINCT VOU_NO FROM CP_VOUCHER WHERE CP_VOUCHER_ID IN (");
		sql.append(" SELECT MASTER_VOUCHER_ID AS CP_VOUCHER_ID");
		sql.append(" FROM CP_PREPAREMONEY_CLEAR WHERE CP_VOUCHER_ID");
		sql.append(" IN (SELECT CP_VOUCHER_ID FROM CP_VOUCHER ");
		sql.append(" WHERE VOU_NO =?)");
		sql.append(" AND TARGET_VOUCHER_ID IS NOT NULL");
		sql.append(" AND SHBA_EXPORT_NUM > 0 AND SHBA_STATUS_CODE IS NULL");
		sql.append(" AND CLEAR_NUM = ?");
		sql.append(" )AND PAY_DAY_BILL_ID IS NULL UNION");
		sql.append(" SELECT VOU_NO FROM CP_VOUCHER WHERE CP_VOUCHER_ID IN (");
		sql.append(" SELECT DISTINCT TARGET_VOUCHER_ID AS CP_VOUCHER_ID");
		sql.append(" FROM CP_PREPAREMONEY_CLEAR WHERE CP_VOUCHER_ID");
		sql.append(" IN (SELECT CP_VOUCHER_ID FROM CP_VOUCHER ");
		sql.append(" WHERE VOU_NO =?)");
		sql.append(" AND TARGET_VOUCHER_ID IS NOT NULL");
		sql.append(" AND SHBA_EXPORT_NUM > 0 AND SHBA_STATUS_CODE IS NULL");
		sql.append(" AND CLEAR_NUM = ?");
		sql.append(" ) AND PAY_DAY_BILL_ID IS NULL");
		logger.debug("查询没有生成日报数据的sql语句：" + sql.toString());
		return DBHelper.queryToDelta(sql.toString(), new String[] {vouno, clearNum, vouno, clearNum});
	}
}
