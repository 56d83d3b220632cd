package com.backendless.coderunner;

import static com.backendless.coderunner.CodeRunnerProcess.API_KEY;
import static com.backendless.coderunner.CodeRunnerProcess.APP_ID;
import static com.backendless.coderunner.CodeRunnerProcess.compileSample;
import static com.backendless.coderunner.CodeRunnerProcess.runSession;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;
import standin.ApiServer;

/**
 * The debug session as a user runs it in LOCAL mode, against Redis on 127.0.0.1 and the API server
 * stand-in.
 */
class LocalSessionTest {
  /**
   * Valid id and key lines shared with the other session tests; callers append more settings after
   * them.
   */
  static final String CREDENTIALS = "application.id = " + APP_ID + "\napplication.apiKey = " + API_KEY;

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

  String read(Path file) throws Exception {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  @Test
  void asksForCredentialsUntilValidAndSavesThem() throws Exception {
    // The placeholder values are longer than the real ones, so rewriting the file in place without
    // truncating it would leave bytes of the old text after the new end. The typed lines start
    // with a badly formatted pair, then give the right id and key, then exit.
    String output = runSession(dir, server.getPort(), "application.id = <<Application Id, longer than any id, so the saved file is shorter>>\napplication.apiKey = <<CodeRunner API Key>>",
            "not-an-id\n" + API_KEY + "\n" + APP_ID + "\n" + API_KEY + "\nexit\n");

    assertTrue(output.contains("ApplicationID or SecretKey has invalid format. Try again."), output);
    assertTrue(output.contains("Runner successfully registered"), output);
    String saved = read(dir.resolve("runner.properties"));
    assertTrue(saved.contains("application.id = " + APP_ID + "\n"), saved);
    assertTrue(saved.contains("application.apiKey = " + API_KEY + "\n"), saved);
    // The file must end exactly with the last appended setting and keep no placeholder, which
    // rules out a leftover tail from the longer original.
    assertTrue(saved.endsWith("system.server.url = http://127.0.0.1:" + server.getPort() + "\n") && !saved.contains("<<"), saved);
  }

  @Test
  void startsRegistersAndUnregistersOnExit() throws Exception {
    // status before any build is expected to report state NONE.
    String output = runSession(dir, server.getPort(), CREDENTIALS, "status\nexit\n");

    assertTrue(output.contains("Runner successfully registered"), output);
    assertTrue(output.contains("State: NONE"), output);
    assertTrue(output.contains("Runner unregistered"), output);
    Path appData = dir.resolve("server").resolve(APP_ID);
    assertTrue(Files.isDirectory(appData));
    // The server keeps the app folder but drops the debugId file when the runner unregisters.
    assertFalse(Files.exists(appData.resolve("debugId")), "the server forgot the debug runner");
  }

  @Test
  void endOfInputEndsTheSessionAndDeletesTheDebugKey() throws Exception {
    // Both resources are closed in reverse order at the end, the Redis connection first and the
    // session after it.
    try (CodeRunnerProcess session = CodeRunnerProcess.local(dir, server.getPort(), CREDENTIALS); Jedis jedis = new Jedis("127.0.0.1", 6379)) {
      session.type("help\nbogus\n");
      // The usage line is printed for "bogus", after the help text, so waiting for it also means
      // the help output is complete.
      String output = session.waitFor("Please use one of the following commands: build, deploy, publish, help, status, exit.");
      assertTrue(output.contains("  publish     publish code and EventModel to Backendless cloud"), output);
      // The server's stored debug id is used directly as the Redis key.
      String debugId = read(dir.resolve("server").resolve(APP_ID).resolve("debugId"));
      // Polls for up to 50 × 100 ms = 5 s. A missing key gives TTL -2 and a key without expiry
      // gives -1, so both keep the loop going until the runner has set an expiry above 30 seconds.
      for (int i = 0; i < 50 && jedis.ttl(debugId) <= 30; i++) {
        Thread.sleep(100);
      }
      assertTrue(jedis.ttl(debugId) > 30, "the runner refreshed the debug key");

      // Input is ended without "exit", so unregistering and deleting the key must also happen on
      // end of input.
      session.input.close();
      assertTrue(session.process.waitFor(60, TimeUnit.SECONDS), "the session ends");
      assertTrue(session.output().contains("Runner unregistered"));
      assertFalse(jedis.exists(debugId));
    }
  }

  @Test
  void buildRefusesAWrongJarLocation() throws Exception {
    // The replace puts "location.classes = x" on a line before the apiKey line, and
    // /no/such/folder is appended last as the jar location.
    String output = runSession(dir, server.getPort(), CREDENTIALS.replace("application.apiKey", "location.classes = x\napplication.apiKey")
            .concat("\nlocation.jar = /no/such/folder"), "build\nstatus\nexit\n");

    assertTrue(output.contains("Seems, that the jar location is wrong."), output);
    // A failed build leaves the state at NONE.
    assertTrue(output.contains("State: NONE"), output);
  }

  @Test
  void buildsAndDeploysTheModel() throws Exception {
    Path classes = compileSample(dir.resolve("classes"));
    // The first deploy comes before any build and must be refused; building twice checks that a
    // rebuild does not duplicate handlers or timers.
    String output = runSession(dir, server.getPort(), CREDENTIALS + "\nlocation.classes = " + classes, "deploy\nbuild\nbuild\ndeploy\nexit\n");

    assertTrue(output.contains("You should build your business logic first!"), output);
    assertTrue(output.contains("Model successfully deployed."), output);
    String model = read(dir.resolve("server").resolve(APP_ID).resolve("model.json"));
    // Event 101 is synchronous and event 102 asynchronous on Order; 801 is a custom event named
    // shout.
    assertTrue(model.contains("{\"eventId\":101,\"async\":false,\"target\":\"Order\",\"provider\":\"sample.OrderHandler\"}"), model);
    assertTrue(model.contains("{\"eventId\":102,\"async\":true,\"target\":\"Order\""), model);
    assertTrue(model.contains("{\"eventId\":801,\"async\":false,\"target\":\"shout\",\"provider\":\"sample.ShoutEvent\"}"), model);
    assertTrue(model.contains("\"name\":\"nightly\""), model);
    assertTrue(model.contains("\"name\":\"greeter\",\"description\":\"Says hello\""), model);
    // The service description is stored as a JSON string, so its quotes appear escaped in the
    // file.
    assertTrue(model.contains("name=\\\"hello\\\" type=\\\"java.lang.String\\\""), model);
    // A split with limit -1 keeps trailing empty pieces, so the count of pieces minus one is the
    // number of matches, even at the end: one match gives 2 pieces, so 1.
    assertEquals(1, model.split("\"eventId\":101,\"async\":false,\"target\":\"Order\"", -1).length - 1, "a rebuild holds each handler once: " + model);
    assertEquals(1, model.split("\"name\":\"nightly\"", -1).length - 1, "a rebuild holds each timer once: " + model);
  }

  @Test
  void deployRefusesWhenNothingWasFound() throws Exception {
    Files.createDirectories(dir.resolve("empty"));
    // The class folder exists but is empty, so the build finds nothing to deploy.
    String output = runSession(dir, server.getPort(), CREDENTIALS + "\nlocation.classes = " + dir.resolve("empty"), "build\ndeploy\nexit\n");

    assertTrue(output.contains("Could not find any code to be deployed to Backendless"), output);
    // A refused deploy writes no model file.
    assertFalse(Files.exists(dir.resolve("server").resolve(APP_ID).resolve("model.json")));
  }

  @Test
  void publishAsksAndNeedsADeployFirst() throws Exception {
    Path classes = compileSample(dir.resolve("classes"));
    // Over the two publish commands, "maybe" and "N" answer the confirmation prompt; the session
    // never deploys, so the check for a missing deploy must refuse the publish.
    String output = runSession(dir, server.getPort(), CREDENTIALS + "\nlocation.classes = " + classes, "build\npublish\nmaybe\nN\npublish -Q\nexit\n");

    // Counts prompt occurrences the same way as in buildsAndDeploysTheModel: pieces minus one.
    assertEquals(2, output.split("Would you like to continue\\? \\(Y/N\\)", -1).length - 1, output);
    assertTrue(output.contains("Waiting for commands"), output);
    assertTrue(output.contains("You should deploy your business logic first!"), output);
    assertFalse(Files.exists(dir.resolve("server").resolve(APP_ID).resolve("published")));
  }

  @Test
  void publishUploadsCodeAndModelNameAndExits() throws Exception {
    Path classes = compileSample(dir.resolve("classes"));
    // No exit is typed, because a successful publish ends the session and the trailing status is
    // never run.
    String output = runSession(dir, server.getPort(), CREDENTIALS + "\nlocation.classes = " + classes, "build\ndeploy\npublish -model Release -Q\nstatus\n");

    assertTrue(output.contains("CodeRunner will shutdown now"), output);
    assertFalse(output.contains("State: PUBLISH"), "the session ended with the publish");
    assertTrue(output.contains("Runner unregistered"), output);
    Path published = dir.resolve("server").resolve(APP_ID).resolve("published");
    assertEquals("Release", read(published.resolve("model")));
    // The uploaded bytes are copied to .zip files so that ZipFile can open them.
    Path classZip = Files.write(dir.resolve("classes.zip"), Files.readAllBytes(published.resolve("class-file")));
    try (ZipFile zip = new ZipFile(classZip.toFile())) {
      assertTrue(zip.getEntry("sample/Greeter.class") != null);
    }
    Path jarZip = Files.write(dir.resolve("jars.zip"), Files.readAllBytes(published.resolve("jar-file")));
    try (ZipFile zip = new ZipFile(jarZip.toFile())) {
      assertTrue(zip.getEntry("backendless.jar") != null);
    }
  }
}
