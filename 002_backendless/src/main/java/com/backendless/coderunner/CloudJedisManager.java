/*
 * Process-wide Redis access for the cloud code runner. A single instance builds a JedisManager
 * from the configured connection and the monitoring host and port, and every IJedisManager call is
 * passed straight to it.
 */
package com.backendless.coderunner;

import com.backendless.redis.JedisManager;
import com.backendless.redis.Operation;
import com.backendless.util.logger.CustomLoggerFactory;

import org.slf4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.util.Pool;

public class CloudJedisManager extends CodeRunnerJedisManager {

    private static final Logger logger = CustomLoggerFactory.getLogger(CustomLoggerFactory.CLOUD_JEDIS_MANAGER);
    private static final CloudJedisManager ourInstance = new CloudJedisManager();

    /**
     * Has no initializer, so the value the constructor stores while ourInstance is created is not
     * overwritten later in class initialization.
     */
    private static JedisManager jedisManager;

    private CloudJedisManager() {
        if (logger.isDebugEnabled()) {
            logger.debug("Initializing CloudJedisManager...");
        }

        jedisManager = initJedisManager(logger);
    }

    public static CloudJedisManager getInstance() {
        return ourInstance;
    }

    @Override
    public <T> T execute(Operation<T> operation) {
        // CloudJedisManager delegates to inner jedisManager
        return jedisManager.execute(operation);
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
}
