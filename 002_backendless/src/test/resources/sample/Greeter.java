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
}
