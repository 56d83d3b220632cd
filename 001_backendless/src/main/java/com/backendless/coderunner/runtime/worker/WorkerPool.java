package com.backendless.coderunner.runtime.worker;

import com.backendless.coderunner.runtime.executor.ExtendedRunnable;

/**
 * Runs tasks on pooled threads.
 */
public interface WorkerPool {

    void execute(ExtendedRunnable runnable);

    /**
     * Blocks a low-priority task while the pool is too busy.
     */
    void checkStateAndWaitIfNeed() throws InterruptedException;

    void shutdown();
}
