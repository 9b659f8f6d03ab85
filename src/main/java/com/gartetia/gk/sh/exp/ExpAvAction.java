/*
 * Exports vouchers that match one fixed filter into text files, one file per group of paying bank,
 * first character of the fund code and unit-code prefix. autoExecute finds the groups. For each
 * group it builds a file name and content, writes the file under a configured server path, then
 * passes the name, content and group to a transaction bean. Each file holds a header line with the
 * absolute-amount total and row count, then one separator-delimited line per voucher whose layout
 * depends on a per-voucher right type. The data source and amount helper come only from the
 * one-argument constructor.
 */
package com.gartetia.gk.sh.exp;

import com.gartetia.gk.sh.SHPub;
import com.gartetia.gk.sh.business.BusProcessTransBean;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.BeanPool;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.SessionUtils;
import com.gartetia.gp.util.StringTools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class ExpAvAction extends ServletAction {

    /**
     * Used by every query in this class.
     */
    private DataSource ds = null;

    /**
     * Set at the start of autoExecute and written as the first field of every detail line, so
     * content must not be built before it is set.
     */
    private String gkCode = null;

    /**
     * Built over the same data source and used to format both the per-line amounts and the header
     * total.
     */
    private ExpAvPub expavp = null;

    public ExpAvAction() {
        super();
    }

    public ExpAvAction(DataSource ds) {
        super();
        this.ds = ds;
        this.expavp = new ExpAvPub(this.ds);
    }

    /**
     * The grouping query and the detail queries share one filter string, so every file covers
     * exactly the vouchers its group came from. When no vouchers match, no file is written and the
     * bean is never called.
     */
    public void autoExecute(TableData tdOption) throws BusinessException {
        gkCode = SHPub.getGKCode(tdOption);

        String sqlWhere = getQueryDataCondi();
        List distinctList = getDistinctBankNoAndFundCode(sqlWhere);

        int iDistinctCount = distinctList.size();
        for(int i = 0; i < iDistinctCount; i++) {
            String[] sTemp = (String[]) distinctList.get(i);
            processForEachBankNo(sTemp, sqlWhere, tdOption);
        }
    }

    /**
     * Copies the four session values into a new option table so the export runs with the caller's
     * user and dates. The reply is set to success only if autoExecute returns without throwing.
     */
    public String execute(HttpServletRequest request,
            HttpServletResponse response) throws BusinessException {

        TableData tdOption = new TableData();
        String sUserId = SessionUtils.getAttribute(request, "svUserID");
        String sUserName = SessionUtils.getAttribute(request, "svUserName");
        String sSysDate = SessionUtils.getAttribute(request, "svSysDate");
        String sNd = SessionUtils.getAttribute(request, "svNd");

        tdOption.setField("svUserID", sUserId);
        tdOption.setField("svUserName", sUserName);
        tdOption.setField("svSysDate", sSysDate);
        tdOption.setField("svNd", sNd);

        this.autoExecute(tdOption);
        resultstring = wrapResultStr("true", "SUCCESS");
        return "success";
    }

    private void processForEachBankNo(String[] sBankNoAndFundCode,
            String sqlWhere, TableData tdOption) {
        // Name and content are computed first, then the file is written, and only then does the
        // bean get the same content and filter. A failure while writing therefore prevents the
        // ExpAv call for this group.
        String sExpFileName = getExpFileName(sBankNoAndFundCode, tdOption);
        TableData tdExpFileContent = getExpFileContent(sBankNoAndFundCode,
                sqlWhere);
        writeFileToServer(sExpFileName, tdExpFileContent);

        BusProcessTransBean btbProcessTransBean = null;
        btbProcessTransBean = (BusProcessTransBean) ApplusContext
                .getTransactionBean(BusProcessTransBean.class);
        btbProcessTransBean.ExpAv(sBankNoAndFundCode, tdOption, sExpFileName,
                tdExpFileContent, ds, sqlWhere);
    }

    private void writeFileToServer(String sExpFileName, TableData tdFileContent) {
        BeanPool bp = (BeanPool) ApplusContext.getBean("beanPool");
        // The target directory comes from a configuration option, not from the request.
        String sServerPath = bp.getOption("OPT_SHBA_EXPFILE_PATH").getOptVal();
        SHPub.writeFile(sExpFileName, tdFileContent, sServerPath);
    }

    /**
     * Builds sq_<area>_<bank>_<fund prefix>_<system date without dashes>_<suffix>.txt. The suffix
     * comes from calculateExpTimeBank, keyed by "sq" plus the fund prefix, the same date value and
     * the bank. The area code is looked up with a null argument.
     */
    private String getExpFileName(String[] sBankNoAndFundCode,
            TableData tdOption) {
        String sNd = tdOption.getFieldValue("svSysDate");

        StringBuffer sbFileName = new StringBuffer();
        sbFileName.append("sq_");
        sbFileName.append(SHPub.getAreaCode(null));
        sbFileName.append("_");
        sbFileName.append(sBankNoAndFundCode[0]);
        sbFileName.append("_");
        sbFileName.append(sBankNoAndFundCode[1]);
        sbFileName.append("_");
        sbFileName.append(StringTools.replaceAll(sNd, "-", ""));
        sbFileName.append("_");
        sbFileName.append(SHPub.calculateExpTimeBank("sq"
                + sBankNoAndFundCode[1], sNd, sBankNoAndFundCode[0]));
        sbFileName.append(".txt");

        return sbFileName.toString();
    }

    /**
     * Returns a table with FILE_CONTENT (header plus detail lines) and VOU_NOS (the quoted
     * voucher-id list for the caller).
     */
    private TableData getExpFileContent(String[] sBankNoAndFundCode,
            String sqlWhere) {

        String sPayBankNo = sBankNoAndFundCode[0];
        String sFundCode = sBankNoAndFundCode[1];
        String sCoCode = sBankNoAndFundCode[2];

        StringBuffer sbTitle = new StringBuffer();
        StringBuffer sbFileContent = new StringBuffer();
        StringBuffer sbSql = new StringBuffer();
        sbSql.append("SELECT * FROM CP_VOUCHER ");
        sbSql.append("WHERE ");
        sbSql.append(sqlWhere);
        sbSql.append(" AND PAY_BANKNO = ?");
        sbSql.append(" AND FUND_CODE LIKE ?");
        // The fund argument is a one-character prefix matched with LIKE. The unit comparison
        // reuses the exact truncation from the grouping query, so each group's rows are found
        // again.
        sbSql.append(" AND substr(co_code, 1, (length(co_code) - 3)) = ?");
        sbSql.append(" ORDER BY VOU_NO");
        // The fund value is a group prefix, so "%" is appended to match every full code that starts
        // with it; the unit value is compared against the same truncation used for grouping.
        String[] objs = { sPayBankNo,
                new StringBuffer().append(sFundCode).append("%").toString(),
                sCoCode };
        Delta dtVoucher = DBHelper.queryToDelta(ds, sbSql.toString(), objs);
        BeanPool bp = (BeanPool) ApplusContext.getBean("beanPool");
        String sSeperator = bp.getOption("OPT_SHBA_EXP_SEPERATOR").getOptVal();
        BigDecimal bdSumAmount = new BigDecimal("0");
        String sVouNo = "";
        String vouRightType = "";
        for(Iterator iter = dtVoucher.iterator(); iter.hasNext();) {
            TableData tdVoucher = (TableData) iter.next();
            // The right type decides where the date and voucher number come from, and whether
            // payer or receiver details come first.
            vouRightType = getVouRightType(tdVoucher);

            String voucherId = tdVoucher.getFieldValue("CP_VOUCHER_ID");
            // Builds a quoted, comma-separated list; for example, ids 7 and 9 give '7','9'.
            if(sVouNo.length() > 0) {
                sVouNo = sVouNo + ",'" + voucherId + "'";
            }else {
                sVouNo = "'" + voucherId + "'";
            }

            // The CUR_MONEY amount is summed as an absolute value, so -100.50 and 200 give a total
            // of 300.50.
            String year = tdVoucher.getFieldValue("CUR_MONEY");
            bdSumAmount = bdSumAmount.add(new BigDecimal(year).abs());

            String fundCode = (String) tdVoucher.getField("FUND_CODE");
            String exp_date = "";
            // For type 1, the date is taken from the voucher whose VOU_NO equals this row's
            // ADJUST_VOU_NO, and that same number is written as the voucher number below.
            if(vouRightType.equalsIgnoreCase("1")) {
                String cdateSql = "select CDATE from cp_voucher where VOU_NO=?";
                String adjustVouNo = (String) tdVoucher.getField("ADJUST_VOU_NO");
                exp_date = DBHelper.queryOneValue(ds, cdateSql,
                        new String[] { adjustVouNo }).toString();
            }else {
                exp_date = (String) tdVoucher.getField("CDATE");
            }

            String coCode = (String) tdVoucher.getField("CO_CODE");
            // An empty table comes back when no bank-node row exists for this unit code.
            TableData tdBankNodeNoAndGBCODE = getBankNodeNo(coCode);

            sbFileContent.append(gkCode);
            sbFileContent.append(sSeperator);
            sbFileContent.append(StringTools.replaceAll(exp_date, "-", ""));
            sbFileContent.append(sSeperator);

            if(vouRightType.equalsIgnoreCase("1")) {
                sbFileContent.append((String) tdVoucher
                        .getField("ADJUST_VOU_NO"));
            }else {
                sbFileContent.append((String) tdVoucher.getField("VOU_NO"));
            }
            sbFileContent.append(sSeperator);


            sbFileContent.append((String) tdVoucher.getField("PAY_BANKNO"));
            sbFileContent.append(sSeperator);
            sbFileContent.append(tdBankNodeNoAndGBCODE
                    .getFieldValue("BANKNODE_NO"));
            sbFileContent.append(sSeperator);

            // Type 2 swaps the two account blocks: receiver name, node and account come before the
            // amount and payer details after it. Every other type writes the payer block first.
            if(vouRightType.equalsIgnoreCase("2")) {
                sbFileContent.append((String) tdVoucher.getField("RECE_ACCNAME"));
                sbFileContent.append(sSeperator);
                sbFileContent.append((String) tdVoucher
                        .getField("RECE_BANKNODENAME"));
                sbFileContent.append(sSeperator);
                sbFileContent.append((String) tdVoucher
                        .getField("RECE_BANKACCCODE"));
            }else {
                sbFileContent.append((String) tdVoucher.getField("PAY_ACCNAME"));
                sbFileContent.append(sSeperator);
                sbFileContent.append((String) tdVoucher
                        .getField("PAY_BANKNODENAME"));
                sbFileContent.append(sSeperator);
                sbFileContent.append((String) tdVoucher
                        .getField("PAY_BANKACCCODE"));
            }
            sbFileContent.append(sSeperator);

            // This is the same absolute value that was summed, so the header total matches the sum
            // of the detail amounts.
            sbFileContent.append(this.expavp.processDotNumber(new BigDecimal(
                    year).abs().toString()));
            sbFileContent.append(sSeperator);
            if(vouRightType.equalsIgnoreCase("2")) {
                sbFileContent.append((String) tdVoucher.getField("PAY_ACCNAME"));
                sbFileContent.append(sSeperator);
                sbFileContent.append((String) tdVoucher
                        .getField("PAY_BANKNODENAME"));
                sbFileContent.append(sSeperator);
                sbFileContent.append((String) tdVoucher
                        .getField("PAY_BANKACCCODE"));
            }else {
                sbFileContent.append((String) tdVoucher
                        .getField("RECE_ACCNAME"));
                sbFileContent.append(sSeperator);
                sbFileContent.append((String) tdVoucher
                        .getField("RECE_BANKNODENAME"));
                sbFileContent.append(sSeperator);
                sbFileContent.append((String) tdVoucher
                        .getField("RECE_BANKACCCODE"));
            }
            sbFileContent.append(sSeperator);
            sbFileContent.append(tdBankNodeNoAndGBCODE
                    .getFieldValue("GB_CODE"));
            sbFileContent.append(sSeperator);
            sbFileContent.append(SHPub.getExpFundCode(fundCode));
            sbFileContent.append(sSeperator);
            sbFileContent.append((String) tdVoucher.getField("B_ACC_CODE"));
            sbFileContent.append(sSeperator);
            sbFileContent.append((String) tdVoucher.getField("REMARK"));
            sbFileContent.append(sSeperator);
            sbFileContent.append((String) tdVoucher.getField("CHECK_NO"));
            sbFileContent.append(sSeperator);
            // The right type is itself a column, so the reader of the file can tell which block
            // order the line uses.
            sbFileContent.append(vouRightType);
            sbFileContent.append(sSeperator);
            // PROC_DATE, without dashes, is filled only for type 6. The separator is still written
            // for other types so every line has the same number of columns.
            if(vouRightType.equalsIgnoreCase("6")) {
                sbFileContent.append(StringTools.replaceAll((String) tdVoucher
                        .getField("PROC_DATE"), "-", ""));
            }
            sbFileContent.append(sSeperator);

            String ca_vou_id = (String) tdVoucher.getField("CA_VOUCHER_ID");
            // The CA voucher id is the last field and is left blank when null or empty. Each line
            // ends with CRLF.
            if(null != ca_vou_id && !ca_vou_id.equals("")) {
                sbFileContent.append(ca_vou_id);
            }

            sbFileContent.append("\r\n");
        }

        // header line: total amount and record count, followed by the detail lines
        sbTitle.append(this.expavp.processDotNumber(bdSumAmount.toString()));
        sbTitle.append(sSeperator);
        sbTitle.append(dtVoucher.size());
        sbTitle.append("\r\n");
        sbTitle.append(sbFileContent.toString());

        TableData tdReturnResult = new TableData();
        tdReturnResult.setField("VOU_NOS", sVouNo);
        tdReturnResult.setField("FILE_CONTENT", sbTitle.toString());
        return tdReturnResult;
    }

    private String getSumvouno(String cp_voucher_id) {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT VOU_NO FROM CP_VOUCHER WHERE IS_SUM_CP_VOUCHER = '1' ");
        sql.append("AND CP_VOUCHER_ID = ?");
        String[] objs = { cp_voucher_id };
        Object queryOneValue = DBHelper.queryOneValue(ds, sql.toString(), objs);
        return (String) queryOneValue;
    }

    /**
     * Returns the first V_EXP_DW_SH row with account type '04' for the given unit code, or an
     * empty table when none matches. The argument is a voucher's unit code.
     */
    private TableData getBankNodeNo(String gkCode) {
        TableData tdResultData = new TableData();
        StringBuffer sql = new StringBuffer();
        sql.append("select banknode_no,gb_code from V_EXP_DW_SH ");
        sql.append(" where acco_type='04' ");
        sql.append("and co_code=?");
        String[] objs = { gkCode };
        Delta delResult = DBHelper.queryToDelta(ds, sql.toString(), objs);
        if(delResult.size() > 0) {
            tdResultData = (TableData) delResult.get(0);
        }
        return tdResultData;
    }

    /**
     * The right type is "6" when the configured operation type matches the voucher. Otherwise, for
     * adjust code 202, it is "2" if the adjusted voucher's deal state is "3" or "4" and "1" for
     * any other state. All remaining vouchers get "0". For example, code 202 with deal state 4
     * gives "2", and with deal state 1 gives "1". The option check comes first, so it overrides
     * the adjust code.
     */
    private String getVouRightType(TableData vouMain) {
        String VouRightType = "";
        VouRightType = "0";
        String optSmallPrnt = "";
        BeanPool pool = (BeanPool) ApplusContext.getBean("beanPool");
        // The option is tested for null before getOptVal is called, so a missing option leaves the
        // match disabled instead of throwing.
        if(pool.getOption("OPT_CP_GRANT_OPERATION_TYPE") != null) {
            optSmallPrnt = pool.getOption("OPT_CP_GRANT_OPERATION_TYPE")
                    .getOptVal();
        }

        String operaction_type_code = (String) vouMain
                .getField("OPERATION_TYPE_CODE");
        String cp_adjust_code = (String) vouMain.getField("CP_ADJUST_CODE");
        if(optSmallPrnt != null
                && optSmallPrnt.equalsIgnoreCase(operaction_type_code)) {
            VouRightType = "6";
        }else {
            if(null != cp_adjust_code
                    && cp_adjust_code.equalsIgnoreCase("202")) {
                String adjustVoucherId = (String) vouMain
                        .getField("ADJUST_VOUCHER_ID");
                String dealState = getDealState(adjustVoucherId);
                if(dealState.equalsIgnoreCase("3")
                        || dealState.equalsIgnoreCase("4")) {
                    VouRightType = "2";
                }else {
                    VouRightType = "1";
                }
            }
        }
        return VouRightType;
    }

    /**
     * Returns an empty string when no row or value is found, which getVouRightType treats as
     * neither "3" nor "4".
     */
    private String getDealState(String voucherId) {
        String result = "";
        StringBuffer sbsql = new StringBuffer();
        sbsql.append("select deal_state from cp_voucher where cp_voucher_id=?");
        String[] objs = { voucherId };
        Object queryvalue = DBHelper.queryOneValue(ds, sbsql.toString(), objs);
        if(null != queryvalue) {
            result = (String) queryvalue;
        }
        return result;
    }

    /**
     * Returned without the WHERE keyword because both queries add it themselves. It selects rows
     * with status '3', not a sum voucher, type 1, IS_SHBA_EXPORT='N', valid, and payment type
     * '0202'.
     */
    private String getQueryDataCondi() {
        StringBuffer sbQueryDataCondiSql = new StringBuffer();

        sbQueryDataCondiSql
                .append("A_STATUS_CODE='3' AND IS_SUM_CP_VOUCHER='0' AND VOU_TYPE = 1 AND IS_SHBA_EXPORT='N' AND IS_VALID='1' and ");

        sbQueryDataCondiSql.append("PAYTYPE_CODE='0202'");


        return sbQueryDataCondiSql.toString();
    }

    /**
     * Groups by bank, the first fund-code character and the unit code minus its last three
     * characters. For example, co_code 123456789 with fund 301 gives ["bank", "3", "123456"].
     * Callers depend on the index order bank, fund prefix, unit prefix.
     */
    private List getDistinctBankNoAndFundCode(String sqlWhere) {

        List ret = new ArrayList();
        StringBuffer sbSql = new StringBuffer();
        sbSql.append("select PAY_BANKNO, substr(fund_code,1,1) FUND_CODE, substr(co_code, 1, (length(co_code) - 3)) CO_CODE from cp_voucher where ");
        sbSql.append(sqlWhere);
        sbSql.append(" group by PAY_BANKNO, substr(fund_code,1,1), substr(co_code, 1, (length(co_code) - 3)) ");
        Delta dt = DBHelper.queryToDelta(ds, sbSql.toString(), null);

        for(Iterator iter = dt.iterator(); iter.hasNext();) {
            TableData tdTemp = (TableData) iter.next();
            String sPayBankNo = (String) tdTemp.getField("PAY_BANKNO");
            String sFundCode = (String) tdTemp.getField("FUND_CODE");
            String sCoCode = (String) tdTemp.getField("CO_CODE");

            String[] sBankNoAndFundCode = new String[3];
            sBankNoAndFundCode[0] = sPayBankNo;
            sBankNoAndFundCode[1] = sFundCode;
            sBankNoAndFundCode[2] = sCoCode;
            ret.add(sBankNoAndFundCode);
        }

        return ret;
    }
}
