package com.backendless.coderunner.runtime.pool;

import com.backendless.coderunner.config.Config;
import com.backendless.coderunner.runtime.concurrent.ExtendedRunnable;
import com.backendless.coderunner.runtime.concurrent.LogicThreadGroup;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public class JavaWorkerPool {

    /**
     * Pool size comes from config and threads are created in a LogicThreadGroup. A task that never
     * returns keeps its thread for good.
     */
    private final static ExecutorService executorService = java.util.concurrent.Executors.newFixedThreadPool(Config.getExecutorCorePoolSize(), new ThreadFactory() {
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

    public void execute(ExtendedRunnable runnable) {
        executorService.execute(runnable);
    }

}
