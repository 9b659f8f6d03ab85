/*
 * Moves text files between this host and an FTP server on a timer, and records each downloaded
 * file in the database. Each run reloads every field from FTPConfiger and then does its steps in a
 * fixed order. First an optional export step fills the local upload directory. Those files are
 * pushed to the server and moved into a dated local backup folder. Next the .txt files in the
 * server download directory are fetched, and each is stored in as_file and shba_imp_record in its
 * own transaction. After that, each file may be auto-imported and is then moved on the server into
 * its backup directory. The helper methods read the fields that run sets, so they only work after
 * run has loaded them.
 */
package com.gartetia.gk.sh.ftp;

import com.gartetia.gk.pub.Pub;
import com.gartetia.gk.sh.SHPub;
import com.gartetia.gk.sh.config.FTPConfiger;
import com.gartetia.gk.sh.exp.ExpAutoProcess;
import com.gartetia.gk.sh.imp.ImpAutoProcess;
import com.gartetia.gk.sh.imp.ReceiveErrorFileAction;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.util.FileTools;
import com.gartetia.gp.util.StringTools;
import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPMessageCollector;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class FileUpAndDownloadFtp extends TimerTask {

	private static final Logger logger = Logger.getLogger(FileUpAndDownloadFtp.class);

	//FTP接本地参数：
	//服务器
	private String ftpServer = "";

	//服务器端口
	private int ftpPort = 0;

	//登录用户名
	private String user = "";

	//登录密码
	private String password = "";

	//本地上传目录
	private String localuploaddir = "";

	//本地上传暂存目录
	private String localuploaddirbak = "";

	//本地下载目录
	private String localdownloaddir = "";

	//本地下载暂存目录
	private String localdownloaddirbak = "";

	//服务器上下载目录
	private String ftpdownloaddir = "";

	//服务器上下载暂存目录
	private String ftpdownloaddirbak = "";

	//服务器上传目录
	private String ftpuploaddir = "";

	//下载间隔时间（单位：分钟）
	private int timeout = 0;

	//下载文件列表
	private ArrayList arrayList = null;

	//定义当前日期时间
	private String strCurrDate = "";

	//定义当前时间
	private Date dateCur = null;

	//定义时间格式转换
	private SimpleDateFormat fmtDate = null;

	//定义Properties变量
	Properties props = null;

	//定义分隔符
	private String strPathChar = "";
	
	/**
	 * Filled on each run and sent to the export step as svUserID and svUserName.
	 */
	private String uploaduserid = null;

	private String uploadusername = null;
	
	/**
	 * Sent as svUserID to the automatic import.
	 */
	private String downloaduserid = null;

	private String downloadusername = null;
    
	/**
	 * Only the value Y, in any letter case, turns on the export step; null or any other value
	 * skips it.
	 */
	private String isAutoExport = null;

	/**
	 * These seven flags are copied unchanged into the export request under fields of the same
	 * names, including the spelling isAtuoAvpm.
	 */
	private String isAutoAv = null;
	
	private String isAtuoAvpm = null;  
	
    private String isAutoAvadj = null;
    
    private String isAutoAvdw  = null;
    
    private String isAutoDp  = null;
    
    private String isAutoDv  = null;
    
    private String isAutoDvdw = null;
    
    /**
     * Only Y, in any letter case, runs an import or error-file handling after each stored
     * download.
     */
    private String isAutoImport = null;

	/**
	 * 主方法
	 *
	 */
	public void run() {
		// The one client opened here is shared by the upload and download transfers.
		FTPClient ftpClient = null;
		try {
			// Every field is reassigned here at the start of each run, and the helpers below read
			// these values.
			props = FTPConfiger.getProperties();

			//定义分隔符
			strPathChar = props.getProperty("pathchar").trim();

			//获取“服务器”的值
			ftpServer = FTPConfiger.getFtpServerAddress();

			//获取“服务器端口”的值
			ftpPort = FTPConfiger.getFtpServerPort();

			//获取“登录用户名”的值
			user = FTPConfiger.getUser();

			//获取“登录密码”的值
			password = FTPConfiger.getPassword();

			//获取“本地上传目录”的值
			localuploaddir = FTPConfiger.getLocaluploaddir();

			//获取“本地上传暂存目录”的值
			localuploaddirbak = FTPConfiger.getLocaluploaddirbak();

			//获取“本地下载目录”的值
			localdownloaddir = FTPConfiger.getLocaldownloaddir();

			//获取“本地下载暂存目录”的值
			localdownloaddirbak = FTPConfiger.getLocaldownloaddirbak();

			//获取“服务器下载目录”的值
			ftpdownloaddir = FTPConfiger.getFtpdownloaddir();

			//获取“服务器下载暂存目录”的值
			ftpdownloaddirbak = FTPConfiger.getftpdownloaddirbak();

			//获取“服务器上传目录”的值
			ftpuploaddir = FTPConfiger.getFtpuploaddir();

			//获取“下载间隔时间（单位：分钟）”的值
			timeout = FTPConfiger.getFtpTimeout();
			
			//上传用户ID
			uploaduserid = FTPConfiger.getuploaduserid();

			//上传用户名
			uploadusername = FTPConfiger.getuploadusername();
			
			//下载用户ID
			downloaduserid = FTPConfiger.getdownloaduserid();

			//下载用户名
			downloadusername = FTPConfiger.getdownloadusername();
			
			
			//自动汇总导出功能
			isAutoExport = FTPConfiger.getisAutoExport();
			
			//是否包含 省级核发
			isAutoAv = FTPConfiger.getisAutoAv();
			 
			//是否包含 市级汇总
			isAtuoAvpm = FTPConfiger.getisAtuoAvpm();
			
			//是否包含 省级调整核发
			isAutoAvadj = FTPConfiger.getisAutoAvadj();
			
			//是否包含 省级调整核发对账
			isAutoAvdw = FTPConfiger.getisAutoAvdw();
			
			//是否包含 用户退休数据下发
			isAutoDp = FTPConfiger.getisAutoDp();
			
			//是否包含 市级退休异动确认
			isAutoDv = FTPConfiger.getisAutoDv();
			
			//是否包含 市级退休异动 对账数据
			isAutoDvdw = FTPConfiger.getisAutoDvdw();
			
			//自动导入功能
			isAutoImport = FTPConfiger.getisAutoImport();

			//定义当前时间
			dateCur = new Date();

			//定义时间格式（年+月+日）
			fmtDate = new SimpleDateFormat("yyyyMMdd");

			//定义当前日期
			strCurrDate = fmtDate.format(dateCur);

			// loginFtp returns a client object even when connect or login failed, and a
			// BusinessException here leaves ftpClient null, and the run then ends without upload or
			// download.
			ftpClient = loginFtp();

		} catch (BusinessException e) {
			// A config failure only ends this run; the timer calls run again at the next interval.
			logger.debug(e.getMessage());
			e.printStackTrace();
			return;
		}
		System.out.println("------上传开始------");
		//上传FTP
		uploadFileToFtp(ftpClient);
		System.out.println("------上传结束------");
		
		System.out.println("------下载开始------");
		
		//下载FTP
		downloadFileToLocal(ftpClient);
		System.out.println("------下载结束------");
		
		//退出FTP
		logoutFtp();
	}

	/**
	 * 将本地上传目录下的文件上传到FTP
	 *
	 */
	public void uploadFileToFtp(FTPClient ftpClient) {
		//上传前进行处理，将生成好的数据，放入上传文件夹
		processAutoExport();
		
		//定义上传文件名称
		String[] fileNames = null;
		
		//取得本地上传目录下的文件名称
		fileNames = getFileName();
		
	    //上传文件长度
	    int intLength = fileNames.length;
		
		//循环文件列表，一对一处理
		for (int j = 0; j < intLength; j++) {
			// getFileName leaves a null in the slot of each subdirectory, so those slots are
			// skipped. A file whose put failed stays in the upload directory and is sent again on
			// the next run.
			if (fileNames[j] != null) {

			   //是否处理成功
			   boolean bolFlg = removeFileToFtp(fileNames[j], ftpClient);

			   //如果上传成功了，就将文件移出本地上传目录
			   if (bolFlg) {

				   //将本地上传文件放至暂存目录下
				   copyFile(fileNames[j]);
			   }
			}
		}
	}

	/**
	 * 自动导出处理
	 * 
	 */
	private void processAutoExport(){
		if(isAutoExport != null && isAutoExport.equalsIgnoreCase("Y")){
			try{
				ExpAutoProcess service = new ExpAutoProcess();	
				
				TableData data = new TableData();	
				
				data.setField("svUserID", uploaduserid);
				data.setField("svUserName", uploadusername);
				// The request carries the current date and year from Pub along with the upload
				// user and the flags.
				data.setField("svSysDate", Pub.getCurDateStr());
				data.setField("svNd", Pub.getNd());
				data.setField("isAutoAv", isAutoAv);
				data.setField("isAtuoAvpm", isAtuoAvpm);
				data.setField("isAutoAvadj", isAutoAvadj);
				data.setField("isAutoAvdw", isAutoAvdw);
				data.setField("isAutoDp", isAutoDp);
				data.setField("isAutoDv", isAutoDv);
				data.setField("isAutoDvdw", isAutoDvdw);
				
				service.processAutoExport(data);
			}catch (BusinessException e) {
				// An export failure is only logged, and the upload still sends whatever is already
				// in the directory.
				logger.debug(e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * ftp本地
	 * 
	 */
	public void downloadFileToLocal(FTPClient ftpClient) {

	   //取得FTP服务器下载目录的文件名称
		arrayList = getFtpFileName();
		Connection conn = null;
		// A null list means the listing failed and an empty one means no files; either way no
		// connection is opened.
		if(arrayList != null && !arrayList.isEmpty()){
			try{
				conn = DAOFactory.getInstance().getConnection();
				// Auto-commit is off so that the as_file insert and the shba_imp_record insert for
				// one file are committed together below.
				conn.setAutoCommit(false);
				// The names are sorted in natural String order, so for example error_a.txt is
				// handled before sqzf_1.txt.
				Collections.sort(arrayList);//下载前重新排序
				int arrLength = arrayList.size();
				for (int i = 0; i < arrLength; i++) {
					//循环处理
					String fname = (String)arrayList.get(i);
					//将FTP文件下载到本地下载目录
					if (!removeFileToLocal(fname, ftpClient)) {
						// A failed fetch leaves the file in the server download directory, so it
						// is fetched again next run.
						continue;
					}
	
					//读取本地save到数据库
					String blobId = writeAsFileTable(fname, "text/plain", FileTools.readTextFile(localdownloaddir + fname), conn);
					// The FTP login user, not downloaduserid, is written as the import operator.
					String impId = writeImpRecordTable(blobId, fname, user, conn);
					conn.commit();
					
					if(isAutoImport != null && isAutoImport.equalsIgnoreCase("Y")){
						TableData data = new TableData();
						data.setField("IMP_RECORD_IDS", impId);
						data.setField("svUserID", downloaduserid);
						boolean isOk = false;
						// A name whose part before the first underscore is error is an error
						// reply. substring(6) drops the six characters of error_, so
						// error_sqzf_1.txt becomes sqzf_1.txt, and that name is then looked up in
						// as_file.
						String err = fname.split("_")[0];
						if (err.equals("error")){
							String fullName = fname.substring(6);
							PreparedStatement ps = conn.prepareStatement("SELECT FILE_CONTENT FROM AS_FILE F WHERE FULL_NAME = ?");
							ps.setString(1, fullName);
							ResultSet  rs = ps.executeQuery();
							// If no row matches or the stream is null, isOk stays false and the
							// local file is not moved to the backup folder.
							if(rs.next()){
								Blob b = rs.getBlob("FILE_CONTENT");
								InputStream  is = b.getBinaryStream();
								if(is != null){
									// The whole blob is sized into one array, so a content length
									// above Integer.MAX_VALUE would overflow the cast; it is filled
									// by repeated read() calls.
									byte[] resultByte = new byte[(int) b.length()];
									int off = 0;
									int n;
									while (off < resultByte.length && (n = is.read(resultByte, off, resultByte.length - off)) > 0) {
										off += n;
									}
									is.close();
									// The blob bytes are decoded with the platform default
									// charset.
									String xml = new String(resultByte);
									ReceiveErrorFileAction action = new ReceiveErrorFileAction();
									action.dealWithErrorFile(fullName, xml, impId);
									isOk = true;
								}
							}
						}else{
							isOk = processAutoImport(data);
						}
						System.out.println(impId+":"+isOk);
						// Only a successful import or error handling moves the local copy into the
						// dated download backup. The server file is moved below in either case.
						if (isOk){
							copyFileForBak(fname);
						}
					}
	
					//将服务器端FTP文件移至BAK目录下
					removeFtpFile(fname, ftpClient);
				}
			}catch(SQLException e){
				// Any of these exceptions ends the loop. Files already committed keep their rows,
				// and files not yet reached stay on the server for the next run.
				String str = "无法取得数据库连接，数据库保存失败！原因：" + e.getMessage();
				System.out.println(str);
				e.printStackTrace();
			} catch (IOException e) {
				System.out.println("FTP-IOException:"+e.getMessage());
				e.printStackTrace();
			} catch (BusinessException | RuntimeException e) {
				System.out.println("FTP-BusinessException:"+e.getMessage());
				e.printStackTrace();
			}finally{
				DBHelper.closeConnection(conn);
			}
		}
	}

	/**
	 * 登录FTP
	 *
	 */
	private FTPClient loginFtp() {

		//定义FTP客户端变量
		FTPClient ftpClient = null;

		// Active mode makes the server open the data connection back to this host for each
		// transfer. Binary type sends file bytes unchanged.
		try {
			//初始化FTP客户端变量
			ftpClient = new FTPClient();

			//设置FTP服务器地址
			ftpClient.setRemoteHost(ftpServer);

			//设置FTP服务器端口
			ftpClient.setRemotePort(ftpPort);

			//用GB2312来获取FTP name
			ftpClient.setControlEncoding("GB2312");

			//设置FTP处理类
			ftpClient.setMessageListener(new FTPMessageCollector());

			//打开与FTP服务器的连接
			ftpClient.connect();

			//登录FTP
			ftpClient.login(user, password);

			//设置FTP连接模式
			ftpClient.setConnectMode(FTPConnectMode.ACTIVE);

			//设置FTP传输类型
			ftpClient.setType(FTPTransferType.BINARY);

		} catch (IOException e) {
		    logger.debug(e.getMessage());
			e.printStackTrace();
		} catch (FTPException e) {
			logger.debug(e.getMessage());
			e.printStackTrace();
		}

		return ftpClient;
	}

	/**
	 * 退FTP
	 *
	 */
	private FTPClient logoutFtp() {

		//定义FTP客户端变量
		FTPClient ftpClient = null;

		// The returned client is not used by run.
		try {
			//初始化FTP客户端变量
			ftpClient = new FTPClient();

			//设置FTP服务器地址
			ftpClient.setRemoteHost(ftpServer);

			//设置FTP服务器端口
			ftpClient.setRemotePort(ftpPort);

			//用GB2312来获取FTP name
			ftpClient.setControlEncoding("GB2312");

			//设置FTP处理类
			ftpClient.setMessageListener(new FTPMessageCollector());

			//打开与FTP服务器的连接
			ftpClient.connect();

			//登录FTP
			ftpClient.login(user, password);

			//设置FTP连接模式
			ftpClient.setConnectMode(FTPConnectMode.ACTIVE);

			//设置FTP传输类型
			ftpClient.setType(FTPTransferType.BINARY);
			
			//退FTP
			ftpClient.quit();

		} catch (IOException e) {
			logger.debug(e.getMessage());
			e.printStackTrace();
		} catch (FTPException e) {
			logger.debug(e.getMessage());
			e.printStackTrace();
		}

		return ftpClient;
	}

	/**取得本地上传目录下的文件名称
	 * 
	 * 
	 */
	private String[] getFileName() {

		//取得本地上传目录下的文件列表
		File[] fileList = new File(localuploaddir).listFiles();

		//文件列表
		String[] strList = new String[fileList.length];

		// Only the bare names are returned, and callers prefix them with localuploaddir, so that
		// setting must end with a path separator.
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isFile()) {
				strList[i] = fileList[i].getName();
			}
		}
		return strList;
	}

	/**
	 * 将本地上传文件放至暂存目录下
	 *
	 */
	private void copyFile(String strFileName) {
		try {
			//取得要复制的文件
			File fileFrom = new File(localuploaddir + strFileName);

			//文件拷贝至此文件
			File fileTo = new File(localuploaddirbak + strCurrDate
					+ strPathChar + strFileName);

			//创建文件夹
			File fileMkdir = new File(localuploaddirbak + strCurrDate);

			// The target is localuploaddirbak, then the yyyyMMdd date of this run, then pathchar,
			// then the name; mkdirs also creates a missing base directory.
			if(!fileMkdir.exists()){
			   //创建文件夹=日期
			   fileMkdir.mkdirs();
			}
			//如果拷贝至此文件已经存在，则删除
			if (fileTo.exists()) {
				// A file of the same name moved earlier that day is deleted first, since renameTo
				// may fail when the target exists.
				fileTo.delete();
			}
			//修改文件的路径，也就是将文件移动至指定路径
			boolean success = fileFrom.renameTo(fileTo);
			// If renameTo fails, the file stays in the upload directory and is sent again on the
			// next run.
			if (success) {
				System.out.println("将本地" + localuploaddir + "文件移至"
						+ localuploaddirbak + strCurrDate + "成功");
			}
		} catch (Exception e) {
			logger.debug(e.getMessage());
			e.printStackTrace();
		}
	}

	/**将本地文件上传到FTP
	 * 
	 * 
	 */
	private boolean removeFileToFtp(String strFileName, FTPClient ftpClient) {

		boolean bolFlg = false;

		// The server path is ftpuploaddir followed by the name, so that setting needs its trailing
		// separator too.
		try {
			//要同步的文件
			String ftpFileName = localuploaddir + strFileName;

			//FTP服务器
			String ftpResult = ftpuploaddir + strFileName;

			//将本地文件同步到服务器上
			ftpClient.put(ftpFileName, ftpResult);
			// The result is true only when put returned without an exception.
			bolFlg = true;
		} catch (IOException e) {
			    logger.debug(e.getMessage());
				e.printStackTrace();

		} catch (FTPException e) {
			   logger.debug(e.getMessage());
			   e.printStackTrace();
		}

		return bolFlg;
	}

	/**取得FTP服务器下载目录的文件名称
	 * 
	 * 
	 */
	private ArrayList getFtpFileName() {

		//定义下载文件列表
		ArrayList fileNameList = new ArrayList();

		//定义FTP客户端变量
		FTPClient ftpClient = null;

		// The listing uses a login of its own, which is quit before returning, not the caller's
		// client.
		try {
			//登录FTP
			ftpClient = loginFtp();

			//取得服务器下载目录下的文件列表
			String[] names = ftpClient.dir(ftpdownloaddir);

			//遍历读到的文件名称，跳过空行
			for (int i = 0; i < names.length; i++) {
				// An entry is kept only when .txt appears after its first character. Any directory
				// prefix is cut at the last slash, so in/sqzf_1.txt gives sqzf_1.txt.
				if (names[i].length() > 0) {
					String fileName = names[i];
					if(fileName.indexOf(".txt")>0){
						String fileNew = "";
					  //表明是在子目录下
					  if(fileName.indexOf("/") > -1){
						   fileNew = fileName.substring(fileName.lastIndexOf("/") + 1);
					  }else{
						   fileNew = fileName;
					  }		    			    			  
					  System.out.println(" 文件名:" + fileNew);
					  //将获取的文件名放入文件列表
					  fileNameList.add(fileNew);
					}
				}
			}
			System.out.println("fileNameList: " + fileNameList.toString());
			ftpClient.quit();

		} catch (IOException | FTPException e) {
			e.printStackTrace();
			logger.debug(e.getMessage());
        	// null marks a failed listing, which the caller tells apart from an empty list.
        	return null;
		}
		return fileNameList;
	}

	/**将FTP文件下载到本地
	 * 
	 */
	private boolean removeFileToLocal(String strFileName, FTPClient ftpClient) {

		boolean bolFlg = false;

		// get takes the local path first and the remote path second: localdownloaddir plus the
		// name, from ftpdownloaddir plus the name.
		try {
			//要下载的文件
			String ftpFileName = localdownloaddir + strFileName;

			//服务器端文件
			String ftpResult = ftpdownloaddir + strFileName;

			//将服务器文件下载到本地
			ftpClient.get(ftpFileName, ftpResult);
			bolFlg = true;
		} catch (IOException e) {
			logger.debug("将文件放到本地出错：" + e.getMessage());
			e.printStackTrace();
		} catch (FTPException e) {
			logger.debug("将文件放到本地出错：" + e.getMessage());
			e.printStackTrace();
		}

		return bolFlg;
	}

	/** 移动FTP目录下的文件至BAK目录下
	 * 
	 */
	private void removeFtpFile(String strFileName, FTPClient ftpClient) {

		// The rename takes the file out of the download directory so the next listing skips it. If
		// the rename fails, the error is only logged, and the file is fetched and stored again
		// next run.
		try {
			//服务器端下载目录下文件名称
			String fileFrom = ftpdownloaddir + strFileName;

			//服务器端下载暂存目录文件名称
			String fileTo = ftpdownloaddirbak + strFileName;

			//FTP文件移至BAK目录下
			ftpClient.rename(fileFrom, fileTo);
		} catch (IOException e) {
			logger.debug("移动FTP目录下的文件至BAK目录下：" + e.getMessage());
			e.printStackTrace();
		} catch (FTPException e) {
			logger.debug("移动FTP目录下的文件至BAK目录下：" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The text is stored as a blob under an id from FileTools.makeUploadFileName, and that id is
	 * returned. Every failure is rethrown as a RuntimeException so that the caller stops before
	 * committing.
	 */
	private static String writeAsFileTable(String fileName,String suffixName,String fileText,Connection conn) {
		String fileId = null;
		try {
			fileId = FileTools.makeUploadFileName(fileName,suffixName, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		PreparedStatement ps = null;
		try {
			String sql = "insert into as_file(file_id,full_name,suffix_name,file_content) values(?,?,?,?) ";
			ps = conn.prepareStatement(sql);
			ps.setString(1, fileId);
			ps.setString(2, fileName);
			ps.setString(3, suffixName);
			// The text is encoded with the platform default charset, and the length passed is that
			// byte count.
			ps.setBinaryStream(4, new ByteArrayInputStream(fileText.getBytes()), fileText.getBytes().length);
			ps.execute();

		} catch (SQLException e) {
			logger.debug("在表as_file中记录内容出错：" + e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return fileId;
	}
	
	/**
	 * The row gets a new UID, a type taken from the file name, today's date, the current year as
	 * ND and IS_PROCESS set to N. The UID is returned and later passed as IMP_RECORD_IDS.
	 */
	private static String writeImpRecordTable(String blobId, String fileName, String userId, Connection conn) {
	    GregorianCalendar gc = new GregorianCalendar();
	    String id = com.gartetia.gp.Pub.getUID();
	    String sql = "insert into shba_imp_record(IMP_RECORD_ID,IMP_TYPE,IMP_DATE,"
			   + "IMP_OPERATOR,ND,IMPFILE,IMPFILE_BLOBID,IS_PROCESS) values (?,?,?,?,?,?,?,?)";
	    try {
		    PreparedStatement ps = conn.prepareStatement(sql);
		    ps.setString(1, id);
		    ps.setString(2, getImpType(fileName));
		    ps.setDate(3, java.sql.Date.valueOf(SHPub.getCurDate(gc, "-")));
		    ps.setString(4, userId);
		    ps.setInt(5, Integer.parseInt(SHPub.getYear(gc)));
		    ps.setString(6, fileName);
		    ps.setString(7, blobId);
		    ps.setString(8, "N");
		    ps.execute();
	    } catch (SQLException e) {
	    	 throw new RuntimeException(e);
	    }
	    return id;
    }
	/**
	 * The type is the part before the first underscore, or sqzf when the name has none. A part
	 * starting with sw becomes zjsw, and a part starting with s that contains neither sw nor sq
	 * becomes zjsn. For example, sw1_a.txt gives zjsw, sab_a.txt gives zjsn, sqzf_a.txt stays sqzf
	 * and a.txt gives sqzf.
	 */
	private static String getImpType(String fileName) {
		String impType = "sqzf";
		List fileNames = StringTools.split(fileName, "_"); 
		if(fileNames.size() > 1) {
			impType = (String)fileNames.get(0);
		}
		if(impType.startsWith("sw")) {
			impType = "zjsw";
		}
		if(impType.startsWith("s") && impType.indexOf("sw") == -1 && impType.indexOf("sq") == -1) {
			impType = "zjsn";
		}
		return impType;
	}
	
	private void copyFileForBak(String fileName){
		try{
	    //取得要复制的文件
		 File fileFrom = new File(localdownloaddir + fileName);
		//文件拷贝至此文件
		 File fileTo = new File(localdownloaddirbak + strCurrDate + strPathChar + fileName);
		//创建文件夹
		 File fileMkdir = new File(localdownloaddirbak + strCurrDate);
		 // The base bak directory is created first when it is missing.
		 File fileMBak = new File(localdownloaddirbak);
		 // mkdir creates only one level, so the base folder must exist before the dated folder
		 // inside it can be made.
		 boolean bl = fileMBak.exists();
		 boolean bl2 = fileMkdir.exists();  
			if(!bl) {
				 fileMBak.mkdir();
			}
			if(!bl2){
		   //创建文件夹=日期
		     fileMkdir.mkdir();
			}
		//修改文件的路径，也就是将文件移动至指定路径
		   boolean success = fileFrom.renameTo(fileTo);
		    if(success){
		    	System.out.println("将本地" + localdownloaddir + "文件移至"
						+ localdownloaddirbak + strCurrDate + "成功");
		    }
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The result is true only when processAutoImp returns normally; any Throwable, errors
	 * included, gives false.
	 */
	private boolean processAutoImport(TableData data){
		boolean bl = false;
		try{
			ImpAutoProcess processAutoImp = new ImpAutoProcess();
			processAutoImp.processAutoImp(data);
			bl = true;
		}catch (BusinessException e) {	
			e.printStackTrace();
		}catch(Throwable e){
			//其他异常视为导入失败
		}
		return bl;
	}
}
