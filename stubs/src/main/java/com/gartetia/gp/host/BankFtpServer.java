/*
 * Stands in for the bank's FTP server that sh/ftp/FileUpAndDownloadFtp exchanges files with,
 * written from that caller and the keys of applications/ftp_config.prop: Apache FtpServer on
 * 127.0.0.1:ftpPort, one user (user/password) with write rights, whose home holds the folders
 * ftpuploaddir (files sent to the bank), ftpdownloaddir (receipts the bank leaves for us) and
 * ftpdownloaddirbak (receipts already fetched).
 */
package com.gartetia.gp.host;

import java.io.File;
import java.util.Collections;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.gartetia.gk.sh.config.FTPConfiger;

public class BankFtpServer {

	/** Starts the server for the given settings, with its files under home; stop() ends it. */
	public static FtpServer start(Properties p, File home) throws Exception {
		String[] dirs = { "ftpuploaddir", "ftpdownloaddir", "ftpdownloaddirbak" };
		for (int i = 0; i < dirs.length; i++) {
			new File(home, p.getProperty(dirs[i]).trim()).mkdirs();
		}
		FtpServerFactory server = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(Integer.parseInt(p.getProperty("ftpPort").trim()));
		server.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(p.getProperty("user").trim());
		user.setPassword(p.getProperty("password").trim());
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		server.getUserManager().save(user);
		FtpServer ftp = server.createServer();
		ftp.start();
		return ftp;
	}

	/** Runs until killed; args[0] is the server's root folder (default target/bank-ftp). */
	public static void main(String[] args) throws Exception {
		File home = new File(args.length > 0 ? args[0] : "target/bank-ftp");
		Properties p = FTPConfiger.getProperties();
		start(p, home);
		System.out.println("bank FTP server on 127.0.0.1:" + p.getProperty("ftpPort").trim() + ", files in "
				+ home.getAbsolutePath());
		Thread.currentThread().join();
	}
}
