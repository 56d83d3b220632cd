/*
 * Runs the cloud code runner on top of AbstractCodeRunner. init registers the instance through the
 * unlimited registrator, starts a monitoring service with version and health-check commands, runs
 * the base initialization, and then builds the responder, dispatcher and main queue processors,
 * all bound to the CloudJedisManager singleton. start must follow init, because it starts the
 * processors that init creates. listenForServiceMessages blocks on a Redis subscription to the
 * service channel and keeps reconnecting while connection errors occur.
 */
package com.backendless.coderunner;

import com.backendless.InstanceType;
import com.backendless.coderunner.commons.Lang;
import com.backendless.coderunner.monitoring.commands.CommandCodeRunnerHealthCheck;
import com.backendless.coderunner.monitoring.commands.CommandCodeRunnerVersion;
import com.backendless.coderunner.processor.MainQueueMessageProcessor;
import com.backendless.coderunner.processor.MessageDispatcher;
import com.backendless.coderunner.processor.ResponderProcessor;
import com.backendless.coderunner.processor.ServiceMessageProcessor;
import com.backendless.monitoring.Config;
import com.backendless.monitoring.Monitoring;
import com.backendless.monitoring.MonitoringHolder;
import com.backendless.redis.IJedisManager;
import com.backendless.registrator.UnlimitedInstanceRegistrator;
import com.backendless.registrator.operation.InstanceRegistrator;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

class CloudCodeRunner extends AbstractCodeRunner {

    private MainQueueMessageProcessor mainQueueMessageProcessor;

    @Override
    void init(String... args) {
        InstanceRegistrator instanceRegistrator = UnlimitedInstanceRegistrator.getInstance();
        instanceRegistrator.register(getJedisManager(), InstanceType.coderunner);

        // Monitoring failures are only logged, so the runner still initializes without the
        // monitoring service.
        try {
            Config.PORT = 2503;

            MonitoringHolder.getInstance().registerMonitoringCommand(new CommandCodeRunnerVersion());
            MonitoringHolder.getInstance().registerMonitoringCommand(new CommandCodeRunnerHealthCheck());

            Monitoring monitoring = new Monitoring();
            monitoring.startMonitoring();
        } catch (Exception e) {
            logger.error("Can not start monitoring service", e);
        }

        super.init(args);
        // Processors are created only after the base init; start and shutdown dereference them, so
        // calling either without init throws NullPointerException.
        setMessageProcessors();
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
        // Time of the first failure in the current burst; zero means none is recorded. Each
        // failure sleeps one second, and an error is logged only once 60 seconds have passed since
        // that first failure, after which the window restarts. For example, failures at 0 s and 1
        // s stay silent, and one at 60 s logs and resets.
        long firstTimeError = 0;
        while (true) {
            try (Jedis jedis = CloudJedisManager.getInstance().getJedis()) {
                // Jedis subscribe blocks this thread until the subscription ends; a normal end
                // leaves the method.
                jedis.subscribe(new ServiceMessageProcessor(), Lang.SERVICE_QUEUE);
                return;
            } catch (final JedisConnectionException e) {
                long currentTime = System.currentTimeMillis();

                if (firstTimeError == 0) {
                    firstTimeError = System.currentTimeMillis();
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }

                if (currentTime - firstTimeError >= 60 * 1000) {
                    firstTimeError = 0;
                    final String message = "Can not connect to Redis, reason: " + e.getMessage();
                    logger.error(message, e);
                }

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return;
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
