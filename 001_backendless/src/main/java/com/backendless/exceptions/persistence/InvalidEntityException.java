/*
 * Server exception for rejected entity data, carrying a BackendlessExceptionMessage. The nested
 * Messages class supplies fixed constants and static factories that insert the offending property,
 * column or value into the text. Several codes are shared by different texts (8001, 1007 and 2004
 * each appear twice), so a code alone does not identify which message was raised.
 */
package com.backendless.exceptions.persistence;

import com.backendless.commons.exception.BackendlessExceptionMessage;
import com.backendless.commons.exception.BackendlessServerException;

import java.util.List;
import java.util.Map;

public  class InvalidEntityException extends BackendlessServerException
{
  /**
   * A fixed serialVersionUID keeps serialized instances compatible.
   */
  private static final long serialVersionUID = -1377845181798740100L;

  public InvalidEntityException(BackendlessExceptionMessage message) {
    super(message);
  }

  public InvalidEntityException(BackendlessExceptionMessage message, Throwable throwable) {
    super(message, throwable);
  }

  /**
   * Each factory builds a new instance per call, while the constants are shared single instances.
   */
  public static class Messages extends BackendlessExceptionMessage {


    protected Messages(int value, String message) {
       super( value, message );
    }

    public static final Messages ID_PROPERTY_REJECTED = new Messages(1003, "Cannot persist object. Property 'objectId' must be set by the server. Make sure the property is not initialized when saving new object.");
    public static final Messages EMPTY_COLUMN_NAME = new Messages(8002, "Column name cannot be empty.");
    public static final Messages CREATE_USER_IN_RELATION_PROHIBITED = new Messages(8011, "Users can only be added as related objects by specifying their valid object ID, all other values are ignored. For creating Users please use User API.");
    public static final Messages WRONG_ENTITY_PROPERTIES_CASE = new Messages(8014, "Properties 'created','updated' and 'objectId' should be specified in lowercase only.");
    public static final Messages WRONG_JSON_FORMAT = new Messages(8031, "Could not save entity: unsupported json form.");
    public static final Messages OBJECTID_MISSING_IN_FIND = new Messages(1034, "Unable to retrieve object. Property objectId is missing.");
    public static final Messages OBJECTID_MISSING_IN_REMOVE = new Messages(1032, "Unable to remove the object. Property objectId is missing." );

    public static Messages USER_DATA_TABLE_RELATION_NOT_FOUND(String message)
    {
      return new Messages(8021, "UserDataTableRelationEntity for '" + message + "' not found.");
    }

    public static Messages COLLECTION_PROPERTY_REJECTED(String message)
    {
      return new Messages(8044, "Cannot save entity with primitive collection property " + message);
    }

    public static Messages DUPLICATE_PROPERTY(String message)
    {
      return new Messages(8001, "Duplicate property: " + message);
    }

    public static Messages CUSTOM_REGEX_MISMATCH(String message)
    {
      return new Messages(8023, "Validation for the '" + message + "' property failed. Property value does not match the required pattern.");
    }

    public static Messages DUPLICATE_COLUMN_NAME(String message)
    {
      return new Messages(8001, "Column with name '" + message + "' already exists. Please, choose a unique name for the column.");
    }

    /**
     * Produces the same code and text as DataObjectNotFoundException, but as a message object
     * rather than a thrown type.
     */
    public static Messages ENTITY_NOT_FOUND(String message)
    {
      return new Messages(1000, "Entity with ID " + message + " not found");
    }

    public static Messages INCONSISTENT_RELATED_COLLECTION(String message)
    {
      return new Messages(1022, "All related objects for a property must be of the same type. Property name - " + message);
    }

    /**
     * Strips the brackets from List.toString: ["created", "updated"] becomes "[created, updated]",
     * then "created, updated". An empty list gives "[]", and substring(1, 1) yields "".
     */
    public static Messages SYSTEM_FIELDS_BULK_UPDATE_PROHIBITED(List<String> systemProps) {
      String propsStr = systemProps.toString();
      int size = propsStr.length();
      String inject = propsStr.substring(1, size - 1);
      return new Messages(1036, String.format("Bulk update operation is prohibited for the system columns: %s", inject));
    }

    /**
     * Only the map's keys appear in the text; the values are ignored. The declared return type is
     * the base message class, although a Messages instance is returned.
     */
    public static BackendlessExceptionMessage COLUMNS_TYPE_MISMATCH(Map<String, Object> modifyingProperties)
    {
      return new Messages(1007, wrongColumnTypeMessage(modifyingProperties));
    }

    public static BackendlessExceptionMessage COLUMNS_TYPE_MISMATCH_EXTERNAL(String message)
    {
      return new Messages(1007, "Unable to save object - invalid data type for properties: " + message);
    }

    public static BackendlessExceptionMessage INVALID_COLUMN_NAME(String message)
    {
      return new Messages(2004, "Property name contains invalid characters: " + message);
    }

    public static BackendlessExceptionMessage BAD_COLUMN_NAME(String message)
    {
      return new Messages(2005, "Wrong property name: " + message);
    }

    public static BackendlessExceptionMessage INVALID_SCHEMA_NAME(String message)
    {
      return new Messages(2004, "Wrong schema: " + message);
    }

    public static BackendlessExceptionMessage NUMBER_TOO_BIG(String message)
    {
      return new Messages(2014, "Number value is too big: " + message);
    }

    /**
     * Keys are joined with ", " in the map's iteration order, e.g. keys age and name give "...
     * properties - age, name. You can change the property type in developer console."
     */
    private static String wrongColumnTypeMessage(Map<String, Object> modifyingProperties )
    {
      return  "Unable to save object - invalid data type for properties - "
              + String.join( ", ", modifyingProperties.keySet() )
              + ". You can change the property type in developer console.";
    }

    /**
     * Code 2027, with the property inserted unquoted.
     */
    public static Messages PROPERY_CANT_BE_EMPTY(String property) {
      return new Messages(2027, "Property " + property + " can not be empty");
    }

  }

}
