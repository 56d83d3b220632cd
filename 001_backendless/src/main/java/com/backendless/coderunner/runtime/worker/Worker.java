/*
 * Runs one task at a time on a pooled thread. execute hands over a task and wakes the thread,
 * which starts the task in a WorkerChild inside a new TaskThreadGroup under the shared
 * LogicThreadGroup and waits up to the task's timeout. A task still running then is interrupted
 * and stopped. Afterwards the group's thread limit is dropped, the task is cleaned up, and the
 * worker gives itself back to SecureWorkerPool. interrupt ends the loop for good.
 */
package com.backendless.coderunner.runtime.worker;

import com.backendless.coderunner.runtime.executor.CodeExecutorHolder;
import com.backendless.coderunner.runtime.executor.ExtendedRunnable;
import com.backendless.coderunner.runtime.executor.LogicThreadGroup;
import com.backendless.coderunner.util.ThreadInfoUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


@SuppressWarnings("restriction")
public class Worker extends Thread {

    private static final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    private static final Logger log = LoggerFactory.getLogger(Worker.class);
    /**
     * Parent of every task group that workers make, shared by all of them.
     */
    private static final ThreadGroup threadGroup = new LogicThreadGroup();

    private volatile ExtendedRunnable task;
    /**
     * The task's own group under the secure group: the sandbox applies to the threads in it, up to
     * the task's thread limit.
     */
    private volatile ThreadGroup taskGroup;
    /**
     * Monitor on which run waits for execute to publish a task.
     */
    private volatile Object locker = new Object();
    private boolean interrupted;

    Worker() {
    }

    public void execute(ExtendedRunnable runnable) {
        // Only Worker.execute may add a group to the secure group (CodeRunnerSecurityManager).
        taskGroup = new TaskThreadGroup(threadGroup, runnable.getId(), runnable.getApplicationId());
        // A daemon group is destroyed once its last thread ends, so per-task groups do not
        // accumulate under the shared parent.
        taskGroup.setDaemon(true);
        // The group and its limit are set before the task, and the task is set before notify. run
        // reads task first and then taskGroup, so a non-null task means the group is ready.
        CodeExecutorHolder.getInstance().setMaxThreadCount(taskGroup.getName(), runnable.getMaxThreadCount());
        this.task = runnable;
        synchronized (locker) {
            locker.notify(); // start working now
        }
    }

    @Override
    public void run() {
        while (!interrupted) {
            try {
                synchronized (locker) {
                    while (task == null) {
                        locker.wait(); // wait for the a task to execute
                    }
                }
                ExtendedRunnable runnable = this.task;
                WorkerChild workerChild = new WorkerChild(taskGroup, runnable);
                workerChild.start();
                // The timeout is in milliseconds, since the log below divides it by 1000 for
                // seconds. A timeout of 0 makes join wait until the child ends.
                workerChild.join(runnable.getTimeout());                // wait a time

                if (workerChild.isAlive()) {
                    // Integer.MAX_VALUE asks for the child's whole stack.
                    ThreadInfo threadInfo = threadMXBean.getThreadInfo(workerChild.getId(), Integer.MAX_VALUE);
                    log.warn(String.format("Custom business logic execution has been terminated because it did not complete in permitted time - %d seconds", runnable.getTimeout() / 1000));
                    log.warn("Info for thread: " + ThreadInfoUtil.getThreadInfo(threadInfo));


                    workerChild.interrupt();
                    // The child is interrupted first. Then stop is called again and again, up to
                    // 32767 times, while the child is alive, because its code may catch the
                    // ThreadDeath and carry on.
                    for (int i = 0; i < Short.MAX_VALUE && workerChild.isAlive(); i++) {
                        workerChild.stop();
                    }

                    if (workerChild.isAlive()) {
                        StackTraceElement[] elements = workerChild.getStackTrace();
                        log.error("[Worker Child] thread with id: " + workerChild.getId() + " and applicationId: " + workerChild.getApplicationId() + " is alive overhead!. See stack:" + Arrays.toString(elements));
                    }
                }

                // Reached both after normal completion and after a forced stop.
                workerChild.setApplicationId(null);
                CodeExecutorHolder.getInstance().removeMaxThreadCount(taskGroup.getName());
                runnable.cleanUp();
            } catch (InterruptedException e) {
                // just an interruption, worker has been terminated on a regular basis
            } catch (Throwable e) {
                log.error("[Worker] exception " + e.getMessage(), e);
            } finally {
                // Runs even after an exception, so the worker is ready for a new task. Once
                // interrupt has been called, the worker is not returned to the pool and the loop
                // ends.
                task = null;
                if (!interrupted)
                    SecureWorkerPool.getInstance().returnWorker(this);
            }
        }
    }

    @Override
    public void interrupt() {
        // The flag is set before the thread is interrupted, so that when wait or join throws, the
        // loop sees it and stops.
        interrupted = true;
        super.interrupt();
    }

    @Override
    public String toString() {
        return "[" + this.getName() + "]";
    }

}
