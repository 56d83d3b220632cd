/*
 * Supplies request headers and accepts response headers; response puts do nothing unless the
 * single-pair method is overridden.
 */
package com.backendless.context;

import java.util.Map;

public interface IHeadersProvider
{
  Map<String, String> getRequestHeaders();

  default void putResponseHeader( String key, String value ){}

  default void putResponseHeader( Map<String, String> headers ){
    if( headers != null )
      headers.forEach( this::putResponseHeader );
  }
}
