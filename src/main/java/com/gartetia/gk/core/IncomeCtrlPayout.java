/*
 * Computes income-controls-payout reference figures for pairs of unit code and fund type code. The
 * code lists are split on commas, and each pair selects its active formula items from
 * ma_cp_inctrlout_f and ma_cp_inctrlout_f_item. Every item is evaluated through the glGetData
 * ledger bean, and the per-pair sums are joined with commas in input order. A pair with no formula
 * yields "-1", and any failure during the queries or ledger calls becomes a RuntimeException.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.SessionUtils;
import com.gartetia.gp.util.StringTools;
import com.gartetia.pubInterface.IGL_GET_DATA;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 以收定支处理
 */
public class IncomeCtrlPayout {
	private static final Logger logger = Logger
			.getLogger(IncomeCtrlPayout.class);

	/**
	 * 根据单位编码和资金性质代码获取以收定支参考数
	 * 例：输入参数　unitCodes＝’2010100100003,2010200100002’，fundCodes＝’02,02’，应返回两个参数数，逗号分隔　
	 * 应返回：在途收益,在馈收益
	 * @param unitCodes		收入单位代码，逗号“,”分隔
	 * @param fundCodes		资金性质，逗号“,”分隔
	 * @param date				当前日期（只含YYYY-MM-DD字串）
	 * @param request				servlet请求
	 * @return
	 * @throws RuntimeException
	 */
	public static String getIncome(String unitCodes, String fundCodes, String date, HttpServletRequest request) throws RuntimeException{
		// Takes the year from session attribute svNd and the period from svFiscalPeriod.
		return getIncome(unitCodes,fundCodes,
				(String) SessionUtils.getAttribute(request, "svNd"),
				date,
				(String) SessionUtils.getAttribute(request, "svFiscalPeriod"));
	}
	
	/**
	 * 根据单位编码和资金性质代码获取以收定支参考数
	 * 例：输入参数　unitCodes＝’2010100100003,2010200100002’，fundCodes＝’02,02’，应返回两个参数数，逗号分隔　
	 * 应返回：在途收益,在馈收益
	 * @param unitCodes		收入单位代码，逗号“,”分隔
	 * @param fundCodes		资金性质，逗号“,”分隔
	 * @param year				年度
	 * @param date				当前日期（只含YYYY-MM-DD字串）
	 * @param period			期间
	 * @return
	 * @throws RuntimeException
	 */
	public static String getIncome(String unitCodes,String fundCodes, String year, String date, String period)
			throws RuntimeException{
		// The two lists are paired by position, so their lengths must match, which the list
		// overload checks.
		Vector units = StringTools.split(unitCodes,',');
		Vector funds = StringTools.split(fundCodes,',');
		
		StringBuffer sql = new StringBuffer("select a.account_id, b.* ");
		sql.append("from ma_cp_inctrlout_f a, ma_cp_inctrlout_f_item b ");
		sql.append("where a.co_code=? and a.fund_code=? ");
		sql.append("and a.formula_id=b.formula_id and a.is_used='1' and b.is_used='1'");
		
		return getIncome(units,funds,year,date,period,sql.toString());
	}

	/**
	 * 根据单位编码和资金性质代码获取以收定支参考数
	 * 例：输入参数　unitCodes＝’2010100100003,2010200100002’，fundCodes＝’02,02’，应返回两个参数数，逗号分隔　
	 * 应返回：在途收益,在馈收益
	 * @param units		收入单位代码列表
	 * @param funds			资金性质代码列表
	 * @param year				年度
	 * @param date				当前日期（只含YYYY-MM-DD字串）
	 * @param period			期间
	 * @param sql				查询语句，参数为：单位代码、资金性质代码
	 * @return
	 * @throws RuntimeException
	 */
	public static String getIncome(List units, List funds, String year, String date, String period, String sql)
			throws RuntimeException {

		StringBuffer ret = new StringBuffer();
		/*******************************************************************
		 * 输入的单位代码数量应该和资金性质代码一致
		 */
		if (units.size() != funds.size()) {
			// Thrown before the connection is opened, so it is not wrapped like the later
			// failures.
			throw new RuntimeException("传入的单位代码与资金性质不一致");
		}
		Connection conn = null;
		try {
			// One connection serves all pairs and is closed in the finally block, even on error.
			conn = DAOFactory.getInstance().getConnection();

			int len=units.size();
			// Turns quoted placeholders '?' into bare ? so that the unit and fund codes bind as
			// parameters.
			String iSQL=sql.replaceAll("'\\?'","?");
			for (int i=0; i<len; i++){
				String[] params=new String[]{(String)units.get(i),(String)funds.get(i)};
				
				Delta tbl=DBHelper.queryToDelta(conn,iSQL,params);

				// Default for a pair with no formula rows. Example: units "U1,U2" with funds
				// "02,02", where only U2 has formulas, give "-1," followed by U2's sum.
				String s="-1";
				logger.info("获取以收定支公式:"+iSQL);
				if (tbl!=null && tbl.size()>0){
					s=getIncome(tbl,year,date,period);
				} else {
					logger.info("没取到以收定支公式．Delta返回值："+tbl);
				}
				
				if(i>0){
					ret.append(",");
				}
				ret.append(s);
			}
		} catch (Exception e) {
			logger.error("以收定支取数出错："+e.getMessage(),e);
			throw new RuntimeException("以收定支取数出错："+e.getMessage(),e);
		} finally {
			DBHelper.closeConnection(conn);
		}

		return ret.toString();
	}
	
	/**
	 * 根据搜索出来的以收定支公式获取总预算会计系统汇总数
	 * @param tbl			搜索出来的以收定支公式，每一公式为一张表
	 * @param year			年度
	 * @param date			当前日期
	 * @param period		期间
	 * @return
	 * @throws RuntimeException
	 */
	private static String getIncome(Delta tbl, String year,String date,String period)
			throws RuntimeException {
		
		// Sums the valid ledger results of all formula rows. Each row's ledger value is scaled by
		// PERCENT/100, then added when OPERATOR is "I" and subtracted otherwise. Example: re_value
		// "1000" with PERCENT 30 adds 300.0, and a following non-"I" row with re_value "200" and
		// PERCENT 50 subtracts 100.0, returning "200.0".
		double ret=0;
		IGL_GET_DATA gl_getData=(IGL_GET_DATA) ApplusContext.getBean("glGetData");
		
		for(Iterator it=tbl.iterator();it.hasNext();){
			TableData tmpRow=(TableData)it.next();
			Delta recorder=new Delta();
			try{
				recorder=gl_getData.getReportData(genPara(tmpRow,date));
			} catch (Exception e){
				logger.error("以收定支总账调用出错，请与总预算会计系统工程师联系\n错误提示：\n"+e.getMessage(),e);
				throw new RuntimeException("以收定支总账调用出错，请与总预算会计系统工程师联系\n错误提示：\n"+e.getMessage(),e);
			}
			logger.info(String.valueOf(recorder));
			
			// A null ledger result skips the formula; otherwise only the first returned row is
			// read.
			if(recorder==null){
				continue;
			}
			TableData reRow=(TableData)recorder.iterator().next();
			
			// Rows whose validity_flag is not "Y" are logged and add nothing to the sum.
			if(reRow.getFieldValue("validity_flag").equalsIgnoreCase("Y")){
				logger.info("标记为有效的公式："+"\n"+reRow.toString());
				double value=Double.parseDouble(reRow.getFieldValue("re_value"))*tmpRow.getFieldInt("PERCENT")/100;
				if(tmpRow.getFieldValue("OPERATOR").equalsIgnoreCase("I")){
					ret+=value;
				} else {
					ret-=value;
				}
			} else {
				logger.info("标记为无效的公式："+"\n"+reRow.toString());
			}
		}
		
		return String.valueOf(ret);
	}
	
	/**
	 * 生成调用总账账表函数的参数
	 * @param t		从获取的以收定支公式的函数
	 * @param date	当前日期
	 * @return
	 */
	private static TableData genPara(TableData t, String date){
		//参数maCodes为总预算会计系统账务账表取数的参数
		TableData maCodes=new TableData();
		//已过账标志
		maCodes.setField("HAS_POSTED", t.getFieldValue("IS_INCLUDE_NOTACC"));
		//帐套ID
		maCodes.setField("2",t.getFieldValue("ACCOUNT_ID"));
		//科目范围
		maCodes.setField("4",t.getFieldValue("ACC_CODE"));
		//取数类型
		maCodes.setField("5",t.getFieldValue("GETDATA_TYPE_CODE"));
		//上级科目
		maCodes.setField("6","C");
		//下级科目
		maCodes.setField("7","C");
		//排除已结转科目
		maCodes.setField("8","Y");
		//币种类型
		maCodes.setField("9","RMB");
		//单位代码
		maCodes.setField("13",t.getFieldValue("CO_CODE"));
		//当前日期
		maCodes.setField("svDate",date);
		
		// Only the posted flag, account, account range, data type, unit code and date come from
		// the formula row; the remaining entries are the same for every formula.
		return maCodes;
	}
}
