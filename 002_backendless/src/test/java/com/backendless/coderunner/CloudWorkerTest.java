package com.backendless.coderunner;

import static com.backendless.coderunner.CodeRunnerProcess.API_KEY;
import static com.backendless.coderunner.CodeRunnerProcess.APP_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;
import standin.ApiServer;
import standin.SendRequest;

/**
 * The cloud worker taking requests from the main queue, with compression on, for code that lies in
 * the repository; requests are sent as the server sends them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CloudWorkerTest {
  static final String EXECUTION_RESULT = "{\"___class\":\"com.backendless.servercode.ExecutionResult\"}";

  @TempDir
  static Path dir;
  ApiServer server;
  CodeRunnerProcess worker;

  @BeforeAll
  void startWorker() throws Exception {
    try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
      jedis.del("CodeRunnerDriver-JAVA", "bl-timeout-appids");
    }
    server = new ApiServer(0, dir.resolve("server"));
    server.start();
    CodeRunnerProcess.compileSample(dir.resolve("repo").resolve(APP_ID.toLowerCase()).resolve("v1").resolve("classes"));
    Path home = Files.createDirectories(dir.resolve("worker"));
    worker = new CodeRunnerProcess(home, "system.type = CLOUD\nsystem.server.url = http://127.0.0.1:" + server.getPort()
            + "\nsystem.repo.path = " + dir.resolve("repo") + "/\ncompression.enabled = true\nsystem.execution.timeout = 10");
    worker.waitFor("CodeRunner(tm) Backendless Debugging Utility");
  }

  @AfterAll
  void stopWorker() throws Exception {
    worker.close();
    server.stop();
  }

  static String send(String... args) throws Exception {
    SendRequest sender = new SendRequest();
    String[] options = {"--cloud", "--compress", "--path", "v1", "--timeout", "2000"};
    String[] all = new String[options.length + args.length];
    System.arraycopy(options, 0, all, 0, options.length);
    System.arraycopy(args, 0, all, options.length, args.length);
    return sender.run(sender.parseOptions(all));
  }

  @Test
  void syncEventHandlerAnswersItsChangedArguments() throws Exception {
    String answer = send("event", APP_ID, "sample.OrderHandler", "101", "Order", "[{\"name\":\"o1\"}]");
    assertTrue(answer.replaceAll("\\s", "").contains("{\"name\":\"o1\",\"checked\":true}"), answer);
    assertTrue(answer.contains("\"exception\" : null"), answer);
  }

  @Test
  void asyncEventHandlerRunsAndAnswersNothing() throws Exception {
    assertEquals("no answer", send("--async", "event", APP_ID, "sample.OrderHandler", "102", "Order", "[{\"name\":\"async-order\"}," + EXECUTION_RESULT + "]"));
    worker.waitFor("order created: async-order");
  }

  @Test
  void customEventRunsOnlyForAnAllowedRole() throws Exception {
    String allowed = send("--roles", "admin", "event", APP_ID, "sample.ShoutEvent", "801", "shout", "[{\"text\":\"hi\"}]");
    assertTrue(allowed.contains("\"exception\" : null") && allowed.contains("\"userRole\" : [ \"admin\" ]"), allowed);

    String refused = send("--roles", "guest", "event", APP_ID, "sample.ShoutEvent", "801", "shout", "[{\"text\":\"hi\"}]");
    assertTrue(refused.contains("AccessControlException"), refused);
  }

  @Test
  void timerRunsItsExecuteMethod() throws Exception {
    assertEquals("no answer", send("event", APP_ID, "sample.NightlyTimer", "701", "*", "[]"));
    worker.waitFor("nightly timer ran");
  }

  @Test
  void serviceMethodAnswersItsReturnValue() throws Exception {
    String hello = send("service", APP_ID, "sample.Greeter", "hello", "[\"Bob\"]");
    assertTrue(hello.contains("\"arguments\" : \"Hello, Bob\""), hello);

    String ping = send("service", APP_ID, "sample.Greeter", "ping", "[]");
    assertTrue(ping.contains("\"arguments\" : \"void\""), ping);

    String wrongCount = send("service", APP_ID, "sample.Greeter", "hello", "[]");
    assertTrue(wrongCount.contains("Wrong number of arguments"), wrongCount);
  }

  @Test
  void codeAnalysisAnswersTheModel() throws Exception {
    String model = send("analyse", APP_ID, "v1").replaceAll("\\s", "");
    assertTrue(model.contains("\"eventId\":101,\"async\":false,\"target\":\"Order\",\"provider\":\"sample.OrderHandler\""), model);
    assertTrue(model.contains("\"name\":\"nightly\""), model);
    assertTrue(model.contains("\"name\":\"greeter\",\"description\":\"Sayshello\""), model);
  }

  @Test
  void probeIsAnswered() throws Exception {
    assertEquals("probe answered", send("probe", "CodeRunnerDriver-JAVA"));
  }

  @Test
  void errorsComeBackOrGoToTheServerLog() throws Exception {
    String sync = send("event", APP_ID, "sample.OrderHandler", "103", "Order", "[{\"name\":\"o1\"}]");
    assertTrue(sync.contains("\"exceptionClass\" : \"java.lang.IllegalStateException\""), sync);
    assertTrue(sync.contains("orders may not change"), sync);

    assertEquals("no answer", send("--async", "event", APP_ID, "sample.OrderHandler", "104", "Order", "[{\"name\":\"o1\"}," + EXECUTION_RESULT + "]"));
    Path log = dir.resolve("server").resolve(APP_ID).resolve("log");
    for (int i = 0; i < 100 && !Files.exists(log); i++) {
      Thread.sleep(100);
    }
    assertTrue(new String(Files.readAllBytes(log)).contains("async failure"));
    try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
      assertTrue(jedis.lrange("bl-timeout-appids", 0, -1).contains(APP_ID));
    }
  }

  @Test
  void handlerThatOverrunsItsTimeoutIsStopped() throws Exception {
    // What comes back depends on where the interrupt or the stop meets the handler.
    send("--timeout", "1000", "event", APP_ID, "sample.OrderHandler", "105", "Order", "[5000]");
    worker.waitFor("Custom business logic execution has been terminated because it did not complete in permitted time - 1 seconds");
    Thread.sleep(4500);
    assertFalse(worker.output().contains("removed after 5000 ms"));

    String inTime = send("event", APP_ID, "sample.OrderHandler", "105", "Order", "[10]");
    assertTrue(inTime.contains("\"exception\" : null"), inTime);
  }
}
