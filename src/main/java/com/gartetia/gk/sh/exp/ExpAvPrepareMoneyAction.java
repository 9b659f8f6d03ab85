/*
 * Exports prepare-money clearing rows that have not been exported yet to text files, with one file
 * for each leading fund-code character. autoExecute builds the selection condition and groups the
 * matching rows by the first character of FUND_CODE. For each group, processForEachBankNo writes a
 * file with a header and detail lines to the server, passes the file and its voucher ids to
 * BusProcessTransBean.ExpAv, and then increments SHBA_EXPORT_NUM on the affected clearing rows.
 * The treasury code and clearing type live in fields that are read while detail lines are
 * formatted, so the instance must come from the two-argument constructor and autoExecute must run
 * first.
 */
package com.gartetia.gk.sh.exp;

import com.gartetia.gk.pub.Pub;
import com.gartetia.gk.sh.SHPub;
import com.gartetia.gk.sh.business.BusProcessTransBean;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.BeanPool;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.SessionUtils;
import com.gartetia.gp.util.StringTools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ExpAvPrepareMoneyAction extends ServletAction{

	private static final Logger logger = Logger.getLogger(ExpAvPrepareMoneyAction.class);
	
	private DataSource ds = null;
	/**
	 * Set again on each autoExecute call from the input data and written as the first column of
	 * every detail line.
	 */
	private String gkCode=null;	 //国库代码
	/**
	 * Created only by the two-argument constructor; the no-argument constructor leaves this field
	 * and avoucherType null.
	 */
	private ExpAvPub expavp=null;
	
	/**
	 * Clearing type: it goes into the query condition (upper-cased there), prefixes the file name,
	 * and is compared with "tzby" to decide whether detail lines carry CLEAR_NUM.
	 */
	private String avoucherType=null;
	
	public ExpAvPrepareMoneyAction(){
	}

	public ExpAvPrepareMoneyAction (DataSource ds, String avoctype){
		this.ds = ds;	
		avoucherType=avoctype;
		expavp=new ExpAvPub(this.ds);
	}
	
	public void autoExecute(TableData data) throws BusinessException {
		
		// Must be set before any detail line is built, because constructDetailData reads the
		// field.
		gkCode = SHPub.getGKCode(data);
		
		//组织查询数据的condition  where条件
		String queryDataCondi = expavp.getQueryDataCondi(avoucherType);
		
		//查询 行号 和 资金性质  区别
		Delta distinctBankNodeNo = expavp.getDistinctBankNoAndFundCode(queryDataCondi);
		
		// Each returned row holds one first character of FUND_CODE, so fund codes 11, 12 and 21
		// give two iterations, for 1 and for 2.
		if(!distinctBankNodeNo.isEmpty()){
			for (Iterator iterator = distinctBankNodeNo.iterator(); iterator.hasNext();) {
				
				TableData td = (TableData) iterator.next();
				//对每个行号进行循环
				processForEachBankNo(td,queryDataCondi,data);
			}
		}else{
			logger.debug("没有可导出的备用金清算的数据！");
		}
	}

	@Override
	public String execute(HttpServletRequest req, HttpServletResponse res)
			throws BusinessException {
		
		// Only these four session values reach the export; svSysDate has its dashes removed for
		// the file name.
		TableData td = new TableData();//存放参数
		String ExpUserID = SessionUtils.getAttribute(req,"svUserID");
		String ExpUserName = SessionUtils.getAttribute(req, "svUserName");
		String sysDate = SessionUtils.getAttribute(req, "svSysDate");
		String cnd = SessionUtils.getAttribute(req, "svNd");
		td.setField("svUserID", ExpUserID);
		td.setField("svUserName", ExpUserName);
		td.setField("svSysDate", sysDate);
		td.setField("svNd", cnd);
		
		this.autoExecute(td);
		
		// Reached only when autoExecute returns without a BusinessException.
		resultstring = wrapResultStr("true","SUCCESS"); 
		
		return "success";
	}
	
	/**
	 * 处理每个行号
	 * @param td
	 * @param where
	 * @throws BusinessException
	 */
	private void processForEachBankNo(TableData td , String where , TableData userTd) throws BusinessException{
		// Steps for one fund-code group run in a fixed order: name and content, file write, ExpAv,
		// then the export count. A BusinessException here also stops the remaining groups, because
		// autoExecute does not catch it.
		String filename = expavp.getExpFileName(avoucherType,td, userTd);
		TableData content = getExpFileContent(td , where);
		expavp.writeFileToServer(filename, content);
		
		BusProcessTransBean busprocesstrans = (BusProcessTransBean) ApplusContext.getTransactionBean(BusProcessTransBean.class);
		
		// Runs the same selection as getExpFileContent, so the id list matches the rows in the
		// file as long as the data does not change between the two queries.
		String voucherIds = getCpvoucherID(td, where);
		// The first array slot is passed as null and the second carries the one-character fund
		// group.
		busprocesstrans.ExpAv(new String[]{null,td.getFieldValue("FUND_CODE")}, userTd, filename, content, ds,voucherIds);
		
		updateExpnum(voucherIds,td);
		
	}
	
	private String getCpvoucherID(TableData td, String where){
		
		// Builds the IN condition from each row's TARGET_VOUCHER_ID and MASTER_VOUCHER_ID. Rows
		// (T1,M1) and (T2,M2) give " CP_VOUCHER_ID IN ('T1','M1','T2','M2')", which
		// constructUpdateExpNum later strips back to the quoted list.
		Delta d = expavp.selectCpvoucher(td, where);
		
		String cpvoucherIdsql = "";
		if(!d.isEmpty()){
			
			for (Iterator itr = d.iterator(); itr.hasNext();) {
				
				TableData otd = (TableData) itr.next();
				
				String targetVoucherId = otd.getFieldValue("TARGET_VOUCHER_ID");
				String masterVoucherId = otd.getFieldValue("MASTER_VOUCHER_ID");
				
				if(cpvoucherIdsql.length() > 0){
					cpvoucherIdsql = cpvoucherIdsql + ",'"+targetVoucherId+"','"+masterVoucherId+"'";
				}else{
					cpvoucherIdsql = "'"+targetVoucherId+"','"+masterVoucherId+"'";
				}
			}
		}
		
		return " CP_VOUCHER_ID IN (" + cpvoucherIdsql + ")";
		
	}
	
	
	/**
	 * 取出要导出的内容
	 * @param td
	 * @param where
	 * @return
	 * @throws BusinessException
	 */
	private TableData getExpFileContent(TableData td,String where) throws BusinessException{

		StringBuffer sb = new StringBuffer();
		
		Delta d = expavp.selectCpvoucher(td, where);
		
		//分割符          
		String separator = ((BeanPool)ApplusContext.getBean("beanPool")).getOption("OPT_SHBA_EXP_SEPERATOR").getOptVal();
		
		// Summed as BigDecimal so that decimal amounts add without binary rounding.
		BigDecimal cmoneysum = new BigDecimal("0");
		
		StringBuffer dataSb = new StringBuffer();
		
		// Collects CP_VOUCHER_ID and TARGET_VOUCHER_ID pairs, unlike getCpvoucherID, which uses
		// target and master ids; the list is returned as VOU_NOS.
		String voucherIdsql  = "";
		
		if(!d.isEmpty()){
			for (Iterator iterator = d.iterator(); iterator.hasNext();) {
				TableData data = (TableData) iterator.next();
				String money = data.getFieldValue("CMONEY");

                String cpvoucherId =  data.getFieldValue("CP_VOUCHER_ID");
                String targetVoucherId =  data.getFieldValue("TARGET_VOUCHER_ID");
                if(voucherIdsql.length() > 0){
                	voucherIdsql = voucherIdsql + ",'"+cpvoucherId+"','"+targetVoucherId+"'";
                }else{
                	voucherIdsql ="'"+cpvoucherId+"','"+targetVoucherId+"'";
                }

				// A null CMONEY throws NullPointerException and a non-numeric one throws
				// NumberFormatException, which ends the whole export.
				cmoneysum = cmoneysum.add(new BigDecimal(money));
				dataSb.append(constructDetailData(data,separator));
			}
		}
		
		//文件头  金额  分割符  笔数
		sb.append(expavp.processDotNumber(cmoneysum.toString()));
		// The header is total, separator, row count, CRLF: CMONEY values 100 and 20.5 sum to
		// 120.5, which is printed as 120.50 and followed by the separator and 2.
		sb.append(separator);
		sb.append(d.size());
		sb.append("\r\n");
		
		//文件体
		sb.append(dataSb.toString());
		
		// Both fields travel together to writeFileToServer and to ExpAv.
		TableData returntd = new TableData();
		returntd.setField("VOU_NOS", voucherIdsql);
		returntd.setField("FILE_CONTENT", sb.toString());
		
		return returntd;
	}
	
	/**
	 * 构建  明细的数据内容
	 * @param data
	 * @param separator
	 * @return
	 */
	private String constructDetailData(TableData data,String separator){
		
		StringBuffer sb = new StringBuffer();
		
		String fundCode = data.getFieldValue("FUND_CODE");
		String cdate = data.getFieldValue("CDATE");
		// The bank number and GB code are looked up once per detail row by CO_CODE; when no row
		// matches, an empty TableData comes back.
		String coCode = data.getFieldValue("CO_CODE");
		//单位的银行行号 和  国标代码
		TableData bankNodeInfo = expavp.getBankNodeNo(coCode);

		// Every field, the last included, is followed by the separator, so each line ends with the
		// separator and then CRLF.
		sb.append(gkCode);//国库主体代码
		sb.append(separator);
		// Turns a YYYY-MM-DD date into YYYYMMDD.
		sb.append(StringTools.replaceAll(cdate, "-", ""));//业务日期
		sb.append(separator);
		sb.append(data.getFieldValue("ADJUST_VOU_NO"));//业务编号
		sb.append(separator);
		sb.append(data.getFieldValue("PAY_BANKNO"));//付款银行行号
		sb.append(separator);
		sb.append(bankNodeInfo.getFieldValue("BANKNODE_NO"));//银行行号
		sb.append(separator);
		sb.append(data.getFieldValue("PAY_ACCNAME"));//付款人
		sb.append(separator);
		sb.append(data.getFieldValue("PAY_BANKNODENAME"));//付款开户行名称
		sb.append(separator);
		sb.append(data.getFieldValue("PAY_BANKACCCODE"));//付款账号
		sb.append(separator);	
		sb.append(expavp.processDotNumber(data.getFieldValue("PAY_MONEY")));//付款额
		sb.append(separator);
		sb.append(data.getFieldValue("RECE_ACCNAME"));//收款人名称
		sb.append(separator);
		sb.append(data.getFieldValue("RECE_BANKNODENAME"));//收款银行名称
		sb.append(separator);
		sb.append(data.getFieldValue("RECE_BANKACCCODE"));//收款账号
		sb.append(separator);
		sb.append(bankNodeInfo.getFieldValue("GB_CODE"));//国标行号
		sb.append(separator);
		sb.append(SHPub.getExpFundCode(fundCode));//资金性质
		sb.append(separator);
		sb.append(data.getFieldValue("B_ACC_CODE"));//账号种类
		sb.append(separator);
		
		sb.append(expavp.processDotNumber(data.getFieldValue("ADJ_MONEY")));//调整金额
		sb.append(separator);
		sb.append(SHPub.getExpFundCode(data.getFieldValue("ADJ_FUND_CODE")));//调整资金性质
		sb.append(separator);
		sb.append(data.getFieldValue("ADJ_B_ACC_CODE"));//调整账号种类
		sb.append(separator);
		
		//金额取负值
		String money = data.getFieldValue("CMONEY");
		// The clearing amount is written negated, so CMONEY 150 appears as -150.00.
		money = expavp.processDotNumber(money);
		
		sb.append("-").append(money);//清算金额
		sb.append(separator);
		
		// Case-sensitive comparison; only "tzby" adds the CLEAR_NUM column, so other types produce
		// one fewer field per line.
		if(avoucherType.equals("tzby")){
			sb.append(data.getFieldValue("CLEAR_NUM"));//清算次数
			sb.append(separator);
		}
		
		sb.append(data.getFieldValue("REMARK"));//备注
		sb.append(separator);
		
		sb.append("\r\n");
		
		return sb.toString();
	}
	
	
	
	/**
	 * 更新导出次数
	 * @param cpvouid   清算ID
	 * @param td  银行行号信息
	 * @throws BusinessException
	 */
	private void updateExpnum(String cpvouid,TableData td) throws BusinessException{
		
		// Filled by constructUpdateExpNum and bound as the statement parameters.
		ArrayList param = new ArrayList();
		
		String sql = constructUpdateExpNum(cpvouid,td,param);
		int r = DBHelper.executeUpdate(ds, sql.toString(), param.toArray());
		// Zero updated rows is only logged, not raised, so the export still counts as done.
		if(r<=0){
			logger.debug(
					new StringBuffer().append("没有更新数据，执行的sql语句为：").append(sql).toString()
			);
		}
	}
	
	/**
	 * 构建 更新导出次数的SQL语句
	 * @param cpvouid  清算ID构成的条件，格式为 CP_VOUCHER_ID IN ('1231','12312')
	 * @param td   银行行号信息
	 * @return     返回 要执行的sql语句
	 */
	private String constructUpdateExpNum(String cpvouid,TableData td,ArrayList params){
		
		StringBuffer sb = new StringBuffer();
		
		// Keeps the text between the first "(" and the last character, so " CP_VOUCHER_ID IN
		// ('T1','M1')" yields "'T1','M1'"; the input must therefore end with ")".
		String t = cpvouid.substring(cpvouid.indexOf("(")+1, cpvouid.length()-1);
		// Pub.getInSqlFull receives the quoted list together with params, and its result becomes
		// the new IN list.
		String inSqlFull = Pub.getInSqlFull(t, params);
		String where = new StringBuffer()
				.append(" CP_VOUCHER_ID IN (").append(inSqlFull).append(")")
				.toString();
		
		// Adds one instead of setting a value, so every export run raises the count; the selection
		// condition asks for SHBA_EXPORT_NUM = 0. Clearing rows are matched through the CP_VOUCHER
		// ids in the list.
		sb.append("UPDATE CP_PREPAREMONEY_CLEAR SET SHBA_EXPORT_NUM = ");
		sb.append(" SHBA_EXPORT_NUM + 1 ");
		sb.append(" WHERE TARGET_VOUCHER_ID IN (SELECT CP_VOUCHER_ID FROM CP_VOUCHER WHERE  ");
		sb.append(where);
		sb.append(")");
		
		logger.debug(
			new StringBuffer().append("更新导出标志的语句为：").append(sb.toString()).toString()
		);
		return sb.toString();
	}
}
