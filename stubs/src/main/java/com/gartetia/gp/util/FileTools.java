/*
 * Stand-in for the absent platform's FileTools, written from the callers in src/main/java.
 * makeUploadFileName(name, contentType, unused) only hands out a new AS_FILE.FILE_ID: each of
 * its three callers (SHPub.writeAsFileTable, ImpAction.writeAsFileTable,
 * FileUpAndDownloadFtp.writeAsFileTable) inserts the AS_FILE row itself, with that id, on its own
 * connection, so inserting here as well would duplicate the key. Text files are read and written
 * as UTF-8 (the callers move text through getBytes()/new String(bytes), the default charset,
 * which is UTF-8 on this machine).
 */
package com.gartetia.gp.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.gartetia.gp.Pub;

public class FileTools {

	/** A new unique AS_FILE.FILE_ID for a file about to be stored; the caller inserts the row. */
	public static String makeUploadFileName(String fileName, String contentType, String unused) {
		return Pub.getUID();
	}

	public static String readTextFile(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	public static void writeTextFile(String path, String content) throws IOException {
		Files.write(new File(path).toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
	}

	public static boolean isExist(String path) {
		return path != null && new File(path).exists();
	}
}
