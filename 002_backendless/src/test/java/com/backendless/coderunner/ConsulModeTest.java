/*
 * Checks a worker started in Consul mode: it takes its settings from the consul.properties that
 * the ApiServer serves, lets environment variables override them, and answers a cloud service
 * request with the sample code. The repository folder is given as "nowhere" in Consul and as
 * "repo" in the environment. The greeting comes back only if the worker used the environment
 * value, because the code is compiled only under repo.
 */
package com.backendless.coderunner;

import static com.backendless.coderunner.CodeRunnerProcess.APP_ID;
import static com.backendless.coderunner.CodeRunnerProcess.HOME;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ApiServer;
import standin.SendRequest;

/**
 * The worker configured from Consul (the stand-in's key-value store), the environment first.
 */
class ConsulModeTest {
  @TempDir
  Path dir;

  @Test
  void workerTakesItsSettingsFromConsulAndTheEnvironmentFirst() throws Exception {
    // The server keeps its files under dir/server, and server.getPort() supplies the port for
    // every URL below.
    ApiServer server = new ApiServer(0, dir.resolve("server"));
    server.start();
    try {
      Path home = Files.createDirectories(dir.resolve("worker"));
      // Folder layout is repo/<lowercased app id>/v1/classes; the "v1" has to match "--path v1" in
      // the request.
      CodeRunnerProcess.compileSample(home.resolve("repo").resolve(APP_ID.toLowerCase()).resolve("v1").resolve("classes"));
      // The keys use slash paths; the jar location points at the same libs folder that the
      // constructor puts in runner.properties.
      Files.write(dir.resolve("server").resolve("consul.properties"), ("config/server/internalHttpAddress = http://127.0.0.1:" + server.getPort()
              + "\nconfig/redis/blProd/host = 127.0.0.1\nconfig/redis/blProd/port = 6379"
              + "\nconfig/repository/relativeLocation = nowhere\nconfig/repository/migration/dir = repo"
              + "\nconfig/coderunner/java/location/jar = " + HOME.resolve("target/libs") + "\n").getBytes());

      Map<String, String> environment = new HashMap<>();
      environment.put("BL_CONFIG_MODE", "consul");
      environment.put("BL_CONSUL_URL", "http://127.0.0.1:" + server.getPort());
      // Overrides config/repository/relativeLocation = nowhere; if the override were ignored, the
      // worker would look under "nowhere" and find no Greeter.
      environment.put("CONFIG_REPOSITORY_RELATIVELOCATION", "repo");
      // The runner.properties settings are left empty, so only the constructor's defaults plus
      // Consul and the environment apply.
      try (CodeRunnerProcess worker = new CodeRunnerProcess(home, "", environment)) {
        // The banner must appear before the request is sent, so the request reaches a worker that
        // has finished starting.
        worker.waitFor("CodeRunner(tm) Backendless Debugging Utility");
        SendRequest sender = new SendRequest();
        // The arguments are: cloud mode, code path v1, a service call on sample.Greeter.hello with
        // the JSON argument list ["Bob"].
        String answer = sender.run(sender.parseOptions(new String[] {"--cloud", "--path", "v1", "service", APP_ID, "sample.Greeter", "hello", "[\"Bob\"]"}));
        assertTrue(answer.contains("\"arguments\" : \"Hello, Bob\""), answer);
      }
    } finally {
      // Runs even when an assertion fails; the inner try has already stopped the worker by then.
      server.stop();
    }
  }
}
