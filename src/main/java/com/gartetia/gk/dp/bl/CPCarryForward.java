/*
 * Carries procurement transfer records (DP_CD_DETAIL) forward into new plan details (DP_DETAIL).
 * execute reads the comma-separated transfer ids, the user id and the effective date from the
 * request, and wraps the text returned by carryForward as a "true" result. For each id,
 * carryForward builds a detail through DPConstructor, stamps it as an effective, one-month,
 * carried-down new entry and saves it with DpSaver. Depending on the pay type and the
 * OPT_CP_ADP_CREATE and OPT_CP_DDP_CREATE options, it then either only links the transfer row to
 * the new detail, or also creates a balance, marks the detail effective and records the balance on
 * the transfer row.
 */
package com.gartetia.gk.dp.bl;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;

import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 采购拨款过户自动结转计划余额
 */
public class CPCarryForward extends ServletAction {

    private static final Logger logger = Logger.getLogger(CPCarryForward.class);
    
	public String execute(HttpServletRequest request, HttpServletResponse response)
			throws BusinessException {
		
		// DP_CD_DETAIL_IDs must be present, since StringTokenizer throws NullPointerException on a
		// null string.
		super.resultstring = 
				wrapResultStr(
						"true", 
						carryForward(
								request.getParameter("DP_CD_DETAIL_IDs"), // 过户明细ID
								request.getParameter("EFFECT_ID"), // 用户ID
								request.getParameter("EFFECT_DATE")) // 生效日期
								);
		
		return "success";
	}
	
	/**
	 * 将采购拨款过户明细逐条结转为计划明细并保存；按支付方式及选项决定是仅更新过户明细的状态，
	 * 还是使计划明细生效、生成余额并回写过户明细。
	 * @param ids 过户明细
	 * @param userId
	 * @param effectDate
	 * @return
	 * @throws BusinessException
	 */
	public String carryForward(String ids, String userId, String effectDate) throws BusinessException
	{
	    if (logger.isDebugEnabled()) {
            logger.debug("carryForward(String) - start");
        }

		StringBuffer info = new StringBuffer();
		DataSource ds = DAOFactory.getDataSource();
		// Splits on commas only, and empty entries are skipped, so "a,,b" processes a and b.
		StringTokenizer tokenizer = new StringTokenizer(ids, ",");
        while (tokenizer.hasMoreTokens()) {
            String cdId = tokenizer.nextToken();
            DP_DETAIL dpDetail = new DPConstructor()
            .constructDpDetailFromCD(cdId);
            dpDetail.setIS_SUM_DP("0");
            dpDetail.setDP_IS_CARRYDOWN("1");// 设置为是自动结转
            dpDetail.setIS_DEC_BI("0");// 一直不减
            dpDetail.setPM_ADJUST_CODE("101");
            dpDetail.setCREATE_TYPE("0");
            dpDetail.setPM_TYPE("1");// 新建
            dpDetail.setBEGIN_MONTH(1);
            dpDetail.setEND_MONTH(1);
            dpDetail.setMONTH(1);
            dpDetail.setIS_VALID("1");// 有效
            dpDetail.setIS_EFFECT("1");
            // Cleared here; only the else branch below writes a newly created balance id into
            // DP_DETAIL.
            dpDetail.setDP_BALANCE_ID(null);
            // 0 不代表ID值
            if ("0".equals(dpDetail.getBI_BALANCE_ID())) {
                dpDetail.setBI_BALANCE_ID(null);
            }
            // The fresh id is assigned before saving and then reused as the key of the later
            // updates.
            String detailId = DPConstructor.getDP_DETAIL_Id("DP_EDIT_XX",
                    "DP_DETAIL_ID");
            dpDetail.setDP_DETAIL_ID(detailId);

            // Fetched from the application context for each transfer, but used only in the
            // balance-creating branch.
            DpBalanceHandler dpDetailHandler = (DpBalanceHandler)com.gartetia.gp.context.ApplusContext.getBean("dpBalanceDpCdMoneyHandler");
            DpSaver dpDetailSaver = new DpSaver();
            info.append(dpDetailSaver.saveDpDetail(dpDetail));
            
            String balanceId = null;
            try {
                
                String payTypeCode = dpDetail.getPAYTYPE_CODE();
                String operationType = GeneralFunc.getOption("OPT_CP_ADP_CREATE", "*");

                String statusCode = GeneralFunc.getOption("OPT_CP_DDP_CREATE");
                // Pay type and both options are required, and a missing one stops processing of
                // the remaining ids with a BusinessException.
                if (payTypeCode == null || operationType == null
                		|| statusCode == null) {
                    throw new
                    BusinessException("支付方式或OPT_CP_ADP_CREATE类型不能为空或OPT_CP_DDP_CREATE类型不能为空.");
                }
                // Pay type codes are compared with their single quotes included, and && binds
                // tighter than ||. The deferred branch covers pay type '0202' with
                // OPT_CP_ADP_CREATE 0, 2, 3, 4 or 5, and pay type '0201' with OPT_CP_DDP_CREATE 0;
                // '0202' with option 1 falls to the else branch.
                if (payTypeCode.equals("'0202'")
                        && (operationType.equals("2") || operationType.equals("3")
                                || operationType.equals("4") ||  
                                operationType.equals("5") || operationType.equals("0"))
                                || payTypeCode.equals("'0201'") && statusCode.equals("0")) {
                	
                	 // Only logs which rule defers the plan amount; the statusCode message is
                	 // reached only when OPT_CP_ADP_CREATE is none of the listed values.
                	 if (operationType.equals("2")) {
	                        logger.info("授权支付额度通知单审核通过后才下达计划额度.");
	                    } else if (operationType.equals("3")) {
	                        logger.info("授权支付额度到账通知单审核通过后才下达计划额度.");
	                    } else if (operationType.equals("4")) {
	                        logger.info("授权支付汇总清算额度通知单审核通过后才下达计划额度．");
	                    } else if(operationType.equals("5")) {
	                    	logger.info("授权支付额度到账通知单接收后才下达计划额度．");
	                    } else if(operationType.equals("0")){
	                    	logger.info("手工控制下达授权支付计划额度．");
	                    } else if(statusCode.equals("0")){
	                    	logger.info("手工控制下达直接支付计划额度．");
	                    }
                	
                	 //这里是改采购拨款过户明细的状态（IS_CREATE_DP）
                	 String sql =  "UPDATE DP_CD_DETAIL SET NEW_DP_DETAIL_ID=?,IS_CREATE_DP='1',DP_CREATOR_ID=?,DP_CREATOR_DATE=to_date(?, 'YYYY-MM-DD') WHERE DP_CD_DETAIL_ID=?";
                     logger.info(sql);
                     // The transfer row gets only the new detail id, so NEW_DP_BALANCE_ID is left
                     // unchanged and the detail stays without a balance; effectDate must match the
                     // YYYY-MM-DD mask.
                     DBHelper.executeUpdate(ds,
                             sql,
                             new String[]{detailId,userId,effectDate,cdId});
                    
                } else {
                    // The handler receives the new detail id and returns the balance id that the
                    // two updates below write.
                    balanceId = dpDetailHandler.handle(detailId);
                  //把明细设置成已生效，并产生一条余额，明细与余额一一对应
                    String sql =  " UPDATE DP_DETAIL SET IS_EFFECT='1',DP_BALANCE_ID=?,A_STATUS_CODE='5',EFFECT_ID=?,EFFECT_DATE=to_date(?, 'YYYY-MM-DD') WHERE DP_DETAIL_ID=?";
                    logger.info(sql);
                    DBHelper.executeUpdate(ds,
                                                 sql,
                                                 new String[]{balanceId,userId,effectDate,detailId});
                    // 修改过户明细的状态、计划ID
                    sql =  "UPDATE DP_CD_DETAIL SET NEW_DP_DETAIL_ID=?,NEW_DP_BALANCE_ID=?,IS_CREATE_DP='1',DP_CREATOR_ID=?,DP_CREATOR_DATE=to_date(?, 'YYYY-MM-DD') WHERE DP_CD_DETAIL_ID=?";
                    logger.info(sql);
                    DBHelper.executeUpdate(ds,
                            sql, new String[]{detailId,balanceId,userId,effectDate,cdId});

                }
            } catch (SQLException e) {
                logger.error(e);
                throw new BusinessException(e.getMessage());
            } catch (Exception e) {
                logger.error(e);
                throw new BusinessException(e.getMessage());
            }
            // balanceId stays null in the deferred branch, so those transfers report null here.
            info.append("计划余额表ID为：").append(balanceId).append("\n");
            // info is cumulative, so each log line repeats the text of all earlier transfers.
            logger.info(info.toString());
        }
        if (logger.isDebugEnabled()) {
            logger.debug("carryForward(String) - end");
        }
		return info.toString();
	}
}
