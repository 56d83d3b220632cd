/*
 * Writes the registration key with a 25-second lifetime on every call. Unlike the limited variant,
 * setex creates the key when it is missing rather than exiting.
 */
package com.backendless.registrator.operation;

import com.backendless.redis.Operation;
import com.backendless.registrator.InstanceRegistrator;

import redis.clients.jedis.Jedis;

public class ResetIfExpireOperation implements Operation<Object>
{
    final String key;

    public ResetIfExpireOperation( String key )
    {
        this.key = key;
    }

    @Override
    public Object execute( Jedis jedis )
    {
        jedis.setex( this.key, InstanceRegistrator.EXPIRATION_TIME, "REGISTERED" );

        return null;
    }
}
