/*
 * Turns one general-ledger voucher, keyed by VOU_NO, CO_CODE, ACCOUNT_ID and FISCAL, into a Pzml
 * export object, and counts its exports. getPzmlByID reads the header row through getHeadData and
 * fills the Pzml header fields. It then walks the header-detail join: a DR_CR of "1" builds a
 * debit Pznr and "-1" builds a credit Pznr. Each line gets auxiliary items from GL_VOU_DETAIL_ASS
 * through getGlvouass and setPznrAss. updateTableVouInfo raises the export counter on the header
 * row, and lookups by user id and unit code use the data source passed to the constructor.
 */
package com.gartetia.gk.expR9Voucher;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DBHelper;

import java.sql.Date;
import java.util.Iterator;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ExpR9VoucherInfo {
	
	private static final Logger log = Logger.getLogger(ExpR9VoucherInfo.class);
	
	
	private DataSource  datasource = null;
	
	private String billtypecode = null;
	
	private String voukindcode  = null;
	
	private String accountId    = null;
	
	public ExpR9VoucherInfo(DataSource datasource){
		this.datasource = 	datasource; 
	}
	
	
	
	/**
	 * 获取凭证对象 Pzml
	 * @param glVouHead
	 * @return
	 */
	public Pzml  getPzmlByID(TableData glVouHead) throws BusinessException{
		
		TableData tblGLVouHead = null;
		
		String sql =  null;//凭证主表和子表关联查询Sql语句
		
		String kjzg = "";
		
		try{
			// 根据凭证号得到相关的数据（主表--子表）
			
			sql = constructHeadAndDetailSql();
				
			Pzml 	pzml  = new Pzml();
			
			//凭证主数据
			tblGLVouHead   = getHeadData(glVouHead);
			
			// VOU_DATE must parse with java.sql.Date.valueOf (yyyy-[m]m-[d]d); otherwise the
			// exception is caught below and rethrown as BusinessException.
			String  vou_Date = tblGLVouHead.getFieldValue("VOU_DATE");
			String  procDate = AssistMethod.getProcDateString(java.sql.Date.valueOf(vou_Date),"yyyyMMdd");
			// The same date gives both the yyyyMMdd voucher date and the yyyyMM accounting period.
			String  KJQJ	 = AssistMethod.getProcDateString(java.sql.Date.valueOf(vou_Date),"yyyyMM");				
			
			pzml.setKjqj(KJQJ);       //会计期间(YYYYMM)
			pzml.setPzrq(procDate);   //凭证日期	(YYYYMMDD)
			pzml.setFjzs("1");            //附件张数
			// NVL turns a missing employee code or user name, null or empty, into "".
			pzml.setSrID(AssistMethod.NVL(getEmpCode(tblGLVouHead.getFieldValue("INPUTOR"))));       //录入人ID	
			pzml.setSr(AssistMethod.NVL(getUserName(tblGLVouHead.getFieldValue("INPUTOR"))));       //录入人
			pzml.setShID("-1");           //审核人ID
			pzml.setJzrID("-1");          //记账人ID
			// The input date is the current system date, not the voucher date.
			pzml.setSrrq(AssistMethod.getSysDataString(""));         //录入日期
			pzml.setPzhzkmdy("0");        //凭证汇总科目打印设置
			pzml.setPzhzbz("0");          //汇总标志
			pzml.setZt("1");              //凭证状态
			pzml.setKjzg(kjzg);
			pzml.setPzzy(AssistMethod.NVL(tblGLVouHead.getFieldValue("VOU_DESC")));          //摘要
			pzml.setPzje(AssistMethod.NVZ(tblGLVouHead.getFieldValue("AMT_DR")));          //凭证金额
			
			//凭证主表和子表联合查询 Delta
			String parms[] = new String[4];
			// The keys come from the caller's row, not the fetched header, and their order matches
			// the four placeholders of constructHeadAndDetailSql.
			parms[0] = glVouHead.getFieldValue("VOU_NO");
			parms[1] = glVouHead.getFieldValue("CO_CODE");
			parms[2] = glVouHead.getFieldValue("ACCOUNT_ID");
			parms[3] = glVouHead.getFieldValue("FISCAL");
			
			// One row per detail line, each carrying the header's AMT_DR, INPUTOR and VOU_DATE
			// beside all detail columns.
			Delta tblHeadAndDetail = DBHelper.queryToDelta(sql, parms);
			for(Iterator it = tblHeadAndDetail.iterator();it.hasNext();){
				
				//得到单行的数据
				TableData rowData = (TableData)it.next();
				
				// Both objects are made for every row, but at most one is filled and added, chosen
				// by DR_CR; rows whose DR_CR is neither "1" nor "-1" add nothing to the voucher.
				Pznr  pznrJie = new Pznr();
				
				Pznr  pznrDai = new Pznr();				
				
				//创建PznrJie传给Pzml的PznrsJ
				
				//借、贷标识
				String drCr = rowData.getFieldValue("DR_CR");
				
				/*若是借方行则创建pznrJ*/
				
				if(drCr.equalsIgnoreCase("1")){
				
				pznrJie.setKjqj(pzml.getKjqj());          // 会计期间
				pznrJie.setSpz(AssistMethod.NVL(rowData.getFieldValue("VOU_NO")));               // 记账凭证号
				pznrJie.setFlh(String.valueOf(rowData.getFieldValue("VOU_SEQ")));         // 原系统凭证行号
				pznrJie.setZy(AssistMethod.NVL(rowData.getFieldValue("VOU_DESC")));              // 摘要  <===================
				pznrJie.setKmdm(rowData.getFieldValue("ACC_CODE"));      // 科目代码        <===================  
				pznrJie.setJe(AssistMethod.NVZ(rowData.getFieldValue("STAD_AMT")));        // 金额  <===================
				
				//-----------------------------------------------------------------------------------
				pznrJie.setBmdm(AssistMethod.NVL(rowData.getFieldValue("CO_CODE")));  // 企业标识   <===================
				pznrJie.setXmdm("");		
				// Rate, quantity, price, tax and the invoice range are fixed values; only the
				// amount, account, summary, unit and line number come from the row.
				pznrJie.setHl("1");               // 汇率   <===================
				pznrJie.setJdbz("借");               // 借贷标识
				pznrJie.setWbje("0");            // 外币金额
				pznrJie.setSl("0");               // 数量
				pznrJie.setDj("0");               // 单价
				pznrJie.setCess("0");             // 税额
				pznrJie.setFphfw1("0");  // 发票号范围  始  
				pznrJie.setFphfw2("0");           // 发票号范围  末
				
				//处理 Pznrass
				//从 GL_VOU_DETAIL_ASS 表中承载的数据进行 Pznrass处理
				Delta glvouass = this.getGlvouass(rowData);
				// index grows by 8 for each auxiliary row and is not reset between them, so the
				// two details built from the first auxiliary row get detail number "8", and those
				// from the second get "16".
				int index = 0;        
				for(Iterator itera = glvouass.iterator();itera.hasNext();){
					
					//得到当前行
					TableData ass = (TableData)itera.next();
					
					//处理 8 个辅助项  <===================
					for(int i=1;i<=8;i++){
					    // Setters setFzsm1 to setFzsm8 are called by name with ACC_ITEM1 to
					    // ACC_ITEM8, so a later auxiliary row writes over the values of an earlier
					    // one.
					    Tool.freeInvokeMethod(pznrJie,"setFzsm"+i,ass.getFieldValue("ACC_ITEM"+i));
						index++;
					}
					
					// Each auxiliary row yields two details: type "4" from B_ACC_CODE and type "5"
					// from ACC_ITEM7.
					pznrJie.setPzflmxass(this.setPznrAss(index,pznrJie,ass.getFieldValue("B_ACC_CODE"),"B_ACC_CODE", "" ));
					pznrJie.setPzflmxass(this.setPznrAss(index,pznrJie,ass.getFieldValue("ACC_ITEM7"),"","OUTLAY_CODE" ));
					
				}
				//-----------------------------------------------------------------
				
				//添加 Pznrj 到  Pzml
				pzml.addPznrJ(pznrJie);
							
				}else if(drCr.equalsIgnoreCase("-1")){  /*若是贷方行则创建Pznrdai*/
					
					pznrDai.setKjqj(pzml.getKjqj());    // 会计期间
					pznrDai.setSpz(AssistMethod.NVL(rowData.getFieldValue("VOU_NO")));     // 凭证号
					pznrDai.setFlh(rowData.getFieldValue("VOU_SEQ"));   // 原系统凭证行号
					pznrDai.setHl("1");  // 汇率
					pznrDai.setZy(AssistMethod.NVL(rowData.getFieldValue("VOU_DESC")));    // 摘要
					pznrDai.setKmdm(rowData.getFieldValue("ACC_CODE"));  // 科目代码
					pznrDai.setJdbz("贷");    // 借贷标识
					pznrDai.setWbje("0");	  // 外币金额

					pznrDai.setJe(AssistMethod.NVZ(rowData.getFieldValue("STAD_AMT"))); 	  // 数额
					pznrDai.setSl("0");       // 数量
					pznrDai.setDj("0"); 	  // 单价
					pznrDai.setCess("0");       // 税额
					pznrDai.setFphfw1("0");     // 发票号范围  始
					pznrDai.setFphfw2("0"); 	  // 发票号范围  末
					//-----------------------------------------------------------------------------------
					pznrDai.setBmdm(AssistMethod.NVL(rowData.getFieldValue("CO_CODE")));     // 企业标识
					pznrDai.setXmdm("");											 		
					
					
					
					//处理 Pznrass
					//从 GL_VOU_DETAIL_ASS 表中承载的数据进行 Pznrass处理
					Delta glvouass = this.getGlvouass(rowData);
					// Same numbering as the debit branch: 8 per auxiliary row, never reset.
					int index = 0;
					for(Iterator itera = glvouass.iterator();itera.hasNext();){
						
						//得到当前行
						TableData ass = (TableData)itera.next();
						
						//处理 8 个辅助项 <===================
						for(int i=1;i<=8;i++){
							Tool.freeInvokeMethod(pznrDai,"setFzsm"+i,ass.getFieldValue("ACC_ITEM"+i));
							index++;
						}
						pznrDai.setPzflmxass(this.setPznrAss(index,pznrDai,ass.getFieldValue("B_ACC_CODE"),"B_ACC_CODE", "" ));
						pznrDai.setPzflmxass(this.setPznrAss(index,pznrDai,ass.getFieldValue("ACC_ITEM7"),"","OUTLAY_CODE" ));
						
					} 
					//-----------------------------------------------------------------
					//将贷方信息添加到Pzml中
					pzml.addPznrD(pznrDai);					
				}
				
			}
			return pzml;
		}catch(Exception ex){
            // Any failure, including a missing header, ends the build; only the message passes
            // into the BusinessException.
            ex.printStackTrace();
			throw new BusinessException(ex.getMessage());
		}
		
	}
	
	/** 
	 * 更新凭证主表中记录导出次数的值
	 * @param glVouHead
	 */
	public void updateTableVouInfo(TableData glVouHead){
		
				
		StringBuffer sql = new StringBuffer();
		
		String vouNo      =glVouHead.getFieldValue("VOU_NO");
		String companyCode= glVouHead.getFieldValue("CO_CODE");
		String accountId  = glVouHead.getFieldValue("ACCOUNT_ID");		
		String fiscal     = glVouHead.getFieldValue("FISCAL");
		
		sql.append(" UPDATE ");
		sql.append(" GL_VOU_HEAD ");
		// Adds one to the export count of the header rows matched by the four key columns.
		sql.append("  SET EXPR9_NUM = EXPR9_NUM + 1 WHERE ");
		sql.append(" VOU_NO = ?");
		sql.append(" AND CO_CODE = ?");
		sql.append(" AND ACCOUNT_ID = ?");
		sql.append(" AND FISCAL = ?");
		
		log.debug("更新业务表中导出次数的值 " + sql.toString());
		
		
		// Parameters follow the placeholder order VOU_NO, CO_CODE, ACCOUNT_ID, FISCAL.
		DBHelper.executeUpdate(datasource,sql.toString(),
				new String[]{vouNo,companyCode,accountId,fiscal});
				
	}
	
	
	//根据录入人的代码获得录入人的用户名
	private String getUserName(String USER_ID) {
		//查询sql
		Object  userName = null;
		String sqlstr = " SELECT USER_NAME FROM AS_USER WHERE USER_ID =?";
		
		log.debug("根据用户代码取得用户名称 " + sqlstr);
		
		userName =  DBHelper.queryOneValue(datasource,sqlstr,new String[]{USER_ID});
		// The value is returned as the lookup gives it; getPzmlByID passes it through NVL before
		// use.
		return (String)userName;
	}


	//根据国库系统中单位代码取得R9系统中单位代码
	public String getR9CoCode(String coCode){
		
		//如果没找到返回""	
			
		String  sqlstr = "SELECT RCOCODE FROM GK_R9_COCODE WHERE ACOCODE = ?";
		
		log.debug("根据国库系统中的单位代码找出对应r9系统中的单位代码 " + sqlstr);
		
		String  R9CoCode  =  (String)DBHelper.queryOneValue(datasource,sqlstr,
				new String[]{coCode});
		
		// A missing mapping becomes "", so callers never get null.
		if(R9CoCode == null){
			R9CoCode = "";
		}
		return R9CoCode;
		
	}
	
	
	//根据用户代码取得emp_code
	private String getEmpCode(String USER_ID){
		//查询sql
		Object  empCode = null;
		
		String sqlstr = " SELECT EMP_CODE FROM AS_EMP WHERE USER_ID =?";
		
		log.debug("根据用户代码取得EmpCode " + sqlstr);
		
		empCode =  DBHelper.queryOneValue(datasource,sqlstr,new String[]{USER_ID});
		return (String)empCode;
	}
	
	
	//获得辅助核算项的数据
	private Delta getGlvouass(TableData glVouHead) throws BusinessException{
		
			Delta tblGlvouass = null;
			
			StringBuffer sql = new StringBuffer();
			
			
			String vouNo      =glVouHead.getFieldValue("VOU_NO");
			String companyCode= glVouHead.getFieldValue("CO_CODE");
			String accountId  = glVouHead.getFieldValue("ACCOUNT_ID");			
			String fiscal     = glVouHead.getFieldValue("FISCAL");
			// VOU_SEQ narrows the lookup to one detail line; getPzmlByID passes a header-detail
			// row here, which carries all five keys.
			String vouSeq     = glVouHead.getFieldValue("VOU_SEQ");
			
			sql.append(" SELECT * FROM  GL_VOU_DETAIL_ASS ");
			sql.append(" WHERE VOU_NO =?");
			sql.append(" AND CO_CODE= ?");
			sql.append(" AND ACCOUNT_ID = ?");
			sql.append(" AND FISCAL = ?");
			sql.append(" AND VOU_SEQ = ?");
			
			log.debug("根据传递的条件从表GL_VOU_DETAIL_ASS中取得辅助核算项的数据 " + sql.toString());
			
			tblGlvouass =  DBHelper.queryToDelta(sql.toString(),
					new String[]{vouNo,companyCode,accountId,fiscal,vouSeq});
					
			return tblGlvouass;
	}
	
	//设置Pznrass的值
	private Pzflmx setPznrAss(int index,Pznr  pznr,String detail_id,String column_name,String column_name1) throws BusinessException {
		
		Pzflmx pzflmxJie = new Pzflmx();
		
		//-----------------------------------------------------------------------------
		pzflmxJie.setGsdm("");       //公司代码
		// Company, source and voucher number are left empty; the period and line number are copied
		// from the line.
		pzflmxJie.setKjqj(pznr.getKjqj());              //会计期间

		pzflmxJie.setPzly("")  ;           //凭证来源
		pzflmxJie.setPzh("") ;             //凭证号
		pzflmxJie.setFlh(pznr.getFlh());            //分录行号
		// index is the caller's running count, so both details of one auxiliary row share the same
		// number.
		pzflmxJie.setMxxh(String.valueOf(index));   //明细行号
		pzflmxJie.setFzdm(detail_id);            //辅助代码 <===================
		
		// B_ACC_CODE in the first name gives type "4"; otherwise OUTLAY_CODE in the second gives
		// "5"; any other pair leaves the type unset.
		if(column_name.equalsIgnoreCase("B_ACC_CODE")){
			pzflmxJie.setMxlx("4");  //明细类型
		}else{
			if(column_name1.equalsIgnoreCase("OUTLAY_CODE")){
				pzflmxJie.setMxlx("5");
			}
		}
		// Every detail repeats its line's full amount.
		pzflmxJie.setJe(pznr.getJe());               //金额
		
		return pzflmxJie;
	}
	
	
	
	//构造取得表GL_VOU_HEAD和GL_VOU_DETAIL 凭证主子表的sql语句
	private String constructHeadAndDetailSql(){
		//  GL_VOU_HEAD 和 GL_VOU_DETAIL 的查询Sql
		StringBuffer sql = new StringBuffer();
		
		sql.append(" SELECT A.AMT_DR,A.INPUTOR,A.VOU_DATE,B.* FROM GL_VOU_HEAD A,GL_VOU_DETAIL B ");
		// The join ties header and detail on all four key columns, and the parameters pin them to
		// one voucher.
		sql.append(" WHERE A.VOU_NO = B.VOU_NO AND A.FISCAL = B.FISCAL AND A.CO_CODE = B.CO_CODE ");
		sql.append(" AND A.ACCOUNT_ID = B.ACCOUNT_ID");
		sql.append(" AND A.VOU_NO=?");
		sql.append(" AND A.CO_CODE =?");
		sql.append(" AND A.ACCOUNT_ID =?");
		sql.append(" AND A.FISCAL=?");
		
		log.debug("构造取得凭证信息的查询语句 " + sql.toString());
		
		return sql.toString();		
	}
	
	
	
	//得到GL_VOU_HEAD数据
	private  TableData  getHeadData(TableData glVouHead) throws BusinessException{
		
		TableData tblGLVouHead = null;
		
		StringBuffer sql = new  StringBuffer();//构造取得主数据的Sql语句
		
		
		String  vouNo        = glVouHead.getFieldValue("VOU_NO");
		String  vouComPanyCode = glVouHead.getFieldValue("CO_CODE");
		String  vouAccountId  = glVouHead.getFieldValue("ACCOUNT_ID");		
		
		String  vouFiscal  = glVouHead.getFieldValue("FISCAL");
		
		sql.append("SELECT * FROM GL_VOU_HEAD WHERE VOU_NO =?");
		sql.append(" AND CO_CODE = ?");
		sql.append(" AND ACCOUNT_ID = ?");		
	    sql.append(" AND FISCAL = ?");
		
		log.debug("取表GL_VOU_HEAD的语句："+sql.toString());
		  
			  
		Delta tblHeadData = DBHelper.queryToDelta(sql.toString(),new String[]{vouNo,vouComPanyCode,vouAccountId,vouFiscal});
			
			
				   
		// No header row raises BusinessException; with several rows, only the first is used.
		if(!tblHeadData.isEmpty()){   
				
			Iterator iter = tblHeadData.iterator();
					
			if(iter.hasNext()){
				tblGLVouHead = (TableData)iter.next();
			}
			return tblGLVouHead;
		}else{
			throw new BusinessException("没有取到凭证的主数据！");
		}				  
			  
	}
	
	
}
