/*
 * Applies the per-voucher results of an imported file to the voucher table and related balance
 * rows. processVouTypeFile stores the data source and a ReceivePub helper in fields, resets the
 * returned and not-returned lists, and reads the clearing date from the file name. For each line
 * after the first, it parses voucher number, amount and state, sorts the voucher into a list and
 * runs the updates for that state. After the loop it marks the import record processed and calls
 * GenPayDayBill once for each non-empty list. The private helpers rely on ds and recepub set at
 * the start of that call; setIsValidFlag takes its own DataSource.
 */
package com.gartetia.gk.sh.imp;

import com.gartetia.gk.sh.business.GenPayDayBill;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 待清偿票据的状态变更业务逻辑
 */
public class ReceiveVouInfo {

	private static final Logger logger = Logger
			.getLogger(ReceiveVouInfo.class);

	/**
	 * Read once at construction and later passed to String.split as a regular expression, so a
	 * later option change does not reach an existing instance.
	 */
	private String impSeparator = null; // importfile's separator
	private DataSource ds = null;

	/**
	 * Both lists are filled during the line loop and handed to GenPayDayBill after it; returnVous
	 * can also receive voucher numbers created by processRecePayVoucher.
	 */
	private List noReturnVous = null; // 未退票单据集合
	private List returnVous = null; // 退票单据集合

	private ReceivePub recepub = null; // 接收金票公共函数类

	public ReceiveVouInfo() {
		impSeparator = GeneralFunc.getOption("OPT_SHBA_IMP_SEPERATOR", "*");
	}

	/**
	 * 根据导入文件中的票据状态分类处理
	 * 
	 * @param fileContentArray
	 * @param fileName
	 * @param impRecord
	 * @param userId
	 * @param refds
	 * @throws BusinessException
	 */
	public void processVouTypeFile(String[] fileContentArray, String fileName,
			String impRecord, String userId, DataSource refds)
			throws BusinessException {
		// ds, recepub and both lists are replaced on every call, so nothing carries over from an
		// earlier file.
		this.ds = refds;
		recepub = new ReceivePub(ds);

		noReturnVous = new ArrayList();
		returnVous = new ArrayList();

		// The value is later bound into TO_date(?,'yyyymmdd'), so it has to be an eight-digit date
		// string.
		String clearDate = recepub.getCleardateFromFilename(fileName);
		
		// Starts at 1, so the first line is never parsed as a record. A null fileContentArray,
		// which comes from a blank file, has no records.
		for (int i = 1; fileContentArray != null && i < fileContentArray.length; i++) {
			TableData tableInfo = parseEachRecord(fileName, i,
					fileContentArray[i]);// 清偿代收信息
			if (tableInfo == null)
				continue; // 空行不处理
			tableInfo.setField("CLEAR_DATE", clearDate);// 清算日期
			tableInfo.setField("USER_ID", userId);
			// getDiffVousToList lists only states 0 and 6 as not returned and state 5 as returned;
			// other states reach GenPayDayBill only through numbers that processDiffReVouType
			// adds.
			getDiffVousToList(tableInfo);
			processDiffReVouType(tableInfo);
		}

		// The record is marked only after every line has gone through; an exception in the loop
		// ends the call before this update.
		updateImpRecord(impRecord);

		GenPayDayBill genpay = new GenPayDayBill();
		if (noReturnVous.size() > 0)
			genpay.execute(noReturnVous, userId, clearDate, fileName);
		if (returnVous.size() > 0)
			genpay.execute(returnVous, userId, clearDate, fileName);
	}

	/**
	 * 将退票与未退票的单据进行分类
	 * 
	 * @param tableInfo
	 */
	private void getDiffVousToList(TableData tableInfo) {
		// Both values are trimmed before comparison; any state other than 0, 5 or 6 is left out of
		// both lists.
		String VoucherNo = tableInfo.getFieldValue("VOU_NO").trim();
		String dealState = tableInfo.getFieldValue("SHBA_DEAL_STATE").trim();

		if (dealState.equalsIgnoreCase("0") || dealState.equalsIgnoreCase("6"))
			noReturnVous.add(VoucherNo);
		else if (dealState.equalsIgnoreCase("5"))
			returnVous.add(VoucherNo);
	}

	/**
	 * 处理收券文件导入后各票据状态的返写
	 * 
	 * @param tableInfo
	 */
	private void processDiffReVouType(TableData tableInfo)
			throws BusinessException {
		// By state: 0 and 5 confirm the voucher and adjust the balance through dealWithBill; 1 to
		// 3 act on the voucher's current status; 6 confirms and returns money through
		// processProxyMoney; 4 updates the voucher together with its original; 7 sets deal_state 2
		// and lowers cp_money. Any other state changes nothing.
		String VoucherNo = tableInfo.getFieldValue("VOU_NO").trim();
		String dealState = tableInfo.getFieldValue("SHBA_DEAL_STATE").trim();
		String money = tableInfo.getFieldValue("RET_MONEY").trim();// 托收金额
		String clearDate = tableInfo.getFieldValue("CLEAR_DATE").trim();// 清算日期

		if (dealState.equalsIgnoreCase("0") || dealState.equalsIgnoreCase("5")) {
			processConfirmVoucher(dealState, VoucherNo, clearDate);
			dealWithBill(VoucherNo, money);
		} else if (dealState.equalsIgnoreCase("1")
				|| dealState.equalsIgnoreCase("2")
				|| dealState.equalsIgnoreCase("3")) {
			// Status must be non-null, since equals is called on it; statuses other than 1 and 4
			// lead to no change.
			String status = recepub.getDealState(VoucherNo);

			// 如果是废弃票状态，则把托收状态修改成已回填状态，并把金额交给代理点的余额
			if (!status.equals("")) { // 不存在的票据号码则不处理
				if (status.equals("1")) {// 票据状态为废票
					processInvalidVoucher(dealState, VoucherNo, money);
				}

				if (status.equals("4")) { // 代收款清算
					String reVouNo = recepub
							.processRecePayVoucher(dealState, VoucherNo);
					returnVous.add(reVouNo); // 将生成的代付款凭证号加入退票集合
				}
			}

		} else if (dealState.equalsIgnoreCase("6")) {
			processConfirmVoucher(dealState, VoucherNo, clearDate);
			processProxyMoney(VoucherNo, money);
		} else if (dealState.equalsIgnoreCase("4")) {
			// 获取原票票据号
			String oldVou = getOriginVouno(VoucherNo);
			// 本票与原票一并更新
			List vous = new ArrayList();
			vous.add(VoucherNo);
			vous.add(oldVou);
			// Both updates pass state 4, so updateVoucher takes its else branch and sets
			// deal_state 3 on each.
			for (int i = 0; i < vous.size(); i++) {
				String vou = (String) vous.get(i);
				updateVoucher(dealState, vou, clearDate);
			}
		} else if (dealState.equalsIgnoreCase("7")) {
			updateVoucher(dealState, VoucherNo, clearDate);
			processDpBalance(VoucherNo, money);
		}
	}

	/**
	 * 获取原票票据号
	 * 
	 * @param voudoc_no
	 * @return String
	 */
	private String getOriginVouno(String voudoc_no) {
		StringBuffer querysql = new StringBuffer();
		querysql.append(" SELECT VOU_NO FROM CP_VOUCHER ");
		querysql.append("WHERE ADJUST_VOU_NO = ? ");

		logger.debug("根据文件中解析出的凭证号查询注销单据的凭证号语句:"
				+ querysql.toString());

		return (String) DBHelper.queryOneValue(ds, querysql.toString(),
				new String[] { voudoc_no });
	}

	/**
	 * 确认票据清偿
	 * 
	 * @param dealState
	 *            处理状态
	 * @param VoucherNo
	 *            凭证号
	 * @param clearDate
	 *            清算日期
	 */
	private void processConfirmVoucher(String dealState, String VoucherNo,
			String clearDate) throws BusinessException {
		// The clearing date is written to both CLEAR_DATE and BANK_DATE; exactly one row must
		// change, or the call throws.
		String sql = "UPDATE CP_VOUCHER SET DEAL_STATE = '4',"
				+ "CLEAR_DATE = TO_date(?,'yyyymmdd'),"
				+ " BANK_DATE = TO_date(?,'yyyymmdd'),"
				+ " shba_deal_state =? " + "where vou_no = ?";

		int result = DBHelper.executeUpdate(ds, sql, new String[] {
				clearDate, clearDate, dealState, VoucherNo });
		if (result != 1)
			throw new BusinessException("数据库已更改，请再次执行！");
	}

	/**
	 * 把金额退还给代理点
	 * 
	 * @param VoucherNo
	 *            凭证号
	 * @param money
	 *            金额
	 * @throws BusinessException
	 */
	private void processProxyMoney(String VoucherNo, String money)
			throws BusinessException {
		// The voucher's row, with RET_MONEY replaced by the file amount, goes to
		// processProxyDpBalance, and the voucher's current amount is updated afterwards.
		TableData data = recepub.getVoucherData(VoucherNo);
		data.setField("RET_MONEY", money);
		recepub.processProxyDpBalance(data);

		recepub.updateCpvoucherCurMoney(money, VoucherNo);
	}

	/**
	 * 标记废票
	 */
	private void processInvalidVoucher(String shbaDealState, String VoucherNo,
			String money) throws BusinessException {
        // deal_state 2 and is_valid 0 mark the voucher void while the file's state is kept; the
        // balance is released only after exactly one row was updated.
        String sql = "update cp_voucher "
                + "set deal_state = '2', is_valid='0', shba_deal_state =? "
                + "where vou_no = ?";

		int result = DBHelper.executeUpdate(ds, sql, new String[] {
				shbaDealState, VoucherNo });
		if (result != 1)
			throw new BusinessException("数据库已更改，请再次执行！");
		
		processDpBalance(VoucherNo, money);
	}

	/**
	 * 底帐可用资金加回
	 * 
	 * @param VoucherNo
	 * @param money
	 */
	private void processDpBalance(String VoucherNo, String money) {
		// Lowers cp_money on the balance row the voucher points to through dp_balance_id. The
		// update count is not checked, so a voucher with no balance row changes nothing and raises
		// no error.
		StringBuffer sbf = new StringBuffer();
		sbf.append("update dp_balance set cp_money=cp_money-?");
		sbf.append(" where dp_balance_id=(select dp_balance_id from ");
		sbf.append(" cp_voucher where vou_no=?");
		sbf.append(")");

		DBHelper.executeUpdate(ds, sbf.toString(), new String[] { money, VoucherNo });
	}

	/**
	 * 更新导入文件记录的IS_PROCESS字段
	 * 
	 * @param impRecord
	 * @throws BusinessException
	 */
	private void updateImpRecord(String impRecord) throws BusinessException {
		// A null id is skipped; anything other than exactly one updated row throws.
		if (impRecord == null)
			return;
		String sql_u = "update shba_imp_record r set r.is_process = 'Y' where r.imp_record_id = ?";
		int result = DBHelper.executeUpdate(ds, sql_u, new String[] { impRecord });

		if (result != 1) {
			throw new BusinessException("数据库已更改，请再次执行！");
		}
	}

	/**
	 * <p>
	 * 分割导入文件中的每一条票据信息
	 * </p>
	 * 
	 * @param fileName
	 *            文件名
	 * @param lineNum
	 *            文件行号
	 * @param lineContent
	 *            每一行票据信息具体内容
	 * @return TableData
	 */
	private TableData parseEachRecord(String fileName, int lineNum,
			String lineContent) throws BusinessException {

		// Blank lines give null. At least 18 fields are needed: index 2 voucher number, 9 amount,
		// 17 state. lineNum is the array index, so the file's second line reports as 1.
		if (lineContent == null || lineContent.trim().equals(""))
			return null;

		TableData table = new TableData();
		String[] eachRecordArray = lineContent.split(impSeparator);
		if (eachRecordArray.length > 17) {

			table.setField("VOU_NO", eachRecordArray[2]);
			table.setField("RET_MONEY", eachRecordArray[9]);
			table.setField("SHBA_DEAL_STATE", eachRecordArray[17]);

		} else {
			String strBuffer = "文件 " + fileName + " 第 " + lineNum
					+ " 行记录中缺少字段！内容为：" + lineContent;
			throw new BusinessException(strBuffer);
		}
		return table;
	}

	/**
	 * 处理待签收代收款凭证
	 * 
	 * @param vouNo
	 *            凭证号
	 * @param money
	 *            清算金额
	 */
	private void dealWithBill(String vouNo, String money) {
		// The update runs only when the stored org_money is the string "0" and the file amount
		// differs from it. The comparison is textual, so "0.00" does not equal "0".
		List vouList = DBHelper
				.queryToDelta(
						ds,
						"select org_money,dp_balance_id,proc_date from cp_voucher where vou_no=?",
						new String[] { vouNo });
		// 增加第二次导入时，验证进行判断处理，避免多次批量导入后，余额不一致
		for (Iterator iter = vouList.iterator(); iter.hasNext();) {
			TableData data = (TableData) iter.next();
			String org_money = data.getFieldValue("ORG_MONEY");
			String dp_balance_id = data.getFieldValue("DP_BALANCE_ID");
			String proc_date = data.getFieldValue("PROC_DATE");

			if (org_money.equals("0") && !money.equals(org_money)) {
				// 只有在上一次是0，本次不等于0才处理
				// 更新cp_voucher 的cur_money与dp_balance的cp_money
				// cur_money更新
				DBHelper.executeUpdate(ds,
						"update cp_voucher set cur_money=? where vou_no=?",
						new String[] { money, vouNo });
				// 底帐更新，清偿金额（不应该在代付金额上调整，因为已经调整过代付金额了，再次调整代付金额会出错）
				StringBuffer where = new StringBuffer();
				// Characters 5 and 6 of proc_date are read as the month; for month 3 the loop
				// builds " + DP_MONEY1 + DP_MONEY2 + DP_MONEY3", and substring(3) later drops the
				// leading " + ".
				int this_month = Integer.parseInt(proc_date.substring(5, 7));
				// 累加1月至当月的DP_MONEY
				for (int i = 1; i < this_month + 1; i++) {
					where.append(" + DP_MONEY").append(i);
				}
				// 金额可足额扣款，可减则减，不够减则不调整
				StringBuffer sql = new StringBuffer();
				// cp_money rises only if the summed DP_MONEY columns minus AM_MONEY, CP_MONEY,
				// FREEZE_MONEY, CD_MONEY and the amount stay above zero; otherwise no row matches
				// and nothing changes, without error.
				sql .append("update dp_balance set cp_money=cp_money+? where dp_balance_id=? and (")
					.append("(").append(where.substring(3)).append(" - AM_MONEY - CP_MONEY")
					.append(" - FREEZE_MONEY - CD_MONEY - ?)>0 )");				

				DBHelper.executeUpdate(ds, sql.toString(),
						new String[] { money, dp_balance_id, money });
			}
		}
	}

	/**
	 * 更新单据
	 * 
	 * @param adjustState
	 * @param vouNo
	 * @param clearDate
	 */
	private void updateVoucher(String adjustState, String vouNo,
			String clearDate) throws BusinessException {
		String sql;
		// State 7 sets deal_state 2 and every other state sets 3; both write the clearing date
		// twice and need exactly one updated row.
		if (adjustState.equalsIgnoreCase("7")) {
			sql = "UPDATE CP_VOUCHER SET DEAL_STATE = '2',"
					+ "CLEAR_DATE = TO_date(?,'yyyymmdd'), "
					+ "BANK_DATE = TO_date(?,'yyyymmdd'), "
					+ "shba_deal_state =? where vou_no = ?";
		} else {
			sql = "UPDATE CP_VOUCHER SET DEAL_STATE = '3',"
					+ "CLEAR_DATE = TO_date(?,'yyyymmdd'), "
					+ "BANK_DATE = TO_date(?,'yyyymmdd'), "
					+ "shba_deal_state =? where vou_no = ?";
		}
		int result = DBHelper.executeUpdate(ds, sql,
				new String[] { clearDate, clearDate, adjustState, vouNo });
		if (result != 1)
			throw new BusinessException("数据库以更改，请再次执行！");
	}

	/**
	 * @description 更新本票据作废标识
	 * @param ds
	 * @param process_inst_id
	 * @exception BusinessException
	 *                自定义的例外
	 */
	protected void setIsValidFlag(DataSource ds, String process_inst_id)
			throws BusinessException {
		// Uses the DataSource argument, not the field. Only rows still marked valid for the
		// process instance are changed, and exactly one must be: zero (already void or absent) or
		// several both throw.
		StringBuffer sqlbuf = new StringBuffer("update CP_VOUCHER ");
		sqlbuf.append(" set is_valid=0 where process_inst_id=?");
		sqlbuf.append(" and is_valid=1 ");
		int result_int = DBHelper.executeUpdate(ds, sqlbuf.toString(),
				new String[] { process_inst_id });
		if (result_int != 1)
			throw new BusinessException("所要作废的单据已经作废或不存在。");
	}

}
