/*
 * Posts files through the GKUpload servlet and through gkUploadAction, then checks the response
 * text and the rows left by the plug-in that className names. Files are built in memory: xls()
 * writes an .xls sheet, and text files are plain bytes. upload() wraps either kind in a hand-made
 * multipart body, with the form fields first and the file last. clean() removes rows whose codes
 * or file names carry the UP/up prefixes used here, so each test starts from empty tables.
 */
package com.gartetia.gk.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gp.core.action.ActionDispatcherServlet;

/**
 * Uploads through the GKUpload servlet and gkUploadAction, each handing the file to the plug-in named
 * in className: payout records (GKIImportRecord, SP_GK_IMP_PAYOUT), income rows (CpIncomeImpAction,
 * SP_AFTER_CP_INCOME_IMP) and bank receipt files (sh.imp.ImpAction).
 */
public class GkUploadTest extends GkTestSupport {

	/**
	 * Class names sent as the className form field, each choosing the plug-in that handles the
	 * upload.
	 */
	private static final String PAYOUT = "com.gartetia.gk.gkaction.GKIImportRecord";
	private static final String INCOME = "com.gartetia.gk.cp.CpIncomeImpAction";
	private static final String RECEIPT = "com.gartetia.gk.sh.imp.ImpAction";

	@Before
	public void clean() {
		update("delete from MA_CP_IMP_RECORD where O_IMP_GROUP_ID like 'UP-%' or O_CO_CODE like 'UP%'");
		update("delete from CP_INCOME_IMP where CO_CODE like 'UP%'");
		// Files are deleted before their records because the subquery finds the FILE_IDs through
		// SHBA_IMP_RECORD; in the other order the stored files would stay behind.
		update("delete from AS_FILE where FILE_ID in (select IMPFILE_BLOBID from SHBA_IMP_RECORD where IMPFILE like 'up%')");
		update("delete from SHBA_IMP_RECORD where IMPFILE like 'up%'");
	}

	/** An .xls sheet of "|"-separated rows; "#" marks a number cell, an empty cell is left out. */
	private static byte[] xls(String... rows) throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		HSSFSheet sheet = book.createSheet("s");
		for (int r = 0; r < rows.length; r++) {
			HSSFRow row = sheet.createRow(r);
			// The -1 limit keeps trailing empty strings. Empty cells are then skipped, so that
			// column has no cell while later cells keep their positions: "|UP2|0102|#700" creates
			// cells 1 to 3 only.
			String[] cells = rows[r].split("\\|", -1);
			for (int c = 0; c < cells.length; c++) {
				if (cells[c].startsWith("#")) {
					// "#700" becomes the number 700.0; the text after "#" must parse as a double.
					row.createCell(c).setCellValue(Double.parseDouble(cells[c].substring(1)));
				} else if (cells[c].length() > 0) {
					row.createCell(c).setCellValue(cells[c]);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		return out.toByteArray();
	}

	/** POSTs one file and form fields as multipart to the GKUpload servlet, or to gkUploadAction. */
	private String upload(boolean servlet, String fileName, byte[] file, String... fields) throws Exception {
		// Fields come as name, value pairs. The servlet is called directly, while the action path
		// goes through ActionDispatcherServlet, which gets both the URI and the servlet path; both
		// use the shared test session.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--gk12\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1]
					+ "\r\n").getBytes("UTF-8"));
		}
		// The file part comes last, named "file", and the closing boundary ends in "--".
		body.write(("--gk12\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(file);
		body.write("\r\n--gk12--\r\n".getBytes("UTF-8"));
		MockHttpServletRequest request = new MockHttpServletRequest("POST", servlet ? "/GKUpload" : "/gkUploadAction.action");
		request.setServletPath(servlet ? "/GKUpload" : "/gkUploadAction.action");
		request.setSession(session);
		request.setContentType("multipart/form-data; boundary=gk12");
		request.setContent(body.toByteArray());
		MockHttpServletResponse response = new MockHttpServletResponse();
		if (servlet) {
			new GKUpload().doPost(request, response);
			// This body is decoded with the platform default charset, and the action's body with
			// the response's own encoding.
			return new String(response.getContentAsByteArray());
		}
		new ActionDispatcherServlet().service(request, response);
		return response.getContentAsString();
	}

	private String payout(boolean servlet, String fileName, byte[] file) throws Exception {
		// Every payout upload sends the same user, date and imp_compo_id; only the entry point,
		// file name and content change.
		return upload(servlet, fileName, file, "className", PAYOUT, "svUserID", "U12", "svTransDate", "2026-03-15",
				"imp_compo_id", "CP_II");
	}

	@Test
	public void gkUploadActionLoadsPayoutRowsFromXlsAndPreparesThem() throws Exception {
		String body = payout(false, "pay.xls", xls("O_IMP_GROUP_ID|O_CO_CODE|O_FUND_CODE|MONEY|ORG_CODE|REMARK",
				"UP-X1|UP1|0101|#1250.5|ORG1|#12345678", "|UP2|0102|#700|ORG1|second"));
		// 1250.5 + 700 = 1950.5 over the two rows read.
		assertTrue(body, body.contains("success=\"true\"") && body.contains("共有 2 条，总金额为 1950.5 的记录被读取"));
		// Both rows share one IMP_GROUP_ID, though only the first has an O_IMP_GROUP_ID.
		assertEquals("2 rows, 1 group", value("select count(*) || ' rows, ' || count(distinct IMP_GROUP_ID) || ' group'"
				+ " from MA_CP_IMP_RECORD where O_CO_CODE in ('UP1', 'UP2')"));
		// the second row's leading empty cell keeps its column; SP_GK_IMP_PAYOUT filled the codes and ND
		assertEquals("UP2|0102|700|2026|1|04", row("select CO_CODE || '|' || FUND_CODE || '|' || MONEY || '|' || ND"
				+ " || '|' || IS_VALID || '|' || IMP_TYPE X from MA_CP_IMP_RECORD where O_CO_CODE = 'UP2'").get("X"));
		// a number cell in a text column is stored as its plain digits, not as 1.2345678E7
		assertEquals("12345678", value("select REMARK from MA_CP_IMP_RECORD where O_CO_CODE = 'UP1'"));
	}

	@Test
	public void gkUploadServletLoadsPayoutRowsFromTxtKeepingTrailingEmptyCellsSkippingBlankLines() throws Exception {
		// Tab-separated. The UP3 line ends with an empty REMARK, and the last line holds only tabs
		// and must be skipped rather than read as a third record.
		String body = payout(true, "pay.txt", ("O_IMP_GROUP_ID\tO_CO_CODE\tMONEY\tREMARK\n"
				+ "UP-T1\tUP3\t300\t\nUP-T1\tUP4\t45.25\tlast\n\t\t\t\n").getBytes("UTF-8"));
		// 300 + 45.25 = 345.25 from two records.
		assertTrue(body, body.contains("success=\"true\"") && body.contains("共有 2 条，总金额为 345.25"));
		assertEquals("345.25", num("select sum(MONEY) from MA_CP_IMP_RECORD where O_IMP_GROUP_ID = 'UP-T1'"));
		// The trailing empty cell is stored as null, so this finds UP3.
		assertEquals("UP3", value("select CO_CODE from MA_CP_IMP_RECORD where O_IMP_GROUP_ID = 'UP-T1' and REMARK is null"));
		// from .xls: a stray cell beyond the header is not used; a number cell in REMARK keeps its plain digits
		body = payout(true, "pay.xls", xls("O_IMP_GROUP_ID|MONEY|REMARK", "UP-W1|#5|#12345678|note"));
		assertTrue(body, body.contains("success=\"true\"") && body.contains("共有 1 条"));
		assertEquals("12345678", value("select REMARK from MA_CP_IMP_RECORD where O_IMP_GROUP_ID = 'UP-W1'"));
	}

	@Test
	public void payoutUploadRefusesATitleOnlyFileAnUnknownColumnAndARepeatedBatch() throws Exception {
		// A header-only file still gets success="true", so the check is on the message, not on the
		// flag.
		String body = payout(true, "t.xls", xls("O_IMP_GROUP_ID|MONEY"));
		assertTrue(body, body.contains("success=\"true\"") && body.contains("文件中仅包含标题行"));
		body = payout(false, "bad.xls", xls("O_IMP_GROUP_ID|NO_SUCH_COL|MONEY", "UP-B1|x|#5"));
		assertTrue(body, body.startsWith("<return success=\"false\">") && body.contains("文件标题行中的字段名无效：NO_SUCH_COL"));
		// The first UP-R1 upload goes through the action and the repeat through the servlet, so
		// the duplicate check spans both entry points.
		payout(false, "a.xls", xls("O_IMP_GROUP_ID|MONEY", "UP-R1|#5"));
		body = payout(true, "a.xls", xls("O_IMP_GROUP_ID|MONEY", "UP-R1|#5"));
		assertTrue(body, body.contains("该批次数据已经导入系统中，不能重复导入"));
		// Only UP-R1's single row exists: the header-only, bad-column and repeated uploads stored
		// nothing.
		assertEquals("1", num("select count(*) from MA_CP_IMP_RECORD where O_IMP_GROUP_ID like 'UP-%'"));
	}

	@Test
	public void incomeRowsAreInsertedStampedWithTheFileAndATitleOnlyFileIsRefused() throws Exception {
		// UP5 leaves IMP_MONEY1 empty, and UP7 has no fifth cell at all.
		String body = upload(false, "inc.xls", xls("CO_CODE|FUND_CODE|PAYOUT_CODE|IMP_MONEY1|IMP_MONEY2",
				"UP5|0101|201||#80", "UP6|0102|202|#60.5|#9.5", "UP7|0103|203|#5"), "className", INCOME, "svNd", "2026",
				"svUserID", "U12", "svTransDate", "2026-03-15", "compoID", "CP_INCOME_IMP", "fieldSeparator", ",");
		assertTrue(body, body.contains("success=\"true\">处理成功"));
		// The empty IMP_MONEY1 is stored as 0, and each row is stamped with the file name, user
		// and year from the form.
		assertEquals("UP5|0101|201|0|80|inc.xls|U12|2026", row("select CO_CODE || '|' || FUND_CODE || '|' || PAYOUT_CODE"
				+ " || '|' || IMP_MONEY1 || '|' || IMP_MONEY2 || '|' || IMP_FILE || '|' || INPUTOR || '|' || ND X"
				+ " from CP_INCOME_IMP where CO_CODE = 'UP5'").get("X"));
		// 60.5 + 9.5 = 70.
		assertEquals("70", num("select IMP_MONEY1 + IMP_MONEY2 from CP_INCOME_IMP where CO_CODE = 'UP6'"));
		// UP7 has no IMP_MONEY2 cell: the missing trailing column is empty, not a column-count error
		assertEquals("5", num("select IMP_MONEY1 from CP_INCOME_IMP where CO_CODE = 'UP7'"));
		// A header-only text file, comma-separated to match fieldSeparator, sent through the
		// servlet.
		body = upload(true, "inc.txt", "CO_CODE,FUND_CODE\n".getBytes("UTF-8"), "className", INCOME, "svNd", "2026",
				"compoID", "CP_INCOME_IMP", "fieldSeparator", ",");
		assertTrue(body, body.contains("文件中仅包含标题行"));
	}

	@Test
	public void receiptFilesAreStoredAndLoggedUnprocessed() throws Exception {
		// This upload's response is not checked; its record is read below.
		upload(true, "up_0315.txt", "line 1\nline 2\n".getBytes("UTF-8"), "className", RECEIPT, "isOri", "true",
				"svOperatorId", "U12");
		String body = upload(false, "upsq.txt", "x\n".getBytes("UTF-8"), "className", RECEIPT, "isOri", "true",
				"svOperatorId", "U12");
		assertTrue(body, body.contains("上传成功！"));
		// The record is left unprocessed (IS_PROCESS N), and the file is stored byte for byte,
		// both newlines included.
		assertEquals("up|N|line 1\nline 2\n", row("select R.IMP_TYPE || '|' || R.IS_PROCESS || '|' ||"
				+ " UTF8TOSTRING(F.FILE_CONTENT) X from SHBA_IMP_RECORD R join AS_FILE F on F.FILE_ID = R.IMPFILE_BLOBID"
				+ " where R.IMPFILE = 'up_0315.txt'").get("X"));
		// A different file name gives a different IMP_TYPE: "sqzf" here against "up" above. Both
		// names start with "up", so clean() removes them.
		assertEquals("sqzf", value("select IMP_TYPE from SHBA_IMP_RECORD where IMPFILE = 'upsq.txt'"));
	}
}
