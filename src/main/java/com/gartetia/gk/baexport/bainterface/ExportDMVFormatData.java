/*
 * Renders a clearing bill and its detail rows as delimited DMV text with the settings of the
 * AbsractExportFormatData base class. getFormatData chooses the export rule and loads its value
 * mapping before getDfltDMVText runs, since every code field is translated through that mapping.
 * The bill's adjust code steers the output: 100 and 200 take different remark codes from system
 * options. Code 200 also puts the receiving account into the payer account field.
 */
package com.gartetia.gk.baexport.bainterface;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.GeneralFunc;

import java.util.ArrayList;
import java.util.Hashtable;

public class ExportDMVFormatData extends AbsractExportFormatData {
    @Override
    public String getFormatData(Hashtable mainMap, ArrayList detailMap) throws BusinessException {
        BAPub bapub = new BAPub();
        String tempRuleId = GeneralFunc.getOption("OPT_CP_PBI_OUTRULE_PAYTYPE01");
        if (tempRuleId != null && tempRuleId.trim().length() != 0) {
            if (!ioRuleId.equals(tempRuleId)) {
                ioRuleId = tempRuleId;
            }
        }

        compareInformation = bapub.getCompareInformation(ioRuleId);
        String sbDMVText = getDfltDMVText(mainMap, detailMap);
        return sbDMVText;
    }

    private String getDfltDMVText(Hashtable main, ArrayList details) throws BusinessException {
        BAPub bapub = new BAPub();

        String customePrefixTemp = "";
        boolean isAdjusted200 = Tool.getFieldStringValue(main, "CP_ADJUST_CODE").equals("200");
        if (pbsVersion.equals("30")) {
            customePrefixTemp = customePrefix;
        }

        /*
         * adjust code 100 uses OPT_CP_PBI_DVR_CODE, adjust code 200 uses OPT_CP_PBI_DRVR_CODE
         */
        String SEQ_ID1 = "";
        // Any other adjust code leaves SEQ_ID1 empty, and a missing option becomes an empty string
        // below.
        if (Tool.getFieldStringValue(main, "CP_ADJUST_CODE").equals("100")) {
            SEQ_ID1 = GeneralFunc.getOption("OPT_CP_PBI_DVR_CODE");
        } else if (isAdjusted200) {
            SEQ_ID1 = GeneralFunc.getOption("OPT_CP_PBI_DRVR_CODE");
        }
        if (SEQ_ID1 == null) {
            SEQ_ID1 = "";
        }

        StringBuffer sbResult = new StringBuffer();
        String[] summaryKeys = properties.getProperty("DMV.SUMARY").split(",");
        String delimiter = properties.getProperty("FIELD.DELIMITER", "\t");
        // Switches money formatting only: "Y" keeps the raw value, while anything else, including
        // the tab default, passes it through formatMoneyField.
        String moneyDelimiter = properties.getProperty("FIELD.MONEY_NEGATIVE", "\t");
        String value = null;
        String detailValue = null;
        sbResult.append(customePrefixTemp);
        sbResult.append(gkCode);

        // Key 0 is not read; gkCode takes the first position. The checks run in order, so the name
        // rules below override what pay-voucher-list or special handling produced; for example, a
        // REMARK_CODE key ends up as SEQ_ID1.
        for (int i = 1; i < summaryKeys.length; i++) {
            String name = summaryKeys[i];
            value = getFieldValue(main, name);

            if (isPayVouList(name)) {
                value = this.handlePayVouList(value, "DMV");
            }
            if (isInSpecial(name, "DMV")) {
                value = handleSpecialField(name, value, "DMV");
            }
            if (!"".equals(name) && "FUND_CODE".equals(name.substring(1))) {
                value = bapub.getOutValue("FUND_CODE", value, compareInformation);
            }
            // For adjust code 200 the PAY_ACC_NO position carries the bill's RECE_ACC_NO.
            if (!"".equals(name) && "PAY_ACC_NO".equals(name.substring(1)) && isAdjusted200) {
                value = Tool.getFieldStringValue(main, "RECE_ACC_NO");
            }
            if (!"".equals(name) && "REMARK_CODE".equals(name.substring(1))) {
                value = SEQ_ID1;
            }
            if (!"".equals(name) && "SUM_MONEY".equals(name.substring(1))) {
                value = moneyDelimiter.equals("Y") ? value : formatMoneyField(value);
            }

            sbResult.append(delimiter);
            sbResult.append(value);
        }
        sbResult.append(lineSign);

        detailValue = null;
        int dSize = details.size();
        for (int j = 0; j < dSize; j++) {
            Hashtable detail = (Hashtable) details.get(j);
            // Detail lines hold mapped CO_CODE, B_ACC_CODE and OUTLAY_CODE and a fixed "1". They
            // end with MONEY, formatted by the same "Y" rule as SUM_MONEY, followed by lineSign.
            sbResult.append(bapub.getOutValue("CO_CODE", Tool.getFieldStringValue(detail, "CO_CODE"), compareInformation)).append(delimiter)
                .append(bapub.getOutValue("B_ACC_CODE", Tool.getFieldStringValue(detail, "B_ACC_CODE"), compareInformation)).append(delimiter)
                .append(bapub.getOutValue("OUTLAY_CODE", Tool.getFieldStringValue(detail, "OUTLAY_CODE"), compareInformation)).append(delimiter)
                .append("1").append(delimiter);
            sbResult.append(moneyDelimiter.equals("Y") ? Tool.getDoubleFieldStringValue(detail, "MONEY")
                : formatMoneyField(Tool.getDoubleFieldStringValue(detail, "MONEY"))).append(lineSign);
        }
        return sbResult.toString();
    }
}
