/*
 * Saves a collection document from its save button. execute first checks whether the linked
 * collection instance was sent back and records the result in request attributes. If the
 * "needBalanceSaver" attribute allows it, execute validates the data and, when the option flag is
 * "0", saves balance data. It then saves the main data through the service facade. If that save
 * reports success, it asks the collection interface to generate collection data from the save
 * result and returns that result instead. processGiveBackDraft must run before the
 * needBalanceSaver check, because it may set that attribute.
 */
package com.gartetia.gk.core;

import com.gartetia.gk.common.Tool;
import com.gartetia.gk.config.GKConfig;
import com.gartetia.gk.config.GKConfigFactory;
import com.gartetia.gk.gkinterface.GKcollectInterface;
import com.gartetia.gk.pub.getGkOptionValue;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.meta.MetaManager;
import com.gartetia.gp.pub.ServiceFacade;
import com.gartetia.gp.pub.SessionUtils;
import com.gartetia.gp.util.XMLTools;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * <p>
 * 
 * 征收单--保存按钮保存数据.
 * <li>调动保存主表数据操作</li>
 * <li>调用余额表保存操作</li>
 * </p>
 */
public class GkCollectSaveAction extends ServletAction {

    /**
     * 业务数据校验
     */
    private Validator validator = null;

    /**
     * 平衡数据保存
     */
    private BalanceSaver balanceSaver = null;

    /**
     * the billTypeCode is for GKConfig
     */
    private String billTypeCode = null;

    /**
     * Turns a successful save result into collection data, using collectBillTypeCode.
     */
    private GKcollectInterface collectinterface = null;

    /**
     * Builds the GKConfig passed to the validator, keyed by the session's "svNd" value and
     * billTypeCode.
     */
    private GKConfigFactory configFactory = null;

    /**
     * Bill type passed to genCollectData; it is separate from billTypeCode, which selects the
     * config.
     */
    private String collectBillTypeCode = null;

    private String controlType = null;

    public GkCollectSaveAction() {
        super();
    }

    public GkCollectSaveAction(Validator validator, BalanceSaver balanceSaver,
            String billTypeCode, GKConfigFactory configFactory,
            GKcollectInterface collectinterface, String collectBillTypeCode,
            String controlType) {
        super();
        this.validator = validator;
        this.balanceSaver = balanceSaver;
        this.configFactory = configFactory;
        this.billTypeCode = billTypeCode;
        this.collectinterface = collectinterface;
        this.collectBillTypeCode = collectBillTypeCode;
        this.controlType = controlType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.gartetia.gp.core.action.ServletAction#execute(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public String execute(HttpServletRequest request,
            HttpServletResponse response) throws BusinessException {
        // The component ID's first two characters select the option flag that controls the balance
        // save.
        String compo = (String) request.getAttribute("componame");
        String nds=(String)SessionUtils.getAttribute(request, "svNd");
        
        GKConfig config = configFactory.getGKConfig(nds, this.billTypeCode);

        //判断征收单是否被征收退回，并设置相关request属性
        this.processGiveBackDraft(request);
        // 校验,调用余额数据保存操作
        String needBalanceSaver = (String) request.getAttribute("needBalanceSaver");
        // A missing attribute defaults to "true", so validation runs unless a caller set the
        // attribute to some other value beforehand. processGiveBackDraft can only set it to
        // "true".
        if (needBalanceSaver == null) {
            needBalanceSaver = "true";
        }
        if (needBalanceSaver.equalsIgnoreCase("true")) {
            // Validation runs whenever the balance branch is taken, whatever the option flag says.
            this.validator.validate(config, request);
            String decBalFlag = getGkOptionValue.getDecBalFlag(compo.substring(0, 2));
            // Only flag "0" saves balance data, matching the flag check in the delete and rework
            // code.
            if(decBalFlag.equalsIgnoreCase("0")){
    			balanceSaver.save(request);
            }	
        }

        String result = this.saveMainData(request);
        // The save result is expected to be XML whose first "info" element carries a "success"
        // attribute.
        Document doc = XMLTools.stringToDocument(result);
        String saveSuccess = doc.getElementsByTagName("info").item(0)
                .getAttributes().getNamedItem("success").getNodeValue();
        // The comparison ignores case. On any other value the save result is returned unchanged
        // and no collection data is generated.
        if (saveSuccess.equalsIgnoreCase("true")) {
            // The interface's return value replaces the save result as the response.
            result = collectinterface.genCollectData(request, result,
                    this.collectBillTypeCode);
        }

        this.setResultstring(result);
        return "success";

    }

    private boolean isGiveBackDraft(String instanceId, String compoId)
            throws BusinessException {
        boolean rtn = false;
        // Without an instance ID, the document is never treated as sent back and no query runs.
        if (instanceId == null || instanceId.length() == 0) {
            return rtn;
        }
        StringBuffer sql = new StringBuffer();
        // The status is read from the component's master table, as given by its metadata.
        String tableName = MetaManager.getCompoMeta(compoId).getMasterTable();
        sql.append("SELECT A_STATUS_CODE FROM ");
        sql.append(tableName);
        sql.append(" WHERE PROCESS_INST_ID='");
        // The instance ID is embedded as a SQL literal, so each single quote is doubled; for
        // example, a'b becomes 'a''b'.
        sql.append(instanceId.replace("'", "''"));
        sql.append("'");

        String s = Tool.getSingleFieldValue(sql.toString(), "A_STATUS_CODE", "");
        // Status "4" or "2" is what the rework actions set when the workflow is sent back.
        if (s != null && (s.equalsIgnoreCase("4") || s.equalsIgnoreCase("2"))) {
            rtn = true;// 被征收不通过,因此改变原状态
        }
        return rtn;
    }

    /**
     * 判断是否被征收退回,同时设置相关request属性
     * 
     * @param request
     * @throws BusinessException
     */
    private void processGiveBackDraft(HttpServletRequest request)
            throws BusinessException {

        //征收单的实例ID
        String collectInstanceId = (String) request
                .getAttribute("CollectInstId");
        
        //征收单的元件id
        String compoId = (String) request.getAttribute("componame");
        // The collection instance comes from the "CollectInstId" attribute, not from "instanceId".
        boolean isGiveBack = isGiveBackDraft(collectInstanceId, compoId);//判断征收单是否为中间态
        if (isGiveBack) {
            request.setAttribute("needBalanceSaver", "true");
        }
        // "givebackDraft" is always set, to "true" or "false", for later steps on the same
        // request.
        request.setAttribute("givebackDraft", String.valueOf(isGiveBack));
    }

    private String saveMainData(HttpServletRequest request)
            throws BusinessException {
        String rtn;
        // The facade is fetched from the application context under the bean name "serviceFacade".
        ServiceFacade sf = ((ServiceFacade) ApplusContext
                .getBean("serviceFacade"));
        // The "data" and "isdigest" request attributes are passed as the save payload and its
        // option. The facade's result string is returned as is.
        rtn = sf
                .saveWithThrow((String) request.getAttribute("data"),
                        (String) request.getAttribute("isdigest"), request);
        return rtn;
    }

}
