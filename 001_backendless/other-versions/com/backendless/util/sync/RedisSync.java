/*
 * Serializes work across processes with one Redis key per monitor, set with SETNX to the owner
 * thread's name and an expiry time in epoch seconds. execute polls every 100 ms until it wins the
 * key, finds its own thread's name in it, or takes over an expired entry with GETSET. tryExecute
 * makes the same checks once and throws BackendlessAcquireLockException instead of waiting. Both
 * then count nested holds per monitor in monitorCounters, run the body, and delete the key through
 * the Lua script only when that count drops back to zero. Scheduled tasks on a single thread only
 * log when getting or releasing the lock takes longer than 23 seconds.
 */
package com.backendless.util.sync;

import com.backendless.config.RedisConfig;
import com.backendless.context.Context;
import com.backendless.redis.JedisClientManager2Read;
import com.backendless.redis.JedisClientManager2Write;
import com.backendless.util.BackendlessAcquireLockException;
import com.backendless.util.SyncUtil;
import com.backendless.util.SynchronizedExecutable;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class RedisSync implements ISync {
    /**
     * Runs only the delayed log tasks; they write a debug line and never interrupt the waiting or
     * working thread.
     */
    private final ScheduledExecutorService timeoutInterruptor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Hold count per monitor key for this instance, shared by every thread that calls it; an entry
     * exists only while at least one call is inside the body.
     */
    private final Map<String, AtomicInteger> monitorCounters = new ConcurrentHashMap<>();
    // Deletes the key only when its value starts with the given holder prefix.
    private static final String RELEASE_SCRIPT = "if string.sub(redis.call('get', KEYS[1]) or '', 1, string.len(ARGV[1])) == ARGV[1] "
            + "then return redis.call('del', KEYS[1]) end return 0";

    /**
     * Joins the params with no separator, so ("ab") and ("a", "b") both give bckls_sync_key_ab
     * followed by Context.getAppId().
     */
    private String getMonitor(String... params) {
        return "bckls_sync_key_" + StringUtils.join(params) + Context.getAppId();
    }

    @Override
    public <T, E extends Throwable> T execute(SynchronizedExecutable<T, E> executable, String... params) throws E {
        String monitor = getMonitor(params);
        Thread currentThread = Thread.currentThread();
        ScheduledFuture<?> getLockNotification = timeoutInterruptor.schedule(
                () -> SyncUtil.logger.debug(currentThread.getName() + "::Could not get lock " + monitor + " in " + 23 + " seconds"), 23L, TimeUnit.SECONDS);
        ScheduledFuture<?> releaseLockNotification = null;
        SyncUtil.logger.debug(currentThread.getName() + "::Getting lock " + monitor);
        while (true) {
            // The stored value is the thread name, "::", and the current second plus 24; taken at
            // second 1000 by worker-1, it reads worker-1::1024. SETNX returns 1 only when the key
            // did not exist.
            boolean locked = JedisClientManager2Write.getInstance(RedisConfig.Type.sync).execute(
                    jedis -> jedis.setnx(monitor,
                            currentThread.getName() + "::" + String.valueOf(System.currentTimeMillis() / 1000L + 23L + 1L))).longValue() != 0L;
            if (locked) {
                break;
            }
            String value = JedisClientManager2Read.getInstance(RedisConfig.Type.sync).execute(jedis -> jedis.get(monitor));
            // TODO: looks like there is no TIMEOUT here!!!!!
            if (value == null) {
                // try to get lock again
            } else if (value.startsWith(currentThread.getName() + "::")) {
                // A value starting with this thread's name and "::" counts as already held, so re-entry
                // does not wait.
                break;
            } else if (System.currentTimeMillis() / 1000L > Long.valueOf(value.split("::")[1])) {
                // The entry counts as expired once the current second passes the stored one, so
                // worker-1::1024 can be taken over from second 1025. GETSET writes a fresh value
                // and returns the previous one.
                String oldValue = JedisClientManager2Write.getInstance(RedisConfig.Type.sync).execute(jedis -> jedis.getSet(monitor,
                        currentThread.getName() + "::" + String.valueOf(System.currentTimeMillis() / 1000L + 23L + 1L)));
                // An unchanged expiry, or a key deleted in the meantime, means no other contender
                // replaced the entry first, so the value just written is this thread's. Otherwise
                // another thread won the race, and this one waits 100 ms and retries.
                if (oldValue == null || oldValue.split("::")[1].equals(value.split("::")[1])) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } else {
                // An interrupt during the wait ends it with a RuntimeException wrapping the
                // interrupt, and no lock is held at that point.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        try {
            // Stops the "could not get lock" log once the key is held; the timer for the release
            // log starts only now.
            getLockNotification.cancel(false);
            releaseLockNotification = timeoutInterruptor.schedule(
                    () -> SyncUtil.logger.debug(currentThread.getName() + "::Did not release lock " + monitor + " in " + 23 + " seconds"), 23L, TimeUnit.SECONDS);
            SyncUtil.logger.debug(currentThread.getName() + "::Got lock " + monitor);
            // Counted after the key is held and before the body runs. A nested call from the same
            // thread enters the loop, matches its own name and raises the count instead of
            // waiting.
            monitorCounters.computeIfAbsent(monitor, key -> new AtomicInteger()).incrementAndGet();
            return executable.apply();
        } finally {
            if (releaseLockNotification != null) {
                releaseLockNotification.cancel(false);
            }
            // Only the call that brings the count to zero deletes the key. At nesting depth two,
            // the inner finally goes from 2 to 1 and leaves the key, and the outer one goes from 1
            // to 0 and releases it.
            if (monitorCounters.get(monitor).decrementAndGet() == 0) {
                monitorCounters.remove(monitor);
                SyncUtil.logger.debug(currentThread.getName() + "::Releasing lock " + monitor);
                // Deleted only while this thread's name still holds it, not after another worker took it over.
                JedisClientManager2Write.getInstance(RedisConfig.Type.sync).execute(jedis -> jedis.eval(RELEASE_SCRIPT,
                        Collections.singletonList(monitor), Collections.singletonList(currentThread.getName() + "::")));
            }
        }
    }

    /**
     * Makes one attempt without sleeping. A fresh SETNX, an existing value of this thread, or a
     * won GETSET takeover lets the body run. A live holder from another thread, a key that
     * vanished between SETNX and GET, or a lost takeover throws BackendlessAcquireLockException
     * before anything is counted.
     */
    @Override
    public <T, E extends Throwable> T tryExecute(SynchronizedExecutable<T, E> executable, String... params) throws E {
        String monitor = getMonitor(params);
        Thread currentThread = Thread.currentThread();
        ScheduledFuture<?> releaseLockNotification = null;
        SyncUtil.logger.debug(currentThread.getName() + "::Getting lock " + monitor);
        boolean locked = JedisClientManager2Write.getInstance(RedisConfig.Type.sync).execute(
                jedis -> jedis.setnx(monitor,
                        currentThread.getName() + "::" + String.valueOf(System.currentTimeMillis() / 1000L + 23L + 1L))).longValue() != 0L;


        if (!locked) {
            String value = JedisClientManager2Read.getInstance(RedisConfig.Type.sync).execute(jedis -> jedis.get(monitor));
            if (value == null) {
                // key is gone, but not stored by this call: no lock is held
                throw new BackendlessAcquireLockException();
            } else if (value.startsWith(currentThread.getName() + "::")) {
                // already held by this thread
            } else if (System.currentTimeMillis() / 1000L > Long.valueOf(value.split("::")[1])) {
                // our holder is dead
                String oldValue = JedisClientManager2Write.getInstance(RedisConfig.Type.sync).execute(jedis -> jedis.getSet(monitor,
                        currentThread.getName() + "::" + String.valueOf(System.currentTimeMillis() / 1000L + 23L + 1L)));
                // Same race test as in execute, inverted: a changed expiry means another thread's
                // GETSET came first.
                if (oldValue != null && !oldValue.split("::")[1].equals(value.split("::")[1])) {
                    throw new BackendlessAcquireLockException();
                }
            } else {
                // our holder is alive, we can't get lock now
                throw new BackendlessAcquireLockException();
            }
        }
        // Counting, running the body and releasing follow the same steps as in execute.
        try {
            releaseLockNotification = timeoutInterruptor.schedule(
                    () -> SyncUtil.logger.debug(currentThread.getName() + "::Did not release lock " + monitor + " in " + 23 + " seconds"), 23L, TimeUnit.SECONDS);
            SyncUtil.logger.debug(currentThread.getName() + "::Got lock " + monitor);
            monitorCounters.computeIfAbsent(monitor, key -> new AtomicInteger()).incrementAndGet();
            return executable.apply();
        } finally {
            if (releaseLockNotification != null) {
                releaseLockNotification.cancel(false);
            }
            if (monitorCounters.get(monitor).decrementAndGet() == 0) {
                monitorCounters.remove(monitor);
                SyncUtil.logger.debug(currentThread.getName() + "::Releasing lock " + monitor);
                // Deleted only while this thread's name still holds it, not after another worker took it over.
                JedisClientManager2Write.getInstance(RedisConfig.Type.sync).execute(jedis -> jedis.eval(RELEASE_SCRIPT,
                        Collections.singletonList(monitor), Collections.singletonList(currentThread.getName() + "::")));
            }
        }
    }
}
