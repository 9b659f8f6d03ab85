/*
 * Builds SQL text for the budget balance table DP_BALANCE and for the business forms linked to it
 * by PROCESS_INST_ID; callers execute the returned strings. The update builders shift CP_MONEY by
 * a business amount and recompute DP_CD_USE_MONEY, the credit quota in use, capping occupation at
 * DP_CD_MONEY. The select builders preview that same quota. Variants without an array use ?
 * placeholders that the caller binds in text order. The String[] variants splice each element of m
 * straight into the text, so every element must already be a valid SQL literal, column name or
 * expression. getMoneyFields yields an available-amount expression built from the monthly budget
 * columns.
 */
package com.gartetia.gk.cp;

import com.gartetia.gp.pub.GeneralFunc;

public class SqlCenter
{
    /**
     * 更新DP_BALANCE表，并扣减对应的CP_MONEY及DP_CD_USE_MONEY信息，DP_CD_USE_MONEY最多 = DP_CD_MONEY，并且按当前未占用额度先扣
     * @param cpMoney String 可用余额表达式，需大于等于业务金额
     * @return String
     */
    public String getUpdateDPBalanceSql(String cpMoney)
    {
        // Twelve ? placeholders are bound in text order. The CP_MONEY delta comes first,
        // DP_BALANCE_ID tenth and the two guard values last, and cpMoney is spliced in as text
        // between them.
        StringBuffer sql = new StringBuffer ();
        sql.append("update DP_BALANCE set CP_MONEY = CP_MONEY + ?");
        sql.append(", DP_CD_USE_MONEY =");
        sql.append(" case ");
        //授信额度为0则直接返回0
        sql.append(" when DP_CD_MONEY = 0 then 0");
        //进行扣减额度
        sql.append(" when ? > 0 then");        //占用
        sql.append(" case");
        //当未占用额度大于等于当前金额，则直接加上当前金额
        sql.append(" when DP_CD_MONEY - DP_CD_USE_MONEY + ? >= ?" +
                   " then DP_CD_USE_MONEY - ? + ?");
        //否则返回授信额度，即设置为最大值
        sql.append(" else DP_CD_MONEY");
        sql.append(" end");
        //归还额度
        sql.append(" when ? < 0 then");        //归还
        sql.append(" case");
        // A zero return amount leaves the quota as it is; otherwise the ninth value is subtracted,
        // e.g. 80 - 20 = 60.
        sql.append(" when ? = 0 then DP_CD_USE_MONEY");
        sql.append(" else DP_CD_USE_MONEY - ?");
        sql.append(" end");
        sql.append(" end");
        //有授信并且余额不能小于预占额度
        sql.append(" where DP_BALANCE_ID = ? and (? <= 0 or ");
        sql.append(cpMoney).append(" >= ?)");

        return sql.toString();
    }
    /**
     * 更新DP_BALANCE表，并扣减对应的CP_MONEY及DP_CD_USE_MONEY信息，DP_CD_USE_MONEY最多 = DP_CD_MONEY，并且按当前未占用额度先扣
     * @param m String[] 参数列表
     * @param corp String 可用余额表达式
     * @return String
     */
    public String getUpdateDPBalanceSql(String[] m, String corp)
    {
        StringBuffer sql = new StringBuffer ();
        // m[0], m[1], m[3], m[5], m[6], m[9] to m[14] and corp are spliced into the text, so m
        // needs at least 15 elements and each used element must be a ready SQL fragment.
        sql.append ("update DP_BALANCE set CP_MONEY = CP_MONEY + ").append (m[0]);
        sql.append (", DP_CD_USE_MONEY =");
        sql.append (" case ");
        //授信额度为0则直接返回0
        sql.append (" when DP_CD_MONEY = 0 then 0");
        //进行扣减额度
        sql.append (" when ").append (m[1]).append (" > 0 then"); //占用
        sql.append (" case");
        //当未占用额度大于等于当前金额，则直接加上当前金额
        sql.append (" when DP_CD_MONEY - DP_CD_USE_MONEY + ").append (m[13]).append (" >= ").append (m[3])
                .append (" then DP_CD_USE_MONEY - ").append (m[14]).append (" + ").append (m[5]);
        //否则返回授信额度，即设置为最大值
        sql.append (" else DP_CD_MONEY");
        sql.append (" end");
        //归还额度
        sql.append (" when ").append (m[6]).append (" < 0 then"); //归还
        sql.append (" case");
        // In this return branch, CP_MONEY on the right-hand side of an UPDATE is the value before
        // this statement's own CP_MONEY change. Take DP_CD_MONEY 100, DP_CD_USE_MONEY 80 and m[1]
        // = -50. CP_MONEY 150 reaches 100, so the quota is unchanged. CP_MONEY 120 gives 70 < 100
        // with 100 < 120, so the quota becomes 80 + 120 - 50 - 100 = 50. CP_MONEY 60 gives 80 - 50
        // = 30.
        sql.append(" when CP_MONEY +").append(m[1]).append(">=DP_CD_MONEY then DP_CD_USE_MONEY ");
        sql.append(" when CP_MONEY +").append(m[1]).append("<DP_CD_MONEY then ");
        sql.append(" case when DP_CD_MONEY<CP_MONEY then ");
        sql.append(" DP_CD_USE_MONEY+CP_MONEY +").append(m[1]).append("-DP_CD_MONEY");
        sql.append(" else DP_CD_USE_MONEY+").append(m[1]);
        sql.append(" end");
        sql.append (" end end");
        //有授信并且余额不能小于预占额度
        sql.append (" where DP_BALANCE_ID = ").append (m[9]).append (" and (").append (m[10]).append (" <= 0 or ");
        // Besides the corp guard, the row is updated only while CP_MONEY + m[12] is at least zero.
        sql.append (corp).append (" >= ").append (m[11]).append (") AND CP_MONEY+").append(m[12]).append(" >=0");
        return sql.toString ();
    }

    /**
     * 更新DP_BALANCE表，并扣减对应的CP_MONEY及DP_CD_USE_MONEY信息，DP_CD_USE_MONEY最多 = DP_CD_MONEY（CP_MONEY-DP_CD_MONEY为正数部分）
     * @param m String[] 参数列表
     * @param corp String 可用余额表达式
     * @return String
     */
    public String getUpdateDPBalanceSql2(String[] m, String corp)
    {
        StringBuffer sql = new StringBuffer ();
        // CP_MONEY swaps an old amount m[0] for a new amount m[1]; e.g. CP_MONEY 500, m[0] 100 and
        // m[1] 130 give 530. m[11] picks the occupy or return branch and also drives the where
        // guard. Elements 0, 1, 3 to 6, 8 and 10 to 12 are spliced in, so m needs at least 13
        // elements.
        sql.append ("update DP_BALANCE set CP_MONEY = CP_MONEY - ").append (m[0])
                .append (" + ").append (m[1]);
        sql.append (", DP_CD_USE_MONEY =");
        sql.append (" case ");
        //授信额度为0则直接返回0
        sql.append (" when DP_CD_MONEY = 0 then 0");
        //进行扣减额度
        sql.append (" when ").append (m[11]).append (" > 0 then"); //占用
        sql.append (" case");
        //当未占用额度大于等于当前金额，则直接加上当前金额
        sql.append (" when DP_CD_MONEY - DP_CD_USE_MONEY + ").append (m[3]).append (" >= ").append (m[4])
                .append (" then DP_CD_USE_MONEY - ").append (m[5]).append (" + ").append (m[6]);
        //否则返回授信额度，即设置为最大值
        sql.append (" else DP_CD_MONEY");
        sql.append (" end");
        //归还额度
        sql.append (" when ").append (m[11]).append (" < 0 then"); //归还
        sql.append (" case");
        sql.append (" when ").append (m[8]).append (" = 0 then DP_CD_USE_MONEY ");
        // For a return with non-zero m[8], the free quota plus m[3] is compared first with m[0],
        // then with m[1], and otherwise falls back to DP_CD_MONEY. Example with DP_CD_MONEY 100,
        // DP_CD_USE_MONEY 90 and m[3] 20: free plus m[3] is 30, so m[0] = 50 fails, m[1] = 25
        // passes, and the quota becomes 90 - 20 + m[6].
        sql.append (" else case when DP_CD_MONEY - DP_CD_USE_MONEY +").append (m[3]).append (" >= ").append (m[0]);
        sql.append (" then Dp_Cd_Use_Money - ").append (m[5]).append (" + ").append (m[6]);
        sql.append (" when DP_CD_MONEY - DP_CD_USE_MONEY +").append (m[3]).append (" >= ").append (m[1]);
        sql.append (" then Dp_Cd_Use_Money - ").append (m[3]).append (" + ").append (m[6]);
        sql.append (" else Dp_Cd_Money end ");
        sql.append (" end");
        sql.append (" end");
        //有授信并且余额不能小于预占额度
        sql.append (" where DP_BALANCE_ID = ").append (m[10]).append (" and (").append (m[11]).append (" <= 0 or ");
        sql.append (corp).append (" >= ").append (m[12]).append (")");
        return sql.toString ();
    }

    /**
     * 获取更新授信预占的SQL语句
     * @return String
     */
    public String getDpCdUseMoneySql()
    {
        // Six placeholders, the last being DP_BALANCE_ID. The result is 0 without credit and the
        // first bound value when the quota is full. Example with DP_CD_MONEY 100, DP_CD_USE_MONEY
        // 60 and 10 bound to the second and fifth placeholders: free plus 10 is 50, so a third
        // value of 40 returns the fourth value, while 70 returns 50.
        StringBuffer sql = new StringBuffer ();
        sql.append ("select case");
        sql.append (" when DP_CD_MONEY = 0 then 0"); //授信额度为0则直接返回0
        sql.append (" when DP_CD_MONEY = DP_CD_USE_MONEY then ?"); //授信额度已占满则返回传入值
        sql.append (" when DP_CD_MONEY - DP_CD_USE_MONEY + ? >= ? then ?"); //未占用额度大于业务金额则直接加上即可
        sql.append (" else DP_CD_MONEY - DP_CD_USE_MONEY + ?"); //否则返回授信额度，即设置为最大值
        sql.append (" end as DP_CD_USE_MONEY");
        sql.append (" from DP_BALANCE where DP_BALANCE_ID = ?");
        return sql.toString ();
    }

    /**
     * 获取更新授信预占的SQL语句
     * @param m String 参数列表
     * @return String
     */
    public String getDpCdUseMoneySql(String[] m)
    {
        // Same selection as the placeholder version, with m[0] to m[5] spliced in place of the six
        // ? in order; m[5] must be a literal DP_BALANCE_ID.
        StringBuffer sql = new StringBuffer ();
        sql.append ("select case");
        sql.append (" when DP_CD_MONEY = 0 then 0"); //授信额度为0则直接返回0
        sql.append (" when DP_CD_MONEY = DP_CD_USE_MONEY then ").append (m[0]); //加了业务金额之后仍然是超额则返回业务金额
        sql.append (" when DP_CD_MONEY - DP_CD_USE_MONEY + ").append (m[1]).append (" >= ").append (m[2])
                .append (" then ").append (m[3]); //未占用额度足够则返回业务金额
        sql.append (" else DP_CD_MONEY - DP_CD_USE_MONEY + ").append (m[4]); //只能占用授信额度
        sql.append (" end as DP_CD_USE_MONEY");
        sql.append (" from DP_BALANCE where DP_BALANCE_ID = ").append (m[5]);
        return sql.toString ();
    }

    /**
     * 获取自本年度从一月份到当前期的月度可用指标数的串表达式
     * 公式 = DP_CD_MONEY + (DP_MONEY1 + ... + DP_MONEY{month}) - AM_MONEY - CP_MONEY - FREEZE_MONEY - CD_MONEY
     * 日期超过OPT_CP_CDP_EXEC选项设定的日（且非12月）时，month取下月
     * @return String
     * @param dBizDate String
     */
    public String getMoneyFields(String dBizDate)
    {
        StringBuffer sql = new StringBuffer ();
        int iMonth = 0;
        // The option must be numeric or parseInt throws; a value of 0 or less turns off the move
        // to the next month.
        int cdpExec = Integer.parseInt(GeneralFunc.getOption("OPT_CP_CDP_EXEC", "*"));
        StringBuffer mStr = new StringBuffer ();
        // dBizDate must start in yyyy-MM-dd form: characters 5 to 6 are the month and 8 to 9 the
        // day.
        String month = dBizDate.substring (5, 7);
        // Example with the option at 15: month 03 and day 20 give iMonth 4, while day 10 keeps 3.
        // Month 12 never rolls over, so the sum never asks for a DP_MONEY13 column.
        if(Integer.parseInt(dBizDate.substring(8,10)) > cdpExec && cdpExec>0 && Integer.parseInt(month)!=12)
            iMonth = Integer.parseInt(month)+1;
        else
            iMonth = Integer.parseInt(month);
        // For iMonth 4 this builds " + DP_MONEY1 + DP_MONEY2 + DP_MONEY3 + DP_MONEY4", and
        // substring(3) then drops the leading " + ". A month of 00 would leave mStr empty and make
        // substring throw.
        for (int i = 1; i < iMonth + 1; i++) {
            mStr.append (" + DP_MONEY").append (i);
        }
        sql.append ("(DP_CD_MONEY + (").append (mStr.substring (3));
        sql.append (") - AM_MONEY - CP_MONEY - FREEZE_MONEY - CD_MONEY)");
        return sql.toString ();
    }
    /**
     * 获取更新本次业务占用额度的SQL
     * @return String
     */
    public String getUpdateDpCdUseMoneySql(String[] m)
    {
        StringBuffer sql = new StringBuffer ();
        // m[0] is the form table and m[1] the instance id as a literal. Every subquery reads the
        // form row for that instance, so PROCESS_INST_ID must identify a single row there. The
        // form's own DP_CD_USE_MONEY is recomputed against the DP_BALANCE row named by its
        // DP_BALANCE_ID.
        sql.append ("update ").append (m[0]).append (" set DP_CD_USE_MONEY = (");
        sql.append ("select case");
        sql.append (" when DP_CD_MONEY = 0 then 0"); //授信额度为0则直接返回0
        // Non-negative CUR_MONEY occupies quota. The form keeps CUR_MONEY if the free quota plus
        // what it already holds covers it, otherwise only that sum. E.g. DP_CD_MONEY 100,
        // DP_CD_USE_MONEY 70, held 10 and CUR_MONEY 50 give 40.
        sql.append (" when (select CUR_MONEY from ").append (m[0]).append (" where PROCESS_INST_ID = ")
                .append (m[1]).append (") >= 0 then");
        sql.append (" case when DP_CD_MONEY - DP_CD_USE_MONEY + ").append ("(select DP_CD_USE_MONEY from ")
                .append (m[0]).append (" where PROCESS_INST_ID = ").append (m[1]).append (")")
                .append (" >= ").append ("(select CUR_MONEY from ").append (m[0]).append (" where PROCESS_INST_ID = ")
                .append (m[1]).append (")").append (" then ").append ("(select CUR_MONEY from ").append (m[0])
                .append (" where PROCESS_INST_ID = ").append (m[1]).append (")"); //未占用额度足够则返回业务金额
        sql.append (" else DP_CD_MONEY - DP_CD_USE_MONEY + ").append ("(select DP_CD_USE_MONEY from ")
                .append (m[0]).append (" where PROCESS_INST_ID = ").append (m[1]).append (")");
        sql.append (" end");
        sql.append (" when (select CUR_MONEY from ").append (m[0]).append (" where PROCESS_INST_ID = ").append (m[1])
                .append (") < 0 then");
        // For negative CUR_MONEY the result is 0 when the balance plus CUR_MONEY still reaches
        // DP_CD_MONEY. Otherwise it is CP_MONEY - DP_CD_MONEY + CUR_MONEY when CP_MONEY exceeds
        // the credit, else CUR_MONEY itself. E.g. CP_MONEY 120, DP_CD_MONEY 100 and CUR_MONEY -50
        // give -30.
        sql.append (" case when CP_MONEY + (select CUR_MONEY from ").append (m[0]).append (" where PROCESS_INST_ID = ")
                .append (m[1]).append (")>=DP_CD_MONEY then 0");
        sql.append (" when CP_MONEY + (select CUR_MONEY from ").append (m[0]).append (" where PROCESS_INST_ID = ")
                .append (m[1]).append (")<DP_CD_MONEY then ");
        sql.append (" case when DP_CD_MONEY<CP_MONEY then ");
        sql.append (" CP_MONEY -DP_CD_MONEY").append ("+(select CUR_MONEY from ").append (m[0]).append
                (" where PROCESS_INST_ID = ").append (m[1]).append (")");
        sql.append (" else (select CUR_MONEY from ").append (m[0]).append (" where PROCESS_INST_ID = ")
                .append (m[1]).append (")");
        sql.append (" end");
        sql.append (" end ");
        sql.append (" end as DP_CD_USE_MONEY");
        sql.append (" from DP_BALANCE where DP_BALANCE_ID = ").append ("(select DP_BALANCE_ID from ")
                .append (m[0]).append (" where PROCESS_INST_ID = ").append (m[1]).append (")");
        sql.append (") where PROCESS_INST_ID = ").append (m[1]);
        return sql.toString ();
    }

    /**
     * 获取更新本次业务占用额度的SQL
     * @return String
     */
    public String getBBUpdateDpCdUseMoneySql(String[] m)
    {
        StringBuffer sql = new StringBuffer ();
        // Occupation-only variant with no negative branch. m[2] is the spliced amount, returned in
        // full when the free quota plus the form's held amount covers it, otherwise that sum is
        // returned.
        sql.append ("update ").append (m[0]).append (" set DP_CD_USE_MONEY = (");
        sql.append ("select case");
        sql.append (" when DP_CD_MONEY = 0 then 0"); //授信额度为0则直接返回0
        sql.append (" when DP_CD_MONEY - DP_CD_USE_MONEY + ").append ("(select DP_CD_USE_MONEY from ")
                .append (m[0]).append (" where PROCESS_INST_ID = ").append (m[1]).append (")")
                .append (" >= ").append (m[2])
                .append (" then ").append (m[2]); //未占用额度足够则返回业务金额
        sql.append (" else DP_CD_MONEY - DP_CD_USE_MONEY + ").append ("(select DP_CD_USE_MONEY from ")
                .append (m[0]).append (" where PROCESS_INST_ID = ").append (m[1]).append (")");
        sql.append (" end as DP_CD_USE_MONEY");
        sql.append (" from DP_BALANCE where DP_BALANCE_ID = ").append ("(select DP_BALANCE_ID from ")
                .append (m[0]).append (" where PROCESS_INST_ID = ").append (m[1]).append (")");
        sql.append (") where PROCESS_INST_ID = ").append (m[1]);
        return sql.toString ();
    }

    /**
     * 获取更新本次业务占用额度的SQL
     * @return String
     */
    public String getBBAdjustUpdateDpCdUseMoneySql(String[] m)
    {
        StringBuffer sql = new StringBuffer ();
        // Same calculation as getBBUpdateDpCdUseMoneySql; only the way the DP_BALANCE_ID is found
        // differs.
        sql.append ("update ").append (m[0]).append (" set DP_CD_USE_MONEY = (");
        sql.append ("select case");
        sql.append (" when DP_CD_MONEY = 0 then 0"); //授信额度为0则直接返回0
        sql.append (" when DP_CD_MONEY - DP_CD_USE_MONEY + ").append ("(select DP_CD_USE_MONEY from ")
                .append (m[0]).append (" where PROCESS_INST_ID = ").append (m[1]).append (")")
                .append (" >= ").append (m[2])
                .append (" then ").append (m[2]); //未占用额度足够则返回业务金额
        sql.append (" else DP_CD_MONEY - DP_CD_USE_MONEY + ").append ("(select DP_CD_USE_MONEY from ")
                .append (m[0]).append (" where PROCESS_INST_ID = ").append (m[1]).append (")");
        sql.append (" end as DP_CD_USE_MONEY");
        sql.append (" from DP_BALANCE where DP_BALANCE_ID = ").append ("(select DP_BALANCE_ID from ")
                .append (m[0]);
        // When m[3] is "202" in any case, the balance row comes from the form row whose
        // CP_VOUCHER_ID is the ADJUST_VOUCHER_ID of the CP_VOUCHER with this instance. Otherwise
        // it comes from the instance's own form row. Both branches close their subqueries and end
        // with the same outer where.
        if (m[3].equalsIgnoreCase ("202")) {
        sql.append (" where CP_VOUCHER_ID=(SELECT ADJUST_VOUCHER_ID FROM CP_VOUCHER WHERE  PROCESS_INST_ID = ")
                .append (m[1]).append ("))");
        sql.append (") where PROCESS_INST_ID = ").append (m[1]);

        } else {
            sql.append (" where PROCESS_INST_ID = ").append (m[1]).append (")");
        sql.append (") where PROCESS_INST_ID = ").append (m[1]);
        }
        return sql.toString ();
    }

    /**
     * 按审批流程更新预算可用值SQL
     * @param m String[] 0表单名称 1实例ID
     * @return String
     */
    public String getUpdateDpBalanceSql4Audit(String[] m)
    {
        StringBuffer sql = new StringBuffer ();
        // Applies only the change CUR_MONEY - ORG_MONEY of the form row; e.g. an original 100 and
        // current 130 add 30 to CP_MONEY, and a current 80 subtracts 20.
        sql.append ("update DP_BALANCE set CP_MONEY = CP_MONEY");
        sql.append (" + (select CUR_MONEY-ORG_MONEY from ");
        sql.append (m[0]).append (" where PROCESS_INST_ID = ").append (m[1]).append (")");
        sql.append (" where DP_BALANCE_ID");
        sql.append (" =(select DP_BALANCE_ID from ");
        sql.append (m[0]).append (" where PROCESS_INST_ID = ").append (m[1]).append (")");
        return sql.toString ();
    }

    /**
     * 获取还原预算SQL
     * @param m String[0-预算表名,
     *                 1-预算金额字段名,
     *                 2-申请单表名,
     *                 3-实例ID,
     *                 4-同时扣减的字段名,
     *                 5-预算表关联字段,
     *                 6-申请单预算ID字段]
     * @return String
     */
    public String getRestoreDpBalanceSql(String[] m)
    {
        StringBuffer sql = new StringBuffer ();
        // Subtracts the form's ORG_MONEY from column m[1] and the form's m[4] value from the
        // same-named column of m[0], on the row whose m[5] equals the form's m[6].
        sql.append ("update ").append (m[0]);
        sql.append (" set ").append (m[1]).append (" = ").append (m[1]);
        sql.append (" - (select ORG_MONEY from ").append (m[2]);
        sql.append (" where PROCESS_INST_ID=").append (m[3]).append (")");
        sql.append (", ").append (m[4]).append (" = ").append (m[4]);
        sql.append (" - (select ").append (m[4]).append (" from ").append (m[2]);
        sql.append (" where PROCESS_INST_ID='").append (m[3]).append ("')");
        sql.append (" where ").append (m[5]).append ("=(select ").append (m[6]).append (" from ");
        sql.append (m[2]).append (" where PROCESS_INST_ID='").append (m[3]).append ("')");
        return sql.toString ();
    }

    /**
     * Subtracts the form's ORG_MONEY from column m[1] of table m[0], on the row whose m[4] matches
     * the form's m[5]. Both ? are bound to the same process instance id.
     */
    public String getRestoreBiBalanceSql(String[] m)
    {
        StringBuffer sql = new StringBuffer ();
        sql.append ("update ").append (m[0]);
        sql.append (" set ").append (m[1]).append (" = ").append (m[1]);
        sql.append (" - (select ORG_MONEY from ").append (m[2]);
        sql.append (" where PROCESS_INST_ID = ?");
        sql.append (") where ").append (m[4]).append (" = (select ").append (m[5])
                .append (" from ").append (m[2]);
        sql.append (" where PROCESS_INST_ID = ?").append (")");
        return sql.toString ();
    }
}
