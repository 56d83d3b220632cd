package com.backendless.coderunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;
import standin.ApiServer;

/**
 * The program as a user starts it in LOCAL mode, against Redis on 127.0.0.1 and the API server
 * stand-in.
 */
class LocalSessionTest {
  static final String APP_ID = "AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE";
  static final String API_KEY = "11111111-2222-3333-4444-555555555555";

  @TempDir
  Path dir;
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

  /**
   * Writes the session's files in the temp folder and runs the program there with the given input.
   */
  static String runSession(Path dir, int serverPort, String properties, String input) throws Exception {
    Path home = Paths.get("").toAbsolutePath();
    Files.write(dir.resolve("runner.properties"), (properties
            + "\nsystem.type = LOCAL\nsystem.server.url = http://127.0.0.1:" + serverPort
            + "\nsystem.redis.master.host = 127.0.0.1\nsystem.redis.master.port = 6379"
            + "\napplication.deployment.model = default\nlocation.jar = " + home.resolve("target/libs") + "\n").getBytes());
    Files.copy(home.resolve("security.policy"), dir.resolve("security.policy"));
    Files.copy(home.resolve("config.logger.coderunner.xml"), dir.resolve("config.logger.coderunner.xml"));

    List<String> command = Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "--add-opens", "java.base/java.lang=ALL-UNNAMED",
            "--add-exports", "java.base/sun.net.util=ALL-UNNAMED", "--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
            "-cp", System.getProperty("java.class.path"), CodeRunnerLoader.class.getName());
    File output = dir.resolve("output.txt").toFile();
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(output).start();
    process.getOutputStream().write(input.getBytes());
    process.getOutputStream().close();
    assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the session ends");
    return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Compiles a customer's code against the SDK stand-in: a data handler (one of its methods async),
   * a timer and a hosted service.
   */
  static Path compileSample(Path dir) throws Exception {
    Path src = Files.createDirectories(dir.resolve("src/sample"));
    Files.write(src.resolve("OrderHandler.java"), ("package sample;\n"
            + "@com.backendless.servercode.annotation.Asset(\"Order\")\n"
            + "public class OrderHandler extends com.backendless.servercode.handler.DataHandler<java.util.Map> {\n"
            + "  public void beforeCreate(com.backendless.servercode.RunnerContext c, java.util.Map o) { o.put(\"checked\", true); }\n"
            + "  @com.backendless.servercode.annotation.Async\n"
            + "  public void afterCreate(com.backendless.servercode.RunnerContext c, java.util.Map o, com.backendless.servercode.ExecutionResult<java.util.Map> r) { }\n"
            + "}\n").getBytes());
    Files.write(src.resolve("NightlyTimer.java"), ("package sample;\n"
            + "@com.backendless.servercode.annotation.BackendlessTimer(\"{'startDate':1700000000000,'frequency':{'schedule':'daily'},'timername':'nightly'}\")\n"
            + "public class NightlyTimer extends com.backendless.servercode.handler.TimerHandler {\n"
            + "  public void execute() { }\n"
            + "}\n").getBytes());
    Files.write(src.resolve("Greeter.java"), ("package sample;\n"
            + "@com.backendless.servercode.BackendlessService(name = \"greeter\")\n"
            + "public class Greeter implements com.backendless.servercode.IBackendlessService {\n"
            + "  public String hello(String name) { return \"Hello, \" + name; }\n"
            + "}\n").getBytes());
    Path classes = Files.createDirectories(dir.resolve("classes"));
    int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
            "-cp", Paths.get("target/libs/backendless.jar").toAbsolutePath().toString(),
            src.resolve("OrderHandler.java").toString(), src.resolve("NightlyTimer.java").toString(), src.resolve("Greeter.java").toString());
    assertEquals(0, result);
    return classes;
  }

  @Test
  void buildsAndDeploysTheModel() throws Exception {
    Path classes = compileSample(dir);
    String output = runSession(dir, server.getPort(), "application.id = " + APP_ID + "\napplication.apiKey = " + API_KEY
            + "\nlocation.classes = " + classes, "deploy\nbuild\ndeploy\nexit\n");

    assertTrue(output.contains("You should build your business logic first!"), output);
    assertTrue(output.contains("Model successfully deployed."), output);
    String model = new String(Files.readAllBytes(dir.resolve("server").resolve(APP_ID).resolve("model.json")), StandardCharsets.UTF_8);
    assertTrue(model.contains("{\"eventId\":101,\"async\":false,\"target\":\"Order\",\"provider\":\"sample.OrderHandler\"}"), model);
    assertTrue(model.contains("{\"eventId\":102,\"async\":true,\"target\":\"Order\""), model);
    assertTrue(model.contains("\"name\":\"nightly\""), model);
    assertTrue(model.contains("\"name\":\"greeter\""), model);
    assertTrue(model.contains("name=\\\"hello\\\""), model);
  }

  @Test
  void asksForCredentialsUntilValidAndSavesThem() throws Exception {
    String output = runSession(dir, server.getPort(), "application.id = <<Application Id, longer than any id, so the saved file is shorter>>\napplication.apiKey = <<CodeRunner API Key>>",
            "not-an-id\n" + API_KEY + "\n" + APP_ID + "\n" + API_KEY + "\nexit\n");

    assertTrue(output.contains("ApplicationID or SecretKey has invalid format. Try again."), output);
    assertTrue(output.contains("Runner successfully registered"), output);
    String saved = new String(Files.readAllBytes(dir.resolve("runner.properties")), StandardCharsets.UTF_8);
    assertTrue(saved.contains("application.id = " + APP_ID + "\n"), saved);
    assertTrue(saved.contains("application.apiKey = " + API_KEY + "\n"), saved);
    assertTrue(saved.endsWith("location.jar = " + Paths.get("target/libs").toAbsolutePath() + "\n") && !saved.contains("<<"), saved);
  }

  @Test
  void startsRegistersAndUnregistersOnExit() throws Exception {
    String output = runSession(dir, server.getPort(), "application.id = " + APP_ID + "\napplication.apiKey = " + API_KEY, "status\nexit\n");

    assertTrue(output.contains("Runner successfully registered"), output);
    assertTrue(output.contains("State: NONE"), output);
    assertTrue(output.contains("Runner unregistered"), output);
    Path appData = dir.resolve("server").resolve(APP_ID);
    assertTrue(Files.isDirectory(appData));
    assertFalse(Files.exists(appData.resolve("debugId")), "the server forgot the debug runner");
    try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
      assertEquals(0, jedis.keys("*-*-*-*-*").stream().filter(key -> key.length() == 36 && !key.equals(APP_ID)).count());
    }
  }
}
