package com.backendless.coderunner;

import com.backendless.coderunner.config.ConfigFactory;
import com.backendless.config.RedisConnection;
import com.backendless.redis.IJedisManager;
import com.backendless.redis.JedisManager;
import com.backendless.redis.config.Config;

import org.slf4j.Logger;

public abstract class CodeRunnerJedisManager implements IJedisManager {

    /**
     * Initializes a JedisManager with the configured Redis connection and the monitoring host and port.
     * This is the shared initialization logic used by both CloudJedisManager and DebugJedisManager.
     *
     * @param logger The logger to use (allows different loggers per implementation)
     * @return Configured JedisManager instance
     */
    protected JedisManager initJedisManager(Logger logger) {
        Config config = new Config();
        RedisConnection redisConnection = ConfigFactory.getConfig().getRedisConnection();
        logger.debug("Redis master at {}", redisConnection);
        config.setCurrentConnection(redisConnection);
        config.setInstanceHost(com.backendless.monitoring.Config.HOST);
        config.setTelnetPort(com.backendless.monitoring.Config.PORT);

        return JedisManager.create(config);
    }
}
