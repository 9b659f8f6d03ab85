/*
 * Deletes rows from MA_CP_DEC_RECORD whose DEC_BILL_ID is in the comma-separated "billid" request
 * attribute. It builds one bind placeholder per id and does not check how many rows were removed.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.DBHelper;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

/**
 * 核销通用动作，负责删除核销记录表中的记录
 */
public class GKDecRecordDeleter  implements DecRecordDeleter{
    private DataSource ds;
 
    public GKDecRecordDeleter(DataSource ds) {
        this.ds = ds;
    }
    
	public void deleteDecRecord(HttpServletRequest request) throws BusinessException {
		// The ids come from a request attribute rather than a parameter. Single quotes are
		// stripped, so "'a','b'" becomes the ids a and b.
		String strDecBillIds = (String)request.getAttribute("billid");
		strDecBillIds=strDecBillIds.replaceAll("'","");
		
		String[] decBillIds = strDecBillIds.split(",");
        String sql = constructDeleteSql(decBillIds.length);
        DBHelper.executeUpdate(ds, sql, decBillIds);
	}

	/**
	 * For a length of 2 the result ends with "in ( ?,?)".
	 */
	private String constructDeleteSql(int length) {
		StringBuffer buf = new StringBuffer();
        buf.append("delete from MA_CP_DEC_RECORD where DEC_BILL_ID in ( ");
        for(int i=0;i<length;i++){
        	if(i!=0){
        		buf.append(",");
        	}
        	buf.append("?");
        }
        buf.append(")");
		return buf.toString();
	}
}
