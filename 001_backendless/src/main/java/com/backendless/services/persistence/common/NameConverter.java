/*
 * Truncates a column name to at most MAX_SQL_COLUMN_NAME (64) characters and returns shorter names
 * unchanged.
 */
package com.backendless.services.persistence.common;

public class NameConverter {
    public static final int MAX_SQL_COLUMN_NAME = 64; //corresponds to MySQL column name limit

    public static String getFullColumnName( String columnName ) {
        if( columnName.length() > MAX_SQL_COLUMN_NAME)
            return columnName.substring(0, MAX_SQL_COLUMN_NAME);
        return columnName;
    }
}
