/*
 * Reports a failed request when not in LOCAL mode, in the background on a small daemon thread
 * pool. The report logs the request, pushes the application id onto a Redis list and then PUTs an
 * ERROR log entry to the server's log endpoint for that application. init must run before
 * performErrorActions, because the pool is created only there. Failures inside the background
 * task, including an error status from the server, are caught or logged there and never reach the
 * caller.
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
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudModeHelper {
    private static final Logger logger = LoggerFactory.getLogger(CloudModeHelper.class);

    /**
     * Shared by all calls and null until init runs, so init is a precondition for reporting
     * outside LOCAL mode.
     */
    private static ExecutorService executorService;

    public static void init() {
        // Five daemon threads means at most five reports run at once while the rest wait in the
        // queue, and pending reports do not keep the JVM alive.
        executorService =
                Executors.newFixedThreadPool(5, NamedThreadFactory.createDaemonized(CloudModeHelper.class.getSimpleName()));
    }

    public static void performErrorActions(final AbstractRequest abstractRequest, final String debugMessage, final String errorMessage) {

        // In LOCAL mode nothing is logged, pushed or posted.
        if (GlobalState.TYPE == GlobalState.Type.LOCAL) {
            return;
        }

        executorService.execute(() -> {
            try {
                logger.warn("{}\n{}", debugMessage, abstractRequest);
                // The push to the head of bl-timeout-appids happens before the HTTP post; if the
                // push throws, the post is skipped and only the error is logged.
                CloudJedisManager.getInstance().execute((jedis) -> {
                    jedis.lpush("bl-timeout-appids", abstractRequest.getApplicationId());
                    return null;
                });
                postExceptionLogSync(abstractRequest, errorMessage);
            } catch (Throwable throwable) {
                logger.error("Send log exception request failed", throwable);
            }
        });
    }

    private static void postExceptionLogSync(AbstractRequest abstractRequest, String errorMessage) throws Throwable {
        logger.debug("Start send log exception for request\n\t\t {}", abstractRequest);

        // The endpoint is serverUrl/applicationId/secretKey/log, and the same key also goes in the
        // secret-key header below.
        String logUrl = ConfigFactory.getConfig().getServerUrl() + "/" + abstractRequest.getApplicationId() + "/" + abstractRequest.getInitAppData().getSecretKey() + "/log";
        // the key is part of the URL, so it is masked in the log
        logger.debug("Log exception to URL: {}", ConfigFactory.getConfig().getServerUrl() + "/" + abstractRequest.getApplicationId() + "/***/log");
        URL url = new URL(logUrl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("PUT");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("secret-key", abstractRequest.getInitAppData().getSecretKey());
        con.setRequestProperty("application-id", abstractRequest.getApplicationId());

        con.setDoOutput(true);
        // Five-second limits on connecting and reading stop a slow server from holding a pool
        // thread indefinitely.
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);

        // Backslashes are doubled first so that the escapes added afterwards are not doubled
        // again. Double quotes become single quotes instead of being escaped, so say "hi" followed
        // by a newline becomes say 'hi'\n.
        String escapedMessage = errorMessage.replace("\\", "\\\\").replaceAll("\"", "\'")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
        // The body is a JSON array with one entry carrying level ERROR, logger Coderunner and the
        // current epoch milliseconds.
        String logMessage =
                "[{\"log-level\":\"ERROR\",\"logger\":\"Coderunner\",\"timestamp\":" + System.currentTimeMillis() + ", \"message\":\"" + escapedMessage + "\" }]";
        logger.debug("Log exception message: {}", logMessage);

        try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
            wr.write(logMessage.getBytes(StandardCharsets.UTF_8));
        }
        // A status of 400 or above reads the error body; otherwise the input stream is opened and
        // closed to finish the exchange.
        if (con.getResponseCode() >= 400) {
            logger.error("Send log exception failed, response code: {}", con.getResponseCode());
            handleError(con);
        } else {
            con.getInputStream().close();
            logger.debug("Send log exception success");
        }
    }

    /**
     * Joins the error body's lines without separators and logs it; an IOException goes up to the
     * task's catch.
     */
    private static void handleError(HttpURLConnection con) throws IOException {
        StringBuilder response = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getErrorStream()))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
        }
        logger.error("Send log exception failed, response message: {}", response);
    }
}
