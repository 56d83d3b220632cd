package com.backendless.async;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * The UncheckedCompletableFuture interface extends the Future and CompletionStage interfaces, providing additional
 * methods for retrieving the result without checked exceptions.
 *
 * @param <T> The result type returned by this future
 */
public interface UncheckedCompletableFuture<T> extends Future<T>, CompletionStage<T> {

    /**
     * Returns the result value without throwing checked exceptions.
     *
     * @return the result value
     */
    T getUnchecked();

    /**
     * Returns the result value without throwing checked exceptions, waiting at most the given time.
     *
     * @param timeout The maximum time to wait.
     * @param unit The time unit of the timeout argument.
     * @return the result value
     */
    T getUnchecked(long timeout, @NotNull TimeUnit unit);
}
