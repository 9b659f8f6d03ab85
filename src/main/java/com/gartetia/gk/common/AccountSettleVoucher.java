/*
 * Replaces an old voucher number with a new one on a component's master table. It takes the same
 * path as the cancel handler above. The master table comes from AS_COMPO. The column is chosen
 * either by finding which voucher column holds the old number on an AM component's row, or, when
 * OPT_GKAMVOU_ISSET is "N" and the match was not CP_VOU_NO, by the voucher kind in
 * MA_CP_GLVOU_MODE. One UPDATE then writes the new number and bumps STAMP.
 */
package com.gartetia.gk.common;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.pubInterface.IBusiSysVoucherSettle;

import java.util.Hashtable;

// 账户模块更改凭证号的处理
public class AccountSettleVoucher implements IBusiSysVoucherSettle {
	public AccountSettleVoucher() {
	}

	public void settle(TableData para) throws BusinessException {
		// 得到要更新的是哪个凭证字段、更新的条件和更新的凭证号
		String coCode = para.getFieldValue("CO_CODE");
		String accountId = para.getFieldValue("ACCOUNT_ID");
		String fiscal = para.getFieldValue("FISCAL");
		String vouNoOld = para.getFieldValue("OLD_VOUNO");
		// Only the chosen number column receives the new value; the inputor and date columns are
		// not touched here.
		String vouNoNew = para.getFieldValue("NEW_VOUNO");
		String compoId = para.getFieldValue("COMPO_ID");
		StringBuffer sqlBuf = new StringBuffer();
		String vouField = "";
		String vouKindCode = "";
		// 若更新凭证号的字段是CP_VOU_NO，为1，否则为0
		int iFromMaster = 0;
		// 取参数选项，为'N'时从MA_CP_GLVOU_MODE中取得凭证种类
		String OPT_GKAMVOU_ISSET = GeneralFunc.getOption("OPT_GKAMVOU_ISSET", "*");
		// 取部件主表（注意，可能是视图，也可能是实表）
		sqlBuf.append("SELECT MASTER_TAB_ID FROM AS_COMPO WHERE COMPO_ID='").append(compoId).append("'");
		String masterTabId = Tool.getSingleFieldValue(sqlBuf.toString(), "MASTER_TAB_ID", "得到部件主表时出错。"); // 取得部件主表
		// A component id shorter than two characters makes substring throw before any lookup.
		if (compoId.substring(0, 2).equalsIgnoreCase("AM")) {
			// 如果是AM部件，在主表中查出旧凭证号所在的字段，需考虑所有可能更新的字段
			sqlBuf.setLength(0);
			sqlBuf
					.append("SELECT GL_VOU_NO, CO_VOU_NO, GL_VOU_NO_BEF, CO_VOU_NO_BEF, CP_VOU_NO FROM ").append(
							masterTabId).append(" WHERE ND=").append(fiscal).append(" AND (GL_VOU_NO='").append(
							vouNoOld).append("' OR CO_VOU_NO='").append(vouNoOld).append("' OR GL_VOU_NO_BEF='")
					.append(vouNoOld).append("' OR CO_VOU_NO_BEF='").append(vouNoOld).append("' OR CP_VOU_NO='")
					.append(vouNoOld).append("')");
			Hashtable htab = Tool.getSingleResult(sqlBuf.toString());
			// The _BEF columns win when the old number appears in both a _BEF and a current
			// column, because they are tested first.
			if (Tool.getFieldStringValue(htab, "GL_VOU_NO_BEF").equals(vouNoOld)) {
				vouField = "GL_VOU_NO_BEF";
			} else if (Tool.getFieldStringValue(htab, "CO_VOU_NO_BEF").equals(vouNoOld)) {
				vouField = "CO_VOU_NO_BEF";
			} else if (Tool.getFieldStringValue(htab, "GL_VOU_NO").equals(vouNoOld)) {
				vouField = "GL_VOU_NO";
			} else if (Tool.getFieldStringValue(htab, "CO_VOU_NO").equals(vouNoOld)) {
				vouField = "CO_VOU_NO";
			} else if (Tool.getFieldStringValue(htab, "CP_VOU_NO").equals(vouNoOld)) {
				vouField = "CP_VOU_NO";
				// A CP_VOU_NO match skips the mode lookup, so the UPDATE carries neither the
				// co_code filter nor the EXISTS limit.
				iFromMaster = 1;
			}
		}
		// 若为非AM部件，或者虽为AM部件但是非结转凭证
		if ((iFromMaster == 0) && (OPT_GKAMVOU_ISSET.equalsIgnoreCase("N"))) {
			// 根据参数判断是否从MA_CP_GLVOU_MODE中取得凭证种类
			sqlBuf.setLength(0);
			sqlBuf.append("SELECT VOU_KIND_CODE FROM MA_CP_GLVOU_MODE WHERE ND=").append(fiscal).append(
					" AND CO_CODE='").append(coCode).append("' AND ACCOUNT_ID='").append(accountId).append(
					"' AND ROWNUM=1");
			// Any value other than 01, 02 or 03 throws, and the mode kind replaces whatever column
			// the AM lookup chose.
			vouKindCode = Tool.getSingleFieldValue(sqlBuf.toString(), "VOU_KIND_CODE", "取得凭证种类时出错。");
			if (vouKindCode.equals("01")) {
				vouField = "GL_VOU_NO";
			} else if (vouKindCode.equals("02")) {
				vouField = "CP_VOU_NO";
			} else if (vouKindCode.equals("03")) {
				vouField = "CO_VOU_NO";
			} else {
				throw new BusinessException("未找到正确的凭证种类。", null);
			}
		}
		// An empty field name means no column was chosen, e.g. option "Y" with a non-AM component.
		if (vouField.equals("")) {
			throw new BusinessException("表更新出错，原记录信息可能被更改或删除。", null);
		}
		// 更新部件主表里相应的凭证号字段，以ND和旧凭证号为条件，凭证种类为03时再加上coCode
		sqlBuf.setLength(0);
		// The chosen column sits in both SET and WHERE, so only rows still holding vouNoOld there
		// change; moving GL_VOU_NO from 0005 to 0012 leaves a row with 0005 in CO_VOU_NO
		// untouched.
		sqlBuf.append("UPDATE ").append(masterTabId).append(" SET ").append(vouField).append("='").append(vouNoNew)
				.append("' , STAMP=STAMP+1").append(" WHERE ND=").append(fiscal).append(" AND ").append(vouField)
				.append("='").append(vouNoOld).append("'");
		if (vouKindCode.equals("03")) {
			sqlBuf.append(" AND co_code='").append(coCode).append("'");
		}
		// 若当前更新的凭证号的字段是CP_VOU_NO进来时，就不限制账套、Fund_code或Operation_Type_code了
		if ((iFromMaster == 0) && (OPT_GKAMVOU_ISSET.equalsIgnoreCase("N"))) {
			// The correlated subquery keeps the update to rows whose fund code and, unless the
			// table is DP_DETAIL, DP_CD_DETAIL or CP_PLAN_CO_BILL, operation type match a mode row
			// for this year, company and account.
			sqlBuf.append(" AND Exists(Select * From MA_CP_GLVOU_MODE where nd='").append(fiscal).append(
					"' and co_code='").append(coCode).append("' and account_id='").append(accountId).append("' and ");
			// 部件CP_AV2A、CP_A2AI使用新的机制处理，所以需要兼容
			if (compoId.equalsIgnoreCase("CP_AV2A") || compoId.equalsIgnoreCase("CP_A2AI")) {
				// 模式表中的fund_code按前缀匹配，需要用like来处理
				sqlBuf.append(masterTabId).append(".Fund_Code like fund_code ||'%'");
			} else {
				sqlBuf.append("FUND_CODE=").append(masterTabId).append(".Fund_Code");
			}
			// 主表为DP_DETAIL、DP_CD_DETAIL、CP_PLAN_CO_BILL时不加OPERATION_TYPE_CODE条件
			if (!(masterTabId.equalsIgnoreCase("DP_DETAIL") || masterTabId.equalsIgnoreCase("DP_CD_DETAIL") || masterTabId
					.equalsIgnoreCase("CP_PLAN_CO_BILL"))) {
				sqlBuf.append(" AND OPERATION_TYPE_CODE=").append(masterTabId).append(".OPERATION_TYPE_CODE");
			}
			sqlBuf.append(")");
		}
		Tool.executeSQL(sqlBuf.toString(), "表更新出错，原记录信息可能被更改或删除。");
	}
}
