/*
 * Handles pub/sub service messages. Each message string is turned into bytes and deserialized, and
 * it is acted on only if it is a RequestActionInvocation with an action type. Cache removals go to
 * CodeExecutorHolder, and host changes go to the ExternalHostHolder from the provider, all keyed
 * by the message's application id. Every failure, including a wrong argument cast, is logged and
 * swallowed, so the subscription keeps running.
 */
package com.backendless.coderunner.processor;

import com.backendless.coderunner.commons.actionargs.ExternalHostsArgs;
import com.backendless.coderunner.commons.actionargs.RemoveExecutorsFromCacheArgs;
import com.backendless.coderunner.commons.protocol.RequestActionInvocation;
import com.backendless.coderunner.holder.ExternalHostHolder;
import com.backendless.coderunner.holder.ExternalHostHolderProvider;
import com.backendless.coderunner.runtime.executor.CodeExecutorHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPubSub;

import weborb.util.io.Serializer;

/**
 * Service messages to all cloud code runners: dropping an application's cached executors when its
 * code changes, and changes of the hosts its code may reach.
 */
public class ServiceMessageProcessor extends JedisPubSub {
    private static final Logger log = LoggerFactory.getLogger(ServiceMessageProcessor.class);

    @Override
    public void onMessage(String channel, String message) {
        try {
            // The string is turned into bytes with the platform's default charset.
            Object request = Serializer.fromBytes(message.getBytes(), 3, false);
            if (!(request instanceof RequestActionInvocation) || ((RequestActionInvocation) request).getActionType() == null) {
                log.warn("Unknown service message: {}", message);
                return;
            }
            RequestActionInvocation rai = (RequestActionInvocation) request;
            String appId = rai.getApplicationId();
            // The hosts holder is fetched even when the action is a cache removal.
            ExternalHostHolder hosts = ExternalHostHolderProvider.get();
            switch (rai.getActionType()) {
                case REMOVE_EXECUTORS_FROM_CACHE:
                    RemoveExecutorsFromCacheArgs args = (RemoveExecutorsFromCacheArgs) rai.getArgObject();
                    // With no args, the service version is null, so removeExecutors removes by
                    // prefix: every executor of the app version, or of the whole app if the
                    // version is also null.
                    CodeExecutorHolder.getInstance().removeExecutors(appId, rai.getAppVersionId(), args == null ? null : args.getServiceVersionId());
                    break;
                case ADD_EXTERNAL_HOSTS:
                    ((ExternalHostsArgs) rai.getArgObject()).getUrls().forEach(url -> hosts.addUrl(appId, url));
                    break;
                case DELETE_EXTERNAL_HOSTS:
                    hosts.deleteUrls(appId, ((ExternalHostsArgs) rai.getArgObject()).getUrls());
                    break;
                case REMOVE_APP_HOSTS:
                    hosts.removeAppHosts(appId);
                    break;
                default:
                    // Returning here skips the "handled" log line.
                    log.warn("Unknown service message: {}", message);
                    return;
            }
            log.info("Service message {} for application {} handled", rai.getActionType(), appId);
        } catch (Exception e) {
            log.error("Can not handle service message " + message, e);
        }
    }
}
