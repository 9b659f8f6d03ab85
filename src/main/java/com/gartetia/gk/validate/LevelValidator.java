package com.gartetia.gk.validate;

import com.gartetia.gk.config.ControlElementsMeta;
import com.gartetia.gk.config.GKConfig;
import com.gartetia.gk.core.Validator;
import com.gartetia.gk.pub.Pub;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.BeanPool;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.Row;
import com.gartetia.gp.pub.RowDelta;
import com.gartetia.gp.pub.RowTableData;
import com.gartetia.gp.pub.RowTableMeta;
import com.gartetia.gp.pub.SessionUtils;
import com.gartetia.gp.util.StringTools;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * LevelValidator.java [效验码表所有字段的编码级次]
 * 
 */
public class LevelValidator implements Validator {

	private static final Logger logger = Logger.getLogger( LevelValidator.class );

	private ControlElementsMeta meta = null;

	private DataSource ds = null;

	private String tableName = null;

	private String componame = null;

	private String sNd = null;

	/**
	 * LevelValidator.java的默认构造方法
	 * @param meta 码表元数据
	 * @param ds 数据源
	 */
	public LevelValidator( ControlElementsMeta meta, DataSource ds ) {
		this.meta = meta;
		this.ds = ds;
	}

	/**
	 * LevelValidator.java的构造方法
	 * @param meta 码表元数据
	 * @param ds 数据源
	 * @param tableName 数据库表名
	 */
	public LevelValidator( ControlElementsMeta meta, DataSource ds, String tableName ) {
		this.meta = meta;
		this.ds = ds;
		this.tableName = tableName;
	}

	/**
	 * 效验码表所有字段的编码级次
	 *   - 通过ControlElementsMeta对象获取的所有编码字段
	 *   - 通过GKConfig获取的几个属性
	 *   - 通过GKConfig设置控制字段的控制级次
	 *   - 通过GKConfig设置控制字段的控制级次
	 * @param config 码表信息配置类
	 * @param request Http请求信息
	 * @throws BusinessException 可能抛出的异常
	 * @see com.gartetia.gk.core.Validator#validate(com.gartetia.gk.config.GKConfig, javax.servlet.http.HttpServletRequest)
	 */
	public void validate( GKConfig config, HttpServletRequest request ) throws BusinessException {
	  // The year is read from the session and the component from the request, then stored in
	  // fields that the per-row level check reads; the instance therefore holds per-call state.
	  sNd = SessionUtils.getAttribute( request, "svNd" ) ;
    componame = request.getParameter( "componame" );
    String data = request.getParameter( "data" );
    RowDelta rowDelta = new RowDelta( data );
		this.validate( config, sNd, componame, rowDelta );
	}

  /**
   * 效验码表所有字段的编码级次
   *   - 通过ControlElementsMeta对象获取的所有编码字段
   *   - 通过GKConfig获取的几个属性
   *   - 通过GKConfig设置控制字段的控制级次
   *   - 通过GKConfig设置控制字段的控制级次
   * @param config 码表信息配置类
   * @param sNd 年度
   * @param compName 部件名称
   * @param rowDelta 前台传来的数据
   * @throws BusinessException 可能抛出的异常
   * @see com.gartetia.gk.core.Validator#validate(com.gartetia.gk.config.GKConfig, java.lang.String, java.lang.String, com.gartetia.gp.pub.RowDelta)
   */
  public void validate( GKConfig config,
                        String sNd, String compName, RowDelta rowDelta  ) throws BusinessException {
    this.sNd = sNd  ;
    this.componame = compName ;

    // 获取需要进行级次校验的字段
    // 用户录入项
    Object[] ret = null;
    RowTableData tableData = rowDelta.getRowTableData( this.getTableName( rowDelta ) );
    // 控制级次的字段
    List levelControlFieldNames = config.getLevelControlFieldNames();
    // 非空校验
    List isNullFieldNames = config.getIsNullFieldNames();
    // 需要校验级次的字段--临时表
    String tablename_Element_Code_Temp = "ELEMENT_CODE_TEMP_DATA";
    // 把数据源rowDelta先保存到临时表中
    DBHelper.executeUpdate( this.ds, "delete from " + tablename_Element_Code_Temp, null );
    this.saveDeltaToTempTable( tableData, levelControlFieldNames, tablename_Element_Code_Temp );

    Map errorMap = new HashMap();
    for ( Iterator ite = levelControlFieldNames.iterator(); ite.hasNext(); ) {
      String levelControlField = (String) ite.next();

      int iCtrlLevel = config.getControlLevel( levelControlField );

      String optCode = meta.getOptionCode( levelControlField );

      // Each control field is validated separately against the same temp table rows; only fields
      // that return error rows are added to the map.
      ret = this.validateControlLevel( tablename_Element_Code_Temp, levelControlField, iCtrlLevel,
          meta.getRefTable( levelControlField ), meta.getRefCodeField( levelControlField ),
          optCode, isNullFieldNames.contains( levelControlField ) );

      if ( ret != null ) {
        errorMap.put( levelControlField, ret );
      }
    }
    // The rows go again before the transaction ends, so no other user's check reads or locks them.
    DBHelper.executeUpdate( this.ds, "delete from " + tablename_Element_Code_Temp, null );

    // All failing fields are collected first, so one exception reports every field's bad row ids
    // together.
    if ( !errorMap.isEmpty() ) {
      throw new BusinessException( this.format( errorMap ) );
    }
  }
	
	/**
	 * 获取操作的数据库表名
	 * @param rowDelta 封装了数据和数据库表信息的变量
	 * @return 数据库表名
	 */
	String getTableName( RowDelta rowDelta ) {
		// 若类属性tableName存在，直接返回类属性的值
		if ( this.tableName != null ) {
			return this.tableName;
		}

		// Without a configured table name, the first table meta in the delta is taken as the one
		// to validate.
		return ((RowTableMeta)rowDelta.getTableMetas().get( 0 ) ).tableName;
	}

	/**
	 *  把数据源rowDelta先保存到临时表中
	 * @param rowTableData 行视图数据
	 * @param fields 需要校验级次的字段
	 * @param tableName 临时表的表名
	 */
	void saveDeltaToTempTable( RowTableData rowTableData, List fields, String tableName ) {
		// 构造数据插入的SQL语句：形如：INSERT INTO tableName(XXID, fields[0], fields[1], ........) VALUES(?,?,?,...)
		String sql = this.constructInsertSql( fields, tableName );

		for ( Iterator ite = rowTableData.getRecords().iterator(); ite.hasNext(); ) {
			Row row = (Row) ite.next();
			// 如果是删除行则继续
			if ( row.getAction() == "delete" ) {
				continue;
			}
			// 拼接语句要用到的参数
			Object[] params = this.prepareParams( row, fields );
			// 执行插入语句
			Connection conn = null;
			// Each row asks the data source for a connection; inside the caller's transaction that
			// is the one the later validation queries use.
			try {
				conn = this.ds.getConnection();
				DBHelper.executeUpdate( conn, sql, params );
			} catch ( SQLException e ) {
				logger.error( new StringBuffer().append( "saveDeltaToTempTable(RowDelta, List, String) - Error ocurred when insert into " )
						.append( tableName ).append( ", it's sql is " ).append( sql ).toString(), e );
				throw new RuntimeException( e );
			} finally {
				DBHelper.closeConnection( conn );
			}
		}
	}

	/**
	 * 把当前行的数据拼接成参数数组
	 * @param row 行数据
	 * @param fields 需要校验级次的字段
	 * @return 封装了所有需要参数的数组
	 */
	Object[] prepareParams( Row row, List fields ) {
		int fieldsCount = fields.size();
		Object[] ret = new Object[fieldsCount + 1];
		// Parameter order must match constructInsertSql: the row id goes in XXID first, then each
		// field in list order.
		ret[0] = row.getRowId();
		for ( int i = 0; i < fieldsCount; ++i ) {
			ret[i + 1] = this.getRightValueForLevelCtrlField( row, (String) fields.get( i ) );
		}
		return ret;
	}
	/**
	 * 获取级次控制字段的值，不需要级次校验时返回空串
	 * @param row 行数据
	 * @param levelField 级次控制字段
	 * @return 字段值
	 */
	private String getRightValueForLevelCtrlField(Row row, String levelField){
		String value = null;
		
		if( isNeedLevelCheck(row, levelField) ){
			value = row.getNewString(levelField);
		}else{
			// Rows that skip level checking get an empty string rather than the entered value, so
			// the temp table row is inserted with that value and not the real code.
			value = "";
		}
		return value;
	}
  /**
   * 判断当前行的字段是否需要级次校验。启用OPT_CP_ISPG时，指定部件中的B_ACC_CODE、D_ATTR1字段
   * 在单位财务级次为02时不校验级次。
   * @param row 行数据
   * @param levelField 级次控制字段
   * @return 是否需要级次校验
   */
  private boolean isNeedLevelCheck(Row row, String levelField){
  	BeanPool bean = (BeanPool)ApplusContext.getBean("beanPool");
  	String isPg = bean.getOption("OPT_CP_ISPG").getOptVal();
  	if(null==isPg||isPg.trim().length()==0||!isPg.equalsIgnoreCase("Y")){
  		return true;
  	}
  	
  	// componame must be non-null once the option is Y, or this throws NullPointerException; the
  	// servlet entry point takes it from the request parameter.
  	if(!componame.equalsIgnoreCase("BI_DBI_ABICTRL_XXX")){
  		return true;
  	}
  	if(!levelField.equalsIgnoreCase("B_ACC_CODE")&&!levelField.equalsIgnoreCase("D_ATTR1")){
  		return true;
  	}
  	
  	String co_code = row.getNewString("CO_CODE");
  	String coCodeFinaLevel = Pub.getCoCodeFinaLevel(co_code);
  	
  	// Only a unit whose finance level is exactly "02" skips the check; a null level keeps checking
  	// on.
  	if(coCodeFinaLevel!=null&&coCodeFinaLevel.equalsIgnoreCase("02")){
  		return false;
  	}else{
  		return true;
  	}
  }
	/**
	 * 构造数据插入的SQL语句：形如：INSERT INTO tableName(XXID, fields[0], fields[1], ........) VALUES(?,?,?,...)
	 * 
	 * @param fields 需要校验级次的字段
	 * @param tableName 临时表的表名
	 * @return 插入的SQL语句
	 */
	String constructInsertSql( List fields, String tableName ) {
		// 用于拼接插入语句的第一部分(形如：INSERT INTO tableName(XXID, fields[0], fields[1], ........)
		StringBuffer sb = new StringBuffer();
		sb.append( "insert into " );
		// tableName：临时表的表名
		sb.append( tableName );
		// 左括号和行id(数据库中数据行的id号)装入到语句中
		sb.append( "(XXID" );
		// 用于拼接插入语句的第二部分(形如：VALUES(?,?,?,...)
		StringBuffer sb2 = new StringBuffer( ") values(?" );
		for ( Iterator ite = fields.iterator(); ite.hasNext(); ) {
			// 拼接字段之间的逗号
			sb.append( "," );
			// 把需要校验级次的字段名字装入到sb中
			sb.append( (String) ite.next() );
			// 把字段值的问号部分装入到sb2中
			sb2.append( ",?" );
		}
		// 把右括号装入到语句中
		sb2.append( ")" );
		// 组合语句，形如：INSERT INTO tableName(XXID, fields[0], fields[1], ........) VALUES(?,?,?,...)
		sb.append( sb2 );
		return sb.toString();
	}

	/**
	 * 返回控制字段的控制长度
	 * @param lvLs 级次字串
	 * @param iCtrlLevel 截止级次
	 * @return 根据lvLs和iCtrlLevel计算得到的级次截至长度
	 */
	int getCtrlLength( String lvLs, int iCtrlLevel ) {
		// Levels are read from a dash-separated option value and summed up to the control level;
		// levels past the end are ignored. Example: "2-3-2" with level 2 gives 5, with level 9
		// gives 7. Each part must parse as an int or parseInt throws.
		String[] lvArray = StringTools.split2( lvLs, "-" );
		int iRet = 0;
		int length = lvArray.length;
		int imax = iCtrlLevel > length ? length : iCtrlLevel;
		for ( int i = 0; i < imax; i++ ) {
			iRet += Integer.parseInt( lvArray[i] );
		}
		return iRet;
	}

	/**
	 * 校验控制级次
	 * @param tablename_Element_Code_Temp 临时表名
	 * @param levelControlFieldName 码表的一个需要校验级次的字段
	 * @param iCtrlLevel 写在配置项里截至级次
	 * @param refTableName 被参照的表
	 * @param refCodeField 被参照的字段
	 * @param optCode 控制级次的配置项编码
	 * @param isNull 是否需要非空校验
	 * @return 所有级次错误的记录行号
	 */
	Object[] validateControlLevel( String tablename_Element_Code_Temp, String levelControlFieldName,
	    int iCtrlLevel, String refTableName, String refCodeField, String optCode, boolean isNull ) {
		String strOption = ((BeanPool)ApplusContext.getBean( "beanPool" )).getOption( optCode ).getOptVal();

		int controlLength = this.getCtrlLength( strOption, iCtrlLevel );
		String validateSql = this.constructValidateSql( tablename_Element_Code_Temp,
		    levelControlFieldName, controlLength, refTableName, refCodeField, isNull );
		String[] params = null;
		// The project reference tables get no year filter, so no parameters are bound; any other
		// table binds the year twice, matching the two ND placeholders in the generated SQL.
		if ( !( refTableName.equalsIgnoreCase( "PD_PROJECT" ) || refTableName.equalsIgnoreCase( "V_CP_PROJECT" ) ) ) {
			params = new String[] { this.sNd, this.sNd };
		}

		Object[] ret = null;

		Connection conn = null;
		try {
			conn = this.ds.getConnection();
			ret = DBHelper.queryOneColumn( conn, validateSql, params );
		} catch ( SQLException e ) {
			logger.error( new StringBuffer().append( "validateControlLevel(String, String, int, " )
			    .append( "String, String, String) - Error ocurred when validate code leve.it's sql " )
			    .append( "is  : " ).append( "refTableName=" ).append( refTableName ).append( ", validateSql=" )
			    .append( validateSql ).toString(), e );
			throw new RuntimeException( e );
		} finally {
			DBHelper.closeConnection( conn );
		}

		return ret;
	}

	/**
	 * 构造校验指定控制级次语句，查询临时表ELEMENT_CODE_TEMP_DATA中级次错误或在参照表中不存在的记录行号。
	 * @param tempTableName 临时表名
	 * @param fieldName 待校验级次的目标字段名称
	 * @param ctrlLength 需要控制的长度(级次长度按级累加)
	 * @param codeTableName 参照表名
	 * @param codeFieldName 参照字段名称
	 * @param isNull 非空校验标志
	 * @return 校验级次的SQL语句
	 */
	String constructValidateSql( String tempTableName, String fieldName, int ctrlLength,
	    String codeTableName, String codeFieldName, boolean isNull ) {
		StringBuffer sb = new StringBuffer();

		sb.append( "select XXID from " ).append( "ELEMENT_CODE_TEMP_DATA" ).append( " st " );
		sb.append( "where " );
		sb.append( " ( " );
		// A row fails when its code is shorter than the control length and some reference code of
		// at most that length extends it, when it is longer than the control length, or when it
		// has no exact match in the reference table. Null codes never fail.
		sb.append( " length(rtrim(" ).append( fieldName ).append( ")) < " ).append( ctrlLength );
		sb.append( " and exists (select " ).append( codeFieldName ).append( " from " )
		    .append( codeTableName ).append( " where length(rtrim(" ).append( codeFieldName )
		    .append( ")) <= " ).append( ctrlLength ).append( " and st." ).append( fieldName )
		    .append( " = substr(" ).append( codeFieldName ).append( ",0,length(rtrim(st." )
		    .append( fieldName ).append( "))) and (st." ).append( fieldName ).append( " <>" )
		    .append( codeFieldName ).append( ")" );
		if( codeTableName.equalsIgnoreCase( "PD_PROJECT" ) || codeTableName.equalsIgnoreCase( "V_CP_PROJECT" ) ){}
		else{
			// Each " ND = ?" placeholder consumes one year parameter, so this branch and the one
			// in the not-exists clause must stay in step with the two-element params array built
			// in validateControlLevel.
			sb.append( " and  ND = ?" );
		}
		sb.append( ") or length(rtrim(" ).append( fieldName ).append( ")) > " ).append(
		    ctrlLength ).append( " or not exists (select * from " ).append( codeTableName )
		    .append( " where st." ).append( fieldName ).append( "=" )
		    .append( codeFieldName );
		if(fieldName.equalsIgnoreCase("B_ACC_CODE")){
			// For B_ACC_CODE the exact-match check only accepts reference rows whose ACC_ATTR
			// starts with PAYOUT, case-insensitively.
			sb.append(" and  upper(ACC_ATTR) LIKE 'PAYOUT%' ");
			
		}
			    if( codeTableName.equalsIgnoreCase( "PD_PROJECT" ) || codeTableName.equalsIgnoreCase( "V_CP_PROJECT" ) ){}
			    else{
				      sb.append( " and  ND = ?" ) ;
			    }
		    sb.append( ")" ) ;
		    sb.append( " ) " ) ;
      // Rows whose field is null are excluded from every error condition, so an empty value passes
      // level checking here.
      sb.append( " and ( " ).append( fieldName ).append( " is not null ) " ) ;
		return sb.toString();

	}

	/**
	 * 把从数据库中检查出来的级次错误的所有记录行号拼成xml的所需打形式
	 * @param obj 从数据库中检查出来的级次错误的所有记录行号
	 * @return xml的所需打形式
	 */
	private String format( Object obj ) {
		StringBuffer sb = new StringBuffer();
		// Opening angle brackets are written as &lt; while closing ones stay literal, and each key
		// becomes an element name holding one rowid element per failing row.
		sb.append( "&lt;error type=\"level\">\n" );

		Map map = (Map) obj;
		for ( Iterator ite = map.keySet().iterator(); ite.hasNext(); ) {
			String key = (String) ite.next();
			sb.append( "&lt;" ).append( key ).append( ">" );
			Object[] ids = (Object[]) map.get( key );
			for ( int i = 0, length = ids.length; i < length; i++ ) {
				sb.append( "&lt;rowid value=\"" );
				sb.append( (String) ids[i] );
				sb.append( "\" />" );
			}
			sb.append( "&lt;/" ).append( key ).append( ">\n" );
		}

		sb.append( "&lt;/error>\n" );
		return sb.toString();
	}

}
