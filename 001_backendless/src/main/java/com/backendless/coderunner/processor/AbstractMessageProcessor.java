/*
 * Runs a worker thread that keeps blocking on a Redis list, turns each popped payload into an
 * object and hands it to the dispatcher. Subclasses choose the list key through getChannel. The
 * loop runs until shutdown clears the volatile running flag. Each pop waits up to 30 seconds, so
 * the loop may take that long to notice the flag. Connection failures are retried quietly after a
 * pause, and they are logged only once they have lasted past a configured wait, which is tracked
 * through firstTimeError.
 */
package com.backendless.coderunner.processor;

import com.backendless.coderunner.CodeRunnerLoader;
import com.backendless.coderunner.commons.Constants;
import com.backendless.coderunner.config.Config;
import com.backendless.redis.IJedisManager;
import com.backendless.util.Compression;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

import weborb.util.io.Serializer;

public abstract class AbstractMessageProcessor extends Thread {
    /**
     * Shared by all instances, so each thread gets a distinct number in its name, starting at 1.
     */
    private static AtomicInteger threadInitNumber = new AtomicInteger();

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final IJedisManager jedisManager;
    protected final IDispatcher dispatcher;
    protected volatile boolean running;

    /**
     * Time in milliseconds when the current run of connection failures began; 0 means no failure
     * is under way.
     */
    private long firstTimeError = 0L;

    protected AbstractMessageProcessor(IJedisManager jedisManager, IDispatcher dispatcher) {
        super("Message processor - " + threadInitNumber.incrementAndGet());
        this.jedisManager = jedisManager;
        this.dispatcher = dispatcher;
    }

    @Override
    public final synchronized void start() {
        // Set before the thread starts so that run sees true on its first check.
        running = true;
        super.start();
    }

    @Override
    public void run() {
        while (running) {
            try {
                Object message = pollMessage();
                if (message != null) {
                    dispatcher.onMessageReceived(message);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    protected Object pollMessage() {
        Object result = null;
        try (Jedis jedis = jedisManager.getJedis()) {
            // BLPOP returns a two-element list of key then value, or null when 30 seconds pass
            // with nothing to pop.
            List<byte[]> message = jedis.blpop(30, getChannel());
            // Redis answered, so an outage that was under way is over.
            firstTimeError = 0L;
            if (message != null && !message.isEmpty()) {
                byte[] data = message.get(1);
                // a test invocation marker is answered by pushing the marker back instead of dispatching it
                if (Arrays.equals(data, Constants.TEST_INVOKE)) {
                    jedis.lpush(Constants.TEST_INVOKE, "".getBytes());
                }
                else {
                    if (Config.isCompressionEnabled()) {
                        data = Compression.decompress(data);
                    }
                    // Uses the same format argument, 3, that ResponderProcessor passes to toBytes
                    // when writing results.
                    result = Serializer.fromBytes(data, 3, false);
                }
            }
        }
        catch (JedisConnectionException e) {
            if (firstTimeError == 0L) {
                firstTimeError = System.currentTimeMillis();
            }
            try {
                Thread.sleep(CodeRunnerLoader.SLEEP_TIME_BEFORE_RECONNECT);
            }
            catch (InterruptedException ignore) {
            }
            // Example: with failures starting at t=0, each call pauses and returns null until the
            // elapsed time reaches the wait limit. The first failure after that logs an error and
            // resets the clock, so the next failure opens a new window.
            if (System.currentTimeMillis() - firstTimeError < CodeRunnerLoader.WAIT_TIMEOUT_BEFORE_SEND_EXCEPTION) {
                return null;
            }
            firstTimeError = 0L;
            logger.error("Can not connect to Redis, reason: " + e.getMessage(), e);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        // Null after a timeout, a test marker or any error, so run simply polls again.
        return result;
    }

    protected abstract byte[] getChannel();

    public final void shutdown() {
        running = false;
    }
}
