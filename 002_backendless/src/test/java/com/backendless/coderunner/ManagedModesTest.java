/*
 * Starts CLOUD workers in the MANAGED and ENTERPRISE deployment modes, chosen through the
 * DEPLOYMENT_MODE environment variable, and sends them the sample service call. Before each test
 * the sample is compiled into the repository layout that the worker reads. In ENTERPRISE mode the
 * FlightControl address points at the ApiServer, which can refuse the worker or record its
 * registration. In the last test, a Redis key whose name holds the worker's pid is removed by hand
 * to stop it.
 */
package com.backendless.coderunner;

import static com.backendless.coderunner.CodeRunnerProcess.APP_ID;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;
import standin.ApiServer;
import standin.SendRequest;

/**
 * Installations that are not ONLINE: MANAGED runs unlimited and without the sandbox; ENTERPRISE
 * registers with FlightControl and keeps a key that only it may refresh.
 */
class ManagedModesTest {
  @TempDir
  Path dir;
  ApiServer server;

  @BeforeEach
  void start() throws Exception {
    server = new ApiServer(0, dir.resolve("server"));
    server.start();
    // Folder layout is repo/<lowercased app id>/v1/classes, matching "--path v1" in hello.
    CodeRunnerProcess.compileSample(dir.resolve("repo").resolve(APP_ID.toLowerCase()).resolve("v1").resolve("classes"));
    Files.createDirectories(dir.resolve("worker"));
  }

  @AfterEach
  void stop() {
    server.stop();
  }

  CodeRunnerProcess worker(String mode, String... jvmOptions) throws Exception {
    // The repo path is given with a trailing "/"; the JVM options are passed on and end up right
    // after the java binary.
    return new CodeRunnerProcess(dir.resolve("worker"), "system.type = CLOUD\nsystem.server.url = http://127.0.0.1:" + server.getPort()
            + "\nsystem.repo.path = " + dir.resolve("repo") + "/", Collections.singletonMap("DEPLOYMENT_MODE", mode), jvmOptions);
  }

  static String hello() throws Exception {
    SendRequest sender = new SendRequest();
    // The same cloud call to sample.Greeter.hello with ["Bob"] that ConsulModeTest sends.
    return sender.run(sender.parseOptions(new String[] {"--cloud", "--path", "v1", "service", APP_ID, "sample.Greeter", "hello", "[\"Bob\"]"}));
  }

  @Test
  void managedWorkerRunsRequestsWithoutTheSandbox() throws Exception {
    try (CodeRunnerProcess worker = worker("MANAGED")) {
      worker.waitFor("CodeRunner(tm) Backendless Debugging Utility");
      assertTrue(hello().contains("\"arguments\" : \"Hello, Bob\""));
      // The managed worker must run the request without any setSecurityManager message in its
      // output.
      assertFalse(worker.output().contains("setSecurityManager"));
    }
  }

  @Test
  void enterpriseWorkerStopsWhenFlightControlRefusesIt() throws Exception {
    try (CodeRunnerProcess worker = worker("ENTERPRISE", "-Dbackendless.flightcontrol=127.0.0.1:" + server.getPort())) {
      // The refused worker must end by itself, and with a nonzero exit code.
      assertTrue(worker.process.waitFor(60, TimeUnit.SECONDS));
      assertNotEquals(0, worker.process.exitValue());
      assertTrue(worker.output().contains("FlightControl registration failed, got response: {\"status\":\"REFUSED\"}"), worker.output());
    }
  }

  @Test
  void enterpriseWorkerRunsUntilItsKeyIsRemovedByHand() throws Exception {
    try (CodeRunnerProcess worker = worker("ENTERPRISE", "-Dbackendless.flightcontrol=127.0.0.1:" + server.getPort(),
            "-Dbackendless.component=127.0.0.1"); Jedis jedis = new Jedis("127.0.0.1", 6379)) {
      worker.waitFor("CodeRunner(tm) Backendless Debugging Utility");
      // The server records the registration, and its host comes from the backendless.component
      // property.
      assertTrue(new String(Files.readAllBytes(dir.resolve("server").resolve("flightcontrol-coderunner"))).contains("\"host\":\"127.0.0.1\""));
      assertTrue(hello().contains("\"arguments\" : \"Hello, Bob\""));

      // Keys are matched by pattern, with the worker's pid right after the prefix and any suffix
      // after "@".
      Set<String> keys = jedis.keys("instance_coderunner_" + worker.process.pid() + "@*");
      jedis.del(keys.toArray(new String[0]));
      assertTrue(worker.process.waitFor(30, TimeUnit.SECONDS), "the worker stops");
      // Deleting the key must stop the worker, and it logs why.
      assertTrue(worker.output().contains("Removing the key manually not allowed"));
    }
  }
}
