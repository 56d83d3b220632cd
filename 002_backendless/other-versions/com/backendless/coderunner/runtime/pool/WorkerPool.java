/*
 * Holds one process-wide commons-pool2 pool of Worker objects made by WorkerFactory and sized from
 * Config. executeWithTimeOut borrows a worker and passes it the task. getWorker and returnWorker
 * expose borrowing and returning directly, so the caller takes the worker out and hands the same
 * one back. shutdown closes the pool.
 */
package com.backendless.coderunner.runtime.pool;

import com.backendless.coderunner.config.Config;
import com.backendless.coderunner.runtime.concurrent.ExtendedRunnable;
import com.backendless.util.logger.CustomLoggerFactory;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;

@SuppressWarnings("WeakerAccess")
public class WorkerPool {

    private static final WorkerPool instance = new WorkerPool();

    private static final Logger workersLogger = CustomLoggerFactory.WORKERS.getLogger();

    private GenericObjectPool<Worker> pool;

    public static WorkerPool getInstance() {
        return instance;
    }

    private WorkerPool() {
        GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();

        // With a core size of 8, at most 8 workers exist, up to 8 may sit idle and the pool aims
        // to keep 4 idle; integer division makes the minimum 0 for a size of 1.
        poolConfig.setMaxTotal(Config.getExecutorCorePoolSize());
        poolConfig.setMaxIdle(Config.getExecutorCorePoolSize());
        poolConfig.setMinIdle(Config.getExecutorCorePoolSize() / 2);
        // The evictor runs every ten minutes, looks at up to core-size idle workers per run and
        // treats those idle longer than ten minutes as evictable.
        poolConfig.setTimeBetweenEvictionRunsMillis(10 * 60 * 1000L);
        poolConfig.setMinEvictableIdleTimeMillis(10 * 60 * 1000L);
        // When every worker is borrowed, borrowObject blocks the caller until one comes back, and
        // no wait limit is configured here.
        poolConfig.setBlockWhenExhausted(true);
        poolConfig.setNumTestsPerEvictionRun(Config.getExecutorCorePoolSize());
        pool = new GenericObjectPool<Worker>(new WorkerFactory(), poolConfig);
    }

    public void executeWithTimeOut(ExtendedRunnable runnable) throws Exception {
        // This blocks while the pool is exhausted, and a failure to create a worker surfaces as
        // the thrown Exception.
        Worker worker = pool.borrowObject();
        worker.execute(runnable);

        if(workersLogger.isDebugEnabled()) {
            workersLogger.debug("WorkerPool:: ExecuteWithTimeOut. APP_ID::" + runnable.getApplicationId() +
                    " ThreadID::" + Thread.currentThread().getId() + " Runnable::" + runnable);
        }
    }

    public Worker getWorker() throws Exception {
        return pool.borrowObject();
    }

    public void returnWorker(Worker worker) {
        pool.returnObject(worker);
    }

    public void shutdown() {
        pool.close();
    }

}
