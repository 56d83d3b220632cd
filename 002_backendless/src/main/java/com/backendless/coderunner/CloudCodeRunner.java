/*
 * Code runner used in online deployment. It registers the instance, starts monitoring commands,
 * and builds processors that read the main queue and the responder channel through
 * CloudJedisManager. It then blocks while subscribed to the service queue. init must run before
 * start, because start uses the processors that init creates. shutdown stops the main-queue reader
 * first, then the shared services, and the responder last.
 */
package com.backendless.coderunner;

import com.backendless.InstanceType;
import com.backendless.coderunner.commons.Lang;
import com.backendless.coderunner.monitoring.commands.CommandCodeRunnerHealthCheck;
import com.backendless.coderunner.monitoring.commands.CommandCodeRunnerVersion;
import com.backendless.coderunner.monitoring.commands.CommandGetHostsForApp;
import com.backendless.coderunner.monitoring.commands.CommandGetIPsForHost;
import com.backendless.coderunner.processor.MainQueueMessageProcessor;
import com.backendless.coderunner.processor.MessageDispatcher;
import com.backendless.coderunner.processor.ResponderProcessor;
import com.backendless.coderunner.processor.ServiceMessageProcessor;
import com.backendless.monitoring.Config;
import com.backendless.monitoring.Monitoring;
import com.backendless.monitoring.MonitoringHolder;
import com.backendless.redis.IJedisManager;
import com.backendless.registrator.UnlimitedInstanceRegistrator;
import com.backendless.registrator.InstanceRegistrator;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

class CloudCodeRunner extends AbstractCodeRunner {
  private MainQueueMessageProcessor mainQueueMessageProcessor;

  @Override
  void init(String... args) {
    // The Redis manager reads the monitoring port, so it is set first.
    Config.PORT = 2503;
    // Registration is the first use of CloudJedisManager, whose constructor reads the port set
    // just above, so these two lines must keep this order.
    register();

    // Add Monitoring Command
    try {
      MonitoringHolder.getInstance().registerMonitoringCommand(new CommandCodeRunnerVersion());
      MonitoringHolder.getInstance().registerMonitoringCommand(new CommandCodeRunnerHealthCheck());
      MonitoringHolder.getInstance().registerMonitoringCommand(new CommandGetHostsForApp());
      MonitoringHolder.getInstance().registerMonitoringCommand(new CommandGetIPsForHost());
      Monitoring monitoring = new Monitoring();
      monitoring.startMonitoring();
    } catch (Exception e) {
      logger.error("Can not start monitoring service", e);
    }

    super.init(args);

    // Processors are built only after base init, and start relies on them being set.
    setMessageProcessors();
  }

  void register() {
    InstanceRegistrator instanceRegistrator = UnlimitedInstanceRegistrator.getInstance();
    instanceRegistrator.register(getJedisManager(), InstanceType.coderunner);
  }

  @Override
  IJedisManager getJedisManager() {
    return CloudJedisManager.getInstance();
  }

  @Override
  void start(String... args) {
    super.start(args);
    responderProcessor.start();
    mainQueueMessageProcessor.start();
  }

  @Override
  void listenForServiceMessages(String... args) {
    // Time of the first failure in the current run of connection errors; 0 means there is none.
    long firstTimeError = 0;
    while (true) {
      try (Jedis jedis = CloudJedisManager.getInstance().getJedis()) {
        // subscribe blocks while subscribed; a normal return ends the loop.
        jedis.subscribe(new ServiceMessageProcessor(), Lang.SERVICE_QUEUE);
        break;
      } catch (JedisConnectionException e) {
        long currentTime = System.currentTimeMillis();
        if (firstTimeError == 0) {
          firstTimeError = System.currentTimeMillis();
        }
        try {
          Thread.sleep(CodeRunnerLoader.SLEEP_TIME_BEFORE_RECONNECT);
        } catch (InterruptedException ignored) {
        }
        // Connection errors are retried quietly for the first minute, then logged once, and the
        // window restarts. The first failure sets firstTimeError after currentTime was read, so
        // the difference is at most zero and the loop continues. A failure 60 000 ms or more after
        // the first logs the error and resets the window to 0.
        if (currentTime - firstTimeError < CodeRunnerLoader.WAIT_TIMEOUT_BEFORE_SEND_EXCEPTION) {
          continue;
        }
        firstTimeError = 0;
        String message = "Can not connect to Redis, reason: " + e.getMessage();
        logger.error(message, e);
      } catch (Exception e) {
        // Any other error is logged and ends listening.
        logger.error(e.getMessage(), e);
        break;
      }
    }
  }

  @Override
  void shutdown() {
    mainQueueMessageProcessor.shutdown();

    super.shutdown();

    responderProcessor.shutdown();
  }

  @Override
  void setMessageProcessors() {
    responderProcessor = new ResponderProcessor(CloudJedisManager.getInstance());
    messageDispatcher = new MessageDispatcher();
    mainQueueMessageProcessor = new MainQueueMessageProcessor(CloudJedisManager.getInstance(), messageDispatcher);
  }
}
