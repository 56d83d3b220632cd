/*
 * Reads invocation messages for Java code runners from a Redis list. Each poll blocks for one
 * message, answers test pings directly, optionally decompresses the payload and deserializes it
 * into an object for the dispatcher. Every failure is logged and turned into a null result, the
 * same as having no message.
 */
package com.backendless.coderunner.processor.impl;

import com.backendless.coderunner.commons.Constants;
import com.backendless.coderunner.commons.Lang;
import com.backendless.coderunner.config.Config;
import com.backendless.coderunner.processor.AbstractMessageProcessor;
import com.backendless.coderunner.processor.MessageDispatcher;
import com.backendless.redis.IJedisManager;
import com.backendless.util.Compression;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

import weborb.util.io.Serializer;

public class MessageProcessor extends AbstractMessageProcessor {
    protected static Logger log = LoggerFactory.getLogger(MessageProcessor.class);
    private final IJedisManager jedisManager;

    public MessageProcessor(IJedisManager jedisManager) {
        super(jedisManager, new MessageDispatcher());
        this.jedisManager = jedisManager;
    }

    @Override
    protected Object pollMessage() {
        try (Jedis jedis = jedisManager.getJedis()) {
            // BLPOP returns null on timeout, and otherwise a two-element list of the list key and
            // the popped value, hence index 1 below.
            List<byte[]> bytes = jedis.blpop(1200, getChannel());
            if (bytes == null || bytes.isEmpty()) {
                return null;
            }

            byte[] message = bytes.get(1);
            // a test invocation is answered by pushing an empty reply back
            if (arrayEquals(message, Constants.TEST_INVOKE)) {
                jedis.lpush(Constants.TEST_INVOKE, "".getBytes());
                return null;
            }

            // Decompression depends only on the global Config flag, not on anything carried in the
            // message.
            if (Config.isCompressionEnabled()) {
                message = Compression.decompress(message);
            }

            return Serializer.fromBytes(message, 3, false);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * The method is public and non-final, so a subclass can return another list key; pollMessage
     * always reads from whatever this returns.
     */
    public byte[] getChannel() {
        return Lang.JAVA.getMainCodeRunnerQueue();
    }

    /**
     * Compares byte by byte. Two nulls count as equal, and null never equals a non-null array.
     */
    private boolean arrayEquals(byte[] a1, byte[] a2) {
        if (a1 == a2) {
            return true;
        }
        if (a1 == null || a2 == null) {
            return false;
        }

        int length = a1.length;
        if (a2.length != length) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if (a1[i] != a2[i]) {
                return false;
            }
        }

        return true;
    }
}
