/*
 * Stand-in for the back end's API server, which cannot be had here: it answers the calls that the
 * code runner makes, on 127.0.0.1, and keeps what it is sent in a folder.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;

/**
 * Usage: ApiServer [port] [data folder]. Defaults: 9000 and ./stand-in-data.
 * <p>
 * POST /{appId}/{apiKey}/servercode/registerRunner/JAVA answers a new debug id, whose key it sets in
 * Redis on 127.0.0.1:6379 for 30 s (the runner keeps it alive);
 * GET .../servercode/unregisterRunner forgets it; POST .../servercode/registermodel keeps the model;
 * POST .../servercode/publishcode/JAVA keeps the uploaded model name, jar and class zips; PUT .../log appends to the log;
 * GET /servercode/externalhosts answers the hosts kept for the application-id header;
 * POST /flightcontrol/{component} stands in for FlightControl: RUNNING for a component that names
 * its host, REFUSED otherwise; /v1/... stands in for Consul's key-value store.
 */
public class ApiServer {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final HttpServer server;
  private final Path data;
  private final Map<String, String> debugIds = new ConcurrentHashMap<>();

  public ApiServer(int port, Path data) throws IOException {
    this.data = data;
    Files.createDirectories(data);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
    Path data = Paths.get(args.length > 1 ? args[1] : "stand-in-data");
    ApiServer apiServer = new ApiServer(port, data);
    apiServer.start();
    System.out.println("API server stand-in listens on http://127.0.0.1:" + apiServer.getPort() + ", data in " + data.toAbsolutePath());
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String[] path = exchange.getRequestURI().getPath().replaceAll("^/+", "").split("/");
    byte[] body = exchange.getRequestBody().readAllBytes();
    System.out.println(method + " " + exchange.getRequestURI().getPath());
    try {
      if (path.length == 2 && path[0].equals("servercode") && path[1].equals("externalhosts")) {
        String appId = exchange.getRequestHeaders().getFirst("application-id");
        answer(exchange, 200, MAPPER.writeValueAsBytes(readLines(data.resolve(appId).resolve("externalhosts"))));
        return;
      }
      if (path[0].equals("v1")) {
        consul(exchange, path);
        return;
      }
      if (path.length == 2 && path[0].equals("flightcontrol") && method.equals("POST")) {
        // FlightControl: a component that says on which host it runs is RUNNING; any other is refused.
        JsonNode component = MAPPER.readTree(body);
        boolean known = component.hasNonNull("host") && !component.get("host").asText().isEmpty() && !component.get("host").asText().equals("null");
        Files.write(data.resolve("flightcontrol-" + path[1]), body);
        answer(exchange, 200, MAPPER.writeValueAsBytes(Map.of("status", known ? "RUNNING" : "REFUSED")));
        return;
      }
      if (path.length < 3) {
        answer(exchange, 404, "{\"message\":\"Not found\",\"code\":404}".getBytes());
        return;
      }
      String appId = path[0];
      Path appData = data.resolve(appId);
      Files.createDirectories(appData);
      String call = String.join("/", java.util.Arrays.copyOfRange(path, 2, path.length));
      if (method.equals("POST") && call.equals("servercode/registerRunner/JAVA")) {
        String debugId = UUID.randomUUID().toString();
        debugIds.put(appId, debugId);
        Map<String, String> registration = new LinkedHashMap<>();
        registration.put("applicationId", appId);
        registration.put("secretKey", path[1]);
        registration.put("debugId", debugId);
        Files.write(appData.resolve("debugId"), debugId.getBytes());
        // The debug runner's key, which lives while the runner keeps it from expiring.
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
          jedis.setex(debugId, 30, appId);
        }
        answer(exchange, 200, MAPPER.writeValueAsBytes(registration));
      } else if (method.equals("GET") && call.equals("servercode/unregisterRunner")) {
        debugIds.remove(appId);
        Files.deleteIfExists(appData.resolve("debugId"));
        answer(exchange, 200, new byte[0]);
      } else if (method.equals("POST") && call.equals("servercode/registermodel")) {
        MAPPER.readTree(body);
        Files.write(appData.resolve("model.json"), body);
        answer(exchange, 200, new byte[0]);
      } else if (method.equals("POST") && call.equals("servercode/publishcode/JAVA")) {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = multipart(body, contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()));
        for (String part : new String[] {"model", "jar-file", "class-file"}) {
          if (!parts.containsKey(part)) {
            throw new IOException("No " + part + " in the upload");
          }
        }
        Path published = Files.createDirectories(appData.resolve("published"));
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
          Files.write(published.resolve(part.getKey()), part.getValue());
        }
        answer(exchange, 200, new byte[0]);
      } else if (method.equals("PUT") && call.equals("log")) {
        Files.write(appData.resolve("log"), (new String(body) + "\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        answer(exchange, 200, new byte[0]);
      } else {
        answer(exchange, 404, ("{\"message\":\"Unknown call " + method + " " + call + "\",\"code\":404}").getBytes());
      }
    } catch (IOException | RuntimeException e) {
      answer(exchange, 400, MAPPER.writeValueAsBytes(Map.of("message", String.valueOf(e.getMessage()), "code", 400)));
    }
  }

  /**
   * Consul's agent, as far as the key-value client asks it: the agent answers that it is there, and
   * GET /v1/kv/{key} answers the key's value from consul.properties in the data folder (keys in
   * Consul's slash form), 404 when it has none.
   */
  private void consul(HttpExchange exchange, String[] path) throws IOException {
    if (path.length == 3 && path[1].equals("status") && path[2].equals("leader")) {
      answer(exchange, 200, "\"127.0.0.1:8300\"".getBytes());
      return;
    }
    java.util.Properties keys = new java.util.Properties();
    Path file = data.resolve("consul.properties");
    if (Files.exists(file)) {
      try (java.io.InputStream in = Files.newInputStream(file)) {
        keys.load(in);
      }
    }
    String key = String.join("/", java.util.Arrays.copyOfRange(path, 2, path.length));
    String value = path.length > 2 && path[1].equals("kv") ? keys.getProperty(key) : null;
    if (value == null) {
      answer(exchange, 404, new byte[0]);
      return;
    }
    Map<String, Object> entry = new LinkedHashMap<>();
    entry.put("LockIndex", 0);
    entry.put("Key", key);
    entry.put("Flags", 0);
    entry.put("Value", java.util.Base64.getEncoder().encodeToString(value.getBytes()));
    entry.put("CreateIndex", 1);
    entry.put("ModifyIndex", 1);
    exchange.getResponseHeaders().add("X-Consul-Index", "1");
    exchange.getResponseHeaders().add("X-Consul-Knownleader", "true");
    exchange.getResponseHeaders().add("X-Consul-Lastcontact", "0");
    answer(exchange, 200, MAPPER.writeValueAsBytes(java.util.Collections.singletonList(entry)));
  }

  /**
   * The parts of a multipart/form-data body, by their form names.
   */
  static Map<String, byte[]> multipart(byte[] body, String boundary) {
    Map<String, byte[]> parts = new LinkedHashMap<>();
    String text = new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
    for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary.replace("\"", "")))) {
      int headersEnd = part.indexOf("\r\n\r\n");
      java.util.regex.Matcher name = java.util.regex.Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
      if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
        continue;
      }
      String content = part.substring(headersEnd + 4, part.length() - 2);
      parts.put(name.group(1), content.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
    }
    return parts;
  }

  private static List<String> readLines(Path file) throws IOException {
    return Files.exists(file) ? Files.readAllLines(file) : new ArrayList<>();
  }

  private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(body);
    }
  }
}
