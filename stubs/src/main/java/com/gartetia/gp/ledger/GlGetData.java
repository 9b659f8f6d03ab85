/*
 * Stand-in for the absent ledger's report-figure function (com.gartetia.pubInterface.IGL_GET_DATA,
 * Spring bean "glGetData"), written from its callers cp/CpIncomeCtrlPayout and core/IncomeCtrlPayout.
 * It sums the vouchers in GL_VOU_HEAD, GL_VOU_DETAIL and GL_VOU_DETAIL_ASS. Arguments, in the layout
 * of cp/CpIncomeCtrlPayout.genPara:
 *   "1"  company whose books are read (GL_VOU_HEAD.CO_CODE; every company when empty)
 *   "2"  account set (GL_VOU_HEAD.ACCOUNT_ID)
 *   "4"  subject code (GL_VOU_DETAIL.ACC_CODE); with "8" = Y its sub-subjects count too
 *   "5"  the figure: DR debit amount, CR credit amount, DR_BAL debit less credit, CR_BAL credit less debit
 *   "13" in-out company: only the assistants (GL_VOU_DETAIL_ASS.IN_OUT_CO_CODE) of this company count
 *   HAS_POSTED  Y: vouchers still "Open" (not posted) count too; otherwise only posted ones
 *   svDate      yyyy-MM-dd: the vouchers of its fiscal year dated up to that day
 * DR_CR is "1" for debit and "-1" for credit (as expR9Voucher/ExpR9VoucherInfo reads it).
 * The answer is one row: validity_flag Y and re_value the figure, or validity_flag N (re_value
 * empty) when the figure, account set, subject or date is missing or unknown.
 */
package com.gartetia.gp.ledger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.pubInterface.IGL_GET_DATA;

public class GlGetData implements IGL_GET_DATA {

	private static final List FIGURES = Arrays.asList(new String[] { "DR", "CR", "DR_BAL", "CR_BAL" });

	public Delta getReportData(TableData params) throws BusinessException {
		String figure = params.getFieldValue("5").trim().toUpperCase();
		String accountId = params.getFieldValue("2").trim();
		String accCode = params.getFieldValue("4").trim();
		String date = params.getFieldValue("svDate").trim();
		String coCode = params.getFieldValue("1").trim();
		String inOutCoCode = params.getFieldValue("13").trim();
		TableData row = new TableData();
		Delta answer = new Delta();
		answer.add(row);
		if (!FIGURES.contains(figure) || accountId.length() == 0 || accCode.length() == 0
				|| !date.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
			row.setField("validity_flag", "N");
			row.setField("re_value", "");
			return answer;
		}
		boolean byAssistant = inOutCoCode.length() > 0;
		String line = byAssistant ? "A" : "D";
		StringBuffer sql = new StringBuffer("select nvl(sum(case when ").append(line)
				.append(".DR_CR = '1' then ").append(line).append(".STAD_AMT else 0 end), 0), nvl(sum(case when ")
				.append(line).append(".DR_CR = '-1' then ").append(line).append(".STAD_AMT else 0 end), 0)")
				.append(" from GL_VOU_HEAD H join GL_VOU_DETAIL D on D.CO_CODE = H.CO_CODE and D.ACCOUNT_ID = H.ACCOUNT_ID")
				.append(" and D.FISCAL = H.FISCAL and D.VOU_NO = H.VOU_NO");
		if (byAssistant) {
			sql.append(" join GL_VOU_DETAIL_ASS A on A.CO_CODE = D.CO_CODE and A.ACCOUNT_ID = D.ACCOUNT_ID")
					.append(" and A.FISCAL = D.FISCAL and A.VOU_NO = D.VOU_NO and A.VOU_SEQ = D.VOU_SEQ")
					.append(" and A.IN_OUT_CO_CODE = ?");
		}
		List values = new ArrayList();
		if (byAssistant) {
			values.add(inOutCoCode);
		}
		sql.append(" where H.ACCOUNT_ID = ? and H.FISCAL = ? and H.VOU_DATE <= ?");
		values.add(accountId);
		values.add(Integer.valueOf(date.substring(0, 4)));
		values.add(date.substring(0, 10));
		if ("Y".equalsIgnoreCase(params.getFieldValue("8").trim())) {
			sql.append(" and D.ACC_CODE like ?");
			values.add(accCode + "%");
		} else {
			sql.append(" and D.ACC_CODE = ?");
			values.add(accCode);
		}
		if (coCode.length() > 0) {
			sql.append(" and H.CO_CODE = ?");
			values.add(coCode);
		}
		if (!"Y".equalsIgnoreCase(params.getFieldValue("HAS_POSTED").trim())) {
			sql.append(" and nvl(H.VOU_STATUS, 'Open') <> 'Open'");
		}
		Connection conn = DAOFactory.getInstance().getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			rs = ps.executeQuery();
			rs.next();
			BigDecimal debit = rs.getBigDecimal(1);
			BigDecimal credit = rs.getBigDecimal(2);
			BigDecimal value = figure.equals("DR") ? debit : figure.equals("CR") ? credit
					: figure.equals("DR_BAL") ? debit.subtract(credit) : credit.subtract(debit);
			row.setField("validity_flag", "Y");
			row.setField("re_value", value.stripTrailingZeros().toPlainString());
			return answer;
		} catch (SQLException e) {
			throw new BusinessException(e.getMessage(), e);
		} finally {
			DBHelper.closeConnection(conn, ps, rs);
		}
	}
}
