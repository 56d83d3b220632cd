package com.backendless.coderunner.processor;

import com.backendless.coderunner.config.Config;
import com.backendless.redis.IJedisManager;

/**
 * Takes the requests of the debugged application from the list named after its id.
 */
public final class DebugMessageProcessor extends AbstractMessageProcessor {

    public DebugMessageProcessor(IJedisManager jedisManager, IDispatcher dispatcher) {
        super(jedisManager, dispatcher);
    }

    @Override
    public byte[] getChannel() {
        return Config.getApplicationId().getBytes();
    }

}
