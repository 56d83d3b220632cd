/*
 * init starts one JDK HttpServer whose root context calls the supplied check on each request and
 * replies with its code as both status and body; stop halts it at once and clears the field so
 * init can start another. Both methods lock the class, so they never interleave.
 */
package com.backendless.healthcheck;

import com.backendless.coderunner.config.ConfigFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.OptionalInt;
import java.util.function.Supplier;

/**
 * Answers every HTTP request with the status code that the check gives, on the management port;
 * nothing listens when no port is set.
 */
public final class HealthCheckHttpServer
{
  private static HttpServer server;

  private HealthCheckHttpServer()
  {
  }

  public static synchronized void init( Supplier<HealthCheckResponse> check )
  {
    OptionalInt port = ConfigFactory.getConfig().getManagementHttpPort();
    // A second init while a server runs is ignored and keeps the first check.
    if( !port.isPresent() || server != null )
      return;

    try
    {
      // Backlog 0 lets the system choose; if binding fails, server stays null and a later init may
      // try again.
      server = HttpServer.create( new InetSocketAddress( port.getAsInt() ), 0 );
    }
    catch( IOException e )
    {
      throw new UncheckedIOException( e );
    }
    server.createContext( "/", exchange -> {
      int code = check.get().getCode();
      byte[] body = String.valueOf( code ).getBytes();
      // A check giving 503 sends status 503 and body "503", encoded in the platform default
      // charset.
      exchange.sendResponseHeaders( code, body.length );
      try( OutputStream os = exchange.getResponseBody() )
      {
        os.write( body );
      }
    } );
    server.start();
  }

  public static synchronized void stop()
  {
    if( server != null )
    {
      server.stop( 0 );
      server = null;
    }
  }
}
