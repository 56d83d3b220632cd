/*
 * Builds the runner's configuration by asking a flight-control service over HTTP for host lists.
 * The first play host becomes the server URL, and the first redis host becomes both the Redis
 * master and the slave. Both lookups are blocking GET requests made in the constructor, so
 * creating the provider needs that service to be reachable.
 */
package com.backendless.coderunner.config;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import org.json.JSONArray;

public class RemoteConfigProvider extends ConfigProvider
{
  private static final String FLIGHTCONTROL_ADDRESS = "http://" + System.getProperty( "backendless.flightcontrol" );

  public RemoteConfigProvider()
  {
    JSONArray playHosts = retrieveHosts( "play" );
    JSONArray redisHosts = retrieveHosts( "redis" );

    SERVER_URL = "http://" + playHosts.getString( 0 );
    String address = redisHosts.getString( 0 );
    // An entry such as h:6379 gives host h and port 6379. An entry without a colon is used whole
    // as the host, and the port is left null.
    REDIS_MASTER_HOST = REDIS_SLAVE_HOST = address.contains( ":" ) ? address.split( ":" )[ 0 ] : address;
    REDIS_MASTER_PORT = REDIS_SLAVE_PORT = address.contains( ":" ) ? Integer.valueOf( address.split( ":" )[ 1 ] ) : null;
  }

  private JSONArray retrieveHosts( String service )
  {
    try
    {
      HttpResponse<JsonNode> response = Unirest.get( FLIGHTCONTROL_ADDRESS + "/flightcontrol/" + service ).asJson();
      return response.getBody().getArray();
    }
    catch( UnirestException e )
    {
      // The unchecked wrapper lets a failed lookup abort construction without a throws clause.
      throw new RuntimeException( e );
    }
  }
}
