/*
 * Sends invocation results back over Redis pub/sub. Any thread may call the static sendResult,
 * which serializes the result through the task's own class loader and queues it with its reply
 * channel. The processor thread takes entries off the queue, compresses them when configured, and
 * publishes each one to its channel. The queue is static, so every instance drains the same
 * backlog.
 */
package com.backendless.coderunner.processor;

import com.backendless.coderunner.commons.protocol.AbstractRequest;
import com.backendless.coderunner.commons.protocol.InvocationResult;
import com.backendless.coderunner.config.Config;
import com.backendless.redis.IJedisManager;
import com.backendless.util.Compression;

import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class ResponderProcessor extends Thread {

    protected static Logger log = LoggerFactory.getLogger(ResponderProcessor.class);

    private final IJedisManager jedisManager;

    /**
     * Unbounded, so sendResult never blocks; entries wait here until run publishes them.
     */
    private static final LinkedBlockingQueue<ResultBridge> results = new LinkedBlockingQueue<>();

    private boolean running = true;

    public ResponderProcessor(IJedisManager jedisManager) {
        super("ResponderProcessor");
        this.jedisManager = jedisManager;
    }

    @Override
    public synchronized void start() {
        super.start();
        running = true;
    }

    @Override
    public void run() {
        while (running) {
            try {
                // Blocks until a result is queued; an interrupt while waiting ends the loop
                // through shutdown.
                ResultBridge resultBridge = results.take();
                try (Jedis jedis = jedisManager.getJedis()) {
                    byte[] response = Config.isCompressionEnabled() ? Compression.compress(resultBridge.result) : resultBridge.result;
                    jedis.publish(resultBridge.destination, response);
                }
                catch (Exception e) {
                    // This result is lost; the thread goes on with the next one.
                    log.error("Can't send result to " + new String(resultBridge.destination), e);
                    continue;
                }
                log.trace("Result {} sent to server", resultBridge.result);
            }
            catch (InterruptedException e) {
                shutdown();
            }
        }
    }

    public void shutdown() {
        running = false;
    }

    public static void sendResult(AbstractRequest request, InvocationResult result, ClassLoader taskClassLoader) {
        result.setRequestId(request.getId());
        byte[] byteResult;
        try {
            // Loaded through the task's class loader so that serialization runs with the
            // Serializer class as that loader sees it, which can resolve the task's own result
            // classes.
            Class<?> serializer = taskClassLoader.loadClass("weborb.util.io.Serializer");
            Method toBytes = serializer.getMethod("toBytes", Object.class, int.class);
            // toBytes is static, so the invoke target is null; 3 is the same format argument the
            // message processor reads with.
            byteResult = (byte[]) toBytes.invoke(null, result, 3);
        }
        catch (Exception e) {
            log.error("Can't serialize result for class " + result.getClass().getName() + ", destination: " + request.getId(), e);
            // The result is dropped before queuing, so nothing is published for this request.
            return;
        }
        results.add(new ResultBridge(request.getResponseChannelId().getBytes(), byteResult));
    }

    /**
     * Pairs a reply channel name with the serialized result bytes so both travel through the queue
     * together.
     */
    private static class ResultBridge {
        final byte[] destination;
        final byte[] result;

        private ResultBridge(byte[] destination, byte[] result) {
            this.destination = destination;
            this.result = result;
        }
    }

}
