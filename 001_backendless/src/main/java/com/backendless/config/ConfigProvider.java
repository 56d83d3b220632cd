package com.backendless.config;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Source of the back end's settings, keyed by dot paths.
 */
public interface ConfigProvider
{
  String getConfigValue( String dotPath, String defaultValue );

  void subscribe( String dotPath, Consumer<Map<String, Optional<String>>> callback );

  void unsubscribe( String dotPath );
}
