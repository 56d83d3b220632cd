/*
 * Process entry point: configures logging and checks JAVA_HOME, then loads configuration and event
 * definitions. It runs the selected code runner through init, start and the blocking
 * service-message loop. Any startup failure ends the process with exit status -1.
 */
package com.backendless.coderunner;

import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.commons.holder.EventDefinitionHolder;
import com.backendless.coderunner.config.ConfigFactory;
import com.backendless.logger.LoggerConfiguration;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CodeRunnerLoader {
    /**
     * Both values are milliseconds and drive the reconnect loop in CloudCodeRunner.
     */
    public static final int WAIT_TIMEOUT_BEFORE_SEND_EXCEPTION = 60_000; // timeout before capture exception
    public static final int SLEEP_TIME_BEFORE_RECONNECT = 1_000;  // time between retrying to connect
    private static final Logger log = LoggerFactory.getLogger(CodeRunnerLoader.class);

    public static void main(String[] args) throws IOException {
        new LoggerConfiguration("config.logger.coderunner.xml").configure();

        String javaHome = System.getenv("JAVA_HOME");
        log.info("JDK from \"JAVA_HOME\" - " + ((javaHome == null) ? "not set." : javaHome));

        if (javaHome == null) {
            // This is only a warning; launching goes on without JAVA_HOME.
            log.error("It appears you do not have JAVA_HOME environment variables set.\n" + "Please, set up the JAVA_HOME environment variable by pointing it to the root directory\n" + "of your JDK location (must be version 1.8 or higher).");
        }

        launch(args);
    }

    private static void launch(String[] args) throws IOException {
        try {
            ConfigFactory.getConfig(); // force to load config
            EventDefinitionHolder.getInstance().load();

            AbstractCodeRunner codeRunner = CodeRunnerHolder.getInstance().getCodeRunner();
            codeRunner.init(args);
            codeRunner.start(args);
            // Blocks while the runner listens and returns only when listening ends.
            codeRunner.listenForServiceMessages(args);
        } catch (CodeRunnerException e) {
            // Logged by message only, with the cause's message added when the cause is itself a
            // CodeRunnerException; no stack trace is written.
            log.error(e.getMessage());
            if (e.getCause() instanceof CodeRunnerException) {
                log.error(e.getCause().getMessage());
            }
            System.exit(-1);
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            System.exit(-1);
        }
    }
}
