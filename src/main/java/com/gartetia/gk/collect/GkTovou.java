/*
 * Generates accounting vouchers for the DP_DETAIL rows passed as delta data, then writes the
 * voucher number back onto those rows. executeGK copies the component name and session values
 * (year, user, dates, company code) into fields. toAccountGK then builds one AccountVO per delta
 * row through setAVOinfo, checks that all rows share one account, calls Account.makeVoucherAM and
 * updates each detail row. Because the fields carry state between these calls, executeGK has to
 * set them first. When the update SQL is chosen, accountKindCode holds the kind of the last delta
 * row.
 */
package com.gartetia.gk.collect;

import com.gartetia.gk.common.Account;
import com.gartetia.gk.common.Tool;
import com.gartetia.gk.vo.AccountVO;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.dao.OracleDao;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.SessionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 生成记账凭证
 */
public class GkTovou{

    private static final Logger log = Logger.getLogger(GkTovou.class);

	/**
	 * 用户ID
	 */
	private String user_id = null;
    /**
     * These values are filled from the session in executeGK and copied into every AccountVO and
     * into the write-back SQL.
     */
    private String transactionDate = null;
    private String duration = null;
    private String systemDate = null;
    private String compoCode = null;
    /**
     * 账户类型代码
     */
    private String accountKindCode = null;
    private String coCode = null;

	  /**
	   * 生成凭证。
	   * @param strLastManualID delta数据
	   * @param request 请求，含ids数量与构件名称
	   * @throws BusinessException 业务异常
	   */
	  public String[] executeGK(String strLastManualID,HttpServletRequest request) throws BusinessException {
		  
	    //tovr_comp表数据id数;
		int ids =  Integer.parseInt((request.getAttribute("ids")).toString());
		  
		// componame selects the bill type and summary in handleDifferentCP.
		this.compoCode = (String)request.getAttribute("componame");
		
		this.duration= SessionUtils.getAttribute(request, "svNd");
		this.user_id=SessionUtils.getAttribute(request, "svUserID");
		this.systemDate=SessionUtils.getAttribute(request, "svSysDate");
		this.transactionDate=SessionUtils.getAttribute(request, "svTransDate");
		this.coCode = SessionUtils.getAttribute(request, "svCoCode");
		
		String[] result=null;
	    String ND = null;

	    try {
	      // The year from svNd is required, and setAVOinfo later parses it as an integer.
	      if( duration !=null && !duration.equals("") ){
	        ND = duration;
	      }else{
	          throw new BusinessException("年度不能为空。");
	      }
	      if( ND==null || ND.equals("") ){
	          throw new BusinessException("年度不能为空。");
	      }
	      //调用生成凭证的方法
		  result=toAccountGK(strLastManualID, ids);
	    } catch (SQLException ex) {
	        // SQL failures are logged and rethrown as a BusinessException carrying the same
	        // message.
	        log.error("生成凭证出错: " + ex.getMessage(),ex);
	        throw new BusinessException("生成凭证出错: " + ex.getMessage());
	    }
	  return result;
	}
  
	/**
	 * 
	 * @param detailKeys delta传递过来的id参数
	 * @param djids 明细记录数
	 * @return 凭证号及单据ID
	 * @throws SQLException
	 */
	public String[] toAccountGK(String detailKeys,int djids) throws SQLException,BusinessException {
	    String sKeys[] = {};
	    Delta dlt=new Delta(detailKeys);
		//科目代码
		String account_Code="";
		//科目名称
		String account_Name="";
	    String keys = "";
	    String keysTemp = "";
	    String strVos="";
	    // vos holds one AccountVO per detail row, and its length, taken from the request count,
	    // drives the write-back loop.
	    AccountVO[] vos = new AccountVO[djids];
	    int nNum = 0;//累加参数
	    
		if(!dlt.isEmpty()) {
	
			for (Iterator it = dlt.iterator();it.hasNext();){
				TableData tdOne = (TableData)it.next();
				//获得key值
				String KeysKey=tdOne.getFieldValue("DP_DETAIL_ID");
				
				//账户类型
				this.accountKindCode = tdOne.getFieldValue("ACCOUNT_KIND");
				
				//获得科目名称
				account_Name=tdOne.getFieldValue("ACCOUNT_ID");
				
				//设置AccountVO的信息
				AccountVO alumAV=setAVOinfo(this.accountKindCode,KeysKey);
				
				// A non-empty voucher field for this account kind means the row already has a
				// voucher, so the whole batch is rejected.
				if(!Tool.getFieldStringValue(alumAV.getMaster(), alumAV.getAccountVoucherFieldName()).equals("")) {
		    		throw new BusinessException("该单据已经生成凭证,不可继续该操作!");
				}
				vos[nNum] = alumAV;
				
				// keysTemp joins ids with a plain comma for the update. keys joins them with a
				// comma plus newline, so after splitting, every entry after the first id starts
				// with a newline.
				if(nNum==0){
					keysTemp=KeysKey;
					keys= KeysKey;
				}else{
					keysTemp=keysTemp+","+KeysKey;
					keys=keys +",\n"+KeysKey;
				}
				
				// Account ids are prepended with a trailing comma, so rows X then Y give "Y,X,".
				// The last comma is cut before getAccountID.
				account_Code=account_Name+","+account_Code;
	
				nNum++;
			}
		    this.getAccountID(account_Code.substring(0,account_Code.length()-1),nNum);
		}
	    Account account = new Account();
	    //凭证回写===================
	   	strVos=account.makeVoucherAM(vos,dlt);
	   	//凭证回写
	    keys=strVos+","+keys;
	    // The voucher number from makeVoucherAM goes first in both lists, so element i+1 is the
	    // i-th bill id.
	    keysTemp=strVos+","+keysTemp;
	    sKeys = keys.split(",");
	    String[] sKeysTemp = keysTemp.split(",");
    	// Each detail row is stamped with the voucher number, user and transaction date. The "is
    	// null" guard in the SQL leaves rows that already have a voucher unchanged.
    	for(int i = 0;i < vos.length;i++){
    		String sql = updateBusinessTable();
    		//按逗号拆分后的内容，如：A,B,C；则内容为[A][B][C]
    		DBHelper.executeSQL(sql,new String[]{
    				sKeys[0],//[0]是凭证号
    				this.user_id,
    				this.transactionDate,
    				sKeysTemp[i+1]//[i+1]是单据ID
    		});
    	}
	    return sKeys;
	}
	
	private String updateBusinessTable() {
		StringBuffer sql = new StringBuffer();
		// Kind 01 writes the GL_VOU columns, 02 the CP_VOU columns and 03 the CO_VOU columns, each
		// also incrementing STAMP. Any other kind yields empty SQL.
		if (this.accountKindCode.equals("01")) {
			// 拨款
			sql.append("UPDATE DP_DETAIL SET GL_VOU_NO=?, GL_VOU_INPUTOR_ID=?,").
				append(" GL_VOU_DATE=to_date(?,'YYYY-MM-DD'), STAMP=STAMP+1").
				append(" WHERE DP_DETAIL_ID =? and GL_VOU_NO is null");
		} else if (this.accountKindCode.equals("02")) {
			// 本局支付
			sql.append("update DP_DETAIL set CP_VOU_NO=?, CP_VOU_INPUTOR_ID=?,").
				append(" CP_VOU_DATE=to_date(?,'YYYY-MM-DD'), STAMP=STAMP+1").
				append(" WHERE DP_DETAIL_ID =? and CP_VOU_NO is null");
		} else if (this.accountKindCode.equals("03")) {
			// 转账
			sql.append("update DP_DETAIL set CO_VOU_NO=?, CO_VOU_INPUTOR_ID=?,").
				append(" CO_VOU_DATE=to_date(?,'YYYY-MM-DD'), STAMP=STAMP+1").
				append(" WHERE DP_DETAIL_ID =? and CO_VOU_NO is null");
		}
		return sql.toString();
	}

	/**
	 * 根据账户种类获取AccountVo
	 * @param accountKindCode 账户种类
	 * @param detailPkVal 数表PK值
	 * @return 账务VO
	 * @throws BusinessException 业务异常
	 */
	private AccountVO setAVOinfo(String accountKindCode, String detailPkVal) throws BusinessException {
		AccountVO avoAmount = new AccountVO();
		avoAmount.setSystemCode("DP");//AccountVO里面有
		avoAmount.setSystemName("用款计划");//AccountVO里面有
		avoAmount.setAccountKindCode(accountKindCode);//AccountVO里面有
		avoAmount.setCompoCode(this.compoCode);
		avoAmount.setYear(Integer.parseInt(this.duration));
		avoAmount.setSystemDate(this.systemDate);
		avoAmount.setTransactionDate(this.transactionDate);
		avoAmount.setCoCode(coCode);
		avoAmount.setUserCode(this.user_id);

		HashMap map=new HashMap();
		Hashtable mainhs = new Hashtable();
		ArrayList totalDetail = new ArrayList();
				
		OracleDao dao = null;
		dao = (OracleDao) ApplusContext.getBean("baseDao");
		try {
			// Loads the detail row's columns as a map through the named SQL mapping, keyed by
			// detailPkVal.
			map=(HashMap)dao.queryForObject("gk-javaSql.GkTovou_setAVOinfo_getDP_DETAIL", detailPkVal);
		} catch(SQLException e) {
			e.printStackTrace();
			throw new BusinessException(
					"setAVOinfo执行异常:\n"
					+ e.getMessage());
		}
        // Each column becomes a master entry with null turned into an empty string, and that
        // master is also the only detail line.
        for(Object key : map.keySet()) {
            //将map中的键值对逐一放入AccountVO.master
            String field = String.valueOf(key);
            String value = replaceNull(String.valueOf(map.get(field)));
            mainhs.put(field, value);
        }
		totalDetail.add(mainhs);
		avoAmount.setMaster(mainhs);
		avoAmount.setDetail(totalDetail);
		avoAmount.setMoneyFieldName("CUR_MONEY");
		avoAmount.setCarryforwardMoneyFieldName("DP_CD_USE_MONEY");
		
		// This runs before the voucher field is set, and a non-empty REMARK overrides the summary
		// it picks.
		handleDifferentCP(this.compoCode, avoAmount);
		
		//设置凭证回写资金类型字段名   
		if(accountKindCode.equals("01")) {  //拨款
			avoAmount.setAccountVoucherFieldName("GL_VOU_NO");
		} else if(accountKindCode.equals("02")) {  //本局支付
			avoAmount.setAccountVoucherFieldName("CP_VOU_NO");
		} else if(accountKindCode.equals("03")) {  //转账
			avoAmount.setAccountVoucherFieldName("CO_VOU_NO");
		}
		
		return avoAmount;
	}
	
	/**
	 * 支付凭证的特殊化处理， 仅适用于支付凭证
	 * @param compoCode2 构件代码
	 * @param vo 账务VO
	 */
	private void handleDifferentCP(String compoCode2, AccountVO vo) {
		//按照公式处理凭证摘要
		String remark = Tool.getFieldStringValue(vo.getMaster(), "REMARK");
		// Each known component sets a bill type, summary and carry-forward type. For any other
		// component these keep whatever AccountVO holds.
		if ("CP_DV2A".equals(compoCode2)) {// 资金支付，本局支付
			vo.setBillTypeCode("1001");
			vo.setSummary("直接支付凭证");
			vo.setCarryforwardBillTypeCode("1002");
		}
		if ("CP_AV2A".equals(compoCode2)) {// 授权支付，分期支付
			vo.setBillTypeCode("1003");
			vo.setSummary("授权支付凭证");
			vo.setCarryforwardBillTypeCode("1004");
		}
		if ("CP_DP2A".equals(compoCode2)) {// 授权支付额度
			vo.setBillTypeCode("3002");
			vo.setSummary("授权支付额度");
			vo.setCarryforwardBillTypeCode("3003");
		}
		
		if (remark != null && !remark.equalsIgnoreCase("")) {
			vo.setSummary(remark);  //定义摘要
		}	
	}

	/**
	 * 验证是否可做科目汇总。
	 * @param IDsman 科目名称：账户
	 * @param djids 数量
	 * @throws BusinessException 业务异常
	 */
	
	public static void getAccountID(String IDsman,int djids)throws BusinessException{
		String s[]={};
		int inum=djids;
		
		// Compares neighbours s[n] and s[n+1] for every n below i, so the first djids entries must
		// all be equal. For example, "A,A,B" with 3 fails at n=1.
		s= IDsman.split(",");
		for(int i=0;i<inum;i++){
			for(int n=0;n<i;n++){ //n<i
				if(!s[n+1].equals(s[n])){
					 throw new BusinessException("帐套名称不同，不能进行汇总记帐!");
				}
			}
		}
	}

	  /**
	   * 当不存在外币账户时，replace方法会将null变成""
	   * 当不存在本币账户时，replace方法会将null变成"null"
	   * 这样就必须再处理一遍
	 * @param curAccountId
	 * @return
	 */
	private String replaceNull(String curAccountId) {
		String ret = "";
		// String.valueOf turns a null map value into "null", so both the null reference and the
		// text "null" become "".
		if(curAccountId==null || curAccountId.equalsIgnoreCase("null")){
			ret = "";
		}else{
			ret = curAccountId;
		}
		return ret;
	}
	
}
