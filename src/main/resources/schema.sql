-- Schema of the treasury-payment module (com.gartetia.gk) for H2 2.2.224 in Oracle mode
-- (jdbc:h2:...;MODE=Oracle). Oracle-style DDL: every table, view and sequence the code in
-- src/main/java uses, with the union of the columns its SQL reads or writes.
-- Types: ids/codes VARCHAR2(60), names VARCHAR2(200), remarks VARCHAR2(500), amounts NUMBER(18,2),
-- ND (year) NUMBER(4), PROCESS_INST_ID NUMBER(18) (the workflow instance id), flags/status
-- VARCHAR2(10), dates DATE (a TIMESTAMP(0) in H2's Oracle mode); months VARCHAR2 (no SQL arithmetic).
-- Stored procedures (CREATE ALIAS) are at the end; no data rows here (data.sql).

-- Oracle functions H2 lacks
-- TO_NUMBER(text): H2 2.2.224 has no TO_NUMBER, in Oracle mode either (ExportAction, ExportBaData,
-- ExportDCLIBaData: max(to_number(EXP_GROUP_ID))). Like Oracle, a non-numeric text raises an error.
CREATE ALIAS IF NOT EXISTS TO_NUMBER AS $$
java.math.BigDecimal toNumber(String s) {
    return s == null || s.trim().length() == 0 ? null : new java.math.BigDecimal(s.trim());
}
$$;

-- platform: components, options, numbering, drafts, workflow, language, files, table columns, users
CREATE TABLE AS_COMPO (
  COMPO_ID                   VARCHAR2(60),
  COMPO_NAME                 VARCHAR2(200),
  MASTER_TAB_ID              VARCHAR2(60),
  DEFAULT_WF_TEMPLATE        VARCHAR2(20),
  NO_FIELD                   VARCHAR2(60),
  TITLE_FIELD                VARCHAR2(60),
  CONSTRAINT PK_AS_COMPO PRIMARY KEY (COMPO_ID)
);
CREATE TABLE AS_OPTION (
  OPT_ID                     VARCHAR2(60),
  OPT_VAL                    VARCHAR2(500),
  CO_CODE                    VARCHAR2(60) DEFAULT '*',
  COMPO_ID                   VARCHAR2(60) DEFAULT '*',
  TRANS_TYPE                 VARCHAR2(60) DEFAULT '*'
);
-- AS_NO: numbering state per component (and, after AutoNumUpgradeBean, per master table || number field)
CREATE TABLE AS_NO (
  COMPO_ID                   VARCHAR2(120),
  FIX_SEGS                   VARCHAR2(120),
  CUR_INDEX                  NUMBER(18)
);
-- AS_NO_TEMP: AutoNumUpgradeBean's work table; same columns in the same order (insert into as_no select *)
CREATE TABLE AS_NO_TEMP (
  COMPO_ID                   VARCHAR2(120),
  FIX_SEGS                   VARCHAR2(120),
  CUR_INDEX                  NUMBER(18)
);
-- AS_WF_DRAFT / WF_INSTANCE / WF_NODE: the workflow stand-in's drafts, instances (STATUS 0 draft,
-- 1 back at its last task, 2 at its end, -9 stopped) and template nodes (TYPE 1 start, 2 task, 3 end)
CREATE TABLE AS_WF_DRAFT (
  WF_DRAFT_ID                NUMBER(18),
  COMPO_ID                   VARCHAR2(60),
  TITLE                      VARCHAR2(200),
  MASTER_TAB_ID              VARCHAR2(60),
  USER_ID                    VARCHAR2(60),
  CREATE_TIME                VARCHAR2(14),
  CONSTRAINT PK_AS_WF_DRAFT PRIMARY KEY (WF_DRAFT_ID)
);
CREATE TABLE WF_INSTANCE (
  INSTANCE_ID                NUMBER(18),
  TEMPLATE_ID                NUMBER(10),
  COMPO_ID                   VARCHAR2(60),
  NAME                       VARCHAR2(200),
  OWNER                      VARCHAR2(60),
  EXECUTOR                   VARCHAR2(60),
  STATUS                     NUMBER(4),
  START_TIME                 VARCHAR2(14),
  END_TIME                   VARCHAR2(14),
  ORG_CODE                   VARCHAR2(60),
  CONSTRAINT PK_WF_INSTANCE PRIMARY KEY (INSTANCE_ID)
);
CREATE TABLE WF_NODE (
  NODE_ID                    NUMBER(10),
  TEMPLATE_ID                NUMBER(10),
  NAME                       VARCHAR2(200),
  TYPE                       VARCHAR2(10),
  CONSTRAINT PK_WF_NODE PRIMARY KEY (NODE_ID)
);
CREATE TABLE AS_LANG_TRANS (
  RES_ID                     VARCHAR2(60),
  RES_NA                     VARCHAR2(200),
  LANG_ID                    VARCHAR2(60)
);
CREATE TABLE AS_FILE (
  FILE_ID                    VARCHAR2(60),
  FULL_NAME                  VARCHAR2(500),
  SUFFIX_NAME                VARCHAR2(200),
  FILE_CONTENT               BLOB,
  CONSTRAINT PK_AS_FILE PRIMARY KEY (FILE_ID)
);
CREATE TABLE AS_TAB_COL (
  TAB_ID                     VARCHAR2(60),
  DATA_ITEM                  VARCHAR2(60),
  IS_SELE                    VARCHAR2(10),
  F_REF_NAME                 VARCHAR2(200),
  DFLT_VAL                   VARCHAR2(200),
  CONSTRAINT PK_AS_TAB_COL PRIMARY KEY (TAB_ID, DATA_ITEM)
);
CREATE TABLE AS_USER (
  USER_ID                    VARCHAR2(60),
  USER_NAME                  VARCHAR2(200),
  CONSTRAINT PK_AS_USER PRIMARY KEY (USER_ID)
);
CREATE TABLE AS_EMP (
  USER_ID                    VARCHAR2(60),
  EMP_CODE                   VARCHAR2(60),
  CONSTRAINT PK_AS_EMP PRIMARY KEY (USER_ID)
);
CREATE TABLE AS_ORG (
  ORG_CODE                   VARCHAR2(60),
  ORG_NAME                   VARCHAR2(200),
  ND                         NUMBER(4),
  CONSTRAINT PK_AS_ORG PRIMARY KEY (ORG_CODE, ND)
);
CREATE TABLE AS_CUSTOM_CONFIG (
  COMPO_NAME                 VARCHAR2(200),
  FUNC_NAME                  VARCHAR2(200),
  JSP                        VARCHAR2(200),
  CONSTRAINT PK_AS_CUSTOM_CONFIG PRIMARY KEY (COMPO_NAME, FUNC_NAME)
);

-- MA_*: basic data (companies, banks, accounts, element code tables)
CREATE TABLE MA_COMPANY (
  ND                         NUMBER(4),
  CO_CODE                    VARCHAR2(60),
  CO_NAME                    VARCHAR2(200),
  CO_TYPE_CODE               VARCHAR2(60),
  IS_LOWEST                  VARCHAR2(10),
  FINA_LEVEL                 VARCHAR2(10),
  F_CO_CODE                  VARCHAR2(60),
  DIRECTOR_CODE              VARCHAR2(60),
  GB_CODE                    VARCHAR2(60),
  IS_USED                    VARCHAR2(10),
  CONSTRAINT PK_MA_COMPANY PRIMARY KEY (CO_CODE, ND)
);
CREATE TABLE MA_BANK (
  ND                         NUMBER(4),
  BANK_CODE                  VARCHAR2(60),
  BANK_NAME                  VARCHAR2(200),
  BANK_NO                    VARCHAR2(60),
  CONSTRAINT PK_MA_BANK PRIMARY KEY (BANK_CODE, ND)
);
CREATE TABLE MA_BANKNODE (
  ND                         NUMBER(4),
  BANKNODE_CODE              VARCHAR2(60),
  BANKNODE_NAME              VARCHAR2(200),
  BANKNODE_NO                VARCHAR2(60),
  BANK_CODE                  VARCHAR2(60),
  CONSTRAINT PK_MA_BANKNODE PRIMARY KEY (BANKNODE_CODE, ND)
);
-- MA_BANK_ACC: company bank accounts (ACCO_TYPE '04' = zero-balance pay account); no FUND_CODE:
-- sh/business joins it with CP_VOUCHER and DP_DETAIL and names their FUND_CODE unqualified
CREATE TABLE MA_BANK_ACC (
  ND                         NUMBER(4),
  CO_CODE                    VARCHAR2(60),
  ACCO_TYPE                  VARCHAR2(60),
  BANK_CODE                  VARCHAR2(60),
  BANKNODE_CODE              VARCHAR2(60),
  BANK_ACC_CODE              VARCHAR2(60),
  BANK_ACC_NAME              VARCHAR2(200),
  BANK_ACC_NO                VARCHAR2(60),
  CONSTRAINT PK_MA_BANK_ACC PRIMARY KEY (BANK_ACC_CODE, ND)
);
CREATE TABLE MA_CO_ACC (
  ND                         NUMBER(4),
  CO_CODE                    VARCHAR2(60),
  ACCOUNT_ID                 VARCHAR2(60),
  ACCOUNT_NAME               VARCHAR2(200),
  IS_DEFAULT                 VARCHAR2(10),
  CONSTRAINT PK_MA_CO_ACC PRIMARY KEY (ND, CO_CODE, ACCOUNT_ID)
);
-- element code tables (ND, X_CODE, X_NAME) read by Tool.code2nameSql and CodeInterpretInterface
CREATE TABLE MA_CP_FUND (
  ND                         NUMBER(4),
  FUND_CODE                  VARCHAR2(60),
  FUND_NAME                  VARCHAR2(200),
  CONSTRAINT PK_MA_CP_FUND PRIMARY KEY (FUND_CODE, ND)
);
CREATE TABLE MA_CP_PAYTYPE (
  ND                         NUMBER(4),
  PAYTYPE_CODE               VARCHAR2(60),
  PAYTYPE_NAME               VARCHAR2(200),
  CONSTRAINT PK_MA_CP_PAYTYPE PRIMARY KEY (PAYTYPE_CODE, ND)
);
CREATE TABLE MA_CP_ORIGIN (
  ND                         NUMBER(4),
  ORIGIN_CODE                VARCHAR2(60),
  ORIGIN_NAME                VARCHAR2(200),
  CONSTRAINT PK_MA_CP_ORIGIN PRIMARY KEY (ORIGIN_CODE, ND)
);
CREATE TABLE MA_CP_PAYOUT (
  ND                         NUMBER(4),
  PAYOUT_CODE                VARCHAR2(60),
  PAYOUT_NAME                VARCHAR2(200),
  CONSTRAINT PK_MA_CP_PAYOUT PRIMARY KEY (PAYOUT_CODE, ND)
);
CREATE TABLE MA_CP_MANAGE (
  ND                         NUMBER(4),
  MANAGE_CODE                VARCHAR2(60),
  MANAGE_NAME                VARCHAR2(200),
  CONSTRAINT PK_MA_CP_MANAGE PRIMARY KEY (MANAGE_CODE, ND)
);
CREATE TABLE MA_CP_BAL_MODE (
  ND                         NUMBER(4),
  BAL_MODE_CODE              VARCHAR2(60),
  BAL_MODE_NAME              VARCHAR2(200),
  CONSTRAINT PK_MA_CP_BAL_MODE PRIMARY KEY (BAL_MODE_CODE, ND)
);
CREATE TABLE MA_CP_SENDDOC_TYPE (
  ND                         NUMBER(4),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_TYPE_NAME          VARCHAR2(200),
  CONSTRAINT PK_MA_CP_SENDDOC_TYPE PRIMARY KEY (SENDDOC_TYPE_CODE, ND)
);
CREATE TABLE MA_CP_SENDDOC (
  ND                         NUMBER(4),
  SENDDOC_CODE               VARCHAR2(60),
  SENDDOC_NAME               VARCHAR2(200),
  CONSTRAINT PK_MA_CP_SENDDOC PRIMARY KEY (SENDDOC_CODE, ND)
);
CREATE TABLE MA_CP_INCEPTDOC (
  ND                         NUMBER(4),
  INCEPTDOC_CODE             VARCHAR2(60),
  INCEPTDOC_NAME             VARCHAR2(200),
  CONSTRAINT PK_MA_CP_INCEPTDOC PRIMARY KEY (INCEPTDOC_CODE, ND)
);
CREATE TABLE MA_CP_OPERATION_TYPE (
  ND                         NUMBER(4),
  OPERATION_TYPE_CODE        VARCHAR2(60),
  OPERATION_TYPE_NAME        VARCHAR2(200),
  CONSTRAINT PK_MA_CP_OPERATION_TYPE PRIMARY KEY (OPERATION_TYPE_CODE, ND)
);
CREATE TABLE MA_CP_PROVIDER (
  ND                         NUMBER(4),
  PROVIDER_CODE              VARCHAR2(60),
  PROVIDER_NAME              VARCHAR2(200),
  CONSTRAINT PK_MA_CP_PROVIDER PRIMARY KEY (PROVIDER_CODE, ND)
);
CREATE TABLE MA_OUTLAYTYPE (
  ND                         NUMBER(4),
  OUTLAY_CODE                VARCHAR2(60),
  OUTLAY_NAME                VARCHAR2(200),
  CONSTRAINT PK_MA_OUTLAYTYPE PRIMARY KEY (OUTLAY_CODE, ND)
);
CREATE TABLE MA_BACC (
  ND                         NUMBER(4),
  B_ACC_CODE                 VARCHAR2(60),
  B_ACC_NAME                 VARCHAR2(200),
  ACC_ATTR                   VARCHAR2(60),
  CONSTRAINT PK_MA_BACC PRIMARY KEY (B_ACC_CODE, ND)
);
CREATE TABLE MA_PROJECT_TYPE (
  ND                         NUMBER(4),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  PROJECT_TYPE_NAME          VARCHAR2(200),
  CONSTRAINT PK_MA_PROJECT_TYPE PRIMARY KEY (PROJECT_TYPE_CODE, ND)
);
CREATE TABLE MA_CP_EXTEND (
  ND                         NUMBER(4),
  EXTEND_CODE                VARCHAR2(60),
  EXTEND_NAME                VARCHAR2(200),
  EXTEND_TYPE                VARCHAR2(60),
  CONSTRAINT PK_MA_CP_EXTEND PRIMARY KEY (EXTEND_CODE, ND, EXTEND_TYPE)
);
CREATE TABLE PD_PROJECT (
  PD_YEAR                    NUMBER(4),
  PD_PROJECT_CODE            VARCHAR2(60),
  PD_PROJECT_NAME            VARCHAR2(200),
  CONSTRAINT PK_PD_PROJECT PRIMARY KEY (PD_PROJECT_CODE, PD_YEAR)
);
-- MA_PAY_DATE_TIME: pay days of the year; WEEK_DATE is text compared with to_char(SYSDATE,'yyyymmdd')
CREATE TABLE MA_PAY_DATE_TIME (
  ND                         NUMBER(4),
  ORDER_NUM                  NUMBER(10),
  WEEK_DATE                  VARCHAR2(10),
  CONSTRAINT PK_MA_PAY_DATE_TIME PRIMARY KEY (ND, ORDER_NUM)
);
CREATE TABLE MA_CP_BANK_BAL (
  ND                         NUMBER(4),
  BANK_CODE                  VARCHAR2(60),
  FUND_CODE                  VARCHAR2(60),
  RECE_BANK_NO               VARCHAR2(60),
  RECE_BANKNODE_NO           VARCHAR2(60),
  PAY_ACC_CODE               VARCHAR2(60),
  PAY_ACC_NAME               VARCHAR2(200),
  PAY_BANK_CODE              VARCHAR2(60),
  PAY_BANK_NAME              VARCHAR2(200),
  PAY_ACC_NO                 VARCHAR2(60),
  PAY_BANK_NO                VARCHAR2(60),
  RECE_ACC_NAME              VARCHAR2(200),
  RECE_BANK_CODE             VARCHAR2(60),
  RECE_BANK_NAME             VARCHAR2(200),
  RECE_ACC_NO                VARCHAR2(60),
  CONSTRAINT PK_MA_CP_BANK_BAL PRIMARY KEY (ND, BANK_CODE, FUND_CODE)
);
-- GK_R9_COCODE: company code in this system -> company code in the R9 ledger export
CREATE TABLE GK_R9_COCODE (
  ACOCODE                    VARCHAR2(60),
  RCOCODE                    VARCHAR2(60),
  CONSTRAINT PK_GK_R9_COCODE PRIMARY KEY (ACOCODE)
);

-- MA_CP_*: bill-element, default-value, import/export and control configuration
-- MA_CP_BILL_ELEMENT: elements configured per bill type and year (read with select * by the config beans)
CREATE TABLE MA_CP_BILL_ELEMENT (
  BILL_TYPE_CODE             VARCHAR2(60),
  ND                         NUMBER(4),
  ELEMENT_CODE               VARCHAR2(60),
  ELEMENT_NAME               VARCHAR2(200),
  IS_INCLUDE                 VARCHAR2(10),
  DEC_FLAG                   VARCHAR2(10),
  IS_NULL                    VARCHAR2(10),
  IS_EDIT                    VARCHAR2(10),
  IS_INHERIT                 VARCHAR2(10),
  IS_RANDOM_EDIT             VARCHAR2(10),
  LEVEL_CTRL                 NUMBER(10),
  PARENT_LEVEL_CTRL          NUMBER(10),
  GENBALANCE_LEVEL_CTRL      NUMBER(10),
  EXTEND_ELEMENT_TYPE        VARCHAR2(60),
  IS_EDIT_PUTIN              VARCHAR2(10),
  IS_EDIT_AUDIT              VARCHAR2(10),
  INHERIT_ELEMENT_CODE       VARCHAR2(60),
  INHERIT_ELEMENT_NAME       VARCHAR2(200),
  DEFAULT_VAL_CODE           VARCHAR2(60),
  CONSTRAINT PK_MA_CP_BILL_ELEMENT PRIMARY KEY (BILL_TYPE_CODE, ND, ELEMENT_CODE)
);
CREATE TABLE MA_CP_ELEMENT_CONFIG (
  ELEMENT_CODE               VARCHAR2(60),
  LEVEL_ID                   VARCHAR2(60),
  REF_TAB_NAME               VARCHAR2(200),
  REF_TAB_FIELD_CODE         VARCHAR2(60),
  REF_TAB_FIELD_NAME         VARCHAR2(200),
  CONSTRAINT PK_MA_CP_ELEMENT_CONFIG PRIMARY KEY (ELEMENT_CODE)
);
CREATE TABLE MA_CP_DEC_ELEMENT (
  ELEMENT_CODE               VARCHAR2(60),
  BILL_TYPE_CODE             VARCHAR2(60),
  ND                         NUMBER(4),
  DEC_FLAG                   VARCHAR2(10),
  CONSTRAINT PK_MA_CP_DEC_ELEMENT PRIMARY KEY (BILL_TYPE_CODE, ND, ELEMENT_CODE)
);
CREATE TABLE MA_CP_BILL_DEF (
  DEFAULT_ID                 VARCHAR2(60),
  USER_ID                    VARCHAR2(60),
  BILL_TYPE_CODE             VARCHAR2(60),
  USE_TYPE_CODE              VARCHAR2(60),
  IS_USED                    VARCHAR2(10),
  ND                         NUMBER(4),
  START_DATE                 DATE,
  END_DATE                   DATE,
  CONSTRAINT PK_MA_CP_BILL_DEF PRIMARY KEY (DEFAULT_ID)
);
CREATE TABLE MA_CP_BILL_DEF_VAL (
  DEFAULT_ID                 VARCHAR2(60),
  ELEMENT_CODE               VARCHAR2(60),
  DEFAULT_VAL_CODE           VARCHAR2(60),
  DEFAULT_VAL_NAME           VARCHAR2(200),
  CONSTRAINT PK_MA_CP_BILL_DEF_VAL PRIMARY KEY (DEFAULT_ID, ELEMENT_CODE)
);
CREATE TABLE MA_CP_IO_RULE (
  IO_RULE_ID                 VARCHAR2(60),
  IO_SEPATATOR               VARCHAR2(60),
  IO_FILEPATH                VARCHAR2(500),
  CONSTRAINT PK_MA_CP_IO_RULE PRIMARY KEY (IO_RULE_ID)
);
CREATE TABLE MA_CP_IO_RULE_DETAIL (
  IO_RULE_ID                 VARCHAR2(60),
  ND                         NUMBER(4),
  IN_FIELDNAME               VARCHAR2(60),
  TNS_RELATION_ID            VARCHAR2(60),
  CONSTRAINT PK_MA_CP_IO_RULE_DETAIL PRIMARY KEY (IO_RULE_ID, ND, IN_FIELDNAME)
);
CREATE TABLE MA_CP_GLVOU_MODE (
  VOU_MODE_ID                VARCHAR2(60),
  VOU_MODE_NAME              VARCHAR2(200),
  ND                         NUMBER(4),
  BILL_TYPE_CODE             VARCHAR2(60),
  VOU_KIND_CODE              VARCHAR2(60),
  OPERATION_TYPE_CODE        VARCHAR2(60),
  FUND_CODE                  VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ACCOUNT_ID                 VARCHAR2(60),
  VOU_TYPE_CODED             VARCHAR2(60),
  DR_ACC_CODE                VARCHAR2(60),
  CR_ACC_CODE                VARCHAR2(60),
  DR_ACC_RELATION_ID         VARCHAR2(60),
  CR_ACC_RELATION_ID         VARCHAR2(60),
  DR_ASS_RELATION_ID         VARCHAR2(60),
  CR_ASS_RELATION_ID         VARCHAR2(60),
  D_REMARK                   VARCHAR2(500),
  C_REMARK                   VARCHAR2(500),
  CONSTRAINT PK_MA_CP_GLVOU_MODE PRIMARY KEY (VOU_MODE_ID)
);
CREATE TABLE MA_CP_GLVOU_ACC_R (
  ND                         NUMBER(4),
  ACC_RELATION_ID            VARCHAR2(60),
  ACC_RELATION_TYPE_CODE     VARCHAR2(60),
  ACCOUNT_ID                 VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  CONSTRAINT PK_MA_CP_GLVOU_ACC_R PRIMARY KEY (ACC_RELATION_ID, ND)
);
-- MA_CP_GLVOU_ACC_R_DETAIL: account code per relation value; one column per relation type (BANK_ACC_NO, element columns)
CREATE TABLE MA_CP_GLVOU_ACC_R_DETAIL (
  ND                         NUMBER(4),
  ACC_RELATION_ID            VARCHAR2(60),
  ACC_CODE                   VARCHAR2(60),
  BANK_ACC_NO                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60)
);
CREATE TABLE MA_CP_GLVOU_ASS_R (
  ND                         NUMBER(4),
  ASS_RELATION_ID            VARCHAR2(60),
  ASS_RELATION_NAME          VARCHAR2(200),
  CONSTRAINT PK_MA_CP_GLVOU_ASS_R PRIMARY KEY (ASS_RELATION_ID, ND)
);
CREATE TABLE MA_CP_GLVOU_ASS_R_DETAIL (
  ND                         NUMBER(4),
  ASS_RELATION_ID            VARCHAR2(60),
  ASS_ELEMENT_CODE           VARCHAR2(60),
  ACC_ITEM_CODE              VARCHAR2(60),
  TNS_RELATION_ID            VARCHAR2(60),
  CONSTRAINT PK_MA_CP_GLVOU_ASS_R_DETAIL PRIMARY KEY (ASS_RELATION_ID, ND, ACC_ITEM_CODE)
);
CREATE TABLE MA_CP_GLVOU_TNS_R_DETAIL (
  ND                         NUMBER(4),
  TNS_RELATION_ID            VARCHAR2(60),
  SOURCE_VALUE_CODE          VARCHAR2(60),
  SOURCE_VALUE_NAME          VARCHAR2(200),
  OUT_VALUE_CODE             VARCHAR2(60),
  OUT_VALUE_NAME             VARCHAR2(200),
  CONSTRAINT PK_MA_CP_GLVOU_TNS_R_DETAIL PRIMARY KEY (TNS_RELATION_ID, ND, SOURCE_VALUE_CODE)
);
CREATE TABLE MA_CP_INCTRLOUT_F (
  FORMULA_ID                 VARCHAR2(60),
  COMPO_ID                   VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  F_CO_CODE                  VARCHAR2(60),
  OPERATION_TYPE_CODE        VARCHAR2(60),
  FUND_CODE                  VARCHAR2(60),
  ACCOUNT_ID                 VARCHAR2(60),
  IS_USED                    VARCHAR2(10),
  ND                         NUMBER(4),
  CONSTRAINT PK_MA_CP_INCTRLOUT_F PRIMARY KEY (FORMULA_ID)
);
CREATE TABLE MA_CP_INCTRLOUT_F_ITEM (
  FORMULA_ID                 VARCHAR2(60),
  IS_USED                    VARCHAR2(10),
  ND                         NUMBER(4),
  IS_INCLUDE_NOTACC          VARCHAR2(10),
  ACC_CODE                   VARCHAR2(60),
  GETDATA_TYPE_CODE          VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  PERCENT                    NUMBER(10),
  OPERATOR                   VARCHAR2(60),
  CONSTRAINT PK_MA_CP_INCTRLOUT_F_ITEM PRIMARY KEY (FORMULA_ID, ACC_CODE)
);
CREATE TABLE MA_INCTRLOUT_COMPO (
  COMPO_ID                   VARCHAR2(60),
  IS_INCTRLOUT               VARCHAR2(10),
  IS_CZCOTYPE                VARCHAR2(10),
  FINDKEY                    VARCHAR2(200),
  CONSTRAINT PK_MA_INCTRLOUT_COMPO PRIMARY KEY (COMPO_ID)
);
CREATE TABLE MA_CP_AM_PAY_RULE (
  IID                        VARCHAR2(60),
  ND                         NUMBER(4),
  CO_CODE                    VARCHAR2(60),
  OPERATION_TYPE_CODE        VARCHAR2(60),
  CONSTRAINT PK_MA_CP_AM_PAY_RULE PRIMARY KEY (IID)
);
CREATE TABLE MA_CP_AM_PAY_RULE_DETAIL (
  IID                        VARCHAR2(60),
  PERCENT                    NUMBER(10)
);
CREATE TABLE GK_IMPORT_HEADER_CONFIG (
  COMPO_ID                   VARCHAR2(60),
  FIELDNAME                  VARCHAR2(60),
  ROWINDEX                   NUMBER(10),
  CONSTRAINT PK_GK_IMPORT_HEADER_CONFIG PRIMARY KEY (COMPO_ID, FIELDNAME)
);
CREATE TABLE SH_AUDIT_CODE (
  CO_CODE                    VARCHAR2(60),
  COMPO_NAME                 VARCHAR2(200),
  CONSTRAINT PK_SH_AUDIT_CODE PRIMARY KEY (CO_CODE, COMPO_NAME)
);
-- ELEMENT_CODE_TEMP_DATA: LevelValidator's scratch rows (XXID = row id, one column per level-controlled element)
CREATE TABLE ELEMENT_CODE_TEMP_DATA (
  XXID                       VARCHAR2(60),
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60)
);

-- MA_CP_*: import, export and write-off records
CREATE TABLE MA_CP_EXP_RECORD (
  EXP_RECORD_ID              VARCHAR2(60),
  IO_RULE_ID                 VARCHAR2(60),
  ND                         NUMBER(4),
  EXP_TYPE                   VARCHAR2(60),
  BILL_ID                    VARCHAR2(60),
  RAL_BILL1_ID               VARCHAR2(60),
  RAL_BILL2_ID               VARCHAR2(60),
  RAL_BILL3_ID               VARCHAR2(60),
  OP_TRADING_CODE            VARCHAR2(60),
  EXD1_OP_TRADING_CODE       VARCHAR2(60),
  EXD2_OP_TRADING_CODE       VARCHAR2(60),
  EXD3_OP_TRADING_CODE       VARCHAR2(60),
  EXP_DATE                   DATE,
  EXP_GROUP_ID               VARCHAR2(60),
  EXP_OPERATOR_ID            VARCHAR2(60),
  EXP_MONEY                  NUMBER(18,2),
  EXD1_EXP_MONEY             NUMBER(18,2),
  EXD2_EXP_MONEY             NUMBER(18,2),
  EXD3_EXP_MONEY             NUMBER(18,2),
  REMARK                     VARCHAR2(500),
  EXP_FILE                   VARCHAR2(2000),
  EXP_FIELDKEY_NAME1         VARCHAR2(60),
  EXP_FIELDKEY_NAME2         VARCHAR2(60),
  EXP_FIELDKEY_NAME3         VARCHAR2(60),
  EXP_FIELDKEY_NAME4         VARCHAR2(60),
  EXP_FIELDKEY_VALUE1        VARCHAR2(500),
  EXP_FIELDKEY_VALUE2        VARCHAR2(500),
  EXP_FIELDKEY_VALUE3        VARCHAR2(500),
  EXP_FIELDKEY_VALUE4        VARCHAR2(500),
  IS_VALID                   VARCHAR2(10),
  CONSTRAINT PK_MA_CP_EXP_RECORD PRIMARY KEY (EXP_RECORD_ID)
);
CREATE TABLE MA_CP_IMP_RECORD (
  IMP_RECORD_ID              VARCHAR2(60),
  IO_RULE_ID                 VARCHAR2(60),
  IMP_GROUP_ID               VARCHAR2(60),
  O_IMP_GROUP_ID             VARCHAR2(60),
  IMP_DATE                   DATE,
  IMP_OPERATOR_ID            VARCHAR2(60),
  IMP_TYPE                   VARCHAR2(60),
  IMP_COMPO_ID               VARCHAR2(60),
  IMP_REMARK                 VARCHAR2(500),
  MONEY                      NUMBER(18,2),
  "MONTH"                    VARCHAR2(10),
  ND                         NUMBER(4),
  BI_TRACK_ID                VARCHAR2(60),
  BI_BALANCE_ID              VARCHAR2(60),
  B_ACC_ID                   VARCHAR2(60),
  OPERATION_TYPE_CODE        VARCHAR2(60),
  REMARK                     VARCHAR2(500),
  IS_VALID                   VARCHAR2(10),
  A_STATUS_CODE              VARCHAR2(10),
  CREATOR_ID                 VARCHAR2(60),
  CREATE_DATE                DATE,
  CREATE_BILL_TAB_NAME       VARCHAR2(60),
  CREATE_BILL_ID             VARCHAR2(60),
  IMP_FILE                   VARCHAR2(200),
  IMP_FIELDKEY_NAME1         VARCHAR2(60),
  IMP_FIELDKEY_NAME2         VARCHAR2(60),
  IMP_FIELDKEY_NAME3         VARCHAR2(60),
  IMP_FIELDKEY_NAME4         VARCHAR2(60),
  IMP_FIELDKEY_VALUE1        VARCHAR2(500),
  IMP_FIELDKEY_VALUE2        VARCHAR2(500),
  IMP_FIELDKEY_VALUE3        VARCHAR2(500),
  IMP_FIELDKEY_VALUE4        VARCHAR2(500),
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  PAY_CODE                   VARCHAR2(60),
  PAY_ACCCODE                VARCHAR2(60),
  PAY_ACCNAME                VARCHAR2(60),
  PAY_BANKACCCODE            VARCHAR2(60),
  PAY_BANKNO                 VARCHAR2(60),
  PAY_BANKNODECODE           VARCHAR2(60),
  PAY_BANKNODENAME           VARCHAR2(60),
  RECE_CODE                  VARCHAR2(60),
  RECE_ACCCODE               VARCHAR2(60),
  RECE_ACCNAME               VARCHAR2(60),
  RECE_BANKACCCODE           VARCHAR2(60),
  RECE_BANKNO                VARCHAR2(60),
  RECE_BANKNODECODE          VARCHAR2(60),
  RECE_BANKNODENAME          VARCHAR2(60),
  AUDITOR_ID                 VARCHAR2(60),
  AUDITOR_NAME               VARCHAR2(200),
  A_DATE                     DATE,
  A_OPINION                  VARCHAR2(500),
  CANCELER_ID                VARCHAR2(60),
  CANCEL_DATE                DATE,
  CANCEL_OPINION             VARCHAR2(500),
  INPUTOR_NAME               VARCHAR2(200),
  O_OPERATION_TYPE_CODE      VARCHAR2(60),
  O_BAL_MODE_CODE            VARCHAR2(60),
  O_ORG_CODE                 VARCHAR2(60),
  O_CO_CODE                  VARCHAR2(60),
  O_B_ACC_ID                 VARCHAR2(60),
  O_B_ACC_CODE               VARCHAR2(60),
  O_OUTLAY_CODE              VARCHAR2(60),
  O_PROJECT_TYPE_CODE        VARCHAR2(60),
  O_PROJECT_CODE             VARCHAR2(60),
  O_FUND_CODE                VARCHAR2(60),
  O_ORIGIN_CODE              VARCHAR2(60),
  O_PAYTYPE_CODE             VARCHAR2(60),
  O_PAYOUT_CODE              VARCHAR2(60),
  O_MANAGE_CODE              VARCHAR2(60),
  O_INCEPTDOC_CODE           VARCHAR2(60),
  O_SENDDOC_TYPE_CODE        VARCHAR2(60),
  O_SENDDOC_CODE             VARCHAR2(60),
  O_D_ATTR1                  VARCHAR2(60),
  O_D_ATTR2                  VARCHAR2(60),
  O_D_ATTR3                  VARCHAR2(60),
  O_D_ATTR4                  VARCHAR2(60),
  O_D_ATTR5                  VARCHAR2(60),
  O_OPERATION_TYPE_NAME      VARCHAR2(200),
  O_BAL_MODE_NAME            VARCHAR2(200),
  O_ORG_NAME                 VARCHAR2(200),
  O_CO_NAME                  VARCHAR2(200),
  O_B_ACC_IDNAME             VARCHAR2(60),
  O_B_ACC_NAME               VARCHAR2(200),
  O_OUTLAY_NAME              VARCHAR2(200),
  O_PROJECT_TYPE_NAME        VARCHAR2(200),
  O_PROJECT_NAME             VARCHAR2(200),
  O_FUND_NAME                VARCHAR2(200),
  O_ORIGIN_NAME              VARCHAR2(200),
  O_PAYTYPE_NAME             VARCHAR2(200),
  O_PAYOUT_NAME              VARCHAR2(200),
  O_MANAGE_NAME              VARCHAR2(200),
  O_INCEPTDOC_NAME           VARCHAR2(200),
  O_SENDDOC_TYPE_NAME        VARCHAR2(200),
  O_SENDDOC_NAME             VARCHAR2(200),
  O_D_ATTR1_NAME             VARCHAR2(200),
  O_D_ATTR2_NAME             VARCHAR2(200),
  O_D_ATTR3_NAME             VARCHAR2(200),
  O_D_ATTR4_NAME             VARCHAR2(200),
  O_D_ATTR5_NAME             VARCHAR2(200),
  CONSTRAINT PK_MA_CP_IMP_RECORD PRIMARY KEY (IMP_RECORD_ID)
);
CREATE TABLE MA_CP_DEC_RECORD (
  DEC_RECORD_ID              VARCHAR2(60),
  ND                         NUMBER(4),
  DEC_TYPE_CODE              VARCHAR2(60),
  DEC_BILL_ID                VARCHAR2(60),
  DEC_BALANCE_ID             VARCHAR2(60),
  DEC_BILL_BALANCE_ID        VARCHAR2(60),
  DEC_MONEY                  NUMBER(18,2),
  DEC_CD_MONEY               NUMBER(18,2),
  DEC_DATE                   DATE,
  DEC_PERSON_ID              VARCHAR2(60),
  BI_TARGET_CODE             VARCHAR2(60),
  OPERATION_TYPE_CODE        VARCHAR2(60),
  B_ACC_ID                   VARCHAR2(60),
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  CONSTRAINT PK_MA_CP_DEC_RECORD PRIMARY KEY (DEC_RECORD_ID)
);

-- BI_*: budget indicators (balances, tracks, import work tables)
CREATE TABLE BI_BALANCE (
  BI_BALANCE_ID              VARCHAR2(60),
  ND                         NUMBER(4),
  BI_LEVEL                   VARCHAR2(10),
  BI_TARGET_CODE             VARCHAR2(60),
  IS_CARRYDOWN               VARCHAR2(10) DEFAULT '0',
  BI_MONEY                   NUMBER(18,2) DEFAULT 0,
  BI_ASSIGN_MONEY            NUMBER(18,2) DEFAULT 0,
  BI_UPPER_MONEY             NUMBER(18,2) DEFAULT 0,
  AM_MONEY                   NUMBER(18,2) DEFAULT 0,
  CAM_MONEY                  NUMBER(18,2) DEFAULT 0,
  DP_MONEY                   NUMBER(18,2) DEFAULT 0,
  CP_MONEY                   NUMBER(18,2) DEFAULT 0,
  LP_MONEY                   NUMBER(18,2) DEFAULT 0,
  FREEZE_MONEY               NUMBER(18,2) DEFAULT 0,
  A_FREEZE_MONEY             NUMBER(18,2) DEFAULT 0,
  CD_MONEY                   NUMBER(18,2) DEFAULT 0,
  EXT_MONEY1                 NUMBER(18,2) DEFAULT 0,
  EXT_MONEY2                 NUMBER(18,2) DEFAULT 0,
  PROJECT_DETAIL_CODE        VARCHAR2(60),
  B_ACC_ID                   VARCHAR2(60),
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  CONSTRAINT PK_BI_BALANCE PRIMARY KEY (BI_BALANCE_ID)
);
CREATE TABLE BI_TRACK (
  BI_TRACK_ID                VARCHAR2(60),
  BI_BILL_ID                 VARCHAR2(60),
  INPUT_GROUP_ID             VARCHAR2(60),
  ORIGIN_TRACK_ID            VARCHAR2(60),
  ORIGIN_BALANCE_ID          VARCHAR2(60),
  TARGET_BALANCE_ID          VARCHAR2(60),
  BI_LEVEL                   VARCHAR2(10),
  ORG_MONEY                  NUMBER(18,2),
  CUR_MONEY                  NUMBER(18,2),
  ND                         NUMBER(4),
  BI_ADJUST_CODE             VARCHAR2(60),
  CREATE_TYPE                VARCHAR2(10),
  IS_CONTROL                 VARCHAR2(10),
  IS_CARRYDOWN               VARCHAR2(10),
  A_STATUS_CODE              VARCHAR2(10),
  IS_VALID                   VARCHAR2(10),
  REMARK                     VARCHAR2(500),
  INPUTOR_ID                 VARCHAR2(60),
  AUDITOR_ID                 VARCHAR2(60),
  AUDIT_USER_ID              VARCHAR2(60),
  A_DATE                     DATE,
  PROC_DATE                  DATE,
  CDATE                      DATE,
  BI_TARGET_CODE             VARCHAR2(60),
  INCEPTDOC_NAME             VARCHAR2(200),
  SENDDOC_NAME               VARCHAR2(200),
  PROCESS_INST_ID            NUMBER(18),
  PROJECT_DETAIL_CODE        VARCHAR2(60),
  B_ACC_ID                   VARCHAR2(60),
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  IS_STOCK                   VARCHAR2(10),
  STOCK_TYPE                 VARCHAR2(60),
  STOCK_NO                   VARCHAR2(60),
  STOCK_DATE                 DATE,
  STOCK_PLAN_NO              VARCHAR2(60),
  STOCK_PLAN_DATE            DATE,
  STOCK_PRICE                NUMBER(18,2),
  STOCK_NUMBER               NUMBER(18,2),
  STOCK_DETAIL               VARCHAR2(500),
  STOCK_TYPICAL              VARCHAR2(60),
  STOCK_LIST_CODE            VARCHAR2(200),
  CONSTRAINT PK_BI_TRACK PRIMARY KEY (BI_TRACK_ID)
);
CREATE TABLE BI_IMPORT (
  BI_IMPORT_ID               VARCHAR2(60),
  CREATE_TYPE                VARCHAR2(10),
  ND                         NUMBER(4),
  PROC_DATE                  DATE,
  INPUTOR_ID                 VARCHAR2(60),
  CDATE                      DATE,
  IS_VALID                   VARCHAR2(10),
  REMARK                     VARCHAR2(500),
  ORG_MONEY                  NUMBER(18,2),
  CUR_MONEY                  NUMBER(18,2),
  BI_LEVEL                   VARCHAR2(10),
  ADJUST_CODE                VARCHAR2(60),
  AUDIT_USER_ID              VARCHAR2(60),
  PROJECT_DETAIL_CODE        VARCHAR2(60),
  EXT_MONEY1                 NUMBER(18,2),
  EXT_MONEY2                 NUMBER(18,2),
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  IS_STOCK                   VARCHAR2(10),
  STOCK_TYPE                 VARCHAR2(60),
  STOCK_NO                   VARCHAR2(60),
  STOCK_DATE                 DATE,
  STOCK_PLAN_NO              VARCHAR2(60),
  STOCK_PLAN_DATE            DATE,
  STOCK_PRICE                NUMBER(18,2),
  STOCK_NUMBER               NUMBER(18,2),
  STOCK_DETAIL               VARCHAR2(500),
  STOCK_TYPICAL              VARCHAR2(60),
  STOCK_LIST_CODE            VARCHAR2(200),
  CONSTRAINT PK_BI_IMPORT PRIMARY KEY (BI_IMPORT_ID)
);
-- BI_IMPORT_001/002/003: BiImportHelper's work tables per bill type (element columns + track/balance ids)
CREATE TABLE BI_IMPORT_001 (
  BI_TRACK_ID                VARCHAR2(60),
  BI_BALANCE_ID              VARCHAR2(60),
  INPUT_GROUP_ID             VARCHAR2(60),
  ORIGIN_TRACK_ID            VARCHAR2(60),
  ORIGIN_BALANCE_ID          VARCHAR2(60),
  BI_TARGET_CODE             VARCHAR2(60),
  BI_LEVEL                   VARCHAR2(10),
  ND                         NUMBER(4),
  ORG_MONEY                  NUMBER(18,2),
  BI_ASSIGN_MONEY            NUMBER(18,2),
  REMARK                     VARCHAR2(500),
  PROC_DATE                  DATE,
  INPUTOR_ID                 VARCHAR2(60),
  CDATE                      DATE,
  IS_VALID                   VARCHAR2(10),
  A_STATUS_CODE              VARCHAR2(10),
  PROCESS_INST_ID            NUMBER(18),
  INCEPTDOC_NAME             VARCHAR2(200),
  SENDDOC_NAME               VARCHAR2(200),
  B_ACC_ID                   VARCHAR2(60),
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  IS_STOCK                   VARCHAR2(10),
  STOCK_TYPE                 VARCHAR2(60),
  STOCK_NO                   VARCHAR2(60),
  STOCK_DATE                 DATE,
  STOCK_PLAN_NO              VARCHAR2(60),
  STOCK_PLAN_DATE            DATE,
  STOCK_PRICE                NUMBER(18,2),
  STOCK_NUMBER               NUMBER(18,2),
  STOCK_DETAIL               VARCHAR2(500),
  STOCK_TYPICAL              VARCHAR2(60),
  STOCK_LIST_CODE            VARCHAR2(200)
);
CREATE TABLE BI_IMPORT_002 (
  BI_TRACK_ID                VARCHAR2(60),
  BI_BALANCE_ID              VARCHAR2(60),
  INPUT_GROUP_ID             VARCHAR2(60),
  ORIGIN_TRACK_ID            VARCHAR2(60),
  ORIGIN_BALANCE_ID          VARCHAR2(60),
  BI_TARGET_CODE             VARCHAR2(60),
  BI_LEVEL                   VARCHAR2(10),
  ND                         NUMBER(4),
  ORG_MONEY                  NUMBER(18,2),
  BI_ASSIGN_MONEY            NUMBER(18,2),
  REMARK                     VARCHAR2(500),
  PROC_DATE                  DATE,
  INPUTOR_ID                 VARCHAR2(60),
  CDATE                      DATE,
  IS_VALID                   VARCHAR2(10),
  A_STATUS_CODE              VARCHAR2(10),
  PROCESS_INST_ID            NUMBER(18),
  INCEPTDOC_NAME             VARCHAR2(200),
  SENDDOC_NAME               VARCHAR2(200),
  B_ACC_ID                   VARCHAR2(60),
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  IS_STOCK                   VARCHAR2(10),
  STOCK_TYPE                 VARCHAR2(60),
  STOCK_NO                   VARCHAR2(60),
  STOCK_DATE                 DATE,
  STOCK_PLAN_NO              VARCHAR2(60),
  STOCK_PLAN_DATE            DATE,
  STOCK_PRICE                NUMBER(18,2),
  STOCK_NUMBER               NUMBER(18,2),
  STOCK_DETAIL               VARCHAR2(500),
  STOCK_TYPICAL              VARCHAR2(60),
  STOCK_LIST_CODE            VARCHAR2(200)
);
CREATE TABLE BI_IMPORT_003 (
  BI_TRACK_ID                VARCHAR2(60),
  BI_BALANCE_ID              VARCHAR2(60),
  INPUT_GROUP_ID             VARCHAR2(60),
  ORIGIN_TRACK_ID            VARCHAR2(60),
  ORIGIN_BALANCE_ID          VARCHAR2(60),
  BI_TARGET_CODE             VARCHAR2(60),
  BI_LEVEL                   VARCHAR2(10),
  ND                         NUMBER(4),
  ORG_MONEY                  NUMBER(18,2),
  BI_ASSIGN_MONEY            NUMBER(18,2) DEFAULT 0,
  REMARK                     VARCHAR2(500),
  PROC_DATE                  DATE,
  INPUTOR_ID                 VARCHAR2(60),
  CDATE                      DATE,
  IS_VALID                   VARCHAR2(10),
  A_STATUS_CODE              VARCHAR2(10),
  PROCESS_INST_ID            NUMBER(18),
  INCEPTDOC_NAME             VARCHAR2(200),
  SENDDOC_NAME               VARCHAR2(200),
  B_ACC_ID                   VARCHAR2(60),
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  IS_STOCK                   VARCHAR2(10),
  STOCK_TYPE                 VARCHAR2(60),
  STOCK_NO                   VARCHAR2(60),
  STOCK_DATE                 DATE,
  STOCK_PLAN_NO              VARCHAR2(60),
  STOCK_PLAN_DATE            DATE,
  STOCK_PRICE                NUMBER(18,2),
  STOCK_NUMBER               NUMBER(18,2),
  STOCK_DETAIL               VARCHAR2(500),
  STOCK_TYPICAL              VARCHAR2(60),
  STOCK_LIST_CODE            VARCHAR2(200)
);
CREATE TABLE OA_BI_ITEM (
  OA_BI_ITEM_ID              VARCHAR2(60),
  BI_TRACK_ID                VARCHAR2(60),
  CONSTRAINT PK_OA_BI_ITEM PRIMARY KEY (OA_BI_ITEM_ID)
);

-- DP_*: plan (DP) balances and plan details
CREATE TABLE DP_BALANCE (
  DP_BALANCE_ID              VARCHAR2(60),
  BI_BALANCE_ID              VARCHAR2(60),
  ND                         NUMBER(4),
  IS_CARRYDOWN               VARCHAR2(10),
  OLDPD_BALANCE_ID           VARCHAR2(60),
  BI_TARGET_CODE             VARCHAR2(60),
  B_ACC_ID                   VARCHAR2(60),
  DP_CD_MONEY                NUMBER(18,2) DEFAULT 0,
  DP_CD_USE_MONEY            NUMBER(18,2) DEFAULT 0,
  AM_MONEY                   NUMBER(18,2) DEFAULT 0,
  CAM_MONEY                  NUMBER(18,2) DEFAULT 0,
  CP_MONEY                   NUMBER(18,2) DEFAULT 0,
  FREEZE_MONEY               NUMBER(18,2) DEFAULT 0,
  A_FREEZE_MONEY             NUMBER(18,2) DEFAULT 0,
  CD_MONEY                   NUMBER(18,2) DEFAULT 0,
  DP_MONEY1                  NUMBER(18,2) DEFAULT 0,
  DP_MONEY2                  NUMBER(18,2) DEFAULT 0,
  DP_MONEY3                  NUMBER(18,2) DEFAULT 0,
  DP_MONEY4                  NUMBER(18,2) DEFAULT 0,
  DP_MONEY5                  NUMBER(18,2) DEFAULT 0,
  DP_MONEY6                  NUMBER(18,2) DEFAULT 0,
  DP_MONEY7                  NUMBER(18,2) DEFAULT 0,
  DP_MONEY8                  NUMBER(18,2) DEFAULT 0,
  DP_MONEY9                  NUMBER(18,2) DEFAULT 0,
  DP_MONEY10                 NUMBER(18,2) DEFAULT 0,
  DP_MONEY11                 NUMBER(18,2) DEFAULT 0,
  DP_MONEY12                 NUMBER(18,2) DEFAULT 0,
  STAMP                      NUMBER(10) DEFAULT 0,
  ATTR1                      VARCHAR2(60),
  ATTR2                      VARCHAR2(60),
  ATTR3                      VARCHAR2(60),
  ATTR4                      VARCHAR2(60),
  ATTR5                      VARCHAR2(60),
  FILENAME                   VARCHAR2(200),
  FILENAME_BLOBID            VARCHAR2(60),
  REMARK                     VARCHAR2(500),
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  CONSTRAINT PK_DP_BALANCE PRIMARY KEY (DP_BALANCE_ID)
);
CREATE TABLE DP_DETAIL (
  DP_DETAIL_ID               VARCHAR2(60),
  DP_BILL_ID                 VARCHAR2(60),
  SUM_PD_ID                  VARCHAR2(60),
  IS_SUM_DP                  VARCHAR2(10),
  PM_TYPE                    VARCHAR2(60),
  PM_ADJUST_CODE             VARCHAR2(60),
  BEGIN_MONTH                VARCHAR2(10),
  END_MONTH                  VARCHAR2(10),
  "MONTH"                    VARCHAR2(10),
  B_ACC_ID                   VARCHAR2(60),
  DP_IS_CARRYDOWN            VARCHAR2(60),
  IS_BI_CONTROL              VARCHAR2(10),
  IS_DEC_BI                  VARCHAR2(10),
  IS_EFFECT                  VARCHAR2(10),
  EFFECT_ID                  VARCHAR2(60),
  EFFECT_DATE                DATE,
  IS_SHBA_EXPORT             VARCHAR2(10),
  PLAN_CO_BILL_ID            VARCHAR2(60),
  PLAN_CO_BILL_NO            VARCHAR2(60),
  PLAN_AGENT_BILL_ID         VARCHAR2(60),
  PLAN_AGENT_DBILL_ID        VARCHAR2(60),
  PLAN_CLEAR_BILL_ID         VARCHAR2(60),
  PRE_MONTH                  VARCHAR2(10),
  A_STATUS_CODE              VARCHAR2(10),
  BI_BALANCE_ID              VARCHAR2(60),
  DP_BALANCE_ID              VARCHAR2(60),
  BI_TARGET_CODE             VARCHAR2(60),
  CDATE                      DATE,
  PROC_DATE                  DATE,
  CREATE_TYPE                VARCHAR2(10),
  CONTROL_TYPE               VARCHAR2(10),
  DEC_TYPE                   VARCHAR2(10),
  ORG_MONEY                  NUMBER(18,2),
  CUR_MONEY                  NUMBER(18,2),
  DP_CD_USE_MONEY            NUMBER(18,2) DEFAULT 0,
  INPUTOR_ID                 VARCHAR2(60),
  INPUT_GROUP_ID             VARCHAR2(60),
  IS_VALID                   VARCHAR2(10),
  ND                         NUMBER(4),
  OPERATION_TYPE_CODE        VARCHAR2(60),
  REMARK                     VARCHAR2(500),
  PROCESS_INST_ID            NUMBER(18),
  AUDITOR_ID                 VARCHAR2(60),
  AUDITOR_NAME               VARCHAR2(200),
  A_DATE                     DATE,
  A_OPINION                  VARCHAR2(500),
  CANCELER_ID                VARCHAR2(60),
  CANCEL_DATE                DATE,
  CANCEL_OPINION             VARCHAR2(500),
  INPUTOR_NAME               VARCHAR2(200),
  GL_VOU_NO                  VARCHAR2(60),
  GL_VOU_INPUTOR_ID          VARCHAR2(60),
  GL_VOU_DATE                DATE,
  CO_VOU_NO                  VARCHAR2(60),
  CO_VOU_INPUTOR_ID          VARCHAR2(60),
  CO_VOU_DATE                DATE,
  CP_VOU_NO                  VARCHAR2(60),
  CP_VOU_INPUTOR_ID          VARCHAR2(60),
  CP_VOU_DATE                DATE,
  AN_STATUS                  VARCHAR2(10),
  WF_CONTENT_BRIEF           VARCHAR2(500),
  FILENAME                   VARCHAR2(200),
  FILENAME_BLOBID            VARCHAR2(60),
  STAMP                      NUMBER(10) DEFAULT 0,
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  CONSTRAINT PK_DP_DETAIL PRIMARY KEY (DP_DETAIL_ID)
);
CREATE TABLE DP_CD_DETAIL (
  DP_CD_DETAIL_ID            VARCHAR2(60),
  DP_BILL_ID                 VARCHAR2(60),
  SUM_PD_ID                  VARCHAR2(60),
  IS_SUM_DP                  VARCHAR2(10),
  PM_TYPE                    VARCHAR2(60),
  PM_ADJUST_CODE             VARCHAR2(60),
  BEGIN_MONTH                VARCHAR2(10),
  END_MONTH                  VARCHAR2(10),
  "MONTH"                    VARCHAR2(10),
  B_ACC_ID                   VARCHAR2(60),
  DP_IS_CARRYDOWN            VARCHAR2(60),
  IS_BI_CONTROL              VARCHAR2(10),
  IS_DEC_BI                  VARCHAR2(10),
  IS_EFFECT                  VARCHAR2(10),
  EFFECT_ID                  VARCHAR2(60),
  EFFECT_DATE                DATE,
  PLAN_CO_BILL_ID            VARCHAR2(60),
  PLAN_CO_BILL_NO            VARCHAR2(60),
  PLAN_AGENT_BILL_ID         VARCHAR2(60),
  PLAN_AGENT_DBILL_ID        VARCHAR2(60),
  PLAN_CLEAR_BILL_ID         VARCHAR2(60),
  NEW_DP_DETAIL_ID           VARCHAR2(60),
  NEW_DP_BALANCE_ID          VARCHAR2(60),
  IS_CREATE_DP               VARCHAR2(10),
  DP_CREATOR_ID              VARCHAR2(60),
  DP_CREATOR_DATE            DATE,
  A_STATUS_CODE              VARCHAR2(10),
  BI_BALANCE_ID              VARCHAR2(60),
  DP_BALANCE_ID              VARCHAR2(60),
  BI_TARGET_CODE             VARCHAR2(60),
  CDATE                      DATE,
  PROC_DATE                  DATE,
  CREATE_TYPE                VARCHAR2(10),
  CONTROL_TYPE               VARCHAR2(10),
  DEC_TYPE                   VARCHAR2(10),
  ORG_MONEY                  NUMBER(18,2),
  CUR_MONEY                  NUMBER(18,2),
  INPUTOR_ID                 VARCHAR2(60),
  INPUT_GROUP_ID             VARCHAR2(60),
  IS_VALID                   VARCHAR2(10),
  ND                         NUMBER(4),
  OPERATION_TYPE_CODE        VARCHAR2(60),
  REMARK                     VARCHAR2(500),
  PROCESS_INST_ID            NUMBER(18),
  AUDITOR_ID                 VARCHAR2(60),
  AUDITOR_NAME               VARCHAR2(200),
  A_DATE                     DATE,
  A_OPINION                  VARCHAR2(500),
  CANCELER_ID                VARCHAR2(60),
  CANCEL_DATE                DATE,
  CANCEL_OPINION             VARCHAR2(500),
  INPUTOR_NAME               VARCHAR2(200),
  GL_VOU_NO                  VARCHAR2(60),
  GL_VOU_INPUTOR_ID          VARCHAR2(60),
  GL_VOU_DATE                DATE,
  CO_VOU_NO                  VARCHAR2(60),
  CO_VOU_INPUTOR_ID          VARCHAR2(60),
  CO_VOU_DATE                DATE,
  CP_VOU_NO                  VARCHAR2(60),
  CP_VOU_INPUTOR_ID          VARCHAR2(60),
  CP_VOU_DATE                DATE,
  AN_STATUS                  VARCHAR2(10),
  WF_CONTENT_BRIEF           VARCHAR2(500),
  FILENAME                   VARCHAR2(200),
  FILENAME_BLOBID            VARCHAR2(60),
  STAMP                      NUMBER(10) DEFAULT 0,
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  CONSTRAINT PK_DP_CD_DETAIL PRIMARY KEY (DP_CD_DETAIL_ID)
);
-- DP_DETAIL_NEW: master table of the DP_EDIT_NEW component (plan edits, by season)
CREATE TABLE DP_DETAIL_NEW (
  DP_DETAIL_ID               VARCHAR2(60),
  TMP_SEASON                 VARCHAR2(10),
  "MONTH"                    VARCHAR2(10),
  B_ACC_ID                   VARCHAR2(60),
  A_STATUS_CODE              VARCHAR2(10),
  BI_BALANCE_ID              VARCHAR2(60),
  DP_BALANCE_ID              VARCHAR2(60),
  BI_TARGET_CODE             VARCHAR2(60),
  CDATE                      DATE,
  PROC_DATE                  DATE,
  CREATE_TYPE                VARCHAR2(10),
  CONTROL_TYPE               VARCHAR2(10),
  DEC_TYPE                   VARCHAR2(10),
  ORG_MONEY                  NUMBER(18,2),
  CUR_MONEY                  NUMBER(18,2),
  INPUTOR_ID                 VARCHAR2(60),
  INPUT_GROUP_ID             VARCHAR2(60),
  IS_VALID                   VARCHAR2(10),
  ND                         NUMBER(4),
  OPERATION_TYPE_CODE        VARCHAR2(60),
  REMARK                     VARCHAR2(500),
  PROCESS_INST_ID            NUMBER(18),
  AUDITOR_ID                 VARCHAR2(60),
  AUDITOR_NAME               VARCHAR2(200),
  A_DATE                     DATE,
  A_OPINION                  VARCHAR2(500),
  CANCELER_ID                VARCHAR2(60),
  CANCEL_DATE                DATE,
  CANCEL_OPINION             VARCHAR2(500),
  INPUTOR_NAME               VARCHAR2(200),
  AN_STATUS                  VARCHAR2(10),
  WF_CONTENT_BRIEF           VARCHAR2(500),
  FILENAME                   VARCHAR2(200),
  FILENAME_BLOBID            VARCHAR2(60),
  STAMP                      NUMBER(10) DEFAULT 0,
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  CONSTRAINT PK_DP_DETAIL_NEW PRIMARY KEY (DP_DETAIL_ID)
);

-- CP_*: pay applications, pay vouchers and the bank bills made from them
CREATE TABLE CP_APPLY (
  CP_APPLY_ID                VARCHAR2(60),
  CP_VOUCHER_ID              VARCHAR2(60),
  CP_VOUCHER_ID_BAK          VARCHAR2(60),
  VOU_NO                     VARCHAR2(60),
  VOU_NO_BAK                 VARCHAR2(60),
  CP_ADJUST_CODE             VARCHAR2(60),
  IS_SUM_CP_APPLY            VARCHAR2(10),
  SUM_CP_APPLY_ID            VARCHAR2(60),
  IS_CREATE_VOU              VARCHAR2(10) DEFAULT '0',
  CP_AP_BILL_ID              VARCHAR2(60),
  DP_CD_USE_MONEY            NUMBER(18,2),
  GB_PACT_CODE               VARCHAR2(60),
  GB_PACK_CODE               VARCHAR2(60),
  B_ACC_ID                   VARCHAR2(60),
  IS_COUNTERSIGN             VARCHAR2(10),
  COUNTERSIGNER              VARCHAR2(200),
  PRE_MONTH                  VARCHAR2(10),
  A_STATUS_CODE              VARCHAR2(10),
  BI_BALANCE_ID              VARCHAR2(60),
  DP_BALANCE_ID              VARCHAR2(60),
  BI_TARGET_CODE             VARCHAR2(60),
  CDATE                      DATE,
  PROC_DATE                  DATE,
  CREATE_TYPE                VARCHAR2(10),
  CONTROL_TYPE               VARCHAR2(10),
  DEC_TYPE                   VARCHAR2(10),
  ORG_MONEY                  NUMBER(18,2),
  CUR_MONEY                  NUMBER(18,2),
  INPUTOR_ID                 VARCHAR2(60),
  INPUT_GROUP_ID             VARCHAR2(60),
  IS_VALID                   VARCHAR2(10),
  ND                         NUMBER(4),
  OPERATION_TYPE_CODE        VARCHAR2(60),
  REMARK                     VARCHAR2(500),
  PROCESS_INST_ID            NUMBER(18),
  RECE_CODE                  VARCHAR2(60),
  RECE_ACCCODE               VARCHAR2(60),
  RECE_ACCNAME               VARCHAR2(60),
  RECE_BANKACCCODE           VARCHAR2(60),
  RECE_BANKNO                VARCHAR2(60),
  RECE_BANKNODECODE          VARCHAR2(60),
  RECE_BANKNODENAME          VARCHAR2(60),
  AUDITOR_ID                 VARCHAR2(60),
  AUDITOR_NAME               VARCHAR2(200),
  A_DATE                     DATE,
  A_OPINION                  VARCHAR2(500),
  CANCELER_ID                VARCHAR2(60),
  CANCEL_DATE                DATE,
  CANCEL_OPINION             VARCHAR2(500),
  INPUTOR_NAME               VARCHAR2(200),
  GL_VOU_NO                  VARCHAR2(60),
  GL_VOU_INPUTOR_ID          VARCHAR2(60),
  GL_VOU_DATE                DATE,
  CO_VOU_NO                  VARCHAR2(60),
  CO_VOU_INPUTOR_ID          VARCHAR2(60),
  CO_VOU_DATE                DATE,
  CP_VOU_NO                  VARCHAR2(60),
  CP_VOU_INPUTOR_ID          VARCHAR2(60),
  CP_VOU_DATE                DATE,
  AN_STATUS                  VARCHAR2(10),
  WF_CONTENT_BRIEF           VARCHAR2(500),
  FILENAME                   VARCHAR2(200),
  FILENAME_BLOBID            VARCHAR2(60),
  STAMP                      NUMBER(10) DEFAULT 0,
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  CONSTRAINT PK_CP_APPLY PRIMARY KEY (CP_APPLY_ID)
);
CREATE TABLE CP_VOUCHER (
  CP_VOUCHER_ID              VARCHAR2(60),
  CP_APPLY_ID                VARCHAR2(60),
  INPUT_GROUP_ID             VARCHAR2(60),
  PAY_CLEAR_BILL_ID          VARCHAR2(60),
  PAY_ACC_BILL_ID            VARCHAR2(60),
  PAY_BAL_BILL_ID            VARCHAR2(60),
  PAY_DAY_BILL_ID            VARCHAR2(60),
  PAY_TRANSFER_VOU_ID        VARCHAR2(60),
  PLAN_AGENT_BILL_ID         VARCHAR2(60),
  CA_VOUCHER_ID              VARCHAR2(60),
  IS_SUM_CP_VOUCHER          VARCHAR2(10),
  SUM_CP_VOUCHER_ID          VARCHAR2(60),
  GB_PACT_CODE               VARCHAR2(60),
  VOU_TYPE                   VARCHAR2(60),
  CMN_PACT_CODE              VARCHAR2(60),
  CP_ADJUST_CODE             VARCHAR2(60),
  ADJUST_VOUCHER_ID          VARCHAR2(60),
  ADJUST_VOU_NO              VARCHAR2(60),
  VOU_NO                     VARCHAR2(60),
  DEAL_STATE                 VARCHAR2(10),
  BANK_AUDITOR_ID            VARCHAR2(60),
  BANK_DATE                  DATE,
  CLEAR_AUDITOR_ID           VARCHAR2(60),
  CLEAR_DATE                 DATE,
  PRINT_TIMES                NUMBER(10) DEFAULT 0,
  CHECK_NO                   VARCHAR2(60),
  B_ACC_ID                   VARCHAR2(60),
  DP_CD_USE_MONEY            NUMBER(18,2),
  QP_MONEY                   NUMBER(18,2),
  CLEAR_MONEY                NUMBER(18,2),
  SHBA_DEAL_STATE            VARCHAR2(10),
  IS_SHBA_EXPORT             VARCHAR2(10),
  IS_OUTER_BAL               VARCHAR2(10),
  EXPR9_NUM                  NUMBER(10) DEFAULT 0,
  EXP_TIMES                  NUMBER(10) DEFAULT 0,
  EXP_AGENT_TIMES            NUMBER(10) DEFAULT 0,
  EXP_RECORD_ID              VARCHAR2(60),
  RECE_ACC_NAME              VARCHAR2(200),
  PRE_MONTH                  VARCHAR2(10),
  A_STATUS_CODE              VARCHAR2(10),
  BI_BALANCE_ID              VARCHAR2(60),
  DP_BALANCE_ID              VARCHAR2(60),
  BI_TARGET_CODE             VARCHAR2(60),
  CDATE                      DATE,
  PROC_DATE                  DATE,
  CREATE_TYPE                VARCHAR2(10),
  CONTROL_TYPE               VARCHAR2(10),
  DEC_TYPE                   VARCHAR2(10),
  ORG_MONEY                  NUMBER(18,2),
  CUR_MONEY                  NUMBER(18,2),
  INPUTOR_ID                 VARCHAR2(60),
  IS_VALID                   VARCHAR2(10),
  ND                         NUMBER(4),
  OPERATION_TYPE_CODE        VARCHAR2(60),
  REMARK                     VARCHAR2(500),
  PROCESS_INST_ID            NUMBER(18),
  PAY_CODE                   VARCHAR2(60),
  PAY_ACCCODE                VARCHAR2(60),
  PAY_ACCNAME                VARCHAR2(60),
  PAY_BANKACCCODE            VARCHAR2(60),
  PAY_BANKNO                 VARCHAR2(60),
  PAY_BANKNODECODE           VARCHAR2(60),
  PAY_BANKNODENAME           VARCHAR2(60),
  RECE_CODE                  VARCHAR2(60),
  RECE_ACCCODE               VARCHAR2(60),
  RECE_ACCNAME               VARCHAR2(60),
  RECE_BANKACCCODE           VARCHAR2(60),
  RECE_BANKNO                VARCHAR2(60),
  RECE_BANKNODECODE          VARCHAR2(60),
  RECE_BANKNODENAME          VARCHAR2(60),
  AUDITOR_ID                 VARCHAR2(60),
  AUDITOR_NAME               VARCHAR2(200),
  A_DATE                     DATE,
  A_OPINION                  VARCHAR2(500),
  CANCELER_ID                VARCHAR2(60),
  CANCEL_DATE                DATE,
  CANCEL_OPINION             VARCHAR2(500),
  INPUTOR_NAME               VARCHAR2(200),
  GL_VOU_NO                  VARCHAR2(60),
  GL_VOU_INPUTOR_ID          VARCHAR2(60),
  GL_VOU_DATE                DATE,
  CO_VOU_NO                  VARCHAR2(60),
  CO_VOU_INPUTOR_ID          VARCHAR2(60),
  CO_VOU_DATE                DATE,
  CP_VOU_NO                  VARCHAR2(60),
  CP_VOU_INPUTOR_ID          VARCHAR2(60),
  CP_VOU_DATE                DATE,
  AN_STATUS                  VARCHAR2(10),
  WF_CONTENT_BRIEF           VARCHAR2(500),
  FILENAME                   VARCHAR2(200),
  FILENAME_BLOBID            VARCHAR2(60),
  STAMP                      NUMBER(10) DEFAULT 0,
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  CONSTRAINT PK_CP_VOUCHER PRIMARY KEY (CP_VOUCHER_ID)
);
-- CP_INVALID_RECORD: voided bills (PROCRESS_INST_ID is spelled so in GkUndoAction)
CREATE TABLE CP_INVALID_RECORD (
  COMPO_NAME                 VARCHAR2(200),
  PROCRESS_INST_ID           NUMBER(18)
);
-- CP_INCOME_IMP: imported income rows; further columns come from GK_IMPORT_HEADER_CONFIG.FIELDNAME (checked via USER_TAB_COLUMNS)
CREATE TABLE CP_INCOME_IMP (
  IMP_RECORD_ID              VARCHAR2(60),
  IMP_DATE                   DATE,
  ND                         NUMBER(4),
  INPUTOR                    VARCHAR2(60),
  IMP_FILE                   VARCHAR2(200),
  IMP_MONEY1                 NUMBER(18,2),
  IMP_MONEY2                 NUMBER(18,2),
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60)
);
CREATE TABLE CP_PREPAREMONEY_CLEAR (
  CP_VOUCHER_ID              VARCHAR2(60),
  MASTER_VOUCHER_ID          VARCHAR2(60),
  TARGET_VOUCHER_ID          VARCHAR2(60),
  CLEAR_TYPE_CODE            VARCHAR2(60),
  SHBA_EXPORT_NUM            NUMBER(10) DEFAULT 0,
  SHBA_STATUS_CODE           VARCHAR2(10),
  CLEAR_NUM                  NUMBER(10),
  CONSTRAINT PK_CP_PREPAREMONEY_CLEAR PRIMARY KEY (CP_VOUCHER_ID)
);
CREATE TABLE CP_PAY_CLEAR_BILL (
  PAY_CLEAR_BILL_ID          VARCHAR2(60),
  BILL_NO                    VARCHAR2(60),
  BILL_TYPE                  VARCHAR2(60),
  ND                         NUMBER(4),
  CDATE                      DATE,
  PROC_DATE                  DATE,
  EXP_TIMES                  NUMBER(10) DEFAULT 0,
  EXP_RECORD_ID              VARCHAR2(60),
  CP_ADJUST_CODE             VARCHAR2(60),
  PAY_ACC_NO                 VARCHAR2(60),
  RECE_ACC_NO                VARCHAR2(60),
  FUND_CODE                  VARCHAR2(60),
  SUM_MONEY                  NUMBER(18,2),
  PAY_VOU_NO_LIST            VARCHAR2(4000),
  CONSTRAINT PK_CP_PAY_CLEAR_BILL PRIMARY KEY (PAY_CLEAR_BILL_ID)
);
CREATE TABLE CP_PAY_CLEAR_LIST (
  PAY_CLEAR_BILL_ID          VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  FUND_CODE                  VARCHAR2(60),
  MONEY                      NUMBER(18,2)
);
CREATE TABLE CP_PLAN_CLEAR_BILL (
  PLAN_CLEAR_BILL_ID         VARCHAR2(60),
  BILL_NO                    VARCHAR2(60),
  BILL_TYPE                  VARCHAR2(60),
  ND                         NUMBER(4),
  CO_CODE                    VARCHAR2(60),
  CDATE                      DATE,
  EXP_TIMES                  NUMBER(10) DEFAULT 0,
  EXP_RECORD_ID              VARCHAR2(60),
  SUM_MONEY                  NUMBER(18,2),
  FUND_CODE                  VARCHAR2(60),
  CONSTRAINT PK_CP_PLAN_CLEAR_BILL PRIMARY KEY (PLAN_CLEAR_BILL_ID)
);
CREATE TABLE CP_PLAN_CLEAR_LIST (
  PLAN_CLEAR_BILL_ID         VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  MONEY                      NUMBER(18,2)
);
CREATE TABLE CP_PAY_TRANSFER_VOU (
  PAY_TRANSFER_VOU_ID        VARCHAR2(60),
  CDATE                      DATE,
  EXP_TIMES                  NUMBER(10) DEFAULT 0,
  EXP_RECORD_ID              VARCHAR2(60),
  CP_ADJUST_CODE             VARCHAR2(60),
  PAY_ACC_NO                 VARCHAR2(60),
  RECE_ACC_NO                VARCHAR2(60),
  FUND_CODE                  VARCHAR2(60),
  SUM_MONEY                  NUMBER(18,2),
  CONSTRAINT PK_CP_PAY_TRANSFER_VOU PRIMARY KEY (PAY_TRANSFER_VOU_ID)
);
CREATE TABLE CP_PAY_TRANSFER_LIST (
  PAY_TRANSFER_VOU_ID        VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  MONEY                      NUMBER(18,2)
);
CREATE TABLE CP_PAY_ACC_BILL (
  PAY_ACC_BILL_ID            VARCHAR2(60),
  BILL_NO                    VARCHAR2(60),
  ND                         NUMBER(4),
  PROC_DATE                  DATE,
  CDATE                      DATE,
  FUND_CODE                  VARCHAR2(60),
  FUND_NAME                  VARCHAR2(200),
  CO_CODE                    VARCHAR2(60),
  CO_NAME                    VARCHAR2(200),
  CO_TOP_CODE                VARCHAR2(60),
  CO_TOP_NAME                VARCHAR2(200),
  AGENT_BANK_CODE            VARCHAR2(60),
  AGENT_BANK_NAME            VARCHAR2(200),
  CP_ADJUST_CODE             VARCHAR2(60),
  A_STATUS_CODE              VARCHAR2(10),
  OPERATION_TYPE_CODE        VARCHAR2(60),
  SUM_MONEY                  NUMBER(18,2),
  SUM_MONEY3                 NUMBER(18,2),
  INPUTOR_ID                 VARCHAR2(60),
  CONSTRAINT PK_CP_PAY_ACC_BILL PRIMARY KEY (PAY_ACC_BILL_ID)
);
CREATE TABLE CP_PAY_ACC_LIST (
  PAY_ACC_LIST_ID            VARCHAR2(60),
  PAY_ACC_BILL_ID            VARCHAR2(60),
  SEQU                       NUMBER(10),
  MONEY                      NUMBER(18,2),
  MONEY3                     NUMBER(18,2),
  ND                         NUMBER(4),
  RECE_ACC_NAME              VARCHAR2(200),
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  FUND_NAME                  VARCHAR2(200),
  PAYTYPE_NAME               VARCHAR2(200),
  ORIGIN_NAME                VARCHAR2(200),
  PAYOUT_NAME                VARCHAR2(200),
  MANAGE_NAME                VARCHAR2(200),
  BAL_MODE_NAME              VARCHAR2(200),
  SENDDOC_TYPE_NAME          VARCHAR2(200),
  SENDDOC_NAME               VARCHAR2(200),
  INCEPTDOC_NAME             VARCHAR2(200),
  OUTLAY_NAME                VARCHAR2(200),
  B_ACC_NAME                 VARCHAR2(200),
  D_ATTR1_NAME               VARCHAR2(200),
  D_ATTR2_NAME               VARCHAR2(200),
  D_ATTR3_NAME               VARCHAR2(200),
  D_ATTR4_NAME               VARCHAR2(200),
  D_ATTR5_NAME               VARCHAR2(200),
  CO_NAME                    VARCHAR2(200),
  ORG_NAME                   VARCHAR2(200),
  PROJECT_NAME               VARCHAR2(200),
  PROJECT_TYPE_NAME          VARCHAR2(200),
  CONSTRAINT PK_CP_PAY_ACC_LIST PRIMARY KEY (PAY_ACC_LIST_ID)
);
CREATE TABLE CP_PAY_ACC_RELATION (
  PAY_ACC_RELATION_ID        VARCHAR2(60),
  PAY_ACC_BILL_ID            VARCHAR2(60),
  CP_VOUCHER_ID              VARCHAR2(60),
  CONSTRAINT PK_CP_PAY_ACC_RELATION PRIMARY KEY (PAY_ACC_RELATION_ID)
);
CREATE TABLE CP_PAY_BAL_BILL (
  PAY_BAL_BILL_ID            VARCHAR2(60),
  BILL_NO                    VARCHAR2(60),
  ND                         NUMBER(4),
  PROC_DATE                  DATE,
  CDATE                      DATE,
  FUND_CODE                  VARCHAR2(60),
  FUND_NAME                  VARCHAR2(200),
  AGENT_BANK_CODE            VARCHAR2(60),
  AGENT_BANK_NAME            VARCHAR2(200),
  CP_ADJUST_CODE             VARCHAR2(60),
  A_STATUS_CODE              VARCHAR2(10),
  OPERATION_TYPE_CODE        VARCHAR2(60),
  SUM_MONEY                  NUMBER(18,2),
  SUM_MONEY3                 NUMBER(18,2),
  INPUTOR_ID                 VARCHAR2(60),
  PAY_ACC_CODE               VARCHAR2(60),
  PAY_ACC_NAME               VARCHAR2(200),
  PAY_BANK_CODE              VARCHAR2(60),
  PAY_BANK_NAME              VARCHAR2(200),
  PAY_ACC_NO                 VARCHAR2(60),
  PAY_BANK_NO                VARCHAR2(60),
  RECE_ACC_NAME              VARCHAR2(200),
  RECE_BANK_CODE             VARCHAR2(60),
  RECE_BANK_NAME             VARCHAR2(200),
  RECE_ACC_NO                VARCHAR2(60),
  RECE_BANK_NO               VARCHAR2(60),
  FULL_NAME                  VARCHAR2(500),
  CONSTRAINT PK_CP_PAY_BAL_BILL PRIMARY KEY (PAY_BAL_BILL_ID)
);
CREATE TABLE CP_PAY_BAL_LIST (
  PAY_BAL_LIST_ID            VARCHAR2(60),
  PAY_BAL_BILL_ID            VARCHAR2(60),
  SEQU                       NUMBER(10),
  MONEY                      NUMBER(18,2),
  MONEY3                     NUMBER(18,2),
  ND                         NUMBER(4),
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  FUND_NAME                  VARCHAR2(200),
  PAYTYPE_NAME               VARCHAR2(200),
  ORIGIN_NAME                VARCHAR2(200),
  PAYOUT_NAME                VARCHAR2(200),
  MANAGE_NAME                VARCHAR2(200),
  BAL_MODE_NAME              VARCHAR2(200),
  SENDDOC_TYPE_NAME          VARCHAR2(200),
  SENDDOC_NAME               VARCHAR2(200),
  INCEPTDOC_NAME             VARCHAR2(200),
  OUTLAY_NAME                VARCHAR2(200),
  B_ACC_NAME                 VARCHAR2(200),
  D_ATTR1_NAME               VARCHAR2(200),
  D_ATTR2_NAME               VARCHAR2(200),
  D_ATTR3_NAME               VARCHAR2(200),
  D_ATTR4_NAME               VARCHAR2(200),
  D_ATTR5_NAME               VARCHAR2(200),
  CO_NAME                    VARCHAR2(200),
  ORG_NAME                   VARCHAR2(200),
  PROJECT_NAME               VARCHAR2(200),
  PROJECT_TYPE_NAME          VARCHAR2(200),
  CONSTRAINT PK_CP_PAY_BAL_LIST PRIMARY KEY (PAY_BAL_LIST_ID)
);
CREATE TABLE CP_PAY_BAL_RELATION (
  PAY_BAL_RELATION_ID        VARCHAR2(60),
  PAY_BAL_BILL_ID            VARCHAR2(60),
  CP_VOUCHER_ID              VARCHAR2(60),
  CONSTRAINT PK_CP_PAY_BAL_RELATION PRIMARY KEY (PAY_BAL_RELATION_ID)
);
CREATE TABLE CP_PAY_DAY_BILL (
  PAY_DAY_BILL_ID            VARCHAR2(60),
  BILL_NO                    VARCHAR2(60),
  ND                         NUMBER(4),
  PROC_DATE                  DATE,
  CDATE                      DATE,
  FUND_CODE                  VARCHAR2(60),
  FUND_NAME                  VARCHAR2(200),
  CO_CODE                    VARCHAR2(60),
  CO_NAME                    VARCHAR2(200),
  CO_TOP_CODE                VARCHAR2(60),
  CO_TOP_NAME                VARCHAR2(200),
  AGENT_BANK_CODE            VARCHAR2(60),
  AGENT_BANK_NAME            VARCHAR2(200),
  A_STATUS_CODE              VARCHAR2(10),
  OPERATION_TYPE_CODE        VARCHAR2(60),
  SUM_MONEY                  NUMBER(18,2),
  SUM_MONEY3                 NUMBER(18,2),
  INPUTOR_ID                 VARCHAR2(60),
  PAY_ACC_CODE               VARCHAR2(60),
  PAY_ACC_NAME               VARCHAR2(200),
  PAY_BANK_CODE              VARCHAR2(60),
  PAY_BANK_NAME              VARCHAR2(200),
  PAY_ACC_NO                 VARCHAR2(60),
  PAY_BANK_NO                VARCHAR2(60),
  RECE_ACC_NAME              VARCHAR2(200),
  RECE_BANK_CODE             VARCHAR2(60),
  RECE_BANK_NAME             VARCHAR2(200),
  RECE_ACC_NO                VARCHAR2(60),
  RECE_BANK_NO               VARCHAR2(60),
  FULL_NAME                  VARCHAR2(500),
  CONSTRAINT PK_CP_PAY_DAY_BILL PRIMARY KEY (PAY_DAY_BILL_ID)
);
CREATE TABLE CP_PAY_DAY_LIST (
  PAY_DAY_LIST_ID            VARCHAR2(60),
  PAY_DAY_BILL_ID            VARCHAR2(60),
  SEQU                       NUMBER(10),
  MONEY                      NUMBER(18,2),
  MONEY3                     NUMBER(18,2),
  ND                         NUMBER(4),
  RECE_ACC_NAME              VARCHAR2(200),
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  FUND_NAME                  VARCHAR2(200),
  PAYTYPE_NAME               VARCHAR2(200),
  ORIGIN_NAME                VARCHAR2(200),
  PAYOUT_NAME                VARCHAR2(200),
  MANAGE_NAME                VARCHAR2(200),
  BAL_MODE_NAME              VARCHAR2(200),
  SENDDOC_TYPE_NAME          VARCHAR2(200),
  SENDDOC_NAME               VARCHAR2(200),
  INCEPTDOC_NAME             VARCHAR2(200),
  OUTLAY_NAME                VARCHAR2(200),
  B_ACC_NAME                 VARCHAR2(200),
  D_ATTR1_NAME               VARCHAR2(200),
  D_ATTR2_NAME               VARCHAR2(200),
  D_ATTR3_NAME               VARCHAR2(200),
  D_ATTR4_NAME               VARCHAR2(200),
  D_ATTR5_NAME               VARCHAR2(200),
  CO_NAME                    VARCHAR2(200),
  ORG_NAME                   VARCHAR2(200),
  PROJECT_NAME               VARCHAR2(200),
  PROJECT_TYPE_NAME          VARCHAR2(200),
  CONSTRAINT PK_CP_PAY_DAY_LIST PRIMARY KEY (PAY_DAY_LIST_ID)
);
CREATE TABLE CP_PAY_DAY_RELATION (
  PAY_DAY_RELATION_ID        VARCHAR2(60),
  PAY_DAY_BILL_ID            VARCHAR2(60),
  CP_VOUCHER_ID              VARCHAR2(60),
  CONSTRAINT PK_CP_PAY_DAY_RELATION PRIMARY KEY (PAY_DAY_RELATION_ID)
);
-- CP_PLAN_AGENT_BILL: agent-bank plan bills; PLAN_CO_BILL_ID holds a comma list of the company bills made from it
CREATE TABLE CP_PLAN_AGENT_BILL (
  PLAN_AGENT_BILL_ID         VARCHAR2(60),
  BILL_NO                    VARCHAR2(60),
  BILL_TYPE                  VARCHAR2(60),
  ND                         NUMBER(4),
  PLAN_MONTH                 VARCHAR2(10),
  PROC_DATE                  DATE,
  CDATE                      DATE,
  CO_CODE                    VARCHAR2(60),
  INPUTOR_ID                 VARCHAR2(60),
  FUND_CODE                  VARCHAR2(60),
  FUND_NAME                  VARCHAR2(200),
  CP_ADJUST_CODE             VARCHAR2(60),
  A_STATUS_CODE              VARCHAR2(10),
  SUM_MONEY                  NUMBER(18,2),
  IS_VALID                   VARCHAR2(10),
  IS_CREATE_CO_BILL          VARCHAR2(10),
  IS_CREATE_CLEAR_BILL       VARCHAR2(10),
  AGENT_BANK_CODE            VARCHAR2(60),
  AGENT_BANK_NAME            VARCHAR2(200),
  PAY_ACC_CODE               VARCHAR2(60),
  PAY_ACC_NAME               VARCHAR2(200),
  PAY_ACC_NO                 VARCHAR2(60),
  PAY_BANK_CODE              VARCHAR2(60),
  PAY_BANK_NAME              VARCHAR2(200),
  PAY_BANK_NO                VARCHAR2(60),
  BANKNODE_CODE              VARCHAR2(60),
  REMARK                     VARCHAR2(500),
  PLAN_CO_BILL_ID            VARCHAR2(4000),
  CO_BILL_CREATOR_ID         VARCHAR2(60),
  CO_BILL_CREATE_DATE        DATE,
  EXP_TIMES                  NUMBER(10) DEFAULT 0,
  EXP_AGENT_TIMES            NUMBER(10) DEFAULT 0,
  EXP_RECORD_ID              VARCHAR2(60),
  PRINT_RECORD               NUMBER(10),
  CONSTRAINT PK_CP_PLAN_AGENT_BILL PRIMARY KEY (PLAN_AGENT_BILL_ID)
);
CREATE TABLE CP_PLAN_AGENT_DBILL (
  PLAN_AGENT_DBILL_ID        VARCHAR2(60),
  PLAN_AGENT_BILL_ID         VARCHAR2(60),
  SEQU                       NUMBER(10),
  CO_CODE                    VARCHAR2(60),
  CO_NAME                    VARCHAR2(200),
  B_ACC_CODE                 VARCHAR2(60),
  B_ACC_NAME                 VARCHAR2(200),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_NAME               VARCHAR2(200),
  AGENT_BANKNODE_CODE        VARCHAR2(60),
  AGENT_BANKNODE_NAME        VARCHAR2(200),
  AGENT_BANKNODE_NO          VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  ORG_NAME                   VARCHAR2(200),
  OUTLAY_CODE                VARCHAR2(60),
  OUTLAY_NAME                VARCHAR2(200),
  FUND_CODE                  VARCHAR2(60),
  FUND_NAME                  VARCHAR2(200),
  ORIGIN_CODE                VARCHAR2(60),
  ORIGIN_NAME                VARCHAR2(200),
  PAYOUT_CODE                VARCHAR2(60),
  PAYOUT_NAME                VARCHAR2(200),
  MANAGE_CODE                VARCHAR2(60),
  MANAGE_NAME                VARCHAR2(200),
  ND                         NUMBER(4),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  PROJECT_TYPE_NAME          VARCHAR2(200),
  MONEY                      NUMBER(18,2),
  CO_ACC_CODE                VARCHAR2(60),
  CO_ACC_NAME                VARCHAR2(200),
  CO_ACC_NO                  VARCHAR2(60),
  CONSTRAINT PK_CP_PLAN_AGENT_DBILL PRIMARY KEY (PLAN_AGENT_DBILL_ID)
);
CREATE TABLE CP_PLAN_AGENT_LIST (
  PLAN_AGENT_LIST_ID         VARCHAR2(60),
  PLAN_AGENT_BILL_ID         VARCHAR2(60),
  SEQU                       NUMBER(10),
  MONEY                      NUMBER(18,2),
  MONEY1                     NUMBER(18,2),
  MONEY2                     NUMBER(18,2),
  ND                         NUMBER(4),
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  FUND_NAME                  VARCHAR2(200),
  PAYTYPE_NAME               VARCHAR2(200),
  ORIGIN_NAME                VARCHAR2(200),
  PAYOUT_NAME                VARCHAR2(200),
  MANAGE_NAME                VARCHAR2(200),
  BAL_MODE_NAME              VARCHAR2(200),
  SENDDOC_TYPE_NAME          VARCHAR2(200),
  SENDDOC_NAME               VARCHAR2(200),
  INCEPTDOC_NAME             VARCHAR2(200),
  OUTLAY_NAME                VARCHAR2(200),
  B_ACC_NAME                 VARCHAR2(200),
  D_ATTR1_NAME               VARCHAR2(200),
  D_ATTR2_NAME               VARCHAR2(200),
  D_ATTR3_NAME               VARCHAR2(200),
  D_ATTR4_NAME               VARCHAR2(200),
  D_ATTR5_NAME               VARCHAR2(200),
  CO_NAME                    VARCHAR2(200),
  ORG_NAME                   VARCHAR2(200),
  PROJECT_NAME               VARCHAR2(200),
  PROJECT_TYPE_NAME          VARCHAR2(200),
  CONSTRAINT PK_CP_PLAN_AGENT_LIST PRIMARY KEY (PLAN_AGENT_LIST_ID)
);
CREATE TABLE CP_PLAN_AGENT_RELATION (
  PLAN_AGENT_RELATION_ID     VARCHAR2(60),
  PLAN_AGENT_BILL_ID         VARCHAR2(60),
  DP_DETAIL_ID               VARCHAR2(60),
  PROC_DATE                  DATE,
  "MONTH"                    VARCHAR2(10),
  CO_CODE                    VARCHAR2(60),
  CO_NAME                    VARCHAR2(200),
  B_ACC_CODE                 VARCHAR2(60),
  B_ACC_NAME                 VARCHAR2(200),
  OUTLAY_CODE                VARCHAR2(60),
  OUTLAY_NAME                VARCHAR2(200),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_NAME               VARCHAR2(200),
  CUR_MONEY                  NUMBER(18,2),
  CONSTRAINT PK_CP_PLAN_AGENT_RELATION PRIMARY KEY (PLAN_AGENT_RELATION_ID)
);
CREATE TABLE CP_PLAN_CO_BILL (
  PLAN_CO_BILL_ID            VARCHAR2(60),
  BILL_NO                    VARCHAR2(60),
  BILL_TYPE                  VARCHAR2(60),
  ND                         NUMBER(4),
  INPUTOR_ID                 VARCHAR2(60),
  PLAN_MONTH                 VARCHAR2(10),
  FUND_CODE                  VARCHAR2(60),
  FUND_NAME                  VARCHAR2(200),
  PROC_DATE                  DATE,
  CDATE                      DATE,
  AGENT_BANK_CODE            VARCHAR2(60),
  AGENT_BANK_NAME            VARCHAR2(200),
  CO_CODE                    VARCHAR2(60),
  CO_NAME                    VARCHAR2(200),
  CO_ACC_CODE                VARCHAR2(60),
  CO_ACC_NAME                VARCHAR2(200),
  CO_ACC_NO                  VARCHAR2(60),
  SUM_MONEY                  NUMBER(18,2),
  A_STATUS_CODE              VARCHAR2(10),
  PAYTYPE_CODE               VARCHAR2(60),
  REMARK                     VARCHAR2(500),
  IS_OUTER_BAL               VARCHAR2(10),
  OPERATION_TYPE_CODE        VARCHAR2(60),
  STAMP                      NUMBER(10) DEFAULT 0,
  PROCESS_INST_ID            NUMBER(18),
  GL_VOU_NO                  VARCHAR2(60),
  GL_VOU_INPUTOR_ID          VARCHAR2(60),
  GL_VOU_DATE                DATE,
  CO_VOU_NO                  VARCHAR2(60),
  CO_VOU_INPUTOR_ID          VARCHAR2(60),
  CO_VOU_DATE                DATE,
  CP_VOU_NO                  VARCHAR2(60),
  CP_VOU_INPUTOR_ID          VARCHAR2(60),
  CP_VOU_DATE                DATE,
  CONSTRAINT PK_CP_PLAN_CO_BILL PRIMARY KEY (PLAN_CO_BILL_ID)
);
CREATE TABLE CP_PLAN_CO_LIST (
  PLAN_CO_LIST_ID            VARCHAR2(60),
  PLAN_CO_BILL_ID            VARCHAR2(60),
  SEQU                       NUMBER(10),
  MONEY                      NUMBER(18,2),
  MONEY1                     NUMBER(18,2),
  MONEY2                     NUMBER(18,2),
  MONEY3                     NUMBER(18,2),
  ND                         NUMBER(4),
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  FUND_NAME                  VARCHAR2(200),
  PAYTYPE_NAME               VARCHAR2(200),
  ORIGIN_NAME                VARCHAR2(200),
  PAYOUT_NAME                VARCHAR2(200),
  MANAGE_NAME                VARCHAR2(200),
  BAL_MODE_NAME              VARCHAR2(200),
  SENDDOC_TYPE_NAME          VARCHAR2(200),
  SENDDOC_NAME               VARCHAR2(200),
  INCEPTDOC_NAME             VARCHAR2(200),
  OUTLAY_NAME                VARCHAR2(200),
  B_ACC_NAME                 VARCHAR2(200),
  D_ATTR1_NAME               VARCHAR2(200),
  D_ATTR2_NAME               VARCHAR2(200),
  D_ATTR3_NAME               VARCHAR2(200),
  D_ATTR4_NAME               VARCHAR2(200),
  D_ATTR5_NAME               VARCHAR2(200),
  CO_NAME                    VARCHAR2(200),
  ORG_NAME                   VARCHAR2(200),
  PROJECT_NAME               VARCHAR2(200),
  PROJECT_TYPE_NAME          VARCHAR2(200),
  CONSTRAINT PK_CP_PLAN_CO_LIST PRIMARY KEY (PLAN_CO_LIST_ID)
);
CREATE TABLE CP_PLAN_CO_RELATION (
  PLAN_CO_RELATION_ID        VARCHAR2(60),
  PLAN_CO_BILL_ID            VARCHAR2(60),
  DP_DETAIL_ID               VARCHAR2(60),
  CONSTRAINT PK_CP_PLAN_CO_RELATION PRIMARY KEY (PLAN_CO_RELATION_ID)
);
CREATE TABLE MOM_BILL (
  BILL_NO                    VARCHAR2(60),
  BILL_TYPE                  VARCHAR2(60),
  ACCOUNT_ID                 VARCHAR2(60),
  JS_AMT                     NUMBER(18,2),
  ATTACHE_NUM                NUMBER(10),
  BF_ACCOUNT                 VARCHAR2(60),
  BF_BANK                    VARCHAR2(60),
  BF_NAME                    VARCHAR2(200),
  CHECK_NO                   VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  DF_ACCOUNT                 VARCHAR2(60),
  DF_BANK                    VARCHAR2(60),
  DF_NAME                    VARCHAR2(200),
  FISCAL                     NUMBER(4),
  INPUTOR                    VARCHAR2(60),
  INPUT_DATE                 DATE,
  JSFS_CODE                  VARCHAR2(60),
  PERIOD                     VARCHAR2(10),
  PROCESS_INST_ID            NUMBER(18),
  SOURCE_NO                  VARCHAR2(60),
  SOURCE_SYS                 VARCHAR2(60),
  TRANS_TYPE                 VARCHAR2(60),
  BZ_JS                      NUMBER(10),
  TRANS_DATE                 DATE,
  A_STATUS_CODE              VARCHAR2(10),
  CONSTRAINT PK_MOM_BILL PRIMARY KEY (BILL_NO)
);

-- AM_*: allocation (AM) applications and vouchers
CREATE TABLE AM_APPLY (
  AM_APPLY_ID                VARCHAR2(60),
  AM_VOUCHER_ID              VARCHAR2(60),
  AM_VOUCHER_ID_BAK          VARCHAR2(60),
  VOU_NO                     VARCHAR2(60),
  VOU_NO_BAK                 VARCHAR2(60),
  AM_ADJUST_CODE             VARCHAR2(60),
  IS_SUM_AM_APPLY            VARCHAR2(10),
  SUM_AM_APPLY_ID            VARCHAR2(60),
  PRE_MONTH                  VARCHAR2(10),
  IS_CREATE_VOU              VARCHAR2(10),
  B_ACC_ID                   VARCHAR2(60),
  DP_CD_USE_MONEY            NUMBER(18,2),
  A_STATUS_CODE              VARCHAR2(10),
  BI_BALANCE_ID              VARCHAR2(60),
  DP_BALANCE_ID              VARCHAR2(60),
  BI_TARGET_CODE             VARCHAR2(60),
  CDATE                      DATE,
  PROC_DATE                  DATE,
  CREATE_TYPE                VARCHAR2(10),
  CONTROL_TYPE               VARCHAR2(10),
  DEC_TYPE                   VARCHAR2(10),
  ORG_MONEY                  NUMBER(18,2),
  CUR_MONEY                  NUMBER(18,2),
  INPUTOR_ID                 VARCHAR2(60),
  INPUT_GROUP_ID             VARCHAR2(60),
  IS_VALID                   VARCHAR2(10),
  ND                         NUMBER(4),
  OPERATION_TYPE_CODE        VARCHAR2(60),
  REMARK                     VARCHAR2(500),
  PROCESS_INST_ID            NUMBER(18),
  RECE_CODE                  VARCHAR2(60),
  RECE_ACCCODE               VARCHAR2(60),
  RECE_ACCNAME               VARCHAR2(60),
  RECE_BANKACCCODE           VARCHAR2(60),
  RECE_BANKNO                VARCHAR2(60),
  RECE_BANKNODECODE          VARCHAR2(60),
  RECE_BANKNODENAME          VARCHAR2(60),
  AUDITOR_ID                 VARCHAR2(60),
  AUDITOR_NAME               VARCHAR2(200),
  A_DATE                     DATE,
  A_OPINION                  VARCHAR2(500),
  CANCELER_ID                VARCHAR2(60),
  CANCEL_DATE                DATE,
  CANCEL_OPINION             VARCHAR2(500),
  INPUTOR_NAME               VARCHAR2(200),
  GL_VOU_NO                  VARCHAR2(60),
  GL_VOU_INPUTOR_ID          VARCHAR2(60),
  GL_VOU_DATE                DATE,
  CO_VOU_NO                  VARCHAR2(60),
  CO_VOU_INPUTOR_ID          VARCHAR2(60),
  CO_VOU_DATE                DATE,
  CP_VOU_NO                  VARCHAR2(60),
  CP_VOU_INPUTOR_ID          VARCHAR2(60),
  CP_VOU_DATE                DATE,
  GL_VOU_NO_BEF              VARCHAR2(60),
  GL_VOU_INPUTOR_ID_BEF      VARCHAR2(60),
  GL_VOU_DATE_BEF            DATE,
  CO_VOU_NO_BEF              VARCHAR2(60),
  CO_VOU_INPUTOR_ID_BEF      VARCHAR2(60),
  CO_VOU_DATE_BEF            DATE,
  AN_STATUS                  VARCHAR2(10),
  WF_CONTENT_BRIEF           VARCHAR2(500),
  FILENAME                   VARCHAR2(200),
  FILENAME_BLOBID            VARCHAR2(60),
  STAMP                      NUMBER(10) DEFAULT 0,
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  CONSTRAINT PK_AM_APPLY PRIMARY KEY (AM_APPLY_ID)
);
CREATE TABLE AM_VOUCHER (
  AM_VOUCHER_ID              VARCHAR2(60),
  ADJUST_VOUCHER_ID          VARCHAR2(60),
  VOU_NO                     VARCHAR2(60),
  PRE_MONTH                  VARCHAR2(10),
  AM_ADJUST_CODE             VARCHAR2(60),
  IS_SUM_AM_VOUCHER          VARCHAR2(10),
  SUM_AM_VOUCHER_ID          VARCHAR2(60),
  DEAL_STATE                 VARCHAR2(10),
  PRINT_TIMES                NUMBER(10) DEFAULT 0,
  B_ACC_ID                   VARCHAR2(60),
  DP_CD_USE_MONEY            NUMBER(18,2),
  EXPR9_NUM                  NUMBER(10) DEFAULT 0,
  A_STATUS_CODE              VARCHAR2(10),
  BI_BALANCE_ID              VARCHAR2(60),
  DP_BALANCE_ID              VARCHAR2(60),
  BI_TARGET_CODE             VARCHAR2(60),
  CDATE                      DATE,
  PROC_DATE                  DATE,
  CREATE_TYPE                VARCHAR2(10),
  CONTROL_TYPE               VARCHAR2(10),
  DEC_TYPE                   VARCHAR2(10),
  ORG_MONEY                  NUMBER(18,2),
  CUR_MONEY                  NUMBER(18,2),
  INPUTOR_ID                 VARCHAR2(60),
  INPUT_GROUP_ID             VARCHAR2(60),
  IS_VALID                   VARCHAR2(10),
  ND                         NUMBER(4),
  OPERATION_TYPE_CODE        VARCHAR2(60),
  REMARK                     VARCHAR2(500),
  PROCESS_INST_ID            NUMBER(18),
  PAY_CODE                   VARCHAR2(60),
  PAY_ACCCODE                VARCHAR2(60),
  PAY_ACCNAME                VARCHAR2(60),
  PAY_BANKACCCODE            VARCHAR2(60),
  PAY_BANKNO                 VARCHAR2(60),
  PAY_BANKNODECODE           VARCHAR2(60),
  PAY_BANKNODENAME           VARCHAR2(60),
  RECE_CODE                  VARCHAR2(60),
  RECE_ACCCODE               VARCHAR2(60),
  RECE_ACCNAME               VARCHAR2(60),
  RECE_BANKACCCODE           VARCHAR2(60),
  RECE_BANKNO                VARCHAR2(60),
  RECE_BANKNODECODE          VARCHAR2(60),
  RECE_BANKNODENAME          VARCHAR2(60),
  AUDITOR_ID                 VARCHAR2(60),
  AUDITOR_NAME               VARCHAR2(200),
  A_DATE                     DATE,
  A_OPINION                  VARCHAR2(500),
  CANCELER_ID                VARCHAR2(60),
  CANCEL_DATE                DATE,
  CANCEL_OPINION             VARCHAR2(500),
  INPUTOR_NAME               VARCHAR2(200),
  GL_VOU_NO                  VARCHAR2(60),
  GL_VOU_INPUTOR_ID          VARCHAR2(60),
  GL_VOU_DATE                DATE,
  CO_VOU_NO                  VARCHAR2(60),
  CO_VOU_INPUTOR_ID          VARCHAR2(60),
  CO_VOU_DATE                DATE,
  CP_VOU_NO                  VARCHAR2(60),
  CP_VOU_INPUTOR_ID          VARCHAR2(60),
  CP_VOU_DATE                DATE,
  GL_VOU_NO_BEF              VARCHAR2(60),
  GL_VOU_INPUTOR_ID_BEF      VARCHAR2(60),
  GL_VOU_DATE_BEF            DATE,
  CO_VOU_NO_BEF              VARCHAR2(60),
  CO_VOU_INPUTOR_ID_BEF      VARCHAR2(60),
  CO_VOU_DATE_BEF            DATE,
  AN_STATUS                  VARCHAR2(10),
  WF_CONTENT_BRIEF           VARCHAR2(500),
  FILENAME                   VARCHAR2(200),
  FILENAME_BLOBID            VARCHAR2(60),
  STAMP                      NUMBER(10) DEFAULT 0,
  FUND_CODE                  VARCHAR2(60),
  PAYTYPE_CODE               VARCHAR2(60),
  ORIGIN_CODE                VARCHAR2(60),
  PAYOUT_CODE                VARCHAR2(60),
  MANAGE_CODE                VARCHAR2(60),
  BAL_MODE_CODE              VARCHAR2(60),
  SENDDOC_TYPE_CODE          VARCHAR2(60),
  SENDDOC_CODE               VARCHAR2(60),
  INCEPTDOC_CODE             VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  D_ATTR1                    VARCHAR2(60),
  D_ATTR2                    VARCHAR2(60),
  D_ATTR3                    VARCHAR2(60),
  D_ATTR4                    VARCHAR2(60),
  D_ATTR5                    VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ORG_CODE                   VARCHAR2(60),
  PROJECT_CODE               VARCHAR2(60),
  PROJECT_TYPE_CODE          VARCHAR2(60),
  CONSTRAINT PK_AM_VOUCHER PRIMARY KEY (AM_VOUCHER_ID)
);

-- GL_*: ledger: chart of accounts (MA_GL_COA, read through V_MA_GL_COA_ACC) and vouchers (head, items, item assistants)
-- MA_GL_COA: the ledger's chart of accounts per company and account set (source of V_MA_GL_COA_ACC)
CREATE TABLE MA_GL_COA (
  ND                         NUMBER(4),
  CO_CODE                    VARCHAR2(60),
  ACCOUNT_ID                 VARCHAR2(60),
  ACC_CODE                   VARCHAR2(60),
  ACC_NAME                   VARCHAR2(200),
  CONSTRAINT PK_MA_GL_COA PRIMARY KEY (ND, CO_CODE, ACCOUNT_ID, ACC_CODE)
);
-- GL_VOU_HEAD: VOU_DATE is 'yyyy-mm-dd' text (ExpR9VoucherInfo reads it with java.sql.Date.valueOf)
CREATE TABLE GL_VOU_HEAD (
  VOU_NO                     VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ACCOUNT_ID                 VARCHAR2(60),
  FISCAL                     NUMBER(4),
  FISC_PERD                  NUMBER(10),
  VOU_DATE                   VARCHAR2(10),
  CREATE_DATE                DATE,
  VOU_TYPE_ID                VARCHAR2(60),
  VOU_STATUS                 VARCHAR2(10),
  SOURCE                     VARCHAR2(60),
  SOURCE_ZH                  VARCHAR2(60),
  COMPO_SOURCE               VARCHAR2(60),
  INPUTOR                    VARCHAR2(60),
  VOU_DESC                   VARCHAR2(500),
  AMT_DR                     NUMBER(18,2),
  AMT_CR                     NUMBER(18,2),
  EXPR9_NUM                  NUMBER(10) DEFAULT 0,
  CONSTRAINT PK_GL_VOU_HEAD PRIMARY KEY (CO_CODE, ACCOUNT_ID, FISCAL, VOU_NO)
);
CREATE TABLE GL_VOU_DETAIL (
  VOU_NO                     VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ACCOUNT_ID                 VARCHAR2(60),
  FISCAL                     NUMBER(4),
  VOU_SEQ                    NUMBER(10),
  DR_CR                      VARCHAR2(2),
  ACC_CODE                   VARCHAR2(60),
  VOU_DESC                   VARCHAR2(500),
  STAD_AMT                   NUMBER(18,2),
  CONSTRAINT PK_GL_VOU_DETAIL PRIMARY KEY (CO_CODE, ACCOUNT_ID, FISCAL, VOU_NO, VOU_SEQ)
);
-- GL_VOU_DETAIL_ASS: item assistants (IAssistant: direction, amount, in-out company, currency, bodno, item, outlay, budget code) and ACC_ITEM1-8
CREATE TABLE GL_VOU_DETAIL_ASS (
  VOU_NO                     VARCHAR2(60),
  CO_CODE                    VARCHAR2(60),
  ACCOUNT_ID                 VARCHAR2(60),
  FISCAL                     NUMBER(4),
  VOU_SEQ                    NUMBER(10),
  ASS_SEQ                    NUMBER(10),
  DR_CR                      VARCHAR2(2),
  STAD_AMT                   NUMBER(18,2),
  IN_OUT_CO_CODE             VARCHAR2(60),
  CURRENCY_CODE              VARCHAR2(60),
  BODNO                      VARCHAR2(500),
  ITEM_CODE                  VARCHAR2(60),
  OUTLAY_CODE                VARCHAR2(60),
  BUDGET_CODE                VARCHAR2(60),
  ACC_ITEM1                  VARCHAR2(60),
  ACC_ITEM2                  VARCHAR2(60),
  ACC_ITEM3                  VARCHAR2(60),
  ACC_ITEM4                  VARCHAR2(60),
  ACC_ITEM5                  VARCHAR2(60),
  ACC_ITEM6                  VARCHAR2(60),
  ACC_ITEM7                  VARCHAR2(60),
  ACC_ITEM8                  VARCHAR2(60),
  B_ACC_CODE                 VARCHAR2(60),
  CONSTRAINT PK_GL_VOU_DETAIL_ASS PRIMARY KEY (CO_CODE, ACCOUNT_ID, FISCAL, VOU_NO, VOU_SEQ, ASS_SEQ)
);

-- SHBA_*: bank file exchange records
CREATE TABLE SHBA_EXP_RECORD (
  EXP_RECORD_ID              VARCHAR2(60),
  BILL_TYPE                  VARCHAR2(60),
  EXP_DATE                   DATE,
  EXP_OPERATOR               VARCHAR2(60),
  ND                         NUMBER(4),
  EXPFILE                    VARCHAR2(200),
  EXPFILE_BLOBID             VARCHAR2(60),
  CONSTRAINT PK_SHBA_EXP_RECORD PRIMARY KEY (EXP_RECORD_ID)
);
CREATE TABLE SHBA_IMP_RECORD (
  IMP_RECORD_ID              VARCHAR2(60),
  IMP_TYPE                   VARCHAR2(60),
  IMP_DATE                   DATE,
  IMP_OPERATOR               VARCHAR2(60),
  ND                         NUMBER(4),
  IMPFILE                    VARCHAR2(200),
  IMPFILE_BLOBID             VARCHAR2(60),
  IS_PROCESS                 VARCHAR2(10),
  CONSTRAINT PK_SHBA_IMP_RECORD PRIMARY KEY (IMP_RECORD_ID)
);

-- sequences
CREATE SEQUENCE SEQ_WF_INSTANCE START WITH 1000;
-- BA_EXPORTSEQ: bank export file serial (ExportBaData: lpad(BA_EXPORTSEQ.NEXTVAL,7,0))
CREATE SEQUENCE BA_EXPORTSEQ START WITH 1;
-- SEQ_CP_VOU_NO_EXPORT: voucher numbers of the agent-pay export (ExportAIFormatData)
CREATE SEQUENCE SEQ_CP_VOU_NO_EXPORT START WITH 1;

-- platform views
-- V_AS_NO: numbering rows with their component's master table and number field (AutoNumUpgradeBean)
CREATE VIEW V_AS_NO AS
SELECT N.COMPO_ID, N.FIX_SEGS, N.CUR_INDEX, N.FIX_SEGS NEW_SEGS, C.MASTER_TAB_ID, C.NO_FIELD
  FROM AS_NO N JOIN AS_COMPO C ON C.COMPO_ID = N.COMPO_ID;

-- V_WF_CURRENT_TASK: workflow instances still open, with the user who holds their current task
CREATE VIEW V_WF_CURRENT_TASK AS
SELECT I.INSTANCE_ID, I.TEMPLATE_ID, I.COMPO_ID, I.NAME, I.EXECUTOR, I.STATUS, I.START_TIME
  FROM WF_INSTANCE I
 WHERE I.END_TIME IS NULL AND I.STATUS >= 0;

-- USER_TAB_COLUMNS: Oracle's dictionary view of this schema's columns (CpIncomeImpAction)
CREATE VIEW USER_TAB_COLUMNS AS
SELECT C.TABLE_NAME, C.COLUMN_NAME, C.DATA_TYPE, C.CHARACTER_MAXIMUM_LENGTH DATA_LENGTH,
       C.NUMERIC_PRECISION DATA_PRECISION, C.NUMERIC_SCALE DATA_SCALE,
       CASE WHEN C.IS_NULLABLE = 'YES' THEN 'Y' ELSE 'N' END NULLABLE, C.ORDINAL_POSITION COLUMN_ID
  FROM INFORMATION_SCHEMA.COLUMNS C
 WHERE C.TABLE_SCHEMA = 'PUBLIC';

-- basic-data views
CREATE VIEW V_CP_ORG AS
SELECT O.ND, O.ORG_CODE, O.ORG_NAME FROM AS_ORG O;

CREATE VIEW V_CP_PROJECT AS
SELECT P.PD_YEAR, P.PD_PROJECT_CODE, P.PD_PROJECT_NAME FROM PD_PROJECT P;

-- V_MA_GL_COA_ACC: ledger chart of accounts per company and account set
CREATE VIEW V_MA_GL_COA_ACC AS
SELECT G.ND, G.ACC_CODE, G.ACC_NAME, G.CO_CODE CO_CODE1, G.ACCOUNT_ID ACCOUNT_ID1 FROM MA_GL_COA G;

-- V_CP_PAY_IF: company bank accounts (ACCO_TYPE '04' = zero-balance pay account)
CREATE VIEW V_CP_PAY_IF AS
SELECT A.ND, A.CO_CODE, C.CO_NAME, A.ACCO_TYPE, A.BANK_CODE, B.BANK_NAME, B.BANK_NO,
       A.BANKNODE_CODE, A.BANK_ACC_CODE, A.BANK_ACC_NAME, A.BANK_ACC_NO
  FROM MA_BANK_ACC A
  LEFT JOIN MA_COMPANY C ON C.ND = A.ND AND C.CO_CODE = A.CO_CODE
  LEFT JOIN MA_BANK B ON B.ND = A.ND AND B.BANK_CODE = A.BANK_CODE;

-- V_CP_ACC_IF: the banks that hold company accounts
CREATE VIEW V_CP_ACC_IF AS
SELECT A.ND, A.CO_CODE, A.ACCO_TYPE, A.BANK_CODE, B.BANK_NO, A.BANK_ACC_CODE, A.BANK_ACC_NAME, A.BANK_ACC_NO
  FROM MA_BANK_ACC A
  LEFT JOIN MA_BANK B ON B.ND = A.ND AND B.BANK_CODE = A.BANK_CODE;

-- V_EXP_DW_SH: company accounts with bank and bank-node numbers, for the bank's unit file
CREATE VIEW V_EXP_DW_SH AS
SELECT A.CO_CODE, C.CO_NAME, A.ACCO_TYPE, A.ND, B.BANK_NO, N.BANKNODE_NO, N.BANKNODE_NAME, C.GB_CODE,
       A.BANK_ACC_CODE, A.BANK_ACC_NAME, A.BANK_ACC_NO
  FROM MA_BANK_ACC A
  LEFT JOIN MA_COMPANY C ON C.ND = A.ND AND C.CO_CODE = A.CO_CODE
  LEFT JOIN MA_BANK B ON B.ND = A.ND AND B.BANK_CODE = A.BANK_CODE
  LEFT JOIN MA_BANKNODE N ON N.ND = A.ND AND N.BANKNODE_CODE = A.BANKNODE_CODE;

-- V_MA_BANK_ACC_EXPORT: company accounts with the bank and the parent company
CREATE VIEW V_MA_BANK_ACC_EXPORT AS
SELECT A.ND, A.CO_CODE, C.CO_NAME, B.BANK_NAME, A.BANK_ACC_CODE, A.BANK_ACC_NAME, A.BANK_ACC_NO, A.ACCO_TYPE,
       C.F_CO_CODE PARENT_CO_CODE, P.CO_NAME PARENT_CO_NAME
  FROM MA_BANK_ACC A
  LEFT JOIN MA_COMPANY C ON C.ND = A.ND AND C.CO_CODE = A.CO_CODE
  LEFT JOIN MA_COMPANY P ON P.ND = C.ND AND P.CO_CODE = C.F_CO_CODE
  LEFT JOIN MA_BANK B ON B.ND = A.ND AND B.BANK_CODE = A.BANK_CODE;

-- balance views
-- BI balance left = BI_MONEY less what was assigned, allocated, planned, paid, frozen or carried down
CREATE VIEW V_AM_SELECT_BI_BALANCE AS
SELECT B.*, NVL(B.BI_MONEY,0)-NVL(B.BI_ASSIGN_MONEY,0)-NVL(B.AM_MONEY,0)-NVL(B.DP_MONEY,0)-NVL(B.CP_MONEY,0)-NVL(B.LP_MONEY,0)-NVL(B.FREEZE_MONEY,0)-NVL(B.CD_MONEY,0) BALANCE,
       NVL(B.BI_MONEY,0)-NVL(B.BI_ASSIGN_MONEY,0)-NVL(B.AM_MONEY,0)-NVL(B.DP_MONEY,0)-NVL(B.CP_MONEY,0)-NVL(B.LP_MONEY,0)-NVL(B.FREEZE_MONEY,0)-NVL(B.CD_MONEY,0) BALANCEZH,
       NVL(B.AM_MONEY,0)+NVL(B.CP_MONEY,0) PAY_SUM
  FROM BI_BALANCE B;

-- V_BI_DBI_BALANCE: BI balances (every element column) with what is left on each
CREATE VIEW V_BI_DBI_BALANCE AS
SELECT B.*, NVL(B.BI_MONEY,0)-NVL(B.BI_ASSIGN_MONEY,0)-NVL(B.AM_MONEY,0)-NVL(B.DP_MONEY,0)-NVL(B.CP_MONEY,0)-NVL(B.LP_MONEY,0)-NVL(B.FREEZE_MONEY,0)-NVL(B.CD_MONEY,0) BALANCE
  FROM BI_BALANCE B;

-- DP balance per month: plan of months 1..MONTHID plus carried-down plan, less what was used
CREATE VIEW V_DP_SELECT_DP_BALANCE AS
SELECT D.DP_BALANCE_ID, D.ND, '1' MONTHID, D.BI_BALANCE_ID, D.CO_CODE, D.FUND_CODE, NVL(D.DP_MONEY1,0) DP_MONEY,
       NVL(D.DP_MONEY1,0)
       + NVL(D.DP_CD_MONEY,0)-NVL(D.AM_MONEY,0)-NVL(D.CP_MONEY,0)-NVL(D.FREEZE_MONEY,0)-NVL(D.CD_MONEY,0) BALANCE
  FROM DP_BALANCE D
UNION ALL
SELECT D.DP_BALANCE_ID, D.ND, '2' MONTHID, D.BI_BALANCE_ID, D.CO_CODE, D.FUND_CODE, NVL(D.DP_MONEY2,0) DP_MONEY,
       NVL(D.DP_MONEY1,0)+NVL(D.DP_MONEY2,0)
       + NVL(D.DP_CD_MONEY,0)-NVL(D.AM_MONEY,0)-NVL(D.CP_MONEY,0)-NVL(D.FREEZE_MONEY,0)-NVL(D.CD_MONEY,0) BALANCE
  FROM DP_BALANCE D
UNION ALL
SELECT D.DP_BALANCE_ID, D.ND, '3' MONTHID, D.BI_BALANCE_ID, D.CO_CODE, D.FUND_CODE, NVL(D.DP_MONEY3,0) DP_MONEY,
       NVL(D.DP_MONEY1,0)+NVL(D.DP_MONEY2,0)+NVL(D.DP_MONEY3,0)
       + NVL(D.DP_CD_MONEY,0)-NVL(D.AM_MONEY,0)-NVL(D.CP_MONEY,0)-NVL(D.FREEZE_MONEY,0)-NVL(D.CD_MONEY,0) BALANCE
  FROM DP_BALANCE D
UNION ALL
SELECT D.DP_BALANCE_ID, D.ND, '4' MONTHID, D.BI_BALANCE_ID, D.CO_CODE, D.FUND_CODE, NVL(D.DP_MONEY4,0) DP_MONEY,
       NVL(D.DP_MONEY1,0)+NVL(D.DP_MONEY2,0)+NVL(D.DP_MONEY3,0)+NVL(D.DP_MONEY4,0)
       + NVL(D.DP_CD_MONEY,0)-NVL(D.AM_MONEY,0)-NVL(D.CP_MONEY,0)-NVL(D.FREEZE_MONEY,0)-NVL(D.CD_MONEY,0) BALANCE
  FROM DP_BALANCE D
UNION ALL
SELECT D.DP_BALANCE_ID, D.ND, '5' MONTHID, D.BI_BALANCE_ID, D.CO_CODE, D.FUND_CODE, NVL(D.DP_MONEY5,0) DP_MONEY,
       NVL(D.DP_MONEY1,0)+NVL(D.DP_MONEY2,0)+NVL(D.DP_MONEY3,0)+NVL(D.DP_MONEY4,0)+NVL(D.DP_MONEY5,0)
       + NVL(D.DP_CD_MONEY,0)-NVL(D.AM_MONEY,0)-NVL(D.CP_MONEY,0)-NVL(D.FREEZE_MONEY,0)-NVL(D.CD_MONEY,0) BALANCE
  FROM DP_BALANCE D
UNION ALL
SELECT D.DP_BALANCE_ID, D.ND, '6' MONTHID, D.BI_BALANCE_ID, D.CO_CODE, D.FUND_CODE, NVL(D.DP_MONEY6,0) DP_MONEY,
       NVL(D.DP_MONEY1,0)+NVL(D.DP_MONEY2,0)+NVL(D.DP_MONEY3,0)+NVL(D.DP_MONEY4,0)+NVL(D.DP_MONEY5,0)+NVL(D.DP_MONEY6,0)
       + NVL(D.DP_CD_MONEY,0)-NVL(D.AM_MONEY,0)-NVL(D.CP_MONEY,0)-NVL(D.FREEZE_MONEY,0)-NVL(D.CD_MONEY,0) BALANCE
  FROM DP_BALANCE D
UNION ALL
SELECT D.DP_BALANCE_ID, D.ND, '7' MONTHID, D.BI_BALANCE_ID, D.CO_CODE, D.FUND_CODE, NVL(D.DP_MONEY7,0) DP_MONEY,
       NVL(D.DP_MONEY1,0)+NVL(D.DP_MONEY2,0)+NVL(D.DP_MONEY3,0)+NVL(D.DP_MONEY4,0)+NVL(D.DP_MONEY5,0)+NVL(D.DP_MONEY6,0)+NVL(D.DP_MONEY7,0)
       + NVL(D.DP_CD_MONEY,0)-NVL(D.AM_MONEY,0)-NVL(D.CP_MONEY,0)-NVL(D.FREEZE_MONEY,0)-NVL(D.CD_MONEY,0) BALANCE
  FROM DP_BALANCE D
UNION ALL
SELECT D.DP_BALANCE_ID, D.ND, '8' MONTHID, D.BI_BALANCE_ID, D.CO_CODE, D.FUND_CODE, NVL(D.DP_MONEY8,0) DP_MONEY,
       NVL(D.DP_MONEY1,0)+NVL(D.DP_MONEY2,0)+NVL(D.DP_MONEY3,0)+NVL(D.DP_MONEY4,0)+NVL(D.DP_MONEY5,0)+NVL(D.DP_MONEY6,0)+NVL(D.DP_MONEY7,0)+NVL(D.DP_MONEY8,0)
       + NVL(D.DP_CD_MONEY,0)-NVL(D.AM_MONEY,0)-NVL(D.CP_MONEY,0)-NVL(D.FREEZE_MONEY,0)-NVL(D.CD_MONEY,0) BALANCE
  FROM DP_BALANCE D
UNION ALL
SELECT D.DP_BALANCE_ID, D.ND, '9' MONTHID, D.BI_BALANCE_ID, D.CO_CODE, D.FUND_CODE, NVL(D.DP_MONEY9,0) DP_MONEY,
       NVL(D.DP_MONEY1,0)+NVL(D.DP_MONEY2,0)+NVL(D.DP_MONEY3,0)+NVL(D.DP_MONEY4,0)+NVL(D.DP_MONEY5,0)+NVL(D.DP_MONEY6,0)+NVL(D.DP_MONEY7,0)+NVL(D.DP_MONEY8,0)+NVL(D.DP_MONEY9,0)
       + NVL(D.DP_CD_MONEY,0)-NVL(D.AM_MONEY,0)-NVL(D.CP_MONEY,0)-NVL(D.FREEZE_MONEY,0)-NVL(D.CD_MONEY,0) BALANCE
  FROM DP_BALANCE D
UNION ALL
SELECT D.DP_BALANCE_ID, D.ND, '10' MONTHID, D.BI_BALANCE_ID, D.CO_CODE, D.FUND_CODE, NVL(D.DP_MONEY10,0) DP_MONEY,
       NVL(D.DP_MONEY1,0)+NVL(D.DP_MONEY2,0)+NVL(D.DP_MONEY3,0)+NVL(D.DP_MONEY4,0)+NVL(D.DP_MONEY5,0)+NVL(D.DP_MONEY6,0)+NVL(D.DP_MONEY7,0)+NVL(D.DP_MONEY8,0)+NVL(D.DP_MONEY9,0)+NVL(D.DP_MONEY10,0)
       + NVL(D.DP_CD_MONEY,0)-NVL(D.AM_MONEY,0)-NVL(D.CP_MONEY,0)-NVL(D.FREEZE_MONEY,0)-NVL(D.CD_MONEY,0) BALANCE
  FROM DP_BALANCE D
UNION ALL
SELECT D.DP_BALANCE_ID, D.ND, '11' MONTHID, D.BI_BALANCE_ID, D.CO_CODE, D.FUND_CODE, NVL(D.DP_MONEY11,0) DP_MONEY,
       NVL(D.DP_MONEY1,0)+NVL(D.DP_MONEY2,0)+NVL(D.DP_MONEY3,0)+NVL(D.DP_MONEY4,0)+NVL(D.DP_MONEY5,0)+NVL(D.DP_MONEY6,0)+NVL(D.DP_MONEY7,0)+NVL(D.DP_MONEY8,0)+NVL(D.DP_MONEY9,0)+NVL(D.DP_MONEY10,0)+NVL(D.DP_MONEY11,0)
       + NVL(D.DP_CD_MONEY,0)-NVL(D.AM_MONEY,0)-NVL(D.CP_MONEY,0)-NVL(D.FREEZE_MONEY,0)-NVL(D.CD_MONEY,0) BALANCE
  FROM DP_BALANCE D
UNION ALL
SELECT D.DP_BALANCE_ID, D.ND, '12' MONTHID, D.BI_BALANCE_ID, D.CO_CODE, D.FUND_CODE, NVL(D.DP_MONEY12,0) DP_MONEY,
       NVL(D.DP_MONEY1,0)+NVL(D.DP_MONEY2,0)+NVL(D.DP_MONEY3,0)+NVL(D.DP_MONEY4,0)+NVL(D.DP_MONEY5,0)+NVL(D.DP_MONEY6,0)+NVL(D.DP_MONEY7,0)+NVL(D.DP_MONEY8,0)+NVL(D.DP_MONEY9,0)+NVL(D.DP_MONEY10,0)+NVL(D.DP_MONEY11,0)+NVL(D.DP_MONEY12,0)
       + NVL(D.DP_CD_MONEY,0)-NVL(D.AM_MONEY,0)-NVL(D.CP_MONEY,0)-NVL(D.FREEZE_MONEY,0)-NVL(D.CD_MONEY,0) BALANCE
  FROM DP_BALANCE D;

CREATE VIEW V_AM_SELECT_DP_BALANCE AS
SELECT * FROM V_DP_SELECT_DP_BALANCE;
-- bill views with element names (sh/ bank bills, GkGenerateBill)
CREATE VIEW V_DP_DETAIL_FOR_ALL AS
SELECT D.*,
       (SELECT N.FUND_NAME FROM MA_CP_FUND N WHERE N.ND = D.ND AND N.FUND_CODE = D.FUND_CODE) FUND_NAME,
       (SELECT N.PAYTYPE_NAME FROM MA_CP_PAYTYPE N WHERE N.ND = D.ND AND N.PAYTYPE_CODE = D.PAYTYPE_CODE) PAYTYPE_NAME,
       (SELECT N.ORIGIN_NAME FROM MA_CP_ORIGIN N WHERE N.ND = D.ND AND N.ORIGIN_CODE = D.ORIGIN_CODE) ORIGIN_NAME,
       (SELECT N.PAYOUT_NAME FROM MA_CP_PAYOUT N WHERE N.ND = D.ND AND N.PAYOUT_CODE = D.PAYOUT_CODE) PAYOUT_NAME,
       (SELECT N.MANAGE_NAME FROM MA_CP_MANAGE N WHERE N.ND = D.ND AND N.MANAGE_CODE = D.MANAGE_CODE) MANAGE_NAME,
       (SELECT N.BAL_MODE_NAME FROM MA_CP_BAL_MODE N WHERE N.ND = D.ND AND N.BAL_MODE_CODE = D.BAL_MODE_CODE) BAL_MODE_NAME,
       (SELECT N.SENDDOC_TYPE_NAME FROM MA_CP_SENDDOC_TYPE N WHERE N.ND = D.ND AND N.SENDDOC_TYPE_CODE = D.SENDDOC_TYPE_CODE) SENDDOC_TYPE_NAME,
       (SELECT N.SENDDOC_NAME FROM MA_CP_SENDDOC N WHERE N.ND = D.ND AND N.SENDDOC_CODE = D.SENDDOC_CODE) SENDDOC_NAME,
       (SELECT N.INCEPTDOC_NAME FROM MA_CP_INCEPTDOC N WHERE N.ND = D.ND AND N.INCEPTDOC_CODE = D.INCEPTDOC_CODE) INCEPTDOC_NAME,
       (SELECT N.OUTLAY_NAME FROM MA_OUTLAYTYPE N WHERE N.ND = D.ND AND N.OUTLAY_CODE = D.OUTLAY_CODE) OUTLAY_NAME,
       (SELECT N.B_ACC_NAME FROM MA_BACC N WHERE N.ND = D.ND AND N.B_ACC_CODE = D.B_ACC_CODE) B_ACC_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = D.ND AND N.EXTEND_CODE = D.D_ATTR1 AND N.EXTEND_TYPE = '01') D_ATTR1_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = D.ND AND N.EXTEND_CODE = D.D_ATTR2 AND N.EXTEND_TYPE = '02') D_ATTR2_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = D.ND AND N.EXTEND_CODE = D.D_ATTR3 AND N.EXTEND_TYPE = '03') D_ATTR3_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = D.ND AND N.EXTEND_CODE = D.D_ATTR4 AND N.EXTEND_TYPE = '04') D_ATTR4_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = D.ND AND N.EXTEND_CODE = D.D_ATTR5 AND N.EXTEND_TYPE = '05') D_ATTR5_NAME,
       (SELECT N.CO_NAME FROM MA_COMPANY N WHERE N.ND = D.ND AND N.CO_CODE = D.CO_CODE) CO_NAME,
       (SELECT N.ORG_NAME FROM AS_ORG N WHERE N.ND = D.ND AND N.ORG_CODE = D.ORG_CODE) ORG_NAME,
       (SELECT N.PD_PROJECT_NAME FROM PD_PROJECT N WHERE N.PD_YEAR = D.ND AND N.PD_PROJECT_CODE = D.PROJECT_CODE) PROJECT_NAME,
       (SELECT N.PROJECT_TYPE_NAME FROM MA_PROJECT_TYPE N WHERE N.ND = D.ND AND N.PROJECT_TYPE_CODE = D.PROJECT_TYPE_CODE) PROJECT_TYPE_NAME
  FROM DP_DETAIL D;

CREATE VIEW V_CP_DP_CD_DETAIL_FOR_ALL AS
SELECT D.*,
       (SELECT N.FUND_NAME FROM MA_CP_FUND N WHERE N.ND = D.ND AND N.FUND_CODE = D.FUND_CODE) FUND_NAME,
       (SELECT N.PAYTYPE_NAME FROM MA_CP_PAYTYPE N WHERE N.ND = D.ND AND N.PAYTYPE_CODE = D.PAYTYPE_CODE) PAYTYPE_NAME,
       (SELECT N.ORIGIN_NAME FROM MA_CP_ORIGIN N WHERE N.ND = D.ND AND N.ORIGIN_CODE = D.ORIGIN_CODE) ORIGIN_NAME,
       (SELECT N.PAYOUT_NAME FROM MA_CP_PAYOUT N WHERE N.ND = D.ND AND N.PAYOUT_CODE = D.PAYOUT_CODE) PAYOUT_NAME,
       (SELECT N.MANAGE_NAME FROM MA_CP_MANAGE N WHERE N.ND = D.ND AND N.MANAGE_CODE = D.MANAGE_CODE) MANAGE_NAME,
       (SELECT N.BAL_MODE_NAME FROM MA_CP_BAL_MODE N WHERE N.ND = D.ND AND N.BAL_MODE_CODE = D.BAL_MODE_CODE) BAL_MODE_NAME,
       (SELECT N.SENDDOC_TYPE_NAME FROM MA_CP_SENDDOC_TYPE N WHERE N.ND = D.ND AND N.SENDDOC_TYPE_CODE = D.SENDDOC_TYPE_CODE) SENDDOC_TYPE_NAME,
       (SELECT N.SENDDOC_NAME FROM MA_CP_SENDDOC N WHERE N.ND = D.ND AND N.SENDDOC_CODE = D.SENDDOC_CODE) SENDDOC_NAME,
       (SELECT N.INCEPTDOC_NAME FROM MA_CP_INCEPTDOC N WHERE N.ND = D.ND AND N.INCEPTDOC_CODE = D.INCEPTDOC_CODE) INCEPTDOC_NAME,
       (SELECT N.OUTLAY_NAME FROM MA_OUTLAYTYPE N WHERE N.ND = D.ND AND N.OUTLAY_CODE = D.OUTLAY_CODE) OUTLAY_NAME,
       (SELECT N.B_ACC_NAME FROM MA_BACC N WHERE N.ND = D.ND AND N.B_ACC_CODE = D.B_ACC_CODE) B_ACC_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = D.ND AND N.EXTEND_CODE = D.D_ATTR1 AND N.EXTEND_TYPE = '01') D_ATTR1_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = D.ND AND N.EXTEND_CODE = D.D_ATTR2 AND N.EXTEND_TYPE = '02') D_ATTR2_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = D.ND AND N.EXTEND_CODE = D.D_ATTR3 AND N.EXTEND_TYPE = '03') D_ATTR3_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = D.ND AND N.EXTEND_CODE = D.D_ATTR4 AND N.EXTEND_TYPE = '04') D_ATTR4_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = D.ND AND N.EXTEND_CODE = D.D_ATTR5 AND N.EXTEND_TYPE = '05') D_ATTR5_NAME,
       (SELECT N.CO_NAME FROM MA_COMPANY N WHERE N.ND = D.ND AND N.CO_CODE = D.CO_CODE) CO_NAME,
       (SELECT N.ORG_NAME FROM AS_ORG N WHERE N.ND = D.ND AND N.ORG_CODE = D.ORG_CODE) ORG_NAME,
       (SELECT N.PD_PROJECT_NAME FROM PD_PROJECT N WHERE N.PD_YEAR = D.ND AND N.PD_PROJECT_CODE = D.PROJECT_CODE) PROJECT_NAME,
       (SELECT N.PROJECT_TYPE_NAME FROM MA_PROJECT_TYPE N WHERE N.ND = D.ND AND N.PROJECT_TYPE_CODE = D.PROJECT_TYPE_CODE) PROJECT_TYPE_NAME
  FROM DP_CD_DETAIL D;

-- V_DP_DETAIL_FOR_BANK_NO: plan details with the bank node of the company's zero-balance account
CREATE VIEW V_DP_DETAIL_FOR_BANK_NO AS
SELECT D.*,
       (SELECT N.FUND_NAME FROM MA_CP_FUND N WHERE N.ND = D.ND AND N.FUND_CODE = D.FUND_CODE) FUND_NAME,
       (SELECT N.PAYTYPE_NAME FROM MA_CP_PAYTYPE N WHERE N.ND = D.ND AND N.PAYTYPE_CODE = D.PAYTYPE_CODE) PAYTYPE_NAME,
       (SELECT N.ORIGIN_NAME FROM MA_CP_ORIGIN N WHERE N.ND = D.ND AND N.ORIGIN_CODE = D.ORIGIN_CODE) ORIGIN_NAME,
       (SELECT N.PAYOUT_NAME FROM MA_CP_PAYOUT N WHERE N.ND = D.ND AND N.PAYOUT_CODE = D.PAYOUT_CODE) PAYOUT_NAME,
       (SELECT N.MANAGE_NAME FROM MA_CP_MANAGE N WHERE N.ND = D.ND AND N.MANAGE_CODE = D.MANAGE_CODE) MANAGE_NAME,
       (SELECT N.BAL_MODE_NAME FROM MA_CP_BAL_MODE N WHERE N.ND = D.ND AND N.BAL_MODE_CODE = D.BAL_MODE_CODE) BAL_MODE_NAME,
       (SELECT N.SENDDOC_TYPE_NAME FROM MA_CP_SENDDOC_TYPE N WHERE N.ND = D.ND AND N.SENDDOC_TYPE_CODE = D.SENDDOC_TYPE_CODE) SENDDOC_TYPE_NAME,
       (SELECT N.SENDDOC_NAME FROM MA_CP_SENDDOC N WHERE N.ND = D.ND AND N.SENDDOC_CODE = D.SENDDOC_CODE) SENDDOC_NAME,
       (SELECT N.INCEPTDOC_NAME FROM MA_CP_INCEPTDOC N WHERE N.ND = D.ND AND N.INCEPTDOC_CODE = D.INCEPTDOC_CODE) INCEPTDOC_NAME,
       (SELECT N.OUTLAY_NAME FROM MA_OUTLAYTYPE N WHERE N.ND = D.ND AND N.OUTLAY_CODE = D.OUTLAY_CODE) OUTLAY_NAME,
       (SELECT N.B_ACC_NAME FROM MA_BACC N WHERE N.ND = D.ND AND N.B_ACC_CODE = D.B_ACC_CODE) B_ACC_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = D.ND AND N.EXTEND_CODE = D.D_ATTR1 AND N.EXTEND_TYPE = '01') D_ATTR1_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = D.ND AND N.EXTEND_CODE = D.D_ATTR2 AND N.EXTEND_TYPE = '02') D_ATTR2_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = D.ND AND N.EXTEND_CODE = D.D_ATTR3 AND N.EXTEND_TYPE = '03') D_ATTR3_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = D.ND AND N.EXTEND_CODE = D.D_ATTR4 AND N.EXTEND_TYPE = '04') D_ATTR4_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = D.ND AND N.EXTEND_CODE = D.D_ATTR5 AND N.EXTEND_TYPE = '05') D_ATTR5_NAME,
       (SELECT N.CO_NAME FROM MA_COMPANY N WHERE N.ND = D.ND AND N.CO_CODE = D.CO_CODE) CO_NAME,
       (SELECT N.ORG_NAME FROM AS_ORG N WHERE N.ND = D.ND AND N.ORG_CODE = D.ORG_CODE) ORG_NAME,
       (SELECT N.PD_PROJECT_NAME FROM PD_PROJECT N WHERE N.PD_YEAR = D.ND AND N.PD_PROJECT_CODE = D.PROJECT_CODE) PROJECT_NAME,
       (SELECT N.PROJECT_TYPE_NAME FROM MA_PROJECT_TYPE N WHERE N.ND = D.ND AND N.PROJECT_TYPE_CODE = D.PROJECT_TYPE_CODE) PROJECT_TYPE_NAME,
       (SELECT MAX(A.BANKNODE_CODE) FROM MA_BANK_ACC A WHERE A.ND = D.ND AND A.CO_CODE = D.CO_CODE AND A.ACCO_TYPE = '04') AGENT_BANKNODE_CODE,
       (SELECT MAX(N.BANKNODE_NAME) FROM MA_BANK_ACC A, MA_BANKNODE N WHERE A.ND = D.ND AND A.CO_CODE = D.CO_CODE AND A.ACCO_TYPE = '04' AND N.ND = A.ND AND N.BANKNODE_CODE = A.BANKNODE_CODE) AGENT_BANKNODE_NAME,
       (SELECT MAX(N.BANKNODE_NO) FROM MA_BANK_ACC A, MA_BANKNODE N WHERE A.ND = D.ND AND A.CO_CODE = D.CO_CODE AND A.ACCO_TYPE = '04' AND N.ND = A.ND AND N.BANKNODE_CODE = A.BANKNODE_CODE) AGENT_BANKNODE_NO
  FROM DP_DETAIL D;

CREATE VIEW V_BB_DP_DETAIL AS
SELECT * FROM V_DP_DETAIL_FOR_ALL;

-- V_DP_SH_EXP_DP_DETAIL: plan details not yet sent to the bank, with the bank of the company's account;
-- only those the plan-agent bill takes (authorised pay type, valid, audited, not carried down) and
-- whose company has a zero-balance account at a bank to send them to
CREATE VIEW V_DP_SH_EXP_DP_DETAIL AS
SELECT D.DP_DETAIL_ID, D.ND, D."MONTH", D.FUND_CODE, D.PM_ADJUST_CODE, D.CUR_MONEY, D.CO_CODE, D.B_ACC_CODE,
       D.OUTLAY_CODE, D.PROJECT_CODE, D.A_STATUS_CODE,
       (SELECT MAX(B.BANK_NO) FROM MA_BANK_ACC A, MA_BANK B WHERE A.ND = D.ND AND A.CO_CODE = D.CO_CODE AND A.ACCO_TYPE = '04' AND B.ND = A.ND AND B.BANK_CODE = A.BANK_CODE) BANK_NO,
       (SELECT MAX(N.BANKNODE_NO) FROM MA_BANK_ACC A, MA_BANKNODE N WHERE A.ND = D.ND AND A.CO_CODE = D.CO_CODE AND A.ACCO_TYPE = '04' AND N.ND = A.ND AND N.BANKNODE_CODE = A.BANKNODE_CODE) BANKNODE_NO,
       (SELECT MAX(C.GB_CODE) FROM MA_COMPANY C WHERE C.ND = D.ND AND C.CO_CODE = D.CO_CODE) GB_CODE
  FROM DP_DETAIL D
 WHERE NVL(D.IS_SHBA_EXPORT, 'N') <> 'Y' AND D.PAYTYPE_CODE = '0202' AND D.IS_VALID = '1'
   AND D.A_STATUS_CODE IN ('3', '5') AND D.DP_IS_CARRYDOWN = '0'
   AND EXISTS (SELECT 1 FROM MA_BANK_ACC A, MA_BANK B WHERE A.ND = D.ND AND A.CO_CODE = D.CO_CODE AND A.ACCO_TYPE = '04' AND B.ND = A.ND AND B.BANK_CODE = A.BANK_CODE);

CREATE VIEW V_CP_VOUCHER_FOR_ALL AS
SELECT C.*,
       (SELECT N.FUND_NAME FROM MA_CP_FUND N WHERE N.ND = C.ND AND N.FUND_CODE = C.FUND_CODE) FUND_NAME,
       (SELECT N.PAYTYPE_NAME FROM MA_CP_PAYTYPE N WHERE N.ND = C.ND AND N.PAYTYPE_CODE = C.PAYTYPE_CODE) PAYTYPE_NAME,
       (SELECT N.ORIGIN_NAME FROM MA_CP_ORIGIN N WHERE N.ND = C.ND AND N.ORIGIN_CODE = C.ORIGIN_CODE) ORIGIN_NAME,
       (SELECT N.PAYOUT_NAME FROM MA_CP_PAYOUT N WHERE N.ND = C.ND AND N.PAYOUT_CODE = C.PAYOUT_CODE) PAYOUT_NAME,
       (SELECT N.MANAGE_NAME FROM MA_CP_MANAGE N WHERE N.ND = C.ND AND N.MANAGE_CODE = C.MANAGE_CODE) MANAGE_NAME,
       (SELECT N.BAL_MODE_NAME FROM MA_CP_BAL_MODE N WHERE N.ND = C.ND AND N.BAL_MODE_CODE = C.BAL_MODE_CODE) BAL_MODE_NAME,
       (SELECT N.SENDDOC_TYPE_NAME FROM MA_CP_SENDDOC_TYPE N WHERE N.ND = C.ND AND N.SENDDOC_TYPE_CODE = C.SENDDOC_TYPE_CODE) SENDDOC_TYPE_NAME,
       (SELECT N.SENDDOC_NAME FROM MA_CP_SENDDOC N WHERE N.ND = C.ND AND N.SENDDOC_CODE = C.SENDDOC_CODE) SENDDOC_NAME,
       (SELECT N.INCEPTDOC_NAME FROM MA_CP_INCEPTDOC N WHERE N.ND = C.ND AND N.INCEPTDOC_CODE = C.INCEPTDOC_CODE) INCEPTDOC_NAME,
       (SELECT N.OUTLAY_NAME FROM MA_OUTLAYTYPE N WHERE N.ND = C.ND AND N.OUTLAY_CODE = C.OUTLAY_CODE) OUTLAY_NAME,
       (SELECT N.B_ACC_NAME FROM MA_BACC N WHERE N.ND = C.ND AND N.B_ACC_CODE = C.B_ACC_CODE) B_ACC_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = C.ND AND N.EXTEND_CODE = C.D_ATTR1 AND N.EXTEND_TYPE = '01') D_ATTR1_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = C.ND AND N.EXTEND_CODE = C.D_ATTR2 AND N.EXTEND_TYPE = '02') D_ATTR2_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = C.ND AND N.EXTEND_CODE = C.D_ATTR3 AND N.EXTEND_TYPE = '03') D_ATTR3_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = C.ND AND N.EXTEND_CODE = C.D_ATTR4 AND N.EXTEND_TYPE = '04') D_ATTR4_NAME,
       (SELECT N.EXTEND_NAME FROM MA_CP_EXTEND N WHERE N.ND = C.ND AND N.EXTEND_CODE = C.D_ATTR5 AND N.EXTEND_TYPE = '05') D_ATTR5_NAME,
       (SELECT N.CO_NAME FROM MA_COMPANY N WHERE N.ND = C.ND AND N.CO_CODE = C.CO_CODE) CO_NAME,
       (SELECT N.ORG_NAME FROM AS_ORG N WHERE N.ND = C.ND AND N.ORG_CODE = C.ORG_CODE) ORG_NAME,
       (SELECT N.PD_PROJECT_NAME FROM PD_PROJECT N WHERE N.PD_YEAR = C.ND AND N.PD_PROJECT_CODE = C.PROJECT_CODE) PROJECT_NAME,
       (SELECT N.PROJECT_TYPE_NAME FROM MA_PROJECT_TYPE N WHERE N.ND = C.ND AND N.PROJECT_TYPE_CODE = C.PROJECT_TYPE_CODE) PROJECT_TYPE_NAME
  FROM CP_VOUCHER C;

CREATE VIEW V_BB_CP_VOUCHER AS
SELECT * FROM V_CP_VOUCHER_FOR_ALL;

-- V_CP_EXP_PREPAREMONEY: prepared-money clearing rows with their vouchers (callers filter on SHBA_EXPORT_NUM)
CREATE VIEW V_CP_EXP_PREPAREMONEY AS
SELECT P.CP_VOUCHER_ID, P.MASTER_VOUCHER_ID, P.TARGET_VOUCHER_ID, P.SHBA_EXPORT_NUM, P.CLEAR_TYPE_CODE, P.CLEAR_NUM,
       V.FUND_CODE, V.VOU_NO, V.CUR_MONEY CMONEY, V.CDATE, V.CO_CODE, V.ADJUST_VOU_NO, V.PAY_BANKNO, V.PAY_ACCNAME,
       V.PAY_BANKNODENAME, V.PAY_BANKACCCODE, M.CUR_MONEY PAY_MONEY, V.RECE_ACCNAME, V.RECE_BANKNODENAME,
       V.RECE_BANKACCCODE, V.B_ACC_CODE, T.CUR_MONEY ADJ_MONEY, T.FUND_CODE ADJ_FUND_CODE, T.B_ACC_CODE ADJ_B_ACC_CODE,
       V.REMARK
  FROM CP_PREPAREMONEY_CLEAR P
  JOIN CP_VOUCHER V ON V.CP_VOUCHER_ID = P.CP_VOUCHER_ID
  LEFT JOIN CP_VOUCHER M ON M.CP_VOUCHER_ID = P.MASTER_VOUCHER_ID
  LEFT JOIN CP_VOUCHER T ON T.CP_VOUCHER_ID = P.TARGET_VOUCHER_ID;


-- ==========================================================================================
-- Stored procedures: H2 Java aliases; StoredProcedure binds its Map by the parameter names.
-- ==========================================================================================

-- SP_GK_CHECK_ELEMENT: after a save (METHOD_NAME 'SAVE'), checks each saved bill of the
-- component's master table (KEY column in the VALUE list) against the DP and BI balances it
-- draws on: the balance must exist, and each element code the balance has must be the bill's
-- code or a higher-level part of it.
CREATE ALIAS SP_GK_CHECK_ELEMENT AS $$
import java.sql.*;
import java.util.*;
@CODE
void spGkCheckElement(Connection conn, String COMPO_NAME, String METHOD_NAME, String KEY, String VALUE,
        String DP_BALANCE_ID, String BI_BALANCE_ID, String PARAM1, String PARAM2) throws SQLException {
    if (!"SAVE".equalsIgnoreCase(METHOD_NAME) || VALUE == null || VALUE.trim().length() == 0) {
        return;
    }
    PreparedStatement ps = conn.prepareStatement("select MASTER_TAB_ID from AS_COMPO where COMPO_ID = ?");
    ps.setString(1, COMPO_NAME);
    ResultSet rs = ps.executeQuery();
    String table = rs.next() ? rs.getString(1) : null;
    ps.close();
    if (table == null || !table.matches("\\w+") || !KEY.matches("\\w+")) {
        throw new SQLException("SP_GK_CHECK_ELEMENT: component " + COMPO_NAME + " has no master table");
    }
    String[] elements = { "FUND_CODE", "PAYTYPE_CODE", "ORIGIN_CODE", "PAYOUT_CODE", "MANAGE_CODE",
            "BAL_MODE_CODE", "SENDDOC_TYPE_CODE", "SENDDOC_CODE", "INCEPTDOC_CODE", "OUTLAY_CODE", "B_ACC_CODE",
            "D_ATTR1", "D_ATTR2", "D_ATTR3", "D_ATTR4", "D_ATTR5", "CO_CODE", "ORG_CODE", "PROJECT_CODE",
            "PROJECT_TYPE_CODE" };
    String[][] balances = { { "DP_BALANCE_ID", "DP_BALANCE" }, { "BI_BALANCE_ID", "BI_BALANCE" } };
    StringBuilder errors = new StringBuilder();
    String[] ids = VALUE.split(",");
    for (int i = 0; i < ids.length; i++) {
        ps = conn.prepareStatement("select * from " + table + " where " + KEY + " = ?");
        ps.setString(1, ids[i].trim());
        ResultSet bill = ps.executeQuery();
        Set billColumns = new HashSet();
        for (int c = 1; c <= bill.getMetaData().getColumnCount(); c++) {
            billColumns.add(bill.getMetaData().getColumnName(c).toUpperCase());
        }
        while (bill.next()) {
            for (int b = 0; b < balances.length; b++) {
                if (!billColumns.contains(balances[b][0]) || bill.getString(balances[b][0]) == null) {
                    continue;
                }
                String balanceId = bill.getString(balances[b][0]);
                PreparedStatement bs = conn.prepareStatement(
                        "select * from " + balances[b][1] + " where " + balances[b][0] + " = ?");
                bs.setString(1, balanceId);
                ResultSet balance = bs.executeQuery();
                if (!balance.next()) {
                    errors.append(KEY).append(' ').append(ids[i].trim()).append(": ").append(balances[b][1])
                            .append(' ').append(balanceId).append(" does not exist. ");
                } else {
                    Set balanceColumns = new HashSet();
                    for (int c = 1; c <= balance.getMetaData().getColumnCount(); c++) {
                        balanceColumns.add(balance.getMetaData().getColumnName(c).toUpperCase());
                    }
                    for (int e = 0; e < elements.length; e++) {
                        if (!billColumns.contains(elements[e]) || !balanceColumns.contains(elements[e])) {
                            continue;
                        }
                        String code = balance.getString(elements[e]);
                        String billCode = bill.getString(elements[e]);
                        if (code != null && (billCode == null || !billCode.startsWith(code))) {
                            errors.append(KEY).append(' ').append(ids[i].trim()).append(": ").append(elements[e])
                                    .append(' ').append(billCode).append(" is not under ").append(code)
                                    .append(" of ").append(balances[b][1]).append(' ').append(balanceId)
                                    .append(". ");
                        }
                    }
                }
                bs.close();
            }
        }
        ps.close();
    }
    if (errors.length() > 0) {
        throw new SQLException(errors.toString().trim());
    }
}
$$;

-- SP_IMP_UPDATE_STOCK_NO (sh/ys/BiImportPub.processStockNo, once per imported BI_IMPORT row): a
-- purchase item (IS_STOCK '1') imported without a stock number gets the next number of its year,
-- ND followed by five digits, on its BI_TRACK rows (BI_BILL_ID = the import id) and its BI_IMPORT row.
CREATE ALIAS SP_IMP_UPDATE_STOCK_NO AS $$
import java.sql.*;
@CODE
void spImpUpdateStockNo(Connection conn, String V_BI_IMPORT_ID, String ND) throws SQLException {
    PreparedStatement ps = conn.prepareStatement(
            "select count(*) from BI_TRACK where BI_BILL_ID = ? and IS_STOCK = '1' and STOCK_NO is null");
    ps.setString(1, V_BI_IMPORT_ID);
    ResultSet rs = ps.executeQuery();
    rs.next();
    int items = rs.getInt(1);
    ps.close();
    if (items == 0) {
        return;
    }
    long last = 0;
    ps = conn.prepareStatement("select STOCK_NO from BI_TRACK where STOCK_NO like ?");
    ps.setString(1, ND + "%");
    rs = ps.executeQuery();
    while (rs.next()) {
        String no = rs.getString(1);
        if (no.matches(ND + "\\d{5}")) {
            last = Math.max(last, Long.parseLong(no.substring(ND.length())));
        }
    }
    ps.close();
    String stockNo = ND + String.format("%05d", last + 1);
    ps = conn.prepareStatement(
            "update BI_TRACK set STOCK_NO = ? where BI_BILL_ID = ? and IS_STOCK = '1' and STOCK_NO is null");
    ps.setString(1, stockNo);
    ps.setString(2, V_BI_IMPORT_ID);
    ps.executeUpdate();
    ps.close();
    ps = conn.prepareStatement("update BI_IMPORT set STOCK_NO = ? where BI_IMPORT_ID = ? and STOCK_NO is null");
    ps.setString(1, stockNo);
    ps.setString(2, V_BI_IMPORT_ID);
    ps.executeUpdate();
    ps.close();
}
$$;

-- SP_BI_AFTER_IMPROT (bi/BiImportHelper.processProcedure, after an import): the imported tracks
-- (unit, section and department lists of quoted BI_TRACK_IDs, 'a','b') and the tracks assigned from
-- them (ORIGIN_TRACK_ID) take effect: A_STATUS_CODE '3', audited by the user (else their inputor)
-- today. A track under a workflow draft (PROCESS_INST_ID), and what was assigned from it, wait for
-- the workflow.
CREATE ALIAS SP_BI_AFTER_IMPROT AS $$
import java.sql.*;
@CODE
void spBiAfterImprot(Connection conn, String P_ABI_TRACK_ID, String P_TBI_TRACK_ID, String P_DBI_TRACK_ID,
        String P_USER_ID, String P_USER_NAME) throws SQLException {
    String ids = (P_ABI_TRACK_ID == null ? "" : P_ABI_TRACK_ID) + "," + (P_TBI_TRACK_ID == null ? "" : P_TBI_TRACK_ID)
            + "," + (P_DBI_TRACK_ID == null ? "" : P_DBI_TRACK_ID);
    PreparedStatement draft = conn.prepareStatement(
            "select count(*) from BI_TRACK where BI_TRACK_ID = ? and PROCESS_INST_ID is not null");
    PreparedStatement audit = conn.prepareStatement("update BI_TRACK set A_STATUS_CODE = '3',"
            + " AUDITOR_ID = NVL(?, INPUTOR_ID), A_DATE = CURRENT_DATE"
            + " where (BI_TRACK_ID = ? or ORIGIN_TRACK_ID = ?) and PROCESS_INST_ID is null");
    String[] list = ids.split(",");
    for (int i = 0; i < list.length; i++) {
        String id = list[i].trim().replace("'", "");
        if (id.length() == 0) {
            continue;
        }
        draft.setString(1, id);
        ResultSet rs = draft.executeQuery();
        rs.next();
        if (rs.getInt(1) > 0) {
            continue;
        }
        audit.setString(1, P_USER_ID);
        audit.setString(2, id);
        audit.setString(3, id);
        audit.executeUpdate();
    }
    draft.close();
    audit.close();
}
$$;

-- SP_GK_DECBIBALANCE_CP_MONEY (gkaction/GkDecreaseBi): for each import record of the comma list
-- AG_IMPRECORDID (MA_CP_IMP_RECORD), its MONEY is added to the money column AG_MONEYFEILD of its
-- BI_BALANCE when the balance has that much available; the record then names the balance
-- (CREATE_BILL_TAB_NAME, CREATE_BILL_ID) and the user (CREATOR_ID), so it counts once. Returns the
-- text for the user: how many records were taken off, and why each other one was not.
CREATE ALIAS SP_GK_DECBIBALANCE_CP_MONEY AS $$
import java.sql.*;
@CODE
String spGkDecbibalanceCpMoney(Connection conn, String AG_IMPRECORDID, String AG_MONEYFEILD, String AG_USER_ID)
        throws SQLException {
    if (AG_MONEYFEILD == null || !AG_MONEYFEILD.matches("[A-Z_]*MONEY")) {
        throw new SQLException("SP_GK_DECBIBALANCE_CP_MONEY: " + AG_MONEYFEILD + " is not a money column of BI_BALANCE");
    }
    String available = "BI_MONEY-BI_ASSIGN_MONEY-AM_MONEY-DP_MONEY-CP_MONEY-LP_MONEY-FREEZE_MONEY-CD_MONEY";
    PreparedStatement record = conn.prepareStatement(
            "select MONEY, BI_BALANCE_ID, CREATE_BILL_ID from MA_CP_IMP_RECORD where IMP_RECORD_ID = ?");
    PreparedStatement balance = conn.prepareStatement(
            "select " + available + " from BI_BALANCE where BI_BALANCE_ID = ?");
    PreparedStatement take = conn.prepareStatement("update BI_BALANCE set " + AG_MONEYFEILD + " = "
            + AG_MONEYFEILD + " + ? where BI_BALANCE_ID = ? and " + available + " >= ? - 0.000001");
    PreparedStatement mark = conn.prepareStatement("update MA_CP_IMP_RECORD set CREATE_BILL_TAB_NAME = 'BI_BALANCE',"
            + " CREATE_BILL_ID = ?, CREATOR_ID = ?, CREATE_DATE = CURRENT_DATE where IMP_RECORD_ID = ?");
    int done = 0;
    StringBuilder refused = new StringBuilder();
    String[] ids = AG_IMPRECORDID == null ? new String[0] : AG_IMPRECORDID.split(",");
    for (int i = 0; i < ids.length; i++) {
        String id = ids[i].trim().replace("'", "");
        if (id.length() == 0) {
            continue;
        }
        record.setString(1, id);
        ResultSet rs = record.executeQuery();
        if (!rs.next()) {
            refused.append(" 导入记录").append(id).append("不存在;");
            continue;
        }
        java.math.BigDecimal money = rs.getBigDecimal(1);
        String balanceId = rs.getString(2);
        if (rs.getString(3) != null) {
            refused.append(" 导入记录").append(id).append("已处理;");
            continue;
        }
        balance.setString(1, balanceId);
        ResultSet bs = balance.executeQuery();
        if (balanceId == null || !bs.next()) {
            refused.append(" 导入记录").append(id).append("的指标余额").append(balanceId).append("不存在;");
            continue;
        }
        java.math.BigDecimal rest = bs.getBigDecimal(1);
        take.setBigDecimal(1, money);
        take.setString(2, balanceId);
        take.setBigDecimal(3, money);
        if (money == null || take.executeUpdate() != 1) {
            refused.append(" 导入记录").append(id).append("金额").append(money).append("大于指标余额")
                    .append(rest).append(";");
            continue;
        }
        mark.setString(1, balanceId);
        mark.setString(2, AG_USER_ID);
        mark.setString(3, id);
        mark.executeUpdate();
        done++;
    }
    record.close();
    balance.close();
    take.close();
    mark.close();
    return "扣减指标余额成功" + done + "条" + (refused.length() > 0 ? ";未扣减:" + refused : "");
}
$$;

-- SP_GK_COMMIT: called by GkCommitListener after each executed workflow task; writes the bill's
-- A_STATUS_CODE on the master table of the instance's component: '3' (final audit) when the
-- instance has reached its end, else '1' (in audit).
CREATE ALIAS SP_GK_COMMIT AS $$
import java.sql.*;
@CODE
void spGkCommit(Connection conn, String V_TEMPLATE_ID, String V_INSTANCE_ID) throws SQLException {
    PreparedStatement ps = conn.prepareStatement("select I.STATUS, I.END_TIME, C.MASTER_TAB_ID from WF_INSTANCE I"
            + " left join AS_COMPO C on C.COMPO_ID = I.COMPO_ID where I.INSTANCE_ID = ? and coalesce(I.TEMPLATE_ID, 0) = ?");
    ps.setString(1, V_INSTANCE_ID);
    ps.setString(2, V_TEMPLATE_ID);
    ResultSet rs = ps.executeQuery();
    if (!rs.next()) {
        ps.close();
        throw new SQLException("SP_GK_COMMIT: workflow instance " + V_INSTANCE_ID + " of template " + V_TEMPLATE_ID
                + " does not exist");
    }
    String status = rs.getInt(1) > 0 && rs.getString(2) != null ? "3" : "1";
    String table = rs.getString(3);
    ps.close();
    if (table == null || !table.matches("\\w+")) {
        throw new SQLException("SP_GK_COMMIT: the component of workflow instance " + V_INSTANCE_ID + " has no master table");
    }
    ps = conn.prepareStatement("update " + table + " set A_STATUS_CODE = ? where PROCESS_INST_ID = ?");
    ps.setString(1, status);
    ps.setString(2, V_INSTANCE_ID);
    ps.executeUpdate();
    ps.close();
}
$$;

-- SP_GK_IMP_PAYOUT: after gkaction/GKIImportRecord has loaded an uploaded payout file into
-- MA_CP_IMP_RECORD (IMP_TYPE '04'), prepares every such record not yet prepared (IS_VALID empty):
-- the year ND from IMP_DATE and each element code from its original (O_) code where the file gave
-- none; the record is then valid ('1'). Answers how many records it prepared.
CREATE ALIAS SP_GK_IMP_PAYOUT AS $$
import java.sql.*;
@CODE
String spGkImpPayout(Connection conn, String info) throws SQLException {
    String[] codes = { "CO_CODE", "ORG_CODE", "FUND_CODE", "PAYTYPE_CODE", "ORIGIN_CODE", "PAYOUT_CODE",
            "MANAGE_CODE", "BAL_MODE_CODE", "SENDDOC_TYPE_CODE", "SENDDOC_CODE", "INCEPTDOC_CODE", "OUTLAY_CODE",
            "B_ACC_ID", "B_ACC_CODE", "PROJECT_TYPE_CODE", "PROJECT_CODE", "OPERATION_TYPE_CODE", "D_ATTR1",
            "D_ATTR2", "D_ATTR3", "D_ATTR4", "D_ATTR5" };
    StringBuilder sql = new StringBuilder("update MA_CP_IMP_RECORD set ND = NVL(ND, EXTRACT(YEAR FROM IMP_DATE))");
    for (int i = 0; i < codes.length; i++) {
        sql.append(", ").append(codes[i]).append(" = NVL(").append(codes[i]).append(", O_").append(codes[i]).append(')');
    }
    sql.append(", IS_VALID = '1' where IMP_TYPE = '04' and IS_VALID is null");
    Statement st = conn.createStatement();
    int count = st.executeUpdate(sql.toString());
    st.close();
    return count + " payout records prepared";
}
$$;

-- SP_AFTER_CP_INCOME_IMP: after cp/CpIncomeImpAction has inserted the income rows of a file
-- (IMP_DATE = AG_IMP_DATE, 'yyyy-mm-dd'), stamps the rows of that date that have no file yet with
-- the file name and gives an empty amount 0.
CREATE ALIAS SP_AFTER_CP_INCOME_IMP AS $$
import java.sql.*;
@CODE
void spAfterCpIncomeImp(Connection conn, String AG_FILENAME, String AG_IMP_DATE) throws SQLException {
    PreparedStatement ps = conn.prepareStatement("update CP_INCOME_IMP set IMP_FILE = ?, IMP_MONEY1 = NVL(IMP_MONEY1, 0),"
            + " IMP_MONEY2 = NVL(IMP_MONEY2, 0) where IMP_DATE = TO_DATE(?, 'YYYY-MM-DD') and IMP_FILE is null");
    ps.setString(1, AG_FILENAME);
    ps.setString(2, AG_IMP_DATE);
    ps.executeUpdate();
    ps.close();
}
$$;

-- SP_GK_GENDATA: makes the bills named by its parameters from one import record of
-- MA_CP_IMP_RECORD (gkaction/GkImportAction): DP_DETAIL (AG_DPDETAILID), BI_TRACK (AG_BITRACKID),
-- AM_APPLY (AG_AMAPPLYID), AM_VOUCHER (AG_AMVOUCHERID), CP_VOUCHER (AG_CPVOUCHERID, number
-- AG_VOU_NO) and the bill AG_CPAPPLYID in the master table of component AG_COMPOID (the same row
-- when that is one of the others), which gets the draft AG_PROCESSINSTID. Each bill takes the
-- record's element, payee and payer columns, MONEY as ORG_MONEY and CUR_MONEY, the group
-- AG_INPUTGROUPID, the inputor AG_USERID and the ids of the other bills where it has their
-- columns. The record then names its bill (CREATE_BILL_TAB_NAME, CREATE_BILL_ID). A missing
-- record, one that has made its bill already, or a component without a master table is refused.
CREATE ALIAS SP_GK_GENDATA AS $$
import java.sql.*;
import java.util.*;
@CODE
void spGkGendata(Connection conn, String AG_IMPRECORDID, String AG_USERID, String AG_AMVOUCHERID,
        String AG_AMAPPLYID, String AG_DPDETAILID, String AG_CPAPPLYID, String AG_CPVOUCHERID, String AG_VOU_NO,
        String AG_INPUTGROUPID, String AG_PROCESSINSTID, String AG_BITRACKID, String AG_COMPOID) throws SQLException {
    PreparedStatement ps = conn.prepareStatement("select * from MA_CP_IMP_RECORD where IMP_RECORD_ID = ?");
    ps.setString(1, AG_IMPRECORDID);
    ResultSet rs = ps.executeQuery();
    if (!rs.next()) {
        throw new SQLException("import record " + AG_IMPRECORDID + " does not exist");
    }
    Map values = new HashMap();
    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
        values.put(rs.getMetaData().getColumnName(c).toUpperCase(), rs.getObject(c));
    }
    ps.close();
    if (values.get("CREATE_BILL_ID") != null) {
        throw new SQLException("import record " + AG_IMPRECORDID + " has made its bill already: "
                + values.get("CREATE_BILL_TAB_NAME") + " " + values.get("CREATE_BILL_ID"));
    }
    values.keySet().removeAll(Arrays.asList(new String[] { "A_STATUS_CODE", "A_DATE", "A_OPINION", "AUDITOR_ID",
            "AUDITOR_NAME", "CANCELER_ID", "CANCEL_DATE", "CANCEL_OPINION", "IS_VALID", "CREATOR_ID", "CREATE_DATE" }));
    ps = conn.prepareStatement("select MASTER_TAB_ID from AS_COMPO where COMPO_ID = ?");
    ps.setString(1, AG_COMPOID);
    rs = ps.executeQuery();
    String master = rs.next() ? rs.getString(1) : null;
    ps.close();
    String masterKey = null;
    if (master != null && master.matches("\\w+")) {
        rs = conn.getMetaData().getPrimaryKeys(null, null, master.toUpperCase());
        masterKey = rs.next() ? rs.getString("COLUMN_NAME") : null;
        rs.close();
    }
    if (masterKey == null || AG_CPAPPLYID == null || AG_CPAPPLYID.trim().length() == 0) {
        throw new SQLException("component " + AG_COMPOID + " has no master table or no bill id was given");
    }
    master = master.toUpperCase();
    String[][] bills = { { "DP_DETAIL", "DP_DETAIL_ID", AG_DPDETAILID }, { "BI_TRACK", "BI_TRACK_ID", AG_BITRACKID },
            { "AM_APPLY", "AM_APPLY_ID", AG_AMAPPLYID }, { "AM_VOUCHER", "AM_VOUCHER_ID", AG_AMVOUCHERID },
            { "CP_VOUCHER", "CP_VOUCHER_ID", AG_CPVOUCHERID }, { master, masterKey, AG_CPAPPLYID } };
    for (int b = 0; b < bills.length; b++) {
        if (bills[b][2] != null && bills[b][2].trim().length() > 0) {
            values.put(bills[b][1], bills[b][2]);
        }
    }
    values.put("VOU_NO", AG_VOU_NO == null || AG_VOU_NO.length() == 0 ? null : AG_VOU_NO);
    values.put("INPUT_GROUP_ID", AG_INPUTGROUPID == null || AG_INPUTGROUPID.length() == 0 ? null : AG_INPUTGROUPID);
    values.put("ORG_MONEY", values.get("MONEY"));
    values.put("CUR_MONEY", values.get("MONEY"));
    values.put("INPUTOR_ID", AG_USERID);
    values.put("CDATE", new Timestamp(System.currentTimeMillis()));
    values.put("IS_VALID", "1");
    Set made = new HashSet();
    for (int b = 0; b < bills.length; b++) {
        String id = bills[b][2];
        if (id == null || id.trim().length() == 0 || !made.add(bills[b][0] + "." + bills[b][1] + "=" + id)) {
            continue;
        }
        ps = conn.prepareStatement("select * from " + bills[b][0] + " where 1 = 0");
        ResultSetMetaData md = ps.executeQuery().getMetaData();
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List args = new ArrayList();
        for (int c = 1; c <= md.getColumnCount(); c++) {
            String column = md.getColumnName(c).toUpperCase();
            if (values.get(column) != null) {
                columns.append(columns.length() == 0 ? "" : ", ").append('"').append(column).append('"');
                marks.append(marks.length() == 0 ? "?" : ", ?");
                args.add(values.get(column));
            }
        }
        ps.close();
        ps = conn.prepareStatement("insert into " + bills[b][0] + " (" + columns + ") values (" + marks + ")");
        for (int i = 0; i < args.size(); i++) {
            ps.setObject(i + 1, args.get(i));
        }
        ps.executeUpdate();
        ps.close();
    }
    ps = conn.prepareStatement("update " + master + " set PROCESS_INST_ID = ? where " + masterKey + " = ?");
    ps.setObject(1, AG_PROCESSINSTID == null || AG_PROCESSINSTID.length() == 0 ? null : AG_PROCESSINSTID);
    ps.setString(2, AG_CPAPPLYID);
    ps.executeUpdate();
    ps.close();
    ps = conn.prepareStatement("update MA_CP_IMP_RECORD set CREATE_BILL_TAB_NAME = ?, CREATE_BILL_ID = ?,"
            + " CREATOR_ID = ?, CREATE_DATE = CURRENT_TIMESTAMP where IMP_RECORD_ID = ?");
    ps.setString(1, master);
    ps.setString(2, AG_CPAPPLYID);
    ps.setString(3, AG_USERID);
    ps.setString(4, AG_IMPRECORDID);
    ps.executeUpdate();
    ps.close();
}
$$;
