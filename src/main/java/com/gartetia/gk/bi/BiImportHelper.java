/*
 * Imports budget bill rows for one level into the staging table BI_IMPORT_<level> and rolls them
 * up into the higher-level staging tables. It then gives them group, track and balance ids, copies
 * them into BI_BALANCE and BI_TRACK, and links each child row to its parent. The option
 * OPT_CP_BI_LEVEL decides which level is the top bill and which roll-ups and links happen.
 * setDecFieldsStr must run first, because it builds the per-level column lists and select
 * expressions from MA_CP_BILL_ELEMENT that every later SQL string is made from. processImportData
 * then runs its steps in a fixed order, and processProcedure runs last, passing the track ids
 * gathered along the way to a stored procedure.
 */
package com.gartetia.gk.bi;

import com.gartetia.gk.config.GKConfig;
import com.gartetia.gk.core.GKStoredProcedureWrapper;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.AutoNum;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.NumTool;
import com.gartetia.gp.pub.ServiceFacade;
import com.gartetia.gp.util.StringTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One instance serves one import: the field strings and the track id lists are instance state,
 * built up by earlier steps and read by later ones, and nothing resets the id lists.
 */
public class BiImportHelper {

    public static final Logger log = Logger.getLogger(BiImportHelper.class);    
    /** 分解因子1 */
    private String fields001 = null;

    /** 分解因子2 */
    private String fields002 = null;

    /** 分解因子3 */
    private String fields003 = null;

    /**
     * Level 001 element codes, each followed by a comma; this is the column side of the level 001
     * INSERTs and must line up one for one with fields001 and fields001_Balance.
     */
    private String fields001F = null;

    /**
     * Level 002 column list, built the same way as fields001F.
     */
    private String fields002F = null;

    /**
     * Level 003 column list without IS_COUNTERSIGN and COUNTERSIGNER; used for level 03 BI_BALANCE
     * inserts.
     */
    private String fields003F = null;

    /**
     * fields003F plus trackFields and a comma: the column side of level 03 BI_TRACK inserts,
     * paired with fields003_T.
     */
    private String fields003F_T = null;

    /**
     * Select side of level 03 BI_TRACK inserts: fields003 followed by the track columns.
     */
    private String fields003_T = null;

    /**
     * Select expressions for level 01 balances: either the plain code or SUBSTR(code,1,n), each
     * ending in a comma; these strings start empty and are only ever appended to.
     */
    private String fields001_Balance = "";

    /**
     * Level 02 balance expressions, built like fields001_Balance.
     */
    private String fields002_Balance = "";

    /**
     * Level 03 balance expressions, built like fields001_Balance.
     */
    private String fields003_Balance = "";

    /**
     * 预算执行要素列表
     */
    private String trackFields = "IS_STOCK,STOCK_TYPE,STOCK_NO,STOCK_DATE,STOCK_PLAN_NO,STOCK_PLAN_DATE,STOCK_PRICE,"
            + "STOCK_NUMBER,STOCK_DETAIL,STOCK_TYPICAL,STOCK_LIST_CODE";

    /**
     * Comma-joined, single-quoted BI_TRACK_ID values of level 001 rows gathered in setNo, sent as
     * P_ABI_TRACK_ID.
     */
    private String strAbiTrackIds = "";

    /**
     * Quoted BI_TRACK_ID values of origin rows gathered in setOrigin when the target is
     * BI_IMPORT_002, sent as P_TBI_TRACK_ID.
     */
    private String strTbiTrackIds = "";

    /**
     * Quoted BI_TRACK_ID values of origin rows gathered in setOrigin when the target is
     * BI_IMPORT_003, sent as P_DBI_TRACK_ID.
     */
    private String strDbiTrackIds = "";
    /**
     * OPT_CP_BI_LEVEL
     */
    private String biOpt = null;

    /**
     * OPT_BI_TRACK_IS_DRAFT
     */
    private String strOptDraft = null;

    /**
     * OPT_CP_DECBAL_FLAG_BI
     */
    private String strFlag = null;

    /**
     * Value of OPT_BI_TRACK_IS_DRAFT that turns on draft handling: level 03 balances are skipped,
     * and setOrigin writes draft ids and clears the level 003 balance ids.
     */
    private static String DRAFT = "1";

    /**
     * Number generator behind getId and setNo.
     */
    private NumTool numT = new NumTool();

    /**
     * Level of the bill being imported; it names the staging table BI_IMPORT_<code> and selects
     * the roll-up branches.
     */
    private String billTypeCode = null;

    /**
     * Used only by executeSqls and executeInserts; every other statement goes through DBHelper.
     */
    private Connection conn = null;

    /**
     * Year used to select element config rows and written into ND by setNo.
     */
    private String nd = null;

    /**
     * The three options are read once here, so every branch taken later in this instance depends
     * on these values.
     */
    public BiImportHelper(Connection conn, String billTypeCode, String nd) {
        this.conn = conn;
        this.billTypeCode = billTypeCode;
        this.nd = nd;
        biOpt = GeneralFunc.getOption("OPT_CP_BI_LEVEL");
        strOptDraft = GeneralFunc.getOption("OPT_BI_TRACK_IS_DRAFT");
        strFlag = GeneralFunc.getOption("OPT_CP_DECBAL_FLAG_BI");
    }

    /**
     * The steps depend on this order: roll-ups need the saved rows, numbering needs the rolled-up
     * tables, and balances and tracks copy the ids that numbering wrote. setDecFieldsStr must
     * already have run, or the null field strings make prepareData and the builders fail.
     */
    public void processImportData(GKConfig config, Delta resultdata) throws Exception {
        // 保存到导入查询表
        saveToTable(config, resultdata);
        // 数据准备（上查下）
        prepareData();
        // 设置相关单号
        setNo();
        // 增加余额
        addBalance();
        // 增加执行表
        addTrack();
    }

    /**
     * 保存到导入查询表
     * 
     * @throws Exception
     */
    private void saveToTable(GKConfig config, Delta resultdata) throws Exception {
        // 清空导入计算表
        DBHelper.executeUpdate(new StringBuffer().append("DELETE BI_IMPORT_").append(billTypeCode).toString(), null);
        // topId stays empty below the top level; otherwise it is the one INPUT_GROUP_ID shared by
        // every row of this import.
        String topId = "";
        List list = new ArrayList();
        // 如果是顶层单据，生成最顶层ID
        if (isTop(billTypeCode)) {
            // Drawn once per import, not once per row.
            topId = getId(billTypeCode, "INPUT_GROUP_ID", "XXX");
        }

        // 得到单据要素列表
        List fields = getFieldsByType(config);
        // Balance对应的要素有BI_TRACK的全部字段
        if (billTypeCode.equalsIgnoreCase("003")) {
            // Level 003 rows also store every track column, so they can be copied into BI_TRACK
            // later.
            String[] fieldArray = trackFields.split(",");
            for (int i = 0; i < fieldArray.length; i++) {
                fields.add(fieldArray[i]);
            }
        }
        // 生成SQL
        String insertSql = getFieldStr(fields);
        // 联动结果转成插入SQL
        if ((resultdata != null) && !resultdata.isEmpty()) {
            // Each result row becomes one literal INSERT, whose values follow the same field list
            // and skip rule as getFieldStr so that each value lands in its column.
            for (Iterator iter = resultdata.iterator(); iter.hasNext();) {
                TableData element = (TableData) iter.next();
                StringBuffer sb = new StringBuffer(insertSql);
                for (int i = 0, size = fields.size(); i < size; i++) {
                    String fieldCode = (String) fields.get(i);
                    // This test must stay identical to the one in getFieldStr, or values and
                    // columns drift apart.
                    if (!billTypeCode.equalsIgnoreCase("003") && (trackFields.indexOf(fieldCode) > 0)) {
                        continue;
                    }
                    if (i > 0) {
                        sb.append(",");
                    }
                    // Any field whose code contains DATE is parsed with TO_DATE, so its text must
                    // be in YYYY-MM-DD form.
                    if (fieldCode.indexOf("DATE") > -1) {
                        sb.append(new StringBuffer().append("TO_DATE('").append(
                                escapeSql(element.getFieldValue(fieldCode))).append("', 'YYYY-MM-DD')").toString());
                    } else if (fieldCode.equalsIgnoreCase("BI_TARGET_CODE")) {
                        // Both branches write the constant '01', so BI_TARGET_CODE is the same for
                        // every level and every row.
                        if (!billTypeCode.equals("003")) {
                            sb.append("'01'");
                        } else {
                            sb.append(new StringBuffer().append("'").append("01")
                                    .append("'").toString());
                        }
                    } else {
                        sb.append(new StringBuffer().append("'").append(
                                escapeSql(element.getFieldValue(fieldCode))).append("'").toString());
                    }
                }
                // These values fill INPUT_GROUP_ID and BI_TRACK_ID from getFieldStr's column tail:
                // a top row gets the shared topId and its own new track id, and other rows get two
                // empty strings.
                if (isTop(billTypeCode)) {
                    // 如果是顶单生成顶单追踪号
                    sb.append(new StringBuffer().append(",'").append(topId).toString());
                    sb.append(new StringBuffer().append("','").append(getId(billTypeCode, "BI_TRACK_ID", "XXX")).toString());
                } else {
                    // 如果不是顶单生成空的顶单追踪号
                    sb.append(",'','");
                }
                // 产生余额ID
                AutoNum autoNum = new AutoNum();
                // Closes the previous literal and adds a new BI_BALANCE id, so a top row ends
                // ,'G','T','B') and a non-top row ends ,'','','B').
                sb.append(new StringBuffer().append("','").append(autoNum.getNum("BI_BALANCE", null, null, new TableData())).toString());
                sb.append("')");
                list.add(sb.toString());
            }
            // Everything runs as one batch on conn after all rows are built; with a null or empty
            // result no insert runs, but the table has already been cleared.
            executeSqls(list.toArray());
        }
    }

    /**
     * 转义SQL字符串中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so a value can sit inside a '...' literal, e.g. a'b becomes
        // a''b; null comes back as null.
        return value == null ? null : value.replaceAll("'", "''");
    }

    /**
     * 根据单据类型得到要素列表
     * 
     * @param config
     * @return
     * @throws Exception
     */
    private List getFieldsByType(GKConfig config) throws Exception {
        // The fixed columns below are added after the config's included names, on the list object
        // the config returns.
        List fields = config.getIncludeFieldNames();
        // 必须项有：
        // 1、ORG_MONEY 金额
        // 2、REMARK 摘要
        // 3、PROC_DATE 日期
        // 5、INPUTOR_ID 录入人
        // 6、CDATE 录入日期
        // 7、IS_VALID

        fields.add("ORG_MONEY");
        fields.add("REMARK");
        fields.add("PROC_DATE");
        fields.add("INPUTOR_ID");
        fields.add("CDATE");
        fields.add("IS_VALID");
        fields.add("BI_LEVEL");
        fields.add("ND");
        fields.add("INCEPTDOC_NAME");
        fields.add("SENDDOC_NAME");

        return fields;
    }

    /**
     * 得到插入单据字段SQL
     * 
     * @param fields
     * @return
     * @throws Exception
     */
    private String getFieldStr(List fields) throws Exception {
        // For level 003 with elements A and B this yields INSERT INTO
        // BI_IMPORT_003(A,B,INPUT_GROUP_ID, BI_TRACK_ID, BI_BALANCE_ID) VALUES( and saveToTable
        // supplies the rest.
        StringBuffer sb = new StringBuffer("INSERT INTO BI_IMPORT_");
        sb.append(new StringBuffer().append(billTypeCode).append("(").toString());
        for (int i = 0, size = fields.size(); i < size; i++) {
            String fieldCode = (String) fields.get(i);
            if (!billTypeCode.equalsIgnoreCase("003") && (trackFields.indexOf(fieldCode) > 0)) {
                continue;
            }
            if (i > 0) {
                sb.append(",");
            }
            sb.append(fieldCode);
        }
        // These three trailing columns match the three values saveToTable appends to every row, in
        // the same order.
        sb.append(",INPUT_GROUP_ID, BI_TRACK_ID, BI_BALANCE_ID) VALUES(");
        return sb.toString();
    }

    /**
     * 数据准备
     * 
     * @throws Exception
     */
    private void prepareData() throws Exception {
        // For a 003 import, option 1 rolls up 003→002→001, option 2 only 003→002 and option 4
        // 003→001 directly; option 3 builds no higher level. prepareData003 must run before
        // prepareData002 so that BI_IMPORT_002 is filled when it is summed.
        if (billTypeCode.equalsIgnoreCase("003")) {
            // 如果是部门预算
            // 1、保存一份部门单据到BI_IMPORT_002
            // 2、BI_IMPORT_002生成一份单位单据到BI_IMPORT_001
            if (biOpt.equals("1") || biOpt.equals("2")) {
                prepareData003();
            }
            if (biOpt.equals("1")) {
                prepareData002();
            }
            if (biOpt.equals("4")) {
                prepareData0031();
            }
        }

        // A 002 import under option 1 needs only the 002→001 roll-up.
        if (billTypeCode.equalsIgnoreCase("002") && biOpt.equals("1")) {
            // 3、单位预算，拆分单位级共享
            prepareData002();
        }
    }

    /**
     * <p>
     * BI_IMPORT_003生成一份单位单据到BI_IMPORT_001
     * </p>
     * 
     * @throws Exception
     */
    private void prepareData0031() throws Exception {
        // BI_IMPORT_003生成一份单位单据到BI_IMPORT_001

        DBHelper.executeUpdate("DELETE BI_IMPORT_001", null);

        // Groups the level 003 rows by the level 001 key expressions plus PROC_DATE, INPUTOR_ID
        // and REMARK, and sums ORG_MONEY into both ORG_MONEY and BI_ASSIGN_MONEY. Two rows sharing
        // a key with 100 and 50 become one row with 150 and 150. The substring drops fields001's
        // trailing comma for GROUP BY, so fields001 must not be empty.
        StringBuffer sb = new StringBuffer();
        sb.append("INSERT INTO BI_IMPORT_001(").append(this.fields001F).append(
                "ORG_MONEY, BI_ASSIGN_MONEY, PROC_DATE, INPUTOR_ID,REMARK,INCEPTDOC_NAME,SENDDOC_NAME) SELECT ")
                .append(this.fields001)
                .append(
                        "SUM(ORG_MONEY),SUM(ORG_MONEY), PROC_DATE, INPUTOR_ID,REMARK,MAX(INCEPTDOC_NAME),MAX(SENDDOC_NAME) FROM BI_IMPORT_003 GROUP BY ")
                .append(fields001.substring(0, fields001.length() - 1))
                .append(", PROC_DATE, INPUTOR_ID,REMARK");

        DBHelper.executeUpdate(sb.toString(), null);
    }

    /**
     * <p>
     * 保存一份部门单据到BI_IMPORT_002
     * </p>
     * 
     * @throws Exception
     */
    private void prepareData003() throws Exception {
        // 保存一份部门单据到BI_IMPORT_002

        DBHelper.executeUpdate("DELETE BI_IMPORT_002", null);

        // Same grouping as prepareData0031, keyed by the level 002 expressions; SUBSTR cuts in
        // fields002 merge finer 003 codes into one 002 row.
        StringBuffer sb = new StringBuffer();
        sb.append("INSERT INTO BI_IMPORT_002(").append(this.fields002F).append(
                "ORG_MONEY, BI_ASSIGN_MONEY, PROC_DATE, INPUTOR_ID,REMARK,INCEPTDOC_NAME,SENDDOC_NAME) select ")
                .append(this.fields002)
                .append(
                        "sum(ORG_MONEY),sum(ORG_MONEY), PROC_DATE, INPUTOR_ID,REMARK,MAX(INCEPTDOC_NAME),MAX(SENDDOC_NAME) FROM BI_IMPORT_003 GROUP BY ")
                .append(fields002.substring(0, fields002.length() - 1))
                .append(", PROC_DATE, INPUTOR_ID,REMARK");

        DBHelper.executeUpdate(sb.toString(), null);
    }

    /**
     * BI_IMPORT_002生成一份单位单据到BI_IMPORT_001
     * 
     * @throws Exception
     */
    private void prepareData002() throws Exception {
        // 2、BI_IMPORT_002生成一份单位单据到BI_IMPORT_001
        DBHelper.executeUpdate("DELETE BI_IMPORT_001", null);
        // BI_IMPORT_002 must already hold rows here: saveToTable fills it for a 002 import, and
        // prepareData003 fills it for a 003 import.
        StringBuffer sb = new StringBuffer();
        sb.append("INSERT INTO BI_IMPORT_001(").append(this.fields001F).append(
                "ORG_MONEY, BI_ASSIGN_MONEY, PROC_DATE, INPUTOR_ID,REMARK,INCEPTDOC_NAME,SENDDOC_NAME) select ")
                .append(this.fields001)
                .append(
                        "SUM(ORG_MONEY),SUM(ORG_MONEY), PROC_DATE, INPUTOR_ID,REMARK,MAX(INCEPTDOC_NAME),MAX(SENDDOC_NAME) FROM BI_IMPORT_002 GROUP BY ")
                .append(fields001.substring(0, fields001.length() - 1))
                .append(", PROC_DATE, INPUTOR_ID,REMARK");

        DBHelper.executeUpdate(sb.toString(), null);
    }

    /**
     * 获得各个层次要素列表
     */
    public void setDecFieldsStr() throws Exception {

        // Only the column lists are cleared before rebuilding; the _Balance strings keep what they
        // hold and are appended to, so this is called once per instance.
        this.fields001F = "";
        this.fields002F = "";
        this.fields003F = "";
        this.fields001 = setFieldsStr("001");
        this.fields002 = setFieldsStr("002");
        this.fields003 = setFieldsStr("003");
        // Built from the returned 003 list, so it has to follow setFieldsStr("003").
        fields003_T = new StringBuffer().append(fields003).append(this.trackFields).append(",").toString();
    }

    /**
     * 获得某个层次要素列表
     * 
     * @param billTypeCode:单据类型
     * @return String：要素列表
     */
    private String setFieldsStr(String billTypeCode) throws Exception {
        // Each config row adds its code to the level's column list, and its plain or SUBSTR
        // expression to the returned select list and to the level's _Balance list; every piece
        // ends in a comma.
        Delta DeltaConfig = getConfig(billTypeCode);

        StringBuffer strFields = new StringBuffer();
        TableData row;
        String elementCode, strO;
        int len, plen;

        for (Iterator it = DeltaConfig.iterator(); it.hasNext();) {
            row = (TableData) it.next();
            // A row with IS_INCLUDE 0 adds nothing to any list.
            if (row.getFieldValue("IS_INCLUDE").equals("0")) {
                continue;
            }
            String levelCtrl = row.getFieldValue("LEVEL_CTRL");
            String genBalanceLevelCtrl = row.getFieldValue("GENBALANCE_LEVEL_CTRL");
            elementCode = row.getFieldValue("ELEMENT_CODE");

            len = 0;
            plen = 0;
            if (billTypeCode.equals("001")) {
                this.fields001F = new StringBuffer().append(fields001F).append(elementCode).append(",").toString();
            }
            if (billTypeCode.equals("002")) {
                this.fields002F = new StringBuffer().append(fields002F).append(elementCode).append(",").toString();
            }
            // Only level 003 drops IS_COUNTERSIGN and COUNTERSIGNER from its column list; levels
            // 001 and 002 keep them.
            if (billTypeCode.equals("003")) {
                // 业务意见要去除
                if ((!elementCode.equals("IS_COUNTERSIGN")) && (!elementCode.equals("COUNTERSIGNER"))) {
                    this.fields003F = new StringBuffer().append(fields003F).append(elementCode).append(",").toString();
                }
            }

            // A LEVEL_CTRL other than empty or 0 cuts the code to its first LEVEL_CTRL segments.
            // The element's LEVEL_ID names an option holding dash-separated segment lengths; with
            // a trailing dash added, 2-2-3 and LEVEL_CTRL 2 give len 4.
            if (!levelCtrl.equals("") && !levelCtrl.equals("0")) {
                strO = ((TableData) DBHelper.queryToDelta(
                        "SELECT * FROM MA_CP_ELEMENT_CONFIG WHERE ELEMENT_CODE=?", new String[] {
                            elementCode
                        }).get(0)).getFieldValue("LEVEL_ID");
                strO = GeneralFunc.getOption(strO, "*");
                strO = strO + "-";
                len = calcLength(strO, levelCtrl);
            }
            // A balance control of 0 inherits the select cut, so the balance key is truncated the
            // same way as the select key.
            if (genBalanceLevelCtrl.equals("0") && (len > 0)) {
                genBalanceLevelCtrl = levelCtrl;
            }
            // Same segment sum as above, applied to the balance control, giving plen.
            if (!genBalanceLevelCtrl.equals("") && !genBalanceLevelCtrl.equals("0")) {
                strO = (String) DBHelper.queryOneValue(
                        "SELECT LEVEL_ID FROM MA_CP_ELEMENT_CONFIG WHERE ELEMENT_CODE=?", new String[] {
                            elementCode
                        });
                strO = GeneralFunc.getOption(strO);
                strO = strO + "-";
                plen = calcLength(strO, genBalanceLevelCtrl);
            }

            // With plen 0 the full code goes into the _Balance list; otherwise SUBSTR(code,1,plen)
            // does, e.g. plen 4 on ORG_CODE gives SUBSTR(ORG_CODE,1,4),.
            if (plen == 0) {
                // 业务意见要去除
                if ((!elementCode.equals("IS_COUNTERSIGN")) && (!elementCode.equals("COUNTERSIGNER"))) {
                    if (billTypeCode.equals("001")) {
                        this.fields001_Balance = new StringBuffer().append(fields001_Balance).append(elementCode).append(",").toString();
                    }
                    if (billTypeCode.equals("002")) {
                        this.fields002_Balance = new StringBuffer().append(fields002_Balance).append(elementCode).append(",").toString();
                    }
                    if (billTypeCode.equals("003")) {
                        this.fields003_Balance = new StringBuffer().append(fields003_Balance).append(elementCode).append(",").toString();
                    }
                }
            } else {
                if (billTypeCode.equals("001")) {
                    this.fields001_Balance = new StringBuffer().append(fields001_Balance).append("SUBSTR(")
                            .append(elementCode).append(",1,").append(plen).append("),").toString();
                }
                if (billTypeCode.equals("002")) {
                    this.fields002_Balance = new StringBuffer().append(fields002_Balance).append("SUBSTR(")
                            .append(elementCode).append(",1,").append(plen).append("),").toString();
                }
                if (billTypeCode.equals("003")) {
                    this.fields003_Balance = new StringBuffer().append(fields003_Balance).append("SUBSTR(")
                            .append(elementCode).append(",1,").append(plen).append("),").toString();
                }
            }

            // Same choice for the returned select list, this time based on len.
            if (len == 0) {
                // 业务意见要去除
                if ((!elementCode.equals("IS_COUNTERSIGN")) && (!elementCode.equals("COUNTERSIGNER"))) {
                    strFields.append(new StringBuffer().append(elementCode).append(",").toString());
                }
            } else {
                strFields.append(new StringBuffer().append("SUBSTR(").append(elementCode).append(",1,").append(len)
                        .append("),").toString());
            }

            // Rebuilt on every included row, so the last included row of the last call wins;
            // setDecFieldsStr runs the 003 pass last.
            this.fields003F_T = new StringBuffer().append(this.fields003F).append(trackFields).append(",").toString();
        }
        return strFields.toString();
    }

    private Delta getConfig(String billTypeCode) throws Exception {
        // The element settings of one level for this instance's year.
        Delta DeltaConfig = DBHelper
                .queryToDelta("SELECT * FROM MA_CP_BILL_ELEMENT A WHERE A.BILL_TYPE_CODE=? AND A.ND=? ",
                        new String[] {
                                billTypeCode, this.nd
                        });
        return DeltaConfig;
    }

    /**
     * Sums the first str numbers of a dash-separated list that ends with a dash, and stops early
     * when the list runs out. For 4-2- with str 3 it adds 4, then 2, then stops at the empty rest,
     * giving 6. str and every segment must parse as integers.
     */
    private int calcLength(String strO, String str) throws Exception {
        int len = 0;
        for (int i = 0, size = Integer.parseInt(str); (i < size) && (strO != null) && !strO.equals(""); i++) {
            int j = strO.indexOf("-");
            len = len + Integer.parseInt(strO.substring(0, j));
            strO = strO.substring(j + 1);
        }
        return len;
    }

    /**
     * 设置相关单号
     * 
     * @throws Exception
     */
    private void setNo() throws Exception {
        // Under option 1 or 2 a 003 import numbers BI_IMPORT_002; under option 1 or 4 a 003 or 002
        // import numbers BI_IMPORT_001.
        if ((biOpt.equals("1") || biOpt.equals("2")) && billTypeCode.equals("003")) {
            setNo("BI_TBI_XXX");
        }
        if ((biOpt.equals("1") || biOpt.equals("4"))
                && (billTypeCode.equals("003") || billTypeCode.equals("002"))) {
            setNo("BI_ABI_XXX");
        }
    }

    private void setNo(String type) throws Exception {
        // 需要导入到单位预算单据
        String tableName = "BI_IMPORT_002";
        if (type.equalsIgnoreCase("BI_ABI_XXX")) {
            // 需要导入到预算单据
            tableName = "BI_IMPORT_001";
        }
        // Cuts off the ten characters of BI_IMPORT_, leaving the level code, e.g. BI_IMPORT_001
        // gives 001.
        String tableBillType = tableName.substring(10);
        String idTempInputGroupId = "";
        String idTempBiTrackId = "";

        // A top level shares one INPUT_GROUP_ID across all its rows; below the top level the value
        // stays empty.
        if (isTop(tableBillType)) {
            // 顶单生成输入组ID
            idTempInputGroupId = numT.getNo(type, "INPUT_GROUP_ID", new TableData());
        }
        // Temporarily numbers the rows 1..n through INPUT_GROUP_ID so the batch below can address
        // each row; rows is the number of rows updated.
        int rows = DBHelper.executeUpdate(new StringBuffer().append("UPDATE ").append(tableName).append(
                " SET INPUT_GROUP_ID=rownum").toString(), null);
        List sqls = new ArrayList();
        // 生成STATEMENT
        StringBuffer sql = new StringBuffer();
        sql.append("UPDATE ");
        sql.append(tableName);
        sql.append(" SET INPUT_GROUP_ID=?, BI_TRACK_ID=?, BI_BALANCE_ID=?, ND=? WHERE INPUT_GROUP_ID=?");
        // Each row gets its real ids keyed by its temporary number, e.g. with 3 rows, parameters
        // for keys 1, 2 and 3 are batched. Below the top level the track id is empty, and every
        // row gets a fresh BI_BALANCE id.
        for (int i = 0; i < rows; i++) {
            String[] prams = new String[5];
            prams[0] = idTempInputGroupId;
            // 顶单生成追踪信息ID
            if (isTop(tableBillType)) {
                idTempBiTrackId = numT.getNo(type, "BI_TRACK_ID", new TableData());
                prams[1] = idTempBiTrackId;
            } else {
                prams[1] = "";
            }
            prams[2] = new AutoNum().getNum("BI_BALANCE", null, null, new TableData());
            prams[3] = nd;
            prams[4] = String.valueOf((i + 1));
            sqls.add(prams);
            // Every level 001 track id, empty ones included, is appended as 'id' to the
            // comma-separated list.
            if (type.equalsIgnoreCase("BI_ABI_XXX")) {
                if (this.strAbiTrackIds.length() > 0) {
                    strAbiTrackIds = new StringBuffer().append(strAbiTrackIds).append(",").toString();
                }
                strAbiTrackIds = new StringBuffer().append(strAbiTrackIds).append("'").append(prams[1])
                        .append("'").toString();
            }
        }
        // Skipped for zero rows, because executeInserts treats an empty list as one unbatched run.
        if (sqls.size() > 0) {
            executeInserts(sql.toString(), sqls);
        }
    }

    /**
     * 增加执行信息
     * 
     * @throws Exception
     */
    private void addTrack() throws Exception {
        // Option 1 writes level 01 as 101 first. After setOrigin links 001 to 002, it writes level
        // 01 again as 202 and level 02 as 201, so the second copy of the 001 rows carries the ids
        // setOrigin assigned.
        if (biOpt.equals("1")) {
            addTrackXXX("01", "101");
            if (billTypeCode.equals("002") || billTypeCode.equals("003")) {
                // 拆分单位级
                this.setOrigin(this.fields001F, "BI_IMPORT_001", "BI_IMPORT_002");
                addTrackXXX("01", "202");
                addTrackXXX("02", "201");
            }

            // A 003 import repeats the pattern one level down: it links 002 to 003, then writes 02
            // as 202 and 03 as 201.
            if (billTypeCode.equals("003")) {
                // 拆分部门级
                this.setOrigin(this.fields002F, "BI_IMPORT_002", "BI_IMPORT_003");
                addTrackXXX("02", "202");
                addTrackXXX("03", "201");
            }
        }

        // Option 2 starts at level 02, and only a 003 import gets the 002→003 link.
        if (biOpt.equals("2")) {
            addTrackXXX("02", "101");
            if (billTypeCode.equals("003")) {
                // 拆分部门级
                this.setOrigin(this.fields002F, "BI_IMPORT_002", "BI_IMPORT_003");
                addTrackXXX("02", "202");
                addTrackXXX("03", "201");
            }
        }

        // Option 3 writes only level 03 and links nothing.
        if (biOpt.equals("3")) {
            addTrackXXX("03", "101");
        }

        // Option 4 skips level 002 and links 001 straight to 003.
        if (biOpt.equals("4")) {
            addTrackXXX("01", "101");
            if (billTypeCode.equals("003")) {
                // 拆分单位级
                this.setOrigin(this.fields001F, "BI_IMPORT_001", "BI_IMPORT_003");
                addTrackXXX("01", "202");
                addTrackXXX("03", "201");
            }
        }
    }

    /**
     * 增加执行信息--sub
     * 
     * @throws Exception
     */
    private void addTrackXXX(String billTypeCode, String code) throws Exception {

        // The parameter hides the field and takes 01, 02 or 03. The column side uses the level's F
        // list and the select side its expression list, and the two must have equal counts; level
        // 03 also copies the track columns.
        StringBuffer sb = new StringBuffer("INSERT INTO BI_TRACK(");
        if (billTypeCode.equals("01")) {
            sb.append(this.fields001F);
        }
        if (billTypeCode.equals("02")) {
            sb.append(this.fields002F);
        }
        if (billTypeCode.equals("03")) {
            sb.append(this.fields003F_T);
        }

        sb
                .append("BI_TRACK_ID, INPUT_GROUP_ID, ORIGIN_TRACK_ID, ORIGIN_BALANCE_ID, TARGET_BALANCE_ID, ");
        sb.append("BI_LEVEL, ORG_MONEY, CUR_MONEY, ND, BI_ADJUST_CODE, ");
        sb
                .append("PROC_DATE,CDATE, CREATE_TYPE, INPUTOR_ID, A_STATUS_CODE, IS_VALID,REMARK,INCEPTDOC_NAME,SENDDOC_NAME,PROCESS_INST_ID) select ");
        if (billTypeCode.equals("01")) {
            sb.append(this.fields001);
        }
        if (billTypeCode.equals("02")) {
            sb.append(this.fields002);
        }
        if (billTypeCode.equals("03")) {
            sb.append(this.fields003_T);
        }
        // The staged BI_BALANCE_ID fills TARGET_BALANCE_ID, and the level code fills BI_LEVEL.
        sb.append("BI_TRACK_ID, INPUT_GROUP_ID, ORIGIN_TRACK_ID, ORIGIN_BALANCE_ID,BI_BALANCE_ID,");
        sb.append(new StringBuffer().append("'").append(billTypeCode).append("',").toString());
        // ORG_MONEY fills both ORG_MONEY and CUR_MONEY, and code fills BI_ADJUST_CODE.
        sb.append(" ORG_MONEY, ORG_MONEY, ND, '").append(code).append("'");

        // PROC_DATE fills both PROC_DATE and CDATE, and CREATE_TYPE is the constant 5.
        sb
                .append(", PROC_DATE,PROC_DATE, '5', INPUTOR_ID,A_STATUS_CODE");
        sb.append(", IS_VALID,REMARK,INCEPTDOC_NAME,SENDDOC_NAME,PROCESS_INST_ID");

        // The source table name is built by prefix, e.g. 02 gives BI_IMPORT_002.
        sb.append(new StringBuffer().append(" FROM BI_IMPORT_0").append(billTypeCode).append(" A").toString());
        DBHelper.executeUpdate(sb.toString(), null);
    }

    /**
     * 这个是找上查下主要部分（追踪号、余额号）
     * 
     * @param fieldsStr
     * @param originTable
     * @param targetTable
     * @throws Exception
     */
    private void setOrigin(String fieldsStr, String originTable, String targetTable) throws Exception {
        // Both tables get new BI_TRACK_ID values from the origin level's assign numbers before the
        // origin rows are read, so the ids read below are final.
        List fields = StringTools.split(fieldsStr, ',');
        setTrackID(originTable.substring(10), originTable);
        setTrackID(originTable.substring(10), targetTable);
        Delta DeltaOrg = DBHelper.queryToDelta(new StringBuffer().append("SELECT * FROM ").append(originTable)
                .toString(), null);
        List updSqls = new ArrayList();
        List updSqlsBal = new ArrayList();
        for (Iterator it = DeltaOrg.iterator(); it.hasNext();) {
            StringBuffer upd = new StringBuffer();
            StringBuffer updBal = new StringBuffer();
            StringBuffer filter = new StringBuffer();
            TableData row = (TableData) it.next();
            // Each origin row gets a new group id, which it shares with every row its filter
            // matches.
            String inputGroupId = getId(originTable.substring(10), "INPUT_GROUP_ID", "ASSIGN");
            // 已加入过滤条件的个数
            int i = 0;
            // Each non-empty key value becomes a LIKE prefix, so a parent ORG_CODE 01 matches
            // children 0101 and 0102; the same filter is applied to both tables.
            for (int k = 0, size = fields.size(); k < size; k++) {
                String fieldCode = (String) fields.get(k);
                String fieldValue = row.getFieldValue(fieldCode);
                if (fieldValue.length() > 0) {
                    if (i > 0) {
                        filter.append(" AND ");
                    }
                    filter.append(new StringBuffer().append(fieldCode).append(" LIKE '").toString());
                    filter.append(new StringBuffer().append(escapeSql(fieldValue)).append("%'").toString());
                    i++;
                }
            }
            String where = new StringBuffer().append(" WHERE ").append(filter.toString()).toString();
            // 更新
            // 创建预算执行追踪ID的草稿
            ServiceFacade serviceFacade = (ServiceFacade) ApplusContext.getBean("serviceFacade");
            String trackTable = "BI_TRACK";
            String trackId = row.getFieldValue("BI_TRACK_ID");
            String inputorId = row.getFieldValue("INPUTOR_ID");
            String assignTable = "BI_ABI_ASSIGN";
            // A BI_IMPORT_002 origin takes its drafts from BI_TBI_ASSIGN; any other origin takes
            // them from BI_ABI_ASSIGN.
            if (originTable.equals("BI_IMPORT_002")) {
                assignTable = "BI_TBI_ASSIGN";
            }
            String draftId = serviceFacade.createDraft(assignTable, trackId, trackTable,
                    inputorId);
            // 更新预算执行追踪表
            upd.append("UPDATE ");
            upd.append(originTable);
            upd.append(" SET INPUT_GROUP_ID='");
            upd.append(inputGroupId);
            // Origin rows become roots: ORIGIN_TRACK_ID is emptied and ORIGIN_BALANCE_ID copies
            // their own balance id.
            upd.append("', ORIGIN_TRACK_ID='', ORIGIN_BALANCE_ID=BI_BALANCE_ID");
            if ((targetTable.equals("BI_IMPORT_003")) && strOptDraft.equalsIgnoreCase(DRAFT)) { 
                upd.append(new StringBuffer().append(",PROCESS_INST_ID=").append(draftId).toString());
                upd.append(",A_STATUS_CODE='0'");
            }

            upd.append(where);
            updSqls.add(upd);
            // 更新预算追踪余额表
            String balanceId = row.getFieldValue("BI_BALANCE_ID");
            String originTrackId = row.getFieldValue("BI_TRACK_ID");
            // Matched child rows take the parent's group id and point at the parent's balance and
            // track ids.
            updBal.append("UPDATE ");
            updBal.append(targetTable);
            updBal.append(" SET INPUT_GROUP_ID='");
            updBal.append(inputGroupId).append("'");
            updBal.append(", ORIGIN_BALANCE_ID='");
            updBal.append(balanceId);
            updBal.append("', ORIGIN_TRACK_ID='");
            updBal.append(originTrackId);
            updBal.append("' ");

            // With drafts on, level 003 children lose their balance id; addBalance skips level 03
            // in the same case.
            if ((targetTable.equals("BI_IMPORT_003")) && strOptDraft.equalsIgnoreCase(DRAFT)) {
                updBal.append(", BI_BALANCE_ID=''");
            }
            updBal.append(where);
            updSqlsBal.add(updBal);
            // The origin row's track id is recorded in the list that belongs to the target level.
            if (targetTable.equals("BI_IMPORT_002")) {
                if (this.strTbiTrackIds.length() > 0) {
                    strTbiTrackIds = new StringBuffer().append(strTbiTrackIds).append(",").toString();
                }
                strTbiTrackIds = new StringBuffer().append(strTbiTrackIds).append("'").append(trackId).append(
                        "'").toString();
            } else if (targetTable.equals("BI_IMPORT_003")) {
                if (this.strDbiTrackIds.length() > 0) {
                    strDbiTrackIds = new StringBuffer().append(strDbiTrackIds).append(",").toString();
                }
                strDbiTrackIds = new StringBuffer().append(strDbiTrackIds).append("'").append(trackId).append(
                        "'").toString();
            }
        }
        // Origin updates run before child updates; both use filters built from values read before
        // any update ran.
        if (updSqls.size() > 0) {
            executeSqls(updSqls.toArray());
        }
        if (updSqlsBal.size() > 0) {
            executeSqls(updSqlsBal.toArray());
        }
    }

    /**
     * 获取ID
     * 
     * @param type
     * @return
     * @throws Exception
     */
    private String getId(String type, String primaryKey, String suffix) throws Exception {
        // The number type comes from level and suffix: 001 gives BI_ABI_, 002 gives BI_TBI_, and
        // anything else BI_DBI_; e.g. ("002", ..., "ASSIGN") asks for BI_TBI_ASSIGN.
        String idName = new StringBuffer().append("BI_DBI_").append(suffix).toString();
        if (type.equals("002")) {
            idName = new StringBuffer().append("BI_TBI_").append(suffix).toString();
        } else if (type.equals("001")) {
            idName = new StringBuffer().append("BI_ABI_").append(suffix).toString();
        }
        return numT.getNo(idName, primaryKey, new TableData());

    }

    /**
     * * 增加余额信息
     * 
     * @throws Exception
     */
    private void addBalance() throws Exception {
        // Level 01 balances come under options 1 and 4, level 02 under options 1 and 2 for 002 or
        // 003 imports, and level 03 only for 003 imports with drafts off.
        if (biOpt.equals("1") || biOpt.equals("4")) {
            addBalanceXXX("01");
        }
        if ((biOpt.equals("1") || biOpt.equals("2"))
                && (billTypeCode.equals("002") || billTypeCode.equals("003"))) {
            addBalanceXXX("02");
        }
        // 判断单位预算中是否去掉追踪余额表
        if (billTypeCode.equals("003") && !strOptDraft.equalsIgnoreCase(DRAFT)) {
            addBalanceXXX("03");
        }
    }

    /**
     * * 增加余额信息-sub
     * 
     * @throws Exception
     */
    private void addBalanceXXX(String code) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("INSERT INTO BI_BALANCE(");
        if (code.equals("01")) {
            sb.append(this.fields001F);
        }
        if (code.equals("02")) {
            sb.append(this.fields002F);
        }
        if (code.equals("03")) {
            sb.append(this.fields003F);
        }
        // The column side is the plain F list and the select side the _Balance expressions, so a
        // balance can be keyed on truncated codes.
        sb.append("BI_LEVEL, BI_MONEY, BI_ASSIGN_MONEY, BI_UPPER_MONEY, BI_BALANCE_ID, ND) SELECT ");
        if (code.equals("01")) {
            sb.append(this.fields001_Balance);
        }
        if (code.equals("02")) {
            sb.append(this.fields002_Balance);
        }
        if (code.equals("03")) {
            sb.append(this.fields003_Balance);
        }
        sb.append("'").append(code).append("',ORG_MONEY,");
        // BI_ASSIGN_MONEY is 0 only when OPT_CP_DECBAL_FLAG_BI and the draft option are both 1 and
        // the level is 02 under option 1 or 2, or 01 under option 4; otherwise the staged value is
        // copied. Example: option 2, level 02 and both flags 1 give 0.
        if ((((biOpt.equals("1") || biOpt.equals("2")) && code.equals("02") || (biOpt
                .equals("4") && code.equals("01")))
                && strFlag.equals("1") && strOptDraft.equalsIgnoreCase(DRAFT))) {
            sb.append("0,");
        } else {
            sb.append("BI_ASSIGN_MONEY,");
        }
        // BI_UPPER_MONEY is 0 for level 01, for level 02 under option 2 and for every level under
        // option 3; otherwise it is ORG_MONEY, e.g. option 1 with level 02.
        if (code.equals("01") || (biOpt.equals("2") && code.equals("02")) || biOpt.equals("3")) {
            sb.append("0");
        } else {
            sb.append("ORG_MONEY");
        }
        sb.append(" , BI_BALANCE_ID,ND ");
        sb.append(new StringBuffer().append(" FROM BI_IMPORT_0").append(code).toString());
        DBHelper.executeUpdate(sb.toString(), null);
    }

    /**
     * 判断是否是顶单
     * 
     * @return
     * @throws Exception
     */
    private boolean isTop(String type) throws Exception {
        // The top level follows the option: 1 gives 001, 2 gives 002, 3 gives 003 and 4 gives 001;
        // any other option value makes no level top.
        if (biOpt.equals("1") && type.equals("001")) {
            return true;
        }

        if (biOpt.equals("2") && type.equals("002")) {
            return true;
        }

        if (biOpt.equals("3") && type.equals("003")) {
            return true;
        }

        if (biOpt.equals("4") && type.equals("001")) {
            return true;
        }

        return false;
    }

    /**
     * 设置追踪号
     * 
     * @param type
     * @param tableName
     * @throws Exception
     */
    private void setTrackID(String type, String tableName) throws Exception {
        // Same two-pass numbering as setNo: rownum gives temporary keys 1..n, then each row is
        // updated alone with an id from BI_ABI_ASSIGN, or from BI_TBI_ASSIGN for type 002.
        int rows = DBHelper.executeUpdate(new StringBuffer().append("UPDATE ").append(tableName).append(
                " SET BI_TRACK_ID = rownum").toString(), null);
        String table = "BI_ABI_ASSIGN";
        if (type.equals("002")) {
            table = "BI_TBI_ASSIGN";
        }
        for (int i = 0; i < rows; i++) {
            String trackId = new AutoNum().getNum(table, null, null, null);
            DBHelper.executeUpdate(new StringBuffer().append("UPDATE ").append(tableName).append(
                    " SET BI_TRACK_ID='").append(trackId).append("'").append(" WHERE BI_TRACK_ID='").append(
                    String.valueOf((i + 1))).append("'").toString(), null);
        }
    }

    /**
     * Returns the number of statements sent, not the rows changed; a failure is logged and
     * rethrown unchecked, and the statement is closed in every case.
     */
    private int executeSqls(Object[] sqls) throws Exception {
        Statement stmt = null;
        int count = sqls.length;
        try {
            stmt = conn.createStatement();
            for (int i = 0; i < count; i++) {
                stmt.addBatch(sqls[i].toString());
            }
            stmt.executeBatch();
            return count;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * 执行插入sql
     * 
     * @param sql
     *            String
     * @param argsList
     *            List
     * @return int
     * @throws Exception
     */
    private int executeInserts(String sql, List argsList) throws Exception {
        // A null or empty list runs the statement once; otherwise it adds one batch entry per
        // parameter array and returns the list size.
        PreparedStatement stmt = null;
        Object[] args = null;
        try {
            stmt = conn.prepareStatement(sql);

            // 是否批量插入
            if ((null == argsList) || (argsList.size() <= 0)) {
                // 不是批量插入
                return stmt.executeUpdate();
            }
            // 批量插入
            for (int k = 0, size = argsList.size(); k < size; k++) {
                // Each element must be an Object[] whose entries match the placeholders in order.
                args = (Object[]) argsList.get(k);
                setStatementParameters(stmt, args);
                stmt.addBatch();
            }

            stmt.executeBatch();
            return argsList.size();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * <p>
     * Description: 为PreparedStatement参数赋值
     * </p>
     * 
     * @param stmt
     *            PreparedStatement
     * @param args
     *            Object[]
     * @throws SQLException
     */
    private void setStatementParameters(PreparedStatement stmt, Object[] args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            // Nulls are bound as SQL NULL of type CHAR, and JDBC parameter indexes start at 1.
            if (arg == null) {
                stmt.setNull(i + 1, java.sql.Types.CHAR);
            } else {
                stmt.setObject(i + 1, arg);
            }
        }
    }

    /**
     * Hands the id lists built during processImportData, such as 'T1','T2', to SP_BI_AFTER_IMPROT
     * together with the user; it must run after processImportData on the same instance, or the
     * lists are empty.
     */
    public void processProcedure(String userId, String userName) throws BusinessException {
        Map pas = new HashMap();
        pas.put("P_ABI_TRACK_ID", strAbiTrackIds);
        pas.put("P_TBI_TRACK_ID", strTbiTrackIds);
        pas.put("P_DBI_TRACK_ID", strDbiTrackIds);
        pas.put("P_USER_ID", userId);
        pas.put("P_USER_NAME", userName);
        GKStoredProcedureWrapper wrapper = new GKStoredProcedureWrapper();
        wrapper.processData("SP_BI_AFTER_IMPROT", pas);
    }

}
