/*
 * Reads config values from a Redis server whose host and port come from ConfigServerProperties,
 * using a Jedis pool with default settings. Each lookup borrows a connection, and
 * try-with-resources hands it back. A missing key gives null, or an empty list from
 * getConfigValues, which splits values on semicolons.
 */
package com.backendless.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisConfigProvider implements IConfigProvider {

    private JedisPool jedisPool;

    public RedisConfigProvider() {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        String host = ConfigServerProperties.getInstance().getHost();
        int port = ConfigServerProperties.getInstance().getPort();
        jedisPool = new JedisPool(poolConfig, host, port);
    }

    @Override
    public String getConfigValue(String path) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.get(path);
        }
    }

    @Override
    public List<String> getConfigValues(String path) {

        try (Jedis jedis = jedisPool.getResource()) {
            String value = jedis.get(path);
            return value == null ? Collections.emptyList() : Arrays.asList(value.split(";"));
        }
    }
}
