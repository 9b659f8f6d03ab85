/*
 * Renders a clearing bill and its detail rows as delimited DCLI text, using settings held by the
 * AbsractExportFormatData base class. getFormatData picks the export rule, loads its value mapping
 * into compareInformation and then calls getDfltDCLIText. That method reads the summary field list
 * from the DCLI.SUMARY property and maps code fields through BAPub.getOutValue.
 */
package com.gartetia.gk.baexport.bainterface;

import com.gartetia.gk.common.Tool;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.GeneralFunc;

import java.util.ArrayList;
import java.util.Hashtable;

public class ExportDCLIFormatData extends AbsractExportFormatData {
    @Override
    public String getFormatData(Hashtable mainMap, ArrayList detailMap) throws BusinessException {
        BAPub bapub = new BAPub();
        String tempRuleId = GeneralFunc.getOption("OPT_CP_PBI_OUTRULE_PAYTYPE01");
        // A non-blank option replaces the inherited ioRuleId; a null or blank one keeps it.
        if (tempRuleId != null && tempRuleId.trim().length() != 0) {
            if (!ioRuleId.equals(tempRuleId)) {
                ioRuleId = tempRuleId;
            }
        }

        compareInformation = bapub.getCompareInformation(ioRuleId);
        String sbDCLIText = getDfltDCLIText(mainMap, detailMap);
        return sbDCLIText;
    }

    private String getDfltDCLIText(Hashtable main, ArrayList details) throws BusinessException {
        BAPub bapub = new BAPub();
        String customePrefixTemp = "";
        // The custom prefix is written only when pbsVersion is "30".
        if (pbsVersion.equals("30")) {
            customePrefixTemp = customePrefix;
        }

        StringBuffer sbResult = new StringBuffer();
        String[] summaryKeys = properties.getProperty("DCLI.SUMARY").split(",");
        String delimiter = properties.getProperty("FIELD.DELIMITER", "\t");
        String value = null;
        String detailValue = null;
        sbResult.append(customePrefixTemp);
        sbResult.append(gkCode);

        // Index 0 of the key list is not read; gkCode fills the first position instead, and each
        // later value is preceded by the delimiter, which defaults to a tab.
        for (int i = 1; i < summaryKeys.length; i++) {
            String name = summaryKeys[i];
            value = getFieldValue(main, name);
            if (isPayVouList(name)) {
                value = this.handlePayVouList(value, "DCLI");
            }
            if (isInSpecial(name, "DCLI")) {
                value = handleSpecialField(name, value, "DCLI");
            }
            // Keys carry a one-character prefix before the field name, so a key such as
            // "MFUND_CODE" gets its value mapped; the empty check guards substring on an empty
            // key.
            if (!"".equals(name) && "FUND_CODE".equals(name.substring(1))) {
                value = bapub.getOutValue("FUND_CODE", value, compareInformation);
            }
            sbResult.append(delimiter);
            sbResult.append(value);
        }
        sbResult.append("\r\n");

        int dSize = details.size();
        for (int j = 0; j < dSize; j++) {
            Hashtable detail = (Hashtable)details.get(j);
            // Detail lines hold mapped B_ACC_CODE, OUTLAY_CODE and CO_CODE, then MONEY, each
            // ending in "\r\n".
            sbResult.append(bapub.getOutValue("B_ACC_CODE", Tool.getFieldStringValue(detail, "B_ACC_CODE"), compareInformation)).append(delimiter)
                    .append(bapub.getOutValue("OUTLAY_CODE", Tool.getFieldStringValue(detail, "OUTLAY_CODE"), compareInformation)).append(delimiter)
                    .append(bapub.getOutValue("CO_CODE", Tool.getFieldStringValue(detail, "CO_CODE"), compareInformation)).append(delimiter)
                    .append(Tool.getDoubleFieldStringValue(detail, "MONEY")).append("\r\n");
        }
        return sbResult.toString();
    }
}
