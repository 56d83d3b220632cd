/*
 * Gives a Redis key a 25-second expiry. If expire returns 0, meaning the key was absent, it stores
 * "REGISTERED" under the key and applies the same expiry.
 */
package com.backendless.registrator.operation;

import com.backendless.redis.Operation;

import redis.clients.jedis.Jedis;

public class ResetIfExpireOperation implements Operation<Object> {
    final String key;

    public ResetIfExpireOperation(String key) {
        this.key = key;
    }

    @Override
    public Object execute(Jedis jedis) {
        if( jedis.expire(key, 25).equals( 0l )) {
            jedis.set(key, "REGISTERED");
            jedis.expire(key, 25);
        }
        return null;
    }
}
