package com.backendless.coderunner.processor;

import com.backendless.coderunner.commons.Lang;
import com.backendless.redis.IJedisManager;

/**
 * Takes the cloud requests of every application from the language's main queue.
 */
public class MainQueueMessageProcessor extends AbstractMessageProcessor {

    public MainQueueMessageProcessor(IJedisManager jedisManager, MessageDispatcher dispatcher) {
        super(jedisManager, dispatcher);
    }

    @Override
    public byte[] getChannel() {
        return Lang.JAVA.getMainCodeRunnerQueue();
    }
}
