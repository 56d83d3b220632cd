/*
 * Holds one process-wide map from pool type to ExecutorService. register replaces any earlier
 * executor for the same type, and getExecutorService returns null for a type never registered.
 */
package com.backendless.async;

import com.backendless.config.AsyncPoolConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class AsyncExecutorsRegistry {

    private final static AsyncExecutorsRegistry registry = new AsyncExecutorsRegistry();

    private final Map<AsyncPoolConfig.PoolEnum, ExecutorService> executors;

    private AsyncExecutorsRegistry() {
        executors = new HashMap<>();
    }

    public static AsyncExecutorsRegistry getInstance() {
        return registry;
    }

    public void register(AsyncPoolConfig.PoolEnum type, ExecutorService executorService) {
        executors.put(type, executorService);
    }

    public ExecutorService getExecutorService(AsyncPoolConfig.PoolEnum type) {
        return executors.get(type);
    }
}
