/*
 * Hands tasks to a commons-pool2 pool of `Worker` objects. `execute` borrows a worker and gives it
 * the runnable, and `returnWorker` puts a worker back. Outside ONLINE mode, a lock and condition
 * gate low-priority tasks. `checkStateAndWaitIfNeed` blocks while the share of busy workers is at
 * or above the configured threshold. Returning a worker wakes waiters once the share falls below
 * it. `shutdown` waits up to sixty one-second checks for busy workers, then closes the pool.
 */
package com.backendless.coderunner.runtime.worker;

import com.backendless.coderunner.config.Config;
import com.backendless.coderunner.config.ConfigFactory;
import com.backendless.coderunner.runtime.executor.ExtendedRunnable;
import com.backendless.mode.DeploymentMode;
import com.backendless.mode.ServerMode;
import com.backendless.util.logger.CustomLoggerFactory;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;

/**
 * This class is an abstraction to manage and delegate tasks execution
 * to pooled workers
 *
 * @see com.backendless.coderunner.runtime.executor.ExtendedRunnable
 */
public class SecureWorkerPool implements WorkerPool {

    private static final Logger workersLogger = CustomLoggerFactory.WORKERS.getLogger();

    /**
     * The singleton is created eagerly, so the pool is sized from `Config` when the class first
     * loads.
     */
    private static final SecureWorkerPool instance = new SecureWorkerPool();

    //lock and condition are used only when the deployment mode is not ONLINE
    private final ReentrantLock thresholdLock;
    /**
     * This is null in ONLINE mode, and every method that uses it checks the mode first.
     */
    private final Condition thresholdCondition;


    private GenericObjectPool<Worker> pool;

    public static SecureWorkerPool getInstance() {
        return instance;
    }

    private SecureWorkerPool() {

        GenericObjectPoolConfig config = new GenericObjectPoolConfig();
        // Max total and max idle both equal the core size, and min idle is half of it by integer
        // division, so a core size of 5 keeps at least 2.
        config.setMaxTotal(Config.getExecutorCorePoolSize());
        config.setMaxIdle(Config.getExecutorCorePoolSize());
        config.setMinIdle(Config.getExecutorCorePoolSize() / 2);
        // The evictor runs every ten minutes, examines up to core-size workers per run and removes
        // those idle for ten minutes, down to the min-idle floor.
        config.setTimeBetweenEvictionRunsMillis(600000); // config disposing idle Worker
        config.setMinEvictableIdleTimeMillis(600000);
        // With commons-pool2's default wait limit, `borrowObject` waits without a timeout once
        // every worker is out.
        config.setBlockWhenExhausted(true);
        config.setNumTestsPerEvictionRun(Config.getExecutorCorePoolSize());

        pool = new GenericObjectPool<>(new WorkerFactory(), config);

        //lock and condition are not needed in ONLINE mode
        if (ServerMode.DEPLOYMENT_MODE == DeploymentMode.ONLINE) {
            thresholdLock = null;
            thresholdCondition = null;
        } else {
            thresholdLock = new ReentrantLock();
            thresholdCondition = thresholdLock.newCondition();
        }
    }

    private boolean isLowPriorityThresholdReached() {

        // The rate is busy workers over capacity. For example, 8 of 10 gives 0.8, which counts as
        // reached for a threshold of 0.8.
        double rate = (double) pool.getNumActive() / pool.getMaxTotal();
        double threshold = ConfigFactory.getConfig().getLowPriorityQueueWorkersThreshold();

        // The 0.001 tolerance makes a rate equal to the threshold count as reached despite
        // floating-point rounding.
        return rate > threshold || (Math.abs(rate - threshold) <= 0.001);

    }

    /*
     * Low priority tasks are waiting for signal to start its execution
     */
    @Override
    public void checkStateAndWaitIfNeed() throws InterruptedException {

        // ONLINE mode never gates, and it must return here because the lock is null in that mode.
        if (ServerMode.DEPLOYMENT_MODE == DeploymentMode.ONLINE) {
            return;
        }

        thresholdLock.lock();
        try {

            // The loop re-checks after every wakeup, because another task may have taken workers
            // first and waits can wake spuriously.
            while (isLowPriorityThresholdReached()) {
                thresholdCondition.await();
            }
        } finally {
            thresholdLock.unlock();
        }
    }

    @Override
    public void execute(ExtendedRunnable runnable) {
        Worker worker = null;
        try {
            // This blocks when all workers are out, and any checked exception from borrowing is
            // rethrown unchecked.
            worker = pool.borrowObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The borrowed worker is not returned here.
        worker.execute(runnable);

        // The guard avoids building the message string when debug logging is off.
        if (workersLogger.isDebugEnabled()) {
            workersLogger.debug("WorkerPool:: ExecuteWithTimeOut." +
                    " APP_ID::" + runnable.getApplicationId() +
                    " ThreadID::" + Thread.currentThread().getId() + " Runnable::" + runnable);
        }
    }

    /**
     * A worker borrowed here must be handed back through `returnWorker`, or capacity shrinks.
     */
    public Worker getWorker() throws Exception {
        return pool.borrowObject();
    }

    public void returnWorker(Worker worker) {
        if (ServerMode.DEPLOYMENT_MODE == DeploymentMode.ONLINE) {
            // No one waits on the condition in ONLINE mode, so the worker is returned without
            // signalling.
            pool.returnObject(worker);
        } else {
            returnWorkerWithNotify(worker);
        }
    }

    //only when the deployment mode is not ONLINE
    private void returnWorkerWithNotify(Worker worker) {
        thresholdLock.lock();
        try {

            // Returning and signalling under the same lock that waiters hold while checking the
            // rate prevents a lost wakeup between a waiter's check and its `await`.
            pool.returnObject(worker);

            // This wakes every waiter only when the rate is below the threshold, and each waiter
            // then re-checks for itself.
            if (!isLowPriorityThresholdReached()) {
                thresholdCondition.signalAll();
            }
        } finally {
            thresholdLock.unlock();
        }
    }

    @Override
    public void shutdown() {

        workersLogger.info("Shutting down workers.");
        int counter = 0;
        // This polls once per second, for at most 60 checks.
        while (pool.getNumActive() > 0 && counter < 60) {

            workersLogger.info("There is {} tasks in progress, waiting 1 second before recheck, recheck count \u2013 {}",
                    pool.getNumActive(),
                    counter);
            try {
                Thread.sleep(1000);
                counter++;
            } catch (InterruptedException e) {
                // An interrupt aborts shutdown before the pool is closed.
                throw new RuntimeException(e);
            }
        }

        if (pool.getNumActive() > 0) {
            workersLogger.error("There is {} tasks in progress. Would not wait to the end of theirs work",
                    pool.getNumActive());
        } else {
            workersLogger.info("There is no task in progress.");
        }

        // The pool is closed even if tasks are still running after the wait.
        pool.close();

        workersLogger.info("Worker pool is closed");
    }

}
