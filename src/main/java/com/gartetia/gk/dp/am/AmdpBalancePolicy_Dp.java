/*
 * Produces the balance expression dp_money1+...+dp_moneyN-CAM_MONEY-FREEZE_MONEY-CD_MONEY. N is
 * PRE_MONTH from the first record whose action is not delete, or 1 when no such record exists. For
 * PRE_MONTH 2 the result is dp_money1+dp_money2-CAM_MONEY-FREEZE_MONEY-CD_MONEY.
 */
package com.gartetia.gk.dp.am;

import com.gartetia.gk.core.BalancePolicy;
import com.gartetia.gp.pub.Row;
import com.gartetia.gp.pub.RowTableData;

import java.util.List;

public class AmdpBalancePolicy_Dp implements BalancePolicy {

    public String getBalanceString(RowTableData data) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("dp_money1");
        for (int i = 2; i <= getMonth(data); i++) {
            buffer.append("+dp_money");
            buffer.append(i);
        }
        buffer.append("-CAM_MONEY-FREEZE_MONEY-CD_MONEY");
        return buffer.toString();
    }

    private int getMonth(RowTableData data) {
        List<Row> rows = data.getRecords();
        int month = 1;
        for (Row row : rows) {
            if (row.getAction() != "delete") {
                String info = row.getNewString("PRE_MONTH");
                // A non-numeric or missing PRE_MONTH makes parseInt throw NumberFormatException.
                month = Integer.parseInt(info);
                break;
            }

        }

        return month;
    }

}
