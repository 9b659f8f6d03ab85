/*
 * Static string helpers for the voucher export: truncating with an ellipsis, dropping characters
 * from 14-character codes, re-reading text as GBK, formatting dates and replacing empty strings
 * with defaults.
 */
package com.gartetia.gk.expR9Voucher;

import com.gartetia.gp.BusinessException;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class AssistMethod {

	public static final char specialChar = (char)2;
	public static final String preEnter  = "@Enter";
	public static final String aftEnter  = "@";
	
	public static String limitStringLength(String src,int size) {

	  String dest = src;
	
	  // Only cuts when size exceeds 3 and the text is longer than size-3; for example, size 10
	  // with a 12-character string keeps the first 7 characters plus "...", 10 characters in all.
	  if((src!=null)&&(src.length()>0)&&((size-3)>0)&&(src.length()>(size-3))) {
		StringBuffer str = new StringBuffer();
		str.append(src.substring(0,(size-3)));
	    str.append("...");
		dest = str.toString();
	  }
	  return dest;
	}	
	
	//长度为14的代码去掉第6至8位
	 public static String cutXmdm(String src){
		 if(src!=null&&src.length()>0&&14==src.length()){
			 StringBuffer str = new StringBuffer();
			 // Keeps indexes 0-4 and 8 onward, so "ABCDEFGHIJKLMN" becomes "ABCDEIJKLMN" (11
			 // characters); other lengths pass through unchanged.
			 str.append(src.substring(0,5)+src.substring(8));
			 return str.toString();
		 }
		 return src;
	 }
	
	//	ISO到GBK (含在非空判定中)
	public static String utf2gbk(String src) throws BusinessException {
		String dest = "";
		try {
			if (src != null && src.length() > 0) {
				// Each char is taken as one ISO-8859-1 byte and the bytes are decoded as GBK; null
				// or empty input returns "" without decoding.
				byte[] abt = src.getBytes("ISO8859_1");
				dest = new String(abt, "GBK");
			}
		} catch (Exception ex) {
			throw new BusinessException(ex.getMessage());
		}
		return dest;

	}
	
	    //	得到日期字符串，默认格式为yyyyMMdd
		public static String getProcDateString(java.sql.Date procDate, String format) {
			String tmpFormat = "yyyyMMdd";
			String procDateStr = "";
			SimpleDateFormat sdf = null;

			if (format != null && format.length() > 0) {
				tmpFormat = format;
			}

			// A new formatter is built on each call, so no SimpleDateFormat instance is shared
			// between threads.
			sdf = new SimpleDateFormat(tmpFormat);
			procDateStr = sdf.format(procDate);
			return procDateStr;
		}
		
		//	得到系统日期字符串，默认格式为yyyyMMdd
		public static String getSysDataString(String format) {
		    String dateFormat = "yyyyMMdd";		
		    String dateString = "";	
		    
		    if(format!=null&&format.length()>0){
		    	dateFormat = format;
		    }
		    java.util.Date dt = new java.util.Date();
		    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		    dateString = sdf.format(dt);
		   
		    return dateString;
		}
		
		/* 如果字符串为空, 用"" 代替 */
		public static String NVL(String str){
			if(str!=null && str.length()>0){ 
				return str;
			}
			return "";
		}
		
		/* 如果字符串为空, 用 “0”代替数据库中的空Money */
		public static String NVZ(String str){
			if(str!=null && str.length()>0){
				return str;
			}
			return "0";
		}
	
}
