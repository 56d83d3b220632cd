/*
 * Launches the code runner as a separate JVM for end-to-end tests and lets a test drive it as a
 * console user would. The constructor writes runner.properties into the given folder and copies
 * the policy and logger files there. It then starts CodeRunnerLoader with that folder as working
 * directory, sending its merged output to output.txt. Tests feed commands through type, watch
 * progress with waitFor or output, and end the child either by closing its input or through close.
 * compileSample builds the sample sources into a class folder that a run can point at.
 */
package com.backendless.coderunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * The program started as run.sh starts it, in a folder of its own with the given settings, its
 * output kept in output.txt there.
 */
class CodeRunnerProcess implements AutoCloseable {
  /**
   * Absolute working directory of the test JVM; the libs folder, the policy and logger files and
   * the sample sources are all resolved from it.
   */
  static final Path HOME = Paths.get("").toAbsolutePath();
  static final String APP_ID = "AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE";
  static final String API_KEY = "11111111-2222-3333-4444-555555555555";

  final Path dir;
  final Process process;
  /**
   * The child's standard input; closing it gives the runner end of input, which the tests use as a
   * way to end a session without typing exit.
   */
  final OutputStream input;

  /**
   * Starts the runner with the inherited environment unchanged and no extra JVM options.
   */
  CodeRunnerProcess(Path dir, String properties) throws IOException {
    this(dir, properties, Collections.emptyMap());
  }

  /**
   * Precondition: dir exists and holds no security.policy or logger file yet, since Files.copy
   * without REPLACE_EXISTING throws if the target exists, so each folder serves one process.
   * runner.properties itself is overwritten.
   */
  CodeRunnerProcess(Path dir, String properties, Map<String, String> environment, String... jvmOptions) throws IOException {
    this.dir = dir;
    // The settings given come last, so that they win over these.
    Files.write(dir.resolve("runner.properties"), ("system.redis.master.host = 127.0.0.1\nsystem.redis.master.port = 6379"
            + "\napplication.deployment.model = default\nlocation.jar = " + HOME.resolve("target/libs")
            + "\nsystem.services.exclude.jar = backendless.jar,jackson-databind-2.17.2.jar,jackson-core-2.17.2.jar,jackson-annotations-2.17.2.jar\n"
            + properties + "\n").getBytes());
    // Copies go into dir, which becomes the child's working directory.
    Files.copy(HOME.resolve("security.policy"), dir.resolve("security.policy"));
    Files.copy(HOME.resolve("config.logger.coderunner.xml"), dir.resolve("config.logger.coderunner.xml"));

    // Runs the same java binary and class path as the test JVM, so the child sees the compiled
    // runner and the test classes.
    List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Djdk.io.permissionsUseCanonicalPath=true",
            "-Dsun.reflect.inflationThreshold=2147483647",
            "--add-exports", "java.base/sun.net.util=ALL-UNNAMED", "--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
            "-cp", System.getProperty("java.class.path"), CodeRunnerLoader.class.getName()));
    // Options go in at index 1, straight after the java binary, so they are read as JVM options;
    // appended after the main class they would become program arguments. For example, "-Dx=1"
    // gives [java, -Dx=1, --add-opens, ...].
    command.addAll(1, Arrays.asList(jvmOptions));
    File output = dir.resolve("output.txt").toFile();
    // Stderr is merged into stdout and both go to output.txt, which is truncated at start; the
    // child never blocks on a full pipe, so no reader thread is needed.
    ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(output);
    // The given entries are added on top of the inherited environment, replacing any variable of
    // the same name.
    builder.environment().putAll(environment);
    process = builder.start();
    input = process.getOutputStream();
  }

  /**
   * A LOCAL session for the test application against the stand-in on the given port.
   */
  static CodeRunnerProcess local(Path dir, int serverPort, String properties) throws IOException {
    return new CodeRunnerProcess(dir, properties + "\nsystem.type = LOCAL\nsystem.server.url = http://127.0.0.1:" + serverPort);
  }

  /**
   * Types the lines, closes the input and waits for the session to end; answers its output.
   */
  static String runSession(Path dir, int serverPort, String properties, String lines) throws Exception {
    // The try block makes sure close kills the child when an assertion fails or the wait runs out.
    try (CodeRunnerProcess session = local(dir, serverPort, properties)) {
      session.type(lines);
      // End of input must come before the wait, or a session still reading commands would never
      // end.
      session.input.close();
      assertTrue(session.process.waitFor(60, TimeUnit.SECONDS), "the session ends");
      return session.output();
    }
  }

  void type(String lines) throws IOException {
    // Flushed at once so the child sees the command without waiting for more input.
    input.write(lines.getBytes());
    input.flush();
  }

  String output() throws IOException {
    // Rereads the whole file each time, so the result holds all output so far, not just new lines.
    return new String(Files.readAllBytes(dir.resolve("output.txt")), StandardCharsets.UTF_8);
  }

  /**
   * Waits until the output shows the text; fails after 60 seconds.
   */
  String waitFor(String text) throws Exception {
    // 600 polls of 100 ms give the 60-second limit. The text is checked before liveness, so text
    // written just before the child exits still counts, while a child that dies without it fails
    // at once with its output.
    for (int i = 0; i < 600; i++) {
      String output = output();
      if (output.contains(text)) {
        return output;
      }
      assertTrue(process.isAlive(), "the program ended early:\n" + output);
      Thread.sleep(100);
    }
    throw new AssertionError("No \"" + text + "\" in:\n" + output());
  }

  @Override
  public void close() throws Exception {
    // Asks for a normal stop first and forces the kill only if the child is still running after 30
    // seconds; a child that has already ended is left alone.
    if (process.isAlive()) {
      process.destroy();
      if (!process.waitFor(30, TimeUnit.SECONDS)) {
        process.destroyForcibly();
      }
    }
  }

  /**
   * Compiles the sample customer's code (test resources, folder sample) against the SDK stand-in.
   */
  static Path compileSample(Path classes) throws Exception {
    Files.createDirectories(classes);
    List<String> arguments;
    // Takes every entry directly in the sample folder, without recursion; the try closes the
    // directory stream that Files.list keeps open.
    try (Stream<Path> sources = Files.list(HOME.resolve("src/test/resources/sample"))) {
      arguments = sources.map(Path::toString).collect(Collectors.toList());
    }
    // Compiler options are put in front of the source paths, giving for example ["-d", classes,
    // "-cp", backendless.jar, .../Greeter.java, ...].
    arguments.addAll(0, Arrays.asList("-d", classes.toString(), "-cp", HOME.resolve("target/libs/backendless.jar").toString()));
    // A zero result from the compiler means every source compiled; its diagnostics go to the
    // standard streams.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])));
    return classes;
  }
}
