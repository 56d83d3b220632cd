/*
 * Server exception for data-management and schema operations, carrying a
 * BackendlessExceptionMessage with a numeric code and text. The nested Messages class holds fixed
 * messages as shared constants, codes 1145 to 1161. Parameterised messages, codes 1163 to 1169,
 * come from static factories that build a new instance on every call.
 */
package com.backendless.exceptions.management;

import com.backendless.commons.exception.BackendlessExceptionMessage;
import com.backendless.commons.exception.BackendlessServerException;
import com.backendless.exceptions.datamodel.DatamodelExceptionMessage;

public class DataManagementException extends BackendlessServerException
{

  /**
   * A fixed serialVersionUID keeps the serialized form compatible across builds.
   */
  private static final long serialVersionUID = -5293280819419247778L;

  public DataManagementException(BackendlessExceptionMessage message)
  {
    super( message );
  }

  public DataManagementException(BackendlessExceptionMessage message, Throwable throwable)
  {
    super( message, throwable );
  }

  public static class Messages extends DatamodelExceptionMessage
  {
    /**
     * Each constant is a single shared instance. The codes are not contiguous: 1146, 1150 and 1153
     * are unused here.
     */
    public static final Messages UPDATE_COLUMN_FAILED = new Messages(1145, "Update column failed");
    public static final Messages ADD_RELATION_FAILED = new Messages(1147, "Add relation failed");
    public static final Messages USERS_TABLE_OPERATION_PROHIBITED = new Messages(1148, "Operations in the Users table are prohibited. Use UserProperty service");
    public static final Messages TOO_MANY_COLUMNS = new Messages(1149, "The maximum number of columns is reached. Adding new column failed");
    public static final Messages LIMIT_IS_REACHED = new Messages(1151, "The maximum number of columns is already reached. Update column failed");
    public static final Messages COLUMN_WITH_THE_SAME_NAME_EXISTS = new Messages(1152, "Column with the same name already exists");
    public static final Messages RESERVED_TABLE_NAME = new Messages(1154, "Could not add new table. This name is reserved, please choose another table name");
    /**
     * The constant and the DUPLICATE_ENTRY(String) factory share a name, which Java allows because
     * fields and methods live in separate namespaces. The factory uses code 1166 and names the
     * column.
     */
    public static final Messages DUPLICATE_ENTRY = new Messages(1155, "Duplicate entry");
    public static final Messages REQUIRED_COLUMN_ALREADY_CONTAINS_NULLS = new Messages(1156, "Unable to set not null (required) constraint because column already contains nulls. Please, remove null entries");
    public static final Messages INVALID_UNIQUE_REL_FOR_ONE_TO_MANY = new Messages(1157, "Unable to set unique constraints for one-to-many relation");
    public static final Messages UNABLE_ADD_INDEX_FOR_RELATION = new Messages(1158, "Unable to add index for relation column");
    public static final Messages INVALID_UNIQUE_DUPLICATES = new Messages(1159, "Cannot assign the constraint, there are duplicate values in the column.");
    public static final Messages INSPECTION_IN_PROGRESS = new Messages(1160, "External database inspection is already in progress");
    public static final Messages TABLE_WITH_THE_SAME_NAME_EXISTS = new Messages(1161, "Table with the same name already exists");


    /**
     * Protected, so outside code obtains instances only from the constants and factories, while
     * subclasses may add their own messages.
     */
    protected Messages(int code, String message)
    {
      super( code, message );
    }

    /**
     * The argument is inserted as-is, e.g. "Users" gives "Operation over system column Users is
     * prohibited".
     */
    public static Messages OPERATION_PROHIBITED(String tableName)
    {
      return new Messages(1163, "Operation over system column " + tableName + " is prohibited");
    }

    public static Messages UPDATE_COLUMN_TYPE_FORBIDDEN(String supportedTypes)
    {
      return new Messages(1164, "Updating column type failed. Changing column to type " + supportedTypes + " will lead to loss of data.");
    }

    public static Messages DUPLICATE_ENTRY(String columnName)
    {
      return new Messages(1166, "Duplicate entry for column '" + columnName + "'");
    }

    public static Messages UNABLE_REMOVE_RELATION(String relationName)
    {
      return new Messages(1167, "Could not remove relation. First disable not null (required) relation for column '" + relationName + "'");
    }

    /**
     * The table comes first in the parameters but the column comes first in the text, e.g.
     * ("Person", "age") gives "Column 'age' not doesn't exist in table 'Person'".
     */
    public static Messages TABLE_COLUMN_DOES_NOT_EXIST(String tableName, String columnName)
    {
      return new Messages(1169, "Column '" + columnName + "' not doesn't exist in table '" + tableName + "'");
    }
  }
}
