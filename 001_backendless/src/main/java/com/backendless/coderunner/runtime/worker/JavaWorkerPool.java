/*
 * Singleton WorkerPool that hands every task straight to one shared fixed-size thread pool;
 * nothing checks capacity before submitting, so callers never block.
 */
package com.backendless.coderunner.runtime.worker;

import com.backendless.coderunner.config.Config;
import com.backendless.coderunner.runtime.executor.ExtendedRunnable;
import com.backendless.coderunner.runtime.executor.LogicThreadGroup;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public class JavaWorkerPool implements WorkerPool {

    /**
     * Pool size comes from config and threads are created in a LogicThreadGroup. A task that never
     * returns keeps its thread for good.
     */
    private final static ExecutorService executorService = java.util.concurrent.Executors.newFixedThreadPool(Config.getExecutorCorePoolSize(), new ThreadFactory() {
        // All threads of the pool share this one group.
        private final ThreadGroup group = new LogicThreadGroup();

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(group, runnable);
        }
    });

    private static final JavaWorkerPool instance = new JavaWorkerPool();

    private JavaWorkerPool() {}

    public static JavaWorkerPool getInstance() {
        return instance;
    }

    @Override
    public void execute(ExtendedRunnable runnable) {
        // When every thread is busy, the task waits in the executor's unbounded queue; after
        // shutdown it is rejected instead.
        executorService.execute(runnable);
    }

    /**
     * Returns at once, so callers never wait here.
     */
    @Override
    public void checkStateAndWaitIfNeed() {
    }

    @Override
    public void shutdown() {
        // Stops accepting tasks without waiting; queued and running tasks still finish.
        executorService.shutdown();
    }

}
