/*
 * Debug-mode code runner that works through the debug Redis manager. Calls go in order: init
 * checks the credentials and builds the responder, dispatcher and debug processors; start
 * registers with the server, starts a timer that keeps the debug key alive, then starts both
 * processors; listenForServiceMessages blocks on the console and then exits the JVM. shutdown
 * stops the processors, cancels the timer and unregisters, deleting the debug key even if
 * unregistering fails.
 */
package com.backendless.coderunner;

import com.backendless.coderunner.commons.model.RegistrationResponse;
import com.backendless.coderunner.config.ConfigFactory;
import com.backendless.coderunner.debugger.BusinessLogicDebugger;
import com.backendless.coderunner.debugger.DebuggerConsoleInterface;
import com.backendless.coderunner.debugger.InstructionsFetcher;
import com.backendless.coderunner.processor.DebugMessageProcessor;
import com.backendless.coderunner.processor.MessageDispatcher;
import com.backendless.coderunner.processor.ResponderProcessor;
import com.backendless.coderunner.util.CodeRunnerUtil;
import com.backendless.redis.IJedisManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The debug session on a developer's machine: registers with the server, runs the requests sent
 * for the application and takes console commands.
 */
class LocalCodeRunner extends AbstractCodeRunner {
  private DebugMessageProcessor debugMessageProcessor;
  private RegistrationResponse registration;
  private Timer refreshKeyTimer;

  @Override
  IJedisManager getJedisManager() {
    return DebugJedisManager.getInstance();
  }

  @Override
  void init(String... args) {
    super.init(args);
    CommandLineProcessor.validateApplicationCredentials();
    // The processors must exist before start, which calls start on them.
    setMessageProcessors();
  }

  @Override
  void start(String... args) {
    super.start(args);
    // Runs before the processors start, so if registration throws, neither processor is started.
    register();
    responderProcessor.start();
    debugMessageProcessor.start();
  }

  /**
   * The debug key lives 60 s in Redis and is refreshed every 45 s while the session runs.
   */
  private void register() {
    logger.info("Registering runner on: {}", ConfigFactory.getConfig().getServerUrl());
    registration = CodeRunnerUtil.getInstance().registerCodeRunner();

    // A daemon timer does not keep the JVM alive on its own.
    refreshKeyTimer = new Timer("refreshKeyTimer", true);
    // The initial delay of 0 sets the expiry at once, and renewing every 45 s against a 60 s
    // expiry leaves 15 s for a late run.
    refreshKeyTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        getJedisManager().execute(jedis -> jedis.expire(registration.getDebugId(), 60));
      }
    }, 0, 45000);

    logger.info("Runner successfully registered");
  }

  /**
   * Returns when standard input ends, and the session ends with it.
   */
  @Override
  void listenForServiceMessages(String... args) {
    new DebuggerConsoleInterface(new InstructionsFetcher(new BusinessLogicDebugger())).mainloop();
    System.exit(0);
  }

  @Override
  void shutdown() {
    // The null checks let shutdown run after an init that never built the processors.
    if (debugMessageProcessor != null) {
      debugMessageProcessor.shutdown();
    }

    super.shutdown();

    if (responderProcessor != null) {
      responderProcessor.shutdown();
    }

    // Only a runner that finished registering unregisters. The finally deletes the debug key even
    // if the server call throws, so the key is removed without waiting for its expiry.
    if (registration != null) {
      refreshKeyTimer.cancel();
      try {
        CodeRunnerUtil.getInstance().unRegisterCodeRunner();
      } finally {
        getJedisManager().execute(jedis -> jedis.del(registration.getDebugId()));
      }
      logger.info("Runner unregistered");
    }
  }

  @Override
  void setMessageProcessors() {
    responderProcessor = new ResponderProcessor(DebugJedisManager.getInstance());
    messageDispatcher = new MessageDispatcher();
    debugMessageProcessor = new DebugMessageProcessor(DebugJedisManager.getInstance(), messageDispatcher);
  }
}
