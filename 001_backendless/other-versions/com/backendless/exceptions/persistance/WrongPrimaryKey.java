package com.backendless.exceptions.persistance;

import com.backendless.commons.exception.BackendlessExceptionMessage;
import com.backendless.commons.exception.BackendlessServerException;

/**
 * contains {@link Messages} value
 * extends {@link BackendlessServerException}
 */
public class WrongPrimaryKey extends BackendlessServerException {

    /**
     * Constructs a new WrongPrimaryKey using a Messages value.
     *
     * @param message exception message
     */
    public WrongPrimaryKey(Messages message) {
        super(message);
    }

    public static class Messages extends BackendlessExceptionMessage {
        public static final Messages THERE_ARE_MORE_THEN_ONE_PK = new Messages(1139, "There more then one primary key in schema, use findById with object");
        public static final Messages NO_PRIMARY_KEY = new Messages(1141, "Table has no primary key");

        private Messages(int code, String message) {
            super(code, message);
        }
    }
}
