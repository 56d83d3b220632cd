/*
 * A single shared registrator that writes the instance key just as RegisterInstanceOperation does.
 * It changes only the periodic refresh step, overriding refreshOperation to return
 * LimitedResetIfExpireOperation.
 */
package com.backendless.registrator;

import com.backendless.InstanceType;
import com.backendless.redis.IJedisManager;
import com.backendless.redis.Operation;
import com.backendless.registrator.operation.LimitedResetIfExpireOperation;
import com.backendless.registrator.operation.RegisterInstanceOperation;

/**
 * Registers an instance whose key may only be refreshed, not recreated: removing it by hand stops
 * the instance.
 */
public class LimitedInstanceRegistrator extends InstanceRegistrator
{
    /**
     * Created eagerly; the private constructor makes this the only instance.
     */
    private static final LimitedInstanceRegistrator instance = new LimitedInstanceRegistrator();

    public static LimitedInstanceRegistrator getInstance()
    {
        return instance;
    }

    private LimitedInstanceRegistrator()
    {
    }

    @Override
    public void register( IJedisManager jm, InstanceType instanceType )
    {
        jm.execute( new RegisterInstanceOperation( jm, instanceType )
        {
            @Override
            protected Operation<Object> refreshOperation( String key )
            {
                return new LimitedResetIfExpireOperation( key );
            }
        } );
    }
}
