/*
 * Collects rows for a summary audit by running one query per comma-separated item of the request's
 * condition attribute and merging the resulting Deltas. For each item, the fixed SQL from
 * SumAuditFixCondiGetter, which also fills the shared param list, is extended with " and ( item )
 * ". An absent or empty condition runs no query and yields an empty Delta.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.gkinterface.AllNeedProcessDataGetter;
import com.gartetia.gk.gkinterface.SumAuditFixCondiGetter;
import com.gartetia.gp.Delta;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.util.StringTools;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

public class GKAllNeedProcessDataGetter implements AllNeedProcessDataGetter{
	private SumAuditFixCondiGetter sumAuditFixCondiGetter ;
	private DataSource ds;
	public GKAllNeedProcessDataGetter(SumAuditFixCondiGetter sumAuditFixCondiGetter, DataSource ds){
		this.sumAuditFixCondiGetter = sumAuditFixCondiGetter;
		this.ds = ds;	
	}

	public Delta getAllNeedCommitData(HttpServletRequest request) {
		Delta delta = new Delta();
		
		String cndString = (String)request.getAttribute("condition");
		
		List listCndString = new ArrayList();
		if(cndString != null && cndString.length() > 0){
			listCndString = StringTools.split(cndString, ",");
		}
		int len = listCndString.size();
		ArrayList param = new ArrayList();
		for(int i = 0; i < len; i++){
			// Clearing first means each query binds only the values getFixCondi adds during its
			// own call.
			param.clear();
			String strCndString = (String)listCndString.get(i);
			//得到整个sql 的条件语句 
			String strQueryCondi = getQueryCondi(strCndString, request, param);  
			Delta deltaTemp = DBHelper.queryToDelta(ds,strQueryCondi, param.toArray()); 
			// Null results are skipped so one empty query does not stop the merge.
			if(deltaTemp != null){
				delta.addAll(deltaTemp);
			}
		}
		return delta;		
	}
	
	/**
	 * 得到整个sql 的条件语句 
	 * @param strCndString  附加查询条件
	 * @return  可以直接使用的sql语句 
	 */
	private String getQueryCondi(String strCndString, HttpServletRequest request, ArrayList param){
		StringBuffer buffer = new StringBuffer();
		buffer.append(sumAuditFixCondiGetter.getFixCondi(request, param)); //起始条件
		
		if(strCndString != null && strCndString.length() > 0){
			//附加查询条件
			buffer.append(" and ( ");
			buffer.append(strCndString);
			buffer.append(" ) ");
		}
	
		return buffer.toString();
	}
}
