/*
 * Lookup contract for config values by key or path, returning either a single value or a list.
 */
package com.backendless.config;

import java.util.List;

public interface IConfigProvider {

    String getConfigValue(String path);

    List<String> getConfigValues(String path);

}
