/*
 * Supplies the SQL queries, file names and amount formatting used by the export actions. Selection
 * helpers build WHERE text and query V_CP_EXP_PREPAREMONEY and CP_VOUCHER through the DataSource
 * given to the constructor. File names join the type, area code, fund code, date and a two-digit
 * daily sequence, and processDotNumber brings amounts to two decimals for output. getVouRightType
 * classifies a CP_VOUCHER row using a configured option and, for adjust code 202, the state of the
 * linked voucher.
 */
package com.gartetia.gk.sh.exp;

import com.gartetia.gk.sh.SHPub;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.BeanPool;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.util.StringTools;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ExpAvPub {

	private static final Logger logger = Logger.getLogger(ExpAvPub.class);

	private DataSource ds = null;
	
	private String paytypecodeav = "0202";
	/**
	 * Compared in selectCpvoucherDv to choose the CP_VOUCHER table.
	 */
	private String paytypecodedv  ="0201";
	
	public ExpAvPub(DataSource ds){
		this.ds = ds;
	}
	
	/**
	 * 写入文件至服务器
	 * @param fileName 文件名
	 * @param td 文件内容
	 */
	public void writeFileToServer(String fileName , TableData td){
		
		// The target directory is read from option OPT_SHBA_EXPFILE_PATH on every call.
		SHPub.writeFile(fileName, td,((BeanPool) ApplusContext.getBean("beanPool")).getOption("OPT_SHBA_EXPFILE_PATH").getOptVal());
		
	}
	
	/**
	 * 通过单位代码找到 银行行号和国标代码
	 * @param cocode
	 * @return
	 */
	public TableData getBankNodeNo(String cocode){
		
		TableData reTd = new TableData();
		StringBuffer sb = new StringBuffer();
		// Limited to ACCO_TYPE '04'; only the first matching row is used, and an empty TableData
		// is returned when none matches.
		sb.append("SELECT BANKNODE_NO,GB_CODE FROM V_EXP_DW_SH  WHERE ACCO_TYPE ='04' ");
		sb.append("AND CO_CODE=?");
		Delta d = DBHelper.queryToDelta(ds, sb.toString(), new String[]{cocode});
		if (d.size()>0){
			reTd = (TableData)d.get(0);
		}
		return reTd;
	}
	
	/**
	 * 取得授权支付业务类型：直接支付分为特殊支出直接支付和授权支付到零余额账户两种类型
	 * @param tdCpVoucher CpVoucher表中的数据
	 * @return   0表示直接支付，1表示特殊支出直接支付（直接支付到商户），2表示授权支付到零余额账户，6表示退回到授权账户（退回到虚拟专户）
	 */
	public String getVouRightType(TableData tdCpVoucher){
		String operationCode = "";//退回的operationcode
		String vouRightType = "0";//0默认为直接支付
		String returnVouRightType = "";//返回的类型
		
		// Checked in priority order. An operation type equal, ignoring case, to the configured
		// option gives 6. Otherwise adjust code 202 gives 2 when the linked ADJUST_VOUCHER_ID
		// voucher has DEAL_STATE 3 and 1 in any other case. Everything else stays 0.
		BeanPool beanPool = (BeanPool) ApplusContext.getBean("beanPool");
		// The option may be missing; operationCode then keeps its initial value.
		if(beanPool.getOption("OPT_CP_GRANT_OPERATION_TYPE")!=null){
			operationCode = beanPool.getOption("OPT_CP_GRANT_OPERATION_TYPE").getOptVal();
		}
		
		//退回操作类型
		String operationTypeCode =  (String)tdCpVoucher.getField("OPERATION_TYPE_CODE");
		//凭证业务类型
		String adjustCode =  (String)tdCpVoucher.getField("CP_ADJUST_CODE");

		if(operationCode!=null&&operationCode.equalsIgnoreCase(operationTypeCode)){
			//退回到授权账户
			vouRightType = "6";
		}else if(adjustCode!=null&&adjustCode.equalsIgnoreCase("202")){
			//特殊业务类型，从已经注销的CP_VOUCHER中取数据
			String dealstate = getDealState((String) tdCpVoucher.getField("ADJUST_VOUCHER_ID"));
			// getDealState returns "" for a missing voucher or a null state, and that falls to
			// type 1.
			if(dealstate.equalsIgnoreCase("3")){
				//授权支付到零余额账户
				vouRightType = "2";
			}else{
				//特殊支出直接支付
				vouRightType = "1";
			}
		}
		
		returnVouRightType = vouRightType;
		return returnVouRightType ;
	}
	
	/**
	 * 
	 * 获取特殊支付对应的原凭证的状态
	 * @param rcvcpvouId
	 * @return
	 */
	private String getDealState(String rcvcpvouId){
		String dealstate = "";
		
		StringBuffer qsb = new StringBuffer();
		
		
		qsb.append("SELECT DEAL_STATE FROM CP_VOUCHER WHERE CP_VOUCHER_ID =?");
		
		Object objdealstate = DBHelper.queryOneValue(ds, qsb.toString(), new String[]{rcvcpvouId});
		
		if(objdealstate != null){
			dealstate = (String)objdealstate;
		}
		return dealstate;
	}
	
	
	/**
	 * SHBA_EXPORT_NUM=0即是当前没有被导出
	 * CLEAR_TYPE_CODE 取传入类型的大写
	 * 
	 * @return  未导出且为指定清算类型的条件
	 */
	public String getQueryDataCondi(String assettype){

		StringBuffer queryconBuffer = new StringBuffer();
		queryconBuffer.append("  SHBA_EXPORT_NUM = 0  ");
		// For "tzby" the condition becomes SHBA_EXPORT_NUM = 0 AND CLEAR_TYPE_CODE = 'TZBY'; a
		// null or empty type leaves only the export-count test.
		if (assettype!= null && !assettype.equals(""))
		{
			queryconBuffer.append(" AND CLEAR_TYPE_CODE = '" + assettype.toUpperCase() + "'");
		}
		logger.debug(
			new StringBuffer().append("查询凭证信息的where条件为：").append(queryconBuffer.toString()).toString()
		);
		
		return queryconBuffer.toString();
		
	}
	
	/**
	 * 查询日常支付的where条件
	 * @return where条件
	 */
	public String getQueryCondiForCpvoucher(String assettype){
		StringBuffer queryconBuffer = new StringBuffer();
		
		// Picks valid vouchers with payment type 0202, status 3, no export flag and zero cleared
		// money, whose id is the master voucher of a clearing row exported exactly once.
		queryconBuffer.append("A_STATUS_CODE='3' AND IS_SHBA_EXPORT='N' AND IS_VALID='1' and ");
		queryconBuffer.append("PAYTYPE_CODE='0202' AND CLEAR_MONEY = 0 AND CP_VOUCHER_ID IN(");
		queryconBuffer.append(" SELECT MASTER_VOUCHER_ID FROM CP_PREPAREMONEY_CLEAR WHERE SHBA_EXPORT_NUM = 1");
		queryconBuffer.append(")");
		
		return queryconBuffer.toString();
	}
	
	/**
	 * 获得导出文件的名称
	 * @param assettype 导出类型
	 * @param td 表示查询出来的数据
	 * @param ExptionTd 存放系统日期等参数
	 * @return
	 */
	public String getExpFileName(String assettype,TableData td, TableData ExptionTd) {
		
		// With type tzby and fund group 1, the result has the form
		// tzby_<area>_1_YYYYMMDD_<seq>.txt.
		String currtime = ExptionTd.getFieldValue("svSysDate");//系统时间
		StringBuffer sb = new StringBuffer();
		
		sb.append(assettype).append("_");
		sb.append(SHPub.getAreaCode(null));//区划代码
		sb.append("_");
		sb.append(td.getFieldValue("FUND_CODE"));
		sb.append("_");
		sb.append(StringTools.replaceAll(currtime,"-", ""));//系统时间
		sb.append("_");
		// The sequence comes from SHPub.calculateExpTime, keyed on type plus fund code, and not
		// from this class's own calculateExpTime.
		sb.append(SHPub.calculateExpTime(new StringBuffer().append(assettype).append(td.getFieldValue("FUND_CODE")).toString(),currtime));//导出序号
		sb.append(".txt");
		
		logger.debug(
			new StringBuffer().append("构造好的文件名称为：").append(sb.toString()).toString()
		);
		return sb.toString();
	}
	
	/**
	 * 查询指定where条件内的资金性质（资金性质代码的首位）
	 * @param where
	 * @return
	 */
	public Delta getDistinctBankNoAndFundCode(String where){
		
		Delta d = new Delta();
		StringBuffer sb = new StringBuffer();
		// Returns one row per distinct first character of FUND_CODE, aliased as FUND_CODE; codes
		// 11, 12 and 21 give rows 1 and 2.
		sb.append("SELECT SUBSTR(FUND_CODE,1,1) FUND_CODE FROM V_CP_EXP_PREPAREMONEY WHERE ");
		sb.append(where);
		sb.append(" GROUP BY SUBSTR(FUND_CODE,1,1) ");
		logger.debug(
			new StringBuffer().append("查询行号和资金性质的sql语句").append(sb.toString()).toString()
		);
		d = DBHelper.queryToDelta(ds, sb.toString(), null);
		
		return d;
	}
	
	public Delta selectCpvoucher(TableData td,String where){

		StringBuffer sb = new StringBuffer();
		String fundCode = td.getFieldValue("FUND_CODE");
		sb.append("SELECT * FROM V_CP_EXP_PREPAREMONEY WHERE ");
		sb.append(where);
		// FUND_CODE is bound as a prefix pattern, so group 1 matches 11 and 12; ordering by VOU_NO
		// fixes the order of the file lines.
		sb.append(" AND FUND_CODE like ?");
		sb.append(" ORDER BY VOU_NO");
		
		logger.debug(
			new StringBuffer().append("查询凭证信息语句为：").append(sb.toString()).toString()
		);
		
		return DBHelper.queryToDelta(ds, sb.toString(), new String[]{fundCode+"%"});
	}
	
	/**
	 * 将金额整理为带两位小数的格式，空值返回"0"
	 */	
	public String processDotNumber(String old){
		
		String ret = "";
		
		// Only the text after the first dot is checked: 12 becomes 12.00, 12.5 becomes 12.50 and
		// 12.34 is returned as it is; null or empty gives 0.
		if(old == null || "".equals(old)){
			return "0";
		}else{
			
			if(old.indexOf(".") != -1){
				String temp = old.substring(old.indexOf("."));
				int len = temp.length();
				if(len == 3){
					return old;
				}else if(len == 2){
					return new StringBuffer().append(old).append("0").toString();
				}
			}else if(old.indexOf(".") == -1){
				ret = new StringBuffer().append(old).append(".00").toString();
			}
			logger.debug(
					new StringBuffer().append("数据").append(old).append("被整理为：").append(ret).toString()
			);
			return ret;
		}
	}
	
	
	protected Delta selectCpvoucherDv(TableData td,String where,String paytype) {

		StringBuffer sb = new StringBuffer();
		
		String tablename = "";
		// Only paytype 0201, compared ignoring case, names the CP_VOUCHER table.
		if(paytype.equalsIgnoreCase(paytypecodedv)){
			tablename = "CP_VOUCHER";
		}
		
		
		String rece_bankno = td.getFieldValue("RECE_BANKNO");
		String fund_code = td.getFieldValue("FUND_CODE");
		
		sb.append("SELECT * FROM ").append(tablename).append(" WHERE ");
		sb.append(where);
		// Rows are limited to one receiving bank number and a fund-code prefix, both bound as
		// parameters.
		sb.append(" AND RECE_BANKNO=?");
		sb.append(" AND FUND_CODE LIKE ?");
		
		sb.append(" ORDER BY VOU_NO ");
		logger.debug(
				new StringBuffer().append("查询直接支付凭证的信息的sql语句：").append(sb.toString()).toString()
		);
		return DBHelper.queryToDelta(sb.toString(),new String[]{rece_bankno,fund_code+"%"} );
	
	}
	
	
	
	/**
	 * 按收款行号和资金性质获得导出文件的名称
	 */
	protected String getExpFileName(TableData td,String expType,TableData usertd) {
		// Puts the receiving bank number between area code and fund code; the sequence still keys
		// on expType plus fund_code, so different banks with the same fund code on one date share
		// a counter.
		String currtime = usertd.getFieldValue("svSysDate");
		
		String rece_bankno = td.getFieldValue("RECE_BANKNO");
		String fund_code = td.getFieldValue("FUND_CODE");
		
		StringBuffer sb = new StringBuffer();
		
		sb.append(expType);
		sb.append("_");
		sb.append(SHPub.getAreaCode(null));
		sb.append("_");
		sb.append(rece_bankno);
		sb.append("_");
		sb.append(fund_code);
		sb.append("_");
		sb.append(StringTools.replaceAll(currtime,"-", ""));//系统时间
		sb.append("_");
		sb.append(calculateExpTime(new StringBuffer().append(expType).append(fund_code).toString(),currtime));//导出序号
		sb.append(".txt");
		
		return sb.toString();
	}
	
	
	/**
	 * 计算指定类型在指定日期的导出序号（已导出次数加一）
	 * @param acco_type
	 * @param currtime
	 * @return
	 */
	public String calculateExpTime(String acco_type,String currtime){
		String time = null;
		StringBuffer sq = new StringBuffer();
		// Counts existing records for the bill type on that date, and to_date needs currtime in
		// YYYY-MM-DD form.
		sq.append("select count(*) from shba_exp_record where bill_type=?");
		sq.append(" and exp_date=to_date(?");
		sq.append(",'YYYY-MM-DD') ");
		
		Connection conn = null;
		Object obj = null;
		try
	    {
			// Uses a separate connection from DAOFactory rather than ds; the finally block closes
			// it even when the query fails, and an SQLException is rethrown unchecked.
			conn = DAOFactory.getInstance().getConnection();
			
			obj = DBHelper.queryOneValue(conn, sq.toString(), new String[]{acco_type,currtime});
	    }
	    catch(SQLException se)
	    {
	      throw new RuntimeException(se);
	    }
	    finally
	    {
	      DBHelper.closeConnection(conn);
	    }
		
		int itime = 0;
		if (obj !=null){
			itime = Integer.parseInt(String.valueOf(obj));
		}
		
		// The next sequence is the count plus one: no records gives 01, and 11 records give 12.
		itime  = itime+1;
		time = format(itime);
		
		return time;
	}
	
	
	/**
	 * 不足两位时前补0
	 */
	private String format(int itime){
		String returntime = null;
		// Pads values up to 9 to two digits; 10 and above, such as 123, stay unchanged.
		if(itime<=9){
			returntime = new StringBuffer().append("0").append(String.valueOf(itime)).toString();
		}else{
			returntime = String.valueOf(itime);
		}
		return returntime;
	}
	
	protected String getCurrdate(String strformat){
		String currtime = null;
		
		// Takes the date from the database clock, formatted with the given pattern, not from the
		// JVM clock.
		String sc = "SELECT TO_CHAR(SYSDATE,?) AS CURRDATE FROM DUAL";
		
		Object obj = DBHelper.queryOneValue(this.ds, sc, new String[]{strformat});
		
		currtime = obj.toString();
		
		return currtime;
	}
	
}
