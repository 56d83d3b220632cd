/*
 * Declares the coderunner's settings as an interface whose accessors the configlinker library
 * binds to keys in ./runner.properties, with runner.default.properties named as the default
 * source. Each accessor's annotation gives its key. A few annotations also set an error behavior
 * that yields null instead of failing, so those values may be absent. The one implemented method,
 * redisConnection, builds Redis connection settings from the bound Redis accessors.
 */
package com.backendless.coderunner.config;

import com.backendless.coderunner.GlobalState;
import com.backendless.coderunner.runtime.executor.ExecutorTypes;
import com.backendless.config.RedisConnection;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.crispcode.configlinker.annotations.BoundObject;
import net.crispcode.configlinker.annotations.BoundProperty;
import net.crispcode.configlinker.enums.ErrorBehavior;

import redis.clients.jedis.HostAndPort;

@BoundObject(
    sourcePath = "./runner.properties",
    defaultSourcePath = "runner.default.properties",
    errorBehavior = ErrorBehavior.TRY_DEFAULTS_OR_EXCEPTION
)
public interface RunnerConfig {

    /**
     * Application id and API key are bound with RETURN_NULL, as are the sentinel settings and the
     * Redis password below, so callers must expect null from all of them.
     */
    @BoundProperty(name = "application.id", errorBehavior = ErrorBehavior.RETURN_NULL)
    String appId();

    @BoundProperty(name = "application.apiKey", errorBehavior = ErrorBehavior.RETURN_NULL)
    String apiKey();

    @BoundProperty(name = "location.classes")
    Path pathForUsersClasses();

    @BoundProperty(name = "location.jar")
    Path libsDir();

    @BoundProperty(name = "system.weborb.path")
    Path pathForWebORB();

    @BoundProperty(name = "application.deployment.model")
    String deploymentModelName();

    @BoundProperty(name = "system.server.url")
    URI serverURL();

    @BoundProperty(name = "system.services.exclude.jar")
    List<String> excludedJars();

    @BoundProperty(name = "executor.type")
    ExecutorTypes executorType();

    @BoundProperty(name = "system.thread.manipulation.exclude.classes")
    List<String> threadManipulationExcludeClasses();

    @BoundProperty(name = "config.servercode.execution.timeout")
    int serverCodeExecutionTimeout();

    @BoundProperty(name = "executor.pool.size")
    int executorPoolSize();

    @BoundProperty(name = "low_priority_queue.workers_threshold")
    float lowPriorityQueueWorkersThreshold();

    @BoundProperty(name = "system.repo.path")
    Path repoPath();

    @BoundProperty(name = "system.type")
    GlobalState globalState();

    @BoundProperty(name = "compression.enabled")
    boolean compression();

    @BoundProperty(name = "monitoring.enabled")
    boolean monitoring();

    @BoundProperty(name = "monitoring.prometheus.exporter.port")
    int monitoringPrometheusPort();

    @BoundProperty(name = "system.redis.master.host")
    String redisHost();

    @BoundProperty(name = "system.redis.master.port")
    int redisPort();

    /**
     * Entries are separated by semicolons, so "h1:26379;h2:26379" yields two strings, each later
     * parsed as host:port by redisConnection.
     */
    @BoundProperty(name = "system.redis.sentinel.addresses", delimList = ";", errorBehavior = ErrorBehavior.RETURN_NULL)
    List<String> sentinelAddresses();

    @BoundProperty(name = "system.redis.sentinel.master_name", errorBehavior = ErrorBehavior.RETURN_NULL)
    String sentinelMasterName();

    @BoundProperty(name = "system.redis.master.password", errorBehavior = ErrorBehavior.RETURN_NULL)
    String redisMasterPassword();

    @BoundProperty(name = "system.redis.master.ssl")
    boolean redisMasterUseSSL();

    default RedisConnection redisConnection() {
        RedisConnection connection = new RedisConnection();
        // A null sentinel list and an empty one both fall through to the single-master branch,
        // which then relies on redisHost and redisPort.
        if (sentinelAddresses() != null && sentinelAddresses().size() > 0) {
            // Addresses are collected into a set, so a duplicated entry yields only one sentinel.
            connection.setSentinels(sentinelAddresses().stream().map(HostAndPort::parseString).collect(Collectors.toSet()));
            connection.setSentinelMasterName(sentinelMasterName());
        }
        else {
            connection.setHostAndPort(new HostAndPort(redisHost(), redisPort()));
        }
        // The pool size is fixed at 8 and is not read from configuration.
        connection.setPoolSize(8);
        // SSL and password apply in both modes; the password may be null when its property is
        // missing.
        connection.setSsl(redisMasterUseSSL());
        connection.setPassword(redisMasterPassword());
        return connection;
    }
}
