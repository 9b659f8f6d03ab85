/*
 * Loads stored import files by import record id and hands their lines to a processor picked by the
 * record's import type. execute reads the user id from the session and a comma-separated id list
 * from a request attribute, then handles the ids one at a time; autoExecute reads both from a
 * TableData and passes the whole id value on as one id. For each id, getEachFileDetail joins the
 * import record to the file table, reads the blob into a String and returns it in a map.
 * executeEachFile unpacks that map, splits the content into lines and dispatches. The fields
 * userId and ds are read during processing and passed on to the processor, so userId is written by
 * each entry point before any file is handled.
 */
package com.gartetia.gk.sh.imp;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.BeanPool;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.SessionUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Action that processes imported files by their import record ids.
 */
public class ReceiveSqhdAction extends ServletAction {
    private static final Logger logger = Logger
            .getLogger(com.gartetia.gk.sh.imp.ReceiveSqhdAction.class);

    /**
     * Every database step here and each type processor uses this source; the no-argument
     * constructor leaves it null, while getEachFileDetail calls ds.getConnection(), so a
     * DataSource has to come through the other constructor.
     */
    private DataSource ds = null;
    /**
     * parseEachRecord passes this to String.split, so it is read as a regular expression and
     * metacharacters in the option value keep their regex meaning.
     */
    private String impSeparator;
    /**
     * User of the current call, overwritten by each entry point and handed to the processor with
     * every file.
     */
    private String userId;

    /**
     * default constructor
     */
    public ReceiveSqhdAction() {

    }

    /**
     * constructor with data source parameter
     *
     * @param aDs
     *            data source object
     */
    public ReceiveSqhdAction(DataSource aDs) {
        ds = aDs;
    }

    /**
     * Returns SUCCESS both for blank input and after processing; failures surface only as
     * BusinessException. Unlike execute, the IMP_RECORD_IDS value is not split on commas here.
     */
    public String autoExecute(TableData data) throws BusinessException {
        userId = data.getFieldValue("svUserID");
        // impSeparator is set only here; execute never sets it.
        impSeparator = ((BeanPool) ApplusContext.getBean("beanPool"))
                .getOption("OPT_SHBA_IMP_SEPERATOR").getOptVal();
        String impRecordIds = data.getFieldValue("IMP_RECORD_IDS");
        if (impRecordIds == null || impRecordIds.trim().equals(""))
            return "SUCCESS";
        executeEachFile(impRecordIds);

        return "SUCCESS";
    }

    /**
     * Ids come from a request attribute, not a request parameter. resultstring is set through
     * wrapResultStr and "success" is returned both when there are no ids and after processing.
     */
    public String execute(HttpServletRequest request,
            HttpServletResponse response) throws BusinessException {

        String svUserID = SessionUtils.getAttribute(request, "svUserID");
        userId = svUserID;
        String impRecordIds = (String) request.getAttribute("IMP_RECORD_IDS");
        TableData table = new TableData();
        table.setField("svUserID", svUserID);
        table.setField("IMP_RECORD_IDS", impRecordIds);

        if (impRecordIds == null || impRecordIds.trim().equals("")) {
            resultstring = wrapResultStr("true", "SUCCESS");
            return "success";
        }
        // process each comma-separated import record id
        String[] recordIds = impRecordIds.split(",");
        // Entries are used exactly as split, without trimming. For "1,,2" the empty middle entry
        // makes getEachFileDetail return null and is skipped. An exception on one id stops the
        // loop, and the ids before it have already been handled.
        for (int i = 0; i < recordIds.length; i++) {
            executeEachFile(recordIds[i]);
        }

        resultstring = wrapResultStr("true", "SUCCESS");
        return "success";
    }

    /**
     * <p>
     *in this function ,this file is processed according to its import type
     * </p>
     *
     * @param impRecordIds
     *            import record id
     */
    private void executeEachFile(String impRecordIds) throws BusinessException {

        // A null map only comes from a blank id and means nothing is done; an id with no stored
        // record throws inside getEachFileDetail instead.
        Map eachFileDetail = getEachFileDetail(impRecordIds);
        String netContent = null;
        String fileName = null;
        String impType = null;

        if (eachFileDetail != null) {
            fileName = (String) eachFileDetail.get("FILE_NAME");
            netContent = (String) eachFileDetail.get("FILE_CONTENT");
            impType = (String) eachFileDetail.get("IMP_TYPE");

            // Whitespace-only content comes back as null, and that null is passed to the processor
            // as it is.
            String[] fileContentArray = parseEachFileContentArray(fileName,
                    netContent);

            processDiffTypeFile(fileContentArray, impType, fileName, impRecordIds);
        }
    }

    /**
     * Import type is matched case-insensitively: sqzf goes to ReceiveVouInfo, tzbyhd to
     * ReceivePrepareMoneyVou and tzhd to ReceiveAdjustVou, each getting the same arguments; any
     * other value matches no branch and nothing happens. impType must be non-null, since
     * equalsIgnoreCase is called on it.
     */
    private void processDiffTypeFile(String[] fileContentArray, String impType,
            String fileName, String impRecordIds) throws BusinessException {
        if (impType.equalsIgnoreCase("sqzf")) {
            ReceiveVouInfo sqzfSS = (ReceiveVouInfo) ApplusContext
                    .getTransactionBean(ReceiveVouInfo.class);
            sqzfSS.processVouTypeFile(fileContentArray, fileName, impRecordIds,
                    userId, ds);
        } else if (impType.equalsIgnoreCase("tzbyhd")) {
            ReceivePrepareMoneyVou tzbyhdSS = (ReceivePrepareMoneyVou) ApplusContext
                    .getTransactionBean(ReceivePrepareMoneyVou.class);
            tzbyhdSS.processVouTypeFile(fileContentArray, fileName,
                    impRecordIds, userId, ds);
        } else if (impType.equalsIgnoreCase("tzhd")) {
            ReceiveAdjustVou adjustVouSS = (ReceiveAdjustVou) ApplusContext
                    .getTransactionBean(ReceiveAdjustVou.class);
            adjustVouSS.processVouTypeFile(fileContentArray, fileName,
                    impRecordIds, userId, ds);
        }
    }

    /**
     * <p>
     * Loads the stored file of an import record into a Map
     * </p>
     *
     * @param impRecordIds
     * @return
     * @throws BusinessException
     */
    private Map getEachFileDetail(String impRecordIds)
            throws BusinessException {
        Map map = null;
        String eachImpRcId = null;
        String fileName = null;
        String netContent = null;
        String impType = null;

        if (impRecordIds == null || impRecordIds.trim().equals(""))
            return null;

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        InputStream inStream = null;

        int len = -1;
        byte[] data = null;
        Blob b = null;

        StringBuffer sql = null;
        try {
            // The statement joins the import record to the file table on impfile_blobid = file_id
            // and binds the id as its only parameter.
            conn = ds.getConnection();
            sql = new StringBuffer();
            sql.append("Select r.imp_record_id,f.full_name,f.file_content,r.imp_type").append(" From shba_imp_record r,as_file f");
            ps = conn.prepareStatement(sql + " Where r.impfile_blobid "
                    + "= f.file_id And r.imp_record_id = ?");
            ps.setString(1, impRecordIds);
            rs = ps.executeQuery();
            // With no matching row, a BusinessException is logged and thrown.
            if (!rs.next()) {
                String strBuffer = "\u6ca1\u6709\u5728\u8868 AS_FILE \u4e2d\u68c0\u7d22\u5230\u6587\u4ef6 " + fileName + " \uff01";
                logger.error(strBuffer);
                throw new BusinessException(strBuffer);
            }
            // Only the first row is read; any further rows for the same id are ignored.
            eachImpRcId = rs.getString("IMP_RECORD_ID");
            fileName = rs.getString("FULL_NAME");
            impType = rs.getString("IMP_TYPE");
            b = rs.getBlob("FILE_CONTENT");
            inStream = b.getBinaryStream();

            // Zero-length content is rejected with a logged BusinessException before any buffer is
            // allocated.
            if (inStream == null || b.length() == 0) {
                String strBuffer = "\u6587\u4ef6 " + fileName + " \u7684\u5185\u5bb9\u4e3a\u7a7a\uff01";
                logger.error(strBuffer);
                throw new BusinessException(strBuffer);
            }
            // The blob length is cast to int and the whole file is held in memory as one array.
            data = new byte[(int) b.length()];
            // The buffer is filled completely; a stream ending early raises an IOException.
            new DataInputStream(inStream).readFully(data);
            len = data.length;
            inStream.close();
            if (len < 0) {
                String strBuffer = "\u8bfb\u53d6\u6587\u4ef6 " + fileName + " \u7684\u5185\u5bb9\u5931\u8d25\uff01";
                logger.error(strBuffer);
                throw new BusinessException(strBuffer);
            }
            // new String(data) decodes with the platform default charset, so non-ASCII text
            // survives only when the stored bytes use that charset.
            netContent = new String(data);
            // Keys are the names executeEachFile reads back: FILE_NAME, FILE_CONTENT and IMP_TYPE.
            map = new HashMap();
            map.put("IMP_RECORD_ID", eachImpRcId);
            map.put("FILE_NAME", fileName);
            map.put("FILE_CONTENT", netContent);
            map.put("IMP_TYPE", impType);
        } catch (SQLException e) {
            String strBuffer = "\u5728\u8868 AS_FILE \u4e2d\u68c0\u7d22\u5bfc\u5165\u8bb0\u5f55ID\u4e3a " + impRecordIds
                    + " \u7684\u6587\u4ef6\u5185\u5bb9\u5931\u8d25\uff01 \u539f\u56e0\uff1a" + e.getMessage();
            logger.error(strBuffer);
            throw new BusinessException(strBuffer);
        } catch (IOException e) {
            String strBuffer = "\u8bfb\u53d6\u6587\u4ef6\u540d\u4e3a " + fileName + " \u7684\u6587\u4ef6\u5185\u5bb9\u5931\u8d25\uff01 \u539f\u56e0\uff1a"
                    + e.getMessage();
            logger.error(strBuffer);
            throw new BusinessException(strBuffer);
        } finally {
            // Cleanup runs on every path. An IOException from closing the stream is rethrown as
            // RuntimeException, which replaces any exception already being thrown.
            DBHelper.closeConnection(conn, ps, rs);
            try {
                if (inStream != null)
                    inStream.close();
            } catch (IOException e) {
                logger.error(e);
                throw new RuntimeException(e);
            }
        }
        return map;
    }

    /**
     * <p>
     * Splits the file content into lines
     * </p>
     *
     * @param fileName
     * @param netContent
     * @return
     */
    private String[] parseEachFileContentArray(String fileName, String netContent)
            throws BusinessException {
        // Blank content gives null rather than an empty array.
        if (netContent == null || netContent.trim().equals(""))
            return null;
        ReceivePub recePub = new ReceivePub(ds);
        netContent = recePub.replaceChar(netContent);
        // Lines are split on \n only, so a \r that reaches this point stays at the end of each
        // line; trailing empty lines are dropped by split.
        String[] lineContents = netContent.split("\n");
        return lineContents;
    }

    /**
     * <p>
     * Splits one line of the import file into its fields
     * </p>
     *
     * @param fileName
     *            file name
     * @param lineNum
     *            line number
     * @param lineContent
     *            content of the line
     * @return TableData with FILE_NAME, VOU_NO and SHBA_DEAL_STATE
     */
    private TableData parseEachRecord(String fileName, int lineNum,
            String lineContent) throws BusinessException {
        // Blank lines give null so callers can skip them. A line needs at least 18 separated
        // fields: index 2 is read as VOU_NO and index 17 as SHBA_DEAL_STATE. Because split drops
        // trailing empty strings, a line whose last fields are empty counts as short and throws
        // with the file name and line number.
        if (lineContent == null || lineContent.trim().equals(""))
            return null;
        TableData table = new TableData();
        String[] eachRecordArray = lineContent.split(impSeparator);
        if (eachRecordArray.length > 17) {
            table.setField("FILE_NAME", fileName);
            table.setField("VOU_NO", eachRecordArray[2]);
            table.setField("SHBA_DEAL_STATE", eachRecordArray[17]);
        } else {
            String strBuffer = "\u6587\u4ef6 " + fileName + " \u7b2c " + lineNum
                    + " \u884c\u8bb0\u5f55\u4e2d\u7f3a\u5c11\u5b57\u6bb5\uff01\u5185\u5bb9\u4e3a\uff1a" + lineContent;
            logger.error(strBuffer);
            throw new BusinessException(strBuffer);
        }
        return table;
    }

    /**
     * <p>
     * Updates the voucher state from one parsed record
     * </p>
     *
     * @param table
     */
    private void updateCpVoucher(TableData table) throws BusinessException {
        // Null input is ignored. States 0, 4, 5 and 6 set deal_state 4 and a clear_date taken from
        // the fourth underscore-separated part of the file name, parsed as YYYY-MM-DD; a name
        // X_Y_Z_D_... gives D. States 1, 2 and 3 set deal_state 2. In both cases the file's state
        // is kept in shba_deal_state.
        if (table == null)
            return;
        String fileName = table.getFieldValue("FILE_NAME").trim();
        String voucherNo = table.getFieldValue("VOU_NO").trim();
        String dealState = table.getFieldValue("SHBA_DEAL_STATE").trim();

        StringBuffer sql = null;
        String[] params = null;
        sql = new StringBuffer();
        if (dealState.equals("0") || dealState.equals("4")
                || dealState.equals("5") || dealState.equals("6")) {
            String dealState_new = "4";
            params = new String[4];
            String clearDate = fileName.split("_")[3];
            sql.append("update cp_voucher");
            sql.append(" set deal_state = ?");
            sql.append(",clear_date = to_date(?");
            sql.append(", 'YYYY-MM-DD'), shba_deal_state = ?");
            sql.append("  where vou_no = ?");
            params[0] = dealState_new;
            params[1] = clearDate;
            params[2] = dealState;
            params[3] = voucherNo;
        } else if (dealState.equals("1") || dealState.equals("2")
                || dealState.equals("3")) {
            String dealState_new = "2";
            params = new String[3];
            sql.append("update cp_voucher");
            sql.append(" set deal_state = ?");
            sql.append(", shba_deal_state = ?");
            sql.append("  where vou_no = ?");
            params[0] = dealState_new;
            params[1] = dealState;
            params[2] = voucherNo;
        }
        int result = DBHelper.executeUpdate(ds, sql.toString(), params);
        // Exactly one changed row is required: zero (no such voucher) or several rows both throw.
        if (result != 1) {
            String strBuffer = "\u6570\u636e\u5e93\u4ee5\u66f4\u6539\uff0c\u8bf7\u518d\u6b21\u6267\u884c\uff01";
            logger.error(strBuffer);
            throw new BusinessException(strBuffer);
        }
    }

    /**
     * <p>
     * Marks the import record as processed
     * </p>
     *
     * @param impRecordIds
     */
    private void updateImpRecord(String impRecordIds) throws BusinessException {
        // Sets is_process to 'Y'. A null id is skipped, and anything other than exactly one
        // updated row throws.
        if (impRecordIds == null)
            return;
        String sql = "update shba_imp_record r set r.is_process = 'Y' where r.imp_record_id = ?";
        int result = DBHelper.executeUpdate(ds, sql, new String[] { impRecordIds });
        if (result != 1) {
            String strBuffer = "\u6570\u636e\u5e93\u4ee5\u66f4\u6539\uff0c\u8bf7\u518d\u6b21\u6267\u884c\uff01";
            logger.error(strBuffer);
            throw new BusinessException(strBuffer);
        }
    }
}
