package com.backendless.coderunner.processor;

import com.backendless.coderunner.commons.actionargs.RemoveExecutorsFromCacheArgs;
import com.backendless.coderunner.commons.protocol.RequestActionInvocation;
import com.backendless.coderunner.runtime.executor.CodeExecutorHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPubSub;

import weborb.util.io.Serializer;

/**
 * Service messages to all cloud code runners, such as dropping an application's cached executors
 * when its code changes.
 */
public class ServiceMessageProcessor extends JedisPubSub {
    private static final Logger log = LoggerFactory.getLogger(ServiceMessageProcessor.class);

    @Override
    public void onMessage(String channel, String message) {
        try {
            Object request = Serializer.fromBytes(message.getBytes(), 3, false);
            if (request instanceof RequestActionInvocation && ((RequestActionInvocation) request).getArgObject() instanceof RemoveExecutorsFromCacheArgs) {
                RequestActionInvocation rai = (RequestActionInvocation) request;
                RemoveExecutorsFromCacheArgs args = (RemoveExecutorsFromCacheArgs) rai.getArgObject();
                CodeExecutorHolder.getInstance().removeExecutors(rai.getApplicationId(), rai.getAppVersionId(), args.getServiceVersionId());
                log.info("Executors of application {} removed from cache", rai.getApplicationId());
            } else {
                log.warn("Unknown service message: {}", message);
            }
        } catch (Exception e) {
            log.error("Can not handle service message " + message, e);
        }
    }
}
