/*
 * Runs the FTP timer task against an FTP server on loopback, whose root folder bank holds the
 * upload, download and download-bak folders the task works on. bankServerAndFolders points the
 * shared FTPConfiger properties at a free port and at folders under target/ftp-test, sets
 * OPT_SHBA_EXPFILE_PATH to the local upload folder and starts the server; stop shuts the server
 * down and writes the saved option value back. Each test seeds vouchers and receipt files, runs
 * the task once or twice, then checks both folder trees and the CP_VOUCHER and SHBA_IMP_RECORD
 * rows.
 */
package com.gartetia.gk.sh.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.gartetia.gk.GkTestSupport;
import com.gartetia.gk.sh.config.FTPConfiger;
import com.gartetia.gp.host.BankFtpServer;

/** The FTP job: one run of the timer task against the bank's FTP server (stand-in) on loopback. */
public class FileUpAndDownloadFtpTest extends GkTestSupport {

	private final File dir = new File("target/ftp-test");
	private final File bank = new File(dir, "bank");
	private FtpServer server;
	private String exportPath;

	@Before
	public void bankServerAndFolders() throws Exception {
		// Clears rows left by earlier runs, matched by the SHF- ids, the RXF bank number, error
		// file names and the instance ids 9101 to 9109 that voucher derives.
		update("delete from CP_VOUCHER where CP_VOUCHER_ID like 'SHF-%'");
		update("delete from SHBA_IMP_RECORD where IMPFILE like '%RXF%' or IMPFILE like 'error%'");
		update("delete from WF_INSTANCE where INSTANCE_ID between 9101 and 9109");
		update("delete from MA_BANK_ACC where BANK_ACC_CODE = 'SHFA'");
		update("delete from MA_CP_BANK_BAL where BANK_CODE = 'SHFB'");
		update("insert into MA_BANK_ACC (ND, CO_CODE, ACCO_TYPE, BANK_CODE, BANK_ACC_CODE) values (2026, 'SHFC01', '04', 'SHFB', 'SHFA')");
		update("insert into MA_CP_BANK_BAL (ND, BANK_CODE, FUND_CODE, PAY_ACC_NO, RECE_ACC_NO) values (2026, 'SHFB', '0', '100', '200')");
		deleteAll(dir);
		Properties p = FTPConfiger.getProperties();
		// Port 0 lets the system pick a free port, and the socket is closed again so the server
		// can bind that port.
		ServerSocket socket = new ServerSocket(0);
		p.setProperty("ftpPort", String.valueOf(socket.getLocalPort()));
		socket.close();
		String[] local = { "localuploaddir", "localdownloaddir", "localuploaddirbak", "localdownloaddirbak" };
		for (int i = 0; i < local.length; i++) {
			// Only the two working folders are created, because for the two backup folders the
			// empty name just recreates dir. The dated backup folders that the assertions read
			// must therefore be made by the task.
			new File(dir, i < 2 ? local[i] : "").mkdirs();
			p.setProperty(local[i], dir.getPath() + "/" + local[i] + "/");
		}
		p.setProperty("isAutoExport", "Y");
		p.setProperty("isAutoImport", "Y");
		String[] others = { "isAtuoAvpm", "isAutoAvadj", "isAutoDp", "isAutoDv", "isAutoDvdw" };
		for (int i = 0; i < others.length; i++) {
			p.setProperty(others[i], "N");
		}
		exportPath = (String) value("select OPT_VAL from AS_OPTION where OPT_ID = 'OPT_SHBA_EXPFILE_PATH'");
		update("update AS_OPTION set OPT_VAL = ? where OPT_ID = 'OPT_SHBA_EXPFILE_PATH'", dir.getPath() + "/localuploaddir");
		server = BankFtpServer.start(p, bank);
	}

	@After
	public void stop() {
		server.stop();
		update("update AS_OPTION set OPT_VAL = ? where OPT_ID = 'OPT_SHBA_EXPFILE_PATH'", exportPath);
	}

	/**
	 * listFiles gives null for a plain file or a missing path, which ends the recursion. Children
	 * go first because a folder must be empty before it can be deleted.
	 */
	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteAll(children[i]);
		}
		f.delete();
	}

	/**
	 * VOU_NO swaps SHF- for VSF, and the process instance adds the fifth character to 9100, so
	 * SHF-4 gives VSF4 and 9104. Ids must therefore end in a single digit.
	 */
	private void voucher(String id, String bank, String dealState, String exported) {
		update("insert into CP_VOUCHER (CP_VOUCHER_ID, VOU_NO, ND, A_STATUS_CODE, IS_SUM_CP_VOUCHER, VOU_TYPE, IS_SHBA_EXPORT, IS_VALID,"
				+ " PAYTYPE_CODE, PAY_BANKNO, FUND_CODE, CO_CODE, CUR_MONEY, ORG_MONEY, CDATE, PROC_DATE, DEAL_STATE, CP_ADJUST_CODE, STAMP,"
				+ " PROCESS_INST_ID, AUDITOR_ID) values (?, ?, 2026, '3', '0', '1', ?, '1', '0202', ?, '0101', 'SHFC01', 80, 80,"
				+ " DATE '2026-12-01', DATE '2026-12-01', ?, '101', 0, ?, 'U02')", id, id.replace("SHF-", "VSF"), exported, bank, dealState,
				9100 + id.charAt(4) - '0');
	}

	@Test
	public void exportsAndSendsThenFetchesRecordsAndImportsReceipts() throws Exception {
		// SHF-1 still has to be exported, while SHF-2 and SHF-3 were sent and are confirmed by the
		// receipt below. The receipt's first line gives the total 160.00 and the count of 2 lines.
		voucher("SHF-1", "RXF", "0", "N");
		voucher("SHF-2", "RXF", "1", "Y");
		voucher("SHF-3", "RXF", "1", "Y");
		String receipt = "sqzf_01_RXF_20261212_001.txt";
		String line = ",20261201,%s,RXF,N1,payer,node,P1,80.00,80.00,payee,node,R1,GB1,10,201,note,0\r\n";
		Files.write(new File(bank, "download/" + receipt).toPath(), ("160.00,2\r\n" + String.format(line, "VSF2")
				+ String.format(line, "VSF3")).getBytes(StandardCharsets.UTF_8));
		Files.write(new File(bank, "download/readme.doc").toPath(), "not a receipt".getBytes(StandardCharsets.UTF_8));

		// The second run must not import anything twice, so the record count checked below stays
		// at 1.
		new FileUpAndDownloadFtp().run();
		new FileUpAndDownloadFtp().run();

		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String sent = "sq_01_RXF_0_" + today + "_001.txt";
		assertTrue(Arrays.asList(new File(bank, "upload").list()).contains(sent));
		assertTrue(Arrays.asList(new File(dir, "localuploaddirbak/" + today).list()).contains(sent));
		assertEquals(0, new File(dir, "localuploaddir").list().length);
		assertEquals("1,Y," + sent, value("select DEAL_STATE || ',' || IS_SHBA_EXPORT || ',' || D_ATTR4 from CP_VOUCHER where CP_VOUCHER_ID = 'SHF-1'"));

		// The fetched receipt moves to download-bak on the server and to the dated local backup.
		// The file that is not a receipt stays in download.
		assertEquals("[readme.doc]", Arrays.toString(new File(bank, "download").list()));
		assertEquals("[" + receipt + "]", Arrays.toString(new File(bank, "download-bak").list()));
		assertEquals("[" + receipt + "]", Arrays.toString(new File(dir, "localdownloaddirbak/" + today).list()));
		assertEquals("1,sqzf,bank,Y", value("select count(*) || ',' || max(R.IMP_TYPE) || ',' || max(R.IMP_OPERATOR) || ',' || max(R.IS_PROCESS)"
				+ " from SHBA_IMP_RECORD R join AS_FILE F on F.FILE_ID = R.IMPFILE_BLOBID where R.IMPFILE = ? and F.FULL_NAME = ?", receipt, receipt));
		assertEquals("4,4", value("select min(DEAL_STATE) || ',' || max(DEAL_STATE) from CP_VOUCHER where CP_VOUCHER_ID in ('SHF-2', 'SHF-3')"));
	}

	@Test
	public void aReceiptThatCannotBeFetchedStaysOnTheServerAndNoOldCopyIsStored() throws Exception {
		String receipt = "sqzf_01_RXF_20261212_002.txt";
		// A copy with the same name already waits locally, and on the server the receipt's name is
		// taken by a folder, so the fetch fails.
		Files.write(new File(dir, "localdownloaddir/" + receipt).toPath(), "0.00,0\r\n".getBytes(StandardCharsets.UTF_8));
		new File(bank, "download/" + receipt).mkdir();

		new FileUpAndDownloadFtp().run();

		assertTrue(new File(bank, "download/" + receipt).exists());
		assertEquals("0", num("select count(*) from SHBA_IMP_RECORD where IMPFILE = ?", receipt));
	}

	@Test
	public void anErrorReceiptRejectsItsVouchersAndSendsTheOthersAgain() throws Exception {
		// Both vouchers are unexported, so the run sends them in the file named by sent. The run
		// also fetches the error receipt for that name, whose one record line rejects VSF4 and
		// whose last line is blank.
		voucher("SHF-4", "RY", "0", "N");
		voucher("SHF-5", "RY", "0", "N");
		for (int i = 4; i <= 5; i++) {
			update("insert into WF_INSTANCE (INSTANCE_ID, TEMPLATE_ID, COMPO_ID, OWNER, STATUS, END_TIME) values (?, 104, 'CP_AV', 'U01', 2,"
					+ " '20261201000000')", 9100 + i);
		}
		String sent = "sq_01_RY_0_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_001.txt";
		Files.write(new File(bank, "download/error_" + sent).toPath(), "VSF4,wrong account\r\n \r\n".getBytes(StandardCharsets.UTF_8));

		new FileUpAndDownloadFtp().run();

		assertTrue(Arrays.asList(new File(bank, "upload").list()).contains(sent));
		// SHF-4 returns with A_STATUS_CODE 4, the bank's text as its opinion, its export flag set
		// to N and its workflow instance at status 0.
		assertEquals("4,wrong account,N,0", value("select A_STATUS_CODE || ',' || A_OPINION || ',' || IS_SHBA_EXPORT || ',' || I.STATUS"
				+ " from CP_VOUCHER V join WF_INSTANCE I on I.INSTANCE_ID = V.PROCESS_INST_ID where CP_VOUCHER_ID = 'SHF-4'"));
		// SHF-5 keeps status 3 and flag Y, is now recorded under the error_ file name, and that
		// file stays in the local upload folder.
		assertEquals("3,Y,error_" + sent, value("select A_STATUS_CODE || ',' || IS_SHBA_EXPORT || ',' || D_ATTR4 from CP_VOUCHER"
				+ " where CP_VOUCHER_ID = 'SHF-5'"));
		assertTrue(new File(dir, "localuploaddir/error_" + sent).exists());
	}
}
