/*
 * Turns a direct-payment application row in CP_APPLY into a direct-payment voucher in CP_VOUCHER,
 * and can undo that link. CP_DA2V_create loads the application through the service facade and
 * reads option OPT_CP_GEN_AUDITED_VOU_CP. It then either saves a new-state voucher through
 * ServiceFacade.save, or builds and runs its own INSERT with status '3'. Both paths finish by
 * setting IS_CREATE_VOU to '1' on the application and storing the new voucher id and number there.
 * CP_DA2V_uncreate loads the application and its linked voucher, checks the state allowed under
 * the same option, deletes the voucher and resets the application's link fields. IS_CREATE_VOU is
 * the shared gate: create requires '0', cancel requires anything but '0'.
 */
package com.gartetia.gk.cp;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.DAOFactory;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.NumTool;
import com.gartetia.gp.pub.ServiceFacade;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 直接支付申请书生成直接支付凭证
 */
public class CreateVoucher {

   /**
    * Used both as the option value that selects the new-state path and as the IS_SUM_CP_VOUCHER
    * value in the default pairs below.
    */
   public final static String 否_0 = "0";// 常量：否
   public final static String 未送审 = "0";// 常量：未送审

   /*
    * 业务逻辑: 选项 OPT_CP_GEN_AUDITED_VOU_CP 为 "0" 时通过服务接口生成新增状态的直接支付凭证,
    * 否则直接插入已审核状态的直接支付凭证。
    * 删除直接支付凭证的时候要修改直接支付申请书中的对应字段
    */

   // 业务常量
   private static final String 删除直接支付凭证的SQL = "delete CP_VOUCHER where CP_VOUCHER_ID=?";
   /**
    * The IS_CREATE_VOU='1' guard makes this update change zero rows if the application is already
    * reset, and the caller turns that into Error_5015.
    */
   private static final String 删除直接支付凭证后还原支付申请书的SQL = "update CP_APPLY set IS_CREATE_VOU='0', CP_VOUCHER_ID=null, VOU_NO=null where CP_APPLY_ID=? and IS_CREATE_VOU='1'";
   /**
    * Guarded on IS_CREATE_VOU='0', so only an application not yet linked is updated; a second
    * create on the same row changes zero rows and raises Error_5012.
    */
   private static final String 生成直接支付凭证后更新支付申请书的SQL = "update CP_APPLY set IS_CREATE_VOU='1', CP_VOUCHER_ID=?, VOU_NO=? where CP_APPLY_ID=? and IS_CREATE_VOU='0'";

   /**
    * Pairs of column name and constant value written into every new voucher; each inner array must
    * hold exactly two entries, name first, because both create paths read index 0 as the column
    * and index 1 as the value.
    */
   private static final String[][] 直接支付申请书生成直接支付凭证时的默认字段值 = { { "IS_SUM_CP_VOUCHER", 否_0 },/*
                                                                                            * 是否合计支付凭证
                                                                                            */
   { "CONTROL_TYPE", "3" },/* 管理类型 */
   { "DEAL_STATE", "0" } /* 流水处理状态 */
   };
   /**
    * Columns copied by name from the application to the voucher in both create paths. In
    * genAuditVoucher this order drives both the column list and the value list, so adding a name
    * here adds it to both; there ORG_MONEY, CUR_MONEY and DP_CD_USE_MONEY must parse as numbers
    * once commas are stripped, and PROC_DATE must have at least 10 characters.
    */
   private static final String[] 直接支付申请书生成直接支付凭证时需要拷贝的字段 = { "BI_BALANCE_ID",/* 成本核算单位 */
   "DP_BALANCE_ID",/* 报送单位 */
   "BI_TARGET_CODE",/* 部门功能分类科目 */
   "CREATE_TYPE",/* 凭证生成方式 */
   "DEC_TYPE",/* 支付方式 */
   "OPERATION_TYPE_CODE",/* 业务类型 */
   "CP_ADJUST_CODE",/* 调整分类 */
   "ND",/* 年度 */
   "PROC_DATE",/* 业务日期 */
   "BAL_MODE_CODE",/* 结算方式 */
   "ORG_CODE",/* 单位 */
   "CO_CODE",/* 单位内码 */
   "B_ACC_ID",/* 预算账号 */
   "B_ACC_CODE",/* 预算账号别名 */
   "OUTLAY_CODE",/* 支出功能分类 */
   "PROJECT_TYPE_CODE",/* 项目分类 */
   "PROJECT_CODE",/* 项目号 */
   "FUND_CODE",/* 资金性质 */
   "ORIGIN_CODE",/* 预算来源 */
   "PAYTYPE_CODE",/* 国债项目 */
   "PAYOUT_CODE",/* 支出经济分类 */
   "MANAGE_CODE",/* 部门管理类型 */
   "INCEPTDOC_CODE",/* 票据号码 */
   "SENDDOC_TYPE_CODE",/* 行政命令种类 */
   "SENDDOC_CODE",/* 行政命令内码 */
   "ORG_MONEY",/* 原币金额 */
   "CUR_MONEY",/* 金额 */
   "DP_CD_USE_MONEY",
   "RECE_CODE",/* 收款单位内码 */
   "RECE_ACCCODE",/* 收款账号 */
   "RECE_ACCNAME",/* 收款账号户名 */
   "RECE_BANKNODECODE",/* 收款单位人行联行号 */
   "RECE_BANKNO",/* 收款单位开户行 */
   "RECE_BANKNODENAME",/* 收款单位开户行名称 */
   "RECE_BANKACCCODE",/* 收款单位银行账号 */
   "D_ATTR1",/* 自定义属性1 */
   "D_ATTR2",/* 自定义属性2 */
   "D_ATTR3",/* 自定义属性3 */
   "D_ATTR4",/* 自定义属性4 */
   "D_ATTR5",/* 自定义属性5 */
   "REMARK" /* 备注 */
   };

   /**
    * 由直接支付申请书生成直接支付凭证 如果参数未通过校验则抛出BusinessException类型的异常
    * 
    * @param inputorId 录入人内码
    * @param cpApplyId 直接支付申请书内码
    * @return String 拼接的新生成的凭证内码和凭证号码，中间用[,]分隔
    * @throws SQLException
    */
   public static String CP_DA2V_create(String inputorId, String cpApplyId, String payCode, String payAccCode,
         String payAccName, String payBankNo, String payBankNodeCode, String payBankNodeName, String payBankAccCode)
         throws SQLException, BusinessException {
      // The application is fetched by its primary key; a null result means no such row exists.
      ServiceFacade serviceFacade = (ServiceFacade) ApplusContext.getBean("serviceFacade");
      Map<String, String> conditionMap = new HashMap<String, String>();
      conditionMap.put("CP_APPLY_ID", cpApplyId);
      TableData cpApply = serviceFacade.getEntity("CP_APPLY", conditionMap, false);
      if (null == cpApply) {
         throw new BusinessException("Error_5016: 找不到指定的直接支付申请书！");
      }
      // 支付申请书生成支付凭证的方式
      String genAuditedVoucher = GeneralFunc.getOption("OPT_CP_GEN_AUDITED_VOU_CP", "*");
      // Only the exact string "0" selects the service path; every other option value goes to
      // genAuditVoucher, which writes an audited voucher directly.
      if (genAuditedVoucher.equals(否_0)) {
         return 生成直接支付凭证(inputorId, payCode, payAccCode, payAccName, payBankNo, payBankNodeCode, payBankNodeName,
               payBankAccCode, cpApply);
      } else {
         return genAuditVoucher(inputorId,payCode,payAccCode,payAccName,payBankNo,payBankNodeCode,payBankNodeName,payBankAccCode,cpApply);
      }
   }

   /**
    * Builds the voucher as a TableData and saves it through the CP_DV service, which supplies the
    * id and number. It then parses those back out of the returned text and links the application
    * to them.
    */
   private static String 生成直接支付凭证(String inputorId, String payCode, String payAccCode, String payAccName,
         String payBankNo, String payBankNodeCode, String payBankNodeName, String payBankAccCode, TableData cpApply)
         throws SQLException, BusinessException {
      // The check either returns true or throws Error_5018 itself, so this Error_5011 branch is
      // reached only if the check changes.
      if (!直接支付申请书是否可以生成凭证(cpApply)) {
         throw new BusinessException("Error_5011: ");
      }
      // 根据默认字段值及支付申请书准备数据
      TableData cpVoucher = new TableData();
      for (int i = 0; i < 直接支付申请书生成直接支付凭证时需要拷贝的字段.length; i++) {
         String fieldName = 直接支付申请书生成直接支付凭证时需要拷贝的字段[i];
         cpVoucher.setField(fieldName, cpApply.getField(fieldName));
      }
      // Replaces the copied ORG_MONEY with CUR_MONEY, so the voucher's two amounts match; e.g.
      // application ORG_MONEY 0 and CUR_MONEY 1500 gives a voucher ORG_MONEY of 1500.
      cpVoucher.setField("ORG_MONEY", cpVoucher.getField("CUR_MONEY"));
      // Defaults are applied after the copy, so they would override any column that also appears
      // in the copy list.
      for (int i = 0; i < 直接支付申请书生成直接支付凭证时的默认字段值.length; i++) {
         String[] defaultValue = (直接支付申请书生成直接支付凭证时的默认字段值[i]);
         cpVoucher.setField(defaultValue[0], defaultValue[1]);
      }
      // 设置付款账户信息
      cpVoucher.setField("PAY_CODE", payCode);
      cpVoucher.setField("PAY_ACCCODE", payAccCode);
      cpVoucher.setField("PAY_ACCNAME", payAccName);
      cpVoucher.setField("PAY_BANKNO", payBankNo);
      cpVoucher.setField("PAY_BANKNODECODE", payBankNodeCode);
      cpVoucher.setField("PAY_BANKNODENAME", payBankNodeName);
      cpVoucher.setField("PAY_BANKACCCODE", payBankAccCode);
      // Status "0" is the new state, and it is the only state cancel accepts while the option is
      // "0".
      cpVoucher.setField("A_STATUS_CODE", "0");
      cpVoucher.setField("CP_VOUCHER_ID", "*");
      cpVoucher.setField("INPUT_GROUP_ID", "*");
      cpVoucher.setField("VOU_NO", "");// 凭证号码

      cpVoucher.setField("INPUTOR_ID", inputorId);
      cpVoucher.setField("CDATE", new Date(System.currentTimeMillis()));

      // 通过服务接口插入数据表
      ServiceFacade sf = (ServiceFacade) ApplusContext.getBean("serviceFacade");
      // The returned text carries the saved record; the voucher id and number are read from its
      // tags below.
      String result = sf.save(cpVoucher.toString(), "insert", "CP_DV", inputorId);
      // 读凭证内码及凭证号码
      String cpVoucherId = "", vouNo = "";
      String startTag = "<CP_VOUCHER_ID>", endTag = "</CP_VOUCHER_ID>";
      // Takes the text between the first <CP_VOUCHER_ID> and the first </CP_VOUCHER_ID>; e.g.
      // "<CP_VOUCHER_ID>A12</CP_VOUCHER_ID>" gives "A12". If the start tag is absent the id stays
      // "".
      int startIndex = result.indexOf(startTag);
      if (startIndex > -1) {
         cpVoucherId = result.substring(startIndex + startTag.length(), result.indexOf(endTag));
      }
      startTag = "<VOU_NO>";
      endTag = "</VOU_NO>";
      // Same extraction for VOU_NO; when the tag is not found, vouNo stays "".
      startIndex = result.indexOf(startTag);
      if (startIndex > 0) {
         vouNo = result.substring(startIndex + startTag.length(), result.indexOf(endTag));
      }

      // 更新直接支付申请书
      Object[] updatePara = new Object[3];
      // The order must match the placeholders in the update SQL: voucher id, then voucher number,
      // then application id.
      updatePara[0] = cpVoucherId;
      updatePara[1] = vouNo;
      updatePara[2] = cpApply.getField("CP_APPLY_ID");

      Connection connection = null;
      try {
         // The application update uses its own connection, opened after the service save has
         // already run.
         connection = DAOFactory.getInstance().getConnection();
         int rows = DBHelper.executeUpdate(connection, 生成直接支付凭证后更新支付申请书的SQL, updatePara);
         if (1 != rows) {
            throw new BusinessException("Error_5012: 生成直接支付凭证后更新支付申请书时出错！");
         }
      } finally {
         // Runs even when the update throws, so the connection is always handed back.
         DBHelper.closeConnection(connection);
      }
      // Result is "id,number", e.g. "A12,V0007"; callers split on the comma.
      StringBuffer sb = new StringBuffer();
      sb.append(cpVoucherId);
      sb.append(",");
      sb.append(vouNo);
      return sb.toString();
   }

   /**
    * 直接插入已审核状态的支付凭证
    * 
    * @param inputorId
    * @param cpApply
    * @return 拼接的凭证内码和凭证号码，中间用[,]分隔
    * @throws SQLException
    * @throws BusinessException
    */
   private static String genAuditVoucher(String inputorId, String payCode, String payAccCode, String payAccName,
         String payBankNo, String payBankNodeCode, String payBankNodeName, String payBankAccCode, TableData cpApply)
         throws SQLException, BusinessException {

      if (!直接支付申请书是否可以生成凭证(cpApply)) {
         throw new BusinessException("Error_5011: ");
      }
      // nowDate becomes CDATE. nd is the current calendar year, not the application's ND, and it
      // scopes the three number sequences below.
      java.sql.Date nowDate = new java.sql.Date(System.currentTimeMillis());
      NumTool numTool = new NumTool();
      Calendar nowCalendar = Calendar.getInstance();
      int nd = nowCalendar.get(Calendar.YEAR);

      TableData conditionTd = new TableData();
      conditionTd.setField("ND", Integer.toString(nd));
      // Three separate NumTool draws under CP_DV, all with condition ND set to the current year,
      // give the id, the voucher number and the input group id.
      String cpcode = numTool.getNo("CP_DV", "CP_VOUCHER_ID", conditionTd);
      String vouno = numTool.getNo("CP_DV", "VOU_NO", conditionTd);
      String inputgroupid = numTool.getNo("CP_DV", "INPUT_GROUP_ID", conditionTd);
      StringBuffer sqlText = new StringBuffer();
      // Column order is: id, number, group, copied fields, default fields, A_STATUS_CODE,
      // PROCESS_INST_ID, seven payment columns, INPUTOR_ID, CDATE. The values part built below
      // must follow the same count and order.
      sqlText.append("insert into CP_VOUCHER (CP_VOUCHER_ID,VOU_NO,INPUT_GROUP_ID");
      for (int i = 0; i < 直接支付申请书生成直接支付凭证时需要拷贝的字段.length; i++) {
         String fieldName = 直接支付申请书生成直接支付凭证时需要拷贝的字段[i];
         sqlText.append(",");
         sqlText.append(fieldName);

      }
      for (int i = 0; i < 直接支付申请书生成直接支付凭证时的默认字段值.length; i++) {
         String[] defaultValue = (直接支付申请书生成直接支付凭证时的默认字段值[i]);
         sqlText.append(",");
         sqlText.append(defaultValue[0]);
      }
      // 默认字段开始
      sqlText.append(",");
      // These two columns take literal values in the values part rather than placeholders, so
      // nothing is added to params for them.
      sqlText.append("A_STATUS_CODE");
      sqlText.append(",");
      sqlText.append("PROCESS_INST_ID");
      // 默认字段结束
      // 付款账户信息
      sqlText.append(",");
      sqlText.append("PAY_CODE");
      sqlText.append(",");
      sqlText.append("PAY_ACCCODE");
      sqlText.append(",");
      sqlText.append("PAY_ACCNAME");
      sqlText.append(",");
      sqlText.append("PAY_BANKNO");
      sqlText.append(",");
      sqlText.append("PAY_BANKNODECODE");
      sqlText.append(",");
      sqlText.append("PAY_BANKNODENAME");
      sqlText.append(",");
      sqlText.append("PAY_BANKACCCODE");
      sqlText.append(",");

      sqlText.append("INPUTOR_ID");
      sqlText.append(",");
      sqlText.append("CDATE");
      sqlText.append(")");
      // 至此完成字段部分SQL的组装
      // 开始完成值部分的SQL的组装
      List<Object> params = new ArrayList<Object>();
      sqlText.append(" values(");
      sqlText.append("?,?,?");
      params.add(cpcode);
      params.add(vouno);
      params.add(inputgroupid);
      for (int i = 0; i < 直接支付申请书生成直接支付凭证时需要拷贝的字段.length; i++) {
         String fieldName = 直接支付申请书生成直接支付凭证时需要拷贝的字段[i];
         sqlText.append(",");

         // Amounts may arrive as formatted text; e.g. "1,500.00" becomes the Double 1500.0 once
         // the commas are removed. A null field fails here with NullPointerException.
         if ("ORG_MONEY".equalsIgnoreCase(fieldName) || "CUR_MONEY".equalsIgnoreCase(fieldName)
               || "DP_CD_USE_MONEY".equalsIgnoreCase(fieldName)) {
            sqlText.append("?");
            params.add(new Double(cpApply.getField(fieldName).toString().replaceAll(",", "")));
         } else if ("PROC_DATE".equalsIgnoreCase(fieldName)) {
            sqlText.append("to_date(?,'YYYY_MM_DD')");
            // Only the first 10 characters of PROC_DATE are bound, which drops any time part that
            // follows the date.
            params.add(cpApply.getField(fieldName).toString().substring(0, 10));
         } else {
            sqlText.append("?");
            params.add(cpApply.getField(fieldName));
         }
      }
      for (int i = 0; i < 直接支付申请书生成直接支付凭证时的默认字段值.length; i++) {
         String[] defaultValue = (直接支付申请书生成直接支付凭证时的默认字段值[i]);
         sqlText.append(",?");
         params.add(defaultValue[1]);
      }
      // 默认字段开始
      sqlText.append(",");
      // The audited status '3' and the empty process instance are written inline, matching the two
      // columns appended earlier.
      sqlText.append("'3'"); // 审核状态
      sqlText.append(",");
      sqlText.append("''");// 流程实例
      // 默认字段结束

      sqlText.append(",");
      sqlText.append("?");
      // String.valueOf turns a null argument into the text "null" rather than SQL NULL; the same
      // holds for every payment field and inputorId below.
      params.add(String.valueOf(payCode)); // 支付单位代码
      sqlText.append(",");
      sqlText.append("?");
      params.add(String.valueOf(payAccCode)); // 支付账户代码
      sqlText.append(",");
      sqlText.append("?");
      params.add(String.valueOf(payAccName)); // 支付账户户名
      sqlText.append(",");
      sqlText.append("?");
      params.add(String.valueOf(payBankNo)); // 支付单位开户行
      sqlText.append(",");
      sqlText.append("?");
      params.add(String.valueOf(payBankNodeCode)); // 支付单位开户行人行代码
      sqlText.append(",");
      sqlText.append("?");
      params.add(String.valueOf(payBankNodeName)); // 支付单位开户行名称
      sqlText.append(",");
      sqlText.append("?");
      params.add(String.valueOf(payBankAccCode)); // 支付单位开户行账号

      sqlText.append(",");
      sqlText.append("?");
      params.add(String.valueOf(inputorId));
      sqlText.append(",");
      sqlText.append("to_date(?,'YYYY-MM_DD'))");
      // java.sql.Date.toString gives yyyy-mm-dd text for today's date.
      params.add(nowDate.toString());

      Connection connection = null;
      try {
         connection = DAOFactory.getInstance().getConnection();
         // The insert's row count is not checked; only the application update that follows is
         // checked.
         DBHelper.executeUpdate(connection, sqlText.toString(), params.toArray());
         Object[] updatePara = new Object[3];
         updatePara[0] = cpcode;
         updatePara[1] = vouno;
         updatePara[2] = cpApply.getField("CP_APPLY_ID");
         // Both statements run on the same connection: the voucher insert first, then the guarded
         // application update.
         int rows = DBHelper.executeUpdate(connection, 生成直接支付凭证后更新支付申请书的SQL, updatePara);
         if (1 != rows) {
            throw new BusinessException("Error_5012: 生成直接支付凭证后更新支付申请书时出错！");
         }
      } catch (SQLException e2) {
         // An SQLException from either statement is rethrown unchecked, so on this path callers
         // see a RuntimeException instead of the declared SQLException.
         throw new java.lang.RuntimeException(e2);
      }
      finally {
         DBHelper.closeConnection(connection);
      }
      StringBuffer sb = new StringBuffer();
      sb.append(cpcode);
      sb.append(",");
      sb.append(vouno);
      return sb.toString();
   }


   /**
    * 判断业务逻辑上是否可以生成支付凭证。
    * 
    * @param cpApply
    * @return 如果返回true，那么可以生成支付凭证，此时不会抛出异常
    * @throws BusinessException
    */
   private static boolean 直接支付申请书是否可以生成凭证(TableData cpApply) throws BusinessException {
      // Only the exact string "0" passes; "1", null or any other value throws Error_5018. The
      // method never returns false.
      if (!"0".equals(cpApply.getField("IS_CREATE_VOU"))) {
         throw new BusinessException("Error_5018: 直接支付申请书已经生成了支付凭证！");
      }
      return true;
   }

   /**
    * 由直接支付申请书取消生成的直接支付凭证 如果参数未通过校验则抛出BusinessException类型的异常
    * 
    * @param inputorId String
    * @param cpApplyId String
    * @return String 返回直接支付申请书内码
    * @throws SQLException 当调用其它接口抛出此异常时则抛出。
    * @throws BusinessException 当校验型业务逻辑异常或状态不符合要求时抛出。
    */
   public static String CP_DA2V_uncreate(String inputorId, String cpApplyId) throws SQLException, BusinessException {
      ServiceFacade serviceFacade = (ServiceFacade) ApplusContext.getBean("serviceFacade");
      Map<String, String> conditionMap = new HashMap<String, String>();
      conditionMap.put("CP_APPLY_ID", cpApplyId);
      // Same lookup as in create; a missing application gives Error_5016.
      TableData cpApply = serviceFacade.getEntity("CP_APPLY", conditionMap, false);
      if (null == cpApply) {
         throw new BusinessException("Error_5016: 找不到指定的直接支付申请书！");
      }
      Map<String, Object> conditionMap1 = new HashMap<String, Object>();
      // The voucher is found through the id stored on the application, not through any parameter.
      conditionMap1.put("CP_VOUCHER_ID", cpApply.getField("CP_VOUCHER_ID"));
      TableData cpVoucher = serviceFacade.getEntity("CP_VOUCHER", conditionMap1, false);
      if (null == cpVoucher) {
         throw new BusinessException("Error_5017: 找不到指定的支付申请书生成的支付凭证！");
      }
      取消生成直接支付凭证(cpApply, cpVoucher);
      return cpApplyId;
   }

   /**
    * 判断业务逻辑上是否可以取消生成支付凭证。
    * 
    * @param cpApply
    * @param cpVoucher
    * @return 如果返回true，那么可以取消生成支付凭证，此时不会抛出异常
    * @throws SQLException
    * @throws BusinessException
    */
   private static boolean 直接支付凭证是否可以取消(TableData cpApply, TableData cpVoucher) throws SQLException,
         BusinessException {
      // The option is read again at cancel time, so the current setting decides which state rule
      // applies.
      String optGenAuditedVoucher = GeneralFunc.getOption("OPT_CP_GEN_AUDITED_VOU_CP", "*");
      // 直接支付申请书没有生成凭证，那么不需要取消了
      if ("0".equals(cpApply.getField("IS_CREATE_VOU"))) {
         // Reached when IS_CREATE_VOU is "0", meaning the application currently has no voucher
         // linked.
         throw new BusinessException("Error_5019_01: 直接支付申请书已经取消了生成的支付凭证！");
      }
      // 凭证以新增状态生成时只能取消新增状态的凭证
      if (optGenAuditedVoucher.equals(否_0)) {
         // In new-state mode, the voucher must still have A_STATUS_CODE "0".
         if (!"0".equals(cpVoucher.getField("A_STATUS_CODE"))) {
            throw new BusinessException("Error_5019_02: 直接支付申请书生成的支付凭证不是新增状态！");
         }
      } else {
         // In audited mode, DEAL_STATE must be "0" or "2"; any other value throws Error_5019_03,
         // and a null DEAL_STATE throws NullPointerException.
         if (!(cpVoucher.getField("DEAL_STATE").equals("0") || (cpVoucher
               .getField("DEAL_STATE").equals("2")))) {
            throw new BusinessException("Error_5019_03: 该支付凭证已经提交银行，不能取消！");
         }
      }
      return true;
   }

   /**
    * @param cpApply TableData -- 直接支付申请书
    * @param cpVoucher TableData -- 直接支付凭证 - 要删除掉的
    */
   private static void 取消生成直接支付凭证(TableData cpApply, TableData cpVoucher) throws SQLException,
         BusinessException {
      // Like the create check, this returns true or throws, so Error_5013 is not reached as
      // written.
      if (!直接支付凭证是否可以取消(cpApply, cpVoucher)) {
         throw new BusinessException("Error_5013: ");
      }
      Connection connection = null;
      try {
         connection = DAOFactory.getInstance().getConnection();

         // 删除直接支付凭证
         Object[] deletePara = new Object[1];
         // The voucher is deleted before the application is reset, and both statements share one
         // connection; each must affect exactly one row.
         deletePara[0] = cpVoucher.getField("CP_VOUCHER_ID");
         int rows = DBHelper.executeUpdate(connection, 删除直接支付凭证的SQL, deletePara);
         if (1 != rows) {
            throw new BusinessException("Error_5014: 删除直接支付凭证时出错！");
         }
         // 还原直接支付申请书中的字段
         deletePara[0] = cpApply.getField("CP_APPLY_ID");
         // deletePara is reused and now holds the application id for the reset SQL.
         rows = DBHelper.executeUpdate(connection, 删除直接支付凭证后还原支付申请书的SQL, deletePara);
         if (1 != rows) {
            throw new BusinessException("Error_5015: 删除直接支付凭证后还原支付申请书时出错！");
         }
      } finally {
         // Closes the connection whether the statements succeed or throw.
         DBHelper.closeConnection(connection);
      }
   }

}
