/*
 * Static entry point for submitting tasks. It stretches the timeout when running locally, logs the
 * submission at debug level and hands the task to the executor returned by Config. shutdown closes
 * the WorkerPool singleton.
 */
package com.backendless.coderunner.runtime.concurrent;

import com.backendless.coderunner.GlobalState;
import com.backendless.coderunner.config.Config;
import com.backendless.coderunner.runtime.pool.WorkerPool;
import com.backendless.util.logger.CustomLoggerFactory;

import org.slf4j.Logger;

public class Executors {

    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
     */
    private static final int DEBUG_TIMEOUT = 10 * 60 * 1000;
    private static final Logger workersLogger = CustomLoggerFactory.WORKERS.getLogger();

    public static void execute(ExtendedRunnable task) {
        // local hack to avoid long time timeouts exceptions while debugging
        if (GlobalState.isLocal()) {
            task.setTimeout(DEBUG_TIMEOUT);
        }

        // The guard avoids building the log string when debug logging is off.
        if(workersLogger.isDebugEnabled()) {
            workersLogger.debug("Executors::execute. APP_ID::" + task.getApplicationId() +
                    " ThreadID::" + Thread.currentThread().getId() + " Task::" + task);
        }

        Config.getExecutor().execute(task);
    }

    public static void shutdown() {
        WorkerPool.getInstance().shutdown();
    }

}
