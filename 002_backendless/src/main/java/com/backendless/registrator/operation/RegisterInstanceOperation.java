/*
 * Registers the running JVM in Redis. execute writes a key built from the instance type and the
 * runtime name, with an expiry. It then starts a timer that hands refreshOperation(key) back to
 * the manager at a fixed interval. Subclasses change only the refresh step by overriding
 * refreshOperation.
 */
package com.backendless.registrator.operation;

import com.backendless.InstanceType;
import com.backendless.redis.IJedisManager;
import com.backendless.redis.Operation;
import com.backendless.registrator.InstanceRegistrator;

import java.lang.management.ManagementFactory;
import java.util.Timer;
import java.util.TimerTask;

import redis.clients.jedis.Jedis;

/**
 * Writes this instance's key, which expires unless it is refreshed, and refreshes it every
 * MONITORING_PAUSE_TIME through the manager.
 */
public class RegisterInstanceOperation implements Operation<Object>
{
    private final IJedisManager jm;
    private final InstanceType instanceType;

    public RegisterInstanceOperation( IJedisManager jm, InstanceType instanceType )
    {
        this.jm = jm;
        this.instanceType = instanceType;
    }

    public static String getKeyPrefix( InstanceType instanceType )
    {
        return "instance_" + instanceType + "_";
    }

    @Override
    public Object execute( Jedis jedis )
    {
        // The runtime MXBean name is commonly pid@host, so each process gets its own key, such as
        // instance_<type>_1234@host.
        final String key = getKeyPrefix( instanceType ) + ManagementFactory.getRuntimeMXBean().getName();
        jedis.setex( key, InstanceRegistrator.EXPIRATION_TIME, "REGISTERED" );

        // A daemon timer, so it does not keep the JVM alive. Each call of execute starts another
        // timer for its key.
        new Timer( "Instance registration", true ).schedule( new TimerTask()
        {
            @Override
            public void run()
            {
                jm.execute( refreshOperation( key ) );
            }
        }, InstanceRegistrator.MONITORING_PAUSE_TIME, InstanceRegistrator.MONITORING_PAUSE_TIME );

        // There is nothing to return, but the Operation type requires a value.
        return null;
    }

    protected Operation<Object> refreshOperation( String key )
    {
        return new ResetIfExpireOperation( key );
    }
}
