/*
 * Base lifecycle shared by the code runner variants: subclasses supply the Redis manager, the
 * message processors and the service-message loop, while this class handles common startup and
 * teardown. CodeRunnerLoader calls init, start and listenForServiceMessages in that order, and
 * shutdown runs from a JVM shutdown hook.
 */
package com.backendless.coderunner;

import com.backendless.coderunner.config.ConfigFactory;
import com.backendless.coderunner.monitoring.commands.CommandCodeRunnerHealthCheck;
import com.backendless.coderunner.processor.MessageDispatcher;
import com.backendless.coderunner.processor.ResponderProcessor;
import com.backendless.coderunner.runtime.executor.Executors;
import com.backendless.coderunner.runtime.security.Security;
import com.backendless.coderunner.util.CloudModeHelper;
import com.backendless.healthcheck.HealthCheckHttpServer;
import com.backendless.healthcheck.HealthCheckResponse;
import com.backendless.mode.ServerMode;
import com.backendless.redis.IJedisManager;

import io.prometheus.client.exporter.HTTPServer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractCodeRunner {
  final Logger logger = LoggerFactory.getLogger(getClass());

  private HTTPServer monitoringServer;

  MessageDispatcher messageDispatcher;
  ResponderProcessor responderProcessor;

  AbstractCodeRunner() {
    // Registered at construction, so shutdown can run even if init never finished.
    Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
  }

  void init(String... args) {
    CloudModeHelper.init();

    if (ConfigFactory.getConfig().isMonitoringEnabled()) {
      try {
        int monitoringPrometheusExporterPort = ConfigFactory.getConfig().getMonitoringPrometheusExporterPort();
        monitoringServer = new HTTPServer(monitoringPrometheusExporterPort);
        logger.info("Started Prometheus exporter server on port {}", monitoringPrometheusExporterPort);
      } catch (IOException e) {
        // A failed exporter start is only logged; startup goes on without metrics and
        // monitoringServer stays null.
        logger.error("Failed to start Prometheus exporting HTTP server", e);
      }
    }

    CommandLineProcessor.printGreeting();
    Security.setupSecurity(ServerMode.DEPLOYMENT_MODE);
  }

  abstract IJedisManager getJedisManager();

  void start(String... args) {
    // The health endpoint answers 200 when the code runner health check passes and 400 otherwise.
    HealthCheckHttpServer.init(() -> new HealthCheckResponse().setCode(CommandCodeRunnerHealthCheck.check() ? 200 : 400));
  }

  abstract void listenForServiceMessages(String... args);

  void shutdown() {
    Executors.shutdown();
    HealthCheckHttpServer.stop();
    if (monitoringServer != null) {
      monitoringServer.stop();
    }
  }

  /**
   * Subclasses create messageDispatcher and responderProcessor here.
   */
  abstract void setMessageProcessors();
}
