/*
 * Handles a multipart upload: form fields become a parameter map, the first uploaded file is read
 * either as raw text or decoded into delimited lines, and both are passed to the IGKAfterUpload
 * class named by the "className" field. Decoding is chosen by file extension: an .xls file is read
 * through POI from its first sheet, and a .txt file is read line by line with tabs replaced by the
 * separator. The handler's returned string is wrapped by backMessage into an HTML page that hands
 * it to parent.fileBack, and that page is stored in resultstring. Failures are logged, stored in
 * resultstring through wrapResultStr, and rethrown as BusinessException.
 */
package com.gartetia.gk.upload;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.core.action.ServletAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

public class GkUploadAction extends ServletAction {

    private final static Logger logger = Logger.getLogger(GKUpload.class);
    private final static String CONTENT_TYPE = "text/html; charset=GBK";
    /**
     * Joins cells of an xls row, or replaces tabs in a txt line, when the request carries no
     * "fieldSeparator" field.
     */
    public final static String DEFAULT_SEPARATOR = "~";

    /**
     * Returns "success" only when nothing throws; the handler runs only if the request is
     * multipart, params and content are non-null and className is non-blank, otherwise
     * resultstring is left as it was.
     */
    public String execute(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
        Map params = null;
        List content = null;

        try {

            if (FileUpload.isMultipartContent(request)) {
                DiskFileUpload uploadBean = new DiskFileUpload();
                // parseRequest returns form fields and file parts in one list, which the next two
                // calls split by isFormField.
                List items = uploadBean.parseRequest(request);

                params = this.getParam(items); 
                List fileItem = this.getFileItemList(items);
                
                // Compared after trimming and ignoring case, so " TRUE " selects raw content; a
                // missing or any other value selects decoding.
                String isOri = (String) params.get("isOri");
                if(isOri!=null&&isOri.trim().equalsIgnoreCase("true")){
                	//获取原始文件内容
                	content = this.getOriginalContent(params, fileItem);
                } else {
                	//获取解析后的文件内容(读取原文件：xls/txt)
                	content = this.getDecodeContent(params, fileItem);
                }

            }
            // content stays null when there is no file part, or on the decode path when the file
            // has no name or no dot in it, so no handler is called in those cases.
            if (params != null && content != null) {
                String applicationClass = (String) params.get("className");
                if (applicationClass != null && !applicationClass.trim().equals("")) {
                    IGKAfterUpload igkauInstance = getIGKAUInstance(applicationClass);
                    if (igkauInstance != null) {
                        // backMessage does not write to response; it only builds the page string
                        // kept in resultstring.
                        resultstring = backMessage(response, true, igkauInstance.excute(params, content));
                    }
                }
            }
        } catch (BusinessException e) {
            logger.error(e.toString());
            resultstring = this.wrapResultStr("false", e.getMessage());
            // resultstring is set before rethrowing, so the failure text is kept even though the
            // caller also gets the exception.
            throw new BusinessException("Error:".concat(e.getMessage()), e);

        } catch (Exception e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            resultstring = this.wrapResultStr("false", e.getMessage());
            throw new BusinessException("Error:".concat(e.getMessage()), e);

        }
        return "success";
    }

    /**
     * A repeated field name keeps only its last value, since each put on the HashMap replaces the
     * earlier entry.
     */
    private Map getParam(List items) throws BusinessException {
        Map paramMap = new HashMap();
        if (items == null) {
            return null;
        }
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            FileItem item = (FileItem) iter.next();
            if (item.isFormField()) {
                paramMap.put(item.getFieldName(), item.getString());
            }
        }
        return paramMap;
    }

    /**
     * Keeps file parts in request order; the callers read only index 0, so only the first file in
     * the form is processed.
     */
    private List getFileItemList(List items) throws BusinessException {
        if (items == null) {
            return null;
        }
        Iterator iter = items.iterator();
        List fileList = new ArrayList();
        while (iter.hasNext()) {
            FileItem item = (FileItem) iter.next();
            if (!item.isFormField()) {
                fileList.add(item);
            }
        }

        return fileList;

    }
    /**
     * Returns null for an empty list; otherwise a one-element list holding the whole first file as
     * a single string.
     */
    private List getOriginalContent(Map params, List fileItems) throws BusinessException{
    	if (fileItems == null) {
    		return null;
    	}
    	
    	List origContendListList = null;
    	if(fileItems.size()>0){
    		FileItem fileItemForContent = (FileItem) fileItems.get(0);
    		String fileContent = this.getSingleOriginalContent(params, fileItemForContent);
    		origContendListList = new ArrayList();
    		origContendListList.add(fileContent);
    	}
    	return origContendListList;
    }
    
    /**
     * Returns null for an empty list; otherwise whatever getSingleDecodeContent yields for the
     * first file, which can itself be null.
     */
    private List getDecodeContent(Map params, List fileItems) throws BusinessException{
    	if (fileItems == null) {
    		return null;
    	}
    	
    	List decodeContentList = null;
    	if(fileItems.size()>0){
    		FileItem fileItemForDecon = (FileItem) fileItems.get(0);
    		decodeContentList = this.getSingleDecodeContent(params, fileItemForDecon);
    	}
    	return decodeContentList;
    }
    
    
    private Object[] getParamAndContent(List items) throws BusinessException {
        Object[] result = new Object[2];
        Map params = new HashMap();
        List content = new ArrayList();
        if (items == null) {
            return null;
        }
        Iterator iter = items.iterator();
        List fileList = new ArrayList();
        while (iter.hasNext()) {
            FileItem item = (FileItem) iter.next();
            if (item.isFormField()) {
                params.put(item.getFieldName(), item.getString());
            } else {
                fileList.add(item);
            }
        }
        Iterator it = fileList.iterator();
        while (it.hasNext()) {
            FileItem item = (FileItem) it.next();
            String splitField = (String) params.get("fieldSeparator");
            if (splitField == null) {
                splitField = DEFAULT_SEPARATOR;
            }

            String fileName = item.getName();
            String subFix = null;
            if (fileName == null || fileName.trim().equals("")) {
                continue;
            } else {

                int index1 = fileName.lastIndexOf(".");
                if (index1 > -1) {
                    subFix = fileName.substring(index1 + 1, fileName.length());
                } else {
                    continue;
                }

                if (subFix.trim().equalsIgnoreCase("xls")) {
                    content = this.parseXLSFile(item, splitField);
                }
                if (subFix.trim().equalsIgnoreCase("txt")) {
                    content = this.parseTXTFile(item, splitField);
                }

            }

        }

        result[0] = params;
        result[1] = content;

        return result;
    }

    /**
     * Each call makes a new instance, so the handler class needs an accessible no-argument
     * constructor; the isAssignableFrom check makes a wrong type fail as BusinessException before
     * newInstance runs, not as a ClassCastException.
     */
    private IGKAfterUpload getIGKAUInstance(String applicationClass) throws BusinessException {
        IGKAfterUpload igkauInstance = null;
        try {
            // The false flag defers static initialisation of the handler class until newInstance.
            Class cl = Class.forName(applicationClass, false, GkUploadAction.class.getClassLoader());
            if (!IGKAfterUpload.class.isAssignableFrom(cl)) {
                throw new BusinessException("\u63a5\u53e3\u5904\u7406\u7c7b\u6ca1\u6709\u5b9e\u73b0IGKAfterUpload\u63a5\u53e3."); //$NON-NLS-1$
            }
            Object obj = cl.newInstance();
            igkauInstance = (IGKAfterUpload) obj;
        } catch (ClassNotFoundException e) {
            logger.error(e.getMessage(), e);
            throw new BusinessException("\u6ca1\u6709\u627e\u5230\u63a5\u53e3\u5904\u7406\u7c7b\uff1a"+applicationClass);
        } catch (InstantiationException e) {
            logger.error(e.getMessage(), e);
            throw new BusinessException("\u4e0d\u80fd\u5b9e\u4f8b\u5316\u63a5\u53e3\u5904\u7406\u7c7b\uff1a"+applicationClass);
        } catch (IllegalAccessException e) {
            logger.error(e.getMessage(), e);
            throw new BusinessException("\u4e0d\u80fd\u5b9e\u4f8b\u5316\u63a5\u53e3\u5904\u7406\u7c7b\uff1a"+applicationClass);
        }
        return igkauInstance;

    }

    /**
     * tableStr is inserted unescaped inside the xml element, and the script passes that element to
     * parent.fileBack, so the page is meant to load inside a frame whose parent defines fileBack;
     * status true gives the opening tag <xml id='result' success="true">.
     */
    private String backMessage(HttpServletResponse response, boolean status, String tableStr) {
        StringBuffer javascriptControl = new StringBuffer();
        javascriptControl.append("<html>");
        javascriptControl.append("<body>");
        javascriptControl.append("<xml id='result'");
        javascriptControl.append(" success=\"").append(status).append("\">");
        javascriptControl.append(tableStr);
        javascriptControl.append("</xml>");

        javascriptControl.append("<script>");
        javascriptControl.append("var doc = document.getElementById(\"result\");");
        javascriptControl.append("parent.fileBack(doc);");
        javascriptControl.append("</script>");
        javascriptControl.append("</body></html>");
        return javascriptControl.toString();
    }
    
    /**
     * 读取XLS 文件
     * @param item HttpServlet请求文件item
     * @param splitField 默认以~分割
     * @return 得到List 每个cell间已splitField为几分割
     */
    private List parseXLSFile(FileItem item, String splitField) throws BusinessException {
        InputStream is = null;
        List result = new ArrayList();

        String fileName = item.getName();
        try {

            is = item.getInputStream();

            // Only the first sheet is read; any later sheets are ignored.
            HSSFWorkbook wb = new HSSFWorkbook(is);
            HSSFSheet sheet = wb.getSheetAt(0);
            // getLastRowNum is the zero-based index of the last row, hence <=; missing rows add ""
            // so list positions match row numbers, e.g. rows 0 and 2 present give three entries
            // with "" in the middle.
            for (int i = 0; i <= sheet.getLastRowNum(); i++) {

                HSSFRow row = sheet.getRow(i);

                if (row != null) {
                    StringBuffer sb = new StringBuffer();
                    // getLastCellNum is one past the last cell index, hence <; the separator goes
                    // before every cell but the first, so empty cells keep column positions: "x",
                    // missing, "y" gives "x~~y".
                    for (int j = 0; j < row.getLastCellNum(); j++) {
                        HSSFCell cell = row.getCell((short) j);
                        String cValue = null;
                        if (cell != null) {

                            switch (cell.getCellType()) {
                                case HSSFCell.CELL_TYPE_NUMERIC:
                                    // Date-formatted numeric cells become eight digits of year,
                                    // month and day.
                                    if (HSSFDateUtil.isCellDateFormatted(cell)) {
                                        Date d = cell.getDateCellValue();
                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                                        cValue = formatter.format(d);
                                    } else {
                                        // BigDecimal.valueOf goes through Double.toString, and
                                        // toPlainString prevents exponent notation; 12.0 becomes
                                        // "12.0" and cutZeros turns it into "12", while 12.5 stays
                                        // "12.5".
                                        cValue = cutZeros(BigDecimal.valueOf(cell.getNumericCellValue()).toPlainString());
                                    }
                                    break;
                                case HSSFCell.CELL_TYPE_STRING:
                                    cValue = cell.getStringCellValue();
                                    break;
                                // Formula, boolean, blank and error cells all yield "", as do
                                // cells that are absent.
                                default:
                                    cValue = "";
                            }
                        } else {
                            cValue = "";
                        }
                        if (j > 0) {
                            sb.append(splitField);
                        }
                        sb.append(cValue);
                    }

                    result.add(sb.toString());
                } else {
                    result.add("");
                }
            }

        } catch (Exception e) {
            logger.error("Excel文件" + fileName + "读取失败！原因：" + e.getMessage());
            throw new BusinessException("文件: " + fileName + "读取失败！原因：" + e.getMessage());
        } finally {
            // Errors on closing are only logged, so they never replace the returned list or the
            // exception already thrown.
            try {
                if (is != null) {

                    is.close();
                }

            } catch (IOException e) {
                logger.error("关闭文件: " + fileName + "读取句柄失败！原因：" + e.getMessage());
            }
        }

        return result;
    }
    
    
    /**
     * 读取TXT 文件
     * @param item HttpServlet请求文件item
     * @param splitField 默认以~分割
     * @return 得到List 每个cell间已splitField为几分割
     */
    private List parseTXTFile(FileItem item, String splitField) throws BusinessException {
        InputStream is = null;
        BufferedReader reader = null;
        List result = new ArrayList();
        String fileName = item.getName();
        try {
            is = item.getInputStream();
            // InputStreamReader without a charset decodes with the platform default encoding.
            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine drops the line terminator; "a\tb\t\tc" becomes "a~b~~c" with the
                // default separator.
                result.add(line.replaceAll("\t", splitField));
            }

        } catch (IOException e) {
            logger.error("TXT文件" + fileName + "读取失败！原因：" + e.getMessage());
            throw new BusinessException("文件: " + fileName + "读取失败！原因：" + e.getMessage());
        } finally {
            try {
                if (is != null) {

                    is.close();
                }
                if (reader != null) {
                    reader.close();
                }

            } catch (IOException e) {
                logger.error("关闭文件: " + fileName + "读取句柄失败！原因：" + e.getMessage());
            }
        }

        return result;

    }
    
    /**
     * 获取原始文本内容,不论文件类型，直接以Txt方式读取
     * @param params 单证录入页面传入的xml数据
     * @param item 文件句柄
     */
    private String getSingleOriginalContent(Map params,FileItem item)  throws BusinessException{
    	// A null item yields null, which execute treats as no content.
    	if(item ==null){
    		return null;
    	}
    	// The short name is put into params before reading, so the handler sees "fileName" even
    	// though the content is raw.
    	StringBuffer strBuff = new StringBuffer();
    	String fileName = item.getName();
    	//在单证录入模板中增加expression/fileName属性，获取真实名称
        params.put("fileName", this.getFileName(fileName));
    	InputStream is = null;
        BufferedReader reader = null;
        try {
            is = item.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            // Lines are rejoined with "\n" whatever the original terminator was, and a newline
            // follows the last line too: "a\r\nb" becomes "a\nb\n".
            while ((line = reader.readLine()) != null) {
            	strBuff.append(line);
            	strBuff.append("\n");
            }

        } catch (IOException e) {
            logger.error("文件" + fileName + "读取失败！原因：" + e.getMessage());
            throw new BusinessException("文件: " + fileName + "读取失败！原因：" + e.getMessage());
        } finally {
            try {
                if (is != null) {

                    is.close();
                }
                if (reader != null) {
                    reader.close();
                }

            } catch (IOException e) {
                logger.error("关闭文件: " + fileName + "读取句柄失败！原因：" + e.getMessage());
            }
        }

        return strBuff.toString();
    }
    
    
    /**
     * 获取解析后文本内容,
     * 			以TXT文件读取时，制表符替换为分隔符；
     * 			以xls文件读取时，以分隔符分割,返回List
     * @param params 单证录入页面传入的xml数据
     * @param fileItem 文件句柄
     */
    private List getSingleDecodeContent(Map params, FileItem fileItem) throws BusinessException{
    	// Returns null for a null item, a blank name or a name without a dot; any other extension
    	// than xls or txt returns the empty list, so execute still calls the handler with no rows.
    	if(fileItem ==null){
    		return null;
    	}
    	List decodeContentList = new ArrayList();
    	// The separator comes from the form and falls back to DEFAULT_SEPARATOR only when the
    	// field is absent; an empty field value is used as given.
    	String splitField = (String) params.get("fieldSeparator");
        if (splitField == null) {
            splitField = DEFAULT_SEPARATOR;
        }

        String fileName = fileItem.getName();
        String subFix = null;
        if (fileName == null || fileName.trim().equals("")) {
            return null;
        } else {

            int index1 = fileName.lastIndexOf(".");
            if (index1 > -1) {
                // The extension is the text after the last dot, so "data.v2.XLS" yields "XLS",
                // which matches below because the comparison ignores case.
                subFix = fileName.substring(index1 + 1, fileName.length());
            } else {
                subFix = null;
                return null;
            }
            
            //在单证录入模板中增加expression/fileName属性，获取真实名称
            fileName = this.getFileName(fileName);
            // "fileName" is put into params only after an extension is found, replacing any form
            // field of that name.
            params.put("fileName", fileName);

            if (subFix.trim().equalsIgnoreCase("xls")) {
                decodeContentList = this.parseXLSFile(fileItem, splitField);
            }
            if (subFix.trim().equalsIgnoreCase("txt")) {
                decodeContentList  = this.parseTXTFile(fileItem, splitField);
            }

        }

        
        return decodeContentList;
    }
    
    /**
     * 小数部分全为0时去掉小数部分，否则原样返回
     * @param src 待处理字符串信息
     */
	private static String cutZeros(String src) {
		// Drops the fraction only when every digit after the point is zero: "100.00" gives "100",
		// "7." gives "7", and "1.50" is returned unchanged.
		if (src == null) {
			return null;
		}

		int pos = src.indexOf(".");
		if (pos > -1) {
			boolean isAll0 = true;
			for (int i = pos + 1; i < src.length(); i++) {
				char c = src.charAt(i);
				if (c != '0') {
					isAll0 = false;
					break;
				} else {
					continue;
				}
			}
			if (isAll0) {
				return src.substring(0, pos);
			} else {
				return src;
			}
		} else {
			return src;
		}

	}
	
	//获取文件的短文件名
	private String getFileName(String fileName){
		String retFileName = null;
		if(fileName== null){
			return null;
		}
		// When no File.separator occurs, lastIndexOf gives -1 and the whole name is kept; with "/"
		// as separator, "dir/a.xls" becomes "a.xls".
		retFileName = fileName.substring(fileName.lastIndexOf(File.separator)+1,fileName.length());
		return retFileName;
	}
	
}
