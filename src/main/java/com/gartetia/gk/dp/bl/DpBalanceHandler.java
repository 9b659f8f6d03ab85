/*
 * Applies one DP_DETAIL row to the DP_BALANCE table, either inserting a new balance row or adding
 * the detail's CUR_MONEY to a money column of an existing one. handle drives the flow:
 * getDpDetailBean loads the row into a DP_DETAIL bean, the element columns configured in
 * MA_CP_BILL_ELEMENT are fetched, and constructWhere builds the clause used to find an existing
 * balance row. constructDpBalanceSQL then picks the money column and puts the INSERT or UPDATE
 * statement with its parameters into an SQLBean, which handle executes and checks for exactly one
 * affected row. getDpDetailBean must run before constructWhere because it sets the instance field
 * isautono, which chooses between matching by element values and matching by the stored
 * DP_BALANCE_ID, so one instance should process one detail at a time. System options read through
 * GeneralFunc select the pay-type track, the month source and whether matching is skipped.
 */
package com.gartetia.gk.dp.bl;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.AutoNum;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Holds the data source and target money column for its whole life; every call to handle reuses
 * them.
 */
public class DpBalanceHandler {
  /**
   * Source of every connection; with the no-arg constructor it stays null and handle fails with a
   * NullPointerException in getDpDetailBean's first getConnection call.
   */
  private DataSource ds = null;
  /**
   * Target DP_BALANCE money column: "DP_MONEY" expands to a per-month column such as DP_MONEY3,
   * any other value is used as the column name as is, and it also chooses the wording of handle's
   * log lines.
   */
  private String moneyFieldName = null;
  /**
   * Returns the element column names enabled (IS_INCLUDE and DEC_FLAG both '1') for a bill type
   * and ND; handle binds the bill type first and ND second.
   */
  public final static String queryElementCode = "select ELEMENT_CODE from MA_CP_BILL_ELEMENT where bill_type_code=? and IS_INCLUDE='1' and DEC_FLAG='1' and nd=?";

  /**
   * Leaves ds and moneyFieldName null, so the setters or the other constructor are needed before
   * handle can run.
   */
  public DpBalanceHandler() {
  }
  /**
   * Both values are kept as given; moneyFieldName is later compared ignoring case.
   */
  public DpBalanceHandler(DataSource ds,String moneyFieldName)
  {
	  this.ds = ds;
	  this.moneyFieldName = moneyFieldName;
  }

  
  /**
   * Same column list that getDpDetailBean reads, including D_ATTR5 twice.
   */
  public final static String queryIsBiControl = "select DP_DETAIL_ID, INPUT_GROUP_ID, BI_BALANCE_ID, DP_BALANCE_ID, DP_BILL_ID, IS_SUM_DP, SUM_PD_ID, DP_IS_CARRYDOWN, IS_BI_CONTROL, IS_DEC_BI, PM_ADJUST_CODE, BI_TARGET_CODE, CREATE_TYPE, PM_TYPE, BEGIN_MONTH, END_MONTH, INPUTOR_ID, CDATE, ND, PROC_DATE, MONTH, ORG_CODE, CO_CODE, B_ACC_ID, B_ACC_CODE, OUTLAY_CODE, PROJECT_TYPE_CODE, PROJECT_CODE, FUND_CODE, ORIGIN_CODE, PAYTYPE_CODE, PAYOUT_CODE, MANAGE_CODE, INCEPTDOC_CODE, SENDDOC_TYPE_CODE, SENDDOC_CODE, PROCESS_INST_ID, AUDITOR_ID, A_DATE, A_OPINION, A_STATUS_CODE, AN_STATUS, IS_VALID, IS_EFFECT, EFFECT_ID, EFFECT_DATE, REMARK, ORG_MONEY, CUR_MONEY, FILENAME, FILENAME_BLOBID, D_ATTR1, D_ATTR2, D_ATTR3, D_ATTR4, D_ATTR5, CO_VOU_NO, CO_VOU_INPUTOR_ID, CO_VOU_DATE, CP_VOU_NO, CP_VOU_INPUTOR_ID, CP_VOU_DATE, GL_VOU_NO, GL_VOU_INPUTOR_ID, GL_VOU_DATE, STAMP,D_ATTR5 from DP_DETAIL where DP_DETAIL_ID =?";

  /**
   * Same text as the query constructWhere runs to read every DP_DETAIL column by name.
   */
  public final static String sqlstr = "select * from DP_DETAIL where DP_DETAIL_ID =?";

  /**
   * Reset and decided in getDpDetailBean for each detail, and read in constructWhere.
   */
  boolean isautono = false ;
/**
 * Returns the DP_BALANCE_ID that was written: a freshly generated number after an insert, the
 * matched row's id after an update. A failure is logged and rethrown, an SQLException as a new
 * SQLException carrying its state and message, anything else wrapped in Exception.
 */
public String handle(String detailId) throws Exception{
    StringBuffer infolog =  new StringBuffer();
    StringBuffer errLog = new StringBuffer();
    DP_DETAIL dp_detail=null;
    try {
        // Must run first: it fills the bean every later step reads and sets isautono, which
        // constructWhere depends on.
        dp_detail=this.getDpDetailBean(detailId);
        // IS_BI_CONTROL "1" selects bill type "006", any other value "007"; a null IS_BI_CONTROL
        // throws NullPointerException here.
        String bill_type_code=dp_detail.getIS_BI_CONTROL().equals("1")?"006":"007";
        String nd=String.valueOf(dp_detail.getND());
        Object[] pam1={bill_type_code,nd};
        // These element names become column references in the matching clause and, for track "0"
        // inserts, are scanned for BI_BALANCE_ID; the same array is kept as elementCodes because
        // obj is reused below.
        Object[] obj=DBHelper.queryOneColumn(this.ds,queryElementCode,pam1);
        Object[] elementCodes=obj;
        // With no element configured the detail is rejected before DP_BALANCE is touched.
        if(obj==null||obj.length==0){
            logger.error(queryElementCode+"下达失败：select ELEMENT_CODE from MA_CP_BILL_ELEMENT where bill_type_code=? and IS_INCLUDE='1' and DEC_FLAG='1' and nd=? bill_type_code="+bill_type_code+" ND="+nd);
            errLog.append(detailId+" 下达失败,要素控制表中没有定义.");
            throw new Exception(detailId+" 下达失败,要素控制表中没有定义.");
        }
        // Re-reads PAYTYPE_CODE from the database rather than the bean; only "01" or "02" come
        // back, anything else throws.
        String code=this.getPAYTYPE_CODE(detailId);
        
        String optValue=null;
        // The track option is expected to be "0" or "1"; constructDpBalanceSQL throws for any
        // other value.
        if ("01".equals(code)) {
            optValue = GeneralFunc.getOption("OPT_CP_AM_TRACK");
        } else if ("02".equals(code)) {
            optValue = GeneralFunc.getOption("OPT_CP_CP_TRACK");
        } else {
            throw new Exception("支付方式类型不正确.");
        }
        
        // Either an element-value match or a plain DP_BALANCE_ID match, depending on isautono.
        String sql = this.constructWhere(obj,detailId,optValue,dp_detail);
    
        // The max aggregate always yields one row: null when no balance row matches, otherwise the
        // highest matching id.
        sql = "SELECT max(dp_balance_id) from dp_balance where " + sql.toString();
        // Keeps rows whose B_ACC_ID is null explicitly, since "!= 9" alone is never true for a
        // null column in SQL.
        String sql1= sql + " and (B_ACC_ID !=9 or B_ACC_ID is null)";
        obj = DBHelper.queryOneColumn(ds, sql1, null);
        // Repeats the pay-type check on the bean's own code; the option results are discarded, so
        // only the exception matters, and a code shorter than two characters throws
        // StringIndexOutOfBoundsException.
        String payTypeCode = dp_detail.getPAYTYPE_CODE().substring(0,2);
        if("01".equals(payTypeCode)) {
        	GeneralFunc.getOption("OPT_CP_AM_TRACK");
        }else if("02".equals(payTypeCode)) {
        	GeneralFunc.getOption("OPT_CP_CP_TRACK");
        }else{
            throw new Exception("支付方式类型不正确.");
        }
         
        boolean isInsert = true;
        // OPT_IS_SIGNLE "Y" (any case) skips the match result: isInsert stays true and a new row
        // is always inserted. A null option throws here only when obj is non-null.
        String optMuilt = GeneralFunc.getOption("OPT_IS_SIGNLE");
        if(obj!=null&&!optMuilt.equalsIgnoreCase("Y")){
          if(obj.length==1){
            // A null max means nothing matched, so insert; otherwise both ids point at the matched
            // row so the update targets it.
            isInsert = obj[0]==null;
            if(!isInsert)
            {
                dp_detail.setDP_BALANCE_ID(obj[0].toString());
                dp_detail.setNEW_DP_BALANCE_ID(obj[0].toString());
            }
          } else throw new BusinessException("通过要素匹配到计划余额表中的记录不唯一．\n"+sql1);
        }
        // Captured before constructDpBalanceSQL, which replaces NEW_DP_BALANCE_ID with a generated
        // number on insert; on update the id is kept, so this value forms the update's where
        // clause.
        String newDpBalanceNo=dp_detail.getNEW_DP_BALANCE_ID();
        SQLBean sb_DPB=this.constructDpBalanceSQL(dp_detail,optValue,"DP_BALANCE_ID='"+newDpBalanceNo+"' ",isInsert,elementCodes);
        // Used only for the log text; the amount itself is bound inside constructDpBalanceSQL.
        double curMoney = dp_detail.getCUR_MONEY();
        if (isInsert) {
          String ist = sb_DPB.getInsertDpBalance();
          Object[] para = sb_DPB.getValue("insertDpBalance");
          if (ist != null && para != null) {
                // Exactly one inserted row is required; any other count aborts with a
                // BusinessException.
                int N_ist = DBHelper.executeUpdate(ds, ist,para);
                if(N_ist!=1) throw new BusinessException("计划余额表中新增记录["+newDpBalanceNo+"]时失败.");
          } else throw new Exception("获取需要插入的语句为null.");
          infolog.append("用款计划单[").append(detailId).append("]下达成功.\n");
          // Log wording follows moneyFieldName, e.g. month 3 reports the column as DP_MONEY3.
          if("DP_CD_MONEY".equalsIgnoreCase(this.moneyFieldName))
          {
            infolog.append("计划余额表新增记录[").append(newDpBalanceNo).append("]中的计划结转金额[DP_CD_MONEY]为").append(curMoney).append("元.\n");
          }
          else
          {
            infolog.append("计划余额表新增记录[").append(newDpBalanceNo).append("]中的月份金额[DP_MONEY").append(dp_detail.getMONTH()).append("]为").append(curMoney).append("元.\n");

          }
        } else { //update
          // Update branch: the statement adds CUR_MONEY to the matched row's money column.
          String upt = sb_DPB.getUpdateDpBalance();
          Object[] para = sb_DPB.getValue("updateDpBalance");
          logger.info(upt);
          if (upt != null && para != null) {
                // The where clause targets a single DP_BALANCE_ID, and any count other than one
                // aborts.
                int N_upt = DBHelper.executeUpdate(ds, upt,para);
                if(N_upt!=1) throw new BusinessException("计划余额表中记录["+newDpBalanceNo+"]更新金额[DP_MONEY"+dp_detail.getMONTH()+"]时失败.");
          } else throw new Exception("获取需要插入的语句为null.");
          infolog.append("用款计划单[").append(detailId).append("]下达成功.\n");
          if("DP_CD_MONEY".equalsIgnoreCase(this.moneyFieldName))
          {

            infolog.append("计划余额表[").append(newDpBalanceNo).append("]中的计划结转金额[DP_CD_MONEY]增加了").append(curMoney).append("元.\n");
          }
          else
          {
            infolog.append("计划余额表[").append(newDpBalanceNo).append("]中的月份金额[DP_MONEY").append(dp_detail.getMONTH()).append("]增加了").append(curMoney).append("元.\n");

          }
        }

    } catch (SQLException e) {
        errLog.append(detailId).append("下达失败,错误 :").append(e.getMessage()).append(".\n");
        logger.error(e.getMessage(),e);
        throw new SQLException("下达失败:"+e.getSQLState()+" 错误 :"+e.getMessage());
    } catch(Throwable e){
        logger.error(e.getMessage(),e);
        errLog.append(detailId).append("下达失败,错误 :").append(e.getMessage()).append(".\n");
        throw new Exception(e);
    }
    // Reached only when no exception escaped.
    logger.info(infolog.append(errLog).toString());
    return dp_detail.getNEW_DP_BALANCE_ID();
  }

  /**
   * Reads PAYTYPE_CODE directly from DP_DETAIL and returns its first two characters, which must be
   * "01" or "02".
   */
  public String getPAYTYPE_CODE(String DP_DETAIL_ID) throws SQLException,
      Exception {
    String sql = "select PAYTYPE_CODE from dp_detail where dp_detail_id =?";
    Object obj = DBHelper.queryOneValue(this.ds, sql, new String[] {DP_DETAIL_ID});
    String code;
    if (obj != null) {
      // A code shorter than two characters throws StringIndexOutOfBoundsException here.
      code = obj.toString().substring(0, 2);
      if(code.equals("01") || code.equals("02"))
        return code;

      logger.error("获取到的用款计划类型编码:"+code+"不正确．");
      throw new Exception("获取到的用款计划类型编码:"+code+"不正确．");
    } else {
      // Reached when no row exists or PAYTYPE_CODE is null.
      logger.error(sql);
      throw new Exception("获取指定的用款计划支付类型时为null.");
    }
  }
  /**
   * Copies one DP_DETAIL row into a new bean and decides isautono, which constructWhere reads
   * next. Throws if no row has the id.
   */
  public DP_DETAIL getDpDetailBean(String detailID) throws SQLException,Exception{
    DP_DETAIL dp_detail=new DP_DETAIL();
    // Cleared first so the previous detail's decision does not carry over on a reused instance.
    isautono = false ;

    String sql = "select DP_DETAIL_ID, INPUT_GROUP_ID, BI_BALANCE_ID, DP_BALANCE_ID, DP_BILL_ID, IS_SUM_DP, SUM_PD_ID, DP_IS_CARRYDOWN, IS_BI_CONTROL, IS_DEC_BI, PM_ADJUST_CODE, BI_TARGET_CODE, CREATE_TYPE, PM_TYPE, BEGIN_MONTH, END_MONTH, INPUTOR_ID, CDATE, ND, PROC_DATE, MONTH, ORG_CODE, CO_CODE, B_ACC_ID, B_ACC_CODE, OUTLAY_CODE, PROJECT_TYPE_CODE, PROJECT_CODE, FUND_CODE, ORIGIN_CODE, PAYTYPE_CODE, PAYOUT_CODE, MANAGE_CODE, INCEPTDOC_CODE, SENDDOC_TYPE_CODE, SENDDOC_CODE, PROCESS_INST_ID, AUDITOR_ID, A_DATE, A_OPINION, A_STATUS_CODE, AN_STATUS, IS_VALID, IS_EFFECT, EFFECT_ID, EFFECT_DATE, REMARK, ORG_MONEY, CUR_MONEY, FILENAME, FILENAME_BLOBID, D_ATTR1, D_ATTR2, D_ATTR3, D_ATTR4, D_ATTR5, CO_VOU_NO, CO_VOU_INPUTOR_ID, CO_VOU_DATE, CP_VOU_NO, CP_VOU_INPUTOR_ID, CP_VOU_DATE, GL_VOU_NO, GL_VOU_INPUTOR_ID, GL_VOU_DATE, STAMP,D_ATTR5 from DP_DETAIL where DP_DETAIL_ID =?";

          // Released together with the statement and result set in the finally block, whether or
          // not the row is found.
          Connection conn = this.ds.getConnection();
      PreparedStatement pst = null;
      ResultSet re = null;
      try {
        pst = conn.prepareStatement(sql);
        pst.setString(1, detailID);
        re = pst.executeQuery();
        if(re.next()){
          dp_detail.setDP_DETAIL_ID(re.getString("DP_DETAIL_ID"));
          dp_detail.setINPUT_GROUP_ID(re.getString("INPUT_GROUP_ID"));
          dp_detail.setBI_BALANCE_ID(re.getString("BI_BALANCE_ID"));
          String d = re.getString("DP_BALANCE_ID");
          // A missing, empty or "0" DP_BALANCE_ID means no balance row is recorded yet, so
          // matching by element values is turned on.
          if(d==null ||d.equals("") || d.equals("0"))
          {
        	  isautono = true ;
          }
          dp_detail.setDP_BALANCE_ID(d);
          dp_detail.setNEW_DP_BALANCE_ID(d);
          dp_detail.setDP_BILL_ID(re.getString("DP_BILL_ID"));
          dp_detail.setIS_SUM_DP(re.getString("IS_SUM_DP"));
          dp_detail.setSUM_PD_ID(re.getString("SUM_PD_ID"));
          dp_detail.setDP_IS_CARRYDOWN(re.getString("DP_IS_CARRYDOWN"));
          dp_detail.setIS_BI_CONTROL(re.getString("IS_BI_CONTROL"));
          dp_detail.setIS_DEC_BI(re.getString("IS_DEC_BI"));
          dp_detail.setPM_ADJUST_CODE(re.getString("PM_ADJUST_CODE"));
          dp_detail.setBI_TARGET_CODE(re.getString("BI_TARGET_CODE"));
          dp_detail.setCREATE_TYPE(re.getString("CREATE_TYPE"));
          dp_detail.setPM_TYPE(re.getString("PM_TYPE"));
          // getInt returns 0 for SQL NULL, so missing months or ND read as 0.
          dp_detail.setBEGIN_MONTH(re.getInt("BEGIN_MONTH"));
          dp_detail.setEND_MONTH(re.getInt("END_MONTH"));
          dp_detail.setINPUTOR_ID(re.getString("INPUTOR_ID"));
          // Dates are kept as their string form; a null date stays null instead of throwing.
          dp_detail.setCDATE(re.getDate("CDATE")==null?null:re.getDate("CDATE").toString());
          dp_detail.setND(re.getInt("ND"));
          dp_detail.setPROC_DATE(re.getDate("PROC_DATE")==null?null:re.getDate("PROC_DATE").toString());

          // TRANSDATE takes the current calendar month; every other value, null included, takes
          // the MONTH column, and the PROC_DATE branch does the same.
          String optMoneyMonth = GeneralFunc.getOption("OPT_DPBANALCE_MONTH");
          System.out.println("optMoneyMonth=   "+optMoneyMonth);
           if(optMoneyMonth!=null&&optMoneyMonth.equalsIgnoreCase("TRANSDATE")){
              dp_detail.setMONTH(getSysMonth());
          }
          else if(optMoneyMonth!=null&&optMoneyMonth.equalsIgnoreCase("PROC_DATE"))
          {
              dp_detail.setMONTH(re.getInt("MONTH"));
          }
          else
          {
              dp_detail.setMONTH(re.getInt("MONTH"));

          }
          
          dp_detail.setORG_CODE(re.getString("ORG_CODE"));
          dp_detail.setCO_CODE(re.getString("CO_CODE"));
          dp_detail.setB_ACC_ID(re.getString("B_ACC_ID"));
          dp_detail.setB_ACC_CODE(re.getString("B_ACC_CODE"));
          dp_detail.setOUTLAY_CODE(re.getString("OUTLAY_CODE"));
          dp_detail.setPROJECT_TYPE_CODE(re.getString("PROJECT_TYPE_CODE"));
          dp_detail.setPROJECT_CODE(re.getString("PROJECT_CODE"));
          dp_detail.setFUND_CODE(re.getString("FUND_CODE"));
          dp_detail.setORIGIN_CODE(re.getString("ORIGIN_CODE"));
          dp_detail.setD_ATTR5(re.getString("D_ATTR5"));
          String track=null;
          // A null PAYTYPE_CODE throws NullPointerException and a one-character code throws
          // StringIndexOutOfBoundsException.
          String code = re.getString("PAYTYPE_CODE").substring(0, 2);
           if ( "01".equals(code)) {
               track = GeneralFunc.getOption("OPT_CP_AM_TRACK");
           } else if ( "02".equals(code)) {
               track = GeneralFunc.getOption("OPT_CP_CP_TRACK");
           } else {
               throw new Exception("支付方式类型不正确.");
           }
           // A track value of "1" also forces element matching even when a balance id is stored; a
           // null track throws NullPointerException from endsWith.
           if("1".endsWith(track))
           {
        	   isautono = true ;
           }
          dp_detail.setPAYTYPE_CODE(re.getString("PAYTYPE_CODE"));
          dp_detail.setPAYOUT_CODE(re.getString("PAYOUT_CODE"));
          dp_detail.setMANAGE_CODE(re.getString("MANAGE_CODE"));
          dp_detail.setINCEPTDOC_CODE(re.getString("INCEPTDOC_CODE"));
          dp_detail.setSENDDOC_TYPE_CODE(re.getString("SENDDOC_TYPE_CODE"));
          dp_detail.setSENDDOC_CODE(re.getString("SENDDOC_CODE"));
          dp_detail.setPROCESS_INST_ID(re.getString("PROCESS_INST_ID"));
          dp_detail.setAUDITOR_ID(re.getString("AUDITOR_ID"));
          dp_detail.setA_DATE(re.getDate("A_DATE")==null?null:re.getDate("A_DATE").toString());
          dp_detail.setA_OPINION(re.getString("A_OPINION"));
          dp_detail.setA_STATUS_CODE(re.getString("A_STATUS_CODE"));
          dp_detail.setAN_STATUS(re.getString("AN_STATUS"));
          dp_detail.setIS_VALID(re.getString("IS_VALID"));
          dp_detail.setIS_EFFECT(re.getString("IS_EFFECT"));
          dp_detail.setEFFECT_ID(re.getString("EFFECT_ID"));
          dp_detail.setEFFECT_DATE(re.getDate("EFFECT_DATE")==null?null:re.getDate("EFFECT_DATE").toString());
          dp_detail.setREMARK(re.getString("REMARK"));
          // getDouble returns 0 for SQL NULL, so a missing CUR_MONEY adds nothing.
          dp_detail.setORG_MONEY(re.getDouble("ORG_MONEY"));
          dp_detail.setCUR_MONEY(re.getDouble("CUR_MONEY"));
          dp_detail.setFILENAME(re.getString("FILENAME"));
          dp_detail.setFILENAME_BLOBID(re.getString("FILENAME_BLOBID"));
          dp_detail.setREMARK(re.getString("REMARK"));
          dp_detail.setD_ATTR1(re.getString("D_ATTR1"));
          dp_detail.setD_ATTR2(re.getString("D_ATTR2"));
          dp_detail.setD_ATTR3(re.getString("D_ATTR3"));
          dp_detail.setD_ATTR4(re.getString("D_ATTR4"));
          dp_detail.setD_ATTR5(re.getString("D_ATTR5"));
          dp_detail.setCO_VOU_NO(re.getString("CO_VOU_NO"));
          dp_detail.setCO_VOU_INPUTOR_ID(re.getString("CO_VOU_INPUTOR_ID"));
          dp_detail.setCO_VOU_DATE(re.getDate("CO_VOU_DATE")==null?null:re.getDate("CO_VOU_DATE").toString());
          dp_detail.setCP_VOU_NO(re.getString("CP_VOU_NO"));
          dp_detail.setCP_VOU_INPUTOR_ID(re.getString("CP_VOU_INPUTOR_ID"));
          dp_detail.setCP_VOU_DATE(re.getDate("CP_VOU_DATE")==null?null:re.getDate("CP_VOU_DATE").toString());
          dp_detail.setGL_VOU_NO(re.getString("GL_VOU_NO"));
          dp_detail.setGL_VOU_INPUTOR_ID(re.getString("GL_VOU_INPUTOR_ID"));
          dp_detail.setGL_VOU_DATE(re.getDate("GL_VOU_DATE")==null?null:re.getDate("GL_VOU_DATE").toString());
          dp_detail.setSTAMP(re.getInt("STAMP"));
        } else  {
          // The query is logged before the missing-row exception is thrown.
          logger.error(sql);
          throw new Exception("没有找到计录.");
        }
      } finally {
        DBHelper.closeConnection(conn,pst,re);
      }
    return dp_detail;
  }

  /**
   * Builds the where clause matching DP_BALANCE against the detail's element values.
   * @param elementCodes Object[]
   * @param dp_detail_id String
   * @param track String
   * @param dp_detail DP_DETAIL
   * @return String
   * @throws SQLException
   */
  private String constructWhere(Object[] elementCodes,String dp_detail_id,String track,DP_DETAIL dp_detail)throws SQLException{
        // Reads every column so each configured element name can be fetched by name; an element
        // that is not a DP_DETAIL column makes getString throw SQLException.
        String sql = "select * from DP_DETAIL where DP_DETAIL_ID =?";
        Connection conn = this.ds.getConnection();
        PreparedStatement pst = null;
        ResultSet re = null;
        StringBuffer sb = new StringBuffer();
        // Element matching: built only when getDpDetailBean found no stored id or the track is
        // "1".
        if(isautono)
        {
        try {
          pst = conn.prepareStatement(sql);
          pst.setString(1, dp_detail_id);
          re = pst.executeQuery();
          // If the row has disappeared, nothing is appended and an empty clause is returned.
          if(re.next()){
            // Example: elements [FUND_CODE, ORG_CODE] with FUND_CODE 'A1' and ORG_CODE null give "
            // ND=<nd> AND FUND_CODE='A1'  AND ORG_CODE is null ".
            for(int i = 0;i<elementCodes.length;i++){
              String c = elementCodes[i].toString();
              String data = re.getString(c);
              // Only the first element carries the ND prefix, so ND is matched exactly once.
              if(i==0){
                  // Appending a null object writes the text "null", giving "is null", because "=
                  // null" never matches in SQL; quotes in real values are doubled.
                  if(data==null)
                  	sb.append(" ND=").append(dp_detail.getND()).append(" AND ").append(c).append(" is ").append(data).append(" ");
                  else
                	sb.append(" ND=").append(dp_detail.getND()).append(" AND ").append(c).append("='").append(data.replace("'", "''")).append("' ");
              } else {
            	  if(data==null)
              	    sb.append(" AND ").append(c).append(" is ").append(data).append(" ");
            	  else
                    sb.append(" AND ").append(c).append("='").append(data.replace("'", "''")).append("' ");
              }
            }
            
            // Track "1" also requires the balance row to carry the detail's BI_BALANCE_ID.
            if ("1".equals(track)){
            	 String data = re.getString("BI_BALANCE_ID");
            	 
            	 if(data==null)
            		 sb.append(" AND BI_BALANCE_ID is ").append(data).append(" "); 
            	 else
            	     sb.append(" AND BI_BALANCE_ID='").append(data.replace("'", "''")).append("' ");
                 
            }
          }
        } finally{
          DBHelper.closeConnection(conn,pst,re);
        }
        }
        else
        {
            // With a null statement and result set this only returns the connection opened above.
            DBHelper.closeConnection(conn,pst,re);
            sb.append(" DP_BALANCE_ID='").append(dp_detail.getDP_BALANCE_ID()).append("' ");
        }
        // Returned without "where"; handle adds the keyword and further conditions.
        return sb.toString();
  }
  /**
   *
   * @param dp_detai DP_DETAIL
   * @param track String
   * @param where String
   * @param isInsert boolean
   * @param obj Object[]
   * @return SQLBean
   * @throws SQLException
   */
  private SQLBean constructDpBalanceSQL(DP_DETAIL dp_detai,String track,String where,boolean isInsert,Object[] obj)throws SQLException,Exception{
       // Read again here; a null option throws NullPointerException.
       String optMuilt = GeneralFunc.getOption("OPT_IS_SIGNLE");
       // A new id is generated when single mode is on, when inserting, or when no id is stored; an
       // update on a matched row keeps its id, which handle's where clause names.
       if(optMuilt.equalsIgnoreCase("Y")||isInsert||(dp_detai.getDP_BALANCE_ID()==null||dp_detai.getDP_BALANCE_ID().equals("")||dp_detai.getDP_BALANCE_ID().equals("0"))){
         String newDPBNO = this.generateDpBalanceNo();
         dp_detai.setDP_BALANCE_ID(newDPBNO);
         dp_detai.setNEW_DP_BALANCE_ID(newDPBNO);
       }
       SQLBean b = new SQLBean();
       int month = dp_detai.getMONTH();
       String tmpdAttr5 = dp_detai.getD_ATTR5();
       if(tmpdAttr5 == null) tmpdAttr5 = "";
       String curDPMFld=null;
       // Money column: moneyFieldName "DP_MONEY" and month 3 give DP_MONEY3; D_ATTR5 "Y" in any
       // case gives DP_CD_MONEY; otherwise moneyFieldName is used as is.
       if("DP_MONEY".equalsIgnoreCase(this.moneyFieldName) && !tmpdAttr5.equalsIgnoreCase("Y"))
           curDPMFld = "DP_MONEY"+month;
       else
       {
          if (tmpdAttr5.equalsIgnoreCase("Y")) curDPMFld="DP_CD_MONEY" ;
          else{curDPMFld=this.moneyFieldName;}
       }

       dp_detai.preNullConstruct();
       double curMoney = dp_detai.getCUR_MONEY();
       // Track "0" inserts BI_BALANCE_ID only when it is one of the matching elements; track "1"
       // always stores it.
       if("0".equals(track)){
           if(isInsert){
               int N_obj_BI = 0 ;
               // Substring search, so any element name containing BI_BALANCE_ID counts.
               for(int i=0;i<obj.length;i++){
                 if(obj[i].toString().indexOf("BI_BALANCE_ID")>=0){
                     N_obj_BI = 1  ;
                     break ;
                 }
               }
               // Base statement: 28 columns and 28 markers, amount in the 20th position.
               String insertSt_DPB = "insert into DP_BALANCE (DP_BALANCE_ID,  ND, BI_TARGET_CODE, ORG_CODE, CO_CODE, B_ACC_ID, B_ACC_CODE, OUTLAY_CODE, PROJECT_TYPE_CODE, PROJECT_CODE, FUND_CODE, ORIGIN_CODE, PAYTYPE_CODE, PAYOUT_CODE, MANAGE_CODE, INCEPTDOC_CODE, SENDDOC_TYPE_CODE, SENDDOC_CODE,STAMP,"+curDPMFld+",D_ATTR1, D_ATTR2,D_ATTR3,D_ATTR4,D_ATTR5,FILENAME,FILENAME_BLOBID,REMARK) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

               List oPara = new ArrayList();
               oPara.add(dp_detai.getDP_BALANCE_ID());
               oPara.add(new Integer(dp_detai.getND()));
               oPara.add(dp_detai.getBI_TARGET_CODE());
               oPara.add(dp_detai.getORG_CODE());
               oPara.add(dp_detai.getCO_CODE());
               oPara.add(dp_detai.getB_ACC_ID());
               oPara.add(dp_detai.getB_ACC_CODE());
               oPara.add(dp_detai.getOUTLAY_CODE());
               oPara.add(dp_detai.getPROJECT_TYPE_CODE());
               oPara.add(dp_detai.getPROJECT_CODE());
               oPara.add(dp_detai.getFUND_CODE());
               oPara.add(dp_detai.getORIGIN_CODE());
               oPara.add(dp_detai.getPAYTYPE_CODE());
               oPara.add(dp_detai.getPAYOUT_CODE());
               oPara.add(dp_detai.getMANAGE_CODE());
               oPara.add(dp_detai.getINCEPTDOC_CODE());
               oPara.add(dp_detai.getSENDDOC_TYPE_CODE());
               oPara.add(dp_detai.getSENDDOC_CODE());
               oPara.add(new Integer(dp_detai.getSTAMP()));
               oPara.add(new Double(curMoney));
               oPara.add(dp_detai.getD_ATTR1());
               oPara.add(dp_detai.getD_ATTR2());
               oPara.add(dp_detai.getD_ATTR3());
               oPara.add(dp_detai.getD_ATTR4());
               oPara.add(dp_detai.getD_ATTR5());
               // The order of adds must follow the column order; BI_BALANCE_ID goes right after
               // D_ATTR5, matching its place in the 29-column statement below.
               if(N_obj_BI!=0)
                     oPara.add(dp_detai.getBI_BALANCE_ID());
               oPara.add(dp_detai.getFILENAME());
               oPara.add(dp_detai.getFILENAME_BLOBID());
               oPara.add(dp_detai.getREMARK());
               // Replaces the base statement only when BI_BALANCE_ID was appended, keeping markers
               // and values equal in count.
               if(N_obj_BI!=0)
          		 insertSt_DPB = "insert into DP_BALANCE (DP_BALANCE_ID,  ND, BI_TARGET_CODE, ORG_CODE, CO_CODE, B_ACC_ID, B_ACC_CODE, OUTLAY_CODE, PROJECT_TYPE_CODE, PROJECT_CODE, FUND_CODE, ORIGIN_CODE, PAYTYPE_CODE, PAYOUT_CODE, MANAGE_CODE, INCEPTDOC_CODE, SENDDOC_TYPE_CODE, SENDDOC_CODE,STAMP,"+curDPMFld+",D_ATTR1, D_ATTR2,D_ATTR3,D_ATTR4,D_ATTR5,BI_BALANCE_ID,FILENAME,FILENAME_BLOBID,REMARK) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

               System.out.println("修改后的插入计划余额表的语句："+insertSt_DPB);

               b.setValueObjectArray("insertDpBalance", oPara.toArray());
               b.setInsertDpBalance(insertSt_DPB);
               return b;
       } else {//update
               // The update adds CUR_MONEY to the stored amount in the database. A null
               // is treated as 0. Example: an old value of 500 plus CUR_MONEY 200 writes 700.
               dp_detai.getPM_ADJUST_CODE();
                // 24 markers: the amount is the 19th value, bound to the "+?" after COALESCE, and
                // the where text is appended unbound.
                String updateSt_DPB = "update dp_balance set ND=? , BI_TARGET_CODE=?, ORG_CODE=?, CO_CODE=?, B_ACC_ID=?, B_ACC_CODE=?, OUTLAY_CODE=?, PROJECT_TYPE_CODE=?, PROJECT_CODE=?, FUND_CODE=?, ORIGIN_CODE=?, PAYTYPE_CODE=?, PAYOUT_CODE=?, MANAGE_CODE=?, INCEPTDOC_CODE=?, SENDDOC_TYPE_CODE=?, SENDDOC_CODE=?,STAMP=?,"+curDPMFld+"=COALESCE("+curDPMFld+",0)+?, D_ATTR1=?, D_ATTR2=?, D_ATTR3=?, D_ATTR4=?, D_ATTR5=?"+
                        " where "+where;
                Object[] obj_update = {new Integer(dp_detai.getND()),dp_detai.getBI_TARGET_CODE(),dp_detai.getORG_CODE(),
                dp_detai.getCO_CODE(),dp_detai.getB_ACC_ID(),dp_detai.getB_ACC_CODE(),dp_detai.getOUTLAY_CODE(),
                dp_detai.getPROJECT_TYPE_CODE(),dp_detai.getPROJECT_CODE(),dp_detai.getFUND_CODE(),dp_detai.getORIGIN_CODE(),
                dp_detai.getPAYTYPE_CODE(),dp_detai.getPAYOUT_CODE(),dp_detai.getMANAGE_CODE(),dp_detai.getINCEPTDOC_CODE(),
                dp_detai.getSENDDOC_TYPE_CODE(),dp_detai.getSENDDOC_CODE(),new Integer(dp_detai.getSTAMP()),new Double(curMoney),
                dp_detai.getD_ATTR1(),dp_detai.getD_ATTR2(),dp_detai.getD_ATTR3(),dp_detai.getD_ATTR4(),dp_detai.getD_ATTR5()};
                System.out.println("更新计划明细表:"+updateSt_DPB);
                // These key names are the ones handle passes to getValue when it reads the
                // parameters back.
                b.setValueObjectArray("updateDpBalance", obj_update);
                b.setUpdateDpBalance(updateSt_DPB);
               return b;
       }
        } else if("1".equals(track)){
            if(isInsert){
               // 29 columns with BI_BALANCE_ID second; the para array below follows that exact
               // order.
               String insertSt = "insert into DP_BALANCE (DP_BALANCE_ID, BI_BALANCE_ID, ND, BI_TARGET_CODE, ORG_CODE, CO_CODE, B_ACC_ID, B_ACC_CODE, OUTLAY_CODE, PROJECT_TYPE_CODE, PROJECT_CODE, FUND_CODE, ORIGIN_CODE, PAYTYPE_CODE, PAYOUT_CODE, MANAGE_CODE, INCEPTDOC_CODE, SENDDOC_TYPE_CODE, SENDDOC_CODE,STAMP,"+curDPMFld+",D_ATTR1, D_ATTR2,D_ATTR3,D_ATTR4,D_ATTR5,FILENAME,FILENAME_BLOBID,REMARK) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

               Object[] para = {dp_detai.getDP_BALANCE_ID(),dp_detai.getBI_BALANCE_ID(), new Integer(dp_detai.getND()), dp_detai.getBI_TARGET_CODE(),dp_detai.getORG_CODE(),dp_detai.getCO_CODE(),dp_detai.getB_ACC_ID(),
                  dp_detai.getB_ACC_CODE(),dp_detai.getOUTLAY_CODE(),dp_detai.getPROJECT_TYPE_CODE(),dp_detai.getPROJECT_CODE(),
                  dp_detai.getFUND_CODE(), dp_detai.getORIGIN_CODE(),dp_detai.getPAYTYPE_CODE(),dp_detai.getPAYOUT_CODE(),
                  dp_detai.getMANAGE_CODE(), dp_detai.getINCEPTDOC_CODE(),dp_detai.getSENDDOC_TYPE_CODE(),dp_detai.getSENDDOC_CODE(),
                  new Integer(dp_detai.getSTAMP()), new Double(curMoney),dp_detai.getD_ATTR1(),dp_detai.getD_ATTR2(),
                  dp_detai.getD_ATTR3(),dp_detai.getD_ATTR4(), dp_detai.getD_ATTR5(),dp_detai.getFILENAME(),dp_detai.getFILENAME_BLOBID(),dp_detai.getREMARK()};

               b.setInsertDpBalance(insertSt);
               b.setValueObjectArray("insertDpBalance", para);

                return b;

            } else { //update
                  // This is the same add as for track "0", but BI_BALANCE_ID is also
                  // overwritten.
                   dp_detai.getPM_ADJUST_CODE();
                   // 25 markers: BI_BALANCE_ID first, then the same 24 as the track "0" update.
                   String upt = "update dp_balance set BI_BALANCE_ID=?,ND=?,BI_TARGET_CODE=?,ORG_CODE=?,"+"CO_CODE=?,B_ACC_ID=?,B_ACC_CODE=?,OUTLAY_CODE=?,PROJECT_TYPE_CODE=?, PROJECT_CODE=?, FUND_CODE=?, ORIGIN_CODE=?,PAYTYPE_CODE=?,PAYOUT_CODE=?,MANAGE_CODE=?,INCEPTDOC_CODE=?,SENDDOC_TYPE_CODE=?,SENDDOC_CODE=?,STAMP=?,"+curDPMFld+"=COALESCE("+curDPMFld+",0)+?,D_ATTR1=?, D_ATTR2=?,D_ATTR3=?,D_ATTR4=?,D_ATTR5=?"+" where "+where;
                   b.setValueObjectArray("updateDpBalance", new Object[] {dp_detai.getBI_BALANCE_ID(),new Integer(dp_detai.getND()),
                    dp_detai.getBI_TARGET_CODE(),dp_detai.getORG_CODE(), dp_detai.getCO_CODE(),
                    dp_detai.getB_ACC_ID(), dp_detai.getB_ACC_CODE(),dp_detai.getOUTLAY_CODE(), dp_detai.getPROJECT_TYPE_CODE(),dp_detai.getPROJECT_CODE(), dp_detai.getFUND_CODE(),dp_detai.getORIGIN_CODE(),dp_detai.getPAYTYPE_CODE(), dp_detai.getPAYOUT_CODE(),dp_detai.getMANAGE_CODE(), dp_detai.getINCEPTDOC_CODE(),
                    dp_detai.getSENDDOC_TYPE_CODE(), dp_detai.getSENDDOC_CODE(),new Integer(dp_detai.getSTAMP()), new Double(curMoney),
                    dp_detai.getD_ATTR1(),dp_detai.getD_ATTR2(), dp_detai.getD_ATTR3(),dp_detai.getD_ATTR4(),dp_detai.getD_ATTR5()});

                    b.setUpdateDpBalance(upt);

            }
        }else{
            // Any track other than "0" or "1" stops here, after a new id may already have been
            // generated and stored in the bean.
            throw new Exception("系统选项值:"+track+" 不正确.");
        }

        // Reached only from the track "1" update branch.
        return b;

  }

  /**
   * generateDpBalanceNo
   * 计划余额表业务主键编码
   * @return String
   */
  String generateDpBalanceNo(){
    // Asks AutoNum for the next key using the table name DP_BALANCE.
    AutoNum autoNum = new AutoNum();
    return autoNum.getNum("DP_BALANCE", null, null,new TableData());
  }
  private int getSysMonth(){
    GregorianCalendar g = new GregorianCalendar();
    // Calendar months count from zero, so adding 1 yields 1 to 12: January gives 0 + 1 = 1.
    return g.get(java.util.Calendar.MONTH)+1;
  }

  /**
   * Shared by all instances for error, SQL and success messages.
   */
  static Logger logger = Logger.getLogger(DpBalanceHandler.class);
}
