/*
 * Servlet that receives a multipart upload, splits it into form fields and file parts, turns the
 * first file into content and hands both to a handler class named by the className field. With
 * isOri=true the file is read as one raw text string; otherwise .xls rows or .txt lines become
 * separator-joined strings, the separator coming from the fieldSeparator field or defaulting to
 * "~". The form-field map is shared with the parsers, which add a fileName entry to it before the
 * handler sees it. Results and caught errors are answered through back as an HTML page that passes
 * an xml element to the parent window's fileBack function.
 */
package com.gartetia.gk.upload;

import com.gartetia.gp.BusinessException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class GKUpload extends HttpServlet {

	private static final Logger logger = Logger.getLogger(GKUpload.class);
	/**
	 * Applies the GBK charset both to the GET reply and to the HTML page written by back.
	 */
	private static final String CONTENT_TYPE = "text/html; charset=GBK";
	/**
	 * Field separator used when the form sends no fieldSeparator field.
	 */
	public static final String DEFAULT_SEPARATOR = "~";

	public void init() throws ServletException {
	}

	/**
	 * GET does no upload work; it only prints a fixed line.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType(CONTENT_TYPE);
		PrintWriter out = response.getWriter();
		out.println("This is GKUpload;");
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String result = "";
		Map param = null;
		List content = null;
		try {
			// Non-multipart posts skip parsing, so param and content stay null and the reply is a
			// success with an empty message.
			if (FileUpload.isMultipartContent(request)) {
				List items = new DiskFileUpload().parseRequest(request);
				param = getParam(items);

				String tmpParaValues = (String)param.get("paraValues");
				if(tmpParaValues!=null && !tmpParaValues.equalsIgnoreCase("")){
					param.put("paraValues", tmpParaValues);
				}

				List fileList = getFileItemList(items);

				// Only "true" (trimmed, any case) keeps the file as raw text; any other value, or
				// no isOri field, parses it into rows.
				String isOri = (String) param.get("isOri");
				if (isOri != null && isOri.trim().equalsIgnoreCase("true")) {
					content = getOriginalContent(param, fileList);
				} else {
					content = getDecodeContent(param, fileList);
				}
			}

			// The handler runs only when a file produced content; no file part, a blank name or a
			// name without a dot leaves content null and gives a success reply with an empty
			// result.
			if (param != null && content != null) {
				String className = (String) param.get("className");
				if (className != null && !className.trim().equals("")) {
					IGKAfterUpload greastIF = getIGKAUInstance(className);
					if (greastIF != null) {
						result = greastIF.excute(param, content);
					}
				}
			}
			back(response, true, result);
		} catch (BusinessException eb) {
			logger.error(eb.toString());
			back(response, false, eb.toString());
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			back(response, false, new StringBuffer().append("处理失败\n").append(
					e.getMessage()).toString());
		}
	}

	/**
	 * Collects only form fields into a map; a later field with the same name overwrites an earlier
	 * one.
	 */
	private Map getParam(List list) throws BusinessException,
			UnsupportedEncodingException {
		Map param = new HashMap();
		if (list == null) {
			return null;
		}

		String fieldName;
		String fieldValue;
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			FileItem fileItem = (FileItem) iter.next();
			if (fileItem.isFormField()) {

				fieldName = fileItem.getFieldName();
				fieldValue = fileItem.getString();

				// getString decodes with ISO-8859-1 when the part carries no charset, so taking
				// those bytes back and decoding them as GB2312 recovers Chinese field values.
				param.put(fieldName, new String(fieldValue.getBytes("ISO8859_1"), "GB2312"));
			}
		}
		return param;
	}

	/**
	 * Returns the non-form parts in request order; doPost uses only the first of them.
	 */
	private List getFileItemList(List list) throws BusinessException {
		if (list == null) {
			return null;
		}
		Iterator iter = list.iterator();
		List listRet = new ArrayList();
		while (iter.hasNext()) {
			FileItem item = (FileItem) iter.next();
			if (!item.isFormField()) {
				listRet.add(item);
			}
		}
		return listRet;
	}

	/**
	 * Reads only the first file part as raw text and wraps it in a one-element list; with no file
	 * parts the result is null.
	 */
	private List getOriginalContent(Map param, List list)
			throws BusinessException {
		if (list == null) {
			return null;
		}

		List listRet = null;
		if (list.size() > 0) {
			String fileContent = getSingleOriginalContent(param,
					(FileItem) list.get(0));
			listRet = new ArrayList();
			listRet.add(fileContent);
		}
		return listRet;
	}

	/**
	 * Delegates the first file part to getSingleDecodeContent; an empty list yields null, which
	 * keeps doPost from calling the handler.
	 */
	private List getDecodeContent(Map param, List list)
			throws BusinessException {
		if (list == null) {
			return null;
		}

		List listRet = null;
		if (list.size() > 0) {
			listRet = getSingleDecodeContent(param, (FileItem) list.get(0));
		}
		return listRet;
	}

	private Object[] getParamAndContent(List list) throws BusinessException {
		Object[] objRet = new Object[2];
		Map param = new HashMap();
		List content = new ArrayList();
		if (list == null) {
			return null;
		}

		// 先装入字段值
		FileItem fileItem;
		String fieldName;
		String fieldValue;
		Iterator iter = list.iterator();
		List listFileItem = new ArrayList();
		while (iter.hasNext()) {
			fileItem = (FileItem) iter.next();
			if (fileItem.isFormField()) {
				fieldName = fileItem.getFieldName();
				fieldValue = fileItem.getString();
				param.put(fieldName, fieldValue);
			} else {
				listFileItem.add(fileItem);
			}
		}

		String fieldSeparator = DEFAULT_SEPARATOR;
		for (iter = listFileItem.iterator(); iter.hasNext();) {
			fileItem = (FileItem) iter.next();

			fieldSeparator = (String) param.get("fieldSeparator");
			if (fieldSeparator == null) {
				fieldSeparator = DEFAULT_SEPARATOR;
			}

			String fileName = fileItem.getName();
			String fileSuffix = null;
			if (fileName != null && !fileName.trim().equals("")) {
				int i = fileName.lastIndexOf(".");
				if (i > -1) {
					fileSuffix = fileName.substring(i + 1, fileName.length());
				} else {
					// 没有后缀
					continue;
				}

				if (fileSuffix.trim().equalsIgnoreCase("xls")) {
					content = parseXLSFile(fileItem, fieldSeparator);
				}
				if (fileSuffix.trim().equalsIgnoreCase("txt")) {
					content = parseTXTFile(fileItem, fieldSeparator);
				}
			}
		}
		objRet[0] = param;
		objRet[1] = content;
		return objRet;
	}

	/**
	 * Loads the class with initialize=false, checks that it implements IGKAfterUpload and creates
	 * it with its no-argument constructor, so a new instance is made for each upload. Lookup and
	 * construction failures are logged and rethrown as BusinessException.
	 */
	private IGKAfterUpload getIGKAUInstance(String className)
			throws BusinessException {
		IGKAfterUpload greastIF = null;

		try {
			Class theClass = null;
			theClass = Class.forName(className, false, GKUpload.class.getClassLoader());
			if (IGKAfterUpload.class.isAssignableFrom(theClass)) {
				greastIF = (IGKAfterUpload) theClass.newInstance();
			} else {
				throw new BusinessException("接口处理类没有实现IGKAfterUpload接口.");
			}
		} catch (ClassNotFoundException cnfe) {
			logger.error(cnfe.getMessage(), cnfe);
			throw new BusinessException(new StringBuffer().append(
					"没有找到接口处理类：").append(escapeHtml(className)).toString());
		} catch (InstantiationException ie) {
			logger.error(ie.getMessage(), ie);
			throw new BusinessException(new StringBuffer().append(
					"不能实例化接口处理类：").append(className).toString());
		} catch (IllegalAccessException iae) {
			logger.error(iae.getMessage(), iae);
			throw new BusinessException(new StringBuffer().append(
					"不能实例化接口处理类：").append(className).toString());
		}
		return greastIF;
	}

	/**
	 * Replaces & first so the entities added by the later replacements are not escaped again, e.g.
	 * <a> becomes &lt;a&gt;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;").replaceAll("\"", "&quot;")
				.replaceAll("'", "&#39;");
	}

	/**
	 * Writes a page holding an xml element with id result and a success attribute, e.g.
	 * success="true", whose body is the message; the script then passes that element to the parent
	 * window's fileBack function.
	 */
	private void back(HttpServletResponse response, boolean isSuccess,
			String message) {
		response.setContentType(CONTENT_TYPE);
		PrintWriter out = null;
		try {
			out = new PrintWriter(response.getOutputStream());
			out.println("<html>");
			out.println("<body>");
			out.println("<xml id='result'");
			out.println(new StringBuffer().append(" success=\"").append(
					isSuccess).append("\">").toString());
			out.println(message);
			out.println("</xml>");
			out.println("<script>");
			out.println("var doc = document.getElementById(\"result\");");
			out.println("parent.fileBack(doc);");
			out.println("</script>");
			out.println("</body></html>");
			// Closing flushes the writer; without it the buffered page could stay unsent.
			out.close();
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			// Rethrown unchecked; when raised from the success path in doPost it is caught there,
			// and back is tried once more with a failure message.
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	/**
	 * Reads only the first sheet and turns each row into one string with the cells joined by
	 * separator; a missing row adds an empty string, so list positions match sheet row indexes.
	 */
	private List parseXLSFile(FileItem fileItem, String separator)
			throws BusinessException {
		List listRet = new ArrayList();
		String fileName = fileItem.getName();
		InputStream is = null;
		try {
			is = fileItem.getInputStream();
			HSSFWorkbook wb = new HSSFWorkbook(is);

			HSSFSheet sheet = wb.getSheetAt(0);
			for (int r = 0; r <= sheet.getLastRowNum(); r++) {
				HSSFRow row = sheet.getRow(r);
				String value;
				if (row != null) {
					StringBuffer sb = new StringBuffer();
					// Missing cells, and cell types other than string and numeric (e.g. boolean or
					// formula), add an empty value but still get a separator, so column positions
					// are kept.
					for (int c = 0; c < row.getLastCellNum(); c++) {
						HSSFCell cell = row.getCell((short) c);
						value = "";
						if (cell != null) {
							switch (cell.getCellType()) {
							case HSSFCell.CELL_TYPE_STRING:
								value = cell.getStringCellValue();
								break;
							case HSSFCell.CELL_TYPE_NUMERIC:
								// Date-formatted numeric cells become eight-digit yyyyMMdd strings
								// instead of day serial numbers.
								if (HSSFDateUtil.isCellDateFormatted(cell)) {
									// 如果是date类型则 ，获取该cell的date值
									Date date = cell.getDateCellValue();
									SimpleDateFormat sdf = new SimpleDateFormat(
											"yyyyMMdd");
									value = sdf.format(date);
								} else { // 纯数字
									// BigDecimal.valueOf with toPlainString avoids scientific
									// notation, and cutZeros drops an all-zero fraction: 12.0
									// gives "12", 1.0E10 gives "10000000000", and 12.5 stays
									// "12.5".
									value = cutZeros(BigDecimal.valueOf(cell.getNumericCellValue()).toPlainString());
								}
								break;

							default:
							}
						} else {
							value = "";
						}

						if (c > 0) {
							sb.append(separator);
						}
						sb.append(value);
					}
					listRet.add(sb.toString());
				} else {
					listRet.add("");
				}
			}
		}

		catch (Exception e) {
			// Any failure, including a file that is not a valid workbook, becomes a
			// BusinessException naming the file.
			logger.error(new StringBuffer().append("Excel文件").append(fileName)
					.append("读取失败！原因：").append(e.getMessage()).toString());

			throw new BusinessException(new StringBuffer().append("文件: ")
					.append(fileName).append("读取失败！原因：").append(e.getMessage())
					.toString());
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ioe) {
				logger.error(new StringBuffer().append("关闭文件: ").append(fileName)
						.append("读取句柄失败！原因：").append(ioe.getMessage()).toString());
			}
		}
		return listRet;
	}

	/**
	 * Returns one string per text line with each tab replaced by separator; lines are decoded with
	 * the platform default charset, since InputStreamReader is given none.
	 */
	private List parseTXTFile(FileItem fileItem, String separator)
			throws BusinessException {
		List listRet = new ArrayList();
		String fileName = fileItem.getName();
		String line = null;
		InputStream is = null;
		BufferedReader br = null;
		try {
			is = fileItem.getInputStream();
			br = new BufferedReader(new InputStreamReader(is));

			while ((line = br.readLine()) != null) {
				// 替换tab为指定分隔符
				listRet.add(line.replaceAll("\t", separator));
			}

		} catch (IOException ioe) {
			logger.error(new StringBuffer().append("TXT文件").append(fileName)
					.append("读取失败！原因：").append(ioe.getMessage()).toString());
			throw new BusinessException(new StringBuffer().append("文件: ")
					.append(fileName).append("读取失败！原因：").append(ioe.getMessage())
					.toString());
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException ioe) {
				logger.error(new StringBuffer().append("关闭文件: ").append(fileName)
						.append("读取句柄失败！原因：").append(ioe.getMessage()).toString());
			}
		}
		return listRet;
	}

	/**
	 * Records the file name in param, then returns the whole file decoded with the platform
	 * default charset and each line ended with "\n", so CRLF endings become LF and a last line
	 * without a newline gains one.
	 */
	private String getSingleOriginalContent(Map param, FileItem fileItem)
			throws BusinessException {
		if (fileItem == null) {
			return null;
		}
		StringBuffer fileContent = new StringBuffer();
		String fileName = fileItem.getName();
		param.put("fileName", getFileName(fileName));
		String line = null;
		InputStream is = null;
		BufferedReader br = null;
		try {
			is = fileItem.getInputStream();
			br = new BufferedReader(new InputStreamReader(is));

			while ((line = br.readLine()) != null) {
				fileContent.append(line);
				fileContent.append("\n");
			}

		} catch (IOException ioe) {
			logger.error(new StringBuffer().append("文件").append(fileName).append(
					"读取失败！原因：").append(ioe.getMessage()).toString());
			throw new BusinessException(new StringBuffer().append("文件: ").append(
					fileName).append("读取失败！原因：").append(ioe.getMessage()).toString());
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException ioe) {
				logger.error(new StringBuffer().append("关闭文件: ").append(fileName)
						.append("读取句柄失败！原因：").append(ioe.getMessage()).toString());
			}
		}
		return fileContent.toString();
	}

	/**
	 * Chooses the parser by the text after the last dot, ignoring case: "data.XLS" goes to
	 * parseXLSFile, "data.txt" to parseTXTFile, and another suffix such as "csv" returns the
	 * initial empty list. A blank name or a name with no dot returns null before fileName is
	 * stored.
	 */
	private List getSingleDecodeContent(Map param, FileItem fileItem)
			throws BusinessException {
		if (fileItem == null) {
			return null;
		}

		List content = new ArrayList();
		String fieldSeparator = DEFAULT_SEPARATOR;
		fieldSeparator = (String) param.get("fieldSeparator");
		if (fieldSeparator == null) {
			fieldSeparator = DEFAULT_SEPARATOR;
		}

		String fileName = fileItem.getName();
		String fileSuffix = null;
		if (fileName != null && !fileName.trim().equals("")) {
			int i = fileName.lastIndexOf(".");
			if (i > -1) {
				fileSuffix = fileName.substring(i + 1, fileName.length());
			} else {
				// 没有后缀
				return null;
			}

			param.put("fileName", getFileName(fileName));

			if (fileSuffix.trim().equalsIgnoreCase("xls")) {
				content = parseXLSFile(fileItem, fieldSeparator);
			}
			if (fileSuffix.trim().equalsIgnoreCase("txt")) {
				content = parseTXTFile(fileItem, fieldSeparator);
			}
		} else {
			return null;
		}
		return content;
	}

	/**
	 * Strips the fraction only when every digit after the point is zero: "3.000" gives "3", "3.10"
	 * stays "3.10", and a string without a point is returned unchanged.
	 */
	private static String cutZeros(String str) {
		String strTmp = str;
		if (strTmp == null) {
			return null;
		}
		// 判断是不是数字类型
		int i = strTmp.indexOf(".");
		if (i > -1) {
			// 数字区域，之后是0则去掉
			boolean isZeros = true;
			for (int j = i + 1; j < strTmp.length(); j++) {
				char ch = strTmp.charAt(j);
				if (ch != '0') {
					isZeros = false;
					break;
				}
			}
			if (isZeros) {
				strTmp = strTmp.substring(0, i);
			}
			return strTmp;
		} else {
			// 如果不是数字则不作处理
			return strTmp;
		}
	}

	/**
	 * Keeps the text after the last server-side path separator, since a submitted name may include
	 * a client path; with no separator lastIndexOf gives -1, so index + 1 is 0 and the whole name
	 * is kept.
	 */
	private String getFileName(String filePathName) {
		String strFileName = null;
		if (filePathName == null) {
			return null;
		}
		int index = filePathName.lastIndexOf(File.separator);
		strFileName = filePathName.substring(index + 1, filePathName.length());

		return strFileName;
	}
}
