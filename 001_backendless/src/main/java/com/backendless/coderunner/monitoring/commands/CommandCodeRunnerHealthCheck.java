/*
 * Monitoring command "health" that reports whether the shared executor still runs tasks. It
 * submits a task that counts down a latch, then waits for it up to the configured maximum task
 * timeout. handleCommand returns the result as the text "true" or "false".
 */
package com.backendless.coderunner.monitoring.commands;

import com.backendless.coderunner.config.ConfigFactory;
import com.backendless.coderunner.runtime.executor.Executors;
import com.backendless.coderunner.runtime.executor.ExtendedRunnable;
import com.backendless.monitoring.commands.AbstractCommand;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CommandCodeRunnerHealthCheck extends AbstractCommand {
    private static final String COMMAND = "health";

    @Override
    public String handleCommand(String[] args) {
        return String.valueOf(check());
    }

    /**
     * The latch starts at 1, so await returns true only after the submitted task has actually run.
     * If the executor is busy or stalled past getMaxTaskTimeoutInSeconds, the result is false. The
     * method is static, so it can be called without a command instance.
     */
    public static boolean check() {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        Executors.execute(new ExtendedRunnable() {
            @Override
            public void runImpl() {
                countDownLatch.countDown();
            }
        });
        // An interrupt while waiting skips the return and falls through to false.
        try {
            return countDownLatch.await(ConfigFactory.getConfig().getMaxTaskTimeoutInSeconds(), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            //nothing to do
        }
        return false;
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    @Override
    public String getDescription() {
        return "Return the code runner version";
    }
}
