/*
 * Reads seven Y/N flags from the option table and, for each flag set to "Y" in any case, builds
 * one export action on a shared data source and runs its autoExecute with the same options. The
 * flags are checked in a fixed order, and an exception from any action stops the ones after it.
 */
package com.gartetia.gk.sh.exp;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;

import javax.sql.DataSource;

public class ExpAutoProcess {
    /**
     * Looked up again on every call; every action created during that call shares this one data
     * source.
     */
    private DataSource ds = null;

    public void processAutoExport( TableData tdOption) throws BusinessException {
        ds = (DataSource) ApplusContext.getBean("myDataSource");
        // A missing flag (null) or any value other than "Y" skips that action, so the actions are
        // independent opt-ins.
        String isAutoAv = tdOption.getFieldValue("isAutoAv");
        String isAutoAvpm = tdOption.getFieldValue("isAtuoAvpm");
        String isAutoAvadj = tdOption.getFieldValue("isAutoAvadj");
        String isAutoAvdw = tdOption.getFieldValue("isAutoAvdw");
        String isAutoDp = tdOption.getFieldValue("isAutoDp");
        String isAutoDv = tdOption.getFieldValue("isAutoDv");
        String isAutoDvdw = tdOption.getFieldValue("isAutoDvdw");

        if(null!=isAutoAv && isAutoAv.equalsIgnoreCase("Y")){
            ExpAvAction autoAvAction = new ExpAvAction(ds);
            autoAvAction.autoExecute(tdOption);
        }
        if(null!=isAutoAvpm && isAutoAvpm.equalsIgnoreCase("Y")){
            // Both prepare-money runs use the same action class and differ only in the mode string
            // passed to its constructor.
            ExpAvPrepareMoneyAction autoAvpmAction = new ExpAvPrepareMoneyAction(ds,"tzby");
            autoAvpmAction.autoExecute(tdOption);
        }
        if(null!=isAutoAvadj && isAutoAvadj.equalsIgnoreCase("Y")){
            ExpAvPrepareMoneyAction autoAvadjAction = new ExpAvPrepareMoneyAction(ds,"tz");
            autoAvadjAction.autoExecute(tdOption);
        }
        if(null!=isAutoAvdw && isAutoAvdw.equalsIgnoreCase("Y")){
            ExpDpAction autoAvdwAction = new ExpDpAction(ds);
            autoAvdwAction.autoExecute(tdOption);
        }
        if(null!=isAutoDp && isAutoDp.equalsIgnoreCase("Y")){
            ExpDwAction autoDpAction = new ExpDwAction(ds);
            autoDpAction.autoExecute(tdOption);
        }
        if(null!=isAutoDv && isAutoDv.equalsIgnoreCase("Y")){
            ExpDvAction autoDvAction = new ExpDvAction(ds);
            autoDvAction.autoExecute(tdOption);
        }
        if(null!=isAutoDvdw && isAutoDvdw.equalsIgnoreCase("Y")){
            ExpDvDwAction autoDvdwAction = new ExpDvDwAction(ds);
            autoDvdwAction.autoExecute(tdOption);
        }
    }
}
