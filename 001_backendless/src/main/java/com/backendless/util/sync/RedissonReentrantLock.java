package com.backendless.util.sync;

import com.backendless.config.RedisConfig;
import com.backendless.config.RedisConnection;
import com.backendless.context.Context;
import com.backendless.util.BackendlessAcquireLockException;
import com.backendless.util.BackendlessTimeoutException;
import com.backendless.util.SyncUtil;
import com.backendless.util.SynchronizedExecutable;
import com.google.common.util.concurrent.Striped;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.redisson.config.SentinelServersConfig;

import redis.clients.jedis.HostAndPort;

/**
 * Two-level lock: a JVM-local ReentrantLock per key, then a Redisson lock shared across JVMs. The
 * Redisson lock is taken and released only by the outermost hold of each monitor.
 */
public class RedissonReentrantLock implements ISync {
    /**
     * Static, so every instance shares these 50 stripes. Different monitors can land on one stripe
     * and then wait on each other within this JVM.
     */
    private static final Striped<Lock> locks = Striped.lock(50);
    /**
     * Runs the late-release notices; they only log and never interrupt the locked code.
     */
    private final ScheduledExecutorService timeoutInterruptor = Executors.newSingleThreadScheduledExecutor();
    private RedissonClient redisson;

    public RedissonReentrantLock() {
        Config config = new Config();

        RedisConnection redisConnection = RedisConfig.getInstance().getConfig(RedisConfig.Type.sync);

        if (redisConnection.isSentinel()) {
            SentinelServersConfig sentinelServersConfig = config
                    .useSentinelServers()
                    .addSentinelAddress(redisConnection.getSentinels().stream().map(hostAndPort -> "redis://" + hostAndPort).collect(Collectors.toList()).toArray(new String[redisConnection.getSentinels().size()]));

            sentinelServersConfig.setMasterName(redisConnection.getSentinelMasterName());
        } else {
            HostAndPort hostAndPort = redisConnection.getHostAndPort()
                    .orElseThrow(() -> new IllegalStateException("Wrong redis configuration, please provide sentinel addresses or direct connection"));

            config.useSingleServer()
                    .setAddress("redis://" + hostAndPort)
                    .setPassword(redisConnection.getPassword());
        }

        redisson = Redisson.create(config);
    }

    /**
     * Concatenates provided params into one String lock key
     *
     * @param params Parameters when building a lock key
     * @return Composed lock key
     */
    private String getMonitor(String... params) {
        return "bckls_sync_key_" + StringUtils.join(params) + Context.getAppId();
    }

    @Override
    public <T, E extends Throwable> T execute(SynchronizedExecutable<T, E> executable, String... params) throws E {
        return execute(executable, this::getLockWasNotReleasedInTimeHandler, params);
    }

    /**
     * The handler gets the monitor and calling thread and returns the task that runs if the body
     * is still running after 23 s.
     */
    public <T, E extends Throwable> T execute(SynchronizedExecutable<T, E> executable, BiFunction<String, Thread, Runnable> lockWasNotReleasedInTimeHandler, String... params) throws E {
        String monitor = getMonitor(params); // build a lock key

        // The cast relies on Striped.lock handing out ReentrantLock instances, which getHoldCount
        // needs.
        ReentrantLock lock = (ReentrantLock) locks.get(monitor); // strict JVM local lock

        try {
            if (SyncUtil.logger.isDebugEnabled()) {
                SyncUtil.logger.debug("Acquiring local lock " + monitor + ", hold count: " + lock.getHoldCount());
            }

            // Waits up to 23 s for the local lock, then throws BackendlessTimeoutException.
            if (!lock.tryLock(23L, TimeUnit.SECONDS)) {
                if (SyncUtil.logger.isWarnEnabled()) {
                    SyncUtil.logger.warn("Could not acquire local lock " + monitor + " in " + 23 + " seconds");
                }

                throw new BackendlessTimeoutException("Could not acquire lock");
            }

            if (SyncUtil.logger.isDebugEnabled()) {
                SyncUtil.logger.debug("Acquired local lock " + monitor + ", hold count: " + lock.getHoldCount());
            }

            // Once the local lock is held, the outer finally always unlocks it, even if taking the
            // remote lock throws.
            try {
                // Taken by the outermost call for this monitor on this thread; a monitor that shares its
                // stripe with one already held still takes its own.
                boolean remoteLockTaken = !redisson.getLock(monitor).isHeldByCurrentThread();
                if (remoteLockTaken) { // acquire only first time, other threads within this jvm will respect strict local JVM lock
                    // Waits up to 23 s. The 23 s lease makes Redis drop the lock on its own after
                    // that time, whether or not the body has finished.
                    lockRemoteLock(monitor, 23L); // acquire distributed Redis lock
                }

                ScheduledFuture<?> releaseLockNotification = null;

                try {
                    releaseLockNotification = timeoutInterruptor.schedule(lockWasNotReleasedInTimeHandler.apply(monitor, Thread.currentThread()),
                            23L, TimeUnit.SECONDS); // start to notify about unreleased lock

                    return executable.apply(); // execute target code
                } finally {
                    if (releaseLockNotification != null) {
                        releaseLockNotification.cancel(false); // cancel unreleased lock notification
                    }

                    /*
                     * Allow other VM to execute this target code with the same provided params,
                     * but do not release in case of nested lock usage with same params
                     */
                    if (remoteLockTaken) {
                        if (SyncUtil.logger.isDebugEnabled()) {
                            SyncUtil.logger.debug("Releasing remote lock " + monitor);
                        }

                        // unlock remote lock
                        RLock rLock = redisson.getLock(monitor);
                        // Released while the local lock is still held, so no other thread in this
                        // JVM can get in and then find the remote lock still taken. A lease that
                        // ran out leaves nothing to release, and the body's outcome stands.
                        try {
                            rLock.unlock();
                        } catch (IllegalMonitorStateException e) {
                            SyncUtil.logger.warn("Remote lock " + monitor + " expired before it was released");
                        }
                    }
                }
            } finally {
                if (SyncUtil.logger.isDebugEnabled()) {
                    SyncUtil.logger.debug("Releasing local lock " + monitor + ", hold count: " + lock.getHoldCount());
                }

                lock.unlock();

                if (SyncUtil.logger.isDebugEnabled()) {
                    SyncUtil.logger.debug("Released local lock " + monitor + ", hold count: " + lock.getHoldCount());
                }
            }
        } catch (InterruptedException e) {
            // Only the local tryLock can get here; an interrupt during the remote wait is already
            // wrapped in executeRedisLock.
            SyncUtil.logger.error("Interrupted while acquiring local lock", e);
            throw new RuntimeException("Interrupted while acquiring local lock", e);
        }
    }

    private Runnable getLockWasNotReleasedInTimeHandler(String monitor, Thread currentThread) {
        return () -> {
            if (SyncUtil.logger.isWarnEnabled()) {
                SyncUtil.logger.warn(currentThread.getName() + "::Did not release lock " + monitor + " in " + 23 + " seconds");
            }
        };
    }

    @Override
    public <T, E extends Throwable> T tryExecute(SynchronizedExecutable<T, E> executable, String... params) throws E {
        String monitor = getMonitor(params); // build a lock key

        ReentrantLock lock = (ReentrantLock) locks.get(monitor); // strict JVM local lock

        if (SyncUtil.logger.isDebugEnabled()) {
            SyncUtil.logger.debug("Trying to acquire local lock " + monitor + ", hold count: " + lock.getHoldCount());
        }

        // No waiting: if another thread in this JVM holds the stripe, this fails at once.
        if (!lock.tryLock()) {
            if (SyncUtil.logger.isDebugEnabled()) {
                SyncUtil.logger.debug("Local lock " + monitor + " not acquired");
            }

            throw new BackendlessAcquireLockException();
        }

        if (SyncUtil.logger.isDebugEnabled()) {
            SyncUtil.logger.debug("Acquired local lock " + monitor + ", hold count: " + lock.getHoldCount());
        }

        try {
            // now we are sure that current VM is thread safe and we can try to acquire lock with desired distributed lock key
            boolean remoteLockTaken = !redisson.getLock(monitor).isHeldByCurrentThread();
            if (remoteLockTaken) { // acquire only first time, other threads within this jvm will respect strict local JVM lock
                // Wait time 0 makes the remote attempt return at once.
                lockRemoteLock(monitor); // acquire distributed Redis lock
            }

            ScheduledFuture<?> releaseLockNotification = null;

            try {
                releaseLockNotification = timeoutInterruptor.schedule(getLockWasNotReleasedInTimeHandler(monitor, Thread.currentThread()),
                        23L, TimeUnit.SECONDS); // start to notify about unreleased lock

                return executable.apply(); // execute target code
            } finally {
                if (releaseLockNotification != null) {
                    releaseLockNotification.cancel(false); // cancel unreleased lock notification
                }

                /*
                 * Allow other VM to execute this target code with the same provided params,
                 * but do not release in case of nested lock usage with same params
                 */
                if (remoteLockTaken) {
                    if (SyncUtil.logger.isDebugEnabled()) {
                        SyncUtil.logger.debug("Releasing remote lock " + monitor);
                    }

                    // unlock remote lock
                    RLock rLock = redisson.getLock(monitor);
                    try {
                        rLock.unlock();
                    } catch (IllegalMonitorStateException e) {
                        SyncUtil.logger.warn("Remote lock " + monitor + " expired before it was released");
                    }
                }
            }
        } finally {
            if (SyncUtil.logger.isDebugEnabled()) {
                SyncUtil.logger.debug("Releasing local lock " + monitor + ", hold count: " + lock.getHoldCount());
            }

            lock.unlock();

            if (SyncUtil.logger.isDebugEnabled()) {
                SyncUtil.logger.debug("Released local lock " + monitor + ", hold count: " + lock.getHoldCount());
            }
        }
    }

    private boolean lockRemoteLock(String monitor) {
        return lockRemoteLock(monitor, 0);
    }

    /**
     * Either returns true or throws. A zero wait time fails with BackendlessAcquireLockException,
     * any other with BackendlessTimeoutException.
     */
    private boolean lockRemoteLock(String monitor, long waitTime) {
        if (SyncUtil.logger.isDebugEnabled()) {
            SyncUtil.logger.debug("Acquiring remote lock " + monitor);
        }

        if (!executeRedisLock(monitor, waitTime)) {
            if (waitTime == 0) {
                if (SyncUtil.logger.isDebugEnabled()) {
                    SyncUtil.logger.debug("Remote lock " + monitor + " not acquired");
                }
            } else {
                if (SyncUtil.logger.isWarnEnabled()) {
                    SyncUtil.logger.warn("Could not acquire remote lock " + monitor + " in " + 23 + " seconds");
                }
            }

            throw waitTime == 0 ? new BackendlessAcquireLockException() : new BackendlessTimeoutException("Could not acquire lock");
        }

        if (SyncUtil.logger.isDebugEnabled()) {
            SyncUtil.logger.debug("Acquired remote lock " + monitor);
        }

        return true;
    }

    private boolean executeRedisLock(String monitor, long waitTime) {
        try {
            // Wait time and the 23 s lease are both in seconds.
            return redisson.getLock(monitor).tryLock(waitTime, 23L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            SyncUtil.logger.error("Interrupted while acquiring remote lock", e);
            throw new RuntimeException("Interrupted while acquiring remote lock", e);
        }
    }
}
