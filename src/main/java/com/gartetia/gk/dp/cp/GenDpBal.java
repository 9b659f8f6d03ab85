/*
 * Confirms a batch of plan bills. When system option OPT_CP_ADP_CREATE equals "3" (case ignored),
 * it finds the not-yet-effective adjustment rows with codes 101 or 201 for the bills named in the
 * planCoBillIds request parameter and the session year. It runs the balance handler bean on each
 * of those rows, writes back the balance id and marks the row effective. It then sets the bills to
 * status '3' and returns "success" with a true result string. execute first copies the user id,
 * transaction date and year from the session into fields that the private helpers read, so those
 * helpers only work after execute has set them.
 */
package com.gartetia.gk.dp.cp;

import com.gartetia.gk.dp.bl.DpBalanceHandler;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.BeanPool;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.SessionUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class GenDpBal extends ServletAction {

    /**
     * Used by every query and update here; it is set only by the one-argument constructor and
     * stays null with the no-argument one.
     */
    private  DataSource ds;

    private String svUserId;

    private String svSysDate;

    private String svNd;

    public GenDpBal() {
    }

    public GenDpBal(DataSource dataSource) {
        this.ds = dataSource;
    }

    public String execute(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
        svUserId = SessionUtils.getAttribute(request, "svUserID");
        svSysDate = SessionUtils.getAttribute(request, "svTransDate");
        // processEachDpDetailId reads svUserId and svSysDate, and updateBusinessTableState reads
        // svNd, so all three must be set before the lookups below.
        svNd = SessionUtils.getAttribute(request, "svNd");
        // 取得参数 OPT_CP_ADP_CREATE，值为 3 时为变更分发后生成
        if (((BeanPool) ApplusContext.getBean("beanPool")).getOption("OPT_CP_ADP_CREATE").getOptVal()
                .equalsIgnoreCase("3")) {
            // 通过所有的 合同计划拓扑树id 来得到 所有的未失效的负的调整记录
            Object[] dpDetailIds = queryDpDetailIds(request);
            // With nothing to process, the bills are still moved to status '3', giving the same
            // outcome as the full path with an empty loop.
            if (dpDetailIds == null || dpDetailIds.length == 0) {
                // 更新合同计划拓扑树到审批通过状态（period ）
                updateBusinessTableState(request);
                // 返回JSON成功编码
                resultstring = wrapResultStr("true", "");
                return "success";
            }
            // 对于每一个需要生成余额的行，完成指定的生成余额逻辑，如果成功则对拨款记录进行余额id回写，并生效
            for (Object dpDetailId : dpDetailIds) {
                // Each row runs its balance handler and its update in turn. A failure throws out
                // of the loop, so later rows and the bill state update are skipped and earlier rows
                // undone (the bean runs execute in one transaction).
                processEachDpDetailId((String) dpDetailId);
            }
        }
        // 更新合同计划拓扑树到审批通过状态（period ）
        updateBusinessTableState(request);
        // 返回JSON成功编码
        resultstring = wrapResultStr("true", "");
        return "success";
    }

    // 通过所有的 合同计划拓扑树id 来得到 所有的未失效的负的调整记录
    private Object[] queryDpDetailIds(HttpServletRequest request) throws BusinessException {
        String planCoBillIdString = request.getParameter("planCoBillIds");
        // Reads the year again into a local that shadows the field; the value comes from the same
        // session attribute.
        String svNd = SessionUtils.getAttribute(request, "svNd");
        String[] planCoBillIds = splitPlanCoBillIds(planCoBillIdString);
        StringBuffer sql = new StringBuffer();
        sql.append("select dp_detail_id from dp_detail where plan_co_bill_id in ( ");
        // For ids "001" and "002" this gives "in ( ?,? ) ... and nd =?", and withNd binds
        // ["001","002",year] in that order; an empty id list gives "in ( null )", which matches no
        // row.
        sql.append(inPlaceholders(planCoBillIds.length));
        sql.append(" ) and pm_adjust_code in ('101', '201') and is_effect='0' ");
        sql.append(" and nd =?");

        return DBHelper.queryOneColumn(ds, sql.toString(), withNd(planCoBillIds, svNd));
    }

    // 完成指定的生成余额逻辑，如果成功则对拨款记录进行余额id回写，并生效
    private void processEachDpDetailId(String dpDetailId) throws BusinessException {
        // Looked up anew from the application context for each row.
        DpBalanceHandler dpBalanceHandler = (DpBalanceHandler) ApplusContext.getBean("dpBalanceDpMoneyHandler");
        String dpBalanceId = null;
        try {
            dpBalanceId = dpBalanceHandler.handle(dpDetailId);
        } catch (Exception ex) {
            // Only the message is kept; the original exception type and stack are dropped.
            throw new BusinessException(ex.getMessage());
        }
        // 生成拨款余额(调用 com.gartetia.gk.dp.bl.DpBalanceHandler)
        // 调整生效
        StringBuffer sql = new StringBuffer();
        sql.append(" UPDATE DP_DETAIL SET IS_EFFECT='1',DP_BALANCE_ID=?");
        sql.append(", A_STATUS_CODE='5',EFFECT_ID=?");
        sql.append(", EFFECT_DATE=to_date(?");
        sql.append(", 'YYYY-MM-DD') WHERE DP_DETAIL_ID=?");

        // Parameter order follows the placeholders: new balance id, the session user as EFFECT_ID,
        // the transaction date (text in YYYY-MM-DD form for to_date), then the row id.
        DBHelper.executeUpdate(ds, sql.toString(), new String[] { dpBalanceId, svUserId, svSysDate, dpDetailId });
    }

    // 更新合同计划拓扑树到审批通过状态（period ）
    private void updateBusinessTableState(HttpServletRequest request) throws BusinessException {
        // 参数 编号格式如下: "'001','002'"
        String planCoBillIdString = request.getParameter("planCoBillIds");
        String[] planCoBillIds = splitPlanCoBillIds(planCoBillIdString);

        StringBuffer sql = new StringBuffer();
        // Status '3' is written to every listed bill of the session year, whether or not any
        // adjustment row was found.
        sql.append("update cp_plan_co_bill set a_status_code='3' where plan_co_bill_id in ( ");
        sql.append(inPlaceholders(planCoBillIds.length));
        // 按年度 nd 过滤
        sql.append(" ) and nd=?");

        DBHelper.executeUpdate(ds, sql.toString(), withNd(planCoBillIds, svNd));
    }

    // 将 "'001','002'" 格式的编号串拆成编号数组
    private static String[] splitPlanCoBillIds(String planCoBillIdString) {
        if (planCoBillIdString == null || planCoBillIdString.trim().length() == 0) {
            return new String[0];
        }
        // Example: "'001', '002'" splits to "'001'" and " '002'", which are trimmed and unwrapped
        // to "001" and "002"; an item without quotes on both ends stays as trimmed, and split
        // drops trailing empty items.
        String[] ids = planCoBillIdString.split(",");
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i].trim();
            if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
                id = id.substring(1, id.length() - 1);
            }
            ids[i] = id;
        }
        return ids;
    }

    // 生成 in 子句的占位符，没有编号时用 null 使条件不匹配任何行
    private static String inPlaceholders(int count) {
        // Zero ids must still give valid SQL, so a null literal fills the in list.
        if (count == 0) {
            return "null";
        }
        StringBuffer placeholders = new StringBuffer();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        return placeholders.toString();
    }

    // 编号参数之后追加 nd 参数
    private static String[] withNd(String[] planCoBillIds, String nd) {
        // One extra slot, so the year binds the final "nd=?" placeholder after all the id
        // placeholders.
        String[] params = new String[planCoBillIds.length + 1];
        System.arraycopy(planCoBillIds, 0, params, 0, planCoBillIds.length);
        params[planCoBillIds.length] = nd;
        return params;
    }
}
