/*
 * Tests how pages see a bill type's element settings through GKConfig from the application
 * context, ControlElementsMeta, CustomPage, CustomPageCollect and the static BillElementBean
 * helpers. The set-up loads the T11 table into MA_CP_BILL_ELEMENT, adds two plain rows for T11B,
 * two declaration rows and two table columns, so every check reads the same 2026 data. Level
 * lengths come from the level options: FUND_CODE 2-2 and PAYOUT_CODE 3-2-2.
 */
package com.gartetia.gk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gp.context.ApplusContext;

/** The pages' view of a bill type's element configuration (bill types T11 and T11B of 2026). */
public class PageHelpersTest extends GkTestSupport {

	/** element, name, include, dec, null, edit, inherit, level, parent level, extend type */
	private static final String[][] T11 = { { "FUND_CODE", "fund", "1", "1", "0", "1", "0", "1", "0", null },
			{ "PAYOUT_CODE", "pay-out", "1", "0", "1", "1", "1", "2", "1", null },
			{ "D_ATTR1", "extend one", "1", "1", "0", "0", "0", "0", "0", "1" },
			{ "D_ATTR2", "extend two", "0", "0", "1", "1", "0", "0", "0", "2" },
			{ "D_ATTR3", "extend three", "1", "0", "1", "1", "0", "0", "0", "3" } };

	@Before
	public void elements() {
		update("delete from MA_CP_BILL_ELEMENT where BILL_TYPE_CODE in ('T11', 'T11B')");
		for (int i = 0; i < T11.length; i++) {
			// IS_RANDOM_EDIT is fixed at '0' and GENBALANCE_LEVEL_CTRL at 2 for every T11 row. The
			// cast passes the row as the parameter list rather than as one parameter.
			update("insert into MA_CP_BILL_ELEMENT (BILL_TYPE_CODE, ND, ELEMENT_CODE, ELEMENT_NAME, IS_INCLUDE, DEC_FLAG, IS_NULL,"
					+ " IS_EDIT, IS_INHERIT, IS_RANDOM_EDIT, LEVEL_CTRL, PARENT_LEVEL_CTRL, GENBALANCE_LEVEL_CTRL, EXTEND_ELEMENT_TYPE)"
					+ " values ('T11', 2026, ?, ?, ?, ?, ?, ?, ?, '0', ?, ?, 2, ?)", (Object[]) T11[i]);
		}
		update("insert into MA_CP_BILL_ELEMENT (BILL_TYPE_CODE, ND, ELEMENT_CODE, IS_INCLUDE, DEC_FLAG, IS_NULL, IS_EDIT, IS_INHERIT, IS_RANDOM_EDIT)"
				+ " values ('T11B', 2026, 'FUND_CODE', '1', '0', '1', '1', '0', '0')");
		update("insert into MA_CP_BILL_ELEMENT (BILL_TYPE_CODE, ND, ELEMENT_CODE, IS_INCLUDE, DEC_FLAG, IS_NULL, IS_EDIT, IS_INHERIT, IS_RANDOM_EDIT)"
				+ " values ('T11B', 2026, 'PAYOUT_CODE', '0', '0', '1', '1', '0', '0')");
		update("delete from MA_CP_DEC_ELEMENT where BILL_TYPE_CODE = 'T11'");
		// The last column flags FUND_CODE '1' and D_ATTR1 '0'. getDecEleCodes later returns
		// FUND_CODE only, while getDecFieldNames follows DEC_FLAG and lists both.
		update("insert into MA_CP_DEC_ELEMENT values ('FUND_CODE', 'T11', 2026, '1')");
		update("insert into MA_CP_DEC_ELEMENT values ('D_ATTR1', 'T11', 2026, '0')");
		update("delete from AS_TAB_COL where TAB_ID = 'T11_TAB'");
		update("insert into AS_TAB_COL (TAB_ID, DATA_ITEM, F_REF_NAME) values ('T11_TAB', 'FUND_CODE', 'FUND_REF')");
		// OLD_FUND_CODE is a table column with no bill element, yet it still shows up among the
		// field properties, with isallownull false.
		update("insert into AS_TAB_COL (TAB_ID, DATA_ITEM, F_REF_NAME) values ('T11_TAB', 'OLD_FUND_CODE', 'FUND_REF')");
	}

	@Test
	public void configOfABillTypeAndTheControlElementsMeta() {
		GKConfigFactory factory = (GKConfigFactory) ApplusContext.getBean("gkConfigFactory");
		GKConfig config = factory.getGKConfig("2026", "T11");
		// TreeSet sorts the names so the check does not depend on the order the config gives them;
		// the included names are the rows with IS_INCLUDE '1'.
		assertEquals("[D_ATTR1, D_ATTR3, FUND_CODE, PAYOUT_CODE]", new TreeSet(config.getIncludeFieldNames()).toString());
		assertEquals("[D_ATTR1, FUND_CODE]", new TreeSet(config.getDecFieldNames()).toString());
		assertEquals("[FUND_CODE, PAYOUT_CODE]", new TreeSet(config.getLevelControlFieldNames()).toString());
		assertEquals("[PAYOUT_CODE]", config.getIsRandomEditFieldNames().toString());
		assertEquals(2, config.getControlLevel("PAYOUT_CODE"));
		assertEquals("extend three", config.getElementName("D_ATTR3"));
		assertNull(factory.getGKConfig("2026", "T11X"));
		ControlElementsMeta meta = (ControlElementsMeta) ApplusContext.getBean("ctrlElementsMeta");
		assertEquals("OPT_CP_PAYOUT_LEVEL MA_CP_PAYOUT PAYOUT_CODE PAYOUT_NAME", meta.getOptionCode("PAYOUT_CODE") + " "
				+ meta.getRefTable("PAYOUT_CODE") + " " + meta.getRefCodeField("PAYOUT_CODE") + " " + meta.getRefNameField("PAYOUT_CODE"));
	}

	@Test
	public void customPageAnswersForEachElement() {
		CustomPage page = new CustomPage("T11", "2026");
		assertEquals("true false true", page.isInclude("FUND_CODE") + " " + page.isReadOnly("FUND_CODE") + " " + page.isDecflag("FUND_CODE"));
		// IS_EDIT 0 makes D_ATTR1 read-only; below, an element that is not configured at all
		// counts as excluded and read-only.
		assertEquals("true true true", page.isInclude("D_ATTR1") + " " + page.isReadOnly("D_ATTR1") + " " + page.isDecflag("D_ATTR1"));
		assertEquals("false false false", page.isInclude("D_ATTR2") + " " + page.isReadOnly("D_ATTR2") + " " + page.isDecflag("D_ATTR2"));
		assertEquals("false true", page.isInclude("NO_SUCH") + " " + page.isReadOnly("NO_SUCH"));
		// levels of OPT_CP_FUND_LEVEL 2-2 and OPT_CP_PAYOUT_LEVEL 3-2-2
		assertEquals("LEVEL_CTRL=2 LEVEL_CTRL=5 1=1", page.userCondi("FUND_CODE") + " " + page.userCondi("PAYOUT_CODE") + " " + page.userCondi("D_ATTR1"));
		assertEquals("extend two 2", page.getLangTrans("D_ATTR2") + " " + page.getExtendElementType("D_ATTR2"));
		// A bill type with no elements answers like an unknown element: excluded, read-only, no
		// condition.
		CustomPage none = new CustomPage("T11X", "2026");
		assertEquals("false true 1=1", none.isInclude("FUND_CODE") + " " + none.isReadOnly("FUND_CODE") + " " + none.userCondi("FUND_CODE"));
		// PAYOUT_CODE is included by T11 but not by T11B and comes out false, while FUND_CODE,
		// included by both, is true.
		CustomPageCollect collect = new CustomPageCollect("T11", "T11B", "2026");
		assertEquals("true false", collect.isInclude("FUND_CODE") + " " + collect.isInclude("PAYOUT_CODE"));
	}

	@Test
	public void billElementBeanLevelsAndFieldProperties() throws Exception {
		// Each level-controlled element carries its level and the code length at that level: 2 for
		// FUND_CODE, 5 for PAYOUT_CODE.
		String xml = BillElementBean.billElementToString("T11", "2026", "001");
		assertTrue(xml, xml.indexOf("LEVEL_CTRL ='1' LEVEL_CTRL_LEN='2'") > 0 && xml.indexOf("LEVEL_CTRL ='2' LEVEL_CTRL_LEN='5'") > 0);
		assertEquals("[FUND_CODE]", Arrays.asList(BillElementBean.getDecEleCodes("T11", "2026")).toString());
		Map len = new HashMap();
		len.put("FUND_CODE", "2");
		len.put("PAYOUT_CODE", "5");
		assertEquals(len, BillElementBean.getLevelCtrlFieldToLen("T11", "2026"));
		// Only PAYOUT_CODE has a parent level; its level 1 of 3-2-2 gives length 3.
		assertEquals("{PAYOUT_CODE=3}", BillElementBean.getParentLevelCtrlFieldToLen("T11", "2026").toString());
		String[] level = BillElementBean.getDataLevel("T11", "2026");
		// Entry 3 of the result lists the DEC_FLAG elements, with FUND_CODE cut by SUBSTR to its
		// 2-character level.
		assertEquals("D_ATTR1,SUBSTR(FUND_CODE,1,2) AS FUND_CODE", level[3]);
		MockHttpServletRequest request = new MockHttpServletRequest();
		Map tables = new HashMap();
		tables.put("T11_TAB", new String[] { "T11", "2026" });
		// Maps each table id to its bill type and year; the result lands in a request attribute
		// that holds one DOM Document per table id.
		BillElementBean.setElementFieldProp(request, tables);
		NodeList fields = ((Document) ((Map) request.getAttribute("tag_outer_interface_field_map_20060718")).get("T11_TAB"))
				.getElementsByTagName("field");
		TreeSet props = new TreeSet();
		for (int i = 0; i < fields.getLength(); i++) {
			Element field = (Element) fields.item(i);
			// getAttribute gives an empty string for a missing attribute, so only D_ATTR2,
			// excluded from the bill, shows a boxsetrow of -1.
			props.add(field.getAttribute("name") + ":" + field.getAttribute("isallownull") + field.getAttribute("boxsetrow"));
		}
		assertEquals("[D_ATTR1:false, D_ATTR2:true-1, D_ATTR3:true, FUND_CODE:true, OLD_FUND_CODE:false, PAYOUT_CODE:true]", props.toString());
	}
}
