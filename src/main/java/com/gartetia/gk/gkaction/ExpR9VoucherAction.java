/*
 * Exports the vouchers listed in the comma-separated VOUCHER_IDS request attribute. Each voucher
 * is looked up through GetDBInfo, all must share one accounting period, and TemplateInfo renders
 * them before they are marked through updateTableVouInfo. The template text, or the error message,
 * goes into resultstring.
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gk.expR9Voucher.GetDBInfo;
import com.gartetia.gk.expR9Voucher.Pzml;
import com.gartetia.gk.expR9Voucher.TemplateInfo;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Pub;
import com.gartetia.gp.core.action.ServletAction;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 实现R9用友会计凭证导出
 */
public class ExpR9VoucherAction extends ServletAction {

	private GetDBInfo getdbinfo = null;

	public ExpR9VoucherAction() {
	}
	
	public ExpR9VoucherAction(GetDBInfo getdbinfo) {
		this.getdbinfo = getdbinfo;
	}

	public String execute(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {
		boolean expr9voucher = true;// 凭证是否导出成功
		StringBuffer strMsg = new StringBuffer();// 处理信息
		try {
			// 传递过来的信息
			String voucherIds = (String) request
					.getAttribute("VOUCHER_IDS");
			String billTypeCode = (String) request
					.getAttribute("BILL_TYPE_CODE");
			String vouKindCode = (String) request.getAttribute("VOU_KIND_CODE");

			// 通过session得到公司信息
			String coCode = (String) request.getSession().getAttribute(
					"svCoCode");// 当前公司代码
			String coName = (String) request.getSession().getAttribute(
					"svCoName");// 当前公司名称

			// 精确到公司辅助段代码，用友R9的要求。
			coCode = getdbinfo.getR9CoCode(coCode);
			// 分解这个参数得到要导出的数据ID
			String[] ids = voucherIds.split(",", -1);
			List pzmls = new ArrayList();// 凭证目录集合

			String billdate = "";

			// 创建模板文件
			Pzml pzml = null;
			TemplateInfo templateInfo = null;
			// split with limit -1 keeps empty fields, so every id, empty ones included, reaches
			// getPzmlByID. A null result is skipped without error.
			for (int i = 0; i < ids.length; i++) {
				pzml = getdbinfo.getPzmlByID(ids[i], billTypeCode,
						vouKindCode);
				// The first voucher found sets billdate. Each later one must match it exactly, or
				// the whole export fails.
				if (pzml != null) {
					// 对会计期间进行验证
					if (billdate != null && billdate.length() > 0) {
						if (!pzml.getKjqj().equals(billdate)) {
							throw new BusinessException(
									"记录会计期间不一致！");
						}
					} else
						billdate = pzml.getKjqj();
					pzmls.add(pzml);
				}
			}
			templateInfo = new TemplateInfo(coCode, coName, pzmls);

			strMsg.append(templateInfo.getTemplateString());

			// This runs only after the template has been built, so any earlier exception leaves
			// the vouchers unmarked.
			getdbinfo.updateTableVouInfo(voucherIds);
		} catch (Exception e) {
			expr9voucher = false;
			strMsg.append("系统导出错误:\n").append(e.getMessage());
		} finally {
			// Returning from finally makes execute return success even after an exception. A
			// failure shows only as the false flag in resultstring.
			resultstring = Pub.makeRetString(expr9voucher, strMsg.toString());
			return "success";
		}
	}

}
