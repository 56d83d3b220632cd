/*
 * Reports business-logic failures in cloud mode. `performErrorActions` queues a background job
 * that logs the failure, pushes the application id onto a Redis list, then PUTs a JSON error-log
 * entry to the server's log endpoint for that application. In LOCAL mode it does nothing. In any
 * other mode, `init` must have run first, because the executor is null until then. Failures inside
 * the background job are logged and never reach the caller.
 */
package com.backendless.coderunner.util;

import com.backendless.coderunner.CloudJedisManager;
import com.backendless.coderunner.GlobalState;
import com.backendless.coderunner.commons.protocol.AbstractRequest;
import com.backendless.coderunner.config.ConfigFactory;
import com.backendless.util.NamedThreadFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudModeHelper {

    private static final Logger logger = LoggerFactory.getLogger(CloudModeHelper.class);

    /**
     * This executor is null until `init` runs, and every caller shares it.
     */
    private static ExecutorService executorService;

    public static void init() {
        // The pool has five threads, and `newFixedThreadPool` queues any further jobs without a
        // bound until a thread frees up.
        executorService = Executors.newFixedThreadPool(5,
                NamedThreadFactory.createDaemonized(CloudModeHelper.class.getSimpleName()));
    }

    public static void performErrorActions(AbstractRequest abstractRequest, String logMessage, String message) {
        // LOCAL mode returns before the executor is touched, so `init` is not needed there.
        if (GlobalState.TYPE == GlobalState.Type.LOCAL) {
            return;
        }
        // The caller returns at once, so the thread reporting the failure never waits on Redis or
        // HTTP.
        executorService.execute(() -> {
            try {
                logger.warn("{}\n{}", logMessage, abstractRequest);
                CloudJedisManager
                        .getInstance()
                        .execute(jedis -> {

                            // Each call adds one more entry, duplicates included, whatever the
                            // cause of the error.
                            jedis.lpush("bl-timeout-appids", abstractRequest.getApplicationId());

                            return null;
                        });

                // This runs only if the Redis push succeeded, because a throw there jumps straight
                // to the catch and skips the HTTP post.
                postExceptionLogSync(abstractRequest, message);
            } catch (Throwable e) {
                logger.error("Send log exception request failed", e);
            }
        });
    }

    private static void postExceptionLogSync(AbstractRequest abstractRequest, String message) throws Throwable {

        logger.debug("Start send log exception for request\n\t\t {}", abstractRequest);

        // The secret key is a path segment here and is also sent again as a header below.
        String url = ConfigFactory.getConfig().getServerUrl() + "/"
                + abstractRequest.getApplicationId() + "/"
                + abstractRequest.getInitAppData().getSecretKey() + "/log";

        // the secret key is masked in the logged URL
        logger.debug("Log exception to URL: {}", ConfigFactory.getConfig().getServerUrl() + "/"
                + abstractRequest.getApplicationId() + "/***/log");

        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        con.setRequestMethod("PUT");

        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("secret-key", abstractRequest.getInitAppData().getSecretKey());
        con.setRequestProperty("application-id", abstractRequest.getApplicationId());

        con.setDoOutput(true);

        // Five-second connect and read limits stop a slow server from holding one of the five
        // report threads indefinitely.
        con.setConnectTimeout(5_000);
        con.setReadTimeout(5_000);

        // The body is a one-element JSON array. Backslashes are doubled first, so the escapes
        // added afterwards are not doubled again. Double quotes become single quotes. For example,
        // `say "hi"` plus a newline becomes `say 'hi'` followed by a literal backslash and `n`.
        String logMessage =  "[{\"log-level\":\"ERROR\",\"logger\":\"Coderunner\",\"timestamp\":" +
                System.currentTimeMillis() +
                ", \"message\":\"" +
                message.replace("\\", "\\\\").replaceAll("\"", "'")
                        .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") +
                "\" }]";

        logger.debug("Log exception message: {}", logMessage);

        // Closing the stream finishes the body, and `getResponseCode` then sends the request and
        // waits for the status.
        try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
            wr.write(logMessage.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }

        // Any 4xx or 5xx status is logged together with the server's error body instead of being
        // thrown.
        if (con.getResponseCode() >= 400) {
            logger.error("Send log exception failed, response code: {}", con.getResponseCode());
            handleError(con);
            return;
        }

        // Closing the input stream after a success releases the connection so `HttpURLConnection`
        // can reuse it.
        con.getInputStream().close();
        logger.debug("Send log exception success");
    }

    private static void handleError(HttpURLConnection con) throws IOException {
        StringBuilder response = new StringBuilder();

        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getErrorStream()))) {

            String inputLine;

            // Lines are appended without separators, so a multi-line error body is logged as one
            // line.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
        }

        logger.error("Send log exception failed, response message: {}", response);
    }
}
