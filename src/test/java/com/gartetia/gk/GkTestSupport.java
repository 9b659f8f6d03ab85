package com.gartetia.gk;

import java.util.Map;

import javax.sql.DataSource;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ActionDispatcherServlet;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.ServiceFacade;

/**
 * Runs actions as the program does: the Spring context of web.xml over an in-memory H2 database
 * made from schema.sql and data.sql, a signed-in session, and POST /<beanId>.action through the
 * dispatcher.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = { "classpath:applicationContext-host.xml", "classpath:applicationContext-gk.xml" })
public abstract class GkTestSupport {

	static {
		// Set in a static block, so the URL is in place before any test instance exists.
		// MODE=Oracle accepts Oracle SQL, NON_KEYWORDS=MONTH lets MONTH be a column name, and
		// DB_CLOSE_DELAY=-1 keeps the in-memory database, and so all rows, for the life of the
		// JVM.
		System.setProperty("gk.db.url", "jdbc:h2:mem:gktest;MODE=Oracle;NON_KEYWORDS=MONTH;DB_CLOSE_DELAY=-1");
	}

	@Autowired
	@Qualifier("myDataSource")
	protected DataSource ds;

	// JUnit builds a new instance per test method, so a test's setAttribute on the session never
	// reaches other tests.
	protected MockHttpSession session = signIn("U01", "2026");

	protected static MockHttpSession signIn(String userId, String year) {
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("svUserID", userId);
		session.setAttribute("svUserName", "user " + userId);
		session.setAttribute("svNd", year);
		session.setAttribute("svCoCode", "001");
		session.setAttribute("svCoName", "unit 001");
		session.setAttribute("svTransDate", year + "-03-15");
		session.setAttribute("svSysDate", year + "-03-15");
		session.setAttribute("svFiscalPeriod", "3");
		return session;
	}

	/** POSTs name/value pairs to /beanId.action and returns the body. */
	protected String post(String beanId, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/" + beanId + ".action");
		// The mock constructor sets only the request URI, so the servlet path is set separately
		// for code that reads it.
		request.setServletPath("/" + beanId + ".action");
		request.setSession(session);
		// Params are name, value pairs. An odd count throws ArrayIndexOutOfBoundsException, and a
		// repeated name adds a second value.
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A fresh dispatcher is made for each call and init is never called on it.
		new ActionDispatcherServlet().service(request, response);
		return response.getContentAsString();
	}

	protected int update(String sql, Object... params) {
		return DBHelper.executeUpdate(ds, sql, params);
	}

	protected Object value(String sql, Object... params) {
		return DBHelper.queryOneValue(ds, sql, params);
	}

	/** A number the query gives, as plain text without trailing zeros ("900.5", "0"); null for none. */
	protected String num(String sql, Object... params) {
		Object value = value(sql, params);
		// Scale and exponent are dropped: "220.00" gives "220", and "1E+2" gives "100" because
		// toPlainString undoes the exponent that stripTrailingZeros may leave.
		return value == null ? null : new java.math.BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
	}

	protected Map row(String sql, Object... params) {
		return DBHelper.queryOneRow(ds, sql, params);
	}

	/** A new workflow draft of the component, held by userId (its id is the bill's PROCESS_INST_ID). */
	protected String draft(String compoId, String userId) throws Exception {
		return ((ServiceFacade) ApplusContext.getBean("serviceFacade")).createDraft(compoId, "test", null, userId);
	}

	/** Client grid data of one table: <data><table name="T">records</table></data>. */
	protected static String grid(String table, String... records) {
		StringBuffer sb = new StringBuffer("<data><table name=\"").append(table).append("\">");
		for (int i = 0; i < records.length; i++) {
			sb.append(records[i]);
		}
		return sb.append("</table></data>").toString();
	}

	/** One grid record; newValues and oldValues as "F=v,F=v" (either may be empty). */
	protected static String record(String action, String rowId, String newValues, String oldValues) {
		return "<record action=\"" + action + "\" rowid=\"" + rowId + "\"><newvalue>" + fields(newValues)
				+ "</newvalue><oldvalue>" + fields(oldValues) + "</oldvalue></record>";
	}

	private static String fields(String values) {
		StringBuffer sb = new StringBuffer();
		// "".split(",") would give one empty pair, so empty input is handled first.
		String[] pairs = values.length() == 0 ? new String[0] : values.split(",");
		for (int i = 0; i < pairs.length; i++) {
			// Limit 2 keeps any '=' inside the value. A value can't hold a comma, a pair without
			// '=' throws, and nothing is XML-escaped.
			String[] pair = pairs[i].split("=", 2);
			sb.append('<').append(pair[0]).append('>').append(pair[1]).append("</").append(pair[0]).append('>');
		}
		return sb.toString();
	}
}
