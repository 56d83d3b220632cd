/*
 * Kinds of transaction operation: single-row, bulk and relationship variants.
 */
package com.backendless.transaction;

public enum OperationType {
    CREATE,
    CREATE_BULK,
    UPDATE,
    UPDATE_BULK,
    DELETE,
    DELETE_BULK,
    READ_BULK,
    UPDATE_RELATIONSHIP,
    DELETE_RELATIONSHIP
}
