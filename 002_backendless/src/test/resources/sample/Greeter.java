/*
 * A sample hosted service: one method returns a greeting, one does nothing, and one opens a socket
 * to the given host and port.
 */
package sample;

import com.backendless.servercode.BackendlessService;
import com.backendless.servercode.IBackendlessService;

@BackendlessService(name = "greeter", description = "Says hello")
public class Greeter implements IBackendlessService {
  public String hello(String name) {
    return "Hello, " + name;
  }

  public void ping() {
  }

  public String connect(String host, int port) throws java.io.IOException {
    try (java.net.Socket socket = new java.net.Socket(host, port)) {
      return "connected";
    }
  }
}
