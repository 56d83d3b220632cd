/*
 * startMonitoring binds the port in the caller's thread, so a port in use fails there with
 * IOException. Accepting then runs on a daemon thread that gives each socket a daemon TelnetClient
 * thread of its own, so neither kind keeps the JVM alive.
 */
package com.backendless.monitoring;

import com.backendless.monitoring.network.TelnetClient;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The telnet monitoring service: accepts on Config.PORT, one client thread per connection.
 */
public class Monitoring
{
  private static final Logger log = LoggerFactory.getLogger( Monitoring.class );

  public void startMonitoring() throws IOException
  {
    // Config.PORT must be set before this call; 0 binds an ephemeral port.
    ServerSocket serverSocket = new ServerSocket( Config.PORT );
    Thread acceptor = new Thread( () -> {
      // The loop ends only once the socket is closed; a failed accept is logged and the loop goes
      // on.
      while( !serverSocket.isClosed() )
      {
        try
        {
          Socket socket = serverSocket.accept();
          Thread client = new Thread( new TelnetClient( socket ), "Telnet client " + socket.getRemoteSocketAddress() );
          client.setDaemon( true );
          client.start();
        }
        catch( IOException e )
        {
          log.error( "Monitoring connection failed", e );
        }
      }
    }, "Monitoring" );
    acceptor.setDaemon( true );
    acceptor.start();
    log.info( "Monitoring listens on port {}", Config.PORT );
  }
}
