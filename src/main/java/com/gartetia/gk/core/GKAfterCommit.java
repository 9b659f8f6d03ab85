/*
 * After every commit, writes the session user as auditor and an audit date onto the component's
 * master-table row; executeFinalAudit does nothing. executeWhenEver gets the component id from the
 * componame attribute or else the strCompoId parameter, finds its MASTER_TAB_ID in AS_COMPO, and
 * updates AUDITOR_ID, AUDITOR_NAME and A_DATE for the process instance. The date is normally the
 * session transaction date plus the current time. For CP_AV rows in status 3 committed at or after
 * the OPT_PAY_TIME hour, it is instead the next MA_PAY_DATE_TIME entry at 09:00:00. Any failure is
 * rethrown as BusinessException with the original message.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.SessionUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

/**
 * 单据提交后
 */
public class GKAfterCommit implements IAfterCommit {
	public GKAfterCommit() {
		super();
	}

	public String executeFinalAudit(HttpServletRequest request, String instanceId) throws BusinessException {
		return null;
	}

	public String executeWhenEver(HttpServletRequest request, String instanceId) throws BusinessException {
		reWriteCPApply(request, instanceId);
		return null;
	}

	/**
	 * 重写部件主表的AUDITOR_ID,AUDITOR_NAME,A_DATE
	 */
	private void reWriteCPApply(HttpServletRequest request, String processInstId) throws BusinessException {
		String strCompoId = (String)request.getAttribute("componame");
		if (strCompoId == null) {
			strCompoId = request.getParameter("strCompoId");
		}

		String strUserId = SessionUtils.getAttribute(request, "svUserID");
		String strUserName = SessionUtils.getAttribute(request, "svUserName");
		String td = SessionUtils.getAttribute(request, "svTransDate");
		String svNd= SessionUtils.getAttribute(request, "svNd");

		StringBuffer where = new StringBuffer();
		where.append("select MASTER_TAB_ID from AS_COMPO where COMPO_ID =?");
		String tableName = Tool.getSingleFieldValue(where.toString(), "MASTER_TAB_ID", new String[] { strCompoId }, "得到部件对应主表时出错。");

		StringBuffer sql = new StringBuffer();
		// A_DATE is parsed with 'YYYY-MM-DD HH24:Mi:SS', so the bound date string must look like
		// "2000-01-31 14:05:09".
		sql.append("update ").append(tableName).append(" set AUDITOR_ID=?, AUDITOR_NAME=?")
		.append(", A_DATE=to_date(?").append(", 'YYYY-MM-DD HH24:Mi:SS') where PROCESS_INST_ID=?");
		try {
			String al_hour = getCurrentHour();		
			String op_pay_time = GeneralFunc.getOption("OPT_PAY_TIME");
			if (op_pay_time == null)
				op_pay_time = "";
			String no = getStatusCode(tableName,processInstId);
			
			// Example: with OPT_PAY_TIME "16", a commit at 17 moves the date to the next pay day,
			// one at 15 keeps today; an empty or absent option disables the shift, and a
			// non-integer one ends in BusinessException.
			if (!op_pay_time.equalsIgnoreCase("") && no.equalsIgnoreCase("3") && strCompoId.equalsIgnoreCase("CP_AV") && (Integer.parseInt(al_hour) >= Integer.parseInt(op_pay_time))) {
				//取得日期的下标+1
				StringBuffer order_sql = new StringBuffer();
				// Finds today's row for the session year and returns its ORDER_NUM plus one, as
				// text, so the following query can fetch the next pay date.
				order_sql.append("SELECT to_char(ORDER_NUM+1) FROM MA_PAY_DATE_TIME WHERE week_date=(SELECT to_char(SYSDATE,'yyyymmdd') FROM dual) AND ND=?");
				String tabOrder=(String)DBHelper.queryOneValue(order_sql.toString(),new Object[]{svNd});
				order_sql.setLength(0);
				order_sql.append("SELECT to_char(to_date(WEEK_DATE,'yyyy-mm-dd'),'yyyy-mm-dd') FROM MA_PAY_DATE_TIME WHERE ORDER_NUM=? AND ND=?");
				String svWeekDate =(String)DBHelper.queryOneValue(order_sql.toString(), new String[] {tabOrder,svNd});
 
				DBHelper.executeUpdate(sql.toString(), new String[] { strUserId, strUserName, new StringBuffer().append(svWeekDate).append(" 09:00:00").toString(), processInstId });
			} else {
				// The session transaction date is combined with the current clock time in
				// HH:mm:ss.
				DBHelper.executeUpdate(sql.toString(), new String[] { strUserId, strUserName, new StringBuffer().append(td).append(" ").append(getCurrentTime()).toString(), processInstId });
			}
		} catch (Exception e) {
			throw new BusinessException(e.getMessage());
		}
	}

	private String getCurrentTime() {
		java.util.Date currentTime = Calendar.getInstance().getTime();
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		return formatter.format(currentTime);
	}
	
	private String getCurrentHour() {
		Calendar cur = Calendar.getInstance();

		// HOUR_OF_DAY runs 0 to 23 and is not zero-padded, which is fine because the caller parses
		// it as an integer.
		int tt = cur.get(Calendar.HOUR_OF_DAY);

		return new StringBuffer().append(tt).append("").toString();
	}
	
	private String getStatusCode(String tableName,String processInstId) {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT A_STATUS_CODE FROM ");
		sql.append(tableName).append(" WHERE PROCESS_INST_ID=?");
		String statusCode = (String)DBHelper.queryOneValue(sql.toString(), new Object[]{processInstId});
		return statusCode;
	}	
}
