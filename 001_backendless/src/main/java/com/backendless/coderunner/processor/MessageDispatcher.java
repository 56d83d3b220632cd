/*
 * Routes each request taken from a queue to a CodeExecutor chosen by the request's class. Method
 * invocations run as events, service invocations on a service executor, and action invocations on
 * a parser executor. CodeExecutorHolder caches event and service executors and makes a new parser
 * executor for each request. Every failure reaches the caller as a CodeRunnerException.
 */
package com.backendless.coderunner.processor;

import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.commons.protocol.RequestActionInvocation;
import com.backendless.coderunner.commons.protocol.RequestMethodInvocation;
import com.backendless.coderunner.commons.protocol.RequestServiceInvocation;
import com.backendless.coderunner.runtime.CodeExecutor;
import com.backendless.coderunner.runtime.executor.CodeExecutorHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each request to the executor of its kind: events and timers, hosted service calls, and code
 * analysis.
 */
public class MessageDispatcher implements IDispatcher {
    private static final Logger log = LoggerFactory.getLogger(MessageDispatcher.class);

    @Override
    public void onMessageReceived(Object message) {
        log.debug("Received {}", message);
        try {
            if (message instanceof RequestMethodInvocation) {
                RequestMethodInvocation rmi = (RequestMethodInvocation) message;
                // getExecutor also runs init(request) before the invoke, so a cached executor is
                // prepared for this request.
                CodeExecutorHolder.getInstance().getExecutor(rmi, CodeExecutor.Type.EVENT).invokeEvent(rmi);
            } else if (message instanceof RequestServiceInvocation) {
                RequestServiceInvocation rsi = (RequestServiceInvocation) message;
                CodeExecutorHolder.getInstance().getExecutor(rsi, CodeExecutor.Type.SERVICE).invokeService(rsi);
            } else if (message instanceof RequestActionInvocation) {
                RequestActionInvocation rai = (RequestActionInvocation) message;
                CodeExecutorHolder.getInstance().getExecutor(rai, CodeExecutor.Type.SERVICE_PARSER).invokeAction(rai);
            } else {
                // An unknown type is only logged; nothing is thrown.
                log.warn("Unknown request: {}", message);
            }
        } catch (CodeRunnerException e) {
            // A CodeRunnerException is rethrown as it is, so it is never wrapped twice.
            throw e;
        } catch (Exception e) {
            // Any other exception is wrapped with the request text, for context.
            throw new CodeRunnerException("Can not run " + message, e);
        }
    }
}
