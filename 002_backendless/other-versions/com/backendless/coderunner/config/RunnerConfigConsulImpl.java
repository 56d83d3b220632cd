/*
 * Supplies the RunnerConfig values from a ConfigProvider, looking keys up under the
 * "config.coderunner.java." prefix. When a key is absent it falls back to the file-bound
 * RunnerConfig or to a fixed default. Several settings come instead from other configuration
 * singletons (server, server code, settings and Redis), and some accessors return fixed values.
 * One shared instance, reached through getInstance, keeps a cache so that a key whose value is
 * non-null goes to the provider only once.
 */
package com.backendless.coderunner.config;

import com.backendless.coderunner.GlobalState;
import com.backendless.coderunner.runtime.executor.ExecutorTypes;
import com.backendless.config.BackendlessConfig;
import com.backendless.config.ConfigProvider;
import com.backendless.config.RedisConfig;
import com.backendless.config.RedisConnection;
import com.backendless.config.ServerCodeConfig;
import com.backendless.config.ServerConfig;
import com.backendless.config.SettingsConfig;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.crispcode.configlinker.ConfigSetFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RunnerConfigConsulImpl implements RunnerConfig {

    private static final Logger log = LoggerFactory.getLogger(RunnerConfigConsulImpl.class);
    private static final String CONFIG_PREFIX = "config.coderunner.java.";

    /**
     * Built once at class load and used only as the source of default values for keys the provider
     * lacks.
     */
    private static final RunnerConfig fileRunnerConfig = ConfigSetFactory.create(RunnerConfig.class).getConfigObject(RunnerConfig.class);
    private static final RunnerConfigConsulImpl instance = new RunnerConfigConsulImpl();
    private ConfigProvider configProvider;
    /**
     * Keyed by the unprefixed path. The first non-null value read for a key is kept for the
     * instance's lifetime, so later provider changes are not seen.
     */
    private final Map<String, String> configCache;

    private RunnerConfigConsulImpl() {
        this.configProvider = BackendlessConfig.getConfigProvider();
        this.configCache = new HashMap<>();
    }

    public static RunnerConfigConsulImpl getInstance() {
        return instance;
    }

    @Override
    public String appId() {
        return null;
    }

    @Override
    public String apiKey() {
        return null;
    }

    @Override
    public Path pathForUsersClasses() {
        return null;
    }

    @Override
    public Path libsDir() {
        // The file value is read first but returned only when the provider has no value; passing a
        // null default is what lets that absence be detected.
        Path defaultPath = fileRunnerConfig.libsDir();
        String key = "location.jar";
        String stringValue = getValue(key, null);
        if (stringValue == null) {
            log.debug("There is no value for [{}] key, will be used '{}' default value ", key, defaultPath);
            return defaultPath;
        }
        else
            return Paths.get(stringValue);
    }

    @Override
    public Path pathForWebORB() {
        Path defaultPath = fileRunnerConfig.pathForWebORB();
        // The provider key here is weborb.path, not the file's system.weborb.path key.
        String key = "weborb.path";
        String stringValue = getValue(key, null);
        if (stringValue == null) {
            log.debug("There is no value for [{}] key, will be used '{}' default value ", key, defaultPath);
            return defaultPath;
        }
        else
            return Paths.get(stringValue);
    }

    @Override
    public String deploymentModelName() {
        // Unlike the other lookups, this one uses the unprefixed key, skips the cache and trims
        // the result.
        return configProvider.getConfigValue("application.deployment.model", fileRunnerConfig.deploymentModelName()).trim();
    }

    @Override
    public URI serverURL() {
        return URI.create(ServerConfig.getInstance().getInternalHttpAddress());
    }

    @Override
    public List<String> excludedJars() {
        // Entries are not trimmed, unlike threadManipulationExcludeClasses. With no provider value
        // the list is just backendless.jar, not the file's value.
        return getValues("services.exclude.jar", "backendless.jar");
    }

    @Override
    public ExecutorTypes executorType() {
        String key = "executor.type";
        String stringValue = getValue(key, null);
        if (stringValue == null) {
            ExecutorTypes defaultValue = ExecutorTypes.SECURE;
            log.debug("There is no value for [{}] key, will be used '{}' default value ", key, defaultValue);
            return defaultValue;
        }
        else
            return ExecutorTypes.valueOf(stringValue.trim());
    }

    @Override
    public List<String> threadManipulationExcludeClasses() {
        ArrayList<String> threadManipulationClassExclusion = new ArrayList<>();
        String key = "thread.manipulation.exclude.classes";
        String threadManipulationClassExclusionStr = getValue(key, null);
        if (threadManipulationClassExclusionStr == null) {
            List<String> defaultValue = fileRunnerConfig.threadManipulationExcludeClasses();
            log.debug("There is no value for [{}] key, will be used '{}' default value ", key, defaultValue);
            return defaultValue;
        }
        else {
            // A limit of -1 keeps trailing empty entries, so "a, b," becomes ["a", "b", ""] after
            // trimming.
            String[] threadManipulationClassExclusions = threadManipulationClassExclusionStr.split(",", -1);

            for (String clazz : threadManipulationClassExclusions)
                threadManipulationClassExclusion.add(clazz.trim());

            return threadManipulationClassExclusion;
        }
    }

    @Override
    public int serverCodeExecutionTimeout() {
        return ServerCodeConfig.getInstance().getExecutionTimeout();
    }

    @Override
    public int executorPoolSize() {
        return getValue("executor.pool.size", fileRunnerConfig.executorPoolSize());
    }

    @Override
    public float lowPriorityQueueWorkersThreshold() {
        // The float default widens to double, so the double overload runs. For 0.5f the text "0.5"
        // parses to 0.5 and is cast back to 0.5f.
        return (float) getValue("low_priority_queue.workers_threshold", fileRunnerConfig.lowPriorityQueueWorkersThreshold());
    }

    @Override
    public Path repoPath() {
        return Paths.get(SettingsConfig.getInstance().getRepository());
    }

    @Override
    public GlobalState globalState() {
        return GlobalState.CLOUD;
    }

    @Override
    public boolean compression() {
        return ServerCodeConfig.getInstance().isCloudCompressionEnabled();
    }

    @Override
    public boolean monitoring() {
        // parseBoolean yields true only for "true" in any letter case; any other text, including
        // "yes", gives false.
        return Boolean.parseBoolean(getValue("monitoring.enabled", String.valueOf(fileRunnerConfig.monitoring())));
    }

    @Override
    public int monitoringPrometheusPort() {
        return getValue("monitoring.prometheus.exporter.port", fileRunnerConfig.monitoringPrometheusPort());
    }

    /**
     * The individual Redis accessors return null, 0 or false. Because redisConnection is
     * overridden below, the interface's default assembly from these values is not used here.
     */
    @Override
    public String redisHost() {
        return null;
    }

    @Override
    public int redisPort() {
        return 0;
    }

    @Override
    public List<String> sentinelAddresses() {
        return null;
    }

    @Override
    public String sentinelMasterName() {
        return null;
    }

    @Override
    public String redisMasterPassword() {
        return null;
    }

    @Override
    public boolean redisMasterUseSSL() {
        return false;
    }

    @Override
    public RedisConnection redisConnection() {
        return RedisConfig.getInstance().getConfig(RedisConfig.Type.blProd);
    }

    /**
     * Numeric defaults are turned into text so the cache and provider deal only in strings. A
     * non-integer value such as "8.0" makes parseInt throw NumberFormatException.
     */
    private int getValue(String path, int defaultValue) {
        String configValue = getValue(path, String.valueOf(defaultValue));
        return Integer.parseInt(configValue);
    }

    private double getValue(String path, double defaultValue) {
        String configValue = getValue(path, String.valueOf(defaultValue));
        return Double.parseDouble(configValue);
    }

    private String getValue(String path, String defaultValue) {
        String value = configCache.get(path);
        if (value == null) {
            value = configProvider.getConfigValue(CONFIG_PREFIX + path, defaultValue);
            // A null result is stored too, but get then returns null again, so such keys are
            // looked up anew on each call.
            configCache.put(path, value);
        }
        return value;
    }

    private List<String> getValues(String path, String defaultValue) {
        String value = getValue(path, defaultValue);
        // Without a limit, split drops trailing empty strings, so "a,b," gives [a, b].
        // Arrays.asList returns a fixed-size list.
        return Arrays.asList(value.split(","));
    }
}
