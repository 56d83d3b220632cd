package com.backendless.coderunner;

import static com.backendless.coderunner.CodeRunnerProcess.API_KEY;
import static com.backendless.coderunner.CodeRunnerProcess.APP_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;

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
  /**
   * An execution result with no properties. Tests pass it as the last event argument of the async
   * and polling events.
   */
  static final String EXECUTION_RESULT = "{\"___class\":\"com.backendless.servercode.ExecutionResult\"}";

  @TempDir
  static Path dir;
  ApiServer server;
  CodeRunnerProcess worker;
  int managementPort;
  int prometheusPort;

  /**
   * A second application built from the same sample code but given no externalhosts file, so its
   * network access is refused until a host is added.
   */
  static final String OTHER_APP_ID = "BBBBBBBB-BBBB-CCCC-DDDD-EEEEEEEEEEEE";

  static int freePort() throws IOException {
    // Port 0 lets the system pick a free port; the socket is closed again so the worker can bind
    // that number.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @BeforeAll
  void startWorker() throws Exception {
    try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
      // Clears the main queue and the timeout list left by earlier runs, so old requests are not
      // taken and the errors test cannot pass on a stale entry.
      jedis.del("CodeRunnerDriver-JAVA", "bl-timeout-appids");
    }
    // Port 0 again; getPort later returns the port actually bound.
    server = new ApiServer(0, dir.resolve("server"));
    server.start();
    // The repository layout is repo/<application id in lower case>/<path>/classes, which
    // system.repo.path and the --path v1 option point at.
    CodeRunnerProcess.compileSample(dir.resolve("repo").resolve(APP_ID.toLowerCase()).resolve("v1").resolve("classes"));
    CodeRunnerProcess.compileSample(dir.resolve("repo").resolve(OTHER_APP_ID.toLowerCase()).resolve("v1").resolve("classes"));
    Files.createDirectories(dir.resolve("server").resolve(APP_ID));
    // Only APP_ID gets an externalhosts file, listing localhost;
    // codeReachesOnlyTheHostsOfItsApplication relies on this.
    Files.write(dir.resolve("server").resolve(APP_ID).resolve("externalhosts"), "localhost\n".getBytes());
    Path home = Files.createDirectories(dir.resolve("worker"));
    managementPort = freePort();
    prometheusPort = freePort();
    // compression.enabled matches the --compress option that send always passes. The management
    // port goes in through the environment, the metrics port through the configuration.
    worker = new CodeRunnerProcess(home, "system.type = CLOUD\nsystem.server.url = http://127.0.0.1:" + server.getPort()
            + "\nsystem.repo.path = " + dir.resolve("repo") + "/\ncompression.enabled = true\nsystem.execution.timeout = 10"
            + "\nmonitoring.enabled = true\nmonitoring.prometheus.exporter.port = " + prometheusPort,
            Collections.singletonMap("BL_MANAGEMENT_HTTP_PORT", String.valueOf(managementPort)));
    // Blocks until the worker prints its banner, after which requests can be sent.
    worker.waitFor("CodeRunner(tm) Backendless Debugging Utility");
  }

  @AfterAll
  void stopWorker() throws Exception {
    worker.close();
    server.stop();
  }

  static String send(String... args) throws Exception {
    SendRequest sender = new SendRequest();
    // Every request goes out as a compressed cloud request for path v1 with a 2000 timeout. Tests
    // repeat some options after these, such as --timeout 1000 or --path v2, and expect the later
    // value to hold.
    String[] options = {"--cloud", "--compress", "--path", "v1", "--timeout", "2000"};
    // send("probe", "X") builds 6 + 2 = 8 elements: the fixed options first, then the arguments.
    String[] all = new String[options.length + args.length];
    System.arraycopy(options, 0, all, 0, options.length);
    System.arraycopy(args, 0, all, options.length, args.length);
    return sender.run(sender.parseOptions(all));
  }

  @Test
  void syncEventHandlerAnswersItsChangedArguments() throws Exception {
    String answer = send("event", APP_ID, "sample.OrderHandler", "101", "Order", "[{\"name\":\"o1\"}]");
    // Whitespace is removed because the answer is pretty-printed; the order must come back with
    // checked set to true.
    assertTrue(answer.replaceAll("\\s", "").contains("{\"name\":\"o1\",\"checked\":true}"), answer);
    assertTrue(answer.contains("\"exception\" : null"), answer);

    String typed = send("event", APP_ID, "sample.ItemHandler", "101", "Item", "[{\"___class\":\"sample.Item\",\"name\":\"i1\",\"colour\":\"red\"}]").replaceAll("\\s", "");
    assertTrue(typed.contains("{\"colour\":\"red\",\"name\":\"i1!\"}"), "properties the class lacks come back: " + typed);

    String afterPoll = send("event", APP_ID, "sample.NewsHandler", "604", "news", "[\"subscription\"," + EXECUTION_RESULT + "]");
    assertTrue(afterPoll.contains("\"exception\" : null"), "an empty poll result passes through: " + afterPoll);
  }

  @Test
  void asyncEventHandlerRunsAndAnswersNothing() throws Exception {
    // An async event yields no answer, so its effect is checked through the line the handler
    // prints to the worker's output.
    assertEquals("no answer", send("--async", "event", APP_ID, "sample.OrderHandler", "102", "Order", "[{\"name\":\"async-order\"}," + EXECUTION_RESULT + "]"));
    worker.waitFor("order created: async-order");
  }

  @Test
  void customEventRunsOnlyForAnAllowedRole() throws Exception {
    String allowed = send("--roles", "admin", "event", APP_ID, "sample.ShoutEvent", "801", "shout", "[{\"text\":\"hi\"}]");
    // The answer also echoes the caller's roles, here admin.
    assertTrue(allowed.contains("\"exception\" : null") && allowed.contains("\"userRole\" : [ \"admin\" ]"), allowed);

    String refused = send("--roles", "guest", "event", APP_ID, "sample.ShoutEvent", "801", "shout", "[{\"text\":\"hi\"}]");
    // The same event sent with the guest role comes back with an AccessControlException.
    assertTrue(refused.contains("AccessControlException"), refused);
  }

  @Test
  void timerRunsItsExecuteMethod() throws Exception {
    // Event 701 with target * runs the timer. It answers nothing, and its run shows up as a line
    // in the worker's output.
    assertEquals("no answer", send("event", APP_ID, "sample.NightlyTimer", "701", "*", "[]"));
    worker.waitFor("nightly timer ran");
  }

  @Test
  void serviceMethodAnswersItsReturnValue() throws Exception {
    String hello = send("service", APP_ID, "sample.Greeter", "hello", "[\"Bob\"]");
    assertTrue(hello.contains("\"arguments\" : \"Hello, Bob\""), hello);

    String ping = send("service", APP_ID, "sample.Greeter", "ping", "[]");
    // A void method is answered with the string void.
    assertTrue(ping.contains("\"arguments\" : \"void\""), ping);

    String wrongCount = send("service", APP_ID, "sample.Greeter", "hello", "[]");
    // Calling hello without its one argument is reported inside the answer.
    assertTrue(wrongCount.contains("Wrong number of arguments"), wrongCount);

    // An empty device type must still let the call through.
    String noDevice = send("--device", "", "service", APP_ID, "sample.Greeter", "hello", "[\"Ann\"]");
    assertTrue(noDevice.contains("\"arguments\" : \"Hello, Ann\""), noDevice);
  }

  @Test
  void codeAnalysisAnswersTheModel() throws Exception {
    // Whitespace is stripped, which is why the description Says hello appears as Sayshello.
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
    // A synchronous handler's exception comes back with its class name and message.
    assertTrue(sync.contains("\"exceptionClass\" : \"java.lang.IllegalStateException\""), sync);
    assertTrue(sync.contains("orders may not change"), sync);
    String noMessage = send("event", APP_ID, "sample.ItemHandler", "103", "Item", "[{\"___class\":\"sample.Item\",\"name\":\"i1\"}]");
    // For ItemHandler's event 103 the answer names BackendlessException as the class.
    assertTrue(noMessage.contains("\"exceptionClass\" : \"com.backendless.exceptions.BackendlessException\""), noMessage);

    // An async failure has no answer to travel in. The test looks for it in the log file the
    // server keeps for the application, and for the application id in the Redis timeout list.
    assertEquals("no answer", send("--async", "event", APP_ID, "sample.OrderHandler", "104", "Order", "[{\"name\":\"o1\"}," + EXECUTION_RESULT + "]"));
    Path log = dir.resolve("server").resolve(APP_ID).resolve("log");
    // Polls up to 100 times at 100 ms, about 10 s, for the log file to appear.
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
    // With --timeout 1000 the worker reports 1 seconds when it stops the handler that was asked to
    // run for 5000 ms.
    worker.waitFor("Custom business logic execution has been terminated because it did not complete in permitted time - 1 seconds");
    // 1 s plus 4.5 s passes the 5000 ms mark, so the handler's own completion line would have
    // printed by now had it kept running.
    Thread.sleep(4500);
    assertFalse(worker.output().contains("removed after 5000 ms"));

    // The same handler asked for 10 ms finishes in time, which shows the worker still serves
    // requests after the stop.
    String inTime = send("event", APP_ID, "sample.OrderHandler", "105", "Order", "[10]");
    assertTrue(inTime.contains("\"exception\" : null"), inTime);
  }

  @Test
  void registersInRedisAndKeepsItsKeyAlive() throws Exception {
    try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
      // The key is instance_coderunner_ followed by the runtime name pid@host, and exactly one
      // must exist for this process.
      Set<String> keys = jedis.keys("instance_coderunner_" + worker.process.pid() + "@*");
      assertEquals(1, keys.size(), keys.toString());
      String key = keys.iterator().next();
      assertTrue(jedis.ttl(key) > 0 && jedis.ttl(key) <= 25);
      Thread.sleep(16000);
      // Without a refresh, the TTL after the sleep would be at most 25 - 16 = 9, so a value above
      // 9 shows the key was refreshed.
      assertTrue(jedis.ttl(key) > 9, "refreshed every 10 s");
    }
  }

  @Test
  void telnetMonitoringAnswersItsCommands() throws Exception {
    send("service", APP_ID, "sample.Greeter", "connect", "[\"127.0.0.1\", " + server.getPort() + "]");
    try (Socket socket = new Socket("127.0.0.1", 2503)) {
      OutputStream out = socket.getOutputStream();
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      // All commands go in one write ending with exit, so the server closes the connection and the
      // read loop stops at the end of the stream.
      out.write(("version\nhealth\nget_hosts_for_app " + APP_ID + "\nget_ips_for_host localhost\nbogus\nexit\n").getBytes());
      StringBuilder answers = new StringBuilder();
      for (String line; (line = in.readLine()) != null; ) {
        answers.append(line).append('\n');
      }
      assertTrue(answers.toString().contains("Version: "), answers.toString());
      assertTrue(answers.toString().contains("\ntrue\n"), answers.toString());
      assertTrue(answers.toString().contains("localhost : [127.0.0.1"), answers.toString());
      assertTrue(answers.toString().contains("[127.0.0.1"), answers.toString());
      // An unknown command is answered with the list of known ones, starting with
      // get_hosts_for_app.
      assertTrue(answers.toString().contains("Unknown command 'bogus'. Commands:\n[get_hosts_for_app]"), answers.toString());
    }
  }

  @Test
  void healthCheckAndPrometheusAnswerOverHttp() throws Exception {
    HttpURLConnection health = (HttpURLConnection) new URL("http://127.0.0.1:" + managementPort + "/").openConnection();
    // The management port answers 200 on its root and the metrics port answers 200 on /metrics.
    assertEquals(200, health.getResponseCode());
    HttpURLConnection metrics = (HttpURLConnection) new URL("http://127.0.0.1:" + prometheusPort + "/metrics").openConnection();
    assertEquals(200, metrics.getResponseCode());
  }

  @Test
  void codeReachesOnlyTheHostsOfItsApplication() throws Exception {
    String port = String.valueOf(server.getPort());
    String allowed = send("service", APP_ID, "sample.Greeter", "connect", "[\"127.0.0.1\", " + port + "]");
    assertTrue(allowed.contains("\"arguments\" : \"connected\""), allowed);

    String refused = send("service", OTHER_APP_ID, "sample.Greeter", "connect", "[\"127.0.0.1\", " + port + "]");
    // The quotes inside the permission text arrive backslash-escaped in the JSON answer, hence the
    // \\\" sequences.
    assertTrue(refused.contains("access denied (\\\"java.net.SocketPermission\\\" \\\"127.0.0.1:" + port), refused);

    // Adding localhost to the other application's hosts takes effect after a short wait. Deleting
    // it below brings the refusal back and leaves the shared state as it was.
    send("hosts", "add", OTHER_APP_ID, "localhost");
    Thread.sleep(500);
    assertTrue(send("service", OTHER_APP_ID, "sample.Greeter", "connect", "[\"127.0.0.1\", " + port + "]").contains("\"connected\""));

    send("hosts", "delete", OTHER_APP_ID, "localhost");
    Thread.sleep(500);
    assertTrue(send("service", OTHER_APP_ID, "sample.Greeter", "connect", "[\"127.0.0.1\", " + port + "]").contains("SocketPermission"));
  }

  @Test
  void serviceChannelDropsAnApplicationsExecutors() throws Exception {
    Path classes = dir.resolve("repo").resolve(APP_ID.toLowerCase()).resolve("v2").resolve("classes");
    CodeRunnerProcess.compileSample(classes);
    assertTrue(send("--path", "v2", "--version", "v2", "service", APP_ID, "sample.Greeter", "hello", "[\"Bob\"]").contains("Hello, Bob"));
    // Deletes the compiled classes, deepest paths first, so each folder is empty by the time it is
    // deleted.
    Files.walk(classes).sorted(java.util.Comparator.reverseOrder()).forEach(file -> file.toFile().delete());

    assertTrue(send("--path", "v2", "--version", "v2", "service", APP_ID, "sample.Greeter", "hello", "[\"Bob\"]").contains("Hello, Bob"),
            "the cached executor keeps the loaded class");
    // The answer reports how many receivers got the message; exactly one worker listens.
    assertTrue(send("--version", "v2", "remove-executors", APP_ID).startsWith("published to 1"));
    Thread.sleep(500);
    // With the executor dropped, the class is looked up again in the deleted folder and is not
    // found.
    assertTrue(send("--path", "v2", "--version", "v2", "service", APP_ID, "sample.Greeter", "hello", "[\"Bob\"]").contains("ClassNotFoundException"));
  }
}
