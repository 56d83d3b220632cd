/*
 * A single shared registrator that runs RegisterInstanceOperation unchanged, so the key is written
 * and then refreshed with the default ResetIfExpireOperation.
 */
package com.backendless.registrator;

import com.backendless.InstanceType;
import com.backendless.redis.IJedisManager;
import com.backendless.registrator.operation.RegisterInstanceOperation;

/**
 * Registers any number of instances.
 */
public class UnlimitedInstanceRegistrator extends InstanceRegistrator
{
    private static final UnlimitedInstanceRegistrator instance = new UnlimitedInstanceRegistrator();

    public static UnlimitedInstanceRegistrator getInstance()
    {
        return instance;
    }

    private UnlimitedInstanceRegistrator()
    {
    }

    @Override
    public void register( IJedisManager jm, InstanceType instanceType )
    {
        jm.execute( new RegisterInstanceOperation( jm, instanceType ) );
    }
}
