/*
 * Records an uploaded file on one connection with auto-commit off. excute has writeAsFileTable
 * insert a row into as_file and return its generated id. writeImpRecordTable then logs the upload
 * in shba_imp_record under that id, and both inserts are committed together. The log row gets an
 * import type that getImpType derives from the alias, and it starts with IS_PROCESS "N".
 */
package com.gartetia.gk.sh.imp;

import com.gartetia.gk.sh.SHPub;
import com.gartetia.gk.upload.IGKAfterUpload;
import com.gartetia.gp.Pub;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.util.FileTools;
import com.gartetia.gp.util.StringTools;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class ImpAction implements IGKAfterUpload {
	public static void main(String args[]) {

	}

	public String excute(Map fieldMap, List uploadedFile){
		String result = "上传成功！";
		Connection connection = null;
		// With a null field map or an empty upload list, nothing is written and the success
		// message is still returned.
		if (fieldMap != null && uploadedFile != null && uploadedFile.size() >= 1) {
			String aliasName = (String) fieldMap.get("fileName");//上传文件的别名
			String fileName = (String) uploadedFile.get(0);//上传文件的真实名字
			try {
				// Both inserts share this connection, so if the log insert fails, the rollback in
				// the finally block also removes the as_file row.
				connection = DAOFactory.getInstance().getConnection();
				connection.setAutoCommit(false);

				String blobId = writeAsFileTable(aliasName,"text/plain",fileName,connection);
				writeImpRecordTable(blobId, aliasName, fieldMap, fileName, connection);

				connection.commit();
			} catch (SQLException e) {
				String msg = "上传失败！";
				msg = "无法数据库连接，上传失败！原因：" + e.getMessage();
				// Only SQLException is wrapped here; RuntimeExceptions from the helpers pass
				// through after the finally block runs.
				throw new RuntimeException(msg);
			}finally {
				// Undo any uncommitted insert; after a successful commit this has nothing to undo.
				try { if (connection != null) connection.rollback(); } catch (SQLException ignore) {}
				DBHelper.closeConnection(connection);
			}
		}
		return result;
	}

	/**
	 * 将文件存到as_file库表
	 * @param aliasName
	 * @param contentType
	 * @param fileName
	 * @param connection
	 * @return 文件ID
	 */
	private static String writeAsFileTable(String aliasName,String contentType, String fileName,
			Connection connection){
		String uploadFileName = null;
		try {
			// The name from FileTools.makeUploadFileName becomes file_id and is returned so the
			// log row can point to it; any failure is rethrown unchecked.
			uploadFileName = FileTools.makeUploadFileName(aliasName,contentType,null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		PreparedStatement pstmt = null;
		try {
			pstmt = connection.prepareStatement("insert into as_file(file_id,full_name,suffix_name,file_content) values(?,?,?,?) ");

			pstmt.setString(1, uploadFileName);
			pstmt.setString(2, aliasName);
			pstmt.setString(3, contentType);

			// The blob column receives the bytes of the fileName string in the platform default
			// charset, and the stream length comes from those same bytes, so the two agree.
			ByteArrayInputStream in = new ByteArrayInputStream(new String(fileName.toString().getBytes()).getBytes());
    		pstmt.setBinaryStream(4, in, new String(fileName.toString().getBytes()).getBytes().length);

			pstmt.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (pstmt != null) try { pstmt.close(); } catch (SQLException ignore) {}
		}
		return uploadFileName;
	}

	/**
	 * 将导入文件信息存到导入文件日志表
	 * @param BlobId，blob的id
	 * @param aliasName，上传文件的别名
	 * @param fieldMap，上传文件的其它信息
	 * @param fileName,上传文件的真实名字
	 * @param connection
	 */
	private static void writeImpRecordTable(String BlobId, String aliasName,
			Map fieldMap, String fileName, Connection connection){
		GregorianCalendar date = new GregorianCalendar();

		String sSql =new StringBuffer().append("insert into shba_imp_record(IMP_RECORD_ID,IMP_TYPE,IMP_DATE,")
		.append("IMP_OPERATOR,ND,IMPFILE,IMPFILE_BLOBID,IS_PROCESS) values (?,?,?,?,?,?,?,?)")
		.toString();
		PreparedStatement pstmt = null;
		try {
			pstmt = connection.prepareStatement(sSql);
			pstmt.setString(1,Pub.getUID());//IMP_RECORD_ID
			pstmt.setString(2,getImpType(aliasName));//IMP_TYPE
			// Date.valueOf accepts only text in yyyy-[m]m-[d]d form, so the string from
			// SHPub.getCurDate with "-" must have that shape or an IllegalArgumentException
			// escapes.
			pstmt.setDate(3,Date.valueOf(SHPub.getCurDate(date,"-")));//IMP_DATE
			pstmt.setString(4, (String) fieldMap.get("svOperatorId"));//IMP_OPERATOR
			pstmt.setInt(5, Integer.parseInt(SHPub.getYear(date)));//ND
			pstmt.setString(6,aliasName);//IMPFILE
			pstmt.setString(7,BlobId);//IMPFILE_BLOBID
			// ReceiveDv.updateImpRecord later sets IS_PROCESS to 'Y' for this IMP_RECORD_ID.
			pstmt.setString(8,"N");//IS_PROCESS
			pstmt.execute();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			if (pstmt != null) try { pstmt.close(); } catch (SQLException ignore) {}
		}
	}

	/**
	 * 根据名字判断导入文件的导入类型
	 * @param fileName，上传文件的别名
	 * @return 导入类型
	 */
	private static String getImpType(String fileName){
		// The first piece of the split alias is used only when there are at least two pieces.
		// Example: first piece "sw01" becomes "zjsw", and the second test then skips it because it
		// no longer starts with "s". "sb" becomes "zjsn", and "sq" stays "sq". An alias with no
		// "_" keeps "sqzf", which contains "sq" and so is left alone.
		String imp_type = "sqzf";// 默认导入类型
		List list = StringTools.split(fileName, "_");
		if (list.size() > 1)
			imp_type = (String) list.get(0);
		if (imp_type.startsWith("sw"))// 直接缴款税务回执
			imp_type = "zjsw";
		if (imp_type.startsWith("s") && imp_type.indexOf("sw") == -1 && imp_type.indexOf("sq") == -1)// 直接缴款实拨回执
			imp_type = "zjsn";
		return imp_type;
	}

}
