/*
 * Part of the API server stand-in: sends the code runner a request the way the server does and
 * prints the answer that comes back on the request's response channel.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;

/**
 * Usage: SendRequest [options] KIND ARGS...
 * <pre>
 *   event APP_ID HANDLER_CLASS EVENT_ID TARGET ARGS_JSON   runs an event handler (or, with the timer's
 *                                                          event id, a timer); ARGS_JSON is the
 *                                                          array of arguments after the RunnerContext
 *   service APP_ID CLASS METHOD ARGS_JSON                  calls a hosted service method
 *   analyse APP_ID RELATIVE_PATH                           asks for the model of the code there
 *   probe LIST                                             the server's TEST_INVOKE probe
 *   remove-executors APP_ID [SERVICE_VERSION_ID]           service message: drop cached executors
 *   hosts add|delete|remove APP_ID [HOST...]               service message: change the hosts that
 *                                                          the application's code may reach
 * Options: --cloud (push to the main queue instead of the list named after the application),
 *   --redis HOST:PORT (127.0.0.1:6379), --compress, --async, --key API_KEY, --url SERVER_URL,
 *   --user USER_ID, --roles ROLE,ROLE, --version APP_VERSION_ID, --timeout MS (10000),
 *   --path RELATIVE_PATH (where the cloud worker finds the code below the application's folder: "."),
 *   --device DEVICE_TYPE (a hosted service call's device type: REST; "" sends none).
 * </pre>
 */
public class SendRequest {
  static final String PROTOCOL = "com.backendless.coderunner.commons.protocol.";
  static final String CLASS_KEY = "___class";
  static final ObjectMapper MAPPER = new ObjectMapper();

  String redisHost = "127.0.0.1";
  int redisPort = 6379;
  boolean cloud;
  boolean compress;
  boolean async;
  String apiKey = "11111111-2222-3333-4444-555555555555";
  String url = "http://127.0.0.1:9000";
  String userId;
  List<String> roles = new ArrayList<>();
  String appVersionId = "v1";
  int timeout = 10000;
  String relativePath = ".";
  String deviceType = "REST";

  public static void main(String[] args) throws Exception {
    SendRequest sender = new SendRequest();
    List<String> rest = sender.parseOptions(args);
    System.out.println(sender.run(rest));
  }

  public List<String> parseOptions(String[] args) {
    List<String> rest = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--cloud": cloud = true; break;
        case "--compress": compress = true; break;
        case "--async": async = true; break;
        case "--redis":
          String[] hostAndPort = args[++i].split(":");
          redisHost = hostAndPort[0];
          redisPort = Integer.parseInt(hostAndPort[1]);
          break;
        case "--key": apiKey = args[++i]; break;
        case "--url": url = args[++i]; break;
        case "--user": userId = args[++i]; break;
        case "--roles": roles = Arrays.asList(args[++i].split(",")); break;
        case "--version": appVersionId = args[++i]; break;
        case "--timeout": timeout = Integer.parseInt(args[++i]); break;
        case "--path": relativePath = args[++i]; break;
        case "--device": deviceType = args[++i]; break;
        default: rest.add(args[i]);
      }
    }
    return rest;
  }

  /**
   * Sends the request and answers what came back, as JSON with the result's arguments decoded.
   */
  public String run(List<String> args) throws Exception {
    String kind = args.get(0);
    try (Jedis jedis = new Jedis(redisHost, redisPort)) {
      switch (kind) {
        case "event":
          return send(args.get(1), event(args.get(1), args.get(2), Integer.parseInt(args.get(3)), args.get(4), args.get(5)));
        case "service":
          return send(args.get(1), service(args.get(1), args.get(2), args.get(3), args.get(4)));
        case "analyse":
          ObjectNode analyse = request("RequestActionInvocation", args.get(1));
          analyse.put("actionType", "ANALYSE_SERVER_CODE").put("relativePath", args.get(2)).put("deploymentModelName", "default");
          return send(args.get(1), analyse);
        case "probe":
          jedis.del("TEST_INVOKE");
          jedis.rpush(args.get(1).getBytes(), "TEST_INVOKE".getBytes());
          List<String> answer = jedis.blpop(timeout / 1000, "TEST_INVOKE");
          return answer == null ? "no answer" : "probe answered";
        case "remove-executors":
          ObjectNode remove = request("RequestActionInvocation", args.get(1));
          ObjectNode removeArgs = remove.putObject("argObject");
          removeArgs.put(CLASS_KEY, "com.backendless.coderunner.commons.actionargs.RemoveExecutorsFromCacheArgs");
          removeArgs.put("serviceVersionId", args.size() > 2 ? args.get(2) : null);
          remove.put("actionType", "REMOVE_EXECUTORS_FROM_CACHE");
          long receivers = jedis.publish("CodeRunnerServiceQueue", MAPPER.writeValueAsString(remove));
          return "published to " + receivers + " code runner(s)";
        case "hosts":
          String action = args.get(1);
          ObjectNode hosts = request("RequestActionInvocation", args.get(2));
          hosts.put("actionType", action.equals("add") ? "ADD_EXTERNAL_HOSTS" : action.equals("delete") ? "DELETE_EXTERNAL_HOSTS" : "REMOVE_APP_HOSTS");
          ObjectNode hostsArgs = hosts.putObject("argObject");
          hostsArgs.put(CLASS_KEY, "com.backendless.coderunner.commons.actionargs.ExternalHostsArgs");
          args.subList(3, args.size()).forEach(hostsArgs.putArray("urls")::add);
          return "published to " + jedis.publish("CodeRunnerServiceQueue", MAPPER.writeValueAsString(hosts)) + " code runner(s)";
        default:
          throw new IllegalArgumentException("Unknown kind of request: " + kind);
      }
    }
  }

  ObjectNode request(String type, String appId) {
    ObjectNode request = MAPPER.createObjectNode();
    request.put(CLASS_KEY, PROTOCOL + type);
    request.put("id", UUID.randomUUID().toString());
    request.put("applicationId", appId);
    request.put("appVersionId", appVersionId);
    request.put("timeout", timeout);
    request.put("threadCount", 1);
    request.put("async", async);
    ObjectNode initAppData = request.putObject("initAppData");
    initAppData.put(CLASS_KEY, PROTOCOL + "InitAppData");
    initAppData.put("secretKey", apiKey);
    initAppData.put("url", url);
    return request;
  }

  ObjectNode event(String appId, String handlerClass, int eventId, String target, String argsJson) throws IOException {
    ObjectNode request = request("RequestMethodInvocation", appId);
    request.put("eventId", eventId).put("target", target).put("provider", handlerClass).put("relativePath", relativePath);
    ArrayNode arguments = MAPPER.createArrayNode();
    ObjectNode context = arguments.addObject();
    context.put(CLASS_KEY, "com.backendless.servercode.RunnerContext");
    context.put("appId", appId);
    context.put("userId", userId);
    roles.forEach(context.putArray("userRole")::add);
    ((ArrayNode) MAPPER.readTree(argsJson)).forEach(arguments::add);
    request.put("arguments", MAPPER.writeValueAsBytes(arguments));
    return request;
  }

  ObjectNode service(String appId, String className, String method, String argsJson) throws IOException {
    ObjectNode request = request("RequestServiceInvocation", appId);
    request.put("className", className).put("method", method).put("relativePath", relativePath).put("serviceVersionId", "s1");
    request.put("arguments", MAPPER.writeValueAsBytes(MAPPER.readTree(argsJson)));
    ObjectNode context = request.putObject("invocationContextDto");
    context.put(CLASS_KEY, PROTOCOL + "InvocationContextDTO");
    context.put("appId", appId);
    context.put("userId", userId);
    roles.forEach(context.putArray("userRoles")::add);
    context.put("deviceType", deviceType.isEmpty() ? null : deviceType);
    context.putArray("configurationItems");
    return request;
  }

  /**
   * Listens on the request's response channel first, then pushes the request.
   */
  String send(String appId, ObjectNode request) throws Exception {
    String id = request.get("id").asText();
    byte[] list = (cloud ? "CodeRunnerDriver-JAVA" : appId).getBytes();
    byte[] data = MAPPER.writeValueAsBytes(request);
    if (compress) {
      data = gzip(data);
    }

    BlockingQueue<byte[]> answers = new ArrayBlockingQueue<>(1);
    CountDownLatch subscribed = new CountDownLatch(1);
    BinaryJedisPubSub listener = new BinaryJedisPubSub() {
      @Override
      public void onSubscribe(byte[] channel, int subscribedChannels) {
        subscribed.countDown();
      }

      @Override
      public void onMessage(byte[] channel, byte[] message) {
        answers.offer(message);
        unsubscribe();
      }
    };
    Thread subscriber = new Thread(() -> {
      try (Jedis jedis = new Jedis(redisHost, redisPort)) {
        jedis.subscribe(listener, id.getBytes());
      }
    });
    subscriber.setDaemon(true);
    subscriber.start();
    subscribed.await(5, TimeUnit.SECONDS);

    try (Jedis jedis = new Jedis(redisHost, redisPort)) {
      jedis.rpush(list, data);
    }

    byte[] answer = answers.poll(timeout + 5000L, TimeUnit.MILLISECONDS);
    if (answer == null) {
      listener.unsubscribe();
      return "no answer";
    }
    return describe(compress ? gunzip(answer) : answer);
  }

  /**
   * The InvocationResult as JSON, its arguments decoded from base64 ("void" stays as it is).
   */
  static String describe(byte[] answer) throws IOException {
    ObjectNode result = (ObjectNode) MAPPER.readTree(answer);
    JsonNode arguments = result.get("arguments");
    if (arguments != null && !arguments.isNull()) {
      byte[] bytes = Base64.getDecoder().decode(arguments.asText());
      String text = new String(bytes);
      result.set("arguments", text.equals("void") ? MAPPER.getNodeFactory().textNode(text) : MAPPER.readTree(bytes));
    }
    return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(result);
  }

  static byte[] gzip(byte[] data) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
      gzip.write(data);
    }
    return out.toByteArray();
  }

  static byte[] gunzip(byte[] data) throws IOException {
    try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
      return gzip.readAllBytes();
    }
  }
}
