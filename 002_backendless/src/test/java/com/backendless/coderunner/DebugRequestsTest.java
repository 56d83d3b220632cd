/*
 * Drives a LOCAL debug session through a build and then sends it event, service and probe requests
 * through SendRequest. Each test starts a fresh ApiServer in its temporary folder and stops it
 * afterwards. Requests succeed only once "Build successfully" has appeared, so every test waits
 * for it before sending anything.
 */
package com.backendless.coderunner;

import static com.backendless.coderunner.CodeRunnerProcess.APP_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ApiServer;
import standin.SendRequest;

/**
 * Requests for the debugged application, taken from its own list by the session after build.
 */
class DebugRequestsTest {
  @TempDir
  Path dir;
  /**
   * A new server per test, created in startServer and stopped in stopServer, so tests share no
   * state.
   */
  ApiServer server;

  @BeforeEach
  void startServer() throws Exception {
    server = new ApiServer(0, dir.resolve("server"));
    server.start();
  }

  @AfterEach
  void stopServer() {
    server.stop();
  }

  @Test
  void builtCodeAnswersEventsServicesAndTheProbe() throws Exception {
    Path classes = CodeRunnerProcess.compileSample(dir.resolve("classes"));
    // The credentials plus the class folder of the freshly compiled sample; the session is closed,
    // and killed if needed, when the try ends.
    try (CodeRunnerProcess session = CodeRunnerProcess.local(dir, server.getPort(), LocalSessionTest.CREDENTIALS + "\nlocation.classes = " + classes)) {
      session.type("build\n");
      session.waitFor("Build successfully");

      SendRequest sender = new SendRequest();
      // Event call: handler sample.OrderHandler, event id 101, target Order, argument list
      // [{"name":"o1"}].
      String event = sender.run(sender.parseOptions(new String[] {"event", APP_ID, "sample.OrderHandler", "101", "Order", "[{\"name\":\"o1\"}]"}));
      // Whitespace is removed first because the answer is formatted with spaces (as in "arguments"
      // : ...); the handler is expected to return the object with checked set to true.
      assertTrue(event.replaceAll("\\s", "").contains("{\"name\":\"o1\",\"checked\":true}"), event);

      String service = sender.run(sender.parseOptions(new String[] {"service", APP_ID, "sample.Greeter", "hello", "[\"Bob\"]"}));
      assertTrue(service.contains("\"arguments\" : \"Hello, Bob\""), service);

      // The probe answer has to match the whole string exactly.
      assertEquals("probe answered", sender.run(sender.parseOptions(new String[] {"probe", APP_ID})));
    }
  }

  @Test
  void javaExecutorRunsTheHandlersToo() throws Exception {
    Path classes = CodeRunnerProcess.compileSample(dir.resolve("classes"));
    // The same session with the JAVA executor chosen, so the same event must come back changed in
    // the same way.
    try (CodeRunnerProcess session = CodeRunnerProcess.local(dir, server.getPort(), LocalSessionTest.CREDENTIALS + "\nlocation.classes = " + classes
            + "\nsystem.executor = JAVA")) {
      session.type("build\n");
      session.waitFor("Build successfully");

      SendRequest sender = new SendRequest();
      String event = sender.run(sender.parseOptions(new String[] {"event", APP_ID, "sample.OrderHandler", "101", "Order", "[{\"name\":\"o1\"}]"}));
      assertTrue(event.replaceAll("\\s", "").contains("{\"name\":\"o1\",\"checked\":true}"), event);
    }
  }
}
