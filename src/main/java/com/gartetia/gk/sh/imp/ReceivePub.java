/*
 * Reads imported bank files and applies their results to payment vouchers, clearing records and
 * plan balances through parameterised SQL run via DBHelper against the injected DataSource.
 * getEachFileDetail loads one import record's file into a map of id, name, text and type, and
 * updateImpRecord then marks that record processed. getDiffVousToList finds vouchers still lacking
 * day-bill data, and updatePrepareMoneyClear marks their clearing rows. processRecePayVoucher
 * copies a voucher as a negated reversal and then moves its amount back into the plan balance, so
 * the insert must run before the balance update.
 */
package com.gartetia.gk.sh.imp;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.NumTool;
import com.gartetia.gp.util.StringTools;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ReceivePub
{
	private static final Logger logger = Logger.getLogger(ReceivePub.class);

	private DataSource ds = null;

	public ReceivePub(DataSource ds)
	{
		this.ds = ds;
	}

	/**
	 * Sets IS_PROCESS to 'Y' for one import record; a null id is ignored, and any update count
	 * other than exactly one (no row, or duplicate ids) throws so the caller can stop and retry.
	 */
	protected void updateImpRecord(String shba_record_id) throws BusinessException
	{
		if (shba_record_id == null)
		{
			return;
		}
		String sql_updateImpRecord = "UPDATE SHBA_IMP_RECORD R" + " SET R.IS_PROCESS = 'Y'" + " WHERE R.IMP_RECORD_ID = ?";
		logger.debug(new StringBuffer().append("UPDATE SHBA_IMP_RECORD： ").append(sql_updateImpRecord).toString());
		if (DBHelper.executeUpdate(this.ds, sql_updateImpRecord, new String[] { shba_record_id }) != 1)
		{
			throw new BusinessException("数据已更改，请再次执行！");
		}
	}

	/**
	 * Sets the voucher to DEAL_STATE '4' and stores op_date as both clear date and bank date, so
	 * op_date must be in yyyymmdd form. If no row matches vou_no it throws; more than one row is
	 * accepted.
	 */
	protected void processConfirmVoucher(String shba_dest_state, String vou_no, String op_date) throws BusinessException
	{

		// 更新清备用金凭证表CP_VOUCHER的状态
		String sql_updateVoucherState = "UPDATE CP_VOUCHER SET DEAL_STATE = '4'," + "CLEAR_DATE = TO_date(?,'yyyymmdd'), BANK_DATE = TO_date(?,'yyyymmdd') ," +
				" SHBA_DEAL_STATE =? " + "WHERE VOU_NO = ?";
		logger.debug(new StringBuffer().append("更新清备用金凭证的sql语句为：").append(sql_updateVoucherState).toString());
		// Parameter order follows the placeholders: the date twice (clear date, bank date), then
		// the target state, then the voucher number.
		if (DBHelper.executeUpdate(this.ds, sql_updateVoucherState, new String[] { op_date, op_date, shba_dest_state, vou_no }) < 1)
		{
			throw new BusinessException("数据以更改，请再次执行！");
		}
	}

	/**
	 * 查找未生成日报数据的凭证
	 * 
	 * @param payVoucherData
	 * @return
	 */
	private Delta getReturnVouno(TableData payVoucherData)
	{
		Delta vouData = null;
		String vou_no = payVoucherData.getFieldValue("VOU_NO");
		String clear_num = payVoucherData.getFieldValue("CLEAR_NUM");

		StringBuffer buf_sql = new StringBuffer();
		ArrayList paramList = new ArrayList();
		paramList.add(vou_no);
		buf_sql.append("SELECT DISTINCT VOU_NO FROM CP_VOUCHER WHERE CP_VOUCHER_ID IN (");
		buf_sql.append(" SELECT MASTER_VOUCHER_ID AS CP_VOUCHER_ID");
		buf_sql.append(" FROM CP_PREPAREMONEY_CLEAR WHERE CP_VOUCHER_ID");
		buf_sql.append(" IN (SELECT CP_VOUCHER_ID FROM CP_VOUCHER ");
		buf_sql.append(" WHERE VOU_NO =?)");
		buf_sql.append(" AND TARGET_VOUCHER_ID IS NOT NULL");
		buf_sql.append(" AND SHBA_EXPORT_NUM > 0 AND SHBA_STATUS_CODE IS NULL");
		// An empty or null CLEAR_NUM drops the clear-number filter rather than matching an empty
		// value; the same test is repeated for the second half of the UNION.
		if (clear_num != null && !clear_num.equalsIgnoreCase(""))
		{
			buf_sql.append(" AND CLEAR_NUM = ?");
			// paramList must stay in placeholder order: vou_no, optional clear_num, vou_no,
			// optional clear_num; adding a condition means inserting its value at the matching
			// position.
			paramList.add(clear_num);
		}
		// The first branch returns the master vouchers of the matching clearing rows, the second
		// their target vouchers; both keep only vouchers whose PAY_DAY_BILL_ID is still null, and
		// UNION removes numbers found by both.
		buf_sql.append(" )AND PAY_DAY_BILL_ID IS NULL UNION");
		buf_sql.append(" SELECT VOU_NO FROM CP_VOUCHER WHERE CP_VOUCHER_ID IN (");
		buf_sql.append(" SELECT DISTINCT TARGET_VOUCHER_ID AS CP_VOUCHER_ID");
		buf_sql.append(" FROM CP_PREPAREMONEY_CLEAR WHERE CP_VOUCHER_ID");
		buf_sql.append(" IN (SELECT CP_VOUCHER_ID FROM CP_VOUCHER ");
		buf_sql.append(" WHERE VOU_NO =?)");
		paramList.add(vou_no);
		buf_sql.append(" AND TARGET_VOUCHER_ID IS NOT NULL");
		buf_sql.append(" AND SHBA_EXPORT_NUM > 0 AND SHBA_STATUS_CODE IS NULL");
		if (clear_num != null && !clear_num.equalsIgnoreCase(""))
		{
			buf_sql.append(" AND CLEAR_NUM = ?");
			paramList.add(clear_num);
		}
		buf_sql.append(" ) AND PAY_DAY_BILL_ID IS NULL");

		logger.debug(
				new StringBuffer().append("查询没有生成日报数据的sql语句：").append(buf_sql.toString()).toString());
		vouData = DBHelper.queryToDelta(buf_sql.toString(), paramList.toArray());
		return vouData;
	}

	/**
	 * 查找相应的未生成日表的凭证号
	 * 
	 * @param payVoucherDelta
	 * @return
	 * @throws BusinessException
	 */
	protected List getDiffVousToList(Delta payVoucherDelta) throws BusinessException
	{
		// Collects voucher numbers across all input rows in first-seen order; contains() drops a
		// number already added by an earlier row, so each appears once.
		List vouList = new ArrayList();
		if (!payVoucherDelta.isEmpty())
		{
			for (Iterator iter_payVoucherDelta = payVoucherDelta.iterator(); iter_payVoucherDelta.hasNext();)
			{
				TableData payVoucherData = (TableData) iter_payVoucherDelta.next();
				Delta returnVouno = this.getReturnVouno(payVoucherData);
				if (!returnVouno.isEmpty())
				{
					for (Iterator iter_returnVouno = returnVouno.iterator(); iter_returnVouno.hasNext();)
					{
						TableData returnVouData = (TableData) iter_returnVouno.next();
						String vouno = returnVouData.getFieldValue("VOU_NO");
						if (!vouList.contains(vouno))
						{
							vouList.add(vouno);
						}
					}
				}
			}
		}
		return vouList;
	}

	/**
	 * 更新清算记录
	 * 
	 * @param vouno
	 * @throws BusinessException
	 */
	protected void updatePrepareMoneyClear(String vouno) throws BusinessException
	{
		StringBuffer buf_sql = new StringBuffer();
		// Only rows whose SHBA_STATUS_CODE is still null are set to '1', so repeating the call for
		// the same voucher changes nothing further; the update count is not checked.
		buf_sql.append("UPDATE CP_PREPAREMONEY_CLEAR SET SHBA_STATUS_CODE ='1' ");
		buf_sql.append(" WHERE CP_VOUCHER_ID IN ( ");
		buf_sql.append(" SELECT CP_VOUCHER_ID FROM CP_VOUCHER WHERE VOU_NO = ?)");
		buf_sql.append(" AND SHBA_STATUS_CODE IS NULL");
		logger.debug(new StringBuffer().append("更新清算记录的sql语句为：").append(buf_sql.toString()).toString());
		DBHelper.executeUpdate(this.ds, buf_sql.toString(), new String[] { vouno });
	}

	/**
	 * 将字符串内的换行符替换为 \n
	 * 
	 * @param mt_text
	 * @return
	 */
	protected String replaceChar(String mt_text)
	{
		// Order matters: the three-character "\r\r\n" is handled before its two-character parts,
		// and a lone "\r" last, e.g. "a\r\nb\rc" becomes "a\nb" after the second step and
		// "a\nb\nc" after the last; the "\n\n" step also folds blank lines, so "a\r\n\r\nb" ends
		// as "a\nb".
		mt_text = StringTools.replaceAll(mt_text, "\r\r\n", "\n");
		mt_text = StringTools.replaceAll(mt_text, "\r\n", "\n");
		mt_text = StringTools.replaceAll(mt_text, "\r\r", "\n");
		mt_text = StringTools.replaceAll(mt_text, "\n\r", "\n");
		mt_text = StringTools.replaceAll(mt_text, "\n\n", "\n");
		mt_text = StringTools.replaceAll(mt_text, "\r", "\n");
		return mt_text;
	}

	/**
	 * 读取并检查每个报文文件是否合法
	 * 
	 * @param imp_record_id
	 * @return
	 * @throws BusinessException
	 */
	protected Map getEachFileDetail(String imp_record_id) throws BusinessException
	{
		// A null or blank id returns null instead of throwing, so callers must check for null as
		// well as catch BusinessException.
		if (imp_record_id == null || imp_record_id.trim().equals(""))
		{
			return null;
		}

		Connection conn = null;
		PreparedStatement stmt_select = null;
		ResultSet rs = null;
		InputStream is = null;
		String file_name = null;
		Map mapDetail = null;
		try
		{
			conn = this.ds.getConnection();
			StringBuffer buf_sql = new StringBuffer();
			buf_sql.append("SELECT R.IMP_RECORD_ID,F.FULL_NAME,F.FILE_CONTENT,R.IMP_TYPE");
			buf_sql.append(" FROM SHBA_IMP_RECORD R,AS_FILE F");
			buf_sql.append(" WHERE R.IMPFILE_BLOBID = F.FILE_ID AND R.IMP_RECORD_ID = ?");

			stmt_select = conn.prepareStatement(buf_sql.toString());
			stmt_select.setString(1, imp_record_id);
			rs = stmt_select.executeQuery();
			// Only the first row of the join is read; a record with no joined AS_FILE row lands in
			// the else branch and throws.
			if (rs.next())
			{
				imp_record_id = rs.getString("IMP_RECORD_ID");
				file_name = rs.getString("FULL_NAME");
				String imp_type = rs.getString("IMP_TYPE");

				Blob blob = rs.getBlob("FILE_CONTENT");
				is = blob.getBinaryStream();
				// An empty blob is rejected before reading, so a zero-length buffer is never
				// built.
				if (is == null || blob.length() == 0)
				{
					String empty_exception = new StringBuffer().append("文件 ").append(file_name).append(
							" 的内容为空！").toString();
					logger.error(empty_exception);
					throw new BusinessException(empty_exception);
				}
				// The buffer is sized from the blob length and filled by repeated read calls; a
				// negative count means the stream ended before the buffer was full and is reported
				// as a read failure.
				byte[] content = new byte[(int) blob.length()];
				int len = 0;
				for (int off = 0; off < content.length && len >= 0; off += len)
				{
					len = is.read(content, off, content.length - off);
				}
				is.close();
				if (len < 0)
				{
					String read_exception = new StringBuffer().append("读取文件 ").append(file_name).append(
							" 的内容失败！").toString();
					logger.error(read_exception);
					throw new BusinessException(read_exception);
				}
				// The bytes are decoded with the platform default charset.
				String file_content = new String(content);

				// Keys IMP_RECORD_ID, FILE_NAME, FILE_CONTENT and IMP_TYPE are what callers read
				// back from the map.
				mapDetail = new HashMap();
				mapDetail.put("IMP_RECORD_ID", imp_record_id);
				mapDetail.put("FILE_NAME", file_name);
				mapDetail.put("FILE_CONTENT", file_content);
				mapDetail.put("IMP_TYPE", imp_type);
			}
			else
			{
				String sql_exception = new StringBuffer().append("没有在表 AS_FILE 中检索到文件 ").append(file_name)
						.append(" ！").toString();
				logger.error(sql_exception);
				throw new BusinessException(sql_exception);
			}
		}
		catch (SQLException ex)
		{
			String sql_exception = new StringBuffer().append("在表 AS_FILE 中检索导入记录ID为 ").append(imp_record_id)
					.append(" 的文件内容失败！ 原因：").append(ex.getMessage()).toString();
			logger.error(sql_exception);
			throw new BusinessException(sql_exception);
		}
		catch (IOException ex)
		{
			String io_exception = new StringBuffer().append("读取文件名为 ").append(file_name).append(" 的文件内容失败！ 原因：")
					.append(ex.getMessage()).toString();
			logger.error(io_exception);
			throw new BusinessException(io_exception);
		}
		finally
		{
			// Runs on every exit path; the stream may already be closed by the normal path, and an
			// IOException while closing here is rethrown unchecked.
			DBHelper.closeConnection(conn, stmt_select, rs);
			try
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (IOException ex)
			{
				logger.error(ex);
				throw new RuntimeException(ex);
			}
		}
		return mapDetail;
	}

	/**
	 * 查询支付凭证
	 * 
	 * @param vouno
	 * @return
	 */
	public TableData getVoucherData(String vouno)
	{
		StringBuffer buf_voucher_sql = new StringBuffer();
		buf_voucher_sql
				.append(" SELECT DP_BALANCE_ID,CUR_MONEY,OPERATION_TYPE_CODE,CO_CODE,PROC_DATE,ND FROM CP_VOUCHER " +
						" WHERE VOU_NO = ?");
		// Only the first row is used if several vouchers share the number; with no match an empty
		// TableData is returned instead of null.
		Delta ret_voucher = DBHelper.queryToDelta(buf_voucher_sql.toString(), new String[] { vouno });
		TableData ret_voucherData = new TableData();
		if (!ret_voucher.isEmpty())
		{
			Iterator iter_vou = ret_voucher.iterator();
			if (iter_vou.hasNext())
			{
				ret_voucherData = (TableData) iter_vou.next();
			}
		}
		return ret_voucherData;
	}

	/**
	 * 更新用款计划余额
	 * 
	 * @param vouData
	 */
	public void processProxyDpBalance(TableData vouData) throws BusinessException
	{
		// RET_MONEY is not selected by getVoucherData, so the caller must set it on vouData
		// itself.
		String dp_balance_id = vouData.getFieldValue("DP_BALANCE_ID");
		String cur_money = vouData.getFieldValue("CUR_MONEY");
		String ret_money = vouData.getFieldValue("RET_MONEY");

		StringBuffer buf_bl = new StringBuffer();
		// New CP_MONEY is CP_MONEY minus CUR_MONEY plus RET_MONEY, e.g. 500 - 100 + 30 = 430; the
		// update count is not checked.
		buf_bl.append(" UPDATE DP_BALANCE SET CP_MONEY = CP_MONEY-");
		buf_bl.append("?").append("+").append("?");
		buf_bl.append(" WHERE DP_BALANCE_ID = ?");
		logger.debug(
				new StringBuffer().append("更新用款计划余额的sql语句：").append(buf_bl.toString()).toString());
		DBHelper.executeUpdate(this.ds, buf_bl.toString(), new String[] { cur_money, ret_money, dp_balance_id });
	}

	/**
	 * 更新支付凭证中的cur_money
	 * 
	 * @param cur_money
	 * @param vouno
	 */
	public void updateCpvoucherCurMoney(String cur_money, String vouno)
	{
		StringBuffer buf_sql = new StringBuffer();
		buf_sql.append(" UPDATE CP_VOUCHER SET CUR_MONEY = ?");
		buf_sql.append(" WHERE VOU_NO = ?");
		logger.debug(new StringBuffer().append("更新支付凭证中的CUR_MONEY的sql语句为：")
				.append(buf_sql.toString()).toString());
		// Updates every voucher row with this number and ignores the count, so no match passes
		// silently.
		DBHelper.executeUpdate(this.ds, buf_sql.toString(), new String[] { cur_money, vouno });
	}

	/**
	 * 找出凭证状态
	 * 
	 * @param vouno
	 * @return
	 */
	public String getDealState(String vouno)
	{
		String buf_voucher_sql = " SELECT DEAL_STATE FROM CP_VOUCHER WHERE VOU_NO = ?";
		// Returns the DEAL_STATE column as a String, cast from whatever queryOneValue yields.
		return (String) DBHelper.queryOneValue(this.ds, buf_voucher_sql, new String[] { vouno });
	}

	/**
	 * 处理线上收付款交易
	 * 
	 * @param shbaBackVou_no
	 * @param vouno
	 * @return
	 * @throws BusinessException
	 */
	public String processRecePayVoucher(String shbaBackVou_no, String vouno) throws BusinessException
	{
		// The reversal is inserted first because processDpBalance reads the new voucher's
		// CUR_MONEY; with an original CUR_MONEY of 100 the copy holds -100, so a plan balance with
		// CP_MONEY 500 becomes 400.
		TableData vouData = this.insertCpVoucher(vouno);
		String backvou_no = vouData.getFieldValue("VOU_NO");

		// 更新用款计划余额表
		this.processDpBalance(backvou_no);

		return backvou_no;
	}

	/**
	 * 生成收付款返回的凭证
	 * 
	 * @param vouno
	 * @return
	 */
	public TableData insertCpVoucher(String vouno)
	{
		// 按凭证区分主键
		TableData tbd_out = new TableData();

		// CO_CODE, PROC_DATE and ND of the source voucher are passed to NumTool when drawing the
		// new id, group id and voucher number.
		TableData ret_voucherData = this.getVoucherData(vouno);
		String co_code = ret_voucherData.getFieldValue("CO_CODE");
		String proc_date = ret_voucherData.getFieldValue("PROC_DATE");
		String nd = ret_voucherData.getFieldValue("ND");

		TableData tbd_no = new TableData();
		tbd_no.setField("CO_CODE", co_code);
		tbd_no.setField("PROC_DATE", proc_date);
		tbd_no.setField("ND", nd);

		// id
		NumTool nt = new NumTool();
		String vou_id = nt.getNo("CP_AV", "CP_VOUCHER_ID", tbd_no);
		String groupid = nt.getNo("CP_AV", "INPUT_GROUP_ID", tbd_no);
		String vou_no = nt.getNo("CP_AV", "VOU_NO", tbd_no);
		// 返回凭证
		StringBuffer buf_sql_vou_backInsert = new StringBuffer();

		buf_sql_vou_backInsert
				.append("INSERT INTO CP_VOUCHER (CP_VOUCHER_ID,INPUT_GROUP_ID,BI_BALANCE_ID,DP_BALANCE_ID,PAY_CLEAR_BILL_ID,");
		buf_sql_vou_backInsert.append("PAY_ACC_BILL_ID,PAY_BAL_BILL_ID,PAY_DAY_BILL_ID,PAY_TRANSFER_VOU_ID,CA_VOUCHER_ID,IS_SUM_CP_VOUCHER,");
		buf_sql_vou_backInsert.append("SUM_CP_VOUCHER_ID,GB_PACT_CODE,VOU_TYPE,CMN_PACT_CODE,BI_TARGET_CODE,CREATE_TYPE,CONTROL_TYPE,");
		buf_sql_vou_backInsert.append("DEC_TYPE,CP_ADJUST_CODE,ADJUST_VOUCHER_ID,ND,PROC_DATE,VOU_NO,DEAL_STATE,BANK_AUDITOR_ID,");
		buf_sql_vou_backInsert.append("BANK_DATE,CLEAR_AUDITOR_ID,CLEAR_DATE,INPUTOR_ID,CDATE,PRINT_TIMES,CHECK_NO,OPERATION_TYPE_CODE,");
		buf_sql_vou_backInsert.append("BAL_MODE_CODE,ORG_CODE,CO_CODE,B_ACC_ID,B_ACC_CODE,OUTLAY_CODE,PROJECT_TYPE_CODE,PROJECT_CODE,");
		buf_sql_vou_backInsert.append("FUND_CODE,ORIGIN_CODE,PAYTYPE_CODE,PAYOUT_CODE,MANAGE_CODE,INCEPTDOC_CODE,SENDDOC_TYPE_CODE,");
		buf_sql_vou_backInsert.append("SENDDOC_CODE,REMARK,ORG_MONEY,CUR_MONEY,DP_CD_USE_MONEY,PAY_CODE,PAY_ACCCODE,PAY_ACCNAME,");
		buf_sql_vou_backInsert.append("PAY_BANKNODECODE,PAY_BANKNO,PAY_BANKNODENAME,PAY_BANKACCCODE,RECE_CODE,RECE_ACCCODE,RECE_ACCNAME,");
		buf_sql_vou_backInsert.append("RECE_BANKNODECODE,RECE_BANKNO,RECE_BANKNODENAME,RECE_BANKACCCODE,PROCESS_INST_ID,AUDITOR_ID,A_DATE,");
		buf_sql_vou_backInsert.append("A_OPINION,A_STATUS_CODE,AN_STATUS,WF_CONTENT_BRIEF,IS_VALID,CANCELER_ID,CANCEL_DATE,");
		buf_sql_vou_backInsert.append("CANCEL_OPINION,FILENAME,FILENAME_BLOBID,D_ATTR1,D_ATTR2,D_ATTR3,D_ATTR4,D_ATTR5,CO_VOU_NO,");
		buf_sql_vou_backInsert.append("CO_VOU_INPUTOR_ID,CO_VOU_DATE,CP_VOU_NO,CP_VOU_INPUTOR_ID,CP_VOU_DATE,GL_VOU_NO,GL_VOU_INPUTOR_ID,");
		buf_sql_vou_backInsert.append("ADJUST_VOU_NO,GL_VOU_DATE,STAMP,EXPR9_NUM,QP_MONEY,CLEAR_MONEY,SHBA_DEAL_STATE,IS_SHBA_EXPORT) (");

		// The value list is matched to the column list by position, so a column added or removed
		// in one list must change at the same position in the other.
		buf_sql_vou_backInsert.append("SELECT '").append(vou_id).append("',");
		buf_sql_vou_backInsert.append("'").append(groupid).append("',");
		// The five bill and transfer ids (PAY_CLEAR_BILL_ID to PAY_TRANSFER_VOU_ID) are written as
		// empty strings so the copy starts unlinked to any bill.
		buf_sql_vou_backInsert.append("BI_BALANCE_ID,DP_BALANCE_ID,'','',");
		buf_sql_vou_backInsert.append("'','','',CA_VOUCHER_ID,IS_SUM_CP_VOUCHER,SUM_CP_VOUCHER_ID,");
		buf_sql_vou_backInsert.append("GB_PACT_CODE,VOU_TYPE,CMN_PACT_CODE,BI_TARGET_CODE,CREATE_TYPE,CONTROL_TYPE,DEC_TYPE,");
		// CP_ADJUST_CODE is set to '202', ADJUST_VOUCHER_ID to the source CP_VOUCHER_ID, and
		// VOU_NO to the newly drawn number.
		buf_sql_vou_backInsert.append("'202',CP_VOUCHER_ID,ND,PROC_DATE,'").append(vou_no).append("',");
		buf_sql_vou_backInsert.append("DEAL_STATE,BANK_AUDITOR_ID,BANK_DATE,CLEAR_AUDITOR_ID,");
		buf_sql_vou_backInsert.append("CLEAR_DATE,INPUTOR_ID,CDATE,PRINT_TIMES,CHECK_NO,OPERATION_TYPE_CODE,BAL_MODE_CODE,ORG_CODE,");
		buf_sql_vou_backInsert.append("CO_CODE,B_ACC_ID,B_ACC_CODE,OUTLAY_CODE,PROJECT_TYPE_CODE,PROJECT_CODE,FUND_CODE,ORIGIN_CODE,");
		buf_sql_vou_backInsert.append("PAYTYPE_CODE,PAYOUT_CODE,MANAGE_CODE,INCEPTDOC_CODE,SENDDOC_TYPE_CODE,SENDDOC_CODE,REMARK,");
		// ORG_MONEY and CUR_MONEY are negated, which makes the copy offset the source amounts.
		buf_sql_vou_backInsert.append("-ORG_MONEY,-CUR_MONEY,DP_CD_USE_MONEY,PAY_CODE,PAY_ACCCODE,PAY_ACCNAME,PAY_BANKNODECODE,PAY_BANKNO,");
		buf_sql_vou_backInsert.append("   PAY_BANKNODENAME,   PAY_BANKACCCODE,");
		buf_sql_vou_backInsert.append("RECE_CODE,   RECE_ACCCODE,   RECE_ACCNAME,   RECE_BANKNODECODE,");
		buf_sql_vou_backInsert.append("RECE_BANKNO,RECE_BANKNODENAME,RECE_BANKACCCODE,PROCESS_INST_ID,AUDITOR_ID,A_DATE,A_OPINION,");
		buf_sql_vou_backInsert.append("A_STATUS_CODE,AN_STATUS,WF_CONTENT_BRIEF,IS_VALID,CANCELER_ID,CANCEL_DATE,CANCEL_OPINION,");
		// The eight CO_, CP_ and GL_ voucher number, inputor and date columns are blanked; the
		// source VOU_NO goes into ADJUST_VOU_NO, then GL_VOU_DATE is blanked.
		buf_sql_vou_backInsert.append("FILENAME,FILENAME_BLOBID,D_ATTR1,D_ATTR2,D_ATTR3,D_ATTR4,D_ATTR5,'','',");
		buf_sql_vou_backInsert.append("'','','','','','',VOU_NO,");
		buf_sql_vou_backInsert.append("'',STAMP,EXPR9_NUM,QP_MONEY,CLEAR_MONEY,SHBA_DEAL_STATE,IS_SHBA_EXPORT FROM CP_VOUCHER ");
		buf_sql_vou_backInsert.append(" WHERE VOU_NO = ?)");
		logger.debug(new StringBuffer().append("插入cp_voucher表的sql语句为：").append(buf_sql_vou_backInsert.toString())
				.toString());
		DBHelper.executeUpdate(this.ds, buf_sql_vou_backInsert.toString(), new String[] { vouno });

		// 返回tbd
		tbd_out.setField("CP_VOUCHER_ID", vou_id);
		tbd_out.setField("VOU_NO", vou_no);
		return tbd_out;
	}

	/**
	 * 更新用款计划余额
	 * 
	 * @param vouno
	 */
	private void processDpBalance(String vouno)
	{
		StringBuffer buf_sql_bal_backUpdate = new StringBuffer();
		// Adds the voucher's CUR_MONEY to CP_MONEY of its own plan balance; both subqueries are
		// scalar, so the voucher number must match exactly one row, and with no match the WHERE
		// finds no balance to change.
		buf_sql_bal_backUpdate.append(" UPDATE DP_BALANCE SET CP_MONEY=CP_MONEY+");
		buf_sql_bal_backUpdate.append(" (SELECT CUR_MONEY FROM CP_VOUCHER WHERE VOU_NO = ?)");
		buf_sql_bal_backUpdate.append(" WHERE DP_BALANCE_ID=(SELECT DP_BALANCE_ID FROM ");
		buf_sql_bal_backUpdate.append(" CP_VOUCHER WHERE VOU_NO=?");
		buf_sql_bal_backUpdate.append(")");
		DBHelper.executeUpdate(this.ds, buf_sql_bal_backUpdate.toString(), new String[] { vouno, vouno });
	}

	/**
	 * 从文件名中得到清算日期
	 * 
	 * @param fileName
	 * @return
	 */
	public String getCleardateFromFilename(String fileName) throws BusinessException
	{
		// The date is the fourth part when the name has exactly five underscore-separated parts,
		// otherwise the fifth: "A_B_C_D_E" gives "D", "A_B_C_D_E_F" gives "E".
		String[] tmp = fileName.split("_");
		String cleardate = null;
		try
		{
			if (tmp.length == 5)
			{
				cleardate = tmp[3];
			}
			else
			{
				cleardate = tmp[4];
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new BusinessException("文件名格式不正确，无法处理!");
		}

		return cleardate;
	}

}
