/*
 * Loads one properties file from a fixed path under the working directory and hands out its FTP
 * settings through static getters. Every getter calls getProperties, which reads the file on the
 * first successful call and keeps the Properties in a static field for the life of the class, so
 * later edits to the file are not seen. Each getter fetches one key, trims it, and turns a missing
 * key or any other failure into a logged BusinessException. The port and timeout getters also
 * parse the trimmed text as an int. Several getters share a key: three user getters read
 * uploaduserid, and getisAutoAvdw reads isAutoAvadj.
 */
package com.gartetia.gk.sh.config;

import com.gartetia.gp.BusinessException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FTPConfiger {

	private static Logger logger = Logger.getLogger(FTPConfiger.class);
	//ftp_config.prop文件内容的缓存
	private static Properties properties = null;
	
	/**
	 * This is built once when the class loads, from the working directory at that moment. A later
	 * change to user.dir does not move it.
	 */
	public static final String CONFIG_FILE_PATH = new StringBuffer()
	.append(System.getProperty("user.dir"))
	.append(File.separator)
	.append("applications/ftp_config.prop")
	.toString();
	/**
	 * 读取配置文件
	 * @return
	 * @throws BusinessException 
	 */
	public static Properties getProperties() throws BusinessException
	{
		// A non-null cache means an earlier call loaded, and then closed, the file. The same
		// instance goes to every caller, so a change one caller makes to it is seen by all later
		// getters.
		if(properties!=null){
			return properties;
		}
		
		Properties p;
		// This stays null until the constructor succeeds, so the finally block closes only a
		// stream that was really opened.
		FileInputStream fileInputStream = null;
		try {
			p = new Properties();
			// FileInputStream throws FileNotFoundException when the path is missing, is a
			// directory, or cannot be opened. All of these end in the first catch. For example,
			// user.dir /opt/app resolves to /opt/app/applications/ftp_config.prop.
			fileInputStream = new FileInputStream(CONFIG_FILE_PATH);
			p.load(fileInputStream);
		} catch (FileNotFoundException e) {
			// The log and the exception both carry the resolved path, which shows where user.dir
			// pointed when the class loaded.
			logger.error(new StringBuffer().append("ftp配置文件未找到！Path=").append(CONFIG_FILE_PATH).toString());
			throw new BusinessException(new StringBuffer().append("ftp配置文件未找到！Path=").append(CONFIG_FILE_PATH).toString());
		} catch (IOException e) {
			logger.error(new StringBuffer().append("ftp配置文件读取时发生错误！原因：").append(e.getMessage()).toString());
			throw new BusinessException(new StringBuffer().append("ftp配置文件读取时发生错误！原因：").append(e.getMessage()).toString());
		} finally {
			// Closing runs on the success path and on both failure paths. If close itself fails,
			// its BusinessException leaves the finally block and replaces any exception already on
			// its way out. The cache then stays null.
			try {
				if(fileInputStream!=null){
					fileInputStream.close();
				}
			} catch (IOException e) {
				logger.error(new StringBuffer().append("ftp配置文件关闭时发生错误！原因").append(e.getMessage()).toString());
				throw new BusinessException(new StringBuffer().append("ftp配置文件关闭时发生错误！原因").append(e.getMessage()).toString());
			}
		}
		// This is reached only when open, load and close all succeeded. A failed attempt therefore
		// caches nothing, and the next getter call tries the file again.
		properties = p;
		return properties;
	}
	/**
	 * 读取ftp服务器地址 
	 * @return
	 * @throws BusinessException 
	 */
	public static String getFtpServerAddress() throws BusinessException
	{
		// Starts empty so the catch block has a value to print. The assignment happens only after
		// trim succeeds, and nothing after it can throw. So the read value in every getter's error
		// message is always empty.
		String ftpServerAddress = "";
		// This call sits outside the try, so a BusinessException from loading passes straight to
		// the caller without a second log line.
		Properties p = getProperties();
		try {
			// A missing key makes getProperty return null, and trim then throws
			// NullPointerException, which the catch turns into BusinessException. Spaces are
			// removed, so "ftpServer= host " yields "host". A key with nothing after the separator
			// yields "" with no error.
			ftpServerAddress = p.getProperty("ftpServer").trim();
		} catch (Exception e) {
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp服务器地址(ftpServer)出错！读取的值为： ")
			.append(ftpServerAddress)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return ftpServerAddress;
	}
	/**
	 * 读取ftp服务器端口 
	 * @return
	 * @throws BusinessException 
	 */
	public static int getFtpServerPort() throws BusinessException
	{
		String ftpPort = "";
		Properties p = getProperties();
		try {
			// Same pattern as the server address. Only a missing key is caught here.
			ftpPort = p.getProperty("ftpPort").trim();
		} catch (Exception e) {
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp服务器端口(ftpPort)出错！读取的值为： ")
			.append(ftpPort)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		// Parsing happens outside the try, so "21x" or "" escapes as NumberFormatException rather
		// than the logged BusinessException. "  21 " becomes "21" and then 21. No port range is
		// checked.
		return Integer.parseInt(ftpPort);
	}
	/**
	 * 读取登录者姓名
	 * @return
	 * @throws BusinessException 
	 */
	public static String getUser() throws BusinessException{
		String user = "";
		Properties p = getProperties();
		try {
			// An empty user value is returned as "" without error.
			user = p.getProperty("user").trim();
		} catch (Exception e) {
			String message = new StringBuffer()
			.append("ftp配置文件读取登录者姓名(user)出错！读取的值为： ")
			.append(user)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return user;
	}
	/**
	 * 读取登录者密码
	 * @return
	 * @throws BusinessException 
	 */
	public static String getPassword() throws BusinessException{
		String password = "";
		Properties p = getProperties();
		try {
			// Trimming applies here too, so a password cannot begin or end with spaces in this
			// file.
			password = p.getProperty("password").trim();
		} catch (Exception e) {
			String message = new StringBuffer()
			.append("ftp配置文件读取登录者密码(password)出错！读取的值为： ")
			.append(password)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return password;
	}
	/**
	 * 读取本地上传ftp目录
	 * @return
	 * @throws BusinessException 
	 */
	public static String getLocaluploaddir() throws BusinessException{
		String localuploaddir = "";
		Properties p = getProperties();
		try {
			// The path is returned as text. Nothing here checks that the directory exists or ends
			// with a separator.
			localuploaddir = p.getProperty("localuploaddir").trim();
		} catch (Exception e) {
			String message = new StringBuffer()
			.append("ftp配置文件读取本地上传ftp目录(localuploaddir)出错！读取的值为： ")
			.append(localuploaddir)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return localuploaddir;
	}
	/**
	 * 读取本地本地上传ftp备份目录
	 * @return
	 * @throws BusinessException 
	 */
	public static String getLocaluploaddirbak() throws BusinessException{
		String localuploaddirbak = "";
		Properties p = getProperties();
		try {
			// Read from its own key, independent of localuploaddir.
			localuploaddirbak = p.getProperty("localuploaddirbak").trim();
		} catch (Exception e) {
			String message = new StringBuffer()
			.append("ftp配置文件读取本地本地上传ftp备份目录(localuploaddirbak)出错！读取的值为： ")
			.append(localuploaddirbak)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return localuploaddirbak;
	}
	/**
	 * 读取本地下载ftp目录
	 * @return
	 * @throws BusinessException 
	 */
	public static String getLocaldownloaddir() throws BusinessException{
		String localdownloaddir = "";
		Properties p = getProperties();
		try {
			// Same missing-key rule as the other directory getters. An empty value comes back as
			// "".
			localdownloaddir = p.getProperty("localdownloaddir").trim();
		} catch (Exception e) {
			String message = new StringBuffer()
			.append("ftp配置文件读取本地下载ftp目录(localdownloaddir)出错！读取的值为： ")
			.append(localdownloaddir)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return localdownloaddir;
	}
	/**
	 * 读取本地下载ftp备份目录
	 * @return
	 * @throws BusinessException
	 */
	public static String getLocaldownloaddirbak() throws BusinessException {
		String localdownloaddirbak = "";
		Properties p = getProperties();
		try {
			// A missing localdownloaddirbak key fails on its own, even when localdownloaddir is
			// present.
			localdownloaddirbak = p.getProperty("localdownloaddirbak").trim();
		} catch (Exception e) {
			String message = new StringBuffer()
			.append("ftp配置文件读取本地下载ftp目录(localdownloaddirbak)出错！读取的值为： ")
			.append(localdownloaddirbak)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return localdownloaddirbak;
	}
	/**
	 * 读取ftp下载目录
	 * @return
	 * @throws BusinessException 
	 */
	public static String getFtpdownloaddir() throws BusinessException{
		String ftpdownloaddir = "";
		Properties p = getProperties();
		try {
			// Returned untouched apart from trimming. Remote path syntax is up to the FTP code
			// that uses it.
			ftpdownloaddir = p.getProperty("ftpdownloaddir").trim();
		} catch (Exception e) {
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp下载目录(ftpdownloaddir)出错！读取的值为： ")
			.append(ftpdownloaddir)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return ftpdownloaddir;
	}
	/**
	 * 读取ftp下载备份目录
	 * @return
	 * @throws BusinessException 
	 */
	public static String getftpdownloaddirbak() throws BusinessException{
		String ftpdownloaddirbak = "";
		Properties p = getProperties();
		try {
			// The key name is all lower case and must match exactly, because Properties keys are
			// case-sensitive.
			ftpdownloaddirbak = p.getProperty("ftpdownloaddirbak").trim();
		} catch (Exception e) {
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp下载备份目录(ftpdownloaddirbak)出错！读取的值为： ")
			.append(ftpdownloaddirbak)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return ftpdownloaddirbak;
	}
	/**
	 * 读取ftp上传本地文件目录
	 * @return
	 * @throws BusinessException 
	 */
	public static String getFtpuploaddir() throws BusinessException{
		String ftpuploaddir = "";
		Properties p = getProperties();
		try {
			// The same key-to-text rule applies, with no check of the remote directory.
			ftpuploaddir = p.getProperty("ftpuploaddir").trim();
		} catch (Exception e) {
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp上传本地文件目录(ftpuploaddir)出错！读取的值为： ")
			.append(ftpuploaddir)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return ftpuploaddir;
	}
	
	/**
	 * 读取ftp上传下载文件的时间间隔
	 * @返回ftp上传下载文件的时间间隔
	 * @throws BusinessException
	 */
	public static int getFtpTimeout() throws BusinessException{
		String timeout = "";
		Properties p = getProperties();
		try {
			// Read as text and parsed after the try, like the port. For example, " 30 " gives 30,
			// and "30s" throws NumberFormatException.
			timeout = p.getProperty("timeout").trim();
		}
		catch (Exception e){
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp上传下载文件的时间间隔(timeout)出错！读取的值为： ")
			.append(timeout)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return Integer.parseInt(timeout);
	}
	/**
	 * 读取上传文件人的用户id
	 * 
	 * @返回上传文件人的用户id
	 * @throws BusinessException
	 */
	public static String getuploaduserid() throws BusinessException{
		String uploaduserid = "";
		Properties p = getProperties();
		try {
			// The plain key uploaduserid. The other three user getters below also read this key.
			uploaduserid = p.getProperty("uploaduserid").trim();
		}
		catch(Exception e){
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp上传下载文件的上传用户信息(uploaduserid)出错！读取的值为： ")
			.append(uploaduserid)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return uploaduserid;
	}
	/**
	 * 读取上传文件人的用户名，取自uploaduserid配置项
	 * 
	 * @return上传文件人的用户名称
	 * @throws BusinessException
	 */
	public static String getuploadusername() throws BusinessException{
		String uploadusername ="";
		Properties p = getProperties();
		try {
			// Because the key matches getuploaduserid, both methods always return identical text
			// for a given file.
			uploadusername = p.getProperty("uploaduserid").trim();
		}
		catch (Exception e){
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp上传下载文件的上传用户信息(uploadusername)出错！读取的值为： ")
			.append(uploadusername)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return uploadusername;
	}
	/**
	 * 读取下载文件人的用户名id，取自uploaduserid配置项
	 * 
	 * @returnh下载文件人的用户名id
	 * @throws BusinessException
	 */
	public static String getdownloaduserid() throws BusinessException{
		String downloaduserid = "";
		Properties p = getProperties();
		try{
			// The download identity comes from uploaduserid as well. A downloaduserid line in the
			// file is never read.
			downloaduserid = p.getProperty("uploaduserid").trim();
		}
		catch(Exception e){
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp上传下载文件的下载用户信息(downloaduserid)出错！读取的值为： ")
			.append(downloaduserid)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return downloaduserid;
	}
	/**
	 * 读取下载文件人的用户名称，取自uploaduserid配置项
	 * 
	 * @read下载文件人的用户名称
	 * @throws BusinessException
	 */
	public static String getdownloadusername() throws BusinessException{
		String downloadusername ="";
		Properties p = getProperties();
		try{
			// All four user getters return the same value. Changing uploaduserid changes them
			// together.
			downloadusername = p.getProperty("uploaduserid").trim();
		}
		catch(Exception e){
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp上传下载文件的下载用户信息(downloadusername)出错！读取的值为： ")
			.append(downloadusername)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return downloadusername;
	}
	
	/**
	 * 读取是否自动导出信息
	 * read是否自动导出信息
	 * @throws BusinessException
	 */
	public static String getisAutoExport() throws BusinessException{
		String isAutoExport = "";
		Properties p = getProperties();
		try{
			// The flag is returned as raw text with no boolean parsing. Values such as "Y", "y" or
			// "true" reach callers unchanged for them to interpret.
			isAutoExport = p.getProperty("isAutoExport").trim();
		}
		catch(Exception e){
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp上传下载文件的是否自动导出信息(isAutoExport)出错！读取的值为： ")
			.append(isAutoExport)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return isAutoExport;
	}
	
	/**
	 * 读取是否自动导出信息(isAutoAv)
	 * @throws BusinessException
	 */
	public static String getisAutoAv() throws BusinessException{
		String isAutoAv = "";
		Properties p = getProperties();
		try{
			// Same raw-text rule as isAutoExport, read from its own key.
			isAutoAv = p.getProperty("isAutoAv").trim();
		}
		catch(Exception e){
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp上传下载文件的是否自动导出信息(isAutoAv)出错！读取的值为： ")
			.append(isAutoAv)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return isAutoAv;
	}
	
	/**
	 * 读取是否自动导出信息(isAtuoAvpm)
	 * @throws BusinessException
	 */
	public static String getisAtuoAvpm() throws BusinessException{
		String isAtuoav = "";
		Properties p = getProperties();
		try{
			// The key is spelled isAtuoAvpm, and the file must use that exact spelling for the
			// lookup to succeed.
			isAtuoav = p.getProperty("isAtuoAvpm").trim();
		}
		catch(Exception e){
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp上传下载文件的是否自动导出信息(isAtuoAvpm)出错！读取的值为： ")
			.append(isAtuoav)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return isAtuoav;
	}

	
	/**
	 * 读取是否自动导出信息(isAutoAvadj)
	 * @throws BusinessException
	 */
	public static String getisAutoAvadj() throws BusinessException{
		String isAutoAvadj = "";
		Properties p = getProperties();
		try{
			// Raw text from isAutoAvadj. getisAutoAvdw below reads this same key.
			isAutoAvadj = p.getProperty("isAutoAvadj").trim();
		}
		catch(Exception e){
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp上传下载文件的是否自动导出信息(isAutoAvadj)出错！读取的值为： ")
			.append(isAutoAvadj)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return isAutoAvadj;
	}
	

	/**
	 * 读取是否自动导出信息(isAutoAvdw)，取自isAutoAvadj配置项
	 * @throws BusinessException
	 */
	public static String getisAutoAvdw() throws BusinessException{
		String isAutoAvdw = "";
		Properties p = getProperties();
		try{
			// Reads isAutoAvadj, so this flag always equals getisAutoAvadj. An isAutoAvdw line in
			// the file has no effect.
			isAutoAvdw = p.getProperty("isAutoAvadj").trim();
		}
		catch(Exception e){
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp上传下载文件的是否自动导出信息(isAutoAvdw)出错！读取的值为： ")
			.append(isAutoAvdw)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return isAutoAvdw;
	}

	
	/**
	 * 读取是否自动导出信息(isAutoDp)
	 * @throws BusinessException
	 */
	public static String getisAutoDp() throws BusinessException{
		String isAutoDp = "";
		Properties p = getProperties();
		try{
			// Raw flag text from isAutoDp, with the usual missing-key failure.
			isAutoDp = p.getProperty("isAutoDp").trim();
		}
		catch(Exception e){
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp上传下载文件的是否自动导出信息(isAutoDp)出错！读取的值为： ")
			.append(isAutoDp)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return isAutoDp;
	}
    /**
     *  读取是否自动导出信息(isAutoDv)
     */
	public static String getisAutoDv() throws BusinessException{
		String isAutoDv ="";
		Properties p = getProperties();
		try{
			// Raw flag text from isAutoDv.
			isAutoDv = p.getProperty("isAutoDv").trim();
		}
		catch(Exception e){
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp上传下载文件的是否自动导出信息(isAutoDv)出错！读取的值为： ")
			.append(isAutoDv)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return isAutoDv;
	}
	
	/**
	 *  读取是否自动导出信息(isAutoDvdw)
	 */
	public static String getisAutoDvdw() throws BusinessException{
		String isAutoDvdw ="";
		Properties p = getProperties();
		try{
			// isAutoDvdw has its own key, unlike the Avdw getter above, which borrows one.
			isAutoDvdw = p.getProperty("isAutoDvdw").trim();
		}
		catch(Exception e){
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp上传下载文件的是否自动导出信息(isAutoDv)出错！读取的值为： ")
			.append(isAutoDvdw)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return isAutoDvdw;
	}
	
	/**
	 * 读取是否自动导入信息
	 */
	public static String getisAutoImport() throws BusinessException{
		String isAutoImport = "";
		Properties p = getProperties();
		try{
			// Raw text from isAutoImport. Callers decide what counts as enabled.
			isAutoImport = p.getProperty("isAutoImport").trim();
		}
		catch(Exception e){
			String message = new StringBuffer()
			.append("ftp配置文件读取ftp上传下载文件的是否自动导入信息(isAutoImport)出错！读取的值为： ")
			.append(isAutoImport)
			.append(" ！原因：")
			.append(e.getMessage())
			.toString();
			logger.error(message);
			throw new BusinessException(message);
		}
		return isAutoImport;
	}

	/**
	 * Loads the file from the current working directory and prints the untrimmed ftpServer value.
	 * A missing key prints "null", because StringBuffer.append writes "null" for a null String.
	 */
	public static void main(String[] args) {
		try {
			Properties p = getProperties();
			System.out.println(new StringBuffer().append("ftpServer:").append(p.getProperty("ftpServer")).toString());
		} catch (BusinessException e) {
			// A load failure is printed as a stack trace, and main then returns normally.
			e.printStackTrace();
		}
	}

}
