/*
 * Config provider that asks a flight-control service for redis, mongodb and mariadb host lists
 * when constructed. It then answers analytics database, redis and three JDBC connection keys from
 * the first host of each list. Every other key falls through to the file-based lookup of the
 * parent class.
 */
package com.backendless.config;

import com.backendless.db.Databases;
import com.backendless.exceptions.config.InitializationConfigException;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class RemoteConfigProvider extends FileConfigProvider {

  /**
   * Read once at class load. An unset property leaves the literal text null in the address.
   */
  private static final String FLIGHTCONTROL_ADDRESS = "http://" + System.getProperty( "backendless.flightcontrol" );

  /**
   * Maps each service name to the host strings the service returned, each either "host" or
   * "host:port".
   */
  private Map<String, List<String>> hosts = new HashMap<>();

  public RemoteConfigProvider() {
    // Three blocking HTTP calls in order. Any request failure becomes a RuntimeException, so
    // construction fails and no partial provider exists.
    initializeHosts( "redis" );
    initializeHosts( "mongodb" );
    initializeHosts( "mariadb" );
  }

  private void initializeHosts( String service ) {
    try {
      HttpResponse<JsonNode> response = Unirest.get( FLIGHTCONTROL_ADDRESS + "/flightcontrol/" + service ).asJson();
      JSONArray array = response.getBody().getArray();
      // Each call replaces the service's list. A response with an empty array leaves an empty
      // list, and later lookups on it throw IndexOutOfBoundsException.
      hosts.put( service, new ArrayList<>() );
      for( int i = 0; i < array.length(); i++ ) {
        hosts.get( service ).add( array.getString( i ) );
      }
    } catch( UnirestException e ) {
      throw new RuntimeException( e );
    }
  }

  @Override
  public String getConfigValue( String path ) throws InitializationConfigException {
    // Only the first mongodb entry is used. For "db1:27017" the host is "db1" and the port is
    // "27017". For "db1" the host is "db1" and the port is null.
    if( path.equals( "./analytics/db/host" ) ) {
      String mongodbAddress = hosts.get( "mongodb" ).get( 0 );
      return mongodbAddress.contains( ":" ) ? mongodbAddress.split( ":" )[ 0 ] : mongodbAddress;
    } else if( path.equals( "./analytics/db/port" ) ) {
      String mongodbAddress = hosts.get( "mongodb" ).get( 0 );
      return mongodbAddress.contains( ":" ) ? mongodbAddress.split( ":" )[ 1 ] : null;
    } else if( path.equals( String.format( "./connections/connection[db='%s']/", Databases.main_backendless.name() ) + "url" ) ) {
      return "jdbc:mysql:loadbalance://" + hosts.get( "mariadb" ).get( 0 ) + "/main_backendless?zeroDateTimeBehavior=convertToNull&autoReconnect=true&allowMultiQueries=true";
    } else if( path.equals( String.format( "./connections/connection[db='%s']/", Databases.backendless.name() ) + "url" ) ) {
      return "jdbc:mysql:loadbalance://" + hosts.get( "mariadb" ).get( 0 ) + "/?zeroDateTimeBehavior=convertToNull&autoReconnect=true&allowMultiQueries=true";
    } else if( path.equals( String.format( "./connections/connection[db='%s']/", Databases.ip2location.name() ) + "url" ) ) {
      return "jdbc:mysql:loadbalance://" + hosts.get( "mariadb" ).get( 0 ) + "/ip2location?zeroDateTimeBehavior=convertToNull&autoReconnect=true&allowMultiQueries=true";
    } else if( path.equals( "./redis/master/host" ) || path.equals( "./redis/slave/host" ) ) {
      String redisAddress = hosts.get( "redis" ).get( 0 );
      return redisAddress.contains( ":" ) ? redisAddress.split( ":" )[ 0 ] : redisAddress;
    } else if( path.equals( "./redis/master/port" ) || path.equals( "./redis/slave/port" ) ) {
      String redisAddress = hosts.get( "redis" ).get( 0 );
      return redisAddress.contains( ":" ) ? redisAddress.split( ":" )[ 1 ] : null;
    } else
      return super.getConfigValue( path );
  }

}
