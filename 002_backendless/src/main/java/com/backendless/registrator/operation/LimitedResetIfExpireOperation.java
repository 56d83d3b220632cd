/*
 * Refreshes the expiry of an existing registration key in Redis. If the key is already gone, the
 * process prints a message and exits.
 */
package com.backendless.registrator.operation;

import com.backendless.redis.Operation;
import com.backendless.registrator.InstanceRegistrator;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class LimitedResetIfExpireOperation implements Operation<Object>
{
    final String key;

    public LimitedResetIfExpireOperation( String key )
    {
        this.key = key;
    }

    @Override
    public Object execute( Jedis jedis )
    {
        // With xx the key is written only if it already exists, and ex resets its lifetime to 25
        // seconds. Jedis returns null when the key is missing, whether it expired or was deleted.
        String result = jedis.set( this.key, "REGISTERED", SetParams.setParams().xx().ex( InstanceRegistrator.EXPIRATION_TIME ) );

        if( result == null )
        {
            System.out.println( "Removing the key manually not allowed" );
            // Ends the JVM with status 0, so callers never get control back in this case.
            System.exit( 0 );
        }

        return null;
    }
}
