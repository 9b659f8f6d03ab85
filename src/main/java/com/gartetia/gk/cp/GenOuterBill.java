/*
 * Creates one accounting bill row in MOM_BILL from a positional string array, starts and submits
 * its approval workflow, and separately flags source rows in CP_VOUCHER or CP_PLAN_CO_BILL as
 * reconciled. insertMomBill drives the flow. It copies the array into instance fields, then calls
 * getBillNo, getProcessInstId and getAccountId, which read those fields. It then runs the insert
 * and calls wfNewCommit to submit the draft with the org and position codes. The helpers share
 * data only through these fields, so they must run in that order, and each insertMomBill call
 * overwrites the state left by the previous one.
 */
package com.gartetia.gk.cp;

import com.gartetia.gk.pub.WFPub;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.access.WorkflowService;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.AutoNum;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.util.XMLTools;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * <p>Description: 自动生成联行记账单(内外部联行对账自动生成)</p>
 */
public class GenOuterBill
{
    public static final Logger log = Logger.getLogger (GenOuterBill.class);

    /**
     * Taken from DAOFactory at the start of insertMomBill and updateTable; getAccountId is handed
     * this value as an argument rather than reading the field.
     */
    private DataSource ds;
    /**
     * First element of billInfo. "ZC" in any case selects the first insert layout and any other
     * value the second. It also forms the "MOM_BILL_" + billType sort used for numbering and for
     * the workflow.
     */
    private String billType = null;
    /**
     * Passed to the workflow service both when the draft is created and when it is committed.
     */
    private String masterTabId = "MOM_BILL";
    private String userId = null;
    private String billNo = null;
    private String vsinstId = null;
    /**
     * Row count from DBHelper for the last insert; insertMomBill returns it.
     */
    private int viresult = 0;

    //记账单有关变量
    private Integer nd;
    /**
     * Parsed from billInfo; feeds the bill-number generator and the PERIOD column.
     */
    private Integer period;
    /**
     * Fixed at 1 and only handed to the bill-number generator; the insert writes its own literal 1
     * into BZ_JS.
     */
    private Integer bzjs = new Integer(1);
    private String payAccCode = null;                               //转出账户账号（付款方账号）
    private String payAccName = null;                               //转出账户名称（付款方名称）
    private String payBankNo = null;                                //转出开户行号（付款方开户行号）
    private String checkNO = null;                                  //支票号
    private String coCode = null;                                   //对方企业编码
    private String receAccCode = null;                              //收款方账号
    private String receAccName = null;                              //收款方名称
    private String receBankNo = null;                               //收款方开户行号
    private String balModeCode = null;                              //结算方式
    private String vouId = null;                                    //收款凭证ID
    private String coAccNo = null;                                  //对方银行账号
    private String agentBankCode = null;                            //托管银行行号
    private String coAccName = null;                                //对方银行账户名称
    private String billId = null;                                   //付款结算单ID
    private String sTransDate = null;                               //交易日期

    private String sOrgCode = null;                                       //记账单的组织
    private String sPoCode = null;                                       //记账单的岗位

    /**
     * 获取统一生成的单号
     * @return
     */
    private String getBillNo ()
    {
        // billType and period must already hold the current bill's values, so this runs only after
        // insertMomBill has assigned them. For billType "ZC" the sort is "MOM_BILL_ZC", and
        // AutoNum receives it together with the BZ_JS, PERIOD and BILL_TYPE fields.
        String sort = "MOM_BILL_" + billType;
        TableData billData = new TableData (sort);
        billData.setField ("BZ_JS", this.bzjs);
        billData.setField ("PERIOD", this.period);
        billData.setField ("BILL_TYPE", this.billType);
        String billNo = new AutoNum ().getNum (sort, billData);
        return billNo;
    }

    /**
     * 获取流程实例
     *
     * @return
     * @throws BusinessException
     */
    private String getProcessInstId() throws BusinessException
    {
        String sort = "MOM_BILL_" + billType;
        String billCode = billNo;

        // Creates a workflow draft keyed by the bill number just generated and the user from
        // billInfo, so billNo must be set first. The returned instance id is written to
        // PROCESS_INST_ID and later used by wfNewCommit.
        return ((WorkflowService) ApplusContext.getBean ("workflowService")).createDraft (sort, billCode, masterTabId, userId);
    }

    /**
     * 执行工作流审批
     *
     * @throws BusinessException
     */
    private void wfNewCommit() throws BusinessException
    {
        WFPub wf = new WFPub();
        String tableName = "MOM_BILL_" + billType;

        // The org and position codes reach the workflow as an XML entity turned into a TableData.
        // Values are appended as they are, so a null field becomes the text "null", and a double
        // quote, < or & in a code would not parse as XML.
        StringBuffer orgPosXml = new StringBuffer();
        TableData tbData = new TableData();
        orgPosXml.append("<entity>");
        orgPosXml.append("<field name=\"ORG_CODE\" value=\"").append(sOrgCode).append("\"/>");
        orgPosXml.append("<field name=\"POSITION_ID\" value=\"").append(sPoCode).append("\"/>");
        orgPosXml.append("</entity>");
        Document billMDoc = XMLTools.stringToDocument(orgPosXml.toString());
        TableData billMData = new TableData(billMDoc.getDocumentElement());
        // Submits the draft created in getProcessInstId; insertMomBill calls this only after the
        // MOM_BILL insert.
        wf.wfNewCommit (vsinstId, tableName, masterTabId, billMData);
    }

    /**
     * 生成记账单方法
     * @param billInfo
     * @return
     * @throws BusinessException
     */
    public int insertMomBill (String[] billInfo) throws BusinessException
    {
        // Refreshed on every call; getAccountId below is given this same data source.
        ds = DAOFactory.getDataSource ();

        StringBuffer sql = new StringBuffer ();
        Object[] params = null;
        sql.append ("insert into MOM_BILL")
                .append ("(ACCOUNT_ID,")    //账户ID
                .append ("JS_AMT,")         //结算金额
                .append ("ATTACHE_NUM,")    //单据附件个数
                .append ("BF_ACCOUNT,")     //付方账号
                .append ("BF_BANK,")        //付方开户行号
                .append ("BF_NAME,")        //付方户名
                .append ("BILL_NO,")        //记账单编号
                .append ("BILL_TYPE,")      //记账单类型
                .append ("CHECK_NO,")       //支票号
                .append ("CO_CODE,")        //企业编码
                .append ("DF_ACCOUNT,")     //借方账号
                .append ("DF_BANK,")        //借方行号
                .append ("DF_NAME,")        //借方户名
                .append ("FISCAL,")         //年度
                .append ("INPUTOR,")        //录入人
                .append ("INPUT_DATE,")     //录入日期
                .append ("JSFS_CODE,")      //结算方式
                .append ("PERIOD,")         //月份
                .append ("PROCESS_INST_ID,")    //流程实例
                .append ("SOURCE_NO,")      //单据编号
                .append ("SOURCE_SYS,")     //交易对方来源系统
                .append ("TRANS_TYPE,")      //交易类型
                .append ("BZ_JS,")      //本位币折算金额
                .append ("TRANS_DATE)")
                .append (" values");

        //判断单据类型
        billType = billInfo[0];
        // Parsed before any database work, so a non-numeric amount throws NumberFormatException
        // before a bill number or workflow draft is created; nd and period are likewise parsed
        // before getBillNo.
        Double jsAmt = new Double (billInfo[1]);
        sOrgCode = billInfo[billInfo.length -1];   //组织机构（记账单录入组织）

        // The "ZC" layout reads indices 2 to 17 and the other layout reads indices 2 to 12, so
        // billInfo must hold at least 18 or 13 elements respectively.
        if (billInfo[0].equalsIgnoreCase ("ZC")) {
            payAccCode = billInfo[2];
            payBankNo = billInfo[3];
            payAccName = billInfo[4];
            checkNO = billInfo[5];
            coCode = billInfo[6];
            receAccCode = billInfo[7];
            receBankNo = billInfo[8];
            receAccName = billInfo[9];
            nd = new Integer(billInfo[10]);
            userId = billInfo[11];
            balModeCode = billInfo[12];
            period = new Integer (billInfo[13]);
            vouId = billInfo[14];
            sTransDate = billInfo[15];

            sOrgCode = billInfo[16];
            sPoCode = billInfo[17];

            // Order matters: getBillNo needs billType and period, getProcessInstId needs billNo
            // and userId, and getAccountId needs nd, all assigned just above.
            billNo = getBillNo ();
            vsinstId = getProcessInstId ();
            String accountId = getAccountId (coCode, ds); //账户ID

            // There are nineteen placeholders, matching the params array below in order. Payer
            // fields fill the BF_ columns and receiver fields fill DF_. vouId becomes SOURCE_NO,
            // SOURCE_SYS is 'CP' and TRANS_TYPE is '-'. INPUT_DATE is today with the time cut off,
            // and sTransDate must be a yyyy-mm-dd string for to_date.
            sql.append("(?,")
                    .append("?,")
                    .append(0).append(",")     //附件数量
                    .append("?,")
                    .append("?,")
                    .append("?,")
                    .append("?,")
                    .append("?,") //ZC
                    .append("?,")
                    .append("?,")
                    .append("?,")
                    .append("?,")
                    .append("?,")
                    .append("?,")
                    .append("?,")
                    .append("to_date(to_char(sysdate,'yyyy-mm-dd'),'yyyy-mm-dd'),")
                    .append("?,")
                    .append("?,")
                    .append("?,")
                    .append ("?,'CP',")
                    //TRANS_TYPE
                    .append ("'-',")
                    //BZ_JS
                    .append ("1")
                    //TRANS_DATE
                    .append (",to_date(")
                    .append ("?")
                    .append (",'yyyy-mm-dd')")
                    .append (")");
            // Any change to the column list or placeholders must keep this array aligned position
            // by position.
            params = new Object[] {accountId, jsAmt, payAccCode, payBankNo, payAccName, billNo, billType,
                    checkNO, coCode, receAccCode, receBankNo, receAccName, nd, userId, balModeCode, period,
                    vsinstId, vouId, sTransDate};

        } else {
            // In this layout the counterparty account, agent bank and account name fill the BF_
            // slots.
            coAccNo = billInfo[2];
            agentBankCode = billInfo[3];
            coAccName = billInfo[4];
            coCode = billInfo[5];
            nd = new Integer(billInfo[6]);
            userId = billInfo[7];
            period = new Integer (billInfo[8]);
            billId = billInfo[9];
            sTransDate = billInfo[10];

            sOrgCode = billInfo[11];
            sPoCode = billInfo[12];

            billNo = getBillNo ();
            vsinstId = getProcessInstId ();
            String accountId = getAccountId (coCode, ds); //账户ID

            // There are fourteen placeholders, matching the params array below. CHECK_NO is 0, and
            // the DF_ columns and JSFS_CODE are null. billId becomes SOURCE_NO, SOURCE_SYS is 'BB'
            // and TRANS_TYPE is '+'.
            sql.append("(?,")
                    .append("?,")
                    .append(0).append(",")     //附件数量
                    .append("?,")
                    .append("?,")
                    .append("?,")
                    .append("?,")
                    .append("?,")  //BILL_TYPE
                    .append(0).append(",")  //checkNO
                    .append("?,")
                    //DF_ACCOUNT,DF_BANK,DF_NAME
                    .append("null").append(",").append("null").append(",").append("null").append(",")
                    .append("?,")
                    .append("?,")
                    .append("to_date(to_char(sysdate,'yyyy-mm-dd'),'yyyy-mm-dd'),")
                    //当结算方式为空的时候则为“null”
                    .append("null"). append(",")
                    .append("?,")
                    .append("?,")

                    .append ("?,'BB',")
                    //TRANS_TYPE
                    .append ("'+',")
                    //BZ_JS
                    .append ("1,")
                    //TRANS_DATE
                    .append ("to_date(")
                    .append ("?")
                    .append (",'yyyy-mm-dd')")
                    .append (")");
            params = new Object[] {accountId, jsAmt, coAccNo, agentBankCode, coAccName, billNo, billType,
                    coCode, nd, userId, period, vsinstId, billId, sTransDate};
        }

        // Each call inserts one row, and wfNewCommit runs only after this insert has been issued.
        viresult = DBHelper.executeUpdate (ds, sql.toString (), params);
        wfNewCommit ();
        return viresult;
    }

    /**
     * Marks the given rows as reconciled by setting IS_OUTER_BAL to 'Y'. iDs is a comma-separated
     * list whose items may be wrapped in single quotes; each item is trimmed, unquoted and bound
     * as its own parameter. So "'A', 'B'" yields params A and B with "in (?,?)". An empty string
     * still produces one empty parameter, because split returns a single element.
     */
    public String updateTable (String tabName, String iDs) throws BusinessException
    {
        ds = DAOFactory.getDataSource ();

        StringBuffer sql = new StringBuffer ();

        String[] idArr = iDs.split (",");
        Object[] params = new Object[idArr.length];
        StringBuffer marks = new StringBuffer ();
        for (int i = 0; i < idArr.length; i++) {
            String id = idArr[i].trim ();
            if (id.length () >= 2 && id.startsWith ("'") && id.endsWith ("'")) {
                id = id.substring (1, id.length () - 1);
            }
            params[i] = id;
            if (i > 0) {
                marks.append (",");
            }
            marks.append ("?");
        }

        // Only the exact, case-sensitive name CP_VOUCHER selects that table; any other tabName
        // updates CP_PLAN_CO_BILL.
        if (tabName.equals ("CP_VOUCHER")) {
            sql.append ("update CP_VOUCHER set IS_OUTER_BAL='Y'").append (" where CP_VOUCHER_ID in (").append (marks).append (")");
        } else {
            sql.append ("update CP_PLAN_CO_BILL set IS_OUTER_BAL='Y'").append (" where PLAN_CO_BILL_ID in (").append (marks).append (")");
        }

        DBHelper.executeUpdate (ds, sql.toString (), params);
        // The result does not depend on how many rows matched; zero matches still return
        // "success".
        return "success";
    }
    /**
     * 通过对方企业编码查找账户ID
     * @param coCode
     * @param ds
     * @return
     * @throws BusinessException
     */
    public String getAccountId(String coCode, DataSource ds) throws BusinessException
    {
        // Looks up the company's default account for the year held in the nd field, so nd must be
        // set before this is called. The is_default flag matches 'y' or 'Y', and a null nd is sent
        // as the text "null" by String.valueOf.
        String billAccountId = null;
        StringBuffer sql = new StringBuffer();
        Object[] params = null;
        sql.append("select account_id from MA_CO_ACC where co_code= ? and ")
                .append("upper(is_default)='Y' and nd= ? ");
        billAccountId = (String) DBHelper.queryOneValue(ds, sql.toString(), new String[]{coCode, String.valueOf(nd)});
        return billAccountId;
    }
}
