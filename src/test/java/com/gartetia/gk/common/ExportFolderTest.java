/*
 * Tests the export folder from both ends: DownloadServlet is run directly on mock requests, and
 * gkZipOrUnzip is posted through the test support. The set-up writes three files in the folder and
 * one just above it. cleanUp removes all of them and any zip, before and after each test, so both
 * the allowed and the refused paths have real files to hit.
 */
package com.gartetia.gk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.tools.zip.ZipFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

import com.gartetia.gk.GkTestSupport;

/**
 * The export folder, <IO_FILEPATH of the export rule>/serverExpFile (data.sql: target/serverExpFile):
 * DownloadServlet hands out a file by name, gkZipOrUnzip zips the chosen ones.
 */
public class ExportFolderTest extends GkTestSupport {

	/**
	 * Relative to the working directory; it must be where the export rule's path resolves, or the
	 * servlet and the zip action would look in another place.
	 */
	private final File folder = new File("target/serverExpFile");

	@Before
	public void twoExportFiles() throws Exception {
		folder.mkdirs();
		// Called after mkdirs so files left by an aborted run are gone before new ones are
		// written.
		cleanUp();
		write("EXP-T1", "0110\tN1\r\n");
		write("EXP-T2", "0110\tN2\r\n");
		// EXP-T3 stays in the folder but is never chosen, so the zip test shows that only the
		// listed names are packed.
		write("EXP-T3", "other");
		// Lands in target, one level above the folder, as the file a path leading out of the
		// folder would reach.
		write("../EXP-T0", "outside");
	}

	@After
	public void cleanUp() {
		for (String name : new String[] { "EXP-T0", "EXP-T1", "EXP-T2", "EXP-T3", "EXP-TZ.zip", "../EXP-T0", "../EXP-TZ.zip" })
			new File(folder, name).delete();
	}

	private void write(String name, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(folder, name));
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private MockHttpServletResponse download(String name) throws Exception {
		DownloadServlet servlet = new DownloadServlet();
		servlet.init(new MockServletConfig());
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/DownloadServlet");
		request.addParameter("filename", name);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	@Test
	public void downloadsAnExportedFileByName() throws Exception {
		MockHttpServletResponse response = download("EXP-T2");
		assertEquals("0110\tN2\r\n", response.getContentAsString());
		assertEquals("attachment; filename=\"EXP-T2\"", response.getHeader("Content-Disposition"));
	}

	@Test
	public void givesNothingOutsideTheExportFolder() throws Exception {
		// A name leading out of the folder and a name with no file behind it both give an empty
		// body.
		assertEquals(0, download("../EXP-T0").getContentAsByteArray().length);
		assertEquals(0, download("EXP-T9").getContentAsByteArray().length);
	}

	@Test
	public void zipsTheChosenFilesOnly() throws Exception {
		// ZipFileName has no extension; the archive appears as EXP-TZ.zip inside the export
		// folder.
		String body = post("gkZipOrUnzip", "ActionName", "ZIP", "Spath", "target", "ZipFileName", "EXP-TZ", "files",
				"EXP-T1,EXP-T2");
		assertTrue(body, body.startsWith("<return success=\"true\">"));
		ZipFile zip = new ZipFile(new File(folder, "EXP-TZ.zip"));
		List<String> names = new ArrayList<String>();
		for (java.util.Enumeration e = zip.getEntries(); e.hasMoreElements();)
			names.add(((org.apache.tools.zip.ZipEntry) e.nextElement()).getName());
		zip.close();
		// Sorted because the order of entries in the archive is not part of what is checked.
		Collections.sort(names);
		assertEquals("[EXP-T1, EXP-T2]", names.toString());
	}

	@Test
	public void refusesAZipOutsideTheExportFolder() throws Exception {
		String body = post("gkZipOrUnzip", "ActionName", "ZIP", "Spath", "target", "ZipFileName", "../EXP-TZ", "files",
				"EXP-T1");
		assertTrue(body, body.startsWith("<return success=\"false\">"));
		assertTrue(!new File(folder, "../EXP-TZ.zip").exists());
	}
}
