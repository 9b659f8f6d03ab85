/*
 * Processes the rows of a returned receipt file. Each non-blank row after the first yields VOU_NO
 * and SHBA_DEAL_STATE and is stamped with the clear date taken from the file name. For state "0",
 * processDiffReVouType asks getReturnVouno for the related vouchers that have no day bill and
 * confirms each of them through ReceivePub. After all rows, ReceivePub builds a voucher list from
 * the parsed rows and marks the import record. A non-empty list is then passed to GenPayDayBill.
 * Each call to processVouTypeFile replaces recepub and noReturnVous, which the private helpers
 * use.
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

public class ReceiveAdjustVou {
	private static final Logger logger = Logger
			.getLogger(ReceiveAdjustVou.class);
	private String impSeparator = null;

	private List noReturnVous = null;
	private ReceivePub recepub = null;

	public ReceiveAdjustVou() {
		// String.split uses this separator as a regular expression, so regex metacharacters in the
		// option value keep their regex meaning.
		impSeparator = GeneralFunc.getOption(
				"OPT_SHBA_IMP_SEPERATOR", "*");
	}

	public void processVouTypeFile(String[] records, String filename, String imp_record_id, String loginId, DataSource ds)throws BusinessException{
		recepub = new ReceivePub(ds);
		Delta vouchersDelta = new Delta();
		noReturnVous = new ArrayList();
		// 得到清算日期
		String clearDateFromFileName = recepub.getCleardateFromFilename(filename);
		// Index 0 is never parsed. The index i is the row number that the missing-field error
		// reports.
		for (int i = 1; records != null && i < records.length; i++) {
			TableData rec = parseEachRecord(filename, i, records[i]);
			if (rec == null) {
				continue;
			}
			rec.setField("CLEAR_DATE", clearDateFromFileName);
			vouchersDelta.add(rec);
			processDiffReVouType(rec);
		}
		
		// The day-bill list is built from every parsed row, including rows whose state produced no
		// update, before the import record is updated.
		noReturnVous = recepub.getDiffVousToList(vouchersDelta);
		recepub.updateImpRecord(imp_record_id);
//		生成日报
		GenPayDayBill bill = new GenPayDayBill();
		// The day bill is generated only when at least one voucher was returned.
		if(noReturnVous.size() > 0)
			bill.execute(noReturnVous, loginId, clearDateFromFileName, filename);
	}

	/*
	 * 根据不同的处理状态进行凭证处理 已清算：则直接更改原凭证的状态和对于清算日期 有差额：暂停处理，需要更改科目的返回码后，再重新处理
	 */
	private void processDiffReVouType(TableData rec) throws BusinessException {
		String shbaDealState = rec.getFieldValue("SHBA_DEAL_STATE").trim();
		String clearDate = rec.getFieldValue("CLEAR_DATE").trim();
//		处理状态为已清算时
		if (shbaDealState.equalsIgnoreCase("0")){
			Delta delta = getReturnVouno(rec);
			if(!delta.isEmpty()){
				for (Iterator iter = delta.iterator(); iter.hasNext();) {
					TableData element = (TableData)iter.next();
					String voNo = element.getFieldValue("VOU_NO");
					recepub.processConfirmVoucher(shbaDealState, voNo, clearDate);
					recepub.updatePrepareMoneyClear(voNo);
				}
			}
		}
		else if (shbaDealState.equalsIgnoreCase("1")) {
		}
	}

	/*
	 * 解析一行记录，空行返回null
	 */
	private TableData parseEachRecord(String filename, int i, String record)
			throws BusinessException {
		if (record == null || record.trim().equals("")) {
			return null;
		}

		TableData rec = new TableData();
		String[] columns = record.split(impSeparator);
		// A row needs at least 20 split fields. For example, with 20 fields, VOU_NO is the 3rd and
		// the deal state the 20th. String.split drops trailing empty fields, so a row ending in
		// blank fields can fall short and raise the error.
		if (columns.length > 19) {
			rec.setField("VOU_NO", columns[2]);
			rec.setField("SHBA_DEAL_STATE", columns[19]);
			return rec;
		} else {
			throw new BusinessException(new StringBuffer().append("文件 ").append(
					filename).append(" 第 ").append(i).append(" 行记录中缺少字段！内容为：")
					.append(record).toString());
		}

	}

	/*
	 * 查询与该凭证相关、尚未生成日报的凭证编号
	 */
	private Delta getReturnVouno(TableData vouTabData) {
		String vouNo = vouTabData.getFieldValue("VOU_NO");
		StringBuffer sqlBuf = new StringBuffer();
		// The first half selects master vouchers, and the second half target vouchers, of
		// CP_PREPAREMONEY_CLEAR rows that belong to the voucher with this VOU_NO, have a target,
		// were exported and have no status code. Both halves keep only vouchers without a
		// PAY_DAY_BILL_ID, and UNION removes duplicates, so the same vouNo is bound twice.
		sqlBuf.append("SELECT DISTINCT VOU_NO FROM CP_VOUCHER WHERE CP_VOUCHER_ID IN (");
		sqlBuf.append(" SELECT MASTER_VOUCHER_ID AS CP_VOUCHER_ID");
		sqlBuf.append(" FROM CP_PREPAREMONEY_CLEAR WHERE CP_VOUCHER_ID");
		sqlBuf.append(" IN (SELECT CP_VOUCHER_ID FROM CP_VOUCHER ");
		sqlBuf.append(" WHERE VOU_NO =?)");
		sqlBuf.append(" AND TARGET_VOUCHER_ID IS NOT NULL");
		sqlBuf.append(" AND SHBA_EXPORT_NUM > 0 AND SHBA_STATUS_CODE IS NULL ");
		sqlBuf.append(" )AND PAY_DAY_BILL_ID IS NULL UNION");
		sqlBuf.append(" SELECT VOU_NO FROM CP_VOUCHER WHERE CP_VOUCHER_ID IN (");
		sqlBuf.append(" SELECT DISTINCT TARGET_VOUCHER_ID AS CP_VOUCHER_ID");
		sqlBuf.append(" FROM CP_PREPAREMONEY_CLEAR WHERE CP_VOUCHER_ID");
		sqlBuf.append(" IN (SELECT CP_VOUCHER_ID FROM CP_VOUCHER ");
		sqlBuf.append(" WHERE VOU_NO =?)");
		sqlBuf.append(" AND TARGET_VOUCHER_ID IS NOT NULL");
		sqlBuf.append(" AND SHBA_EXPORT_NUM > 0 AND SHBA_STATUS_CODE IS NULL ");
		sqlBuf.append(" ) AND PAY_DAY_BILL_ID IS NULL");
		logger.debug(new StringBuffer().append("查询没有生成日报数据的sql语句：")
				.append(sqlBuf.toString()).toString());
		Delta delta = DBHelper.queryToDelta(sqlBuf.toString(), new String[] {
				vouNo, vouNo });
		return delta;
	}
}
