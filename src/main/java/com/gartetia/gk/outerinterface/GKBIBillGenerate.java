/*
 * Creates freeze and unfreeze bills on a budget balance. Each public method validates
 * BI_BALANCE_ID and MONEY, shifts the amount into or out of the freeze columns of bi_balance with
 * a guarded UPDATE, and then records the movement as a bi_track row copied from that balance. Each
 * step must affect exactly one row or a BusinessException is thrown, and SUCCESS is returned only
 * after both pass.
 */
package com.gartetia.gk.outerinterface;

import com.gartetia.gk.bi.NewBiBalancePolicy;
import com.gartetia.gk.pub.Pub;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.NumTool;
import com.gartetia.pubInterface.IBIBillGenerate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.sql.DataSource;

public class GKBIBillGenerate implements IBIBillGenerate{


    /**
     * Returned once the balance update and the track insert have each affected one row.
     */
    private String success="SUCCESS";

    public String genFreezeBill(TableData bill) throws BusinessException
    {
        // Runs first so the later Double.valueOf calls never see a missing amount; a non-numeric
        // MONEY still throws NumberFormatException there.
        checkData(bill);
        if(!updateBalForFreeze(bill))
            throw new BusinessException("冻结金额大于指标余额！");
        if(!insertBiTrack(true,bill))
            throw new BusinessException("产生冻结单出错！");
        return success;
    }

    public String genUnFreezeBill(TableData bill) throws BusinessException
    {
        checkData(bill);
        if(!updateBalForUnFreeze(bill))
            throw new BusinessException("解冻金额大于冻结金额！");
        if(!insertBiTrack(false,bill))
            throw new BusinessException("产生解冻单出错！");
        return success;
    }


    /**
     * Rejects a balance id or amount that is null or only whitespace; it does not check that MONEY
     * parses as a number.
     */
    private void checkData(TableData bill) throws BusinessException
    {
        String biId=(String)bill.getField("BI_BALANCE_ID");
        if(biId==null||biId.trim().length()==0)
            throw new BusinessException("指标余额为空！");
        String money=(String)bill.getField("MONEY");
        if(money==null||money.trim().length()==0)
            throw new BusinessException("金额为空！");
    }




    /**
     * Adds the amount to both freeze_money and a_freeze_money, but only on the matching balance
     * row of the given year whose balance expression from NewBiBalancePolicy exceeds the amount
     * less 0.0000001. For example, a balance of 100 allows freezing 100 (100 > 99.9999999), while
     * 100.01 matches no row.
     */
    private String constructUpdateBalSqlForFreeze()
    {
        StringBuffer sb=new StringBuffer();
        sb.append("update bi_balance set freeze_money=freeze_money+ ?,");
        sb.append("a_freeze_money=a_freeze_money+? where bi_balance_id=? and ");
        sb.append(NewBiBalancePolicy.getBalString());
        sb.append("> ?-0.0000001 and nd=?");
        return sb.toString();
    }

    /**
     * 为冻结更新余额
     *
     * @return boolean
     */
    private boolean updateBalForFreeze(TableData bill)
    {

        String biId=(String)bill.getField("BI_BALANCE_ID");
        String money=(String)bill.getField("MONEY");
        String nd = (String)bill.getField("ND");
        if(null == nd || nd.length() == 0){
        	// A blank ND falls back to the current calendar year.
        	nd = String.valueOf( new GregorianCalendar().get(Calendar.YEAR));
        }
        DataSource ds=DAOFactory.getDataSource();
        String sql=constructUpdateBalSqlForFreeze();
        // Parameter order follows the placeholders: the amount twice for the two freeze columns,
        // the balance id, the amount again for the balance check, then the year.
        Object[] values = new Object[]{Double.valueOf(money), Double.valueOf(money),
        		biId, Double.valueOf(money), nd};
        // Zero rows means too small a balance, an unknown id or another year; the caller reports
        // each of these as an over-balance freeze.
        return DBHelper.executeUpdate(ds,sql,values)==1;
    }

    /**
     * Subtracts from both freeze columns only when each exceeds the amount less 0.0000001;
     * unfreezing 60 against a freeze_money of 50 matches no row, so updateBalForUnFreeze returns
     * false.
     */
    private String constructUpdateBalSqlForUnFreeze()
    {

        StringBuffer sb=new StringBuffer();
        sb.append("update bi_balance set freeze_money=freeze_money- ?,");
        sb.append("a_freeze_money=a_freeze_money-? where bi_balance_id=? and ");
        sb.append("freeze_money>?-0.0000001 and a_freeze_money>?-0.0000001");
        sb.append(" and nd=?");

        return sb.toString();
    }

    /**
     * 为解冻更新余额
     *
     * @return boolean
     */
    private boolean updateBalForUnFreeze(TableData bill)
    {

        String biId=(String)bill.getField("BI_BALANCE_ID");
        String money=(String)bill.getField("MONEY");
        String nd = (String)bill.getField("ND");
        if(null == nd || nd.length() == 0){
        	nd = String.valueOf( new GregorianCalendar().get(Calendar.YEAR));
        }
        DataSource ds=DAOFactory.getDataSource();

        String sql=constructUpdateBalSqlForUnFreeze();
        Object[] values = new Object[]{Double.valueOf(money),Double.valueOf(money),
        		biId,Double.valueOf(money),Double.valueOf(money),nd};
        return DBHelper.executeUpdate(ds,sql,values)==1;
    }

    private boolean insertBiTrack(boolean bFreeze,TableData bill)
    {
        DataSource ds=DAOFactory.getDataSource();
        List values=new ArrayList();
        // Java evaluates arguments left to right, so constructInsertTrackSql fills values before
        // values.toArray() is taken.
        return DBHelper.executeUpdate(ds,constructInsertTrackSql(bFreeze,bill,values),values.toArray())==1;
    }


    // 生成插入语句，语句中的参数按顺序放入values
    private String constructInsertTrackSql(boolean bFreeze, TableData bill, List values)
    {
        // Builds an INSERT ... SELECT. Generated ids, the adjust code, fixed flags, the remark and
        // today's date go in as literals, and the coding columns are copied from the bi_balance
        // row, so an unknown balance id inserts nothing and the caller throws.
        NumTool nt=new NumTool();
        StringBuffer sb=new StringBuffer();
        String sProcTypeCode;
        String sAdjustCode;
        if(bFreeze){
        	sProcTypeCode="BI_DBI_FREEZE";
        	sAdjustCode="401";
        }else{
        	sProcTypeCode="BI_DBI_UNFREEZE";
        	sAdjustCode="402";
        }
        //获得用户id，后面将填到录入人和审核人字段
        String userId=(String)bill.getField("USER_ID");
        if(userId==null||userId.trim().length()==0)
            userId="sa";

        String date=Pub.getCurDateStr();
        sb.append("insert into bi_track (BI_TRACK_ID, INPUT_GROUP_ID, ORIGIN_BALANCE_ID,");
        sb.append("TARGET_BALANCE_ID, BI_ADJUST_CODE, CREATE_TYPE, IS_CONTROL,");
        sb.append("IS_CARRYDOWN,A_STATUS_CODE,IS_VALID,REMARK,INPUTOR_ID,AUDITOR_ID,");
        sb.append("ORG_MONEY,CUR_MONEY,A_DATE,PROC_DATE,CDATE,");
        sb.append("ND,BI_TARGET_CODE,ORG_CODE,CO_CODE,BI_LEVEL,B_ACC_CODE,OUTLAY_CODE,");
        sb.append("PROJECT_TYPE_CODE,PROJECT_CODE,FUND_CODE,ORIGIN_CODE,");
        sb.append("PAYTYPE_CODE,PAYOUT_CODE,MANAGE_CODE,INCEPTDOC_CODE,");
        sb.append("SENDDOC_TYPE_CODE,SENDDOC_CODE,D_ATTR1,D_ATTR2,D_ATTR3,");
        sb.append("D_ATTR4,D_ATTR5 ) ");
        sb.append("select '");
        // Track and input group ids come from NumTool numbering for the chosen process type and
        // are inlined as quoted literals rather than bound.
        sb.append(nt.getNo(sProcTypeCode,"BI_TRACK_ID",new TableData()));
        sb.append("','");
        sb.append(nt.getNo(sProcTypeCode,"INPUT_GROUP_ID",new TableData()));
        // The same balance id is bound as both origin and target balance.
        sb.append("',?,?,'");
        values.add((String)bill.getField("BI_BALANCE_ID"));
        values.add((String)bill.getField("BI_BALANCE_ID"));
        sb.append(sAdjustCode);
        sb.append("', '2', '0', '0', '3', '1', '政府采购', ?,?,?,?,");
        values.add(userId);
        values.add(userId);
        values.add(Double.valueOf((String)bill.getField("MONEY")));
        values.add(Double.valueOf((String)bill.getField("MONEY")));
        sb.append("to_date('");
        sb.append(date);
        sb.append("','YYYY-MM-DD'), to_date('");
        sb.append(date);
        sb.append("','YYYY-MM-DD'),");
        sb.append("to_date('");
        sb.append(date);
        sb.append("','YYYY-MM-DD'),");
        sb.append("?");
        String nd = (String)bill.getField("ND");
        // A blank ND is replaced with Pub.getNd().
        values.add(null == nd || nd.length() == 0 ? Pub.getNd() : nd);
       //根据指标ID填所有可能字段信息
        sb.append(",BI_TARGET_CODE,ORG_CODE,CO_CODE,BI_LEVEL,B_ACC_CODE,OUTLAY_CODE,");
        sb.append("PROJECT_TYPE_CODE,PROJECT_CODE,FUND_CODE,ORIGIN_CODE,");
        sb.append("PAYTYPE_CODE,PAYOUT_CODE,MANAGE_CODE,INCEPTDOC_CODE,");
        sb.append("SENDDOC_TYPE_CODE,SENDDOC_CODE,D_ATTR1,D_ATTR2,D_ATTR3,");
        sb.append("D_ATTR4,D_ATTR5 from bi_balance where bi_balance_id=?");
        values.add((String)bill.getField("BI_BALANCE_ID"));

        return sb.toString();
    }
}
