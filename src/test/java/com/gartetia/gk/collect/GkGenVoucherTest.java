/*
 * Calls the gkGenVoucher bean directly with a <delta> of DP_DETAIL rows. It checks the voucher
 * written to GL_VOU_HEAD, GL_VOU_DETAIL and GL_VOU_DETAIL_ASS, and the number written back to the
 * plans. The @Before method clears company 801's voucher tables from child to parent. It then
 * seeds an assist relation, a bill-type 3003 template and two plans, and points the session at
 * 801. generate puts the row count and componame into request attributes, and the tests cover a
 * balanced voucher, a missing template and a second voucher.
 */
package com.gartetia.gk.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;

/** gkGenVoucher: one ledger voucher for payment-plan rows (DP_DETAIL), its number written back. */
public class GkGenVoucherTest extends GkTestSupport {

	@Before
	public void plansAndTemplates() {
		update("delete from GL_VOU_DETAIL_ASS where CO_CODE = '801'");
		update("delete from GL_VOU_DETAIL where CO_CODE = '801'");
		update("delete from GL_VOU_HEAD where CO_CODE = '801'");
		update("delete from MA_CP_GLVOU_MODE where CO_CODE = '801'");
		update("delete from MA_CP_GLVOU_ASS_R_DETAIL where ASS_RELATION_ID = 'V8-ASS'");
		// V8-ASS sends B_ACC_CODE to ACC_ITEM1 and OUTLAY_CODE to ACC_ITEM7, so the assist rows
		// carry 2010101 and 30101 there.
		update("insert into MA_CP_GLVOU_ASS_R_DETAIL (ND, ASS_RELATION_ID, ASS_ELEMENT_CODE, ACC_ITEM_CODE)"
				+ " values (2026, 'V8-ASS', 'B_ACC_CODE', 'ACC_ITEM1')");
		update("insert into MA_CP_GLVOU_ASS_R_DETAIL (ND, ASS_RELATION_ID, ASS_ELEMENT_CODE, ACC_ITEM_CODE)"
				+ " values (2026, 'V8-ASS', 'OUTLAY_CODE', 'ACC_ITEM7')");
		// the pay-quota carry-forward template (bill type 3003): its own subjects, assists by relation
		update("insert into MA_CP_GLVOU_MODE (VOU_MODE_ID, ND, BILL_TYPE_CODE, VOU_KIND_CODE, CO_CODE, ACCOUNT_ID,"
				+ " VOU_TYPE_CODED, DR_ACC_CODE, CR_ACC_CODE, DR_ASS_RELATION_ID, CR_ASS_RELATION_ID)"
				+ " values ('V8-M3003', 2026, '3003', '01', '801', 'V8ACC', 'J', '1011', '2011', 'V8-ASS', 'V8-ASS')");
		update("delete from DP_DETAIL where DP_DETAIL_ID like 'V8-D%'");
		// V8-D1 is 100 with nothing carried. V8-D2 is 250, of which DP_CD_USE_MONEY 50 is carried
		// forward.
		plan("V8-D1", "100", "0");
		plan("V8-D2", "250", "50");
		session.setAttribute("svCoCode", "801");
	}

	private void plan(String id, String money, String carried) {
		// STAMP starts at 0, and the first test expects it to be 1 after posting.
		update("insert into DP_DETAIL (DP_DETAIL_ID, ND, CO_CODE, CUR_MONEY, DP_CD_USE_MONEY, B_ACC_CODE, OUTLAY_CODE,"
				+ " REMARK, STAMP) values (?, 2026, '801', ?, ?, '2010101', '30101', 'quota', 0)", id, money, carried);
	}

	private static String row(String id) {
		// Each entity gives account V8ACC, voucher type J and default subjects: 1001 for debit and
		// 2001 for credit.
		return "<entity><field name=\"DP_DETAIL_ID\" value=\"" + id + "\"/><field name=\"ACCOUNT_KIND\" value=\"01\"/>"
				+ "<field name=\"ACCOUNT_ID\" value=\"V8ACC\"/><field name=\"ACCOUNT_NAME\" value=\"funds\"/>"
				+ "<field name=\"VOU_TYPE_CODE\" value=\"J\"/><field name=\"D_ACC_CODE\" value=\"1001\"/>"
				+ "<field name=\"C_ACC_CODE\" value=\"2001\"/><field name=\"CO_CODE\" value=\"801\"/></entity>";
	}

	private String generate(String... ids) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setSession(session);
		// ids holds the number of rows as a string, not the ids themselves.
		request.setAttribute("ids", String.valueOf(ids.length));
		request.setAttribute("componame", "CP_DP2A");
		StringBuffer delta = new StringBuffer("<delta>");
		for (String id : ids) {
			delta.append(row(id));
		}
		GkGenVoucher api = (GkGenVoucher) ApplusContext.getBean("gkGenVoucher");
		return api.gkGenGlvous(delta.append("</delta>").toString(), request);
	}

	@Test
	public void postsOneBalancedVoucherForTwoPlansAndWritesItsNumberBack() throws Exception {
		// Each side totals 100 + 250 = 350. Subject 1001 takes 100 + 250 − 50 = 300, and the
		// carried 50 goes to the template's 1011 debit and 2011 credit.
		String body = generate("V8-D1", "V8-D2");
		assertEquals("<return success=\"true\">拨款凭证ID: V8-D1,\nV8-D2 对应记帐凭证号：0001\n</return>", body);
		assertEquals("2", num("select count(*) from DP_DETAIL where DP_DETAIL_ID like 'V8-D%' and GL_VOU_NO = '0001'"
				+ " and GL_VOU_INPUTOR_ID = 'U01' and STAMP = 1"));
		// debit equals credit: on the head and over the lines
		assertEquals("350", num("select AMT_DR from GL_VOU_HEAD where CO_CODE = '801' and VOU_NO = '0001'"
				+ " and AMT_CR = AMT_DR and ACCOUNT_ID = 'V8ACC' and FISC_PERD = 3 and SOURCE = 'DP'"));
		assertEquals("350", num("select sum(STAD_AMT) from GL_VOU_DETAIL where CO_CODE = '801' and DR_CR = '1'"));
		assertEquals("350", num("select sum(STAD_AMT) from GL_VOU_DETAIL where CO_CODE = '801' and DR_CR = '-1'"));
		// the carried-forward part of V8-D2 goes to the carry-forward template's own subjects
		assertEquals("300", num("select sum(STAD_AMT) from GL_VOU_DETAIL where CO_CODE = '801' and ACC_CODE = '1001'"));
		assertEquals("50", num("select STAD_AMT from GL_VOU_DETAIL where CO_CODE = '801' and ACC_CODE = '1011'"
				+ " and DR_CR = '1'"));
		assertEquals("50", num("select STAD_AMT from GL_VOU_DETAIL where CO_CODE = '801' and ACC_CODE = '2011'"
				+ " and DR_CR = '-1'"));
		assertEquals("6", num("select count(*) from GL_VOU_DETAIL_ASS where CO_CODE = '801'"
				+ " and ACC_ITEM1 = '2010101' and ACC_ITEM7 = '30101'"));
	}

	@Test
	public void refusesWhenTheCarryForwardTemplateIsMissingAndPostsNothing() throws Exception {
		// Without the 3003 template the call throws. Neither plan gets a number and no head is
		// written, so V8-D1 is not posted alone.
		update("delete from MA_CP_GLVOU_MODE where CO_CODE = '801'");
		try {
			generate("V8-D1", "V8-D2");
			fail("no template, yet a voucher");
		} catch (BusinessException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("没有取到凭证模板"));
		}
		assertEquals("0", num("select count(*) from GL_VOU_HEAD where CO_CODE = '801'"));
		assertNull(value("select max(GL_VOU_NO) from DP_DETAIL where DP_DETAIL_ID like 'V8-D%'"));
	}

	@Test
	public void refusesAPlanThatAlreadyHasAVoucher() throws Exception {
		generate("V8-D1");
		try {
			// V8-D2 is listed first, yet the whole call is refused because V8-D1 already has a
			// voucher. There is still one head, and V8-D2 has no number.
			generate("V8-D2", "V8-D1");
			fail("a second voucher for V8-D1");
		} catch (BusinessException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("已经生成凭证"));
		}
		assertEquals("1", num("select count(*) from GL_VOU_HEAD where CO_CODE = '801'"));
		assertNull(value("select GL_VOU_NO from DP_DETAIL where DP_DETAIL_ID = 'V8-D2'"));
	}
}
