package com.backendless.coderunner.processor.impl;

import com.backendless.coderunner.config.Config;
import com.backendless.redis.IJedisManager;

public final class DebugMessageProcessor extends MessageProcessor {

    public DebugMessageProcessor(IJedisManager jedisManager) {
        super(jedisManager);
    }

    @Override
    public byte[] getChannel() {
        return Config.getApplicationId().getBytes();
    }

}
