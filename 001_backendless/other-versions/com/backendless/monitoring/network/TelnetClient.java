/*
 * Serves one monitoring connection when run. It reads lines from the socket and splits each into
 * words. It passes the first word and the whole word array to the MonitoringHolder singleton, then
 * writes the returned text back to the same socket. The word exit closes the socket; end of stream
 * or any exception also ends the loop.
 */
package com.backendless.monitoring.network;

import com.backendless.monitoring.MonitoringHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class TelnetClient implements Runnable
{
  private Socket socket;
  private InputStream is;
  private OutputStream os;

  public TelnetClient( Socket pSocket ) throws IOException
  {
    this.socket = pSocket;
    this.is = pSocket.getInputStream();
    this.os = pSocket.getOutputStream();
  }

  @Override
  public void run()
  {
    try( BufferedReader br = new BufferedReader( new InputStreamReader( is ) ) )
    {
      String tp;
      while( ( tp = br.readLine() ) != null )
      {
        // Limit -1 keeps trailing empty fields, so an empty line yields [""] and args[0] always
        // exists.
        String[] args = tp.split( " ", -1 );

        if( args[ 0 ].equals( "exit" ) )
        {
          socket.close();
          return;
        }

        String txt = MonitoringHolder.getInstance().handleMonitoringCommand( args[ 0 ], args );
        os.write( txt.getBytes() );
        Thread.sleep( 50 );
      }
    }
    catch( Exception ex )
    {
      ex.printStackTrace();
    }
  }
}
