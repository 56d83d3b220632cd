/*
 * Creates a new Redis slave connection that replicates the given master.
 */
package com.backendless.redis;

import com.backendless.redis.config.Connection;

public interface IRedisFactory {
    Connection createSlave(Connection master);
}
