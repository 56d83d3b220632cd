/*
 * Two ways of running an ExtendedRunnable, each constant pairing execute with the singleton worker
 * pool that receives the task. With JAVA, any exception from the pool reaches the caller. SECURE
 * catches and logs any Exception, so a failed submission there never reaches its caller.
 */
package com.backendless.coderunner.runtime.executor;

import com.backendless.coderunner.runtime.worker.JavaWorkerPool;
import com.backendless.coderunner.runtime.worker.SecureWorkerPool;
import com.backendless.coderunner.runtime.worker.WorkerPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ExecutorTypes {

    JAVA() {

        @Override
        public void execute(ExtendedRunnable runnable) {
            getWorkerPool().execute(runnable);
        }

        @Override
        public WorkerPool getWorkerPool() {
            return JavaWorkerPool.getInstance();
        }

    },

    SECURE() {

        @Override
        public void execute(ExtendedRunnable runnable) {
            try {
                getWorkerPool().execute(runnable);
            } catch (Exception e) {
                log.error("[Executors] Failed task execution " + e.getMessage(), e);
            }
        }

        @Override
        public WorkerPool getWorkerPool() {
            return SecureWorkerPool.getInstance();
        }

    };

    /**
     * Shared by both constants, though only SECURE writes to it.
     */
    private static final Logger log = LoggerFactory.getLogger(ExecutorTypes.class);

    public abstract void execute(ExtendedRunnable runnable);

    public abstract WorkerPool getWorkerPool();


}
