/*
 * Checks that rows being saved do not freely change configured fields. For each row not marked for
 * deletion, it loads the original record from the balance table by the row's origin id and
 * requires each new value to start with the original value. Both validate overloads store the
 * config in a field and then pass the rows through getData and validateData. The config must be
 * set before any row is checked, because constructDelta reads that field when building the error
 * text. The first row with a violation raises a BusinessException carrying an XML list of its
 * fields, so later rows are not checked.
 */
package com.gartetia.gk.validate;

import com.gartetia.gk.config.ControlElementsMeta;
import com.gartetia.gk.config.GKConfig;
import com.gartetia.gk.core.Validator;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.meta.TableMeta;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.Row;
import com.gartetia.gp.pub.RowDelta;
import com.gartetia.gp.pub.RowTableData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * RandomModifyValidator.java [效验码表所有字段是否允许修改。]
 * 
 */
public class RandomModifyValidator implements Validator {

  private static final Logger logger = Logger.getLogger( RandomModifyValidator.class );

  private DataSource ds = null;

  private ControlElementsMeta metainfo = null;

  /**
   * Names the table whose rows are taken from the delta; when null, getTableName falls back to the
   * name in the delta's first table meta.
   */
  private String businessTable = null;

  /**
   * Table queried for original values, matched where the column named by balanceId equals the
   * row's value in the column named by originBalanceId.
   */
  private String balanceTable = null;

  private String originBalanceId = null;

  private String balanceId = null;

  /**
   * Overwritten by every validate call before any row is checked; constructDelta reads it for
   * field captions.
   */
  private GKConfig config = null;

  public RandomModifyValidator( DataSource ds, ControlElementsMeta metainfo,
    String businessTable,
    String balanceTable, String balanceId, String originBalanceId ) {
    this.ds = ds;
    this.metainfo = metainfo;
    this.businessTable = businessTable;
    this.balanceTable = balanceTable;
    this.balanceId = balanceId;
    this.originBalanceId = originBalanceId;

  }

  /**
   * 
   * @param config 码表信息配置类
   * @param request Http请求信息
   * @throws BusinessException 可能抛出的异常
   * @see com.gartetia.gk.core.Validator#validate(com.gartetia.gk.config.GKConfig, 
   * javax.servlet.http.HttpServletRequest)
   */
  public void validate( GKConfig config, HttpServletRequest request ) throws BusinessException {

    this.config = config;
    // The payload comes from a request attribute rather than a request parameter, so whoever
    // forwards here must have stored it as an attribute first.
    String data = (String) request.getAttribute( "data" );
    RowDelta rowDelta = new RowDelta( data );
    RowTableData tableData = rowDelta.getRowTableData( getTableName( rowDelta ) );
    // 满足校验条件的字段
    List isRandomEditFieldNames = this.config.getIsRandomEditFieldNames();
    // An empty field list skips every check and query.
    if ( !isRandomEditFieldNames.isEmpty() ) {
      this.getData( tableData, isRandomEditFieldNames );
    }

  }

  /**
   * 获取相应的数据
   * @param rowTableData 行视图数据
   * @param fields 需要校验的字段
   */
  private void getData( RowTableData rowTableData, List fields ) throws BusinessException {

    for ( Iterator ite = rowTableData.getRecords().iterator(); ite.hasNext(); ) {
      Row row = (Row) ite.next();
      // 如果是删除行则继续
      if ( row.getAction() == "delete" ) {
        continue;
      }

      // 对要修改的数据进行校验
      this.validateData( row, fields );
    }
  }

  /**
   * 对要修改的数据进行校验，只比较原始数据的第一条记录
   * @param row 行数据
   * @param fields 需要校验的字段
   */
  private void validateData( Row row, List fields ) throws BusinessException {
    // The origin id picks the original record; the row's own id is used only to label the error
    // output.
    String rowid = row.getNewString( this.originBalanceId );
    String fs = row.getRowId();

    // For a standard list, toString gives text such as "[B_ACC_CODE, D_ATTR1]", and stripping the
    // brackets leaves "B_ACC_CODE, D_ATTR1" as the SELECT column list.
    String sFields = fields.toString().substring( fields.toString().indexOf( "[" ) + 1,
      fields.toString().length() - 1 );
    Delta deltaOld = getOriginValue( rowid, sFields );
    Iterator it = deltaOld.iterator();
    List sError = new ArrayList();
    // 判断是否允许改节点
    String f = GeneralFunc.getOption( "OPT_CP_BA_AREACODE" );
    boolean randomEdit = false;
    // Only the first record returned is compared; if the query returns nothing, no field of this
    // row is flagged.
    if ( it.hasNext() ) {
      TableData tdOld = (TableData) it.next();

      for ( int i = 0; i < fields.size(); i++ ) {

        String field = (String) fields.get( i );
        // Reset for each field so that an allowance granted to one field never carries over to the
        // next.
        randomEdit = false;

        String sValue = tdOld.getFieldValue( field );
        String sNewValue = row.getNewString( field );
        // A missing new value becomes empty, which fails the prefix test below whenever the
        // original value is non-blank.
        if ( sNewValue == null ) {
          sNewValue = "";
        }
        // 区域为CHANGPING时，B_ACC_CODE按配置项OPT_BACC_RANDOMMODIFY单独处理
        if ( f.equalsIgnoreCase( "CHANGPING" ) && field.equalsIgnoreCase( "B_ACC_CODE" ) ) {
          randomEdit = this.isCHPRandomEdit( sValue, randomEdit );
        }
        // A field fails only when it has no allowance, its original value is non-blank, and the
        // new value does not extend it. For example, original "101" accepts "10102" but rejects
        // "102", and a blank original accepts anything.
        if ( !randomEdit && !sNewValue.startsWith( sValue ) && sValue.trim().length() > 0 ) {
          sError.add( field );
        }

      }
    }

    if ( !sError.isEmpty() ) {
      // Every failing field of this row goes into one exception, which also ends the loop in
      // getData.
      throw new BusinessException( this.constructDelta( fs, sError ) );
    }
  }

  /**
   * 获取原始数据源的值
   * @param originValue 原始余额ID
   * @param columns  列明
   * @return 查询结果
   */
  private Delta getOriginValue( String originValue, String columns ) {

    StringBuffer sb = new StringBuffer();
    sb.append( "SELECT " ).append( columns );
    sb.append( " FROM  " ).append( this.balanceTable );
    sb.append( " WHERE " ).append( this.balanceId ).append( " =?" );

    logger.debug( new StringBuffer().append( "getOriginValue=  " ).append(
      sb.toString() ).toString() );

    // Only the origin value is bound as a parameter; the column list, table and key column are
    // placed into the SQL text from configuration.
    return DBHelper.queryToDelta( sb.toString(), new String[] {originValue} );
  }

  /**
   * 获取数据库表名
   * @param rowDelta 封装了数据和数据库表信息的变量
   * @return 数据库表名
   */
  private String getTableName( RowDelta rowDelta ) {
    // 若类属性businessTable存在，直接返回类属性的值
    if ( this.businessTable != null ) {
      return this.businessTable;
    }

    return ((TableMeta) rowDelta.getTableMetas().get( 0 ) ).getName();
  }

  /**
   * 构造返回的数据Delta类型
   * @param objectID 对象ID
   * @param sError 字段的名字
   * @return 返回的数据Delta类型
   */
  private String constructDelta( String objectID, List sError ) {
    // Builds one entity per failing field, each repeating the row id together with the field code,
    // name field and caption.
    String sRet = "<random>\n";

    for ( int i = 0; i < sError.size(); i++ ) {
      sRet = sRet + "<entity>\n";
      sRet = sRet + "<field name=\"ROW_ID\" value=\"" + objectID + "\" />\n";
      // 必须是某个控制的字段，先不管所有控制字段
      String field = (String) sError.get( i );

      String fieldCaption = this.config.getElementName( field );
      String fieldName = this.metainfo.getRefNameField( field );
      // Extension fields take their name column from the field name plus "_NAME" and their caption
      // from AS_LANG_TRANS, replacing the values from config and meta.
      if ( field.indexOf( "D_ATTR" ) > -1 ) {
        fieldName = field + "_NAME";
        fieldCaption = this.getExtendCaption( field );
      }

      if ( field.equalsIgnoreCase( "PROJECT_CODE" ) ) {
        // 项目名称字段固定为PROJECT_NAME
        fieldName = "PROJECT_NAME";
      }
      sRet = sRet + "<field name=\"FIELD_CODE\" value=\"" + field + "\" />\n";
      sRet = sRet + "<field name=\"FIELD_NAME\" value=\"" + fieldName + "\" />\n";
      sRet = sRet + "<field name=\"FIELD_CAPTION\" value=\"" + fieldCaption + "\" />\n";

      sRet = sRet + "</entity>\n";
    }
    sRet = sRet + "</random>\n";

    logger.debug( new StringBuffer().append( "sRet" ).append( sRet ).toString() );

    return sRet;
  }

  /**
   * 判断是否可以修改
   * @param sValue 原值
   * @param randomEdit 是否可以修改节点
   * @return 是否可以修改节点
   */
  private boolean isCHPRandomEdit( String sValue, boolean randomEdit ) {

    // The option is a comma list matched case-insensitively after trimming. For example, "101,
    // 102" allows original value "102". With no match, the incoming flag is returned unchanged,
    // and callers pass false.
    String sRandomEdit = GeneralFunc.getOption( "OPT_BACC_RANDOMMODIFY" );
    String[] randomEdits = sRandomEdit.split( "," );
    for ( String r : randomEdits ) {
      if ( sValue.equalsIgnoreCase( r.trim() ) ) {
        randomEdit = true;
      }
    }

    return randomEdit;
  }

  /**
   * 获取字段标题
   * @param ext_id 扩展字段标识
   * @return 字段表题
   */
  private String getExtendCaption( String ext_id ) {
    StringBuffer sb = new StringBuffer();
    sb.append( "SELECT RES_NA FROM AS_LANG_TRANS WHERE RES_ID=?" );
    // Looks up the caption by the extension field code itself used as the resource id.
    return (String) DBHelper.queryOneValue( sb.toString(), new String[] {ext_id} );
  }

  /* (non-Javadoc)
   * @see com.gartetia.gk.core.Validator#validate(com.gartetia.gk.config.GKConfig, 
   * java.lang.String, java.lang.String, com.gartetia.gp.pub.RowDelta)
   */
  public void validate( GKConfig config, String nd, String compName, RowDelta delta )
    throws BusinessException {
    this.config = config;
    List isRandomEditFieldNames = config.getIsRandomEditFieldNames();
    // Same checks as the request overload, but on the delta passed in; nd and compName are not
    // used.
    if ( !isRandomEditFieldNames.isEmpty() ) {
      this.getData( delta.getRowTableData( getTableName( delta ) ), isRandomEditFieldNames );
    }
  }

}
