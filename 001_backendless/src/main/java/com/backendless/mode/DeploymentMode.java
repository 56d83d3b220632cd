/*
 * Selects startup behaviour per deployment for the server, task manager and code runner
 * components. ONLINE and MANAGED do nothing on startup. ENTERPRISE registers the starting
 * component with a FlightControl service over HTTP. It throws if registration does not succeed,
 * which aborts the caller's startup.
 */
package com.backendless.mode;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import org.json.JSONException;
import org.json.JSONObject;

public enum DeploymentMode
{

  ONLINE
  {

    @Override
    public void initServer()
    {
    }


    @Override
    public void initTaskman()
    {
    }


    @Override
    public void initCodeRunner()
    {
    }
  },

  MANAGED
  {

    @Override
    public void initServer()
    {
    }


    @Override
    public void initTaskman()
    {
    }


    @Override
    public void initCodeRunner()
    {
    }
  },

  ENTERPRISE
  {

    @Override
    public void initServer()
    {
      initComponent( "play" );
    }


    @Override
    public void initTaskman()
    {
      initComponent( "taskman" );
    }


    @Override
    public void initCodeRunner()
    {
      initComponent( "coderunner" );
    }


    private void initComponent( String name )
    {
      // All three values come from JVM system properties set at launch; the registration URL is
      // the FlightControl host plus /flightcontrol/ and the component name, for example
      // /flightcontrol/taskman.
      final String flightcontrolAddress = "http://" + System.getProperty( "backendless.flightcontrol" );
      String regUrl = flightcontrolAddress + "/flightcontrol/" + name;
      final String ownIp = System.getProperty( "backendless.component" );
      String ownPort = System.getProperty( "http.port" );

      StringBuilder bodyBuilder = new StringBuilder();
      bodyBuilder.append( "{" );
      bodyBuilder.append( "\"host\"" ).append( ":" ).append( "\"" ).append( ownIp ).append( "\"" );

      // The port is optional: with http.port set to 9000 the body is {"host":"<component
      // value>","port":"9000"}; without it only the host field is sent.
      if( ownPort != null )
      {
        bodyBuilder.append( "," );
        bodyBuilder.append( "\"port\"" ).append( ":" ).append( "\"" ).append( ownPort ).append( "\"" );
      }

      bodyBuilder.append( "}" );

      JsonNode regBody = new JsonNode( bodyBuilder.toString() );

      HttpResponse<JsonNode> regResponse;

      try
      {
        regResponse = Unirest.post( regUrl ).body( regBody ).asJson();
      }
      catch( UnirestException e )
      {
        throw new RuntimeException( "Could not reach FlightControl server", e );
      }

      JSONObject responseJson = regResponse.getBody().getObject();

      String status;
      try
      {
        status = responseJson.getString( "status" );
      }
      catch( JSONException e )
      {
        throw new RuntimeException( "FlightControl registration failed, got response: " + responseJson.toString(), e );
      }

      // Any status other than RUNNING is treated as failure and reported with the full response; a
      // response with no status field already failed above.
      if( !status.equals( "RUNNING" ) )
        throw new RuntimeException( "FlightControl registration failed, got response: " + responseJson.toString() );

    }
  };


  public abstract void initServer();

  public abstract void initTaskman();

  public abstract void initCodeRunner();
}
