/*
 * Loads static configuration once, at construction, from the folder given by
 * ConfigHelper.getConfigFolder. Every key of each .properties file becomes an entry. Each .xml
 * file not on the exclusion list becomes one entry keyed by its file name, holding the whole file
 * text. Lookups read this map and trim the result; nothing reloads it, which is why subscribe and
 * unsubscribe do nothing. A key seen twice, across files of either kind, stops construction with
 * IllegalStateException.
 */
package com.backendless.config.file;

import com.backendless.config.ConfigHelper;
import com.backendless.config.ConfigProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PropertiesConfigProvider implements ConfigProvider
{
  private static Logger logger = LoggerFactory.getLogger( PropertiesConfigProvider.class.getSimpleName() );
  /**
   * Names of XML files the XML pass skips; the set is unmodifiable once built.
   */
  private final static Set<String> excludedFiles;

  static {
    HashSet<String> files = new HashSet<>();
    files.add( "file-logger.xml" );
    files.add( "hazelcast.xml" );
    files.add( "hazelcast-client.xml" );
    files.add( "logger.xml" );
    files.add( "taskman-logger.xml" );
    files.add( "weborb-acl.xml" );
    files.add( "weborb-config.xml" );
    excludedFiles = Collections.unmodifiableSet( files );
  }

  /**
   * Globs are matched against the bare file name, since "*" does not cross directory separators
   * and would not match a full path.
   */
  private PathMatcher matcherProperties = FileSystems.getDefault().getPathMatcher( "glob:*.properties" );
  private PathMatcher matcherXml = FileSystems.getDefault().getPathMatcher( "glob:*.xml" );
  private Map<String, String> values = new HashMap<>();

  public PropertiesConfigProvider()
  {
    load();
  }

  @Override
  public void subscribe( String path, Consumer<Map<String, Optional<String>>> callback )
  {
    // DO NOTHING
  }

  @Override
  public void unsubscribe( String path )
  {
    // DO NOTHING
  }

  @Override
  public String getConfigValue( String path, String defaultValue )
  {
    String value = values.get( path );
    // Absent keys return defaultValue as given; stored values are trimmed on every read, so
    // "port=8080 " yields "8080".
    return value == null ? defaultValue : value.trim();
  }

  private void load()
  {
    // Depth 1 restricts both searches to entries directly in the config folder; subfolders are not
    // read.
    try ( //grab property files
          Stream<Path> propertyFiles = Files.find( ConfigHelper.getConfigFolder(), 1, ( path, attr ) ->
                  matcherProperties.matches( path.getFileName() ) );
          //grab xml
          Stream<Path> xmlFiles = Files.find( ConfigHelper.getConfigFolder(), 1, ( path, attr ) ->
                  matcherXml.matches( path.getFileName() ) ) )
    {
      // Properties files load first, so a clash between an XML file name and a property key is
      // reported from the XML pass.
      propertyFiles.forEach( this::loadFromProperties );
      xmlFiles.filter( fullPath -> !excludedFiles.contains( fullPath.getFileName().toString() ) )
           .forEach( this::loadFromXml );
    }
    catch ( IOException e )
    {
      // Wrapped as unchecked, so a read failure makes the constructor itself throw.
      throw new UncheckedIOException( e );
    }
  }

  private void loadFromProperties( Path path )
  {
    logger.debug( "Will be parsed {}", path.toString() );

    Properties properties = new Properties();
    try ( InputStream configStream = Files.newInputStream( path ) )
    {
      properties.load( configStream );
    }
    catch ( IOException e )
    {
      throw new UncheckedIOException( e );
    }

    // The raw-typed copy lets the Properties entries be used as a map of strings; load fills them
    // only with string keys and values.
    Map<String, String> configs = new HashMap<>( ( Map ) properties );
    logger.info( "Loaded config file {} with {} properties.", path.toString(), configs.size() );
    configs.forEach( ( key, value ) ->
                     {
                       logger.debug( "Process key " + key + " with value " + value );

                       // Duplicates are rejected rather than overwritten, so no file silently
                       // shadows another; the map is left partly filled when this throws.
                       if ( values.containsKey( key ) )
                       {
                         throw new IllegalStateException( "Duplicate config key. Key '" + key +
                                                          "' from file '" + path.toString() + "' already exists" );
                       }

                       values.put( key, value );
                     } );
  }

  private void loadFromXml( Path path )
  {
    logger.info( "Will be parsed {}.", path.toString() );

    byte[] rawContents;
    try
    {
      rawContents = Files.readAllBytes( path );
    }
    catch ( IOException e )
    {
      throw new UncheckedIOException( e );
    }

    String key = path.getFileName().toString();
    logger.debug( "Process key {}.", key );
    if ( values.containsKey( key ) )
    {
      throw new IllegalStateException( "Duplicate config key. Key '" + key +
                                       "' from file '" + path.toString() + "' already exists" );
    }

    // The bytes are decoded with the platform default charset.
    values.put( key, new String( rawContents )  );
  }
}
