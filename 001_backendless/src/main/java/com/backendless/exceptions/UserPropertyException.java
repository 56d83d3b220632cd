/*
 * Defines the server exception for user-property errors together with its catalogue of messages,
 * each pairing a code in the 3000s with text. Callers take a fixed constant, or call a factory
 * that formats a property name, type or caller text into the message. They then pass it to a
 * constructor, along with the cause when there is one. Some codes are shared by more than one
 * message.
 */
package com.backendless.exceptions;

import com.backendless.commons.exception.BackendlessExceptionMessage;
import com.backendless.commons.exception.BackendlessServerException;
import com.backendless.datamodel.enums.DataColumnTypeEnum;

public class UserPropertyException extends BackendlessServerException {

    /**
     * The DEFAULT_VALUE_TOO_LONG text below writes the same 200 as a literal, so changing this
     * constant leaves that message unchanged.
     */
    public static final int MAX_USER_PROPERTY_VALUE_LENGTH = 200;

    public UserPropertyException(BackendlessExceptionMessage message) {
        super( message );
    }

    /**
     * Keeps the underlying failure as the cause alongside the message.
     */
    public UserPropertyException(BackendlessExceptionMessage message, Throwable e) {
        super( message, e );
    }

    public static class Messages extends BackendlessExceptionMessage {

        public static Messages PROPERTY_NAME_RESERVED = new Messages(3016, "Property name is reserved for system purposes");
        /**
         * e.g. "phone" gives "User property with name 'phone' already exists."
         */
        public static Messages PROPERTY_EXISTS(String propertyName) {
            return new Messages(3017, String.format( "User property with name '%s' already exists.", propertyName));
        }

        /**
         * Uses 3017 like PROPERTY_EXISTS, so a client must read the text to know whether the name
         * clashed or was absent.
         */
        public static Messages PROPERTY_DOESNOT_EXIST(String propertyName) {
            return new Messages(3017, String.format( "User property with name '%s' does not exist.", propertyName));
        }

        public static Messages PROPERTY_IDENTITY_EXISTS(String identity, String value) {
            return new Messages(3018, String.format( "User with identity '%s' already exists", identity, value));
        }

        public static Messages IDENTITY_IS_WRONG = new Messages(3021, "Database cannot identity property that is not selected or not required.");

        public static Messages ONE_IDENTITY = new Messages(3022, "Database must contain one identity property");

        public static Messages IDENTITY_SHOULD_BE_REQUIRED_AND_SELECTED = new Messages(3023, "Identity property should be required.");

        /**
         * e.g. "userId" gives "Missing parameter 'userId'."
         */
        public static Messages MISSING_PARAMETER(String parameterName) {
            return new Messages(3019, String.format("Missing parameter '%s'.", parameterName));
        }

        public static Messages IDENTITY_PROPERTY_VALUES_ARE_NOT_UNIQUE = new Messages(3024, "Existing values are not unique for the new Identity");

        public static Messages PASSWORD_CANNOT_BE_IDENTITY = new Messages(3025, "Property password cannot be identity.");

        public static Messages IDENTITY_CANNOT_BE_DATE_OR_BOOLEAN = new Messages(3026, "A type of the property marked as identity cannot be date, text or boolean.");

        public static Messages CANNOT_DELETE_IDENTITIY = new Messages(3065, "Cannot delete identity property.");

        public static Messages TOO_MANY_IDENTITY_PROPERTIES = new Messages(3027, "There is more than one identity property.");

        public static Messages WRONG_VALUE_TYPE(String propertyName) {
            return new Messages(3049, String.format("Wrong value type for property '%s'.", propertyName));
        }

        /**
         * The expected type is the enum's toString() text, giving "Wrong value type for property
         * 'age'. Expected '...' type." for "age".
         */
        public static Messages WRONG_VALUE_TYPE(String propertyName, DataColumnTypeEnum dateTypeEnum) {
            return new Messages(3049, String.format("Wrong value type for property '%s'. Expected '%s' type.", propertyName, dateTypeEnum.toString()));
        }

        public static Messages COULD_NOT_CHANGE_PROPERTY_TYPE = new Messages(3056, "Could not change user property type, because there are users with values that could not be converted to selected type.");

        /**
         * Code 3073 is also used by DEFAULT_VALUE_FAIL, which carries the caller's text instead.
         */
        public static Messages COULD_NOT_CHANGE_NULL_TO_REQUIRED = new Messages(3073, "Could not change user property. Required or identity property should not contain 'null' values in existing users.");

        public static Messages PERSISTENCE_LAYER_EXCEPTION(String propertyName, String message) {
            // Positional %1$s and %2$s fix the order, e.g. ("email", "Duplicate entry") gives
            // "Could not update 'email'. Duplicate entry".
            return new Messages(3072, String.format("Could not update '%1$s'. %2$s", propertyName, message));
        }

        public static Messages DEFAULT_VALUE_TOO_LONG = new Messages(3063, "The number of characters exceeds the limit of 200");
        public static Messages PROPERTIES_DESCRIBE_FAIL = new Messages(3064, "Could not get user properties");

        public static Messages DEFAULT_VALUE_FAIL(String insideMessage) {
            return new Messages(3073, insideMessage);
        }

        public static final Messages MISSING_EMAIL_WHILE_REQUEST_CONFIRMATION_ENABLED = new Messages(3079, "Could not delete property 'email' while 'Require Email Confirmation' is enabled");

        public static final Messages SOCIAL_IDENTITY_CANNOT_BE_CHANGED = new Messages(3096, "Identity for social user cannot be changed");

        /**
         * Private, so messages of this type can only be created by code inside
         * UserPropertyException.
         */
        private Messages(int value, String message) {
            super(value, message);
        }
    }
}
