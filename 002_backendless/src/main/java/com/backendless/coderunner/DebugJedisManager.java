/*
 * Process-wide Redis access for the debug code runner. A single instance wraps a JedisManager
 * built from the configured connection, and execute adds a retry loop around each operation. A
 * connection failure is logged and retried after a pause, and the fifth failure within one call
 * ends the whole process.
 */
package com.backendless.coderunner;

import com.backendless.redis.JedisManager;
import com.backendless.redis.Operation;
import com.backendless.util.logger.CustomLoggerFactory;

import org.slf4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.util.Pool;

public class DebugJedisManager extends CodeRunnerJedisManager {

    private static final Logger logger = CustomLoggerFactory.getLogger(CustomLoggerFactory.DEBUG_JEDIS_MANAGER);

    /**
     * Has no initializer, so the value stored by the constructor during ourInstance's creation
     * stays.
     */
    private static JedisManager jedisManager;
    private static final DebugJedisManager ourInstance = new DebugJedisManager();

    public static final String SUCCESSFULLY_RECONNECTED_MESSAGE = "Successfully reconnected with Backendless.";
    public static final String LOST_CONNECTION_MESSAGE = "Lost connection with Backendless. Retrying...";
    /**
     * With 5 attempts 8000 ms apart, a call that keeps failing sleeps four times, about 32 s,
     * before the fifth failure exits.
     */
    private static final int MAX_CONNECTION_ATTEMPTS = 5;
    private static final int TIME_BETWEEN_ATTEMPTS_MILLIS = 8000;
    public static final String UNABLE_TO_CONNECT_MESSAGE = "Unable to connect with Backendless. Exiting after %s attempts. Make sure you have an internet connection and run CodeRunner again.";

    private DebugJedisManager() {
        if (logger.isDebugEnabled()) {
            logger.debug("Initializing DebugJedisManager...");
        }

        jedisManager = initJedisManager(logger);
    }

    public static DebugJedisManager getInstance() {
        return ourInstance;
    }

    @Override
    public Jedis getJedis() {
        return jedisManager.getJedis();
    }

    @Override
    public void returnJedis(Jedis jedis) {
        jedisManager.returnJedis(jedis);
    }

    @Override
    public void returnBrokenJedis(Jedis jedis) {
        jedisManager.returnBrokenJedis(jedis);
    }

    /**
     * Runs the operation, retrying on connection loss until it succeeds or the attempts are exhausted.
     */
    @Override
    public <T> T execute(Operation<T> operation) {
        for (int connectionAttempts = 0; ; ) {
            // Connection failures from getJedis and from the operation itself are both retried; a
            // connection that was obtained is closed by try-with-resources.
            try (Jedis jedis = getJedis()) {
                T result = operation.execute(jedis);
                // The reconnect message is logged only when an earlier attempt in this call
                // failed.
                if (connectionAttempts != 0 && logger.isInfoEnabled()) {
                    logger.info(SUCCESSFULLY_RECONNECTED_MESSAGE);
                }
                return result;
            } catch (JedisConnectionException e) {
                // Counted per call, so concurrent operations do not reset each other's attempts.
                connectionAttempts = handleJedisConnectionException(e, connectionAttempts);
            }
        }
    }

    @Override
    public int getNumberOfActiveConnections() {
        // Returns a fixed 0 and does not ask the inner manager.
        return 0;
    }

    @Override
    public Pool<Jedis> getPool() {
        return jedisManager.getPool();
    }

    @Override
    public String getKeyPrefix() {
        return jedisManager.getKeyPrefix();
    }

    private int handleJedisConnectionException(JedisConnectionException e, int connectionAttempts) {
        connectionAttempts++;
        // Trace: the count goes 0 to 1, 2, 3 and 4 with a sleep after each failure. The fifth
        // failure makes it 5, which reaches the limit and calls System.exit.
        if (connectionAttempts >= MAX_CONNECTION_ATTEMPTS) {
            if (logger.isErrorEnabled()) {
                logger.error(String.format(UNABLE_TO_CONNECT_MESSAGE, MAX_CONNECTION_ATTEMPTS));
            }
            System.exit(-1);
        } else {
            // logging connection attempts
            if (logger.isErrorEnabled()) {
                logger.error(LOST_CONNECTION_MESSAGE);
            }
            try {
                Thread.sleep(TIME_BETWEEN_ATTEMPTS_MILLIS);
            } catch (InterruptedException ie) {
                if (logger.isErrorEnabled()) {
                    logger.error(ie.getMessage());
                }
                // Restoring the interrupt flag makes each later sleep throw at once, so the
                // remaining attempts then run without pause.
                Thread.currentThread().interrupt();
            }
        }
        return connectionAttempts;
    }
}
