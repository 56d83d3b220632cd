/*
 * Base type for registering running instances in Redis through an IJedisManager. Subclasses decide
 * how to register, while the count of registered instances of a type comes from a shared
 * RetrieveOperation.
 */
package com.backendless.registrator;

import com.backendless.InstanceType;
import com.backendless.redis.IJedisManager;
import com.backendless.registrator.operation.RetrieveOperation;

public abstract class InstanceRegistrator
{
    /**
     * Used as the key lifetime in seconds by both reset operations' Redis expiry calls.
     */
    public static final int EXPIRATION_TIME = 25;
    public static final int MONITORING_PAUSE_TIME = 10000;

    public abstract void register( IJedisManager jm, InstanceType instanceType );

    public Integer getNumberOfRegisteredInstancesByType( IJedisManager jm, InstanceType instanceType )
    {
        return jm.execute( new RetrieveOperation( instanceType ) );
    }
}
