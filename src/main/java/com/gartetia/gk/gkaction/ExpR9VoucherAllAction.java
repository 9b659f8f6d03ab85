/*
 * Exports the vouchers selected in a Delta that is parsed from the businessData request attribute,
 * one TableData row per voucher. Each row is looked up through ExpR9VoucherInfo, checked against
 * the first voucher's accounting period, and has its table voucher info updated at once. The
 * collected vouchers are then rendered by TemplateInfo. On any exception the message is added to
 * the result and the current Spring transaction is marked rollback-only.
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gk.expR9Voucher.ExpR9VoucherInfo;
import com.gartetia.gk.expR9Voucher.Pzml;
import com.gartetia.gk.expR9Voucher.TemplateInfo;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.SessionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * 代票据导出票据信息Action
 */
public class ExpR9VoucherAllAction extends ServletAction {
	private static final Logger logger = Logger
			.getLogger( ExpR9VoucherAllAction.class );

	private ExpR9VoucherInfo getdbinfo = null;

	public ExpR9VoucherAllAction() {
	}

	public ExpR9VoucherAllAction(ExpR9VoucherInfo getdbinfo) {
		this.getdbinfo = getdbinfo;
	}

	public String execute(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {
		boolean expr9voucher = true;// 凭证是否导出成功
		StringBuffer strMsg = new StringBuffer();// 处理信息
		try {
			// 处理collect传过来的数据，并返回处理结果。
			String blankStr = (String) request.getAttribute("businessData");
			Delta selectData = null;
			// A missing attribute becomes a BusinessException, which the catch below reports as a
			// failed export.
			if (blankStr == null)
				throw new BusinessException("没有传递导出数据信息，不能导出数据！");
			else {
				selectData = new Delta(blankStr);
			}

			// 精确到公司辅助段代码，用友R9的要求。
			String coCode = SessionUtils.getAttribute(request,
					"svCoCode");//当前公司代码
			String coName = SessionUtils.getAttribute(request,
					"svCoName");//当前公司名称
			coCode = getdbinfo.getR9CoCode(coCode);

            List pzmls = new ArrayList();// 凭证目录集合
            Pzml pzml = null;// 当前凭证
            TemplateInfo templateInfo = null;// 凭证模板类
            String billdate = "";// 会计期间

            // The update runs for every row, even when getPzmlByID returns null, and before later
            // rows are checked. A period mismatch found on the third row therefore comes after two
            // updates.
            for (Iterator it = selectData.iterator(); it.hasNext();) {
                // 处理每一条凭证
                TableData tableData = (TableData) it.next();
                pzml = getdbinfo.getPzmlByID(tableData);
                if (pzml != null) {
                    // 对会计期间进行验证
                    if (billdate != null && billdate.length() > 0) {
                        if (!pzml.getKjqj().equals(billdate)) {
                            throw new BusinessException("记录会计期间不一致！");
                        }
                    } else
                        billdate = pzml.getKjqj();
                    pzmls.add(pzml);
                }
                // 更新数据表中凭证信息。
                getdbinfo.updateTableVouInfo(tableData);
            }
            templateInfo = new TemplateInfo(coCode, coName, pzmls);
            strMsg.append(templateInfo.getTemplateString());
        } catch (Exception e) {
            expr9voucher = false;
            strMsg.append("系统导出错误:\n").append(e.getMessage());
            // the refusal is answered, not thrown: the counts of the vouchers before it are undone
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        } finally {
            // Logs the flag and the message joined by ||, for example true||<template text>.
            logger.debug(new StringBuffer().append(expr9voucher)
                    .append("||").append(strMsg.toString()).toString());
            // The flag reaches wrapResultStr as the string true or false. Because the return is
            // inside finally, execute returns success whatever happened.
            resultstring = wrapResultStr(String.valueOf(expr9voucher), strMsg
                    .toString());
            return "success";
        }
    }
}
