/*
 * Names of HTTP headers used across the code, plus the content types it recognizes, with a lookup
 * from a header value to a content type.
 */
package com.backendless.util;

public class HeaderConstants {
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String APPLICATION_ID = "application-id";
    public static final String SECRET_KEY = "secret-key";
    public static final String APPLICATION_TYPE = "application-type";
    public static final String ACTION_ID = "action-id";
    public static final String HOST = "Host";
    public static final String REFERER = "Referer";
    public static final String AUTH_KEY = "auth-key";
    public static final String ORIGIN = "Origin";
    public static final String USER_TOKEN = "user-token";
    public static final String REQUEST = "request";
    public static final String X_REQUESTED_WITH = "X-Requested-With";
    public static final String ACCEPT = "Accept";

    public enum ContentType {
        applicationJson( "application/json" ),
        multipartData( "multipart/form-data" ),
        textPlain( "text/plain" ),
        urlEncoded( "application/x-www-form-urlencoded" );

        String name;

        ContentType( String name ) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Matches by substring in declaration order, so "application/json; charset=utf-8" yields
         * applicationJson; the first constant contained in the value wins.
         */
        public static ContentType fromString( String value )
        {
            for( int i = 0; i < ContentType.values().length; i++ )
            {
                ContentType type = ContentType.values()[ i ];
                if( value.contains( type.name ) )
                    return type;
            }

            // Reached when no known content type appears in the value; a null value fails earlier,
            // at contains, with a NullPointerException.
            throw new IllegalArgumentException( "No enum constant com.backendless.util.HeaderConstants.ContentType" );
        }
    }
}
