package com.backendless.datamodel;

public class UserDataTableNaming
{

  private final static String USER_DATA_TABLE_PREFIX = "udt.";

  /**
   * Adds the "udt." prefix to the table name unless it is already there.
   */
  public static String toInternalName( String tableName )
  {
    // Calling this twice is harmless: "orders" becomes "udt.orders", and "udt.orders" stays
    // unchanged.
    if( tableName.startsWith( USER_DATA_TABLE_PREFIX ) )
    {
      return tableName;
    }
    return USER_DATA_TABLE_PREFIX + tableName;
  }

  /**
   * Removes the "udt." prefix from the table name if present.
   */
  public static String fromInternalName( String internalName )
  {
    if( internalName.startsWith( USER_DATA_TABLE_PREFIX ) )
    {
      return internalName.substring( USER_DATA_TABLE_PREFIX.length() );
    }
    return internalName;
  }

  /**
   * Builds a relation table name from the shortened schema, related schema and column ids.
   * @param schemaId The name of table for current schema
   * @param relatedSchemaId The name of table for related schema
   */
  public static String generateRelationTableName( String schemaId, String relatedSchemaId, String columnId )
  {
    // Parts are cut to 20, 20 and 5 characters. For example, column "address" becomes "addre", and
    // a 25-character schema id keeps its first 20.
    schemaId = schemaId.length() > 20 ? schemaId.substring( 0, 20 ) : schemaId;
    relatedSchemaId = relatedSchemaId.length() > 20 ? relatedSchemaId.substring( 0, 20 ) : relatedSchemaId;
    columnId = columnId.length() > 5 ? columnId.substring( 0, 5 ) : columnId;
    return schemaId + "." + relatedSchemaId + "." + columnId;
  }

  public static String makeObjectAclTableName( String schemaTableName )
  {
    return schemaTableName + ".acl";
  }

  public static String makeRoleAclTableName( String schemaTableName )
  {
    return schemaTableName + ".role_acl";
  }

  public static String toDataConnectorTableName( String tableName, String dataConnectorName )
  {
    return dataConnectorName + "." + tableName;
  }

  public static String fromDataConnectorTableName( String dataConnectorTableName )
  {
    // Returns the second dot-separated part, so "conn.orders" gives "orders". A name with no dot
    // throws ArrayIndexOutOfBoundsException.
    String[] parts = dataConnectorTableName.split( "\\." );
    return parts[1];
  }
}
