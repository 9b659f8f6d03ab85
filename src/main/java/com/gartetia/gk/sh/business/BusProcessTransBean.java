/*
 * Runs the database steps after an export file is produced. ExpDp stores the file and an export
 * record, then, only if VOU_NOS is non-empty, runs GenPlanAgentBill and GenPlanCoBill and flags
 * the listed DP_DETAIL rows. ExpAv stores the file and record, then flags CP_VOUCHER rows. Both
 * use params_agentBills[1] as the suffix of the recorded bill type. The record is written before
 * the empty check, so an export with no vouchers is still logged.
 */
package com.gartetia.gk.sh.business;

import com.gartetia.gk.pub.Pub;
import com.gartetia.gk.sh.SHPub;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DBHelper;

import java.util.ArrayList;

import javax.sql.DataSource;

public class BusProcessTransBean {

    public void ExpDp(String[] params_agentBills,TableData sessionData,DataSource ds_to,String fileName,TableData exportData)  throws BusinessException{
		writeDBTableForExpDp(fileName, exportData,params_agentBills[1],sessionData);
		String sVouNos = exportData.getFieldValue("VOU_NOS");
		if(sVouNos.length()==0){
			return;
		}
		// Both generators get the id list with a trailing comma appended.
		new GenPlanAgentBill().execute(params_agentBills,sessionData,sVouNos+",");
		new GenPlanCoBill().execute(params_agentBills,sessionData,sVouNos+",");
		updateDpDetailState(ds_to, exportData);
	}

	public void ExpAv(String[] params_agentBills,TableData sessionData,String fileName,TableData exportData,DataSource ds_to,String addSql)  {
		writeDBTableForExpAv(fileName, exportData,params_agentBills[1],sessionData);

		updateCpVoucherState(fileName,addSql,ds_to, exportData);
	}

	/**
	 * Expects VOU_NOS as quoted ids joined by commas. Each element loses its first and last
	 * character, so "'A1','B2'" binds A1 and B2. The else branch runs only when split yields no
	 * elements, as when VOU_NOS holds only commas.
	 */
	private void updateDpDetailState(DataSource ds,TableData exportData){
		String voucherIds = exportData.getFieldValue("VOU_NOS");		
		String ary[]=voucherIds.split(",");
		ArrayList param_list=new ArrayList();
		StringBuffer pre_sql=new StringBuffer();
		pre_sql.append("UPDATE DP_DETAIL SET IS_SHBA_EXPORT='Y' WHERE DP_DETAIL_ID IN ( ");
		
		if(ary.length>0){
			for(int i=0;i<ary.length;i++){
				if(i>0){
					pre_sql.append(",");
				}
				pre_sql.append("?");
				// strip the surrounding quotes of each id
				param_list.add(ary[i].substring(1,ary[i].length()-1));
			}
		}else{
			pre_sql.append("?");
			param_list.add(voucherIds.substring(1,voucherIds.length()-1));
		}
		pre_sql.append(")");
		
		DBHelper.executeUpdate(ds, pre_sql.toString(),param_list.toArray());
	}

	/**
	 * @param fileName String
	 * @param addSql String
	 * @param ds DataSource
	 * @param exportData TableData
	 */
	private void updateCpVoucherState(String fileName,String addSql,DataSource ds,TableData exportData){
		String voucherIds = exportData.getFieldValue("VOU_NOS");
		StringBuffer pre_sql=new StringBuffer();
		ArrayList params=null;
		if(addSql.indexOf("CP_VOUCHER_ID")>-1){
			addSql=addSql.substring(addSql.indexOf("(")+1,addSql.length()-1);
			params=new ArrayList();
			addSql=" CP_VOUCHER_ID IN ("+Pub.getInSqlFull(addSql,params)+")";
		}
		if(voucherIds.length()>0){
			String ary[]=voucherIds.split(",");
			ArrayList param_list=new ArrayList();
			param_list.add(fileName);
			if(params!=null)
				param_list.addAll(params);
			pre_sql.append("UPDATE CP_VOUCHER SET DEAL_STATE='1',IS_SHBA_EXPORT='Y',D_ATTR4=? WHERE ");
			pre_sql.append(addSql);
			pre_sql.append(" AND CP_VOUCHER_ID IN (");
			pre_sql.append(Pub.getInSqlFull(voucherIds,param_list));
			pre_sql.append(")");
			DBHelper.executeUpdate(ds,pre_sql.toString(),param_list.toArray());
		}
	}
	/**
	 * The bill type is the file name up to its first "_" plus statDate, so "sq_x.txt" with "1"
	 * gives "sq1". fileName must contain "_", or substring throws.
	 */
	private void writeDBTableForExpAv(String fileName, TableData exportData,String statDate,TableData sessionData){
		String content = exportData.getFieldValue("FILE_CONTENT");
		String fileId=SHPub.writeAsFileTable(fileName,"text/plain",content);
		String types= fileName.substring(0,fileName.indexOf("_"));
		SHPub.writeExpRecordTable(fileId,fileName,content,new StringBuffer().append(types).append(statDate).toString(),sessionData);
	}
	private void writeDBTableForExpDp(String fileName, TableData exportData,String statDate,TableData sessionData){
		String content = exportData.getFieldValue("FILE_CONTENT");
		String fileId=SHPub.writeAsFileTable(fileName,"text/plain",content);
		// "lyed" equals SHConst.dpBillType. With a one-character statDate, calculateExpTimeBank
		// dropping the last character recovers it.
		SHPub.writeExpRecordTable(fileId,fileName,content,new StringBuffer().append("lyed").append(statDate).toString(),sessionData);
	}

}
