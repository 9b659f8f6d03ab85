/*
 * Exports selected direct-payment clearing bills as comma-separated text and records each export.
 * execute reads the target code, rule id and simple code from system options and loads the rule's
 * value mapping into compareInformation. It then loops over the bills: for each it inserts a
 * MA_CP_EXP_RECORD row, reads back the file name the database built, renders the bill through
 * makeFileText and getDCLIText, and marks the bill as exported. getOutValue reads
 * compareInformation, so the mapping must be loaded before any text is rendered. Per-request
 * values reach the other methods only through instance fields set in execute.
 */
package com.gartetia.gk.baexport.bainterface;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.BeanPool;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.NumTool;
import com.gartetia.gp.pub.SessionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ExportDCLIBaData extends ServletAction {

    private static final Logger logger = Logger.getLogger(ExportDCLIBaData.class);

    /**
     * Line separator of the generated bill text; the surrounding result markup uses "\r\n"
     * instead.
     */
    private String lineSign = "\n";
    private String[][] compareInformation;
    private String gkCode = "";
    private String gkSimplyCode = "";
    private String ioRuleId = "";
    /**
     * Zero-pad width of the export group number; execute sets it to 2, so groups read "01", "02"
     * and so on.
     */
    private int flowDigit = 0;
    /**
     * Detail rows are sorted by these columns, which are also the first three columns of each
     * detail line.
     */
    private String orderBy = " order by CO_CODE, B_ACC_CODE, OUTLAY_CODE";

    public String execute(HttpServletRequest request, HttpServletResponse response) throws BusinessException {

        BeanPool pool = (BeanPool) ApplusContext.getBean("beanPool");
        gkCode = pool.getOption("OPT_CP_PBI_T_CODE").getOptVal();
        ioRuleId = pool.getOption("OPT_CP_PBI_OUTRULE").getOptVal();
        // Without a rule no value mapping can be loaded, so the export stops here with a
        // BusinessException.
        if (ioRuleId.equals("")) {
            throw new BusinessException("\u6ca1\u6709\u5f97\u5230\u5bfc\u51fa\u89c4\u5219\uff0c\u8bf7\u5148\u5728\u7cfb\u7edf\u9009\u9879\u4e2d\u8fdb\u884c\u8bbe\u7f6e\u3002", null);
        }
        gkSimplyCode = pool.getOption("OPT_CP_PBI_GK_SIMP_CODE").getOptVal();
        flowDigit = 2;

        String billIds = (String) request.getAttribute("billIds");
        String transDate = SessionUtils.getAttribute(request, "svTransDate");
        String userId = SessionUtils.getAttribute(request, "svUserID");
        String nd = SessionUtils.getAttribute(request, "svNd");

        StringBuffer sbResult = new StringBuffer("<root>\r\n");
        String exportFileName = "";
        compareInformation = getCompareInformation(ioRuleId);

        String POJO_BILL_FIELD = "PAY_CLEAR_BILL_ID";
        String POJO_BILL = "CP_PAY_CLEAR_BILL";
        String REMARK = "\u76f4\u63a5\u652f\u4ed8\u6c47\u603b\u6e05\u7b97\u989d\u5ea6\u901a\u77e5\u5355";
        // Not a complete literal: the leading quote closes the literal opened before it in the
        // file-name expression, and the trailing one opens the next. The database therefore
        // inserts decode(CP_ADJUST_CODE) of the bill row, giving 25 for code 100, 26 for 200 and
        // xx otherwise.
        String billNo = "' || decode(CP_ADJUST_CODE, '100', '25', '200', '26', 'xx') || '";
        String POJO_EXPTYPE = "01";

        // Column list shared by the insert and the read-back select; the insert's value list must
        // keep the same order and count of 30 columns.
        StringBuffer sbField = new StringBuffer();
        sbField.append("EXP_RECORD_ID, IO_RULE_ID, ND, EXP_TYPE, BILL_ID")
                .append(", RAL_BILL1_ID, RAL_BILL2_ID, RAL_BILL3_ID, OP_TRADING_CODE, EXD1_OP_TRADING_CODE, EXD2_OP_TRADING_CODE")
                .append(", EXD3_OP_TRADING_CODE, EXP_DATE, EXP_GROUP_ID, EXP_OPERATOR_ID, EXP_MONEY, EXD1_EXP_MONEY")
                .append(", EXD2_EXP_MONEY, EXD3_EXP_MONEY, REMARK, EXP_FILE, EXP_FIELDKEY_NAME1, EXP_FIELDKEY_VALUE1")
                .append(", EXP_FIELDKEY_NAME2, EXP_FIELDKEY_VALUE2, EXP_FIELDKEY_NAME3, EXP_FIELDKEY_VALUE3")
                .append(", EXP_FIELDKEY_VALUE4, EXP_FIELDKEY_NAME4, IS_VALID");

        NumTool numTool = new NumTool();
        TableData td = new TableData();
        // sub-query giving the next EXP_GROUP_ID of the transaction date
        StringBuffer sbExpGroupId = new StringBuffer();
        // Takes the highest numeric EXP_GROUP_ID among type-01 records dated on the transaction
        // date, adds one and left-pads it with zeros. nvl makes the first group of a day "01", and
        // a maximum of 7 gives "08". The inserted row stores transDate as EXP_DATE, which is the
        // date this sub-query filters on.
        sbExpGroupId.append("(select lpad(nvl((select max(to_number(EXP_GROUP_ID)) from MA_CP_EXP_RECORD")
                .append(" where EXP_TYPE='").append(POJO_EXPTYPE)
                .append("' and to_date(to_char(EXP_DATE,'yyyy-mm-dd'),'yyyy-mm-dd') = to_date('").append(transDate)
                .append("','yyyy-mm-dd')), 0) + 1, ").append(flowDigit).append(", '0') from dual)");

        // Ids arrive as one comma-separated string; single quotes around each id are stripped
        // before use.
        String[] billIdList = billIds.split(",");
        for (String tmp : billIdList) {
            String billId = tmp.replaceAll("'", "");

            // expression building the EXP_FILE name
            StringBuffer sbExpFile = new StringBuffer();
            // File name is the system date as yyyymmdd, the group number, gkSimplyCode, the
            // adjust-code number from billNo and a final 0. For group 03 and adjust code 200 that
            // is the date followed by "03", the simple code, "26" and "0".
            sbExpFile.append("(to_char(Sysdate,'yyyymmdd') || ").append(sbExpGroupId).append(" || '").append(gkSimplyCode).append("' || '").append(billNo).append("' || '0')");

            // Key of the new export record; it is also written back to the bill so the bill points
            // at its latest export.
            String exportId = numTool.getNo("MA_CP_EXP_RECORD", "EXP_RECORD_ID", td);
            StringBuffer sbSql = new StringBuffer();

            // Insert-select takes BILL_ID from the matching CP_PAY_CLEAR_BILL row, so the database
            // evaluates the adjust code and group number for that row. The fixed values are
            // trading code 01, zero amounts and IS_VALID 1.
            sbSql.append("insert into MA_CP_EXP_RECORD (").append(sbField).append(")")
                    .append("select '").append(exportId).append("'")
                    .append(",'").append(ioRuleId).append("',").append(nd).append(",'").append(POJO_EXPTYPE).append("'")
                    .append(",").append(POJO_BILL_FIELD)
                    .append(",null,null,null,'01','0',null,null")
                    .append(",to_date('").append(transDate).append("','yyyy-mm-dd')").append(",").append(sbExpGroupId).append(",'").append(userId).append("',0,0,0,0,'").append(REMARK).append("'")
                    .append(",").append(sbExpFile)
                    .append(",null,null,null,null,null,null,null,null,'1'")
                    .append(" from ").append(POJO_BILL).append(" where ").append(POJO_BILL_FIELD).append("='").append(billId).append("'");

            Tool.executeSQL(sbSql.toString());
            sbSql.setLength(0);

            sbSql.append("select ").append(sbField).append(" from MA_CP_EXP_RECORD")
                    .append(" where EXP_RECORD_ID='").append(exportId).append("'");

            // The file name is computed inside the database, so the row is read back to learn it.
            Hashtable ht = Tool.getSingleResult(sbSql.toString());
            exportFileName = Tool.getFieldStringValue(ht, "EXP_FILE");

            // Renders the bill header and detail lines using the compareInformation loaded before
            // the loop.
            String exportFileText = makeFileText(billId);

            sbSql.setLength(0);
            // Raises the bill's export count, counting a null as 0, and links the bill to the new
            // record.
            sbSql.append("update ").append(POJO_BILL)
                    .append(" set EXP_TIMES=nvl(EXP_TIMES, 0)+1, EXP_RECORD_ID='").append(exportId).append("' WHERE ")
                    .append(POJO_BILL_FIELD).append("='").append(billId).append("'");
            Tool.executeSQL(sbSql.toString());

            // One file element per bill carries the record id, file name and text; the whole root
            // is handed on through resultstring via wrapResultStr.
            sbResult.append("< file EXP_RECORD_ID='").append(exportId).append("' FILE_NAME='").append(exportFileName).append("' >\r\n")
                    .append(exportFileText).append("< /file>\r\n");
        }
        sbResult.append("</root>");

        this.resultstring = wrapResultStr("true", sbResult.toString());

        return "success";

    }

    /**
     * Loads the bill row and its clearing list rows sorted by orderBy and hands both to
     * getDCLIText, so compareInformation must already be loaded.
     */
    public String makeFileText(String payClearBillId) throws BusinessException {

        StringBuffer sbResult = new StringBuffer();

        StringBuffer sbSql = new StringBuffer();
        sbSql.append("select * from CP_PAY_CLEAR_BILL ")
                .append(" where PAY_CLEAR_BILL_ID ").append("='").append(payClearBillId).append("'");
        Hashtable ht = Tool.getSingleResult(sbSql.toString());

        sbSql.setLength(0);
        sbSql.append("select * from CP_PAY_CLEAR_LIST ")
                .append(" where PAY_CLEAR_BILL_ID ").append("='").append(payClearBillId).append("' ")
                .append(orderBy);
        ArrayList list = Tool.getListResult(sbSql.toString());

        sbResult.append(getDCLIText(ht, list));
        return sbResult.toString();
    }

    /**
     * Loads the value mapping of an export rule.
     *
     * @param ioRuleId String IO_RULE_ID
     * @return rows of {IN_FIELDNAME, SOURCE_VALUE_CODE, OUT_VALUE_CODE}
     * @exception com.gartetia.gp.BusinessException
     */
    public String[][] getCompareInformation(String ioRuleId) throws BusinessException {
        StringBuffer sbSql = new StringBuffer();
        sbSql.append("select A.ND, A.IN_FIELDNAME, A.TNS_RELATION_ID, B.SOURCE_VALUE_CODE, B.SOURCE_VALUE_NAME")
                .append(", B.OUT_VALUE_CODE, B.OUT_VALUE_NAME")
                .append(" from MA_CP_IO_RULE_DETAIL A, MA_CP_GLVOU_TNS_R_DETAIL B")
                .append(" where A.ND=B.ND and A.TNS_RELATION_ID=B.TNS_RELATION_ID and IO_RULE_ID=?");

        List list = new ArrayList();
        String strTemp[][] = null;
        try {
            // The rule id is bound as a parameter; each result row is an Object[] in select-list
            // order, which is why the copy below reads indexes 1, 3 and 5.
            list = DBHelper.queryToList(sbSql.toString(), new String[]{ioRuleId});
            strTemp = new String[list.size()][3];
            // An empty mapping is an error rather than an empty table; this BusinessException is
            // not caught by the SQLException handler below.
            if (list.size() < 1) {
                throw new BusinessException("\u6ca1\u6709\u627e\u5230\u4efb\u4f55\u5bf9\u7167\u4fe1\u606f\uff0c\u8bf7\u5148\u5728\u5bfc\u51fa\u89c4\u5219\u4e2d\u8fdb\u884c\u8bbe\u7f6e\u3002", null);
            }

            Iterator it = list.iterator();
            int i = 0;
            while (it.hasNext()) {
                Object[] data = (Object[]) it.next();
                strTemp[i][0] = (String) data[1];  //IN_FIELDNAME
                strTemp[i][1] = (String) data[3];  //SOURCE_VALUE_CODE
                strTemp[i][2] = (String) data[5];  //OUT_VALUE_CODE
                i++;
            }

        } catch (SQLException e) {
            // Database errors are printed, logged at debug level and replaced by a
            // BusinessException that does not carry the SQL cause.
            e.printStackTrace();
            logger.debug(e.getMessage());
            throw new BusinessException("\u83b7\u53d6\u5bf9\u7167\u4fe1\u606f\u5f02\u5e38!", null);
        }
        return strTemp;
    }

    /**
     * Maps a source value of the given field to its output value.
     */
    public String getOutValue(String inFieldname, String sourceValueCode) throws BusinessException {
        String sTemp = "";
        // Empty input returns empty at once, without consulting compareInformation.
        if (sourceValueCode.equals("")) {
            return "";
        }
        // Linear scan; the first row matching both field name and source code wins, so later
        // duplicates are ignored.
        int cnt = compareInformation.length;
        for (int i = 0; i < cnt; i++) {
            if (compareInformation[i][0].equals(inFieldname) && compareInformation[i][1].equals(sourceValueCode)) {
                sTemp = compareInformation[i][2];
                break;
            }
        }

        // An empty output code also falls back to the source. For example, CO_CODE 001 with no row
        // gives 001, and with a row mapping it to A01 gives A01.
        if (sTemp.equals("")) {
            sTemp = sourceValueCode;  // no mapping found, keep the source value
        }
        return sTemp;
    }

    /**
     * Builds one header line from the bill, then one line per detail row with mapped CO_CODE,
     * B_ACC_CODE, OUTLAY_CODE and FUND_CODE plus MONEY; only code fields go through getOutValue.
     */
    public String getDCLIText(Hashtable ht, ArrayList list) throws BusinessException {
        StringBuffer sbResult = new StringBuffer();
        // The header has 15 comma-separated fields: 1 gkCode, 3 PAY_ACC_NO, 6 RECE_ACC_NO, 10
        // mapped FUND_CODE, 11 SUM_MONEY and 12 a fixed 0.00. Field 14 is BILL_NO and 15 is
        // PROC_DATE with dashes removed, so yyyy-mm-dd becomes yyyymmdd; the rest are empty.
        sbResult.append("").append(gkCode).append(",").append(",")
                .append(Tool.getFieldStringValue(ht, "PAY_ACC_NO")).append(",").append(",").append(",")
                .append(Tool.getFieldStringValue(ht, "RECE_ACC_NO")).append(",").append(",").append(",")
                .append(",").append(getOutValue("FUND_CODE", Tool.getFieldStringValue(ht, "FUND_CODE"))).append(",")
                .append(Tool.getDoubleFieldStringValue(ht, "SUM_MONEY")).append(",0.00,,")
                .append(Tool.getFieldStringValue(ht, "BILL_NO")).append(",")
                .append(Tool.getDateFieldStringValue(ht, "PROC_DATE").replaceAll("-", "")).append(lineSign);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Hashtable htDetail = (Hashtable) list.get(i);
            sbResult.append(getOutValue("CO_CODE", Tool.getFieldStringValue(htDetail, "CO_CODE"))).append(",")
                    .append(getOutValue("B_ACC_CODE", Tool.getFieldStringValue(htDetail, "B_ACC_CODE"))).append(",")
                    .append(getOutValue("OUTLAY_CODE", Tool.getFieldStringValue(htDetail, "OUTLAY_CODE"))).append(",")
                    .append(getOutValue("FUND_CODE", Tool.getFieldStringValue(htDetail, "FUND_CODE"))).append(",")
                    .append(Tool.getDoubleFieldStringValue(htDetail, "MONEY"))
                    .append(lineSign);
        }

        return sbResult.toString();
    }
}
