/*
 * Serves one telnet connection. Each line is split on single spaces, and the first word plus the
 * whole word array go to the monitoring holder, whose reply is written back with a newline. The
 * exit word closes the socket; end of input also ends the loop.
 */
package com.backendless.monitoring.network;

import com.backendless.monitoring.MonitoringHolder;
import com.backendless.monitoring.commands.CommandExit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class TelnetClient implements Runnable {

  private Socket socket;
  private InputStream is;
  private OutputStream os;

  public TelnetClient(Socket clientSocket) throws IOException {
    socket = clientSocket;
    is = clientSocket.getInputStream();
    os = clientSocket.getOutputStream();
  }

  @Override
  public void run() {
    try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
      String line;
      while ((line = br.readLine()) != null) {
        // A limit of -1 keeps trailing empty strings, so "cache get " gives three words, the last
        // one empty.
        String[] args = line.split(" ", -1);
        if (args[0].equals(CommandExit.COMMAND)) {
          socket.close();
          return;
        }
        String txt = MonitoringHolder.getInstance().handleMonitoringCommand(args[0], args) + "\n";
        os.write(txt.getBytes());
        // Waits 50 ms after each reply before reading the next line.
        Thread.sleep(50);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
