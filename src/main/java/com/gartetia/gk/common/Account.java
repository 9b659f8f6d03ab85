/*
 * Turns business documents, each an AccountVO with a master row and detail rows, into double-entry
 * accounting vouchers. A voucher template comes either from MA_CP_GLVOU_MODE, matched by year,
 * bill type, voucher kind and company and optionally operation type and fund, or ready-made from
 * the caller. Debit and credit account codes come from that template, or from account relation
 * rules resolved per detail row by getAccountSubject and its helpers. Detail rows become debit and
 * credit items on an IVoucher from the voucherManager bean, each item carrying an assistant with
 * the amount, budget code, company, remark and up to eight auxiliary item values; a carryforward
 * amount adds a second pair. The voucher is saved once after all rows, may then be merged by
 * subject, and its ID is returned, while system options read through GeneralFunc.getOption steer
 * the company source, credit merging, remark choice and value-translation fallback.
 */
package com.gartetia.gk.common;

import com.gartetia.gk.vo.AccountVO;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.util.StringTools;
import com.gartetia.pubInterface.IAssistant;
import com.gartetia.pubInterface.IVoucher;
import com.gartetia.pubInterface.IVoucherItem;
import com.gartetia.pubInterface.IVoucherManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Instances carry state between calls in accountId, so a caller that needs the account set used
 * for a voucher reads getAccountId on the same instance after the makeVoucher call.
 */
public class Account {
  
  private static final Logger log = Logger.getLogger(Account.class);
  
  /**
   * Account set ID of the template behind the last voucher built; empty until a call records it.
   * makeVoucher variants set it after a successful save, while makeVoucherAM and makeVoucherAMVOU
   * set it before building, so a failure there still changes it.
   */
  private String accountId = "";
  
  /**
   * Builds one voucher from a single document. Each detail row with a nonzero main amount yields a
   * debit and a credit item, and a nonzero carryforward amount yields a second debit/credit pair
   * from the carryforward template. All items go on one voucher that is saved once at the end; the
   * voucher ID is returned and the template's account set is stored in accountId.
   */
  public String makeVoucher(AccountVO avo)
    throws SQLException, BusinessException
  {
    Hashtable masterData = avo.getMaster();
    
    // Validation runs before any query, so a missing system code, bill type, account kind or
    // company fails fast with a BusinessException.
    checkAVOinfo(avo);
    
    String queryBillTypeCode = avo.getBillTypeCode();
    String voucherKind = avo.getAccountKindCode();
    String coCode = avo.getCoCode();
    // For account kind 03, any value of OPT_CP_ACCOUNT_KIND03_1 other than "0" switches the
    // company to the master row's CO_CODE instead of the VO's own code; checkAVOinfo applies the
    // same rule, so the company it validated is the one used here.
    String optCpAccountSlipType = GeneralFunc.getOption("OPT_CP_ACCOUNT_KIND03_1");
    if ((avo.getAccountKindCode().equals("03")) && (!optCpAccountSlipType.equals("0"))) {
      coCode = Tool.getFieldStringValue(masterData, "CO_CODE");
    }
    // The master row takes priority for operation type and fund; the VO's own values are only the
    // fallback when the master field is blank.
    String operationCode = Tool.getFieldStringValue(masterData, "OPERATION_TYPE_CODE");
    if (operationCode.equals("")) {
      operationCode = avo.getOperationTypeCode();
    }
    String fundCode = Tool.getFieldStringValue(masterData, "FUND_CODE");
    if (fundCode.equals("")) {
      fundCode = avo.getFundCode();
    }
    // Request object for getVouModelInfo. It is kept after the main lookup and reused unchanged
    // for the carryforward template lookup, which differs only in the bill type passed.
    TableData temp = new TableData();
    temp.setField("FUND_CODE", fundCode);
    temp.setField("OPERATION_TYPE_CODE", operationCode);
    temp.setField("ACCOUNT_KIND_CODE", voucherKind);
    temp.setField("CO_CODE", coCode);
    temp.setField("YEAR", String.valueOf(avo.getYear()));
    // getVouModelInfo throws when more than one template matches, and on zero matches only when
    // OPT_GKAMVOU_ISSET is N; otherwise it returns an empty TableData.
    TableData vouModeInfo = getVouModelInfo(temp, queryBillTypeCode);
    // The template's account set picks the ledger that createVoucher opens and is also what
    // accountId records after a successful save.
    String accountId = vouModeInfo.getFieldValue("ACCOUNT_ID");
    String vouType = vouModeInfo.getFieldValue("VOU_TYPE_CODED");
    // Carryforward template, loaded inside the loop only for rows with a nonzero carryforward
    // amount. The credit-side carryforward block below tests the same condition, so it always
    // finds this set for the current row.
    TableData vouModeInfo_cf = null;

    // The month is characters 5 and 6 of the transaction date, so the date must be a string of
    // form yyyy-MM-dd; a month part of "07" gives period 7. Here the transaction date decides the
    // period even when a separate voucher date is set.
    String month = avo.getTransactionDate().substring(5, 7);
    

    // The voucher is created for header company, template account set, VO year and that month;
    // items are added to it in the loop below.
    IVoucherManager vouManager = (IVoucherManager)ApplusContext.getBean("voucherManager");
    IVoucher voucher = vouManager.createVoucher(coCode, accountId, avo.getYear(), Integer.parseInt(month));

    // Header fields are filled before any item exists; the coCode and accountId passed here are
    // the header values, not the per-row ones assigned later.
    setVoucherMainInfo(voucher, avo, coCode, vouType, accountId);
    

    // A document without detail rows is rejected before any item is created.
    Iterator it = avo.getDetail().iterator();
    if (!it.hasNext()) {
      throw new BusinessException("没有明细信息!");
    }
    while (it.hasNext())
    {
      Hashtable details = (Hashtable)it.next();
      
      String debitSubjectCode = "";
      // When the template names a debit account relation, the account is resolved per row from the
      // row's own values by getAccountSubject; a null or empty result falls back to the template's
      // fixed DR_ACC_CODE. Without a relation the fixed code is used directly.
      String drRelationId = vouModeInfo.getFieldValue("DR_ACC_RELATION_ID");
      if (!drRelationId.equals(""))
      {
        debitSubjectCode = getAccountSubject(drRelationId, details, avo);
        if ((debitSubjectCode == null) || (debitSubjectCode.equalsIgnoreCase(""))) {
          debitSubjectCode = vouModeInfo.getFieldValue("DR_ACC_CODE");
        }
      }
      else
      {
        debitSubjectCode = vouModeInfo.getFieldValue("DR_ACC_CODE");
      }
      // Checked per row because a relation can resolve differently for each detail; if neither
      // relation nor fixed code gives an account, the whole voucher is abandoned with this
      // message.
      checkAccCodeIsNull(debitSubjectCode, "借方科目不能为空！");
      
      String creditSubjectCode = "";
      // Credit side resolves exactly like the debit side, using the template's credit relation and
      // CR_ACC_CODE.
      String crRelationId = vouModeInfo.getFieldValue("CR_ACC_RELATION_ID");
      if (!crRelationId.equals(""))
      {
        creditSubjectCode = getAccountSubject(crRelationId, details, avo);
        if ((creditSubjectCode == null) || (creditSubjectCode.equalsIgnoreCase(""))) {
          creditSubjectCode = vouModeInfo.getFieldValue("CR_ACC_CODE");
        }
      }
      else
      {
        creditSubjectCode = vouModeInfo.getFieldValue("CR_ACC_CODE");
      }
      checkAccCodeIsNull(creditSubjectCode, "贷方科目不能为空！");
      
      // The detail's budget code is attached to every assistant built for this row, main and
      // carryforward alike.
      String budgetCode = (String)details.get("B_ACC_CODE");
      // From here on coCode holds the detail row's company and is used as the assistants' in-out
      // company. The voucher header already used the header company, and each later row overwrites
      // this variable again.
      coCode = (String)details.get("CO_CODE");
      
      // The field holding the amount is named by the VO, so each business system can point at its
      // own money column.
      String moneyFieldName = Tool.getFieldStringValue(details, avo.getMoneyFieldName());
      // Double.parseDouble throws NumberFormatException for a blank or non-numeric value, which is
      // not turned into a BusinessException.
      double money = Double.parseDouble(moneyFieldName);
      double intepoBank = 0.0D;
      // With a carryforward bill type, the main amount becomes Tool.getDifference of the row total
      // and its carryforward part, and the carryforward part itself is kept in intepoBank for its
      // own debit/credit pair.
      if (!avo.getCarryforwardBillTypeCode().equals(""))
      {
        money = Tool.getDifference(money, Double.parseDouble(Tool.getFieldStringValue(details, avo.getCarryforwardMoneyFieldName())));
        intepoBank = Double.parseDouble(Tool.getFieldStringValue(details, avo.getCarryforwardMoneyFieldName()));
      }
      // A zero main amount creates no main debit item; negative amounts still pass because the
      // test uses the absolute value.
      if (Math.abs(money) > 0.0D)
      {
        IVoucherItem daccVouItem = voucher.createVoucherItem(debitSubjectCode);
        IAssistant assistant = daccVouItem.createAssistant();
        constructDaccInfo(daccVouItem, assistant, masterData, details, vouModeInfo, avo, money, budgetCode, coCode);
      }
      // Carryforward items are built only when a carryforward bill type is set and the
      // carryforward amount is nonzero; the template lookup repeats for each such row.
      if ((!avo.getCarryforwardBillTypeCode().equals("")) && (Math.abs(intepoBank) > 0.0D))
      {
        vouModeInfo_cf = getVouModelInfo(temp, avo.getCarryforwardBillTypeCode());
        String carryforwardDebitSubjectCode = "";
        String carryforwardDrRelationId = vouModeInfo_cf.getFieldValue("DR_ACC_RELATION_ID");
        if (!carryforwardDrRelationId.equals(""))
        {
          carryforwardDebitSubjectCode = getAccountSubject(carryforwardDrRelationId, details, avo);
          if ((carryforwardDebitSubjectCode == null) || (carryforwardDebitSubjectCode.equalsIgnoreCase(""))) {
            carryforwardDebitSubjectCode = vouModeInfo_cf.getFieldValue("DR_ACC_CODE");
          }
        }
        else
        {
          carryforwardDebitSubjectCode = vouModeInfo_cf.getFieldValue("DR_ACC_CODE");
        }
        // The carryforward debit item is always a new item, whatever the credit merge option says.
        IVoucherItem cfDaccVouItem = voucher.createVoucherItem(carryforwardDebitSubjectCode);
        IAssistant cfAssistant = cfDaccVouItem.createAssistant();
        constructDaccInfo(cfDaccVouItem, cfAssistant, masterData, details, vouModeInfo_cf, avo, intepoBank, budgetCode, coCode);
      }
      // Resolved once per row, but the result depends only on voucherKind and system options, so
      // it is the same for every row.
      String crMerge = getCrMerge(voucherKind, "OPT_CP_ACCOUNT_CRSUBJECT_MERGE");
      if (Math.abs(money) > 0.0D)
      {
        IVoucherItem caccVouItem = null;
        // With merging on, rows whose credit resolves to the same subject share one voucher item;
        // each row still adds its own assistant, and constructCaccInfo then recomputes the item
        // amount from all assistants on it. Debit items are never shared this way.
        if (crMerge.equalsIgnoreCase("Y")) {
          caccVouItem = voucher.findOrCreateVoucherItem(creditSubjectCode);
        } else {
          caccVouItem = voucher.createVoucherItem(creditSubjectCode);
        }
        IAssistant assistant = caccVouItem.createAssistant();
        constructCaccInfo(caccVouItem, assistant, masterData, details, vouModeInfo, avo, money, budgetCode, coCode);
      }
      // Same condition as the carryforward debit block, so vouModeInfo_cf has already been loaded
      // for this row.
      if ((!avo.getCarryforwardBillTypeCode().equals("")) && (Math.abs(intepoBank) > 0.0D))
      {
        String carryforwardCreditSubjectCode = "";
        String carryforwardCrRelationId = vouModeInfo_cf.getFieldValue("CR_ACC_RELATION_ID");
        if (!carryforwardCrRelationId.equals(""))
        {
          carryforwardCreditSubjectCode = getAccountSubject(carryforwardCrRelationId, details, avo);
          if ((carryforwardCreditSubjectCode == null) || (carryforwardCreditSubjectCode.equalsIgnoreCase(""))) {
            carryforwardCreditSubjectCode = vouModeInfo_cf.getFieldValue("CR_ACC_CODE");
          }
        }
        else
        {
          carryforwardCreditSubjectCode = vouModeInfo_cf.getFieldValue("CR_ACC_CODE");
        }
        IVoucherItem cfCaccVouItem = null;
        if (crMerge.equalsIgnoreCase("Y")) {
          cfCaccVouItem = voucher.findOrCreateVoucherItem(carryforwardCreditSubjectCode);
        } else {
          cfCaccVouItem = voucher.createVoucherItem(carryforwardCreditSubjectCode);
        }
        IAssistant cfAssistant = cfCaccVouItem.createAssistant();
        constructCaccInfo(cfCaccVouItem, cfAssistant, masterData, details, vouModeInfo_cf, avo, intepoBank, budgetCode, coCode);
      }
    }
    try
    {
      // The voucher is saved once after every row is built. mergesubject is called only after the
      // save, and only when OPT_CP_ACCOUNT_SUBJECT_MERGE (its voucher-kind variant first) resolves
      // to Y.
      voucher.save();
      String opt_cp_account_sub_merge = getCrMerge(voucherKind, "OPT_CP_ACCOUNT_SUBJECT_MERGE");
      if (opt_cp_account_sub_merge.equalsIgnoreCase("Y")) {
        voucher.mergesubject();
      }
    }
    catch (SQLException sqle)
    {
      // Only SQLException is converted here; its message goes to the log and the caller receives a
      // generic BusinessException.
      log.error("保存凭证时出错。" + sqle.getMessage(), sqle);
      throw new BusinessException("保存凭证时出错。", null);
    }
    String voucherID = voucher.getVoucherID();
    // A save that yields no voucher ID counts as a failure, so callers never receive null.
    if (voucherID == null) {
      throw new BusinessException("生成的凭证号为空。", null);
    }
    // Recorded only after a successful save, so a call that throws leaves the previous account set
    // in place.
    setAccountId(accountId);
    return voucherID;
  }
  
  /**
   * Resolves a Y/N switch from options, preferring the voucher-kind-specific option (the code plus
   * the kind, e.g. OPT_CP_ACCOUNT_CRSUBJECT_MERGE03 for kind 03) when it is non-blank, then the
   * generic option, and finally "N" when both are missing.
   */
  private String getCrMerge(String voucherKind, String conProjCode)
  {
    String odds = null;
    String crSubMerge = GeneralFunc.getOption(conProjCode);
    String crSubject = GeneralFunc.getOption(conProjCode + voucherKind);
    if ((crSubject != null) && (crSubject.trim().length() > 0)) {
      crSubMerge = crSubject;
    }
    if (crSubMerge == null) {
      crSubMerge = "N";
    }
    return crSubMerge;
  }
  
  /**
   * Doubles single quotes so a value can sit inside a single-quoted SQL literal: O'Brien becomes
   * O''Brien. A null input returns null, which string concatenation and StringBuffer.append render
   * as the text null.
   */
  private static String quoteLiteral(String value)
  {
    if (value == null) {
      return null;
    }
    return value.replaceAll("'", "''");
  }
  
  /**
   * Finds the one template matching the request's year, account kind and company plus the given
   * bill type, optionally narrowed by operation type and fund, with account, relation and
   * account-set names pulled in by sub-selects. When the request also carries a budget code, the
   * template's debit and credit relations are resolved to concrete accounts through
   * getRelationAcccode, replacing the fixed codes and names.
   */
  public TableData getVouModelInfo(TableData request, String queryBillTypeCode)
    throws SQLException, BusinessException
  {
    String fundCode = request.getFieldValue("FUND_CODE");
    String operationTypeCode = request.getFieldValue("OPERATION_TYPE_CODE");
    String accountKindCode = request.getFieldValue("ACCOUNT_KIND_CODE");
    String coCode = request.getFieldValue("CO_CODE");
    String year = request.getFieldValue("YEAR");
    String b_AccCode = request.getFieldValue("B_ACC_CODE");
    String pay_AccCode = request.getFieldValue("PAY_ACCCODE");
    String strSql1 = "";
    String isSet = GeneralFunc.getOption("OPT_GKAMVOU_ISSET");
    // An operation type of "*" or blank means any operation type, so no filter or parameter is
    // added; a blank fund likewise drops the fund filter.
    if ((!operationTypeCode.equals("*")) && (!operationTypeCode.equals(""))) {
      strSql1 = " AND OPERATION_TYPE_CODE=?";
    }
    String strSql2 = "";
    if (!fundCode.equals("")) {
      strSql2 = " AND FUND_CODE=?";
    }
    StringBuffer strSql = new StringBuffer();
    strSql.append("SELECT DR_ACC_CODE,CR_ACC_CODE,DR_ASS_RELATION_ID,CR_ASS_RELATION_ID")
      .append(",(SELECT ACC_NAME FROM V_MA_GL_COA_ACC WHERE ND=A.ND AND ACC_CODE=A.DR_ACC_CODE AND CO_CODE1=A.CO_CODE AND ACCOUNT_ID1=A.ACCOUNT_ID) DR_ACC_NAME")
      .append(",(SELECT ACC_NAME FROM V_MA_GL_COA_ACC WHERE ND=A.ND AND ACC_CODE=A.CR_ACC_CODE AND CO_CODE1=A.CO_CODE AND ACCOUNT_ID1=A.ACCOUNT_ID) CR_ACC_NAME")
      .append(",(SELECT ASS_RELATION_NAME FROM MA_CP_GLVOU_ASS_R WHERE ASS_RELATION_ID = A.DR_ASS_RELATION_ID AND ND=A.ND) DR_ASS_RELATION_NAME")
      .append(",(SELECT ASS_RELATION_NAME FROM MA_CP_GLVOU_ASS_R WHERE ASS_RELATION_ID = A.CR_ASS_RELATION_ID AND ND=A.ND) CR_ASS_RELATION_NAME")
      .append(",VOU_TYPE_CODED,ACCOUNT_ID,")
      .append("(SELECT ACCOUNT_NAME FROM MA_CO_ACC where ACCOUNT_ID=A.ACCOUNT_ID AND CO_CODE=A.CO_CODE AND ND=A.ND AND ROWNUM=1) ACCOUNT_NAME")
      .append(",DR_ACC_RELATION_ID").append(",VOU_MODE_ID,VOU_MODE_NAME")
      .append(",CR_ACC_RELATION_ID").append(" FROM MA_CP_GLVOU_MODE A WHERE ND=?")
      .append(" AND BILL_TYPE_CODE=?")
      .append(" AND VOU_KIND_CODE=?")
      .append(strSql1).append(strSql2)
      .append(" AND CO_CODE=?");
    
    // parameters follow the order of the placeholders above
    List params = new ArrayList();
    params.add(year);
    params.add(queryBillTypeCode);
    params.add(accountKindCode);
    // With an operation type given and fund blank, the array holds year, bill type, kind,
    // operation type and company: five values for the five placeholders.
    if (strSql1.length() > 0) {
      params.add(operationTypeCode);
    }
    if (strSql2.length() > 0) {
      params.add(fundCode);
    }
    params.add(coCode);
    Delta result = executesql("查询凭证模板的信息：", strSql.toString(), params.toArray());
    // Zero rows is an error only when OPT_GKAMVOU_ISSET is N; otherwise an empty TableData is
    // returned and callers see blank codes.
    if ((result.size() == 0) && (isSet.equalsIgnoreCase("N"))) {
      throw new BusinessException("没有取到凭证模板，请设置凭证模板！");
    }
    // More than one match always fails, whatever the option, and the message lists operation type,
    // fund and company so the duplicate templates can be found.
    if (result.size() > 1) {
      throw new BusinessException("得到的凭证模板多于一个，其相关信息为：\n 业务类型为：" + operationTypeCode + " 资金性质为：" + fundCode + "预算单位为：" + coCode + "，请设置唯一模板！");
    }
    Iterator it = result.iterator();
    TableData accRelationCode = new TableData();
    if (it.hasNext())
    {
      accRelationCode = (TableData)it.next();
      String drAccRelationId = accRelationCode.getFieldValue("DR_ACC_RELATION_ID");
      String crAccRelationId = accRelationCode.getFieldValue("CR_ACC_RELATION_ID");
      // The relation override needs both a relation ID on the template and a budget code in the
      // request; a blank resolved account keeps the template's fixed code and name.
      if ((!drAccRelationId.equalsIgnoreCase("")) && (!b_AccCode.equalsIgnoreCase("")))
      {
        TableData acDebit = getRelationAcccode(drAccRelationId, pay_AccCode, b_AccCode, year);
        String acDebitCode = acDebit.getFieldValue("ACC_CODE");
        if ((acDebitCode != null) && (!acDebitCode.equalsIgnoreCase(""))) {
          accRelationCode.setField("DR_ACC_CODE", acDebitCode);
          accRelationCode.setField("DR_ACC_NAME", acDebit.getFieldValue("ACC_NAME"));
        }
      }
      if ((!crAccRelationId.equalsIgnoreCase("")) && (!b_AccCode.equalsIgnoreCase("")))
      {
        TableData acCredit = getRelationAcccode(crAccRelationId, pay_AccCode, b_AccCode, year);
        String acCreditCode = acCredit.getFieldValue("ACC_CODE");
        if ((acCreditCode != null) && (!acCreditCode.equalsIgnoreCase("")))
        {
          accRelationCode.setField("CR_ACC_CODE", acCreditCode);
          accRelationCode.setField("CR_ACC_NAME", acCredit.getFieldValue("ACC_NAME"));
        }
      }
    }
    return accRelationCode;
  }
  
  /**
   * Resolves one account relation to an account code and name, using the pay account for bank-type
   * relations and the budget code otherwise. All detail rows of the relation for the year are
   * scanned, and each matching row overwrites the result, so the last match in query order wins.
   */
  private TableData getRelationAcccode(String accRelationId, String pay_AccCode, String b_AccCode, String strYear)
    throws SQLException, BusinessException
  {
    StringBuffer strSqlAss = new StringBuffer();
    String corrCode = "";
    strSqlAss.append("SELECT M.*,D.*,");
    strSqlAss.append(" (SELECT ACC_NAME FROM V_MA_GL_COA_ACC B  WHERE B.ACC_CODE= D.ACC_CODE ");
    strSqlAss.append(" AND B.ND=D.ND AND B.ACCOUNT_ID1 = M.ACCOUNT_ID  AND B.CO_CODE1 = M.CO_CODE ) ACC_NAME ");
    strSqlAss.append(" FROM MA_CP_GLVOU_ACC_R M");
    strSqlAss.append(",MA_CP_GLVOU_ACC_R_DETAIL D ");
    strSqlAss.append(" WHERE M.ACC_RELATION_ID = D.ACC_RELATION_ID");
    strSqlAss.append(" AND M.ND = D.ND");
    strSqlAss.append(" AND M.ACC_RELATION_ID=?");
    strSqlAss.append(" AND M.ND=?");
    String[] params = new String[2];
    params[0] = accRelationId;
    params[1] = strYear;
    Delta result = executesql("根据科目关系获取会计科目信息：", strSqlAss.toString(), params);
    TableData accCode = new TableData();
    // An empty result returns an empty TableData, which leaves the template's fixed codes in place
    // in the caller.
    if (!result.isEmpty())
    {
      for (Iterator it = result.iterator(); it.hasNext();)
      {
        TableData resultUnit = (TableData)it.next();
        String accAssCodeType = resultUnit.getFieldValue("ACC_RELATION_TYPE_CODE");
        // Type 02 matches bank account rows; only the row whose bank account number equals the pay
        // account code (case-insensitive) supplies the account.
        if (accAssCodeType.equalsIgnoreCase("02"))
        {
          if (resultUnit.getFieldValue("BANK_ACC_NO").equalsIgnoreCase(pay_AccCode))
          {
            accCode.setField("ACC_CODE", resultUnit.getFieldValue("ACC_CODE"));
            accCode.setField("ACC_NAME", resultUnit.getFieldValue("ACC_NAME"));
          }
        }
        else if (accAssCodeType.equalsIgnoreCase("01"))
        {
          String corrCodeTmp = resultUnit.getFieldValue("B_ACC_CODE");
          // Type 01 matches when the budget code starts with the row's configured budget code:
          // budget code 20101 matches a row with 201. The account itself then comes from the
          // level-by-level search, not from that row.
          if ((b_AccCode.indexOf(corrCodeTmp) == 0) && (corrCodeTmp != null) && (!corrCodeTmp.equalsIgnoreCase("")))
          {
            accCode.setField("ACC_CODE", getAccCodeByCodeValueAndLevel(Integer.parseInt(strYear), accRelationId, "B_ACC_CODE", b_AccCode, "OPT_BACC_LEVEL"));
            
            accCode.setField("ACC_NAME", resultUnit.getFieldValue("ACC_NAME"));
          }
        }
        else if (accAssCodeType.equals("CO_CODE"))
        {
          // Here the company code comes from the relation row itself, not from the request, before
          // the level-by-level search with OPT_CO_CODE.
          String coCode = resultUnit.getFieldValue(accAssCodeType);
          accCode.setField("ACC_CODE", getAccCodeByCodeValueAndLevel(Integer.parseInt(strYear), accRelationId, "CO_CODE", coCode, "OPT_CO_CODE"));
          

          accCode.setField("ACC_NAME", resultUnit.getFieldValue("ACC_NAME"));
        }
        else if (accAssCodeType.equalsIgnoreCase("PROJECT_CODE"))
        {
          // Project relations match by prefix, using the row's own project code as the value to
          // look up.
          accCode.setField("ACC_CODE", getLikeAccCodeByRelationType(accAssCodeType, resultUnit.getFieldValue(accAssCodeType), Integer.parseInt(strYear), accRelationId));
          

          accCode.setField("ACC_NAME", resultUnit.getFieldValue("ACC_NAME"));
        }
        else
        {
          // Any other relation type is used as a column name and matched exactly against the row's
          // value for that column.
          accCode.setField("ACC_CODE", getAccCodeByRelationType(accAssCodeType, resultUnit.getFieldValue(accAssCodeType), Integer.parseInt(strYear), accRelationId));
          

          accCode.setField("ACC_NAME", resultUnit.getFieldValue("ACC_NAME"));
        }
      }
    }
    return accCode;
  }
  
  /**
   * Runs a parameterized query through DBHelper.queryToDelta after logging the label and SQL at
   * debug level. Every exception, not only SQLException, becomes a BusinessException that names
   * the label, so the declared SQLException never actually escapes.
   */
  public Delta executesql(String pre, String sql, Object[] objs)
    throws SQLException, BusinessException
  {
    log.debug(pre + sql);
    Delta data = new Delta();
    try
    {
      data = DBHelper.queryToDelta(sql, objs);
    }
    catch (Exception ex)
    {
      // The stack trace goes to standard error and the message to the log; the thrown
      // BusinessException carries only the label.
      ex.printStackTrace();
      log.error(ex.getMessage());
      throw new BusinessException("执行sql语句: " + pre + " 出错！");
    }
    return data;
  }
  
  /**
   * Rejects a VO whose system code, bill type, account kind or effective company is blank, in that
   * order; the first missing value decides the message.
   */
  private void checkAVOinfo(AccountVO avo)
    throws BusinessException
  {
    String coCode = avo.getCoCode();
    Hashtable masterData = avo.getMaster();
    if (avo.getSystemCode().equals("")) {
      throw new BusinessException("业务系统编码值不能为空!");
    }
    if (avo.getBillTypeCode().equals("")) {
      throw new BusinessException("单据代码不能为空!");
    }
    if (avo.getAccountKindCode().equals("")) {
      throw new BusinessException("记帐类型值不能为空!");
    }
    // Applies the same kind-03 company rule as makeVoucher, so the company validated is the one
    // the voucher will use.
    String optCpAccountSlipType = GeneralFunc.getOption("OPT_CP_ACCOUNT_KIND03_1");
    if ((avo.getAccountKindCode().equals("03")) && (!optCpAccountSlipType.equals("0"))) {
      coCode = Tool.getFieldStringValue(masterData, "CO_CODE");
    }
    if ((coCode == null) || (coCode.equals(""))) {
      throw new BusinessException("单位代码值不能为空!");
    }
  }
  
  /**
   * Shared guard for resolved account codes: null and empty are both rejected with the caller's
   * message.
   */
  private void checkAccCodeIsNull(String accCode, String error)
    throws BusinessException
  {
    if ((accCode == null) || (accCode.equals(""))) {
      throw new BusinessException(error);
    }
  }
  
  /**
   * Fills the voucher header. The status is always Open, and source, source name, component,
   * creator, voucher type and description come from the VO and template.
   */
  private void setVoucherMainInfo(IVoucher voucher, AccountVO avo, String coCode, String vouType, String accountId)
    throws NumberFormatException, BusinessException
  {
    voucher.setCreateDate(Tool.getSqlDate(avo.getSystemDate()));
    String voucherDate = avo.getVouDate();
    // A null or blank voucher date falls back to the transaction date; both pass through
    // Tool.getSqlDate.
    if ((voucherDate == null) || (voucherDate.trim().length() == 0)) {
      voucher.setVoucherDate(Tool.getSqlDate(avo.getTransactionDate()));
    } else {
      voucher.setVoucherDate(Tool.getSqlDate(voucherDate));
    }
    voucher.setStatus("Open");
    voucher.setSource(avo.getSystemCode());
    voucher.setSourceZH(avo.getSystemName());
    voucher.setCompoSource(avo.getCompoCode());
    voucher.setCreator(avo.getUserCode());
    voucher.setVoucherType(vouType);
    voucher.setDescription(avo.getSummary());
  }
  
  /**
   * Fills one debit assistant for a detail row and attaches it to the given item. Amount, budget
   * code, company, currency RMB, the row's REMARK, project and outlay are set directly; auxiliary
   * slots come from the template's debit assistant relation. The returned message string is not
   * used by any caller in this class.
   */
  private String constructDaccInfo(IVoucherItem daccVouItem, IAssistant assistant, Hashtable masterData, Hashtable details, TableData vouModeInfo, AccountVO avo, double hjMoney, String budgetCode, String coCode)
    throws BusinessException
  {
    // Direction 1 marks the debit side; constructCaccInfo uses -1 for credit.
    assistant.setDirection(1);
    assistant.setAmount(hjMoney);
    assistant.setBudgetCode(budgetCode);
    assistant.setInOutCompany(coCode);
    assistant.setCurrencyCode("RMB");
    // The detail row's REMARK serves as the assistant's bodno and, when the list-remark option is
    // Y, also as the item description.
    String bodNo = (String)details.get("REMARK");
    assistant.setBodno(bodNo);
    

    assistant.setItemCode((String)details.get("PROJECT_CODE"));
    assistant.setOutlayCode((String)details.get("OUTLAY_CODE"));
    
    // Each mapping row names a detail field (ASS_ELEMENT_CODE) and a target slot (ACC_ITEM_CODE),
    // read in slot order for the template's debit assistant relation and year.
    ArrayList results = Tool.getListResult(selectMA_CP_GLVOU_ASS_R_DETAIL(avo, vouModeInfo.getFieldValue("DR_ASS_RELATION_ID")));
    for (Iterator it = results.iterator(); it.hasNext();)
    {
      Hashtable result = (Hashtable)it.next();
      String accItemCode = Tool.getFieldStringValue(result, "ACC_ITEM_CODE");
      String assElementCode = Tool.getFieldStringValue(result, "ASS_ELEMENT_CODE");
      String tnsRelationId = Tool.getFieldStringValue(result, "TNS_RELATION_ID");
      String assistantValue;
      // A translation relation maps the detail value through MA_CP_GLVOU_TNS_R_DETAIL via
      // getAssistantValue; without one the raw detail value is used.
      if (!tnsRelationId.equals(""))
      {
        String tmp = Tool.getFieldStringValue(details, assElementCode);
        assistantValue = getAssistantValue(tnsRelationId, tmp, avo);
      }
      else
      {
        assistantValue = Tool.getFieldStringValue(details, assElementCode);
      }
      // Only slot codes ACC_ITEM1 to ACC_ITEM8 (any letter case) are applied, by calling setItem1
      // to setItem8 through reflection; any other code is ignored without error.
      for (int i = 1; i <= 8; i++) {
        if (accItemCode.equalsIgnoreCase("ACC_ITEM" + i))
        {
          Tool.freeInvokeMethod(assistant, "setItem" + i, assistantValue);
          log.debug("debitAssistant;" + accItemCode + ";" + "setItem" + i + "(" + assistantValue + ")" + ";" + "getItem" + i + "()=" + Tool.getFreeInvokeResult(assistant, "getItem" + i, null));
          
          break;
        }
      }
    }
    // When the item is shared, the assistant is added next to earlier ones, and the item amount is
    // recalculated from all of them rather than set to this row's amount.
    daccVouItem.addAssistant(assistant);
    daccVouItem.setDirection(1);
    daccVouItem.setAmount(daccVouItem.caculateAmount());
    String summary = avo.getSummary();
    String headRemark = (String)masterData.get("REMARK");
    // Description priority: template D_REMARK, then master REMARK, then the VO summary;
    // OPT_CP_ACCOUNT_SET_LISTREMARK = Y overrides all of them with the detail row's REMARK.
    String headDRemark = vouModeInfo.getFieldValue("D_REMARK");
    if ((headDRemark.equalsIgnoreCase("")) || (headDRemark == null)) {
      headDRemark = headRemark;
    }
    if ((headDRemark == null) || (headDRemark.equals(""))) {
      headDRemark = summary;
    }
    String opt_cp_account_set_listremark = GeneralFunc.getOption("OPT_CP_ACCOUNT_SET_LISTREMARK");
    if (opt_cp_account_set_listremark.equalsIgnoreCase("Y")) {
      headDRemark = bodNo;
    }
    daccVouItem.setDescription(headDRemark);
    
    return "借方信息构造完毕。";
  }
  
  /**
   * Credit counterpart of constructDaccInfo: same assistant fields and slot mapping, but direction
   * -1, the template's credit assistant relation and C_REMARK as the first-choice description.
   */
  private String constructCaccInfo(IVoucherItem caccVouItem, IAssistant assistant, Hashtable masterData, Hashtable details, TableData vouModeInfo, AccountVO avo, double hjMoney, String budgetCode, String coCode)
    throws BusinessException
  {
    assistant.setDirection(-1);
    assistant.setAmount(hjMoney);
    assistant.setBudgetCode(budgetCode);
    assistant.setInOutCompany(coCode);
    assistant.setCurrencyCode("RMB");
    String bodNo = (String)details.get("REMARK");
    assistant.setBodno(bodNo);
    

    assistant.setItemCode((String)details.get("PROJECT_CODE"));
    assistant.setOutlayCode((String)details.get("OUTLAY_CODE"));
    

    // Mapping rows come from the credit assistant relation, so debit and credit assistants of one
    // row can fill different slots.
    ArrayList results = Tool.getListResult(selectMA_CP_GLVOU_ASS_R_DETAIL(avo, vouModeInfo.getFieldValue("CR_ASS_RELATION_ID")));
    for (Iterator it = results.iterator(); it.hasNext();)
    {
      Hashtable result = (Hashtable)it.next();
      String accItemCode = Tool.getFieldStringValue(result, "ACC_ITEM_CODE");
      String assElementCode = Tool.getFieldStringValue(result, "ASS_ELEMENT_CODE");
      String tnsRelationId = Tool.getFieldStringValue(result, "TNS_RELATION_ID");
      String assistantValue;
      if (!tnsRelationId.equals(""))
      {
        String tmp = Tool.getFieldStringValue(details, assElementCode);
        assistantValue = getAssistantValue(tnsRelationId, tmp, avo);
      }
      else
      {
        assistantValue = Tool.getFieldStringValue(details, assElementCode);
      }
      for (int i = 1; i <= 8; i++) {
        if (accItemCode.equalsIgnoreCase("ACC_ITEM" + i))
        {
          Tool.freeInvokeMethod(assistant, "setItem" + i, assistantValue);
          log.debug("creditAssistant;" + accItemCode + ";" + "setItem" + i + "(" + assistantValue + ")" + ";" + "getItem" + i + "()=" + Tool.getFreeInvokeResult(assistant, "getItem" + i, null));
          
          break;
        }
      }
    }
    caccVouItem.addAssistant(assistant);
    caccVouItem.setDirection(-1);
    caccVouItem.setAmount(caccVouItem.caculateAmount());
    String summary = avo.getSummary();
    String headRemark = (String)masterData.get("REMARK");
    // Same priority as the debit side, starting from C_REMARK: template, then master REMARK, then
    // summary, with the list-remark option overriding.
    String headCRemark = vouModeInfo.getFieldValue("C_REMARK");
    if ((headCRemark.equalsIgnoreCase("")) || (headCRemark == null)) {
      headCRemark = headRemark;
    }
    if ((headCRemark == null) || (headCRemark.equals(""))) {
      headCRemark = summary;
    }
    String opt_cp_account_set_listremark = GeneralFunc.getOption("OPT_CP_ACCOUNT_SET_LISTREMARK");
    if (opt_cp_account_set_listremark.equalsIgnoreCase("Y")) {
      headCRemark = bodNo;
    }
    caccVouItem.setDescription(headCRemark);
    return "贷方信息构造完毕。";
  }
  
  /**
   * Builds the SQL text that loads the auxiliary mapping rows of one assistant relation for the
   * VO's year, ordered by slot code so slots are filled in order; callers pass it to
   * Tool.getListResult.
   */
  private String selectMA_CP_GLVOU_ASS_R_DETAIL(AccountVO avo, String vouAssRId)
  {
    int ND_NO = avo.getYear();
    
    StringBuffer strSqlAss = new StringBuffer();
    
    strSqlAss.append("SELECT ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID ")
      .append(" FROM MA_CP_GLVOU_ASS_R_DETAIL WHERE ND = ").append(ND_NO)
      .append(" AND ASS_RELATION_ID = '").append(vouAssRId)
      .append("' ORDER BY ACC_ITEM_CODE");
    
    return strSqlAss.toString();
  }
  
  /**
   * Sums several documents into one voucher. All VOs must belong to the same account set
   * (checkAccountSet), and the header, company, bill type and voucher kind come from the first VO.
   * Each VO's detail rows are then posted with that VO's own template, operation type, fund and
   * year, and the voucher is saved once at the end.
   */
  public String makeVoucher(AccountVO[] avos)
    throws SQLException, BusinessException
  {
    // Runs the full template lookup for every VO first and throws, listing each document's account
    // set, if they differ.
    checkAccountSet(avos);
    AccountVO avo = avos[0];
    Hashtable masterData = avo.getMaster();
    if (avo.getSystemCode().equals("")) {
      throw new BusinessException("systemCode变量值为空。", null);
    }
    String queryBillTypeCode = avo.getBillTypeCode();
    if (queryBillTypeCode.equals("")) {
      throw new BusinessException("billTypeCode变量值为空。", null);
    }
    String voucherKind = avo.getAccountKindCode();
    if (voucherKind.equals("")) {
      throw new BusinessException("accountKindCode变量值为空。", null);
    }
    // Kind-03 company rule as in the single-document variant; this company is used in every VO's
    // template query, not just the first.
    String coCode = avo.getCoCode();
    String optCpAccountSlipType = GeneralFunc.getOption("OPT_CP_ACCOUNT_KIND03_1");
    if ((avo.getAccountKindCode().equals("03")) && (!optCpAccountSlipType.equals("0"))) {
      coCode = Tool.getFieldStringValue(masterData, "CO_CODE");
    }
    if (coCode.equals("")) {
      throw new BusinessException("coCode变量值为空。", null);
    }
    String operationCode = Tool.getFieldStringValue(masterData, "OPERATION_TYPE_CODE");
    if (operationCode.equals("")) {
      operationCode = avo.getOperationTypeCode();
    }
    String fundCode = Tool.getFieldStringValue(masterData, "FUND_CODE");
    if (fundCode.equals("")) {
      fundCode = avo.getFundCode();
    }
    // Filters are built as quoted literals through quoteLiteral, with "*" or blank operation type
    // and blank fund dropping their filters as in getVouModelInfo.
    StringBuffer strSql = new StringBuffer();
    String strSql1 = "";
    if ((!operationCode.equals("*")) && (!operationCode.equals(""))) {
      strSql1 = " and OPERATION_TYPE_CODE='" + quoteLiteral(operationCode) + "'";
    }
    String strSql2 = "";
    if (!fundCode.equals("")) {
      strSql2 = " and FUND_CODE='" + quoteLiteral(fundCode) + "'";
    }
    strSql.append("select VOU_MODE_ID,VOU_MODE_NAME,VOU_TYPE_CODED,ACCOUNT_ID")
      .append(",DR_ACC_RELATION_ID,DR_ACC_CODE,DR_ASS_RELATION_ID")
      .append(",CR_ACC_RELATION_ID,CR_ACC_CODE,CR_ASS_RELATION_ID")
      .append(" from MA_CP_GLVOU_MODE where ND=").append(avo.getYear())
      .append(" and BILL_TYPE_CODE='").append(quoteLiteral(queryBillTypeCode))
      .append("' and VOU_KIND_CODE='").append(quoteLiteral(voucherKind)).append("'")
      .append(strSql1).append(strSql2)
      .append(" and CO_CODE='").append(quoteLiteral(coCode)).append("'");
    // This first template supplies only the account set and voucher type for the header; each VO
    // re-queries its own template in the loop.
    Hashtable vouModeInfo = Tool.getSingleResult(strSql.toString());
    
    String accountId = Tool.getFieldStringValue(vouModeInfo, "ACCOUNT_ID");
    String vouType = Tool.getFieldStringValue(vouModeInfo, "VOU_TYPE_CODED");
    Hashtable vouModeInfo_cf = null;
    String accountId_cf = "";
    
    // Period is the first VO's transaction month, so VOs from other months still land in that
    // period.
    String month = avo.getTransactionDate().substring(5, 7);
    

    IVoucherManager vouManager = (IVoucherManager)ApplusContext.getBean("voucherManager");
    IVoucher voucher = vouManager.createVoucher(coCode, accountId, avo.getYear(), Integer.parseInt(month));

    voucher.setCreateDate(Tool.getSqlDate(avo.getSystemDate()));
    voucher.setVoucherDate(Tool.getSqlDate(avo.getTransactionDate()));
    voucher.setStatus("Open");
    voucher.setSource(avo.getSystemCode());
    voucher.setSourceZH(avo.getSystemName());
    voucher.setCompoSource(avo.getCompoCode());
    voucher.setCreator(avo.getUserCode());
    voucher.setVoucherType(vouType);
    voucher.setDescription(avo.getSummary());
    // Per VO, operation type and fund come from its master row first and its VO second, while bill
    // type, kind and company stay those of the first VO.
    for (int t = 0; t < avos.length; t++)
    {
      AccountVO avoUnit = avos[t];
      masterData = avoUnit.getMaster();
      operationCode = Tool.getFieldStringValue(masterData, "OPERATION_TYPE_CODE");
      if (operationCode.equals("")) {
        operationCode = avoUnit.getOperationTypeCode();
      }
      fundCode = Tool.getFieldStringValue(masterData, "FUND_CODE");
      if (fundCode.equals("")) {
        fundCode = avoUnit.getFundCode();
      }
      strSql1 = "";
      if ((!operationCode.equals("*")) && (!operationCode.equals(""))) {
        strSql1 = " and OPERATION_TYPE_CODE='" + quoteLiteral(operationCode) + "'";
      }
      strSql2 = "";
      if (!fundCode.equals("")) {
        strSql2 = " and FUND_CODE='" + quoteLiteral(fundCode) + "'";
      }
      // setLength(0) reuses the buffer; it must be cleared before each query because the same
      // buffer holds the template, mapping and carryforward queries in turn.
      strSql.setLength(0);
      strSql.append("select VOU_MODE_ID,VOU_MODE_NAME,VOU_TYPE_CODED,ACCOUNT_ID")
        .append(",DR_ACC_RELATION_ID,DR_ACC_CODE,DR_ASS_RELATION_ID")
        .append(",CR_ACC_RELATION_ID,CR_ACC_CODE,CR_ASS_RELATION_ID")
        .append(" from MA_CP_GLVOU_MODE where ND=").append(avoUnit.getYear())
        .append(" and BILL_TYPE_CODE='").append(quoteLiteral(queryBillTypeCode))
        .append("' and VOU_KIND_CODE='").append(quoteLiteral(voucherKind)).append("'")
        .append(strSql1).append(strSql2)
        .append(" and CO_CODE='").append(quoteLiteral(coCode)).append("'");
      vouModeInfo = Tool.getSingleResult(strSql.toString());
      Iterator it = avoUnit.getDetail().iterator();
      if (!it.hasNext()) {
        throw new BusinessException("没有明细信息。", null);
      }
      while (it.hasNext())
      {
        Hashtable details = (Hashtable)it.next();
        String debitSubjectCode = "";
        String drRelationId = Tool.getFieldStringValue(vouModeInfo, "DR_ACC_RELATION_ID");
        if (!drRelationId.equals(""))
        {
          debitSubjectCode = getAccountSubject(drRelationId, details, avoUnit);
          if ((debitSubjectCode == null) || (debitSubjectCode.equalsIgnoreCase(""))) {
            debitSubjectCode = Tool.getFieldStringValue(vouModeInfo, "DR_ACC_CODE");
          }
        }
        else
        {
          debitSubjectCode = Tool.getFieldStringValue(vouModeInfo, "DR_ACC_CODE");
        }
        // An empty debit account aborts with template, bill type, company, fund, operation type,
        // account set and kind in the message, built by getMessage.
        if (debitSubjectCode.equals("")) {
          throw new BusinessException("没有得到正确的借方科目。" + getMessage(Tool.getFieldStringValue(vouModeInfo, "VOU_MODE_ID"), queryBillTypeCode, coCode, fundCode, operationCode, accountId, voucherKind), null);
        }
        String creditSubjectCode = "";
        String crRelationId = Tool.getFieldStringValue(vouModeInfo, "CR_ACC_RELATION_ID");
        if (!crRelationId.equals(""))
        {
          creditSubjectCode = getAccountSubject(crRelationId, details, avoUnit);
          if ((creditSubjectCode == null) || (creditSubjectCode.equalsIgnoreCase(""))) {
            creditSubjectCode = Tool.getFieldStringValue(vouModeInfo, "CR_ACC_CODE");
          }
        }
        else
        {
          creditSubjectCode = Tool.getFieldStringValue(vouModeInfo, "CR_ACC_CODE");
        }
        if (creditSubjectCode.equals("")) {
          throw new BusinessException("没有得到正确的贷方科目。" + getMessage(Tool.getFieldStringValue(vouModeInfo, "VOU_MODE_ID"), queryBillTypeCode, coCode, fundCode, operationCode, accountId, voucherKind), null);
        }
        String budgetCode = (String)details.get("B_ACC_CODE");
        // The row's company is kept in its own variable here, so the header company used in later
        // template queries is not overwritten.
        String inOutCompany = (String)details.get("CO_CODE");
        
        String moneyFieldName = Tool.getFieldStringValue(details, avoUnit.getMoneyFieldName());
        double money = Double.parseDouble(moneyFieldName);
        // As in the single-document variant, the carryforward part is separated out with
        // Tool.getDifference before the main debit is built.
        if (!avoUnit.getCarryforwardBillTypeCode().equals("")) {
          money = Tool.getDifference(money, Double.parseDouble(Tool.getFieldStringValue(details, avoUnit.getCarryforwardMoneyFieldName())));
        }
        // Unlike the single-document variant, main debit and credit items are created even when
        // the main amount is zero.
        IVoucherItem daccVouItem = voucher.createVoucherItem(debitSubjectCode);
        IAssistant assistant = daccVouItem.createAssistant();
        assistant.setDirection(1);
        assistant.setAmount(money);
        assistant.setBudgetCode(budgetCode);
        assistant.setInOutCompany(inOutCompany);
        assistant.setCurrencyCode("RMB");
        String bodNo = (String)details.get("REMARK");
        assistant.setBodno(bodNo);
        

        assistant.setItemCode((String)details.get("PROJECT_CODE"));
        assistant.setOutlayCode((String)details.get("OUTLAY_CODE"));
        
        String assElementCode = "";
        String accItemCode = "";
        strSql.setLength(0);
        // The debit mapping query is built inline here with the template's debit assistant
        // relation, doing the same job as selectMA_CP_GLVOU_ASS_R_DETAIL.
        strSql.append("select ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID from MA_CP_GLVOU_ASS_R_DETAIL")
          .append(" where ND=").append(avoUnit.getYear())
          .append(" and ASS_RELATION_ID='").append(Tool.getFieldStringValue(vouModeInfo, "DR_ASS_RELATION_ID"))
          .append("' order by ACC_ITEM_CODE");
        ArrayList results = Tool.getListResult(strSql.toString());
        for (Iterator it1 = results.iterator(); it1.hasNext();)
        {
          Hashtable result = (Hashtable)it1.next();
          accItemCode = Tool.getFieldStringValue(result, "ACC_ITEM_CODE");
          assElementCode = Tool.getFieldStringValue(result, "ASS_ELEMENT_CODE");
          String tnsRelationId = Tool.getFieldStringValue(result, "TNS_RELATION_ID");
          String assistantValue;
          if (!tnsRelationId.equals(""))
          {
            String tmp = Tool.getFieldStringValue(details, assElementCode);
            assistantValue = getAssistantValue(tnsRelationId, tmp, avoUnit);
          }
          else
          {
            assistantValue = Tool.getFieldStringValue(details, assElementCode);
          }
          // Slots ACC_ITEM1 to ACC_ITEM8 only; other slot codes are skipped.
          for (int j = 1; j <= 8; j++) {
            if (accItemCode.equalsIgnoreCase("ACC_ITEM" + j))
            {
              Tool.freeInvokeMethod(assistant, "setItem" + j, assistantValue);
              log.debug("debitAssistant;" + accItemCode + ";" + "setItem" + j + "(" + assistantValue + ")" + ";" + "getItem" + j + "()=" + Tool.getFreeInvokeResult(assistant, "getItem" + j, null));
              
              break;
            }
          }
        }
        daccVouItem.addAssistant(assistant);
        daccVouItem.setDirection(1);
        daccVouItem.setAmount(daccVouItem.caculateAmount());
        String summary = avoUnit.getSummary();
        // Remark priority here is master REMARK, then summary; there is no template
        // D_REMARK/C_REMARK step in this variant.
        String headRemark = (String)masterData.get("REMARK");
        if ((headRemark == null) || (headRemark.equals(""))) {
          headRemark = summary;
        }
        String opt_cp_account_set_listremark = GeneralFunc.getOption("OPT_CP_ACCOUNT_SET_LISTREMARK");
        if (opt_cp_account_set_listremark.equalsIgnoreCase("Y")) {
          headRemark = (String)details.get("REMARK");
        }
        daccVouItem.setDescription(headRemark);
        
        // Defaults to "0" so the parse below succeeds when there is no carryforward bill type.
        String money_cf = "0";
        if (!avoUnit.getCarryforwardBillTypeCode().equals("")) {
          money_cf = Tool.getFieldStringValue(details, avoUnit.getCarryforwardMoneyFieldName());
        }
        // Only a positive carryforward amount triggers carryforward items here, while the
        // single-document variant accepts any nonzero amount.
        if ((!avoUnit.getCarryforwardBillTypeCode().equals("")) && (Double.parseDouble(money_cf) > 0.0D))
        {
          strSql.setLength(0);
          // The carryforward template reuses this VO's operation type and fund filters but swaps
          // in the carryforward bill type.
          strSql.append("select VOU_MODE_ID,VOU_MODE_NAME,VOU_TYPE_CODED,ACCOUNT_ID")
            .append(",DR_ACC_RELATION_ID,DR_ACC_CODE,DR_ASS_RELATION_ID")
            .append(",CR_ACC_RELATION_ID,CR_ACC_CODE,CR_ASS_RELATION_ID")
            .append(" from MA_CP_GLVOU_MODE where ND=").append(avoUnit.getYear())
            .append(" and BILL_TYPE_CODE='").append(quoteLiteral(avoUnit.getCarryforwardBillTypeCode()))
            .append("' and VOU_KIND_CODE='").append(quoteLiteral(voucherKind)).append("'")
            .append(strSql1).append(strSql2)
            .append(" and CO_CODE='").append(quoteLiteral(coCode)).append("'");
          vouModeInfo_cf = Tool.getSingleResult(strSql.toString());
          accountId_cf = Tool.getFieldStringValue(vouModeInfo_cf, "ACCOUNT_ID");
          String carryforwardDebitSubjectCode = "";
          String carryforwardDrRelationId = Tool.getFieldStringValue(vouModeInfo_cf, "DR_ACC_RELATION_ID");
          if (!carryforwardDrRelationId.equals(""))
          {
            carryforwardDebitSubjectCode = getAccountSubject(carryforwardDrRelationId, details, avoUnit);
            if ((carryforwardDebitSubjectCode == null) || (carryforwardDebitSubjectCode.equalsIgnoreCase(""))) {
              carryforwardDebitSubjectCode = Tool.getFieldStringValue(vouModeInfo_cf, "DR_ACC_CODE");
            }
          }
          else
          {
            carryforwardDebitSubjectCode = Tool.getFieldStringValue(vouModeInfo_cf, "DR_ACC_CODE");
          }
          if (carryforwardDebitSubjectCode.equals("")) {
            throw new BusinessException("没有得到正确的结转借方科目。" + getMessage(Tool.getFieldStringValue(vouModeInfo_cf, "VOU_MODE_ID"), queryBillTypeCode, coCode, fundCode, operationCode, accountId_cf, voucherKind), null);
          }
          IVoucherItem cfDaccVouItem = voucher.createVoucherItem(carryforwardDebitSubjectCode);
          IAssistant cfAssistant = cfDaccVouItem.createAssistant();
          cfAssistant.setDirection(1);
          // The carryforward debit carries the carryforward amount itself, parsed again from the
          // row.
          cfAssistant.setAmount(Double.parseDouble(Tool.getFieldStringValue(details, avoUnit.getCarryforwardMoneyFieldName())));
          
          cfAssistant.setBudgetCode(budgetCode);
          cfAssistant.setInOutCompany(inOutCompany);
          cfAssistant.setCurrencyCode("RMB");
          cfAssistant.setBodno((String)details.get("REMARK"));
          

          cfAssistant.setItemCode((String)details.get("PROJECT_CODE"));
          cfAssistant.setOutlayCode((String)details.get("OUTLAY_CODE"));
          assElementCode = "";
          accItemCode = "";
          strSql.setLength(0);
          strSql.append("select ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID from MA_CP_GLVOU_ASS_R_DETAIL")
            .append(" where ND=").append(avoUnit.getYear())
            .append(" and ASS_RELATION_ID='").append(Tool.getFieldStringValue(vouModeInfo_cf, "DR_ASS_RELATION_ID"))
            .append("' order by ACC_ITEM_CODE");
          results = Tool.getListResult(strSql.toString());
          for (Iterator it1 = results.iterator(); it1.hasNext();)
          {
            Hashtable result = (Hashtable)it1.next();
            accItemCode = Tool.getFieldStringValue(result, "ACC_ITEM_CODE");
            assElementCode = Tool.getFieldStringValue(result, "ASS_ELEMENT_CODE");
            String tnsRelationId = Tool.getFieldStringValue(result, "TNS_RELATION_ID");
            String assistantValue;
            if (!tnsRelationId.equals(""))
            {
              String tmp = Tool.getFieldStringValue(details, assElementCode);
              assistantValue = getAssistantValue(tnsRelationId, tmp, avoUnit);
            }
            else
            {
              assistantValue = Tool.getFieldStringValue(details, assElementCode);
            }
            for (int j = 1; j <= 8; j++) {
              if (accItemCode.equalsIgnoreCase("ACC_ITEM" + j))
              {
                Tool.freeInvokeMethod(cfAssistant, "setItem" + j, assistantValue);
                log.debug("cfDebitAssistant;" + accItemCode + ";" + "setItem" + j + "(" + assistantValue + ")" + ";" + "getItem" + j + "()=" + Tool.getFreeInvokeResult(cfAssistant, "getItem" + j, null));
                
                break;
              }
            }
          }
          cfDaccVouItem.addAssistant(cfAssistant);
          cfDaccVouItem.setDirection(1);
          cfDaccVouItem.setAmount(cfDaccVouItem.caculateAmount());
          // headRemark was already replaced by the row's REMARK when the option is Y, so
          // reassigning keeps the same value.
          if (opt_cp_account_set_listremark.equalsIgnoreCase("Y")) {
            headRemark = (String)details.get("REMARK");
          }
          cfDaccVouItem.setDescription(headRemark);
        }
        // Credit merging works as in the single-document variant: with Y, rows on the same credit
        // subject share one item.
        String crMerge = getCrMerge(voucherKind, "OPT_CP_ACCOUNT_CRSUBJECT_MERGE");
        IVoucherItem caccVouItem = null;
        if (crMerge.equalsIgnoreCase("Y")) {
          caccVouItem = voucher.findOrCreateVoucherItem(creditSubjectCode);
        } else {
          caccVouItem = voucher.createVoucherItem(creditSubjectCode);
        }
        IAssistant assistant_c = caccVouItem.createAssistant();
        assistant_c.setDirection(-1);
        // The credit amount is the same main amount as the debit, so each row's main pair
        // balances.
        assistant_c.setAmount(money);
        assistant_c.setBudgetCode(budgetCode);
        assistant_c.setInOutCompany(inOutCompany);
        assistant_c.setCurrencyCode("RMB");
        assistant_c.setBodno((String)details.get("REMARK"));
        

        assistant_c.setItemCode((String)details.get("PROJECT_CODE"));
        assistant_c.setOutlayCode((String)details.get("OUTLAY_CODE"));
        assElementCode = "";
        accItemCode = "";
        strSql.setLength(0);
        // Credit mapping uses the template's credit assistant relation, independently of the debit
        // mapping.
        strSql.append("select ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID from MA_CP_GLVOU_ASS_R_DETAIL")
          .append(" where ND=").append(avoUnit.getYear())
          .append(" and ASS_RELATION_ID='").append(Tool.getFieldStringValue(vouModeInfo, "CR_ASS_RELATION_ID"))
          .append("' order by ACC_ITEM_CODE");
        ArrayList results2 = Tool.getListResult(strSql.toString());
        for (Iterator it2 = results2.iterator(); it2.hasNext();)
        {
          Hashtable result = (Hashtable)it2.next();
          accItemCode = Tool.getFieldStringValue(result, "ACC_ITEM_CODE");
          assElementCode = Tool.getFieldStringValue(result, "ASS_ELEMENT_CODE");
          String tnsRelationId = Tool.getFieldStringValue(result, "TNS_RELATION_ID");
          String assistantValue;
          if (!tnsRelationId.equals(""))
          {
            String tmp = Tool.getFieldStringValue(details, assElementCode);
            assistantValue = getAssistantValue(tnsRelationId, tmp, avoUnit);
          }
          else
          {
            assistantValue = Tool.getFieldStringValue(details, assElementCode);
          }
          for (int j = 1; j <= 8; j++) {
            if (accItemCode.equalsIgnoreCase("ACC_ITEM" + j))
            {
              Tool.freeInvokeMethod(assistant_c, "setItem" + j, assistantValue);
              log.debug("creditAssistant;" + accItemCode + ";" + "setItem" + j + "(" + assistantValue + ")" + ";" + "getItem" + j + "()=" + Tool.getFreeInvokeResult(assistant_c, "getItem" + j, null));
              
              break;
            }
          }
        }
        caccVouItem.addAssistant(assistant_c);
        caccVouItem.setDirection(-1);
        caccVouItem.setAmount(caccVouItem.caculateAmount());
        if (opt_cp_account_set_listremark.equalsIgnoreCase("Y")) {
          headRemark = (String)details.get("REMARK");
        }
        caccVouItem.setDescription(headRemark);
        // Same positivity test as the carryforward debit, so vouModeInfo_cf was loaded for this
        // row before it is read.
        if ((!avoUnit.getCarryforwardBillTypeCode().equals("")) && (Double.parseDouble(money_cf) > 0.0D))
        {
          String carryforwardCreditSubjectCode = "";
          String carryforwardCrRelationId = Tool.getFieldStringValue(vouModeInfo_cf, "CR_ACC_RELATION_ID");
          if (!carryforwardCrRelationId.equals(""))
          {
            carryforwardCreditSubjectCode = getAccountSubject(carryforwardCrRelationId, details, avoUnit);
            if ((carryforwardCreditSubjectCode == null) || (carryforwardCreditSubjectCode.equalsIgnoreCase(""))) {
              carryforwardCreditSubjectCode = Tool.getFieldStringValue(vouModeInfo_cf, "CR_ACC_CODE");
            }
          }
          else
          {
            carryforwardCreditSubjectCode = Tool.getFieldStringValue(vouModeInfo_cf, "CR_ACC_CODE");
          }
          if (carryforwardCreditSubjectCode.equals("")) {
            throw new BusinessException("没有得到正确的结转贷方科目。" + getMessage(Tool.getFieldStringValue(vouModeInfo_cf, "VOU_MODE_ID"), queryBillTypeCode, coCode, fundCode, operationCode, accountId_cf, voucherKind), null);
          }
          IVoucherItem cfCaccVouItem = null;
          if (crMerge.equalsIgnoreCase("Y")) {
            cfCaccVouItem = voucher.findOrCreateVoucherItem(carryforwardCreditSubjectCode);
          } else {
            cfCaccVouItem = voucher.createVoucherItem(carryforwardCreditSubjectCode);
          }
          IAssistant cfAssistant_c = cfCaccVouItem.createAssistant();
          cfAssistant_c.setDirection(-1);
          // Carryforward credit mirrors the carryforward debit amount, so the carryforward pair
          // balances.
          cfAssistant_c.setAmount(Double.parseDouble(Tool.getFieldStringValue(details, avoUnit.getCarryforwardMoneyFieldName())));
          
          cfAssistant_c.setBudgetCode(budgetCode);
          cfAssistant_c.setInOutCompany(inOutCompany);
          cfAssistant_c.setCurrencyCode("RMB");
          cfAssistant_c.setBodno((String)details.get("REMARK"));
          

          cfAssistant_c.setItemCode((String)details.get("PROJECT_CODE"));
          cfAssistant_c.setOutlayCode((String)details.get("OUTLAY_CODE"));
          assElementCode = "";
          accItemCode = "";
          strSql.setLength(0);
          strSql.append("select ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID from MA_CP_GLVOU_ASS_R_DETAIL")
            .append(" where ND=").append(avoUnit.getYear())
            .append(" and ASS_RELATION_ID='").append(Tool.getFieldStringValue(vouModeInfo_cf, "CR_ASS_RELATION_ID"))
            .append("' order by ACC_ITEM_CODE");
          results2 = Tool.getListResult(strSql.toString());
          for (Iterator it2 = results2.iterator(); it2.hasNext();)
          {
            Hashtable result = (Hashtable)it2.next();
            accItemCode = Tool.getFieldStringValue(result, "ACC_ITEM_CODE");
            assElementCode = Tool.getFieldStringValue(result, "ASS_ELEMENT_CODE");
            String tnsRelationId = Tool.getFieldStringValue(result, "TNS_RELATION_ID");
            String assistantValue;
            if (!tnsRelationId.equals(""))
            {
              String tmp = Tool.getFieldStringValue(details, assElementCode);
              assistantValue = getAssistantValue(tnsRelationId, tmp, avoUnit);
            }
            else
            {
              assistantValue = Tool.getFieldStringValue(details, assElementCode);
            }
            for (int j = 1; j <= 8; j++) {
              if (accItemCode.equalsIgnoreCase("ACC_ITEM" + j))
              {
                Tool.freeInvokeMethod(cfAssistant_c, "setItem" + j, assistantValue);
                log.debug("cfCreditAssistant;" + accItemCode + ";" + "setItem" + j + "(" + assistantValue + ")" + ";" + "getItem" + j + "()=" + Tool.getFreeInvokeResult(cfAssistant_c, "getItem" + j, null));
                
                break;
              }
            }
          }
          cfCaccVouItem.addAssistant(cfAssistant_c);
          cfCaccVouItem.setDirection(-1);
          cfCaccVouItem.setAmount(cfCaccVouItem.caculateAmount());
          if (opt_cp_account_set_listremark.equalsIgnoreCase("Y")) {
            headRemark = (String)details.get("REMARK");
          }
          cfCaccVouItem.setDescription(headRemark);
        }
      }
    }
    try
    {
      // Save and optional subject merge follow the same rules as the single-document variant.
      voucher.save();
      String opt_cp_account_sub_merge = getCrMerge(voucherKind, "OPT_CP_ACCOUNT_SUBJECT_MERGE");
      if (opt_cp_account_sub_merge.equalsIgnoreCase("Y")) {
        voucher.mergesubject();
      }
    }
    catch (SQLException sqle)
    {
      log.error("保存凭证时出错。" + sqle.getMessage(), sqle);
      throw new BusinessException("保存凭证时出错。", null);
    }
    String voucherID = voucher.getVoucherID();
    if (voucherID == null) {
      throw new BusinessException("生成的凭证号为空。", null);
    }
    // Records the account set of the first VO's template; checkAccountSet has already confirmed
    // all VOs share it.
    setAccountId(accountId);
    return voucherID;
  }
  
  /**
   * Resolves the account for one detail row from an account relation. The relation type chooses
   * the rule: 02 matches the row's bank account, 01 walks budget code levels, CO_CODE walks
   * company code levels, PROJECT_CODE matches by prefix, and any other type matches the row's
   * value in the column of that name. Callers fall back to the template's fixed code when the
   * result is null or empty.
   */
  private String getAccountSubject(String drRelationId, Hashtable details, AccountVO avo)
    throws BusinessException, SQLException
  {
    String accountSubject = "";
    int ND_NO = avo.getYear();
    StringBuffer strSql = new StringBuffer();
    strSql.append("SELECT ACC_RELATION_TYPE_CODE FROM MA_CP_GLVOU_ACC_R where ND = ").append(ND_NO).append(" and ACC_RELATION_ID = '").append(quoteLiteral(drRelationId)).append("'");
    
    // The relation type is looked up per call, so each row repeats this query.
    String accRelationType = Tool.getSingleFieldValue(strSql.toString(), "ACC_RELATION_TYPE_CODE", "得到会计科目关系类型时出错。");
    

    strSql.setLength(0);
    if (accRelationType.equals("")) {
      throw new BusinessException("会计科目关系类型为空！", null);
    }
    // Bank relations need the VO to name the detail field that holds the bank account; without it
    // the call fails instead of matching nothing.
    if (accRelationType.equals("02"))
    {
      if (avo.getBankAccountFieldName().equals("")) {
        throw new BusinessException("银行账号字段名称尚未设置。", null);
      }
      strSql.append("SELECT ACC_CODE FROM MA_CP_GLVOU_ACC_R_DETAIL WHERE ND = ").append(ND_NO).append(" AND ACC_RELATION_ID = '").append(quoteLiteral(drRelationId)).append("' AND BANK_ACC_NO = '").append(quoteLiteral(Tool.getFieldStringValue(details, avo.getBankAccountFieldName()))).append("'");
      

      accountSubject = Tool.getSingleFieldValue(strSql.toString(), "ACC_CODE", "得到会计科目时出错。");
    }
    else if (accRelationType.equals("01"))
    {
      // Budget relations use the row's B_ACC_CODE with the level lengths from OPT_BACC_LEVEL.
      accountSubject = getAccCodeByCodeValueAndLevel(avo.getYear(), drRelationId, "B_ACC_CODE", Tool.getFieldStringValue(details, "B_ACC_CODE"), "OPT_BACC_LEVEL");

    }
    else if (accRelationType.equals("CO_CODE"))
    {
      // Company relations use the row's CO_CODE with the level lengths from OPT_CO_CODE.
      String coCode = (String)details.get(accRelationType);
      accountSubject = getAccCodeByCodeValueAndLevel(avo.getYear(), drRelationId, "CO_CODE", coCode, "OPT_CO_CODE");
      

    }
    else if (accRelationType.equalsIgnoreCase("PROJECT_CODE"))
    {
      // Project relations accept a configured code that is a prefix of the row's project code.
      accountSubject = getLikeAccCodeByRelationType(accRelationType, (String)details.get(accRelationType), avo.getYear(), drRelationId);

    }
    else
    {
      // For other types the type code is used both as the detail field key and as the relation
      // column name.
      accountSubject = getAccCodeByRelationType(accRelationType, (String)details.get(accRelationType), avo.getYear(), drRelationId);
    }
    return accountSubject;
  }
  
  /**
   * Exact-match lookup of the account whose relation column rt equals the value rv for the given
   * relation and year.
   */
  private String getAccCodeByRelationType(String rt, String rv, int year, String relationId)
    throws BusinessException
  {
    String accountSubject = null;
    StringBuffer strSql = new StringBuffer();
    strSql.append("SELECT ACC_CODE FROM MA_CP_GLVOU_ACC_R_DETAIL WHERE ND = ");
    strSql.append(year);
    strSql.append(" AND ACC_RELATION_ID = '").append(relationId);
    strSql.append("' AND ");
    // rt is appended as a bare column name, so the relation type must be an actual column of
    // MA_CP_GLVOU_ACC_R_DETAIL; only the value is quoted.
    strSql.append(rt);
    strSql.append("='");
    strSql.append(quoteLiteral(rv));
    strSql.append("'");
    

    accountSubject = Tool.getSingleFieldValue(strSql.toString(), "ACC_CODE", "得到会计科目时出错。");
    return accountSubject;
  }
  
  /**
   * Reverse prefix lookup: it finds the relation row whose configured code is a prefix of the
   * value, by testing the value LIKE column || '%'. A configured 101 matches value 10103; rows
   * where the column is null are excluded.
   */
  private String getLikeAccCodeByRelationType(String rt, String rv, int year, String relationId)
    throws BusinessException
  {
    String accountSubject = null;
    StringBuffer strSql = new StringBuffer();
    strSql.append("SELECT ACC_CODE FROM MA_CP_GLVOU_ACC_R_DETAIL WHERE ND = ");
    strSql.append(year);
    strSql.append(" AND ACC_RELATION_ID = '").append(relationId);
    strSql.append("' AND '");
    strSql.append(quoteLiteral(rv));
    strSql.append("' like ");
    strSql.append(rt);
    strSql.append(" || '%' and ");
    strSql.append(rt).append(" is not null ");
    

    accountSubject = Tool.getSingleFieldValue(strSql.toString(), "ACC_CODE", "得到会计科目时出错。");
    return accountSubject;
  }
  
  /**
   * Finds the account for a hierarchical code by exact match at the full length, then at ever
   * shorter parent codes. The option named by optLevel lists level lengths separated by "-", such
   * as 3-2-2. All relation rows sharing the code's first level are loaded once, and each shortened
   * code is compared against them in memory.
   */
  private String getAccCodeByCodeValueAndLevel(int year, String relationId, String rt, String rv, String optLevel)
    throws BusinessException, SQLException
  {
    String accountSubject = "";
    StringBuffer strSql = new StringBuffer();
    // With option value 3-2-2 this gives ["3","2","2"], each entry the number of characters one
    // level adds.
    String[] levels = StringTools.split2(GeneralFunc.getOption(optLevel), "-");
    int levelLength = levels.length;
    // Finds how many levels the value covers by comparing its length with Tool.getFieldLevelLength
    // for each level; on a match levelLength drops to that index, which also ends the loop. If no
    // level matches, levelLength stays the number of configured levels.
    for (int t = 0; t < levelLength; t++)
    {
      int fieldLevel = Tool.getFieldLevelLength(rt, t);
      if ((rv != null) && (rv.length() == fieldLevel)) {
        levelLength = t;
      }
    }
    String level = levels[0];
    // A null or empty value returns the empty string without querying.
    if ((rv == null) || (rv.equalsIgnoreCase(""))) {
      return accountSubject;
    }
    // A value shorter than the first level length makes substring throw
    // StringIndexOutOfBoundsException.
    String bac = rv.substring(0, Integer.parseInt(level));
    
    strSql.append("select ");
    strSql.append(rt);
    strSql.append(",ACC_CODE FROM MA_CP_GLVOU_ACC_R_DETAIL WHERE ND =?");
    strSql.append(" AND ACC_RELATION_ID =?");
    strSql.append(" AND ");
    strSql.append(rt);
    strSql.append(" LIKE ?");
    

    // Year, relation ID and first-level prefix plus %; with first level 3 and value 2010101 the
    // pattern is 201%.
    String[] params = new String[3];
    params[0] = String.valueOf(year);
    params[1] = relationId;
    params[2] = (bac + "%");
    Delta result = executesql("查找会计科目：", strSql.toString(), params);
    if (!result.isEmpty()) {
      // shorten the code one level at a time until a configured relation matches
      for (int i = 1; i <= levelLength; i++)
      {
        boolean isEqual = false;
        
        Iterator it = result.iterator();
        while (it.hasNext())
        {
          TableData resultUnit = (TableData)it.next();
          // The comparison ignores letter case; the first matching row supplies the account.
          if (rv.equalsIgnoreCase(resultUnit.getFieldValue(rt)))
          {
            accountSubject = resultUnit.getFieldValue("ACC_CODE");
            isEqual = true;
            break;
          }
        }
        if (isEqual) {
          break;
        }
        // Strips the last remaining level. With levels 3-2-2, levelLength 3 and value 2010101:
        // compare 2010101, strip 2 to 20101; compare 20101, strip 2 to 201; compare 201, then
        // strip 3. No match at any level returns the empty string.
        rv = rv.substring(0, rv.length() - Integer.parseInt(levels[(levelLength - i)]));
      }
    }
    return accountSubject;
  }
  
  /**
   * Translates an auxiliary source value to the ledger's value through MA_CP_GLVOU_TNS_R_DETAIL
   * for the VO's year. It is static and public, so it can be used without an Account instance.
   */
  public static String getAssistantValue(String tnsRelationId, String sourceValueCode, AccountVO avo)
    throws BusinessException
  {
    String outValueCode = "";
    StringBuffer strSql = new StringBuffer();
    strSql.append("SELECT OUT_VALUE_CODE FROM MA_CP_GLVOU_TNS_R_DETAIL WHERE ND = ").append(avo.getYear());
    strSql.append(" AND TNS_RELATION_ID = '").append(quoteLiteral(tnsRelationId));
    strSql.append("' AND SOURCE_VALUE_CODE = '").append(quoteLiteral(sourceValueCode)).append("'");
    
    outValueCode = Tool.getSingleFieldValue(strSql.toString(), "OUT_VALUE_CODE", "得到辅助核算项对照值时出错。", true);
    

    String temp = GeneralFunc.getOption("OPT_CP_ACCOUNT_ASSISTANT_1");
    // When no translation exists, the source value passes through unchanged unless
    // OPT_CP_ACCOUNT_ASSISTANT_1 is "0", in which case the slot gets an empty value.
    if ((outValueCode.equals("")) && (!temp.equals("0"))) {
      outValueCode = sourceValueCode;
    }
    return outValueCode;
  }
  
  /**
   * Confirms that every VO's template points at the same account set, validating each VO the same
   * way makeVoucher does. It returns true or throws; the message lists each document's outer ID
   * with its account set name so the mismatch can be traced.
   */
  public boolean checkAccountSet(AccountVO[] avos)
    throws BusinessException
  {
    boolean isSameAccountId = true;
    StringBuffer accountNames = new StringBuffer();
    // Parallel to avos: entry t holds the account set of VO t's template.
    String[] accountIds = new String[avos.length];
    for (int t = 0; t < avos.length; t++)
    {
      AccountVO avoUnit = avos[t];
      Hashtable masterData = avoUnit.getMaster();
      if (avoUnit.getSystemCode().equals("")) {
        throw new BusinessException("systemCode变量值为空。", null);
      }
      String queryBillTypeCode = avoUnit.getBillTypeCode();
      if (queryBillTypeCode.equals("")) {
        throw new BusinessException("billTypeCode变量值为空。", null);
      }
      String voucherKind = avoUnit.getAccountKindCode();
      if (voucherKind.equals("")) {
        throw new BusinessException("accountKindCode变量值为空。", null);
      }
      String coCode = avoUnit.getCoCode();
      String optCpAccountSlipType = GeneralFunc.getOption("OPT_CP_ACCOUNT_KIND03_1");
      if ((avoUnit.getAccountKindCode().equals("03")) && (!optCpAccountSlipType.equals("0"))) {
        coCode = Tool.getFieldStringValue(masterData, "CO_CODE");
      }
      if (coCode.equals("")) {
        throw new BusinessException("coCode变量值为空。", null);
      }
      String operationCode = Tool.getFieldStringValue(masterData, "OPERATION_TYPE_CODE");
      if (operationCode.equals("")) {
        operationCode = avoUnit.getOperationTypeCode();
      }
      String fundCode = Tool.getFieldStringValue(masterData, "FUND_CODE");
      if (fundCode.equals("")) {
        fundCode = avoUnit.getFundCode();
      }
      StringBuffer strSql_t = new StringBuffer();
      String strSql1 = "";
      if ((!operationCode.equals("*")) && (!operationCode.equals(""))) {
        strSql1 = " and OPERATION_TYPE_CODE='" + quoteLiteral(operationCode) + "'";
      }
      String strSql2 = "";
      if (!fundCode.equals("")) {
        strSql2 = " and FUND_CODE='" + quoteLiteral(fundCode) + "'";
      }
      strSql_t.append("select VOU_MODE_ID,VOU_MODE_NAME,VOU_TYPE_CODED,ACCOUNT_ID")
        .append(",DR_ACC_RELATION_ID,DR_ACC_CODE,DR_ASS_RELATION_ID")
        .append(",CR_ACC_RELATION_ID,CR_ACC_CODE,CR_ASS_RELATION_ID")
        .append(" from MA_CP_GLVOU_MODE where ND=").append(avoUnit.getYear())
        .append(" and BILL_TYPE_CODE='").append(quoteLiteral(queryBillTypeCode))
        .append("' and VOU_KIND_CODE='").append(quoteLiteral(voucherKind)).append("'")
        .append(strSql1).append(strSql2)
        .append(" and CO_CODE='").append(quoteLiteral(coCode)).append("'");
      // Tool.getSingleResult runs the same template query makeVoucher(AccountVO[]) uses, so both
      // see the same account set.
      Hashtable vouModeInfo = Tool.getSingleResult(strSql_t.toString());
      accountIds[t] = Tool.getFieldStringValue(vouModeInfo, "ACCOUNT_ID");
      
      strSql_t.setLength(0);
      strSql_t.append("select ACCOUNT_NAME from MA_CO_ACC where ND=").append(avoUnit.getYear())
        .append(" and CO_CODE='").append(quoteLiteral(avoUnit.getCoCode())).append("'")
        .append(" and ACCOUNT_ID='").append(quoteLiteral(accountIds[t])).append("'");
      
      String temp = Tool.getSingleFieldValue(strSql_t.toString(), "ACCOUNT_NAME", "得到账套名称信息时出错。", true);
      // One line per document, its outer ID field from the master row, then the account set name.
      accountNames.append(Tool.getFieldStringValue(masterData, avoUnit.getOuterIdField())).append("：").append(temp).append("\n");
    }
    // Every account set is compared with the first one; an empty array reaches accountIds[0] and
    // throws ArrayIndexOutOfBoundsException.
    String accountId_t = accountIds[0];
    for (int i = 0; i < accountIds.length; i++) {
      if (!accountId_t.equals(accountIds[i]))
      {
        isSameAccountId = false;
        break;
      }
    }
    if (!isSameAccountId) {
      throw new BusinessException("所有汇总数据不在同一账套中。\n" + accountNames.toString(), null);
    }
    return isSameAccountId;
  }
  /**
   * Formats template ID, bill type, company, fund, operation type, account set and voucher kind
   * into one bracketed string appended to error messages.
   */
  private String getMessage(String vouModeId, String queryBillTypeCode, String coCode, String fundCode, String operationCode, String accountId, String voucherKind)
    throws BusinessException
  {
    StringBuffer sb = new StringBuffer();
    sb.append("(凭证模版=" + vouModeId + ",单据类型=" + queryBillTypeCode + ",单位=" + coCode + ",资金性质=" + fundCode + ",业务类型=" + operationCode + ",账套=" + accountId + ",凭证种类=" + voucherKind + ")");
    return sb.toString();
  }
  
  /**
   * Builds one voucher from a document and a template row already resolved by the caller, whose
   * D_ACC_CODE and C_ACC_CODE are used for every detail row. Returns a two-element array: the new
   * voucher ID and the source record ID that getVoucherId picks from the template row by system
   * code.
   */
  public String[] makeVoucher(AccountVO avo, TableData infoTmp)
    throws SQLException, BusinessException
  {
    Hashtable masterData = avo.getMaster();
    if (avo.getSystemCode().equals("")) {
      throw new BusinessException("systemCode变量值为空。", null);
    }
    if (avo.getBillTypeCode().equals("")) {
      throw new BusinessException("billTypeCode变量值为空。", null);
    }
    if (avo.getAccountKindCode().equals("")) {
      throw new BusinessException("accountKindCode变量值为空。", null);
    }
    String coCode = avo.getCoCode();
    String optCpAccountSlipType = GeneralFunc.getOption("OPT_CP_ACCOUNT_KIND03_1");
    if ((avo.getAccountKindCode().equals("03")) && (!optCpAccountSlipType.equals("0"))) {
      coCode = Tool.getFieldStringValue(masterData, "CO_CODE");
    }
    if (coCode.equals("")) {
      throw new BusinessException("coCode变量值为空。");
    }
    // Account set and voucher type come from the supplied row, which must provide ACCOUNT_ID and
    // VOU_TYPE_CODE.
    String accountId = infoTmp.getFieldValue("ACCOUNT_ID");
    String vouType = infoTmp.getFieldValue("VOU_TYPE_CODE");
    String summary = "";

    String month = "";
    // Here the voucher date, when present, decides the period; the transaction date is only the
    // fallback.
    if ((avo.getVouDate() == null) || (avo.getVouDate().equals(""))) {
      month = avo.getTransactionDate().substring(5, 7);
    } else {
      month = avo.getVouDate().substring(5, 7);
    }
    IVoucherManager vouManager = (IVoucherManager)ApplusContext.getBean("voucherManager");
    IVoucher voucher = vouManager.createVoucher(coCode, accountId, avo.getYear(), Integer.parseInt(month));

    setVoucherMainInfo(voucher, avo, coCode, vouType, accountId);
    

    Iterator it = avo.getDetail().iterator();
    if (!it.hasNext()) {
      throw new BusinessException("没有明细信息。", null);
    }
    while (it.hasNext())
    {
      Hashtable details = (Hashtable)it.next();
      // The same codes apply to every row, but the check stays inside the loop, so a blank code
      // fails only once a row exists.
      String debitSubjectCode = infoTmp.getFieldValue("D_ACC_CODE");
      if (debitSubjectCode.equals("")) {
        throw new BusinessException("没有得到正确的借方科目!");
      }
      String creditSubjectCode = infoTmp.getFieldValue("C_ACC_CODE");
      if (creditSubjectCode.equals("")) {
        throw new BusinessException("没有得到正确的贷方科目!");
      }
      String budgetCode = (String)details.get("B_ACC_CODE");
      // As in the other variants, the row's company replaces coCode for the assistants' in-out
      // company.
      coCode = (String)details.get("CO_CODE");
      
      String moneyFieldName = Tool.getFieldStringValue(details, avo.getMoneyFieldName());
      double money = Double.parseDouble(moneyFieldName);
      double interbankMoney = 0.0D;
      if (!avo.getCarryforwardBillTypeCode().equals(""))
      {
        // The main amount is again Tool.getDifference of total and carryforward, with the
        // carryforward part kept separately.
        money = Tool.getDifference(money, Double.parseDouble(Tool.getFieldStringValue(details, avo.getCarryforwardMoneyFieldName())));
        interbankMoney = Double.parseDouble(Tool.getFieldStringValue(details, avo.getCarryforwardMoneyFieldName()));
      }
      IVoucherItem daccVouItem = voucher.createVoucherItem(debitSubjectCode);
      IAssistant assistant = daccVouItem.createAssistant();
      
      // Main assistants are built even for a zero amount; the supplied row acts as the template
      // for mapping relations and remarks.
      constructDaccInfo(daccVouItem, assistant, masterData, details, infoTmp, avo, money, budgetCode, coCode);
      if ((!avo.getCarryforwardBillTypeCode().equals("")) && (Math.abs(interbankMoney) > 0.0D)) {
        // The carryforward amount goes onto the same debit item as a second assistant rather than
        // a separate item; the item amount is then recalculated from both.
        constructDaccInfo(daccVouItem, daccVouItem.createAssistant(), masterData, details, infoTmp, avo, interbankMoney, budgetCode, coCode);
      }
      IVoucherItem caccVouItem = voucher.createVoucherItem(creditSubjectCode);
      assistant = caccVouItem.createAssistant();
      // The credit side follows the same pattern: one item per row and a second assistant for any
      // carryforward amount.
      constructCaccInfo(caccVouItem, assistant, masterData, details, infoTmp, avo, money, budgetCode, coCode);
      
      if ((!avo.getCarryforwardBillTypeCode().equals("")) && (Math.abs(interbankMoney) > 0.0D)) {
        constructCaccInfo(caccVouItem, caccVouItem.createAssistant(), masterData, details, infoTmp, avo, interbankMoney, budgetCode, coCode);
      }
    }
    try
    {
      voucher.save();
      // Subject merging here is unconditional, unlike the option-controlled merge in the other
      // variants.
      voucher.mergesubject();
    }
    catch (SQLException sqle)
    {
      log.error("保存凭证时出错。" + sqle.getMessage(), sqle);
      throw new BusinessException("保存凭证时出错! 错误信息已经输出到了日志文件中。");
    }
    String voucherID = voucher.getVoucherID();
    if (voucherID == null) {
      throw new BusinessException("生成的凭证号为空！");
    }
    // Read after the save, so a failed save never reaches this point.
    String sourceVoucherId = getVoucherId(infoTmp, avo.getSystemCode());
    
    String[] retValue = new String[2];
    retValue[0] = voucherID;
    retValue[1] = sourceVoucherId;
    setAccountId(accountId);
    return retValue;
  }
  
  /**
   * Picks the source record ID field by system code, ignoring case: AM reads AM_VOUCHER_ID, CP
   * reads CP_VOUCHER_ID, DP reads DP_DETAIL_ID; any other system returns null.
   */
  private String getVoucherId(TableData infoTmp, String systemCode)
  {
    String voucherId = null;
    if (systemCode.equalsIgnoreCase("AM")) {
      voucherId = infoTmp.getFieldValue("AM_VOUCHER_ID");
    } else if (systemCode.equalsIgnoreCase("CP")) {
      voucherId = infoTmp.getFieldValue("CP_VOUCHER_ID");
    } else if (systemCode.equalsIgnoreCase("DP")) {
      voucherId = infoTmp.getFieldValue("DP_DETAIL_ID");
    }
    return voucherId;
  }
  
  /**
   * Account-set check for callers that supply template rows: row t of co belongs to VO t. It
   * validates each VO and compares the rows' ACCOUNT_ID values, and unlike checkAccountSet it
   * queries no template.
   */
  public boolean checkAccountSetAM(AccountVO[] avos, Delta co)
    throws BusinessException
  {
    boolean isSameAccountId = true;
    Iterator itTmp = co.iterator();
    // The first row is read before the loop; with an empty co, next() throws
    // NoSuchElementException.
    TableData infoTmp = (TableData)itTmp.next();
    StringBuffer accountNames = new StringBuffer();
    String[] accountIds = new String[avos.length];
    for (int t = 0; t < avos.length; t++)
    {
      AccountVO avoUnit = avos[t];
      Hashtable masterData = avoUnit.getMaster();
      if (avoUnit.getSystemCode().equals("")) {
        throw new BusinessException("systemCode变量值为空。", null);
      }
      if (avoUnit.getBillTypeCode().equals("")) {
        throw new BusinessException("billTypeCode变量值为空。", null);
      }
      if (avoUnit.getAccountKindCode().equals("")) {
        throw new BusinessException("accountKindCode变量值为空。", null);
      }
      String coCode = avoUnit.getCoCode();
      String optCpAccountSlipType = GeneralFunc.getOption("OPT_CP_ACCOUNT_KIND03_1");
      if ((avoUnit.getAccountKindCode().equals("03")) && (!optCpAccountSlipType.equals("0"))) {
        coCode = Tool.getFieldStringValue(masterData, "CO_CODE");
      }
      if (coCode.equals("")) {
        throw new BusinessException("coCode变量值为空。", null);
      }
      String operationCode = Tool.getFieldStringValue(masterData, "OPERATION_TYPE_CODE");
      if (operationCode.equals("")) {
        operationCode = avoUnit.getOperationTypeCode();
      }
      String fundCode = Tool.getFieldStringValue(masterData, "FUND_CODE");
      if (fundCode.equals("")) {
        fundCode = avoUnit.getFundCode();
      }
      StringBuffer strSql_t = new StringBuffer();
      String strSql1 = "";
      if ((!operationCode.equals("*")) && (!operationCode.equals(""))) {
        strSql1 = " and OPERATION_TYPE_CODE='" + operationCode + "'";
      }
      String strSql2 = "";
      if (!fundCode.equals("")) {
        strSql2 = " and FUND_CODE='" + fundCode + "'";
      }
      // Each later VO advances to the next row, so co needs at least as many rows as avos.
      if (t > 0) {
        infoTmp = (TableData)itTmp.next();
      }
      // The account set and its name come straight from the supplied row rather than from a
      // database lookup.
      accountIds[t] = infoTmp.getFieldValue("ACCOUNT_ID");
      

      strSql_t.setLength(0);
      strSql_t.append("select ACCOUNT_NAME from MA_CO_ACC where ND=").append(avoUnit.getYear())
        .append(" and CO_CODE='").append(avoUnit.getCoCode()).append("'")
        .append(" and ACCOUNT_ID='").append(accountIds[t]).append("'");
      
      String temp = infoTmp.getFieldValue("ACCOUNT_NAME");
      accountNames.append(Tool.getFieldStringValue(masterData, avoUnit.getOuterIdField())).append("：").append(temp).append("\n");
    }
    String accountId_t = accountIds[0];
    for (int i = 0; i < accountIds.length; i++) {
      if (!accountId_t.equals(accountIds[i]))
      {
        isSameAccountId = false;
        break;
      }
    }
    if (!isSameAccountId) {
      throw new BusinessException("所有汇总数据不在同一账套中。\n" + accountNames.toString(), null);
    }
    return isSameAccountId;
  }
  
  /**
   * Sums several documents into one voucher using the caller's template rows in co, one row per
   * VO, which supply debit and credit codes, assistant relations and the account set. Carryforward
   * templates are still looked up by getVouModelInfo, and with OPT_CP_BA_AREACODE = CH the
   * auxiliary mapping covers all mapping rows of the year instead of one relation.
   */
  public String makeVoucherAM(AccountVO[] avos, Delta co)
    throws SQLException, BusinessException
  {
    StringBuffer strSql = new StringBuffer();
    Iterator itTmp = co.iterator();
    // Two independent iterators: itTmpTmp reads only the first row for the header, while itTmp
    // advances once per VO in the main loop.
    Iterator itTmpTmp = co.iterator();
    TableData infoTmp = null;
    TableData info = null;
    // The first row is taken before checkAccountSetAM runs, so an empty co fails here with
    // NoSuchElementException.
    infoTmp = (TableData)itTmpTmp.next();
    
    checkAccountSetAM(avos, co);
    AccountVO avo = avos[0];
    Hashtable masterData = avo.getMaster();
    if (avo.getSystemCode().equals("")) {
      throw new BusinessException("systemCode变量值为空。", null);
    }
    if (avo.getBillTypeCode().equals("")) {
      throw new BusinessException("billTypeCode变量值为空。", null);
    }
    String voucherKind = avo.getAccountKindCode();
    if (voucherKind.equals("")) {
      throw new BusinessException("accountKindCode变量值为空。", null);
    }
    String coCode = avo.getCoCode();
    String optCpAccountSlipType = GeneralFunc.getOption("OPT_CP_ACCOUNT_KIND03_1");
    if ((avo.getAccountKindCode().equals("03")) && (!optCpAccountSlipType.equals("0"))) {
      coCode = Tool.getFieldStringValue(masterData, "CO_CODE");
    }
    if (coCode.equals("")) {
      throw new BusinessException("coCode变量值为空。", null);
    }
    String accountId = infoTmp.getFieldValue("ACCOUNT_ID");
    // accountId is set before any item is built, so it changes even if the voucher later fails.
    setAccountId(accountId);
    String vouType = infoTmp.getFieldValue("VOU_TYPE_CODE");
    
    Hashtable vouModeInfo_cf = new Hashtable();
    String accountId_cf = "";
    String month = "";
    
    // Voucher date first, transaction date as fallback, for the period month.
    if ((avo.getVouDate() == null) || (avo.getVouDate().equals(""))) {
      month = avo.getTransactionDate().substring(5, 7);
    } else {
      month = avo.getVouDate().substring(5, 7);
    }
    
    IVoucherManager vouManager = (IVoucherManager)ApplusContext.getBean("voucherManager");
    IVoucher voucher = vouManager.createVoucher(coCode, accountId, avo.getYear(), Integer.parseInt(month));

    setVoucherMainInfo(voucher, avo, coCode, vouType, accountId);
    for (int i = 0; i < avos.length; i++)
    {
      AccountVO avoUnit = avos[i];
      // Row i of co goes with VO i, the same pairing checkAccountSetAM checked.
      info = (TableData)itTmp.next();
      masterData = avoUnit.getMaster();
      
      Iterator it = avoUnit.getDetail().iterator();
      if (!it.hasNext()) {
        throw new BusinessException("没有明细信息。", null);
      }
      // Read per VO; the value CH switches every mapping query in this method to all mapping rows
      // of the year.
      String optCpBaAreacode = GeneralFunc.getOption("OPT_CP_BA_AREACODE");
      if (

        (!avoUnit.getCarryforwardBillTypeCode().equals("")))
      {
        // The VO's kind and year are written into the row so it can serve as the getVouModelInfo
        // request for the carryforward template.
        info.setField("ACCOUNT_KIND_CODE", avoUnit.getAccountKindCode());
        info.setField("YEAR", String.valueOf(avoUnit.getYear()));
        TableData cfp_accInfo = getVouModelInfo(info, avoUnit.getCarryforwardBillTypeCode());
        List fieldNames = cfp_accInfo.getFieldNames();
        String cfp_AccountId = "";
        String cfp_vouType = "";
        // The carryforward template's fields are copied into a Hashtable shared across VOs; keys
        // are overwritten, never cleared, so a field missing from a later template keeps an
        // earlier VO's value.
        for (int y = 0; y < fieldNames.size(); y++)
        {
          String name = (String)fieldNames.get(y);
          vouModeInfo_cf.put(name, cfp_accInfo.getFieldValue(name));
        }
      }
      while (it.hasNext())
      {
        Hashtable details = (Hashtable)it.next();
        String debitSubjectCode = "";
        // The debit and credit codes come from the row for every detail of this VO, with no
        // relation lookup.
        debitSubjectCode = info.getFieldValue("D_ACC_CODE");
        if (debitSubjectCode.equals("")) {
          throw new BusinessException("没有得到正确的借方科目!");
        }
        String creditSubjectCode = "";
        creditSubjectCode = info.getFieldValue("C_ACC_CODE");
        if (creditSubjectCode.equals("")) {
          throw new BusinessException("没有得到正确的贷方科目!");
        }
        String budgetCode = (String)details.get("B_ACC_CODE");
        coCode = (String)details.get("CO_CODE");
        
        String moneyFieldName = Tool.getFieldStringValue(details, avoUnit.getMoneyFieldName());
        

        double money = Double.parseDouble(moneyFieldName);
        // Main amount excludes the carryforward part, which is posted separately below.
        if (!avoUnit.getCarryforwardBillTypeCode().equals("")) {
          money = Tool.getDifference(money, Double.parseDouble(Tool.getFieldStringValue(details, avoUnit.getCarryforwardMoneyFieldName())));
        }
        IVoucherItem daccVouItem = voucher.createVoucherItem(debitSubjectCode);
        IAssistant assistant = daccVouItem.createAssistant();
        assistant.setDirection(1);
        assistant.setAmount(money);
        assistant.setBudgetCode(budgetCode);
        assistant.setInOutCompany(coCode);
        assistant.setCurrencyCode("RMB");
        String bodNo = (String)details.get("REMARK");
        assistant.setBodno(bodNo);
        

        assistant.setItemCode((String)details.get("PROJECT_CODE"));
        assistant.setOutlayCode((String)details.get("OUTLAY_CODE"));
        String assElementCode = "";
        String accItemCode = "";
        String drRelationId = info.getFieldValue("CR_ASS_RELATION_ID");
        strSql.setLength(0);
        // Under CH the relation filter is dropped and all mapping rows of the year are applied;
        // otherwise the row's debit assistant relation selects them.
        if (optCpBaAreacode.equals("CH")) {
          strSql.append("select ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID from MA_CP_GLVOU_ASS_R_DETAIL")
            .append(" where ND=").append(avoUnit.getYear())
            .append(" order by ACC_ITEM_CODE");
        } else {
          strSql.append("select ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID from MA_CP_GLVOU_ASS_R_DETAIL")
            .append(" where ND=").append(avoUnit.getYear())
            .append(" and ASS_RELATION_ID='").append(info.getFieldValue("DR_ASS_RELATION_ID"))
            .append("' order by ACC_ITEM_CODE");
        }
        ArrayList results = Tool.getListResult(strSql.toString());
        for (Iterator it1 = results.iterator(); it1.hasNext();)
        {
          Hashtable result = (Hashtable)it1.next();
          accItemCode = Tool.getFieldStringValue(result, "ACC_ITEM_CODE");
          assElementCode = Tool.getFieldStringValue(result, "ASS_ELEMENT_CODE");
          String tnsRelationId = Tool.getFieldStringValue(result, "TNS_RELATION_ID");
          String assistantValue;
          if (!tnsRelationId.equals(""))
          {
            String tmp = Tool.getFieldStringValue(details, assElementCode);
            assistantValue = getAssistantValue(tnsRelationId, tmp, avoUnit);
          }
          else
          {
            assistantValue = Tool.getFieldStringValue(details, assElementCode);
          }
          for (int t = 1; t <= 8; t++) {
            if (accItemCode.equalsIgnoreCase("ACC_ITEM" + t))
            {
              Tool.freeInvokeMethod(assistant, "setItem" + t, assistantValue);
              log.debug("debitAssistant;" + accItemCode + ";" + "setItem" + t + "(" + assistantValue + ")" + ";" + "getItem" + t + "()=" + Tool.getFreeInvokeResult(assistant, "getItem" + t, null));
              
              break;
            }
          }
        }
        daccVouItem.addAssistant(assistant);
        daccVouItem.setDirection(1);
        daccVouItem.setAmount(daccVouItem.caculateAmount());
        String summary = avoUnit.getSummary();
        String headRemark = (String)masterData.get("REMARK");
        if ((headRemark == null) || (headRemark.equals(""))) {
          headRemark = summary;
        }
        // This variant has no list-remark override; master REMARK or else the summary serves every
        // item of the row.
        daccVouItem.setDescription(headRemark);
        
        String money_cf = "0";
        if (!avoUnit.getCarryforwardBillTypeCode().equals("")) {
          money_cf = Tool.getFieldStringValue(details, avoUnit.getCarryforwardMoneyFieldName());
        }
        // Only a positive carryforward amount creates carryforward items, as in
        // makeVoucher(AccountVO[]).
        if ((!avoUnit.getCarryforwardBillTypeCode().equals("")) && (Double.parseDouble(money_cf) > 0.0D))
        {
          accountId_cf = info.getFieldValue("ACCOUNT_ID");
          
          String carryforwardDebitSubjectCode = "";
          String carryforwardDrRelationId = Tool.getFieldStringValue(vouModeInfo_cf, "DR_ACC_RELATION_ID");
          if (!carryforwardDrRelationId.equals(""))
          {
            // Under CH the carryforward debit takes the row's own debit code; otherwise it is
            // resolved through the carryforward template's relation, with the template's fixed
            // code as fallback in both cases.
            if (optCpBaAreacode.equals("CH")) {
              carryforwardDebitSubjectCode = info.getFieldValue("D_ACC_CODE");
            } else {
              carryforwardDebitSubjectCode = getAccountSubject(carryforwardDrRelationId, details, avoUnit);
            }
            if ((carryforwardDebitSubjectCode == null) || (carryforwardDebitSubjectCode.equalsIgnoreCase(""))) {
              carryforwardDebitSubjectCode = Tool.getFieldStringValue(vouModeInfo_cf, "DR_ACC_CODE");
            }
          }
          else {
            carryforwardDebitSubjectCode = Tool.getFieldStringValue(vouModeInfo_cf, "DR_ACC_CODE");
          }
          if (carryforwardDebitSubjectCode.equals("")) {
            throw new BusinessException("没有得到正确的结转借方科目。");
          }
          IVoucherItem cfDaccVouItem = voucher.createVoucherItem(carryforwardDebitSubjectCode);
          IAssistant cfAssistant = cfDaccVouItem.createAssistant();
          cfAssistant.setDirection(1);
          // The carryforward pair carries the carryforward amount read from the detail row.
          cfAssistant.setAmount(Double.parseDouble(Tool.getFieldStringValue(details, avoUnit.getCarryforwardMoneyFieldName())));
          
          cfAssistant.setBudgetCode(budgetCode);
          cfAssistant.setInOutCompany(coCode);
          cfAssistant.setCurrencyCode("RMB");
          cfAssistant.setBodno((String)details.get("REMARK"));
          

          cfAssistant.setItemCode((String)details.get("PROJECT_CODE"));
          cfAssistant.setOutlayCode((String)details.get("OUTLAY_CODE"));
          assElementCode = "";
          accItemCode = "";
          
          strSql.setLength(0);
          if (optCpBaAreacode.equals("CH")) {
            strSql.append("select ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID from MA_CP_GLVOU_ASS_R_DETAIL")
              .append(" where ND=").append(avoUnit.getYear())
              .append(" order by ACC_ITEM_CODE");
          } else {
            strSql.append("select ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID from MA_CP_GLVOU_ASS_R_DETAIL")
              .append(" where ND=").append(avoUnit.getYear())
              .append(" and ASS_RELATION_ID='").append(info.getFieldValue("DR_ASS_RELATION_ID"))
              .append("' order by ACC_ITEM_CODE");
          }
          results = Tool.getListResult(strSql.toString());
          for (Iterator it1 = results.iterator(); it1.hasNext();)
          {
            Hashtable result = (Hashtable)it1.next();
            accItemCode = Tool.getFieldStringValue(result, "ACC_ITEM_CODE");
            assElementCode = Tool.getFieldStringValue(result, "ASS_ELEMENT_CODE");
            String tnsRelationId = Tool.getFieldStringValue(result, "TNS_RELATION_ID");
            String assistantValue;
            if (!tnsRelationId.equals(""))
            {
              String tmp = Tool.getFieldStringValue(details, assElementCode);
              assistantValue = getAssistantValue(tnsRelationId, tmp, avoUnit);
            }
            else
            {
              assistantValue = Tool.getFieldStringValue(details, assElementCode);
            }
            for (int j = 1; j <= 8; j++) {
              if (accItemCode.equalsIgnoreCase("ACC_ITEM" + j))
              {
                Tool.freeInvokeMethod(cfAssistant, "setItem" + j, assistantValue);
                log.debug("cfDebitAssistant;" + accItemCode + ";" + "setItem" + j + "(" + assistantValue + ")" + ";" + "getItem" + j + "()=" + Tool.getFreeInvokeResult(cfAssistant, "getItem" + j, null));
                
                break;
              }
            }
          }
          cfDaccVouItem.addAssistant(cfAssistant);
          cfDaccVouItem.setDirection(1);
          cfDaccVouItem.setAmount(cfDaccVouItem.caculateAmount());
          
          cfDaccVouItem.setDescription(headRemark);
        }
        // Credit merging follows the voucher-kind option as in the other variants.
        String crMerge = getCrMerge(voucherKind, "OPT_CP_ACCOUNT_CRSUBJECT_MERGE");
        IVoucherItem caccVouItem = null;
        if (crMerge.equalsIgnoreCase("Y")) {
          caccVouItem = voucher.findOrCreateVoucherItem(creditSubjectCode);
        } else {
          caccVouItem = voucher.createVoucherItem(creditSubjectCode);
        }
        IAssistant assistant_c = caccVouItem.createAssistant();
        assistant_c.setDirection(-1);
        assistant_c.setAmount(money);
        assistant_c.setBudgetCode(budgetCode);
        assistant_c.setInOutCompany(coCode);
        assistant_c.setCurrencyCode("RMB");
        assistant_c.setBodno((String)details.get("REMARK"));
        

        assistant_c.setItemCode((String)details.get("PROJECT_CODE"));
        assistant_c.setOutlayCode((String)details.get("OUTLAY_CODE"));
        assElementCode = "";
        accItemCode = "";
        strSql.setLength(0);
        // Same CH rule for the credit mapping, using the row's credit assistant relation when not
        // CH.
        if (optCpBaAreacode.equals("CH")) {
          strSql.append("select ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID from MA_CP_GLVOU_ASS_R_DETAIL")
            .append(" where ND=").append(avoUnit.getYear())
            .append(" order by ACC_ITEM_CODE");
        } else {
          strSql.append("select ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID from MA_CP_GLVOU_ASS_R_DETAIL")
            .append(" where ND=").append(avoUnit.getYear())
            .append(" and ASS_RELATION_ID='").append(info.getFieldValue("CR_ASS_RELATION_ID"))
            .append("' order by ACC_ITEM_CODE");
        }
        ArrayList results2 = Tool.getListResult(strSql.toString());
        for (Iterator it2 = results2.iterator(); it2.hasNext();)
        {
          Hashtable result = (Hashtable)it2.next();
          accItemCode = Tool.getFieldStringValue(result, "ACC_ITEM_CODE");
          assElementCode = Tool.getFieldStringValue(result, "ASS_ELEMENT_CODE");
          String tnsRelationId = Tool.getFieldStringValue(result, "TNS_RELATION_ID");
          String assistantValue;
          if (!tnsRelationId.equals(""))
          {
            String tmp = Tool.getFieldStringValue(details, assElementCode);
            assistantValue = getAssistantValue(tnsRelationId, tmp, avoUnit);
          }
          else
          {
            assistantValue = Tool.getFieldStringValue(details, assElementCode);
          }
          for (int r = 1; r <= 8; r++) {
            if (accItemCode.equalsIgnoreCase("ACC_ITEM" + r))
            {
              Tool.freeInvokeMethod(assistant_c, "setItem" + r, assistantValue);
              log.debug("creditAssistant;" + accItemCode + ";" + "setItem" + r + "(" + assistantValue + ")" + ";" + "getItem" + r + "()=" + Tool.getFreeInvokeResult(assistant_c, "getItem" + r, null));
              
              break;
            }
          }
        }
        caccVouItem.addAssistant(assistant_c);
        caccVouItem.setDirection(-1);
        caccVouItem.setAmount(caccVouItem.caculateAmount());
        caccVouItem.setDescription(headRemark);
        // The carryforward credit account is resolved through the carryforward template's credit
        // relation only; the CH shortcut applies to the debit side alone.
        if ((!avoUnit.getCarryforwardBillTypeCode().equals("")) && (Double.parseDouble(money_cf) > 0.0D))
        {
          String carryforwardCreditSubjectCode = "";
          String carryforwardCrRelationId = Tool.getFieldStringValue(vouModeInfo_cf, "CR_ACC_RELATION_ID");
          if (!carryforwardCrRelationId.equals(""))
          {
            carryforwardCreditSubjectCode = getAccountSubject(carryforwardCrRelationId, details, avoUnit);
            if ((carryforwardCreditSubjectCode == null) || (carryforwardCreditSubjectCode.equalsIgnoreCase(""))) {
              carryforwardCreditSubjectCode = Tool.getFieldStringValue(vouModeInfo_cf, "CR_ACC_CODE");
            }
          }
          else
          {
            carryforwardCreditSubjectCode = Tool.getFieldStringValue(vouModeInfo_cf, "CR_ACC_CODE");
          }
          if (carryforwardCreditSubjectCode.equals("")) {
            throw new BusinessException("没有得到正确的结转贷方科目。");
          }
          IVoucherItem cfCaccVouItem = null;
          if (crMerge.equalsIgnoreCase("Y")) {
            cfCaccVouItem = voucher.findOrCreateVoucherItem(carryforwardCreditSubjectCode);
          } else {
            cfCaccVouItem = voucher.createVoucherItem(carryforwardCreditSubjectCode);
          }
          IAssistant cfAssistant_c = cfCaccVouItem.createAssistant();
          cfAssistant_c.setDirection(-1);
          cfAssistant_c.setAmount(Double.parseDouble(Tool.getFieldStringValue(details, avoUnit.getCarryforwardMoneyFieldName())));
          
          cfAssistant_c.setBudgetCode(budgetCode);
          cfAssistant_c.setInOutCompany(coCode);
          cfAssistant_c.setCurrencyCode("RMB");
          cfAssistant_c.setBodno((String)details.get("REMARK"));
          

          cfAssistant_c.setItemCode((String)details.get("PROJECT_CODE"));
          cfAssistant_c.setOutlayCode((String)details.get("OUTLAY_CODE"));
          assElementCode = "";
          accItemCode = "";
          strSql.setLength(0);
          if (optCpBaAreacode.equals("CH")) {
            strSql.append("select ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID from MA_CP_GLVOU_ASS_R_DETAIL")
              .append(" where ND=").append(avoUnit.getYear())
              .append(" order by ACC_ITEM_CODE");
          } else {
            strSql.append("select ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID from MA_CP_GLVOU_ASS_R_DETAIL")
              .append(" where ND=").append(avoUnit.getYear())
              .append(" and ASS_RELATION_ID='").append(Tool.getFieldStringValue(vouModeInfo_cf, "CR_ASS_RELATION_ID"))
              .append("' order by ACC_ITEM_CODE");
          }
          results2 = Tool.getListResult(strSql.toString());
          for (Iterator it2 = results2.iterator(); it2.hasNext();)
          {
            Hashtable result = (Hashtable)it2.next();
            accItemCode = Tool.getFieldStringValue(result, "ACC_ITEM_CODE");
            assElementCode = Tool.getFieldStringValue(result, "ASS_ELEMENT_CODE");
            String tnsRelationId = Tool.getFieldStringValue(result, "TNS_RELATION_ID");
            String assistantValue;
            if (!tnsRelationId.equals(""))
            {
              String tmp = Tool.getFieldStringValue(details, assElementCode);
              assistantValue = getAssistantValue(tnsRelationId, tmp, avoUnit);
            }
            else
            {
              assistantValue = Tool.getFieldStringValue(details, assElementCode);
            }
            for (int j = 1; j <= 8; j++) {
              if (accItemCode.equalsIgnoreCase("ACC_ITEM" + j))
              {
                Tool.freeInvokeMethod(cfAssistant_c, "setItem" + j, assistantValue);
                log.debug("cfCreditAssistant;" + accItemCode + ";" + "setItem" + j + "(" + assistantValue + ")" + ";" + "getItem" + j + "()=" + Tool.getFreeInvokeResult(cfAssistant_c, "getItem" + j, null));
                
                break;
              }
            }
          }
          cfCaccVouItem.addAssistant(cfAssistant_c);
          cfCaccVouItem.setDirection(-1);
          cfCaccVouItem.setAmount(cfCaccVouItem.caculateAmount());
          cfCaccVouItem.setDescription(headRemark);
        }
      }
    }
    try
    {
      // Save and optional subject merge follow the same rules as the other variants.
      voucher.save();
      String opt_cp_account_sub_merge = getCrMerge(voucherKind, "OPT_CP_ACCOUNT_SUBJECT_MERGE");
      if (opt_cp_account_sub_merge.equalsIgnoreCase("Y")) {
        voucher.mergesubject();
      }
    }
    catch (SQLException sqle)
    {
      log.error("保存凭证时出错。" + sqle.getMessage(), sqle);
      throw new BusinessException("保存凭证时出错。", null);
    }
    String voucherID = voucher.getVoucherID();
    if (voucherID == null) {
      throw new BusinessException("生成的凭证号为空。", null);
    }
    return voucherID;
  }
  
  /**
   * Builds one voucher whose lines come from the rows of co rather than from VO detail rows: each
   * row gives a debit of D_CUR_MONEY on D_ACC_CODE and a credit of C_CUR_MONEY on C_ACC_CODE, with
   * its own company, project and outlay. Auxiliary slots take raw values, not translated ones, and
   * carryforward pairs repeat the row's codes and amounts.
   */
  public String makeVoucherAMVOU(AccountVO[] avos, Delta co)
    throws SQLException, BusinessException
  {
    StringBuffer strSql = new StringBuffer();
    Iterator itTmp = co.iterator();
    itTmp = co.iterator();
    TableData info = null;
    TableData infoTmp = (TableData)itTmp.next();
    // The iterator is restarted so the line loop begins at the first row, the same row that
    // supplied the header values.
    itTmp = co.iterator();
    
    // checkAccountSetAM walks its own iterator, so it does not move itTmp.
    checkAccountSetAM(avos, co);
    

    AccountVO avo = avos[0];
    Hashtable masterData = avo.getMaster();
    if (avo.getSystemCode().equals("")) {
      throw new BusinessException("systemCode变量值为空。", null);
    }
    if (avo.getBillTypeCode().equals("")) {
      throw new BusinessException("billTypeCode变量值为空。", null);
    }
    String voucherKind = avo.getAccountKindCode();
    if (voucherKind.equals("")) {
      throw new BusinessException("accountKindCode变量值为空。", null);
    }
    String coCode = avo.getCoCode();
    String optCpAccountSlipType = GeneralFunc.getOption("OPT_CP_ACCOUNT_KIND03_1");
    if ((avo.getAccountKindCode().equals("03")) && (!optCpAccountSlipType.equals("0"))) {
      // For kind 03 the company comes from the first co row, not from the master row as in the
      // other variants.
      coCode = infoTmp.getFieldValue("CO_CODE");
    }
    if (coCode.equals("")) {
      throw new BusinessException("coCode变量值为空。", null);
    }
    String accountId = infoTmp.getFieldValue("ACCOUNT_ID");
    setAccountId(accountId);
    
    String vouType = infoTmp.getFieldValue("VOU_TYPE_CODE");
    
    String accountId_cf = "";
    String month = "";
    
    // The period is always the first VO's transaction month here.
    month = avo.getTransactionDate().substring(5, 7);
    

    IVoucherManager vouManager = (IVoucherManager)ApplusContext.getBean("voucherManager");
    IVoucher voucher = vouManager.createVoucher(coCode, accountId, avo.getYear(), Integer.parseInt(month));

    setVoucherMainInfo(voucher, avo, coCode, vouType, accountId);
    // All VOs share one row iterator: each VO except the last takes one row and breaks, and the
    // last VO takes all remaining rows. With 3 VOs and 5 rows, VO 0 gets row 1, VO 1 gets row 2
    // and VO 2 gets rows 3 to 5.
    for (int i = 0; i < avos.length; i++)
    {
      AccountVO avoUnit = avos[i];
      String optCpBaAreacode = GeneralFunc.getOption("OPT_CP_BA_AREACODE");
      while (itTmp.hasNext())
      {
        info = (TableData)itTmp.next();
        String debitSubjectCode = "";
        debitSubjectCode = info.getFieldValue("D_ACC_CODE");
        if (debitSubjectCode.equals("")) {
          throw new BusinessException("没有得到正确的借方科目!");
        }
        String creditSubjectCode = "";
        creditSubjectCode = info.getFieldValue("C_ACC_CODE");
        if (creditSubjectCode.equals("")) {
          throw new BusinessException("没有得到正确的贷方科目!");
        }
        // Company, project and outlay come from the row, not from VO details.
        coCode = info.getFieldValue("CO_CODE");
        String projectCode = info.getFieldValue("PROJECT_CODE");
        String outlayCode = info.getFieldValue("OUTLAY_CODE");
        // The row's debit amount; a blank or non-numeric D_CUR_MONEY throws NumberFormatException.
        double money_logDeb = Double.parseDouble(info.getFieldValue("D_CUR_MONEY"));
        
        String remark = "";
        String summary = avoUnit.getSummary();
        // masterData stays the first VO's master row throughout, while the summary fallback comes
        // from the current VO.
        String headRemark = (String)masterData.get("REMARK");
        if ((headRemark == null) || (headRemark.equals(""))) {
          headRemark = summary;
        }
        remark = headRemark;
        
        IVoucherItem daccVouItem = voucher.createVoucherItem(debitSubjectCode);
        IAssistant assistant = daccVouItem.createAssistant();
        assistant.setDirection(1);
        assistant.setAmount(money_logDeb);
        assistant.setInOutCompany(coCode);
        assistant.setCurrencyCode("RMB");
        assistant.setBodno(remark);
        assistant.setItemCode(projectCode);
        assistant.setOutlayCode(outlayCode);
        String assElementCode = "";
        String accItemCode = "";
        strSql.setLength(0);
        // The mapping query is built only when OPT_CP_BA_AREACODE is CH, and then covers all
        // mapping rows of the year.
        if (optCpBaAreacode.equals("CH")) {
          strSql.append("select ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID from MA_CP_GLVOU_ASS_R_DETAIL")
            .append(" where ND=").append(avoUnit.getYear())
            .append(" order by ACC_ITEM_CODE");
        }
        ArrayList results = Tool.getListResult(strSql.toString());
        for (Iterator it1 = results.iterator(); it1.hasNext();)
        {
          Hashtable result = (Hashtable)it1.next();
          accItemCode = Tool.getFieldStringValue(result, "ACC_ITEM_CODE");
          assElementCode = Tool.getFieldStringValue(result, "ASS_ELEMENT_CODE");
          String tnsRelationId = Tool.getFieldStringValue(result, "TNS_RELATION_ID");
          // Slots receive the mapping row's TNS_RELATION_ID value itself, or the row's D_ATTR3
          // when it is blank; no translation through getAssistantValue happens here.
          if (tnsRelationId.equals("")) {
            tnsRelationId = info.getFieldValue("D_ATTR3");
          }
          for (int t = 1; t <= 8; t++) {
            if (accItemCode.equalsIgnoreCase("ACC_ITEM" + t))
            {
              Tool.freeInvokeMethod(assistant, "setItem" + t, tnsRelationId);
              log.debug("debitAssistant;" + accItemCode + ";" + "setItem" + t + "(" + tnsRelationId + ")" + ";" + "getItem" + t + "()=" + Tool.getFreeInvokeResult(assistant, "getItem" + t, null));
              
              break;
            }
          }
        }
        daccVouItem.addAssistant(assistant);
        daccVouItem.setDirection(1);
        daccVouItem.setAmount(daccVouItem.caculateAmount());
        daccVouItem.setDescription(remark);
        
        // With a carryforward bill type, the carryforward test uses the row's debit amount; a
        // positive value adds a second pair.
        double money_cf = 0.0D;
        if (!avoUnit.getCarryforwardBillTypeCode().equals("")) {
          money_cf = Double.parseDouble(info.getFieldValue("D_CUR_MONEY"));
        }
        if ((!avoUnit.getCarryforwardBillTypeCode().equals("")) && (money_cf > 0.0D))
        {
          accountId_cf = info.getFieldValue("ACCOUNT_ID");
          
          String carryforwardDebitSubjectCode = "";
          String carryforwardDrRelationId = info.getFieldValue("DR_ASS_RELATION_ID");
          if (carryforwardDrRelationId.equals("")) {
            carryforwardDebitSubjectCode = info.getFieldValue("D_ACC_CODE");
          } else {
            carryforwardDebitSubjectCode = info.getFieldValue("D_ACC_CODE");
          }
          // The carryforward debit repeats the row's debit code and D_CUR_MONEY, so its amount
          // equals the main debit's.
          IVoucherItem cfDaccVouItem = voucher.createVoucherItem(carryforwardDebitSubjectCode);
          IAssistant cfAssistant = cfDaccVouItem.createAssistant();
          cfAssistant.setDirection(1);
          cfAssistant.setAmount(money_logDeb);
          cfAssistant.setInOutCompany(coCode);
          cfAssistant.setCurrencyCode("RMB");
          cfAssistant.setBodno(remark);
          cfAssistant.setItemCode(projectCode);
          cfAssistant.setOutlayCode(outlayCode);
          
          strSql.setLength(0);
          if (optCpBaAreacode.equals("CH")) {
            strSql.append("select ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID from MA_CP_GLVOU_ASS_R_DETAIL")
              .append(" where ND=").append(avoUnit.getYear())
              .append(" order by ACC_ITEM_CODE");
          }
          results = Tool.getListResult(strSql.toString());
          for (Iterator it1 = results.iterator(); it1.hasNext();)
          {
            Hashtable result = (Hashtable)it1.next();
            accItemCode = Tool.getFieldStringValue(result, "ACC_ITEM_CODE");
            assElementCode = Tool.getFieldStringValue(result, "ASS_ELEMENT_CODE");
            String tnsRelationId = Tool.getFieldStringValue(result, "TNS_RELATION_ID");
            if (tnsRelationId.equals("")) {
              tnsRelationId = info.getFieldValue("D_ATTR3");
            }
            for (int j = 1; j <= 8; j++) {
              if (accItemCode.equalsIgnoreCase("ACC_ITEM" + j))
              {
                Tool.freeInvokeMethod(cfAssistant, "setItem" + j, tnsRelationId);
                log.debug("cfDebitAssistant;" + accItemCode + ";" + "setItem" + j + "(" + tnsRelationId + ")" + ";" + "getItem" + j + "()=" + Tool.getFreeInvokeResult(cfAssistant, "getItem" + j, null));
                
                break;
              }
            }
          }
          cfDaccVouItem.addAssistant(cfAssistant);
          cfDaccVouItem.setDirection(1);
          cfDaccVouItem.setAmount(cfDaccVouItem.caculateAmount());
          cfDaccVouItem.setDescription(remark);
        }
        double money_logCre = Double.parseDouble(info.getFieldValue("C_CUR_MONEY"));
        
        // Credit items are always new here; the credit merge option is not consulted.
        IVoucherItem caccVouItem = voucher.createVoucherItem(creditSubjectCode);
        IAssistant assistant_c = caccVouItem.createAssistant();
        assistant_c.setDirection(-1);
        assistant_c.setAmount(money_logCre);
        assistant_c.setInOutCompany(coCode);
        assistant_c.setCurrencyCode("RMB");
        assistant_c.setBodno(remark);
        assistant_c.setItemCode(projectCode);
        assistant_c.setOutlayCode(outlayCode);
        assElementCode = "";
        accItemCode = "";
        strSql.setLength(0);
        if (optCpBaAreacode.equals("CH")) {
          strSql.append("select ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID from MA_CP_GLVOU_ASS_R_DETAIL")
            .append(" where ND=").append(avoUnit.getYear())
            .append(" order by ACC_ITEM_CODE");
        }
        ArrayList results2 = Tool.getListResult(strSql.toString());
        for (Iterator it2 = results2.iterator(); it2.hasNext();)
        {
          Hashtable result = (Hashtable)it2.next();
          accItemCode = Tool.getFieldStringValue(result, "ACC_ITEM_CODE");
          assElementCode = Tool.getFieldStringValue(result, "ASS_ELEMENT_CODE");
          String tnsRelationId = Tool.getFieldStringValue(result, "TNS_RELATION_ID");
          if (tnsRelationId.equals("")) {
            tnsRelationId = info.getFieldValue("D_ATTR3");
          }
          for (int r = 1; r <= 8; r++) {
            if (accItemCode.equalsIgnoreCase("ACC_ITEM" + r))
            {
              Tool.freeInvokeMethod(assistant_c, "setItem" + r, tnsRelationId);
              log.debug("creditAssistant;" + accItemCode + ";" + "setItem" + r + "(" + tnsRelationId + ")" + ";" + "getItem" + r + "()=" + Tool.getFreeInvokeResult(assistant_c, "getItem" + r, null));
              
              break;
            }
          }
        }
        caccVouItem.addAssistant(assistant_c);
        caccVouItem.setDirection(-1);
        caccVouItem.setAmount(caccVouItem.caculateAmount());
        caccVouItem.setDescription(remark);
        if ((!avoUnit.getCarryforwardBillTypeCode().equals("")) && (money_cf > 0.0D))
        {
          String carryforwardCreditSubjectCode = "";
          String carryforwardCrRelationId = info.getFieldValue("CR_ASS_RELATION_ID");
          if (carryforwardCrRelationId.equals("")) {
            carryforwardCreditSubjectCode = info.getFieldValue("C_ACC_CODE");
          } else {
            carryforwardCreditSubjectCode = info.getFieldValue("C_ACC_CODE");
          }
          // The carryforward credit repeats the row's credit code and C_CUR_MONEY.
          IVoucherItem cfCaccVouItem = voucher.createVoucherItem(carryforwardCreditSubjectCode);
          IAssistant cfAssistant_c = cfCaccVouItem.createAssistant();
          cfAssistant_c.setDirection(-1);
          cfAssistant_c.setAmount(money_logCre);
          cfAssistant_c.setInOutCompany(coCode);
          cfAssistant_c.setCurrencyCode("RMB");
          cfAssistant_c.setBodno(remark);
          cfAssistant_c.setItemCode(projectCode);
          cfAssistant_c.setOutlayCode(outlayCode);
          
          strSql.setLength(0);
          if (optCpBaAreacode.equals("CH")) {
            strSql.append("select ASS_ELEMENT_CODE,ACC_ITEM_CODE,TNS_RELATION_ID from MA_CP_GLVOU_ASS_R_DETAIL")
              .append(" where ND=").append(avoUnit.getYear())
              .append(" order by ACC_ITEM_CODE");
          }
          results2 = Tool.getListResult(strSql.toString());
          for (Iterator it2 = results2.iterator(); it2.hasNext();)
          {
            Hashtable result = (Hashtable)it2.next();
            accItemCode = Tool.getFieldStringValue(result, "ACC_ITEM_CODE");
            assElementCode = Tool.getFieldStringValue(result, "ASS_ELEMENT_CODE");
            String tnsRelationId = Tool.getFieldStringValue(result, "TNS_RELATION_ID");
            if (tnsRelationId.equals("")) {
              tnsRelationId = info.getFieldValue("D_ATTR3");
            }
            for (int j = 1; j <= 8; j++) {
              if (accItemCode.equalsIgnoreCase("ACC_ITEM" + j))
              {
                Tool.freeInvokeMethod(cfAssistant_c, "setItem" + j, tnsRelationId);
                log.debug("cfCreditAssistant;" + accItemCode + ";" + "setItem" + j + "(" + tnsRelationId + ")" + ";" + "getItem" + j + "()=" + Tool.getFreeInvokeResult(cfAssistant_c, "getItem" + j, null));
                
                break;
              }
            }
          }
          cfCaccVouItem.addAssistant(cfAssistant_c);
          cfCaccVouItem.setDirection(-1);
          cfCaccVouItem.setAmount(cfCaccVouItem.caculateAmount());
          cfCaccVouItem.setDescription(remark);
        }
        // Ends this VO after one row unless it is the last VO, which then drains the remaining
        // rows.
        if (i < avos.length - 1) {
          break;
        }
      }
    }
    try
    {
      // Save and optional subject merge follow the same rules as the other variants.
      voucher.save();
      String opt_cp_account_sub_merge = getCrMerge(voucherKind, "OPT_CP_ACCOUNT_SUBJECT_MERGE");
      if (opt_cp_account_sub_merge.equalsIgnoreCase("Y")) {
        voucher.mergesubject();
      }
    }
    catch (SQLException sqle)
    {
      log.error("保存凭证时出错。" + sqle.getMessage(), sqle);
      throw new BusinessException("保存凭证时出错。", null);
    }
    String voucherID = voucher.getVoucherID();
    if (voucherID == null) {
      throw new BusinessException("生成的凭证号为空。", null);
    }
    return voucherID;
  }
  
  /**
   * Same template lookup and relation override as getVouModelInfo, but matched only by year, bill
   * type, voucher kind and company, with no operation type or fund filter. Zero matches never
   * throw and return an empty TableData; more than one match still fails.
   */
  public TableData getVouModelInfoNoOperAndFund(TableData request, String queryBillTypeCode)
    throws SQLException, BusinessException
  {
    String accountKindCode = request.getFieldValue("ACCOUNT_KIND_CODE");
    String coCode = request.getFieldValue("CO_CODE");
    String year = request.getFieldValue("YEAR");
    String b_AccCode = request.getFieldValue("B_ACC_CODE");
    String pay_AccCode = request.getFieldValue("PAY_ACCCODE");
    

    StringBuffer strSql = new StringBuffer();
    strSql.append("SELECT DR_ACC_CODE,CR_ACC_CODE,DR_ASS_RELATION_ID,CR_ASS_RELATION_ID")
      .append(",(SELECT ACC_NAME FROM V_MA_GL_COA_ACC WHERE ND=A.ND AND ACC_CODE=A.DR_ACC_CODE AND CO_CODE1=A.CO_CODE AND ACCOUNT_ID1=A.ACCOUNT_ID) DR_ACC_NAME")
      .append(",(SELECT ACC_NAME FROM V_MA_GL_COA_ACC WHERE ND=A.ND AND ACC_CODE=A.CR_ACC_CODE AND CO_CODE1=A.CO_CODE AND ACCOUNT_ID1=A.ACCOUNT_ID) CR_ACC_NAME")
      .append(",(SELECT ASS_RELATION_NAME FROM MA_CP_GLVOU_ASS_R WHERE ASS_RELATION_ID = A.DR_ASS_RELATION_ID AND ND=A.ND) DR_ASS_RELATION_NAME")
      .append(",(SELECT ASS_RELATION_NAME FROM MA_CP_GLVOU_ASS_R WHERE ASS_RELATION_ID = A.CR_ASS_RELATION_ID AND ND=A.ND) CR_ASS_RELATION_NAME")
      .append(",VOU_TYPE_CODED,ACCOUNT_ID,")
      .append("(SELECT ACCOUNT_NAME FROM MA_CO_ACC where ACCOUNT_ID=A.ACCOUNT_ID AND CO_CODE=A.CO_CODE AND ND=A.ND AND ROWNUM=1) ACCOUNT_NAME")
      .append(",DR_ACC_RELATION_ID").append(",VOU_MODE_ID,VOU_MODE_NAME")
      .append(",CR_ACC_RELATION_ID").append(" FROM MA_CP_GLVOU_MODE A WHERE ND=?")
      .append(" AND BILL_TYPE_CODE=?")
      .append(" AND VOU_KIND_CODE=?")
      .append(" AND CO_CODE=?");
    
    // Four placeholders in fixed order: year, bill type, voucher kind, company.
    String[] params = new String[4];
    params[0] = year;
    params[1] = queryBillTypeCode;
    params[2] = accountKindCode;
    params[3] = coCode;
    Delta result = executesql("查询凭证模板的信息：", strSql.toString(), params);
    if (result.size() > 1) {
      throw new BusinessException("得到的凭证模板多于一个，其相关信息为预算单位为：" + coCode + "，请设置唯一模板！");
    }
    Iterator it = result.iterator();
    TableData accRelationCode = new TableData();
    if (it.hasNext())
    {
      accRelationCode = (TableData)it.next();
      String drAccRelationId = accRelationCode.getFieldValue("DR_ACC_RELATION_ID");
      String crAccRelationId = accRelationCode.getFieldValue("CR_ACC_RELATION_ID");
      // Relation overrides apply only when a budget code is present, exactly as in
      // getVouModelInfo.
      if ((!drAccRelationId.equalsIgnoreCase("")) && (!b_AccCode.equalsIgnoreCase("")))
      {
        TableData acDebit = getRelationAcccode(drAccRelationId, pay_AccCode, b_AccCode, year);
        String acDebitCode = acDebit.getFieldValue("ACC_CODE");
        if ((acDebitCode != null) && (!acDebitCode.equalsIgnoreCase("")))
        {
          accRelationCode.setField("DR_ACC_CODE", acDebitCode);
          accRelationCode.setField("DR_ACC_NAME", acDebit.getFieldValue("ACC_NAME"));
        }
      }
      if ((!crAccRelationId.equalsIgnoreCase("")) && (!b_AccCode.equalsIgnoreCase("")))
      {
        TableData acCredit = getRelationAcccode(crAccRelationId, pay_AccCode, b_AccCode, year);
        String acCreditCode = acCredit.getFieldValue("ACC_CODE");
        if ((acCreditCode != null) && (!acCreditCode.equalsIgnoreCase("")))
        {
          accRelationCode.setField("CR_ACC_CODE", acCreditCode);
          accRelationCode.setField("CR_ACC_NAME", acCredit.getFieldValue("ACC_NAME"));
        }
      }
    }
    return accRelationCode;
  }
  
  /**
   * Returns the account set recorded by the last makeVoucher call that set it, or the empty string
   * when none has.
   */
  public String getAccountId()
  {
    return this.accountId;
  }
  
  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }
}
