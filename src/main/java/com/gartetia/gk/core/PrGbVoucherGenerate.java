/*
 * Generates a chain of bill records (applications, vouchers, plan-adjustment details) from one
 * input record and inserts each into its table. execute stores the input and calls init, which
 * derives the year, months and target level, picks the ordered bill-type chain from VOUCHER_TYPE
 * and system options, and builds each type's allowed column list. voucherGenerate then walks the
 * chain: for each bill it resets the fixed values, draws numbers, assembles the row from upstream
 * data, input fields and fixed fields, checks level rules, inserts the row, and links application
 * and voucher IDs. Upstream data is the plan balance for the first bill and a snapshot of the
 * previous bill after that, carried in instance fields. After the last bill, handleBi adds the
 * amount to the matching plan balance column.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.dp.bl.DpBalanceHandler;
import com.gartetia.gk.pub.WFPub;
import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.Delta;
import com.gartetia.gp.Pub;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.meta.MetaManager;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.LangResource;
import com.gartetia.gp.pub.NumTool;
import com.gartetia.gp.pub.ServiceFacade;
import com.gartetia.pubInterface.VoucherGenerate;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Implements VoucherGenerate with one pipeline per call; working state lives in instance fields
 * that init fills and that each bill step overwrites in turn.
 */
public class PrGbVoucherGenerate implements VoucherGenerate {

    /**
     * Data source used by every query, update and number lookup; supplied once through the
     * constructor.
     */
    private DataSource ds = null;
    /**
     * Caller's input record; init and setFixField also write derived values (ND, months, DEC_TYPE,
     * ORG_MONEY, CUR_MONEY, DP_BALANCE_ID) into it, so later steps read original and derived
     * fields from the same place.
     */
    private TableData paraData = null;
    /**
     * Insert statement under construction; insertBillData replaces it for each bill, and geneSql
     * appends column names here while putting placeholders into a separate buffer.
     */
    private StringBuffer voucherSql = new StringBuffer();
    /**
     * Year used in config queries and numbering; init overwrites this initial value before any
     * query runs.
     */
    private String ND = "2006";
    /**
     * Maps a bill type code to a two-element array: index 0 is the component ID used for numbering
     * and drafts, index 1 is the target table name.
     */
    private Map billCompoTable = new HashMap();
    /**
     * Fixed and computed values for the current bill; setFixField rebuilds it per bill and
     * setBillNo then adds the generated IDs to it.
     */
    private TableData fixData = new TableData();
    /**
     * Bill type code to its comma-wrapped column list; genInsData copies a field into the bill
     * only when its name appears in this list.
     */
    private Map fieldsMap = new HashMap();
    /**
     * Ordered bill type codes to generate; the first entry inherits from the plan balance and the
     * last entry alone may enter the workflow.
     */
    private String[] toGene = null;
    /**
     * Each column list starts and ends with a comma so genInsData can search for ",NAME," and
     * never match part of a longer column name.
     */
    private StringBuffer fields_CP_VOUCHER = new StringBuffer();
    private StringBuffer fields_CP_APPLY = new StringBuffer();
    private StringBuffer fields_DP_DETAIL = new StringBuffer();
    private StringBuffer fields_AM_VOUCHER = new StringBuffer();
    private StringBuffer fields_AM_APPLY = new StringBuffer();
    /**
     * ID of the most recent application bill in the chain; a later voucher bill writes its own ID
     * back into that application row.
     */
    private String applyId = "";
    /**
     * Set to "PR" or "GB" from CREATE_TYPE; prefixed with "9" it becomes the bill type under which
     * defaults for type 009 are looked up.
     */
    private String sourceSystem = "";

    /**
     * Copy of the previous bill's fields, used as the source for inherited elements of the next
     * bill in the chain.
     */
    private TableData upperData = null;

    /**
     * Flow option: "0" or "2" turns the last bill into a workflow draft, and "2" also commits that
     * draft.
     */
    private String optBillFlowType = "";

    //日志记录器
    static Class cachedClass;
    /**
     * The Class object is resolved once through classForName and cached in cachedClass.
     */
    private static final Logger log = Logger.getLogger(cachedClass == null ? (cachedClass = classForName("com.gartetia.gk.core.PrGbVoucherGenerate")) : cachedClass);

    public PrGbVoucherGenerate(DataSource ds) {
        this.ds = ds;
    }

    /**
     * 调用凭证生成服务
     * @param paraData 输入参数
     * @return 返回消息字符串
     * @throws RuntimeException
     */
    public String execute(TableData paraData) throws RuntimeException {
        //分解传入参数
        this.paraData = paraData;

        //工作初始化
        this.init();

        // The message body is the ID of the last generated bill, wrapped by Pub.makeRetString
        // together with the success flag.
        StringBuffer msg = new StringBuffer();
        msg.append("");
        String msgstr = "";

        // The flag stays true on every return; failures leave through the RuntimeException raised
        // in voucherGenerate instead.
        Boolean bSuccess = true; //默认成功为true
        msg.delete(0, msg.length());
        msg.append(voucherGenerate());

        return Pub.makeRetString(bSuccess, msg.toString());
    }

    //工作初始化
    private void init() {
        //流程方式
        optBillFlowType = GeneralFunc.getOption("OPT_AM_IP_BILLFLOWTYPE","*");
        // A non-empty value in the input overrides the system-wide option.
        String tmp = paraData.getFieldValue("OPT_AM_IP_BILLFLOWTYPE");
        if (tmp != null && !tmp.equals("")) {
            optBillFlowType = tmp;
        }
        //来源系统
        String strCREATE_TYPE = paraData.getFieldValue("CREATE_TYPE");
        // Any other CREATE_TYPE leaves sourceSystem empty, so defaults for type 009 are then
        // looked up under bill type "9" alone.
        if(strCREATE_TYPE.equals("2")) {
            sourceSystem = "PR";
        } else if(strCREATE_TYPE.equals("3")) {
            sourceSystem = "GB";
        }
        //年度
        ND = this.getNd();
        // Stored back so bills whose column list contains ND receive the year through the
        // input-copy step.
        paraData.setField("ND", ND);
        //预算目标级次
        String finaLevel = (String)DBHelper.queryOneValue(ds, "select FINA_LEVEL from MA_COMPANY where CO_CODE=? and nd=?", new String[]{paraData.getFieldValue("CO_CODE"), ND});
 
        // A company with no level configured for the year falls back to "01".
        if (finaLevel == null || finaLevel.equals("")) {
            finaLevel = "01";
        }
        paraData.setField("BI_TARGET_CODE", finaLevel);

        //月份
        String mon = "";
        // Characters 5 and 6 of a YYYY-MM-DD value give the two-digit month; without a long enough
        // date the current month is used without a leading zero, e.g. 3 rather than "03".
        String rptDate = paraData.getFieldValue("PROC_DATE");
        if (!rptDate.equals("") && rptDate.length() > 7) {
            mon = rptDate.substring(5, 7);
        }
        else {
            mon = String.valueOf(new GregorianCalendar().get(Calendar.MONTH) + 1);
        }
        // All four month fields take the same value; only those present in a bill's column list
        // reach the insert.
        paraData.setField("PRE_MONTH", mon);
        paraData.setField("BEGIN_MONTH", mon);
        paraData.setField("END_MONTH", mon);
        paraData.setField("MONTH", mon);

        //需要生产的单据
        this.setToGene();

        //初始化凭证单据与HR资金布局中部件的对照关系
        this.initBillCompoTable();

        //初始化生成凭证需要的字段
        this.initFieldNames();
        // Must run after setToGene, because only the types already placed in toGene get an entry
        // in fieldsMap.
        this.initFieldsMap();
    }


    /**
     * 执行生成凭证(唯一入口)
     * @return 生成的凭证(流程)id
     * @throws RuntimeException
     */
    private String voucherGenerate() throws RuntimeException {
        // Holds the ID of the last bill inserted, which becomes the return value.
        String id = "";
        try {
            int toGeneCount = toGene.length;
            for (int i = 0; i < toGeneCount; i++) {
                String billType = toGene[i];

                //设置固定字段值
                this.setFixField(billType, i == toGene.length - 1);

                //生成单据
                id = this.insertBillData(billType, i == toGene.length - 1);

                //如果生成的是申请单据，记下其id
                if (billType.equals("008") ||
                    billType.equals("009") ||
                    billType.equals("015") ||
                    billType.equals("016")) {
                    // Records the application's ID so that a later voucher in the same chain can
                    // link to it; e.g. in chain {009, 011} the 009 ID is kept and the 011 ID is
                    // then written into that am_apply row.
                    applyId = id;
                }
                //如果生成的是凭证单据
                if (billType.equals("011")) {
                    // Relies on an application earlier in the chain; 011 only appears in chains
                    // {009, 011} and {004, 008, 011}, both of which set applyId first.
                    DBHelper.executeUpdate(ds,"update am_apply set am_voucher_id=? where am_apply_id=?", new String[]{id,applyId});
                }
                if (billType.equals("018") ||
                    billType.equals("020")) {
                    // In chain {016, 018} applyId comes from 016, and in {006, 015, 020} it comes
                    // from 015.
                    DBHelper.executeUpdate(ds,"update cp_apply set cp_voucher_id=? where cp_apply_id=?", new String[]{id,applyId});
                }
            }
            // Runs only once every bill in the chain has been inserted.
            this.handleBi();

        } catch (Exception e) {
            // Any failure is logged with its stack trace and rethrown carrying only the message
            // text.
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }

        return id;
    }

    /**
     * The year is the first four characters of PROC_DATE when it is longer than four characters,
     * otherwise the current calendar year.
     */
    private String getNd() {
        String nd = "";
        String rptDate = paraData.getFieldValue("PROC_DATE");
        if (!rptDate.equals("") && rptDate.length() > 4) {
            nd = rptDate.substring(0, 4);
        }
        else {
            nd = String.valueOf(new GregorianCalendar().get(Calendar.YEAR));
        }
        return nd;
    }

    /**
     * 取生产单据对应的配置信息
     * @param billType 单据类型
     * @return 单据要素配置
     */
    private Delta getConfig(String billType) {
        // Type 004 reads the element configuration of 006, and 020 reads that of 018.
        if (billType.equals("004")) {
            billType = "006";
        }
        if (billType.equals("020")) {
            billType = "018";
        }
        // Only rows marked IS_INCLUDE='1' for the current year are returned; these rows drive both
        // the inherited or default values and the level checks.
        return DBHelper.queryToDelta(ds,"select * from MA_CP_BILL_ELEMENT where BILL_TYPE_CODE=? and ND=? and IS_INCLUDE='1'",new String[]{billType,ND});
    }

    /**
     * 取计划余额
     * @param biBalanceId 计划余额ID
     * @return 计划余额数据，不存在时为空数据
     */
    private TableData getBiBalance(String biBalanceId) {
        // A missing balance row yields an empty record rather than an error.
        Delta delta = DBHelper.queryToDelta(ds,"select * from BI_BALANCE a where a.BI_BALANCE_ID =?",new String[]{biBalanceId});
        if (delta.size() > 0) {
            return (TableData)delta.get(0);
        }
        else {
            return new TableData();
        }
    }

    /**
     * For each configured element, IS_INHERIT "1" copies the upstream value stored under
     * INHERIT_ELEMENT_CODE, so the name can differ between bills; otherwise a default is used.
     * Defaults for type 009 come from the "9"+sourceSystem configuration, e.g. "9PR", and all
     * others from the row's own DEFAULT_VAL_CODE.
     */
    private TableData setDataByUpper(Delta conf, TableData upperData, String billType) throws RuntimeException {
        String element = "";
        TableData retData = new TableData();

        for (Iterator iter=conf.iterator();iter.hasNext();) {
            TableData td = (TableData)iter.next();
            element = td.getFieldValue("ELEMENT_CODE");

            if (td.getFieldValue("IS_INHERIT").equals("1")) {
                retData.setField(element, upperData.getFieldValue(td.getFieldValue("INHERIT_ELEMENT_CODE")));
            }
            else {
                if (billType.equals("009")) //授权支付申请书取来源系统对应的默认值
                    retData.setField(element, this.getDefaultValue("9" + sourceSystem, element));
                else
                    retData.setField(element, td.getFieldValue("DEFAULT_VAL_CODE"));
            }
        }
        return retData;
    }

    /**
     * Looks up one element's default for the given bill type and year; returns an empty string
     * when no included row exists.
     */
    private String getDefaultValue(String billType, String element) {
        Object defaultValue = DBHelper.queryOneValue(ds,"select DEFAULT_VAL_CODE from MA_CP_BILL_ELEMENT where BILL_TYPE_CODE=? and ND=? and ELEMENT_CODE=? and IS_INCLUDE='1'",new String[]{billType,ND,element});
        if (defaultValue != null) {
            return defaultValue.toString();
        }
        else {
            return "";
        }
    }

    /**
     * Level control: LEVEL_CTRL says how many segments of the element's code structure a value
     * must cover. The structure is a system option per company such as "3-2-2" (segment lengths).
     * With LEVEL_CTRL "2" the required length is 3+2=5; a value "101" (length 3) is rejected if
     * the referenced table holds a longer code starting with "101", while a value of length 5 or
     * more passes without a query.
     */
    private void checkBiLevel(TableData configData, TableData bill) throws RuntimeException {
        String levelCtrl = configData.getFieldValue("LEVEL_CTRL");
        // An empty or "0" LEVEL_CTRL means the element is not level-controlled.
        if (levelCtrl.equals("") || levelCtrl.equals("0"))
            return;

        //判断值是否符合级次控制约定
        String key = configData.getFieldValue("ELEMENT_CODE");
        String control = bill.getFieldValue(key);
        int controlLength = control.length();
        // A controlled element with an empty value is always rejected.
        if (controlLength ==0) {
            throw new RuntimeException(key + "的值不符合级次控制规则！\n");
        }

        //取该要素的级次定义
        Delta config = DBHelper.queryToDelta(ds, "select * from ma_cp_element_config where element_code=?", new String[]{key});
        // The element must have a level definition in ma_cp_element_config.
        if (config.size() == 0) {
            throw new RuntimeException("级次控制规则中" + key + "定义的选项不存在！\n");
        }

        //取级次定义的值
        TableData detail = (TableData)config.get(0);
        String mo = GeneralFunc.getOption(detail.getFieldValue("LEVEL_ID"), paraData.getFieldValue("CO_CODE"));
        // LEVEL_CTRL is capped at the number of segments, e.g. "4" against "3-2-2" becomes 3 and
        // yields 3+2+2=7, so calcLength never runs past the last segment.
        int moCount = mo.split("-").length;
        if (moCount < Integer.parseInt(levelCtrl)) {
            levelCtrl = String.valueOf(moCount);
        }
        // The trailing "-" makes every segment, including the last, end with "-" as calcLength
        // needs.
        int level = this.calcLength(mo + "-", levelCtrl);

        //检查控制级次后是否有下级数据存在
        if (level > controlLength) {
            // Table and column names come from the config row and are concatenated into the SQL;
            // only the prefix pattern is bound as a parameter.
            String sql = "select * from " + detail.getFieldValue("REF_TAB_NAME") + " where " + detail.getFieldValue("REF_TAB_FIELD_CODE") + " like ?"
                + " and length(" + detail.getFieldValue("REF_TAB_FIELD_CODE") + ")>" + controlLength;

            if (DBHelper.queryToDelta(ds, sql, new String[]{control+"%"}).size() >0) {
                throw new RuntimeException(key + "的值" + control + "不符合级次控制规则！\n");
            }
        }
       return;
    }

    /**
     * Sums the lengths of the first cn segments of a "-"-terminated pattern, e.g. "3-2-2-" with cn
     * "2" gives 5; it needs at least cn terminated segments, which checkBiLevel ensures by capping
     * and appending "-".
     */
    private int calcLength(String mo, String cn) {
        int length = 0;
        int i = Integer.parseInt(cn);
        for (int j=0; j<i; j++) {
            int p = mo.indexOf("-");
            length = length + Integer.parseInt(mo.substring(0,p));
            mo = mo.substring(p + 1);
        }
        return length;
    }

    // 生成单据sql语句
    private void geneSql(StringBuffer sb, List fields, int k,String[] parameters, String prefix, TableData bill) {
        // Appends one column name to voucherSql and one placeholder to sb per field, and stores
        // the field's value in parameters at the same index, so placeholders and values stay
        // aligned.
        int j = 0;
        int fieldCount = fields.size();
        for (int i = 0; i < fieldCount; i++) {
            String field = (String) fields.get(i);
            // A separator precedes every item except the very first; k > 0 would mark the list as
            // continuing an existing one.
            if (k > 0 || j > 0) {
                sb.append(",");
                voucherSql.append(",");
            }
            voucherSql.append(field);

            // parameters is indexed from 0 by j, so the array must hold at least as many slots as
            // there are fields; insertBillData sizes it exactly.
            parameters[j] = bill.getFieldValue(field);

            // CDATE and PROC_DATE are bound as strings and converted by to_date with the
            // YYYY-MM-DD format.
            if (field.equalsIgnoreCase("CDATE") || field.equalsIgnoreCase("PROC_DATE")) {
                sb.append("to_date(?, 'YYYY-MM-DD')");
            }
            else {
                sb.append("?");
            }
            j++;
        }
    }


    private String insertBillData(String billType, boolean bLast) throws RuntimeException {
        // Every type that setToGene can produce has an entry here, so arr is never null for chain
        // members.
        String[] arr = (String[])this.billCompoTable.get(billType);
        // A fresh buffer per bill is needed because geneSql only appends.
        voucherSql = new StringBuffer();
        voucherSql.append("insert into " + arr[1] + "(");
        // Numbers are drawn before genInsData so that the IDs setBillNo places in fixData are
        // copied into this bill's row.
        String billId = this.setBillNo(arr[0], arr[1]);

        try {
            // 需要生成的单据
            TableData bill = this.genInsData(billType);
            String fields[];

            // 根据凭证单据生成SQL拼凑的字符串
            fields = new String[bill.getFieldNames().size()];
            StringBuffer sb = new StringBuffer();

            this.geneSql(sb, bill.getFieldNames(), 0, fields, billType + "_", bill);

            // 如果工作流环境，并且是最后单据，增加工作流
            if (bLast && (optBillFlowType.equals("0") ||
                          optBillFlowType.equals("2"))) {
                // The workflow column is added only to the last bill under flow types "0" or "2",
                // matching the draft ID appended to the values below.
                voucherSql.append(",PROCESS_INST_ID");
            }

            // 拼接SQL语句
            voucherSql.append(") values(");
            voucherSql.append(sb.toString());
            String componentId = "";
            String tableId = "";
            String draftId = "";
            if (bLast && (optBillFlowType.equals("0") ||
                          optBillFlowType.equals("2"))) {
                // The draft is created from the component ID, the bill's value in the component's
                // title field, the table ID and INPUTOR_ID.
                ServiceFacade sf = (ServiceFacade)ApplusContext.getBean("serviceFacade");
                componentId = ((String[]) this.billCompoTable.get(billType))[0];
                tableId = ((String[]) this.billCompoTable.get(billType))[1];
                draftId = sf.createDraft(
                    componentId,
                    bill.getFieldValue(MetaManager.getCompoMeta(
                    componentId).getTitleField()),
                    tableId,
                    bill.getFieldValue("INPUTOR_ID")
                    );
                // The draft ID goes into the statement as literal text after the bound
                // placeholders, so the parameter array needs no extra slot.
                voucherSql.append("," + draftId);
            }
            voucherSql.append(")");

            // 插入单据
            DBHelper.executeUpdate(ds,voucherSql.toString(),fields);

            // 如果最后的单据提交工作流
            if (bLast && optBillFlowType.equals("2")) {
                // Under flow type "2" the draft is committed to the workflow only after its row
                // exists.
                WFPub wf = new WFPub();
                wf.wfNewCommit(draftId, componentId, tableId, paraData);
            }

            // Plan-adjustment bills get their balance follow-up right after their own insert.
            getDpBalanceID(billType,billId);

            return billId;
        }
        catch (Exception e) {
            // Failures are rethrown with only the message text.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * For types 004 and 006 only: runs the dpBalanceDpMoneyHandler bean, then a second handler
     * chosen by type, and takes the balance ID from the second handler's returned text.
     */
    private void getDpBalanceID(String billType,
                                String billId) throws RuntimeException {
        // 如果生成的单据是计划调整单
        if (billType.equals("004") || billType.equals("006")) {
            // 生成计划调整单的联动
            DpBalanceHandler balHandler =
                    (DpBalanceHandler) ApplusContext.getBean(
                    "dpBalanceDpMoneyHandler");
            try {
                balHandler.handle(billId);
            } catch (Exception ee) {
                log.error(ee.getMessage(), ee);
                throw new RuntimeException(ee.getMessage());
            }

            // Type 004 uses the AM money handler and 006 the CP money handler.
            String beanId = "dpBalanceDpAmMoneyHandler";
            if (billType.equals("006")) {
                beanId = "dpBalanceDpCpMoneyHandler";
            }
            String strReturn = "";
            balHandler = (DpBalanceHandler) ApplusContext.getBean(
                                beanId);
                try {
                strReturn = balHandler.handle(billId);
            } catch (Exception ee) {
                log.error(ee.getMessage(), ee);
                throw new RuntimeException(ee.getMessage());
            }

            // 获取返回的计划余额表ID
            int i = strReturn.indexOf("计划余额表[");
            // i + 6 skips the six-character marker; e.g. text "...计划余额表[B7]..." becomes "B7]..."
            // and then "B7" after the cut at "]". Without the marker, the text is only cut at its
            // first "]".
            if (i > -1) {
                strReturn = strReturn.substring(i + 6);
            }
            i = strReturn.indexOf("]");
            if (i > -1) {
                strReturn = strReturn.substring(0, i);
            }
            // 更新计划余额表ID
            paraData.setField("DP_BALANCE_ID", strReturn);
            // Written into paraData so that later bills with a DP_BALANCE_ID column carry it, and
            // into the dp_detail row just inserted.
            DBHelper.executeUpdate(ds, "update dp_detail set dp_balance_id=? where dp_detail_id=?", new String[]{strReturn,billId});
        }
    }

    private void setFixField(String billType, boolean bLast) {
        // A fresh record per bill discards the IDs setBillNo generated for the previous bill.
        this.fixData=new TableData();

        // 是否生成凭证
        String type = paraData.getFieldValue("VOUCHER_TYPE");
        // IS_CREATE_VOU becomes "0" when the AM option is 4 or 5 or the CP option is 3, exactly
        // the chains that end with 009, 010 or 015 rather than a voucher.
        String ret = "1";

        // 只有拨款和非拨款单据才有是否生成凭证
        if (type.substring(0, 2).equalsIgnoreCase("AM")) {
            String option = GeneralFunc.getOption("OPT_CP_AM_PRTYPE", "*");
            if (option.equals("4") || option.equals("5")) {
                ret = "0";
            }
        }
        else {
            String option = GeneralFunc.getOption("OPT_CP_CP_PRTYPE", "*");
            if (option.equals("3")) {
                ret = "0";
            }
        }
        this.fixData.setField("IS_CREATE_VOU", ret);
        this.fixData.setField("IS_DEC_BI", "1");
        this.fixData.setField("IS_BI_CONTROL", "1");
        this.fixData.setField("PRINT_TIMES", "0");
        this.fixData.setField("DEAL_STATE", "0");
        this.fixData.setField("PM_ADJUST_CODE", "101");
        this.fixData.setField("IS_SUM_AM_APPLY", "0");
        this.fixData.setField("IS_SUM_AM_VOUCHER", "0");
        this.fixData.setField("IS_SUM_CP_APPLY", "0");
        this.fixData.setField("IS_SUM_DP", "0");
        this.fixData.setField("DP_IS_CARRYDOWN", "0");

        // 单据状态：工作流方式下最后的单据为0，否则按单据类型设置
        if (bLast && (optBillFlowType.equals("0") ||
                      optBillFlowType.equals("2"))) {
            // The last bill under a workflow flow type starts at status "0"; otherwise the status
            // depends on the bill type.
            this.fixData.setField("A_STATUS_CODE", "0");
        }
        else {
            if (billType.equals("004") || billType.equals("006")) {
                // 计划调整单生成状态为5
                this.fixData.setField("A_STATUS_CODE", "5");
            }
            else {
                // 其他单据生成状态为3
                this.fixData.setField("A_STATUS_CODE", "3");
            }
        }

        // 根据打包结果设置支付方式
        String paytype = "0201";// 默认代理
        // These types keep the default; the branch exists only to separate them from the cases
        // below.
        if (billType.equals("016") || // 有附加说明
            billType.equals("018") || // 替添通知单
            billType.equals("006") || // 行拨
            billType.equals("015") || // 打包无附加说明时
            billType.equals("020") || // 打包无附加说明时
            billType.equals("021") // 申请单生成的凭证
            ) {
            paytype = "0201";
        }
        else {
            if (billType.equals("004")) // 直接授权
            {
                paytype = "01";
            }
            else { // 预算（或计划）下达与实际结算区分
                // A VOUCHER_TYPE containing "_PRE" selects "0102", any other selects "0101".
                if (type.indexOf("_PRE") > -1) {
                    paytype = "0102";
                }
                else {
                    paytype = "0101";
                }
            }
        }
        // A PAYTYPE_CODE supplied by the caller takes precedence over the value derived above.
        if (paraData.getFieldValue("PAYTYPE_CODE").equals("")) {
            this.fixData.setField("PAYTYPE_CODE", paytype);
        }
        else {
            this.fixData.setField("PAYTYPE_CODE", paraData.getFieldValue("PAYTYPE_CODE"));
        }

        //支付来源
        if (!paraData.getFieldValue("PAYTYPE_CODE").equals("")) {
            this.fixData.setField("PAYOUT_CODE", paraData.getFieldValue("PAYOUT_CODE"));
        }

        // 摘要
        String remark = paraData.getFieldValue("REMARK");
        // When no remark is given, the presence of GB_PACT_CODE chooses between the two default
        // remarks.
        if (remark.length() == 0) {
            if(paraData.getFieldValue("GB_PACT_CODE").length()>0) {
                remark = "政府采购";
            }
            else {
                remark = "工资统发";
            }
            this.fixData.setField("REMARK",remark);
        }
        else {
            this.fixData.setField("REMARK",remark);
        }

        // 是否纳入凭证对冲
        this.fixData.setField("IS_SUM_CP_VOUCHER", "0");

        // 拨款方式
        this.setControlType(billType);

        // 调整类型
        this.fixData.setField("CP_ADJUST_CODE", "101");
        this.fixData.setField("AM_ADJUST_CODE", "101");

        // 是否有效 - 1
        this.fixData.setField("IS_VALID", "1");

        // 凭证类别 - 1
        this.fixData.setField("VOU_TYPE", "1");

        // 币种原币本币
        String money = paraData.getFieldValue("MONEY");
        // Written into paraData rather than fixData, so the amounts reach bills through the
        // input-copy step and handleBi later reads ORG_MONEY.
        paraData.setField("ORG_MONEY", money);
        paraData.setField("CUR_MONEY", money);

        // 是否当期发生
        this.fixData.setField("IS_EFFECT", "1");

        // 付款标志
        this.fixData.setField("PM_TYPE", "1");
    }

    /**
     * 拨款方式
     * @param billType 单据类型
     */
    private void setControlType(String billType) {
        // 直接支付 -4
        if (billType.equals("014") ||     // 支付令
            billType.equals("021")) {     // 申请单生成的凭证
            // Types 004, 006 and 010 match none of the groups below and receive no CONTROL_TYPE.
            this.fixData.setField("CONTROL_TYPE", "4");
        }

        // 财政授权支付
        if (billType.equals("012") ||     // 预算通知单
            billType.equals("009") ||     // 授权支付申请书
            billType.equals("016") ) {    // 替添辅助指令单
            this.fixData.setField("CONTROL_TYPE", "2");
        }

        // 直接授权支付
        if (billType.equals("013") ||     // 计划通知单
            billType.equals("008") ||     // 支付申请书
            billType.equals("015") ) {    // 替添补正单
            this.fixData.setField("CONTROL_TYPE", "1");
        }
        if (billType.equals("011") ||     // 授权支付审批单
            billType.equals("018") ||     // 替添通知单
            billType.equals("020") ) {    // 直接支付通知单
            this.fixData.setField("CONTROL_TYPE", "3");
        }
    }


    /**
     * Covers every type code setToGene can place in a chain; 004 and 006 share one component and
     * table, so they differ only in defaults, status and handlers.
     */
    private void initBillCompoTable() {
        // 申请单生成的凭证
        billCompoTable.put("021", new String[] {"CP_DV_NC", "CP_VOUCHER"});

        // 直接支付通知单
        billCompoTable.put("020", new String[] {"CP_DV", "CP_VOUCHER"});

        // 替添通知单
        billCompoTable.put("018", new String[] {"CP_DV", "CP_VOUCHER"});

        // 替添补正申请书
        billCompoTable.put("015", new String[] {"CP_DA_1", "CP_APPLY"});

        // 替添辅助指令单
        billCompoTable.put("016", new String[] {"CP_DA_2", "CP_APPLY"});

        // 计划调整单
        billCompoTable.put("006", new String[] {"DP_EDIT_XX", "DP_DETAIL"});

        // 支付令
        billCompoTable.put("014", new String[] {"AM_PVE", "AM_VOUCHER"});

        // 授权支付审批单
        billCompoTable.put("011", new String[] {"AM_PAFPV", "AM_VOUCHER"});

        // 预算通知单
        billCompoTable.put("012", new String[] {"AM_PVM_BI", "AM_VOUCHER"});

        // 计划通知单
        billCompoTable.put("013", new String[] {"AM_PVM_DP", "AM_VOUCHER"});

        // 授权支付申请书
        billCompoTable.put("009", new String[] {"AM_BPAE", "AM_APPLY"});

        // 直接授权
        billCompoTable.put("004", new String[] {"DP_EDIT_XX", "DP_DETAIL"});

        // 支付申请书
        billCompoTable.put("008", new String[] {"AM_PPAE", "AM_APPLY"});

        // Used by the AM chain for option 5; setBillNo numbers it as an application.
        billCompoTable.put("010", new String[] {"AM_WPAE", "AM_APPLY"});

    }


    private String setBillNo(String componentID, String tableID) {
        // Each number is drawn by component ID and field name, with the year passed in the context
        // record.
        NumTool nt = new NumTool();
        TableData bill = new TableData();
        bill.setField("ND", ND);

        String id = "";

        // 输入组ID
        fixData.setField("INPUT_GROUP_ID", nt.getNo(componentID, "INPUT_GROUP_ID", bill));

        // 单据号
         if (tableID.indexOf("_VOUCHER") > 0)
         {
             // Only tables whose name contains "_VOUCHER" past its first character get a document
             // number.
             fixData.setField("VOU_NO", nt.getNo(componentID, "VOU_NO", bill));
         }

        // 凭证ID
        if (tableID.equalsIgnoreCase("CP_VOUCHER")) {
            // For any mapped component exactly one of the ID branches here matches, so the
            // returned ID is the row's own key.
            id = nt.getNo(componentID, "CP_VOUCHER_ID", bill);
            fixData.setField("CP_VOUCHER_ID", id);
        }

        // 申请单ID
        if (componentID.length() > 5 &&
            componentID.substring(0, 6).equalsIgnoreCase("CP_DA_")) {
            id = nt.getNo(componentID, "CP_APPLY_ID", bill);
            fixData.setField("CP_APPLY_ID", id);
        }

        // 计划调整单ID
        if (componentID.equalsIgnoreCase("DP_EDIT_XX")) {
            id = nt.getNo(componentID, "DP_DETAIL_ID", bill);
            fixData.setField("DP_DETAIL_ID", id);
        }

        // 申请单
        if (componentID.equalsIgnoreCase("AM_BPAE") ||componentID.equalsIgnoreCase("AM_PPAE") ||componentID.equalsIgnoreCase("AM_WPAE")) {
            id = nt.getNo(componentID, "AM_APPLY_ID", bill);
            fixData.setField("AM_APPLY_ID", id);
        }

        // 凭证
        if (!componentID.equalsIgnoreCase("AM_PPAE") &&
            componentID.length() >= 4 &&
            componentID.substring(0, 4).equalsIgnoreCase("AM_P")) {
            // Matches AM_PVE, AM_PAFPV and the AM_PVM_ components; AM_PPAE is excluded because it
            // is an application.
            id = nt.getNo(componentID, "AM_VOUCHER_ID", bill);
            fixData.setField("AM_VOUCHER_ID", id);
        }


        return id;
    }

    private void setToGene() throws RuntimeException {
        String type = this.paraData.getFieldValue("VOUCHER_TYPE");
        // Reset to null so that an option value matching none of the branches is caught at the
        // end.
        this.toGene = null;

        if (type.substring(0,2).equalsIgnoreCase("AM")) { //拨款
            // An "AM_W_" prefix skips the options entirely and always yields the single bill 014
            // with DEC_TYPE 4.
            if (type.length()>5 && type.substring(0,5).equalsIgnoreCase("AM_W_")) {
                this.toGene = new String[] {"014"};
                this.paraData.setField("DEC_TYPE","4");
                return;
            }

            String option = GeneralFunc.getOption("OPT_CP_AM_PRTYPE","*");
            if (option==null || option.equals(""))  { //OPT_CP_AM_PRTYPE 未设置的情况处理
                throw new RuntimeException("未设置系统选项OPT_CP_AM_PRTYPE！\n");
            }
            // Each option value fixes both the ordered bill chain and DEC_TYPE. Values not listed
            // are refused below.
            if(option.equals("0")) { //预算通知到支付令
                this.toGene = new String[] {"012"};
                this.paraData.setField("DEC_TYPE","2");
            }
            if(option.equals("1")) { //直接授权支付申请书到凭证
                this.toGene = new String[] {"009","011"};
                this.paraData.setField("DEC_TYPE","2");
            }
            if(option.equals("2")) { //直接授权到支付指令
                this.toGene = new String[] {"004","013"};
                this.paraData.setField("DEC_TYPE","1");
            }
            if(option.equals("3")) { //替添补正申请书到凭证
                this.toGene = new String[] {"004","008","011"};
                this.paraData.setField("DEC_TYPE","1");
            }
            if(option.equals("4")) { //国库集中仅生成申请单
                this.toGene = new String[] {"009"};
                this.paraData.setField("DEC_TYPE","2");
            }
            if(option.equals("5")) { //政府采购合同的付款申请生成支付申请单
                this.toGene = new String[] {"010"};
                this.paraData.setField("DEC_TYPE","3");
            }
            if(option.equals("6")) { //计划调整单
                this.toGene = new String[] {"006"};
                this.paraData.setField("DEC_TYPE","2");
            }
        }
        else { //不拨款
            // "CP_W" likewise skips the options and yields only bill 021.
            if (type.equalsIgnoreCase("CP_W")) { //未确认的直接支付
                this.toGene = new String[] {"021"};
                this.paraData.setField("DEC_TYPE","4");
                return;
            }

            String option = GeneralFunc.getOption("OPT_CP_CP_PRTYPE","*");
            if (option==null || option.equals(""))  { //OPT_CP_CP_PRTYPE 未设置的情况处理
                throw new RuntimeException("未设置系统选项OPT_CP_CP_PRTYPE！\n");
            }

            if(option.equals("0")) { //替添补正申请书到凭证
                this.toGene = new String[] {"016","018"};
                this.paraData.setField("DEC_TYPE","0");
            }

            if(option.equals("1")) { //全生成
                this.toGene = new String[] {"006","015","020"};
                this.paraData.setField("DEC_TYPE","1");
            }

            if(option.equals("2")) { //仅生成计划调整单
                this.toGene = new String[] {"006"};
                this.paraData.setField("DEC_TYPE","1");
            }

            if(option.equals("3")) { //不生成直接支付
                this.toGene = new String[] {"006","015"};
                this.paraData.setField("DEC_TYPE","1");
            }
         }
        // Any option value outside the listed ones leaves toGene null and aborts generation.
        if (this.toGene == null) {
            throw new RuntimeException("系统选项的单据生成方式不正确！\n");
        }

    }

    /**
     * Five column lists, one per target table; entries are appended during init.
     */
    private void initFieldNames() {
		fields_CP_VOUCHER.append(",BI_TARGET_CODE,CREATE_TYPE,INPUTOR_ID,CDATE,PROC_DATE,");
		fields_CP_VOUCHER.append("CO_CODE,B_ACC_CODE,OUTLAY_CODE,BI_BALANCE_ID,");
		fields_CP_VOUCHER.append("PAY_CODE,PAY_ACCCODE,PAY_ACCNAME,PAY_BANKACCCODE,");
		fields_CP_VOUCHER.append("PAY_BANKNODECODE,PAY_BANKNODENAME,PAY_BANKNO,");
		fields_CP_VOUCHER.append("RECE_CODE,RECE_ACCCODE,RECE_ACCNAME,RECE_BANKACCCODE,");
		fields_CP_VOUCHER.append("RECE_BANKNODECODE,RECE_BANKNODENAME,RECE_BANKNO,");
		fields_CP_VOUCHER.append("GB_PACT_CODE,CMN_PACT_CODE,DEC_TYPE,");
		fields_CP_VOUCHER.append("IS_SUM_CP_VOUCHER,CONTROL_TYPE,CP_ADJUST_CODE,PAYTYPE_CODE,");
		fields_CP_VOUCHER.append("REMARK,IS_VALID,VOU_TYPE,PRINT_TIMES,DEAL_STATE,ND,");
		fields_CP_VOUCHER.append("INPUT_GROUP_ID,VOU_NO,CP_APPLY_ID,CP_VOUCHER_ID,DP_BALANCE_ID,");
		fields_CP_VOUCHER.append("ORG_MONEY,CUR_MONEY,A_STATUS_CODE,OPERATION_TYPE_CODE,");

		fields_CP_APPLY.append(",CREATE_TYPE,INPUTOR_ID,CDATE,PROC_DATE,");
		fields_CP_APPLY.append("CO_CODE,B_ACC_CODE,OUTLAY_CODE,BI_BALANCE_ID,");
		fields_CP_APPLY.append("RECE_CODE,RECE_ACCCODE,RECE_ACCNAME,RECE_BANKACCCODE,");
		fields_CP_APPLY.append("RECE_BANKNODECODE,RECE_BANKNODENAME,RECE_BANKNO,");
		fields_CP_APPLY.append("GB_PACT_CODE,DEC_TYPE,IS_CREATE_VOU,");
		fields_CP_APPLY.append("IS_SUM_CP_APPLY,CONTROL_TYPE,CP_ADJUST_CODE,PAYTYPE_CODE,");
		fields_CP_APPLY.append("REMARK,IS_VALID,ND,BI_TARGET_CODE,");
		fields_CP_APPLY.append("INPUT_GROUP_ID,CP_VOUCHER_ID,CP_APPLY_ID,DP_BALANCE_ID,");
		fields_CP_APPLY.append("ORG_MONEY,CUR_MONEY,A_STATUS_CODE,OPERATION_TYPE_CODE,BAL_MODE_CODE,");

		fields_DP_DETAIL.append(",CREATE_TYPE,INPUTOR_ID,CDATE,PROC_DATE,");
		fields_DP_DETAIL.append("CO_CODE,B_ACC_CODE,OUTLAY_CODE,BI_BALANCE_ID,");
		fields_DP_DETAIL.append("IS_SUM_DP,PM_ADJUST_CODE,PAYTYPE_CODE,PAYOUT_CODE,BI_TARGET_CODE,");
		fields_DP_DETAIL.append("REMARK,IS_VALID,DP_IS_CARRYDOWN,IS_DEC_BI,ND,");
		fields_DP_DETAIL.append("INPUT_GROUP_ID,DP_DETAIL_ID,DP_BALANCE_ID,");
		fields_DP_DETAIL.append("PM_TYPE,MONTH,BEGIN_MONTH,END_MONTH,IS_EFFECT,");
		fields_DP_DETAIL.append("ORG_MONEY,CUR_MONEY,A_STATUS_CODE,IS_BI_CONTROL,");

		fields_AM_VOUCHER.append(",CREATE_TYPE,INPUTOR_ID,CDATE,PROC_DATE,PRE_MONTH,");
		fields_AM_VOUCHER.append("CO_CODE,B_ACC_CODE,OUTLAY_CODE,BI_BALANCE_ID,");
		fields_AM_VOUCHER.append("PAY_CODE,PAY_ACCCODE,PAY_ACCNAME,PAY_BANKACCCODE,");
		fields_AM_VOUCHER.append("PAY_BANKNODECODE,PAY_BANKNODENAME,PAY_BANKNO,");
		fields_AM_VOUCHER.append("RECE_CODE,RECE_ACCCODE,RECE_ACCNAME,RECE_BANKACCCODE,");
		fields_AM_VOUCHER.append("RECE_BANKNODECODE,RECE_BANKNODENAME,RECE_BANKNO,DEC_TYPE,");
		fields_AM_VOUCHER.append("IS_SUM_AM_VOUCHER,CONTROL_TYPE,AM_ADJUST_CODE,PAYTYPE_CODE,");
		fields_AM_VOUCHER.append("REMARK,IS_VALID,PRINT_TIMES,DEAL_STATE,ND,VOU_NO,");
		fields_AM_VOUCHER.append("INPUT_GROUP_ID,AM_VOUCHER_ID,DP_BALANCE_ID,");
		fields_AM_VOUCHER.append("ORG_MONEY,CUR_MONEY,A_STATUS_CODE,BI_TARGET_CODE,OPERATION_TYPE_CODE,");

		fields_AM_APPLY.append(",CREATE_TYPE,INPUTOR_ID,CDATE,PROC_DATE,PRE_MONTH,");
		fields_AM_APPLY.append("CO_CODE,B_ACC_CODE,OUTLAY_CODE,BI_BALANCE_ID,");
		fields_AM_APPLY.append("RECE_CODE,RECE_ACCCODE,RECE_ACCNAME,RECE_BANKACCCODE,");
		fields_AM_APPLY.append("RECE_BANKNODECODE,RECE_BANKNODENAME,RECE_BANKNO,DEC_TYPE,");
		fields_AM_APPLY.append("IS_SUM_AM_APPLY,CONTROL_TYPE,AM_ADJUST_CODE,PAYTYPE_CODE,");
		fields_AM_APPLY.append("REMARK,IS_VALID,ND,AM_VOUCHER_ID,IS_CREATE_VOU,");
		fields_AM_APPLY.append("INPUT_GROUP_ID,AM_APPLY_ID,DP_BALANCE_ID,BI_TARGET_CODE,");
		fields_AM_APPLY.append("ORG_MONEY,CUR_MONEY,A_STATUS_CODE,OPERATION_TYPE_CODE,BAL_MODE_CODE,");
 	}

    /**
     * Maps only the types present in toGene; genInsData depends on this entry existing for each
     * chain member.
     */
    private void initFieldsMap() {
        int toGeneCount = this.toGene.length;
        for (int i = 0; i < toGeneCount; i++) {
            String billId = toGene[i];
            if (billId.equals("018") || billId.equals("020") || billId.equals("021"))
                this.fieldsMap.put(billId, fields_CP_VOUCHER.toString());
            if (billId.equals("015") || billId.equals("016"))
                this.fieldsMap.put(billId, fields_CP_APPLY.toString());
            if (billId.equals("004") || billId.equals("006"))
                this.fieldsMap.put(billId, fields_DP_DETAIL.toString());
            if (billId.equals("011") || billId.equals("012") || billId.equals("013") || billId.equals("014"))
                this.fieldsMap.put(billId, fields_AM_VOUCHER.toString());
            if (billId.equals("008") || billId.equals("009") || billId.equals("010"))
                this.fieldsMap.put(billId, fields_AM_APPLY.toString());
        }
     }

    /**
     * 取生成某类单据的要素值
     * @param billType 单据类型
     * @return 待插入的单据数据
     */
    private TableData genInsData(String billType) throws RuntimeException {
        // Values are layered in order: configured elements, then input fields, then fixed fields,
        // each later layer overwriting an earlier one of the same name; level checks run on the
        // final values.
        LangResource lr = LangResource.getInstance();
        int i = 0;
        int nCount = 0;
        TableData bill = new TableData();
        TableData data = null;
        Delta conf = this.getConfig(billType);

        //取上游单据值，第一张单据以计划余额为上游
        if (this.toGene[0].equals(billType)) {
            data = this.getBiBalance(this.paraData.getFieldValue("BI_BALANCE_ID"));
            bill = this.setDataByUpper(conf, data, billType);
        }
        else {
            bill = this.setDataByUpper(conf, this.upperData, billType);
        }

        // 取页面字段值
        String allFields = (String) this.fieldsMap.get(billType);
        List fields = this.paraData.getFieldNames();
        nCount = fields.size();
        for (i = 0; i < nCount; i++) {
            String tmp = (String) fields.get(i);
            // Input fields not in this table's column list are dropped, e.g. PRE_MONTH never
            // reaches a DP_DETAIL row.
            if (allFields.indexOf("," + tmp + ",") > -1) {
                bill.setField(tmp, this.paraData.getField(tmp));
            }
        }
        // 取默认字段值
        fields = this.fixData.getFieldNames();
        nCount = fields.size();
        for (i = 0; i < nCount; i++) {
            String tmp = (String) fields.get(i);
            if (allFields.indexOf("," + tmp + ",") > -1) {
                bill.setField(tmp, this.fixData.getField(tmp));
            }
        }

        //各要素级次控制
        for (Iterator iter=conf.iterator();iter.hasNext();) {
            TableData td = (TableData)iter.next();
            // Every configured element is checked, including those not in the column list.
            this.checkBiLevel(td, bill);
        }
       //检查业务类型
        if (!billType.equals("004") &&
            !billType.equals("006") &&
            bill.getFieldValue("OPERATION_TYPE_CODE").equals("")) {
            // Every bill except plan adjustments must carry OPERATION_TYPE_CODE; the message names
            // the table through the language resource.
            throw new RuntimeException(lr.getLang(((String[]) this.billCompoTable.get(billType))[1]) + "中缺少业务类型，无法生成凭证！");
        }

        // 调整上游表数据
        fields = bill.getFieldNames();
        // The snapshot replaces upperData so that the next bill inherits from this one.
        this.upperData = new TableData();
        nCount = fields.size();
        for (i = 0; i < nCount; i++) {
            String tmp = (String) fields.get(i);
            this.upperData.setField(tmp, bill.getFieldValue(tmp));
        }

        return bill;
    }

    /**
     * 核销计划余额
     * @throws RuntimeException
     */
    private void handleBi() throws RuntimeException {
        //根据当前系统选项定义，修改相应的计划余额
        String productSign = "DP";
        // Chains starting with 004 or 006 count as DP; otherwise the VOUCHER_TYPE prefix chooses
        // AM or CP.
        if (!this.toGene[0].equals("004") && !this.toGene[0].equals("006")) {
            if (this.paraData.getFieldValue("VOUCHER_TYPE").substring(0,2).equalsIgnoreCase("AM")) {
                productSign = "AM";
            }
            else {
                productSign = "CP";
            }
        }
        log.info("productSign=" + productSign);
        // The balance is changed only when the option flag for this product is "0".
        if (!getGkOptionValue.getDecBalFlag(productSign).equals("0")) {
            return;
        }

        String strBiBalanceId = this.paraData.getFieldValue("BI_BALANCE_ID");
        // Without a plan balance ID there is nothing to update.
        if (strBiBalanceId.length() ==0) {
            return; //无计划余额ID时不修改计划余额
        }

        String strMoney = this.paraData.getFieldValue("ORG_MONEY");
        // An empty or non-numeric ORG_MONEY throws NumberFormatException here, which
        // voucherGenerate logs and rethrows; negative amounts leave the balance untouched.
        BigDecimal tmp = new BigDecimal(strMoney);
        if (tmp.floatValue() < 0) {
            return;
        }

        try {
            // The same test as above selects which money column of bi_balance grows by the amount.
            if (!this.toGene[0].equals("004") && !this.toGene[0].equals("006")) {
                if (this.paraData.getFieldValue("VOUCHER_TYPE").substring(0,2).equalsIgnoreCase("AM")) {
                    DBHelper.executeUpdate(ds, "update bi_balance set am_money=am_money+? where bi_balance_id=?", new String[]{strMoney, strBiBalanceId});
                }
                else{
                    DBHelper.executeUpdate(ds, "update bi_balance set cp_money=cp_money+? where bi_balance_id=?", new String[]{strMoney, strBiBalanceId});
                }
            }
            else{
                DBHelper.executeUpdate(ds, "update bi_balance set dp_money=dp_money+? where bi_balance_id=?", new String[]{strMoney, strBiBalanceId});
            }
        }
        catch(Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError carrying
     * the same message.
     */
    static Class classForName(String name) {
	    try {
        return Class.forName(name);
	    }
      catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
