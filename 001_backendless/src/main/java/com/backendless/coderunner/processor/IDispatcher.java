package com.backendless.coderunner.processor;

/**
 * Receives each request that a processor takes from Redis.
 */
public interface IDispatcher {
    void onMessageReceived(Object message);
}
