/*
 * Applies the rows of a returned advance-payment file to CP_VOUCHER and DP_BALANCE. Each non-blank
 * row after the first gives a VOU_NO and a deal state. State "1" confirms the voucher and queues
 * its number. State "3" checks the voucher's current DEAL_STATE. If it is "1", the voucher is
 * invalidated and its amount is taken off its balance. If it is "4", a negated reversal copy is
 * inserted, its amount is taken off the balance, and its number is queued. After all rows, the
 * import record is marked processed, and the queued numbers, if any, go to GenPayBalBill and then
 * GenInputBill. ds, recepub and returnVous are reset on every call and are shared by the helpers.
 */
package com.gartetia.gk.sh.imp;

import com.gartetia.gk.sh.business.GenInputBill;
import com.gartetia.gk.sh.business.GenPayBalBill;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.NumTool;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ReceiveDv {
	private static final Logger logger = Logger
			.getLogger(ReceiveDv.class);
	private String impSeparator = null;
	private DataSource ds = null;

	private List returnVous = null;
	private ReceivePub recepub = null;

	public ReceiveDv() {
		impSeparator = GeneralFunc.getOption(
				"OPT_SHBA_IMP_SEPERATOR", "*");
	}

	public void processVouTypeFile(String[] records, String filename, String imp_record_id, String loginId, DataSource ds)throws BusinessException{
		// The helpers read ds and recepub from fields, so they must be set before any row is
		// handled.
		this.ds = ds;
		recepub = new ReceivePub(this.ds);
		returnVous = new ArrayList();

		String cleardateFromFilename = recepub.getCleardateFromFilename(filename);
		// Index 0 is skipped, and i is the row number reported when a row lacks fields.
		for (int i = 1; records != null && i < records.length; i++) {
			TableData rec = parseEachRecord(filename, i, records[i]);
			if (rec == null) {
				continue;
			}
			rec.setField("CLEAR_DATE", cleardateFromFilename);

			//根据不同的处理状态进行凭证处理
			processDiffReVouType(rec);
		}

		// The import record is marked once after all rows are done, before any bill is generated;
		// a null id skips the update.
		updateImpRecord(imp_record_id);
//		生成日报
		if(returnVous.size() > 0){
			// Both generators get the same list of original and reversal voucher numbers, in row
			// order.
			GenPayBalBill pb= new GenPayBalBill();
			pb.execute(returnVous, loginId, cleardateFromFilename, filename);
			new GenInputBill().generateBill(returnVous, loginId);
		}
	}

	/*
	 * 根据不同的处理状态进行凭证处理
	 * 已清算：则直接更改原凭证的状态和清算日期
	 * 有差额：暂停处理，需要更改科目的返回码后，再重新处理
	 */
	private void processDiffReVouType(TableData rec) throws BusinessException{
		String voNo = rec.getFieldValue("VOU_NO").trim();//银行流水号码
		String shbaDealState = rec.getFieldValue("SHBA_DEAL_STATE").trim();//处理状态
		String clearDate = rec.getFieldValue("CLEAR_DATE").trim();
//		处理状态为已记账时
		if (shbaDealState.equalsIgnoreCase("1")){
			processConfirmVoucher(shbaDealState, voNo,clearDate);
			returnVous.add(voNo);
		}
//		处理状态为关账时
		else if(shbaDealState.equalsIgnoreCase("3")){
			// The stored DEAL_STATE picks the path: "1" invalidates the voucher, "4" reverses it,
			// and any other value does nothing.
			String dealState = getDealState(voNo);
			//处理在途的凭证
			if(dealState.equalsIgnoreCase("1")){
				processInvalidVoucher(shbaDealState, voNo);//调用关账的处理方法
			}
			else if(dealState.equalsIgnoreCase("4")){//处理已记账的凭证
				processRecePayVoucher(voNo);
			}
		}
	}

	/**
	 * 处理已记账的垫支凭证
	 * @param shbaState
	 * @param cpVouNo
	 * @param clearDate
	 */
	private void processConfirmVoucher(String shbaState,String cpVouNo, String clearDate) throws BusinessException{
		// Both CLEAR_DATE and BANK_DATE are parsed from clearDate as yyyymmdd. Exactly one row
		// must change; zero or several rows raise the retry BusinessException.
		if (DBHelper.executeUpdate(ds, "UPDATE CP_VOUCHER SET DEAL_STATE = '4'," +
				"CLEAR_DATE = TO_date(?,'yyyymmdd'), BANK_DATE = TO_date(?,'yyyymmdd'), SHBA_DEAL_STATE =? WHERE VOU_NO = ?",
				new String[] { clearDate, clearDate, shbaState, cpVouNo}) != 1) {
			throw new BusinessException("数据库已更改，请再次执行！");
		}
	}

	/**
	 *处理在途的垫支凭证
	 * @param shbaState
	 * @param cpVouNo
	 */
	private void processInvalidVoucher(String shbaState, String cpVouNo)  throws BusinessException{
		// Sets DEAL_STATE '2' and IS_VALID '0', requiring exactly one updated row; only then is
		// the voucher's amount taken off its balance.
		if (DBHelper.executeUpdate(ds, "UPDATE CP_VOUCHER SET DEAL_STATE = '2'," +
				" IS_VALID='0', SHBA_DEAL_STATE =? WHERE VOU_NO = ?",
				new String[] { shbaState, cpVouNo }) != 1) {
			throw new BusinessException("数据库已更改，请再次执行！");
		}
		processDpBalance(cpVouNo);
	}

	/*
	 * 取垫支凭证的状态
	 */
	private String getDealState(String cpVouNo) {
		StringBuffer sqlBuf = new StringBuffer();
		sqlBuf.append(" SELECT DEAL_STATE FROM CP_VOUCHER WHERE VOU_NO = ?");

		String dealState = (String)DBHelper
		.queryOneValue(ds,sqlBuf.toString(), new String[] { cpVouNo });

		return dealState;
	}

	/*
	 * 处理已记账的应收、应付凭证
	 */
	private void processRecePayVoucher(String cpVouNo) {
		// The VOU_NO is passed as insertCpVoucher's cp_voucher_id, which that method binds against
		// VOU_NO. The reversal, not the original, is then used for the balance update and the bill
		// list.
		TableData recePayVouTable = insertCpVoucher(cpVouNo);//生成冲销凭证
		java.lang.String recePayVou = recePayVouTable.getFieldValue("VOU_NO");//得到冲销凭证的VOU_NO
		processDpBalance(recePayVou);
		returnVous.add(recePayVou);
	}

	/**
	 * 在垫支金额余额表中减去垫支金额
	 * @param vouNo
	 */
	private void processDpBalance(String vouNo){
		StringBuffer dpSqlBuf = new StringBuffer();
		// abs(CUR_MONEY) makes the subtracted amount positive even for a negated reversal. For
		// example, an original CUR_MONEY of 500 gives a reversal of -500, and a CP_MONEY of 1200
		// on the shared DP_BALANCE row drops to 700. The balance row is the one named by the
		// voucher's DP_BALANCE_ID.
		dpSqlBuf.append(" UPDATE DP_BALANCE SET CP_MONEY=CP_MONEY-");
		dpSqlBuf.append(" (SELECT abs(CUR_MONEY) FROM CP_VOUCHER WHERE VOU_NO = ?");
		dpSqlBuf.append(") WHERE DP_BALANCE_ID=(SELECT DP_BALANCE_ID FROM ");
		dpSqlBuf.append(" CP_VOUCHER WHERE VOU_NO=?");
		dpSqlBuf.append(")");
		DBHelper.executeUpdate(ds, dpSqlBuf.toString(), new String[] { vouNo, vouNo });
	}

	/**
	 *更新导入日志
	 * @param imp_record_id
	 */
	private void updateImpRecord(String imp_record_id) throws BusinessException{
		if (imp_record_id == null) {
			return;
		}
		StringBuffer sqlBuf = new StringBuffer();
		sqlBuf.append(" UPDATE SHBA_IMP_RECORD R SET R.IS_PROCESS = 'Y'");
		sqlBuf.append(" WHERE R.IMP_RECORD_ID = ?");
		// Exactly one record must be updated; any other count raises the retry BusinessException.
		if (DBHelper.executeUpdate(ds, sqlBuf
				.toString(), new String[] { imp_record_id }) != 1) {

			throw new BusinessException("数据库已更改，请再次执行！");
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
		// A row needs at least 16 split fields. VOU_NO is the 14th and the deal state the 16th,
		// and trailing empty fields are dropped by String.split and so do not count.
		if(columns.length > 15){
//				银行流水号
				rec.setField("VOU_NO", columns[13]);
//				处理状态
				rec.setField("SHBA_DEAL_STATE", columns[15]);
				return rec;
		}
		else{
			throw new BusinessException(new StringBuffer().append("文件 ")
					.append(filename).append(" 第 ").append(i)
					.append(" 行记录中缺少字段！内容为：").append(record).toString());
		}

		}
	/*
	 * 复制既存凭证创建冲销凭证
	 */
	public TableData insertCpVoucher(String cp_voucher_id) {
		TableData d = new TableData();
		TableData vou_table = new TableData();
		// CO_CODE, PROC_DATE and ND of the original are copied because NumTool uses them to number
		// the new voucher.
		vou_table = recepub.getVoucherData(cp_voucher_id);
		TableData insert_vou_table = new TableData();

		insert_vou_table.setField("CO_CODE", vou_table.getFieldValue("CO_CODE"));// 单位
		insert_vou_table.setField("PROC_DATE", vou_table.getFieldValue("PROC_DATE"));// 过程日期
		insert_vou_table.setField("ND", vou_table.getFieldValue("ND"));// 年度

		NumTool numtool = new NumTool();

		// Three separate numbers are drawn under "CP_DV": the voucher id, the input group id and
		// the VOU_NO.
		String cp_voucher_id_str = numtool.getNo("CP_DV",
				"CP_VOUCHER_ID", insert_vou_table);// 垫支凭证ID
		String input_group_id = numtool.getNo("CP_DV", "INPUT_GROUP_ID",
				insert_vou_table);// 批量操作关联ID
		String vou_no = numtool.getNo("CP_DV", "VOU_NO", insert_vou_table);// 垫支凭证号

		StringBuffer strBuf = new StringBuffer();

		// The INSERT ... SELECT copies the original row column by column in this exact order.
		// Adding or moving a column needs the matching change in the SELECT list below.
		strBuf.append("INSERT INTO CP_VOUCHER (CP_VOUCHER_ID,INPUT_GROUP_ID,BI_BALANCE_ID,DP_BALANCE_ID,PAY_CLEAR_BILL_ID,");
		strBuf.append("PAY_ACC_BILL_ID,PAY_BAL_BILL_ID,PAY_DAY_BILL_ID,PAY_TRANSFER_VOU_ID,CA_VOUCHER_ID,IS_SUM_CP_VOUCHER,");
		strBuf.append("SUM_CP_VOUCHER_ID,GB_PACT_CODE,VOU_TYPE,CMN_PACT_CODE,BI_TARGET_CODE,CREATE_TYPE,CONTROL_TYPE,");
		strBuf.append("DEC_TYPE,CP_ADJUST_CODE,ADJUST_VOUCHER_ID,ND,PROC_DATE,VOU_NO,DEAL_STATE,BANK_AUDITOR_ID,");
		strBuf.append("BANK_DATE,CLEAR_AUDITOR_ID,CLEAR_DATE,INPUTOR_ID,CDATE,PRINT_TIMES,CHECK_NO,OPERATION_TYPE_CODE,");
		strBuf.append("BAL_MODE_CODE,ORG_CODE,CO_CODE,B_ACC_ID,B_ACC_CODE,OUTLAY_CODE,PROJECT_TYPE_CODE,PROJECT_CODE,");
		strBuf.append("FUND_CODE,ORIGIN_CODE,PAYTYPE_CODE,PAYOUT_CODE,MANAGE_CODE,INCEPTDOC_CODE,SENDDOC_TYPE_CODE,");
		strBuf.append("SENDDOC_CODE,REMARK,ORG_MONEY,CUR_MONEY,DP_CD_USE_MONEY,PAY_CODE,PAY_ACCCODE,PAY_ACCNAME,");
		strBuf.append("PAY_BANKNODECODE,PAY_BANKNO,PAY_BANKNODENAME,PAY_BANKACCCODE,RECE_CODE,RECE_ACCCODE,RECE_ACCNAME,");
		strBuf.append("RECE_BANKNODECODE,RECE_BANKNO,RECE_BANKNODENAME,RECE_BANKACCCODE,PROCESS_INST_ID,AUDITOR_ID,A_DATE,");
		strBuf.append("A_OPINION,A_STATUS_CODE,AN_STATUS,WF_CONTENT_BRIEF,IS_VALID,CANCELER_ID,CANCEL_DATE,");
		strBuf.append("CANCEL_OPINION,FILENAME,FILENAME_BLOBID,D_ATTR1,D_ATTR2,D_ATTR3,D_ATTR4,D_ATTR5,CO_VOU_NO,");
		strBuf.append("CO_VOU_INPUTOR_ID,CO_VOU_DATE,CP_VOU_NO,CP_VOU_INPUTOR_ID,CP_VOU_DATE,GL_VOU_NO,GL_VOU_INPUTOR_ID,");
		strBuf.append("ADJUST_VOU_NO,GL_VOU_DATE,STAMP,EXPR9_NUM,QP_MONEY,CLEAR_MONEY,SHBA_DEAL_STATE,IS_SHBA_EXPORT) (");

		// The generated id, group id and VOU_NO are placed into the SQL text as quoted literals;
		// only the WHERE value is bound.
		strBuf.append("SELECT '").append(cp_voucher_id_str).append("',");// CP_VOUCHER_ID:
		strBuf.append("'").append(input_group_id).append("',");// INPUT_GROUP_ID:
		strBuf.append("BI_BALANCE_ID,DP_BALANCE_ID,").append("'','',");// PAY_CLEAR_BILL_ID:PAY_ACC_BILL_ID:
		strBuf.append("'','','',CA_VOUCHER_ID,IS_SUM_CP_VOUCHER,SUM_CP_VOUCHER_ID,");// PAY_BAL_BILL_ID:PAY_DAY_BILL_ID:PAY_TRANSFER_VOU_ID:
		strBuf.append("GB_PACT_CODE,VOU_TYPE,CMN_PACT_CODE,BI_TARGET_CODE,CREATE_TYPE,CONTROL_TYPE,DEC_TYPE,")
				.append("'202',CP_VOUCHER_ID,ND,PROC_DATE,");//CP_ADJUST_CODE:值为常量：'202':垫支冲销
		strBuf.append("'").append(vou_no).append("',");// VOU_NO:编号为自动生成
		strBuf.append("DEAL_STATE,BANK_AUDITOR_ID,BANK_DATE,CLEAR_AUDITOR_ID,");
		strBuf.append("CLEAR_DATE,INPUTOR_ID,CDATE,PRINT_TIMES,CHECK_NO,OPERATION_TYPE_CODE,BAL_MODE_CODE,ORG_CODE,");
		strBuf.append("CO_CODE,B_ACC_ID,B_ACC_CODE,OUTLAY_CODE,PROJECT_TYPE_CODE,PROJECT_CODE,FUND_CODE,ORIGIN_CODE,");
		strBuf.append("PAYTYPE_CODE,PAYOUT_CODE,MANAGE_CODE,INCEPTDOC_CODE,SENDDOC_TYPE_CODE,SENDDOC_CODE,REMARK,");
		// ORG_MONEY and CUR_MONEY are negated, so the reversal carries the opposite sign of the
		// original.
		strBuf.append("-ORG_MONEY,-CUR_MONEY,DP_CD_USE_MONEY,PAY_CODE,PAY_ACCCODE,PAY_ACCNAME,PAY_BANKNODECODE,PAY_BANKNO,   PAY_BANKNODENAME,   PAY_BANKACCCODE,");
		strBuf.append("RECE_CODE,   RECE_ACCCODE,   RECE_ACCNAME,   RECE_BANKNODECODE,RECE_BANKNO,RECE_BANKNODENAME,RECE_BANKACCCODE,PROCESS_INST_ID,AUDITOR_ID,A_DATE,A_OPINION,");
		strBuf.append("A_STATUS_CODE,AN_STATUS,WF_CONTENT_BRIEF,IS_VALID,CANCELER_ID,CANCEL_DATE,CANCEL_OPINION,");
		// The eight empty strings up to VOU_NO fill CO_VOU_NO through GL_VOU_INPUTOR_ID, and the
		// empty string after VOU_NO fills GL_VOU_DATE.
		strBuf.append("FILENAME,FILENAME_BLOBID,D_ATTR1,D_ATTR2,D_ATTR3,D_ATTR4,D_ATTR5,'','',");
		strBuf.append("'','','','','','',VOU_NO,");// ADJUST_VOU_NO:原来的凭证编号
		strBuf.append("'',STAMP,EXPR9_NUM,QP_MONEY,CLEAR_MONEY,SHBA_DEAL_STATE,IS_SHBA_EXPORT FROM CP_VOUCHER ");
		strBuf.append(" WHERE VOU_NO = ?)");

		logger.debug(
				"插入cp_voucher表的sql语句为：");

		// The single bound value selects the source row by VOU_NO, and the returned TableData
		// carries only the new CP_VOUCHER_ID and VOU_NO.
		DBHelper.executeUpdate(ds, strBuf.toString(), new String[] { cp_voucher_id });

		d.setField("CP_VOUCHER_ID",cp_voucher_id_str);
		d.setField("VOU_NO", vou_no);

		return d;

	}
}
