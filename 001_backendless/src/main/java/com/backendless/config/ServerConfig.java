/*
 * A singleton that reads the internal address and the date patterns once at class load; patterns
 * are kept as strings and turned into new SimpleDateFormat objects on each call, so every caller
 * gets formatters of its own.
 */
package com.backendless.config;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

public class ServerConfig extends BackendlessConfig
{
  private static final String INTERNAL_HTTP_ADDRESS = "config.server.internalHttpAddress";
  private static final String RESPONSE_DATE_FORMAT = "config.server.responseDateFormat";
  /**
   * Patterns that dates in requests may take, comma-separated, tried in order.
   */
  private static final String DATE_FORMATS = "config.server.dateFormats";

  private static final ServerConfig instance = new ServerConfig();

  private String internalHttpAddress;
  private String responseDateFormat;
  private List<String> dateFormats;

  public static ServerConfig getInstance()
  {
    return instance;
  }

  private ServerConfig()
  {
    parseConfig();
  }

  @Override
  protected void parseConfig()
  {
    internalHttpAddress = getConfigValue( INTERNAL_HTTP_ADDRESS );
    // The default is the pattern that java.util.Date.toString prints.
    responseDateFormat = getConfigValue( RESPONSE_DATE_FORMAT, "EEE MMM dd HH:mm:ss zzz yyyy" );
    // A value of "a, b" becomes [a, b]; an unset value gives an empty list, so getDateFormatList
    // then returns no formatters.
    dateFormats = getConfigValues( DATE_FORMATS ).stream().map( String::trim ).collect( Collectors.toList() );
  }

  public String getInternalHttpAddress()
  {
    return internalHttpAddress;
  }

  /**
   * A new formatter each time: SimpleDateFormat is not thread-safe.
   */
  public SimpleDateFormat getResponseDateFormat()
  {
    return new SimpleDateFormat( responseDateFormat );
  }

  public List<SimpleDateFormat> getDateFormatList()
  {
    // A malformed pattern is not caught at load; SimpleDateFormat throws IllegalArgumentException
    // here, on every call.
    return dateFormats.stream().map( SimpleDateFormat::new ).collect( Collectors.toList() );
  }
}
