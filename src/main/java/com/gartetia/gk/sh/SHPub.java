/*
 * Static helpers for the export flow. writeAsFileTable stores the export text as a row in as_file
 * and returns the generated file id. writeExpRecordTable logs that id, the file name, a bill type
 * and session fields in shba_exp_record. calculateExpTime and calculateExpTimeBank count earlier
 * records for a bill type and date, then turn the count plus one into a three-digit sequence
 * string through format. Every database helper opens its own connection and closes it in finally,
 * so they share no state and can be called in any order.
 */
package com.gartetia.gk.sh;

import com.gartetia.gp.Delta;
import com.gartetia.gp.Pub;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.util.FileTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SHPub{

	/**
	 * 获取上海上报规范的帐套代码(取系统选项OPT_SHBA_GK_CODE)
	 * @param data TableData
	 * @return String
	 */
	public static String getGKCode(TableData data){
		String code=null;
		code=GeneralFunc.getOption("OPT_SHBA_GK_CODE","*");
		return code;
	}

	/**
	 * 获取上海上报规范的区县代码(固定为01)
	 * @param data TableData
	 * @return String
	 */
	public static String getAreaCode(TableData data){
		String code="01";
		return code;
	}

	/**
	 * Builds the file id with FileTools.makeUploadFileName, then inserts path, content type and
	 * content into as_file. A failure in either step is rethrown unchecked, so callers declare no
	 * exceptions.
	 */
	public static String writeAsFileTable(String path,String contentType,String content) {
		String fileBlobId = null;
		try{
			fileBlobId = FileTools.makeUploadFileName(path, contentType, null);
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}
		Connection conn=null;
		try {
			conn=DAOFactory.getInstance().getConnection();
			PreparedStatement prestmt=conn.prepareStatement("insert into as_file(file_id,full_name,suffix_name,file_content) values(?,?,?,?) ");
			prestmt.setString(1,fileBlobId);
			prestmt.setString(2,path);
			prestmt.setString(3,contentType);
			// getBytes uses the platform default charset. The length passed must be the byte
			// count, not the character count, so that the whole stream is read.
			ByteArrayInputStream bs=new ByteArrayInputStream(content.toString().getBytes());
			prestmt.setBinaryStream(4,bs,content.toString().getBytes().length);
			prestmt.execute();
		} catch (SQLException ex1) {
			ex1.printStackTrace();
			throw new RuntimeException(ex1);
		}finally{
			// The connection is closed whether the insert succeeded or threw.
			DBHelper.closeConnection(conn);
		}
		return fileBlobId;
	}

	/**
	 * Session values must parse. svSysDate must be yyyy-mm-dd, or Date.valueOf throws
	 * IllegalArgumentException. svNd must be an integer, or parseInt throws NumberFormatException.
	 * fileBlobId should be the id returned by writeAsFileTable, so the record points at the stored
	 * content.
	 */
	public static void writeExpRecordTable(String fileBlobId,String expFileName,String content,String billType,TableData data)
	{
		StringBuffer sb=new StringBuffer();
		sb.append("insert into shba_exp_record(EXP_RECORD_ID,BILL_TYPE,EXP_DATE,");
		sb.append("EXP_OPERATOR,ND,EXPFILE,EXPFILE_BLOBID) values (?,?,?,?,?,?,?)");

		Connection conn=null;
		try{
			conn=DAOFactory.getInstance().getConnection();
			PreparedStatement prestat=conn.prepareStatement(sb.toString());
            prestat.setString(1,Pub.getUID());
            prestat.setString(2,billType);
			prestat.setDate(3,Date.valueOf(data.getFieldValue("svSysDate")));
			prestat.setString(4,data.getFieldValue("svUserName"));
		    prestat.setInt(5,Integer.parseInt(data.getFieldValue("svNd")));
		    prestat.setString(6,expFileName);
            prestat.setString(7,fileBlobId);
			prestat.execute();
		}catch (SQLException ex1) {
			throw new RuntimeException(ex1);
        }finally{
        	DBHelper.closeConnection(conn);
        }
	}

	/**
	 * Bill_type must not be empty, because its last character is dropped before the type check.
	 * For example, "sq1" becomes "sq" and matches avBillType, so only records whose expfile
	 * characters 7–8 equal expFundCode are counted. A dp type such as "lyed1" instead compares
	 * characters 9–10. This query uses the "webglDS" data source, not the default connection.
	 */
	public static String calculateExpTimeBank(String bill_type,String expDate,String expFundCode){
		int nExportSum=0;
		List params=new ArrayList();
		StringBuffer sb=new StringBuffer();
		sb.append("select count(*) from shba_exp_record where bill_type=?");
		params.add(bill_type);
		sb.append(" and exp_date=to_date(?");
		params.add(expDate);

		String tmpBillType=bill_type.substring(0,bill_type.length()-1);
		if (tmpBillType!=null && tmpBillType.equalsIgnoreCase(SHConst.avBillType)){
			sb.append(",'YYYY-MM-DD') and substr(expfile,7,2)=?");
			params.add(expFundCode);
		}
		else if (tmpBillType!=null && tmpBillType.equalsIgnoreCase(SHConst.dpBillType)){
			sb.append(",'YYYY-MM-DD') and substr(expfile,9,2)=?");
			params.add(expFundCode);
		}
		Connection conn=null;
		Object oInt = null;
		try{
			conn=DAOFactory.getDataSource("webglDS").getConnection();
			oInt = DBHelper.queryOneValue(conn,sb.toString(),(String[])params.toArray(new String[0]));
		}catch (SQLException ex1){
			throw new RuntimeException(ex1);
		}finally{
			DBHelper.closeConnection(conn);
		}

		// A null result is counted as zero existing exports.
		if (oInt != null){
			nExportSum =Integer.parseInt(String.valueOf(oInt));
		}

		// The next sequence is one past the existing count. For example, 4 earlier records give 5,
		// which format returns as "005".
		nExportSum++;
		return format(nExportSum);
	}
	/**
	 * Same counting as calculateExpTimeBank, but with no fund-code filter and on the default
	 * connection.
	 */
	public static String calculateExpTime(String bill_type,String expDate){
		int nExportSum=0;
		StringBuffer sb=new StringBuffer();
		sb.append("select count(*) from shba_exp_record where bill_type=?");
		sb.append(" and exp_date=to_date(?");
		sb.append(",'YYYY-MM-DD') ");

		Connection conn=null;
		Object oInt = null;
		try{
			conn=DAOFactory.getInstance().getConnection();
			oInt = DBHelper.queryOneValue(conn,sb.toString(),new String[]{bill_type,expDate});
		}catch (SQLException ex1){
			throw new RuntimeException(ex1);
		}finally{
			DBHelper.closeConnection(conn);
		}

		if (oInt != null){
			nExportSum =Integer.parseInt(String.valueOf(oInt));
		}
		nExportSum++;
		return format(nExportSum);
	}
	/**
	 * Left-pads to three digits: 7 gives "007", 42 gives "042" and 123 stays "123". Values above
	 * 999 keep all their digits, so the width can grow past three.
	 */
	public static String format(int nInt){
		String sRet=null;
        if(nInt<=9){
            sRet=new StringBuffer().append("00").append(String.valueOf(nInt)).toString();
        }else if(nInt<=99){
            sRet=new StringBuffer().append("0").append(String.valueOf(nInt)).toString();
        }else{
            sRet=String.valueOf(nInt);
        }
		return sRet;
	}
	/**
	 * 根据映射规则获取源代码与目的代码的对照Map
	 * @param fieldName String
	 * @param ioRuleId String
	 * @return Map
	 */
	public static Map getSrcToDesByIoRule(String fieldName,String ioRuleId){
		Map m=new HashMap();
		StringBuffer sb=new StringBuffer();
		sb.append("select b.SOURCE_VALUE_CODE,b.OUT_VALUE_CODE ");
		sb.append("from ma_cp_io_rule_detail a, ma_cp_glvou_tns_r_detail b ");
		sb.append("where a.nd=b.nd and a.tns_relation_id=b.tns_relation_id and io_rule_id=?");
		sb.append(" and a.in_fieldname=?");

		Connection conn=null;
		Delta dta=null;
		try{
			conn=DAOFactory.getInstance().getConnection();
			dta=DBHelper.queryToDelta(conn,sb.toString(),new String[]{ioRuleId,fieldName});
		}finally{
			DBHelper.closeConnection(conn);
		}
		if(dta!=null){
			Iterator iter=dta.iterator();
			while(iter.hasNext()){
				TableData _data=(TableData)iter.next();
				m.put((String)_data.getField("SOURCE_VALUE_CODE"),(String)_data.getField("OUT_VALUE_CODE"));
			}
		}
		return m;
	}

	/**
	 * 获取日历的字符串形式
	 * @param gc GregorianCalendar
	 * @param split String
	 * @return String
	 */
	public static String getCurDate(GregorianCalendar gc,String split){
		split=(split==null?"":split);
		StringBuffer sb=new StringBuffer();
		sb.append(getYear(gc)).append(split);
		sb.append(getMonth(gc)).append(split);
		sb.append(getDay(gc));
		return sb.toString();
	}
	public static String getYear(GregorianCalendar gc){
		return String.valueOf(gc.get(Calendar.YEAR));
	}
	public static String getMonth(GregorianCalendar gc){
		// Calendar.MONTH counts from 0, so 1 is added. Index 0 becomes "01".
		String s=String.valueOf(gc.get(Calendar.MONTH)+1);
		return (s.length()==1?(new StringBuffer().append("0").append(s).toString()):s);
	}
	public static String getDay(GregorianCalendar gc){
		String s=String.valueOf(gc.get(Calendar.DAY_OF_MONTH));
		return (s.length()==1?(new StringBuffer().append("0").append(s).toString()):s);
	}
	/**
	 * Creates the target directory with mkdir if it is missing, which makes only the last path
	 * level. A separator is appended when path lacks one, then FILE_CONTENT from data is written
	 * as text. An IOException is rethrown unchecked.
	 */
	public static void writeFile(String fileName,TableData data,String path){
		File dir=new File(path);
		if(dir==null)
			return;
		if(!dir.exists()){
			dir.mkdir();
	    }
		if(!path.endsWith(File.separator))
			path=new StringBuffer().append(path).append(File.separator).toString();
		try {
			String content=data.getFieldValue("FILE_CONTENT");
			FileTools.writeTextFile(new StringBuffer().append(path).append(fileName).toString(), content);
		}catch(IOException ex){
			throw new RuntimeException(ex);
		}
	}
	/**
	 * 由资金源代码获取发送报文时资金拨出地(取第2、3位)
	 * @param fundCode String
	 * @return String
	 */
	public static String getExpFundCode(String fundCode){
		String sRet=null;
		if(fundCode.length()<3)
			return fundCode;
		sRet=fundCode.substring(1,3);
    	return sRet;
	}
}
