/*
 * Packs requested files from an export folder into a zip archive in that same folder. execute
 * reads ActionName, Spath, ZipFileName and a comma-separated files list from the request. ZIP
 * calls zip, UNZIP does nothing, and in both cases the reply carries "true" with the current
 * retValue text. zip checks that the archive path resolves inside spath/serverExpFile, then adds
 * each file in that folder whose name matches a requested name, ignoring case. unzip extracts
 * every entry of an archive at a fixed path into a fixed folder and creates directories as needed.
 */
package com.gartetia.gk.common;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.action.ServletAction;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class GkZipOrUnzip extends ServletAction {
	static final int BUFFER = 2048; // 缓冲

	/**
	 * Starts as the failure text and changes only when zip or unzip runs to the end. It is an
	 * instance field, so the value persists on this object between calls.
	 */
	private String retValue = "文件处理失败！";

	public String execute(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		String actionName = request.getParameter("ActionName");
		String spath = request.getParameter("Spath");
		String zipFileName = request.getParameter("ZipFileName");
		String files = request.getParameter("files");
		// Names are split on commas with no trimming, so "a.txt, b.txt" yields " b.txt", which
		// matches no file.
		String[] fileName = files.split(",");
		request.getPathInfo();
		// 执行ZIP打包保存
		if (actionName.equalsIgnoreCase("ZIP"))
			zip(spath, zipFileName, fileName);
		else if (actionName.equalsIgnoreCase("UNZIP")) {
			// 解压暂不处理
		}
		resultstring = wrapResultStr("true", retValue);
		return "success";
	}

	/**
	 * 压缩方法
	 * 
	 * @param String
	 *            spath 文件路径
	 * @param String
	 *            zipFileName 压缩文件名
	 * @param String
	 *            [] fileName 文件名
	 * 
	 */
	private void zip(String spath, String zipFileName, String[] fileName) throws BusinessException {
		try {
			FileInputStream in = null; // 输入流对象
			BufferedInputStream bufi = null; // 缓存输入流对象
			FileOutputStream out = null; // 输出流对象
			ZipOutputStream zout = null; // ZipOutputStream对象
			Enumeration e = null;
			String serverExpFilePath = spath + "/" + "serverExpFile" + "/";
			// For spath "/data" and ZipFileName "out", this gives "/data/serverExpFile/out.zip".
			String path = serverExpFilePath + zipFileName + ".zip";
			// 压缩文件只能生成在导出目录内
			if (!isInside(new File(serverExpFilePath), new File(path))) {
				throw new BusinessException("非法的压缩文件名");
			}
			// 生成zip文件输出流的对象
			out = new FileOutputStream(path);
			// 生成需要Zip压缩流对象
			zout = new ZipOutputStream(new BufferedOutputStream(out));
			// 读取或写入的字节数
			int count;
			// 设置一个缓冲存储区域
			byte data[] = new byte[BUFFER];
			// 生成需要Zip的文件列表
			File f = new File(serverExpFilePath);
			// Lists only the direct entries of the folder, and these include the archive just
			// opened for writing.
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				in = new FileInputStream(files[i]);
				bufi = new BufferedInputStream(in, BUFFER);
				// The stream is read to its end on the first match, so any later matching name for
				// the same file adds no data.
				for (int j = 0; j < fileName.length; j++) {
					if (files[i].getName().equalsIgnoreCase(fileName[j])) {
						zout.putNextEntry(new ZipEntry(files[i].getName()));
						while ((count = bufi.read(data, 0, BUFFER)) != -1)
							zout.write(data, 0, count);
					}
				}
				bufi.close();
			}
			// Closing writes the zip central directory and closes the buffered and file streams
			// beneath it.
			zout.close();
			retValue = "文件处理成功!";
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new BusinessException("文件处理失败：" + ex.getMessage());
		}
	}

	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling such as serverExpFile2 from passing the prefix
		// test.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// Canonical paths resolve "." and ".." segments, so the comparison uses the real location
		// rather than the text typed.
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * 解压缩方法
	 * 
	 */
	private void unzip() throws BusinessException {

		try {
			BufferedInputStream bi = null; // 缓存输入流对象
			FileOutputStream fos = null; // 输出流对象
			BufferedOutputStream bos = null; // 把文件输入流转化为BufferedOutputStream对象

			File file = null; // File对象
			File parent = null; // 创建父目录的File对象
			int count;// 读取或写入的字节数
			byte data[] = new byte[BUFFER]; // 设置一个缓冲区的大小
			Enumeration e = null; // 枚举类对象

			String path = "d:\\test\\myfiles.zip"; // 压缩文件的全路径
			String unzipPath = "d:\\test\\"; // 解压文件到的全路径
			ZipFile zipFile = new ZipFile(path); // 生成ZipFile对象
			e = zipFile.getEntries(); // 得到压缩文件中的全部条目
			while (e.hasMoreElements()) {// 遍历压缩文件中的全部条目
				// 每个条目对象都是一个ZipEntry对象
				ZipEntry entry = (ZipEntry) e.nextElement();
				// 判断该条目是否是一个目录，如果是一个目录
				// 就在unzipPath指定的目录下创建这个目录
				if (entry.isDirectory()) {
					// Entry names are appended directly to unzipPath, so a name like "a/b/"
					// creates nested folders under it.
					file = new File(unzipPath + entry.getName());
					file.mkdirs(); // 创建这个目录
				} else {
					// 得到文件的输入流
					bi = new BufferedInputStream(zipFile.getInputStream(entry));
					// 生成一个File对象
					file = new File(unzipPath + entry.getName());
					// 得到这个File对象的父目录
					parent = file.getParentFile();
					// 判断父目录是否存在，如果不存在则先创建父目录
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					fos = new FileOutputStream(file); // 生成文件输出流对象
					bos = new BufferedOutputStream(fos, BUFFER); // 生成带缓冲的文件输出流对象
					// 先写到缓冲区，然后再一次性写入到文件中
					// 这样可以减少实际写入文件的次数，提高效率
					while ((count = bi.read(data, 0, BUFFER)) != -1) {
						bos.write(data, 0, count);
					}
					bos.flush(); // 把缓冲区的数据强行写入到文件
					bos.close(); // 关闭文件流
					bi.close(); // 关闭文件流
				}
			}
			zipFile.close(); // 关闭压缩文件
			retValue = "文件处理成功!";
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new BusinessException("文件处理失败：" + ex.getMessage());
		}
	}
}
