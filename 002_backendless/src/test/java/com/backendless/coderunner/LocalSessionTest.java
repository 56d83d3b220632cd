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
