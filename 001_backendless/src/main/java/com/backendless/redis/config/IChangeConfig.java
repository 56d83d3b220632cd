/*
 * Contract for rewriting the stored Redis master and slave addresses, with a manager supplied for
 * coordination.
 */
package com.backendless.redis.config;

import com.backendless.redis.IJedisManager;

public interface IChangeConfig {
    void changeMaster(String host, int port);
    void changeSlave(String host, int port);

    void setJedisManager(IJedisManager jedisManager);
}
