/*
 * Lists the persistence column types. Each constant carries a stored id, an initial size, an SQL
 * type template, a size validator, type names for generated client code, and a Java class.
 * getByDbId maps stored ids back to constants, and getSql and toSql build column definitions by
 * filling the template with a size. canBeCastedFromType decides which type changes are allowed.
 * getDefaultValue and getDefaultValueFromSql convert default values to and from their stored form.
 */
package com.backendless.datamodel.enums;

import com.backendless.exceptions.CommonExceptions;
import com.backendless.persistence.SpatialReferenceSystemEnum;
import com.backendless.services.persistence.validator.ColumnTypeSizeValidator;
import com.backendless.util.DateUtil;
import com.backendless.util.RequestParamsUtil;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.backendless.services.persistence.validator.ColumnTypeSizeValidator.DoubleValidator;
import static com.backendless.services.persistence.validator.ColumnTypeSizeValidator.IntegerValidator;
import static com.backendless.services.persistence.validator.ColumnTypeSizeValidator.NoValidator;
import static com.backendless.services.persistence.validator.ColumnTypeSizeValidator.StringIdValidator;

/**
 * Constant values for enum data columns.
 */
public enum DataColumnTypeEnum {
  
  /**
   * Arguments in order: id, initial size, SQL template, validator, Java codegen type, iOS codegen
   * type, Core Data type, ActionScript type, JS codegen type, Java class.
   */
  UNKNOWN             ( "0",   500, "varchar(%s)",           NoValidator,              "String",                  "NSString",   "String",       "String",       "String",       String.class    ),
  INT                 ( "1",  null, "BIGINT",                IntegerValidator,         "Integer",                 "NSNumber",   "Integer 32",   "Number",       "Number",       Long.class      ),
  /**
   * This works during constant initialization because CHARSET and COLLATION are compile-time
   * constants, so the template becomes "varchar(%s) character set utf8mb4 collate
   * utf8mb4_unicode_520_ci".
   */
  STRING              ( "2",    36, "varchar(%s) character set " + defaultCharset() + " collate " + defaultCollation(), NoValidator, "String", "NSString", "String", "String", "String", String.class),
  BOOLEAN             ( "3",     1, "TINYINT(1)",             NoValidator,              "Boolean",                 "NSNumber",   "Boolean",      "Boolean",      "Boolean",      Boolean.class   ),
  DATETIME            ( "4",  null, "DATETIME(3)",            NoValidator,              "java.util.Date",          "NSDate",     "Date",         "Date",         "Number",       Timestamp.class ),
  DOUBLE              ( "5",  null, "DOUBLE",                 DoubleValidator,          "Double",                  "NSNumber",   "Double",       "Number",       "Number",       Double.class    ),
  RELATION            ( "6",   255, "varchar(%s)",            NoValidator,              "Object",                  "NSObject",   "String",       "Object",       "Object",       Object.class    ),
  @Deprecated
  COLLECTION          ( "7",   255, "varchar(%s)",            NoValidator,              "java.util.List",          "NSArray",    "Collection",   "Array",        "Array",        Object.class    ),
  RELATION_LIST       ( "8",   255, "varchar(%s)",            NoValidator,              "java.util.List",          "NSArray",    "Collection",   "Array",        "Array",        Object.class    ),
  STRING_ID           ( "9",    36, "varchar(%s)",            StringIdValidator,        "String",                  "NSString",   "String",       "String",       "String",       String.class    ),
  TEXT                ( "10",  null, "TEXT character set " + defaultCharset() + " collate " + defaultCollation(), NoValidator, "String", "NSString", "String", "String", "String", String.class),
  FILE_REF            ( "11",   500, "varchar(%s)", NoValidator,      "String",                  "NSString",   "String",       "String",       "String",       String.class    ),

  /**
   * For spatial types the initial size slot holds an SRS id; getSql returns the template
   * unchanged, so this value is never formatted into the SQL.
   */
  GEOMETRY            ( "13", SpatialReferenceSystemEnum.CARTESIAN.getSRSId(), "GEOMETRY", NoValidator, "com.backendless.persistence.Geometry", "NSObject", "NSObject", "Object", "Object", byte[].class ),
  POINT               ( "14", SpatialReferenceSystemEnum.CARTESIAN.getSRSId(), "POINT", NoValidator, "com.backendless.persistence.Point", "NSObject", "NSObject", "Object", "Object", byte[].class ),
  LINE_STRING         ( "15", SpatialReferenceSystemEnum.CARTESIAN.getSRSId(), "LINESTRING", NoValidator, "com.backendless.persistence.LineString", "NSObject", "NSObject", "Object", "Object", byte[].class ),
  POLYGON             ( "16", SpatialReferenceSystemEnum.CARTESIAN.getSRSId(), "POLYGON", NoValidator, "com.backendless.persistence.Polygon", "NSObject", "NSObject", "Object", "Object", byte[].class ),
  LOCATION            ( "17", SpatialReferenceSystemEnum.WGS84.getSRSId(), "POINT", NoValidator, "com.backendless.persistence.Location", "NSObject", "NSObject", "Object", "Object", byte[].class ),
  PATH                ( "18", SpatialReferenceSystemEnum.WGS84.getSRSId(), "LINESTRING", NoValidator, "com.backendless.persistence.Path", "NSObject", "NSObject", "Object", "Object", byte[].class ),
  AREA                ( "19", SpatialReferenceSystemEnum.WGS84.getSRSId(), "POLYGON", NoValidator, "com.backendless.persistence.Area", "NSObject", "NSObject", "Object", "Object", byte[].class );

  private String id;
  private Integer initialSize;
  private String sql;
  private ColumnTypeSizeValidator validator;
  private String codegenJavaType;
  private String codegenIOSType;
  private String coredataIOSType;
  private String actionScriptType;
  private String codegenJSType;
  private Class<?> aClass;

  DataColumnTypeEnum(String id, Integer initialSize, String sql, ColumnTypeSizeValidator validator,
                     String codegenJavaType, String codegenIOSType, String coredataIOSType, String actionScriptType, String codegenJSType,Class<?> aClass ){
    this.id              = id              ;
    this.initialSize     = initialSize     ;
    this.sql             = sql             ;
    this.validator       = validator       ;
    this.codegenJavaType = codegenJavaType ;
    this.codegenIOSType  = codegenIOSType  ;
    this.coredataIOSType = coredataIOSType ;
    this.actionScriptType= actionScriptType;
    this.codegenJSType   = codegenJSType   ;
    this.aClass          = aClass          ;
  }

  /**
   * Scans every constant comparing stored ids. Id "12" has no constant and maps to STRING; any
   * other unmatched id, including null, throws IllegalArgumentException.
   */
  public static DataColumnTypeEnum getByDbId( String id )
  {
    for( DataColumnTypeEnum dct : values() )
    {
      if( dct.getDbId().equals( id ))
        return dct;
    }
    if( "12".equals( id ) )
    {
      return STRING;
    }
    else throw new IllegalArgumentException( "id " + id + "is not valid for persistence operation");
  }
  
  public String getDbId() {
    return id;
  }

  public boolean isMaxSizeExceeded( Object value )
  {
    return validator.isMaxSizeExceeded( value );
  }

  public String getMaxSize()
  {
    return validator.getMaxSize();
  }

  /**
   * Returns true when a column of typeToCast may become this type. STRING accepts every type
   * except TEXT; TEXT and FILE_REF accept STRING; INT accepts BOOLEAN; DATETIME accepts BOOLEAN
   * and INT; DOUBLE accepts INT; every type accepts itself.
   */
  public boolean canBeCastedFromType( DataColumnTypeEnum typeToCast )
  {
    if( this.equals( typeToCast ) )
      return true;

    // Example: STRING from DOUBLE returns true here, while STRING from TEXT falls through and ends
    // with false.
    if( this.equals( DataColumnTypeEnum.STRING ) && ! typeToCast.equals( DataColumnTypeEnum.TEXT ) )
      return true;

    if( this.equals( DataColumnTypeEnum.INT ) && ( typeToCast.equals( BOOLEAN ) ) )
      return true;

    if( this.equals( DataColumnTypeEnum.DATETIME ) && ( typeToCast.equals( BOOLEAN ) || typeToCast.equals( INT ) ) )
      return true;

    if( this.equals( DataColumnTypeEnum.TEXT ) && typeToCast.equals( STRING  ) )
      return true;

    if( this.equals( DataColumnTypeEnum.DOUBLE ) && typeToCast.equals( INT ) )
      return true;

    if( this.equals( DataColumnTypeEnum.FILE_REF ) && typeToCast.equals( STRING   ) )
      return true;

    if( this.equals( DataColumnTypeEnum.STRING ) && typeToCast.equals( FILE_REF   ) )
      return true;
    return false;
  }

  public String getId() {
    return id;
  }

  public Integer getInitialSize() {
    return initialSize;
  }

  /**
   * Uses the initial size, so UNKNOWN.toSql("name") yields "`name` varchar(500)".
   */
  public String toSql(String name){
    return toSql( name, getInitialSize() );
  }

  public String toSql( String name, Integer size) {
    return "`" + name + "` " + getSql( size );
  }

  public String getSql(){
    return getSql(getInitialSize());
  }

  /**
   * SimpleDateFormat keeps mutable state, so getDefaultValue formats with it only while holding
   * its lock.
   */
  public static final SimpleDateFormat DATETIME_DEFAULT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  public static final String CHARSET = "utf8mb4";
  public static final String COLLATION = "utf8mb4_unicode_520_ci";

  private static String defaultCharset(){
    return CHARSET;
  }

  private static String defaultCollation(){
    return COLLATION;
  }

  /**
   * Selects the name, data type and srs_id of point, linestring and polygon columns; it is
   * returned as-is by getSRSID_SQLRequest.
   */
  private final static String GET_SRSID_REQUEST = "SELECT column_name,data_type,srs_id FROM information_schema.columns WHERE table_schema='?' AND table_name='?' AND data_type IN ('point','linestring','polygon')";

  /**
   * getSql checks membership in this list to skip size formatting for the spatial types.
   */
  public final static List<DataColumnTypeEnum> spatialTypes = Collections.unmodifiableList(
      Arrays.asList( GEOMETRY, POINT, LINE_STRING, POLYGON, LOCATION, PATH, AREA ) );

  public final static boolean useSRSID = false;

  /**
   * Spatial types return their raw type name. Other types pass the size through String.format:
   * STRING with 100 gives "varchar(100) character set …", a null size gives "varchar()", and
   * templates without %s, such as "BIGINT", ignore the size.
   */
  public String getSql(Integer size) {

    if( spatialTypes.contains(this) )
    {
      return sql;
    } else
      return String.format(sql, size==null?"":size );
  }

  /**
   * Only STRING appends the size: STRING with 36 gives "STRING(36)", and with null it gives
   * "STRING(null)"; every other type returns its bare constant name.
   */
  public String typeToString(Integer size) {
    String value = this.name();
    
    if(this == DataColumnTypeEnum.STRING)
      value += "(" + size + ")";
    
    return value;
  }
    
  /**
   * Converts a client default into its stored form, returning the input unchanged when
   * RequestParamsUtil.isAnyParamNullOrEmpty accepts it. DATETIME parses a number or string through
   * DateUtil and renders it as "yyyy-MM-dd HH:mm:ss". BOOLEAN gives "1" only for "true" in any
   * case, so "yes" becomes "0". Other types pass through unchanged.
   */
  public String getDefaultValue(String defaultValue) throws CommonExceptions {
    if(RequestParamsUtil.isAnyParamNullOrEmpty(defaultValue))
      return defaultValue;
      
    switch( this ) {
    case DATETIME:
      Date date =  DateUtil.extractDateFromLongOrString(defaultValue);
      synchronized (DATETIME_DEFAULT_FORMAT) {
        return DATETIME_DEFAULT_FORMAT.format(date);
      }
    
    case BOOLEAN:
      boolean val = Boolean.parseBoolean(defaultValue.toLowerCase());
      return "" +( val ? 1 : 0);
      
    default: return defaultValue;
    }
  }
  
  /**
   * Reverses getDefaultValue. DATETIME parses "yyyy-MM-dd HH:mm:ss" and renders it as "MM/dd/yyyy
   * HH:mm:ss 'GMT'Z" with a formatter created per call, so no lock is needed. BOOLEAN maps "1" or
   * "true" to "true" and anything else, including "TRUE", to "false".
   */
  public String getDefaultValueFromSql(String defaultValue) {
    if(RequestParamsUtil.isAnyParamNullOrEmpty(defaultValue))
      return defaultValue;

    switch( this ) {
    case DATETIME:
      try {
        String DATETIME_ITEM_DB_FORMAT = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(DATETIME_ITEM_DB_FORMAT);
        Date date = formatter.parse(defaultValue);
        return DateUtil.dateToString(date, "MM/dd/yyyy HH:mm:ss 'GMT'Z");
      } catch (ParseException e) {
        // unparseable value is returned unchanged
      }
      // Reached only after a ParseException, so the original string is returned by the final line.
      break;
    case BOOLEAN:
      return "1".equals(defaultValue) || "true".equals(defaultValue) ? "true" : "false";
    }
    
    return defaultValue;
  }
  
  public String getCodegenJavaType() {
    return codegenJavaType;
  }
  
  public String getCodegenIOSType() {
    return codegenIOSType;
  }
  
  public String getCoredataIOSType() {
    return coredataIOSType;
  }
  
  public String getActionScriptType() {
    return actionScriptType;
  }
  
  public String getCodegenJSType() {
    return codegenJSType;
  }
  
  /**
   * Spatial types map to byte[], the other types map to their boxed value class or String, and
   * relation and collection types map to Object.
   */
  public Class<?> getaClass() { return aClass; }

  public static String getSRSID_SQLRequest()
  {
    return GET_SRSID_REQUEST;
  }

}
