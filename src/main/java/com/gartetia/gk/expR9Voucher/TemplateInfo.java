/*
 * Builds the text of a voucher export template from a list of Pzml vouchers. The output is a
 * header with company name, company code and accounting period, then three sections: one for the
 * vouchers, one for their Pznr entries and one for the entries' Pzflmx detail lines. body2String
 * walks the vouchers once, gives each voucher, entry and detail line the same numbered pzh, and
 * fills all three section buffers together. It also takes kjqj from the first voucher, and the
 * header needs that value, so getTemplateString renders the body first and still puts the header
 * at the top.
 */
package com.gartetia.gk.expR9Voucher;

import com.gartetia.gp.BusinessException;

import java.util.Iterator;
import java.util.List;

/**
 * 模板信息对象
 */
public class TemplateInfo {
	private static final char specialChar = 2;
	private String gsdm = "";// ; 公司代码
	private String gsmc = "";// ; 公司名称
	/**
	 * Not set by the constructor. It stays empty when pzmls has no elements, because only the
	 * first voucher in body2String assigns it.
	 */
	private String kjqj = "";// ; 会计期间

	/**
	 * Every element is cast to Pzml in body2String. Any other type throws ClassCastException
	 * there, and a null list throws NullPointerException.
	 */
	private List pzmls = null;// 凭证目录集合

	private static final String preEnter = "@Enter";
	private static final String aftEnter = "@";

	/**
	 * 构造函数
	 * 
	 * @param gsdm
	 *            公司代码
	 * @param gsmc
	 *            公司名称
	 * @param pzmls
	 *            凭证目录集合
	 */
	public TemplateInfo(String gsdm, String gsmc, List pzmls) {
		this.gsdm = gsdm;
		this.gsmc = gsmc;
		this.pzmls = pzmls;
	}

	/**
	 * 获得模板头String
	 * 
	 * @return -String
	 */
	protected String head2String() {
		StringBuffer buf = new StringBuffer();
		// Each header line is key=value followed by preEnter and aftEnter, for example
		// 公司代码=<gsdm>@Enter@.
		buf.append("公司名称=").append(gsmc).append(preEnter).append(aftEnter);
		buf.append("公司代码=").append(gsdm).append(preEnter).append(aftEnter);
		buf.append("会计期间=").append(kjqj).append(preEnter).append(aftEnter);
		return buf.toString();
	}

	/**
	 * 获得模板体信息。
	 * 
	 * @return -String
	 */
	protected String body2String() {
		// 凭证目录
		StringBuffer pzmlBuf = new StringBuffer();
		// 凭证内容
		StringBuffer pznrBuf = new StringBuffer();
		// 凭证分录明细
		StringBuffer pzflmxBuf = new StringBuffer();
		// 临时变量
		StringBuffer string = new StringBuffer();

		// 准备好三个大String
		pzmlBuf.append(Pzml.head2String());
		// Each section starts with the head and column text from its class. Item rows are appended
		// inside the loop and the end text after it, so the sections are built side by side but
		// come out one after another.
		pzmlBuf.append(Pzml.column2String());
		pznrBuf.append(Pznr.head2String());
		pznrBuf.append(Pznr.column2String());
		pzflmxBuf.append(Pzflmx.head2String());
		pzflmxBuf.append(Pzflmx.column2String());

		// 填充
		for (int i = 0; i < pzmls.size(); i++) {
			Pzml pzml = (Pzml) pzmls.get(i);
			// 记帐    8
			if (i + 1 > 9 && i + 1 <= 99) {// 10到99
				// pzh is 记账 plus the 1-based voucher number, padded to keep a fixed width up to
				// 999. Number 1 gets five spaces (记账     1), 10 gets four (记账    10) and 100 gets
				// three (记账   100); from 1000 on the text is one character longer.
				pzml.setPzh(new StringBuffer().append("记账    ").append(
						i + 1).toString());// 记帐    8
			} else if (i + 1 > 99) {
				pzml.setPzh(new StringBuffer().append("记账   ").append(i + 1)
						.toString());// 记帐    8
			} else {
				pzml.setPzh(new StringBuffer().append("记账     ").append(i + 1)
						.toString());// 记帐    8
			}
			// Only the first voucher's period reaches the header; later vouchers are not compared
			// here.
			if (i == 0)
				kjqj = pzml.getKjqj();
			pzmlBuf.append(pzml.value2String());

			// count numbers the entries within one voucher, starting at 1 and running through the
			// debit entries and then the credit entries. Two debits and one credit get flh 1, 2
			// and 3.
			int count = 1;
			// 借
			Iterator it = pzml.getPznrJ().iterator();
			while (it.hasNext()) {
				Pznr pznr = (Pznr) it.next();
				// 记帐    8
				if (i + 1 > 9 && i + 1 <= 99) {// 10到99
					pznr.setPzh(new StringBuffer().append("记账    ").append(
							i + 1).toString());// 记帐    8
				} else if (i + 1 > 99) {
					pznr.setPzh(new StringBuffer().append("记账   ").append(i + 1)
							.toString());// 记帐    8
				} else {
					pznr.setPzh(new StringBuffer().append("记账     ").append(
							i + 1).toString());// 记帐    8
				}
				pznr.setFlh(String.valueOf(count++));
				pznrBuf.append(pznr.value2String());

				Iterator pzflmxItor = pznr.getPzflmxass().iterator();
				while (pzflmxItor.hasNext()) {
					Pzflmx pzflmx = (Pzflmx) pzflmxItor.next();
					// 记帐    8
					if (i + 1 > 9 && i + 1 <= 99) {// 10到99
						pzflmx.setPzh(new StringBuffer().append("记账    ").append(
								i + 1).toString());// 记帐    8
					} else if (i + 1 > 99) {
						pzflmx.setPzh(new StringBuffer().append("记账   ").append(i + 1)
								.toString());// 记帐    8
					} else {
						pzflmx.setPzh(new StringBuffer().append("记账     ").append(
								i + 1).toString());// 记帐    8
					}
					// Each detail line copies the flh just given to its parent entry, so pzh plus
					// flh ties the detail row to that entry.
					pzflmx.setFlh(pznr.getFlh());
					pzflmxBuf.append(pzflmx.value2String());
				}
			}
			// 贷
			it = pzml.getPznrD().iterator();
			while (it.hasNext()) {
				Pznr pznr = (Pznr) it.next();
				// 记帐    8
				if (i + 1 > 9 && i + 1 <= 99) {// 10到99
					pznr.setPzh(new StringBuffer().append("记账    ").append(
							i + 1).toString());// 记帐    8
				} else if (i + 1 > 99) {
					pznr.setPzh(new StringBuffer().append("记账   ").append(i + 1)
							.toString());// 记帐    8
				} else {
					pznr.setPzh(new StringBuffer().append("记账     ").append(
							i + 1).toString());// 记帐    8
				}
				pznr.setFlh(String.valueOf(count++));
				pznrBuf.append(pznr.value2String());
				Iterator pzflmxItor = pznr.getPzflmxass().iterator();
				while (pzflmxItor.hasNext()) {
					Pzflmx pzflmx = (Pzflmx) pzflmxItor.next();
					// 记帐    8
					if (i + 1 > 9 && i + 1 <= 99) {// 10到99
						pzflmx.setPzh(new StringBuffer().append("记账    ").append(
								i + 1).toString());// 记帐    8
					} else if (i + 1 > 99) {
						pzflmx.setPzh(new StringBuffer().append("记账   ").append(i + 1)
								.toString());// 记帐    8
					} else {
						pzflmx.setPzh(new StringBuffer().append("记账     ").append(
								i + 1).toString());// 记帐    8
					}
					pzflmx.setFlh(pznr.getFlh());
					pzflmxBuf.append(pzflmx.value2String());
				}
			}
		}
		// 加尾巴，准备工作完成。
		pzmlBuf.append(Pzml.end2String());
		pznrBuf.append(Pznr.end2String());
		pzflmxBuf.append(Pzflmx.end2String());

		// 生成需要的string
		string.append(pzmlBuf.toString());
		// The sections are joined in a fixed order: vouchers, entries, then detail lines.
		string.append(pznrBuf.toString());
		string.append(pzflmxBuf.toString());

		return string.toString();
	}

	/**
	 * 得到模板文件String
	 * 
	 * @return -String
	 * @throws BusinessException
	 */
	public String getTemplateString() throws BusinessException {
		StringBuffer buf = new StringBuffer();
		String body = body2String();// 这个函数中对一些信息进行了初始化，所以head2Strin要在后面。
		buf.append(head2String());
		buf.append(body);
		return buf.toString();
	}
}
