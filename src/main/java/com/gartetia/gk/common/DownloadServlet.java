/*
 * Sends a file from an export folder to the client as a download. init replaces the default
 * content type and URL encoding only with non-blank init parameters. doGet rejects any filename
 * parameter containing "..", then appends "/serverExpFile/" and the name to a base directory that
 * getFilePath reads from the database. It copies the file to the response in 4096-byte chunks. If
 * the file does not exist, nothing is written and no error status is set.
 */
package com.gartetia.gk.common;

import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadServlet extends HttpServlet {
	private String contentType = "application/x-msdownload";
	private String enc = "utf-8";

	public void init(ServletConfig config) throws ServletException {
		String tmp = config.getInitParameter("contentType");
		if (tmp != null && !tmp.equals(""))
			contentType = tmp;
		tmp = config.getInitParameter("enc");
		if (tmp != null && !tmp.equals("")) {
			enc = tmp;
		}
	}

	protected void doGet(HttpServletRequest req,HttpServletResponse res) throws ServletException,
			IOException {
		String requestedName = req.getParameter("filename");
		// 不允许通过相对路径跳出导出目录
		if (requestedName != null && requestedName.indexOf("..") >= 0) {
			// Returning here sets no status and writes no body, so the client gets an empty
			// response.
			return;
		}
		// 设置服务器保存文件的路径(绝对路径)
		String path = "/serverExpFile/" + requestedName;
		String filename = getFilePath() + path;
		File file = new File(filename);
		if (file.exists()) {
			// 防止乱码
			String encodeFileName = URLEncoder.encode(file.getName(), enc);
			// reset clears any buffered body and headers before the download headers are set, and
			// it fails if the response is already committed.
			res.reset();
			res.setContentType(contentType);
			res.addHeader("Content-Disposition", "attachment; filename=\""
					+ encodeFileName + "\"");
			int file_length = (int) file.length();
			res.setContentLength(file_length);
			// A zero-length file gets its headers and a content length of 0, and no input stream
			// is opened.
			if (file_length != 0) {
				InputStream in = new FileInputStream(file);
				byte[] buffer = new byte[4096];
				int len;
				// get output stream.
				ServletOutputStream out = res.getOutputStream();
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				in.close();
				out.flush();
				out.close();
			}
		}
	}
	/**
	 * 获取文件的路径
	 * @return
	 */
	private String getFilePath(){
		String returnValue = null;
		StringBuffer sql = new StringBuffer();
		// The inner select reads the option value stored under OPT_CP_PBI_OUTRULE, which picks the
		// IO rule row whose IO_FILEPATH is the base directory.
		sql.append("SELECT IO_FILEPATH FROM MA_CP_IO_RULE WHERE io_rule_id =") ;
		sql.append("(SELECT opt_val FROM as_option WHERE opt_id ='OPT_CP_PBI_OUTRULE')");
		Object obj = DBHelper.queryOneValue(DAOFactory.getDataSource(), sql.toString(), null);
		// When no row matches, the method returns null.
		if(obj != null) {
			returnValue = (String) obj;
		}
		return returnValue;
	}
}
