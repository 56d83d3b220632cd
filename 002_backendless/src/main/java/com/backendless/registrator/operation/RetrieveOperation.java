package com.backendless.registrator.operation;

import com.backendless.InstanceType;
import com.backendless.redis.Operation;

import redis.clients.jedis.Jedis;

/**
 * Counts the registered instances of a type: their keys that have not expired.
 */
public class RetrieveOperation implements Operation<Integer>
{
    private final InstanceType instanceType;

    public RetrieveOperation( InstanceType instanceType )
    {
        this.instanceType = instanceType;
    }

    @Override
    public Integer execute( Jedis jedis )
    {
        return jedis.keys( RegisterInstanceOperation.getKeyPrefix( instanceType ) + "*" ).size();
    }
}
