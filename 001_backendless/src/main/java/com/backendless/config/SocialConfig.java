/*
 * Holds the client ids, secrets and auth URLs for Twitter, Facebook, Google Plus and GitHub
 * logins, read once when an instance is built. The constructor calls parseConfig, which fetches
 * each dotted key through the inherited getConfigValue and stores it in a field. The getters only
 * return those fields and never read configuration again. If parseConfig throws
 * NoConfigValueException, the error is logged rather than propagated, so the instance still exists
 * but the failing field and every field after it stay null.
 */
package com.backendless.config;

import com.backendless.exceptions.config.NoConfigValueException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocialConfig extends BackendlessConfig
{
  /**
   * Dotted configuration keys, each read by exactly one line of parseConfig into its corresponding
   * field; console and service variants are separate keys.
   */
  private static final String TWITTER_CONSOLE_KEY = "config.social.twitter.console.consumerKey";
  private static final String TWITTER_CONSOLE_SECRET = "config.social.twitter.console.consumerSecret";
  private static final String FACEBOOK_CONSOLE_APP_ID = "config.social.facebook.console.appId";
  private static final String FACEBOOK_CONSOLE_APP_SECRET = "config.social.facebook.console.appSecret";
  private static final String FACEBOOK_AUTH_URL = "config.social.facebook.console.authUrl";
  private static final String FACEBOOK_SERVICE_AUTH_URL = "config.social.facebook.service.authUrl";

  private static final String GOOGLE_PLUS_CONSOLE_APP_ID = "config.social.google-plus.console.appId";
  private static final String GOOGLE_PLUS_CONSOLE_APP_SECRET = "config.social.google-plus.console.appSecret";
  private static final String GOOGLE_PLUS_AUTH_URL = "config.social.google-plus.console.authUrl";
  private static final String GOOGLE_PLUS_SERVICE_AUTH_URL = "config.social.google-plus.service.authUrl";

  private static final String FACEBOOK_SERVICE_APP_ID = "config.social.facebook.service.appId";
  private static final String FACEBOOK_SERVICE_APP_SECRET = "config.social.facebook.service.appSecret";

  private static final String TWITTER_SERVICE_CONSUMER_KEY = "config.social.twitter.service.consumerKey";
  private static final String TWITTER_SERVICE_CONSUMER_SECRET = "config.social.twitter.service.consumerSecret";

  private static final String GITHUB_CLIENT_ID = "config.social.github.console.clientId";
  private static final String GITHUB_CLIENT_SECRET = "config.social.github.console.clientSecret";

  /**
   * Fallback handed to getConfigValue for every key in parseConfig.
   */
  private static final String DEFAULT_VALUE = "";

  /**
   * Each field is written only by parseConfig and read only by its getter; no setter exists.
   */
  private String twitterConsoleKey;
  private String twitterConsoleSecret;

  private String twitterServiceConsumerKey;
  private String twitterServiceConsumerSecret;

  private String facebookConsoleAppId;
  private String facebookConsoleAppSecret;

  private String facebookServiceAppId;
  private String facebookServiceAppSecret;

  private String facebookAuthUrl;
  private String facebookServiceAuthUrl;

  private String googlePlusConsoleAppId;
  private String googlePlusConsoleAppSecret;
  private String googlePlusAuthUrl;
  private String googlePlusServiceAuthUrl;

  private String githubClientId;
  private String githubClientSecret;

  private static final Logger logger = LoggerFactory.getLogger( SocialConfig.class.getSimpleName() );
  /**
   * Built eagerly when the class initializes, after the logger, so every caller shares this one instance.
   */
  private static final SocialConfig instance = new SocialConfig();

  /**
   * Returns the object built at class initialization, the same one on every call, even if its
   * parse failed.
   */
  public static SocialConfig getInstance()
  {
    return instance;
  }

  /**
   * Package-private rather than private, so classes in this package can build further instances,
   * each reading every key again on its own.
   */
  SocialConfig()
  {
    try
    {
      parseConfig();
    }
    catch ( NoConfigValueException e )
    {
      // Catching here keeps a failed lookup from failing class initialization, which would make
      // every later getInstance call throw; the price is nulls in the fields parseConfig never
      // reached.
      logger.error( "Could not initialize config for social accounts.", e );
    }
  }

  /**
   * Like every getter here, returns null if parseConfig threw at or before this field, for example
   * while reading the Twitter service consumer key, which is assigned before any Facebook field.
   */
  public String getFacebookConsoleAppId()
  {
    return facebookConsoleAppId;
  }

  public String getFacebookConsoleAppSecret()
  {
    return facebookConsoleAppSecret;
  }

  public String getFacebookServiceAppId()
  {
    return facebookServiceAppId;
  }

  public String getFacebookServiceAppSecret()
  {
    return facebookServiceAppSecret;
  }

  public String getFacebookAuthUrl()
  {
    return facebookAuthUrl;
  }

  public String getFacebookServiceAuthUrl()
  {
    return facebookServiceAuthUrl;
  }

  public String getTwitterConsoleKey()
  {
    return twitterConsoleKey;
  }

  public String getTwitterConsoleSecret()
  {
    return twitterConsoleSecret;
  }

  public String getTwitterServiceConsumerKey()
  {
    return twitterServiceConsumerKey;
  }

  public String getTwitterServiceConsumerSecret()
  {
    return twitterServiceConsumerSecret;
  }

  public String getGooglePlusConsoleAppId()
  {
    return googlePlusConsoleAppId;
  }

  public String getGooglePlusConsoleAppSecret()
  {
    return googlePlusConsoleAppSecret;
  }

  public String getGooglePlusAuthUrl()
  {
    return googlePlusAuthUrl;
  }

  public String getGooglePlusServiceAuthUrl()
  {
    return googlePlusServiceAuthUrl;
  }

  public String getGithubClientId()
  {
    return githubClientId;
  }

  public String getGithubClientSecret()
  {
    return githubClientSecret;
  }

  @Override protected void parseConfig()
  {
    // Assignments run top to bottom, and an exception at one key leaves that field and all later
    // ones unassigned, so reordering these lines changes which fields survive a failure.
    twitterConsoleKey = getConfigValue( TWITTER_CONSOLE_KEY, DEFAULT_VALUE );
    twitterConsoleSecret = getConfigValue( TWITTER_CONSOLE_SECRET, DEFAULT_VALUE );
    twitterServiceConsumerKey = getConfigValue( TWITTER_SERVICE_CONSUMER_KEY, DEFAULT_VALUE );
    twitterServiceConsumerSecret = getConfigValue( TWITTER_SERVICE_CONSUMER_SECRET, DEFAULT_VALUE );
    facebookConsoleAppId = getConfigValue( FACEBOOK_CONSOLE_APP_ID, DEFAULT_VALUE );
    facebookConsoleAppSecret = getConfigValue( FACEBOOK_CONSOLE_APP_SECRET, DEFAULT_VALUE );
    facebookServiceAppId = getConfigValue( FACEBOOK_SERVICE_APP_ID, DEFAULT_VALUE );
    facebookServiceAppSecret = getConfigValue( FACEBOOK_SERVICE_APP_SECRET, DEFAULT_VALUE );
    facebookAuthUrl = getConfigValue( FACEBOOK_AUTH_URL, DEFAULT_VALUE );
    facebookServiceAuthUrl = getConfigValue( FACEBOOK_SERVICE_AUTH_URL, DEFAULT_VALUE );

    googlePlusConsoleAppId = getConfigValue( GOOGLE_PLUS_CONSOLE_APP_ID, DEFAULT_VALUE );
    googlePlusConsoleAppSecret = getConfigValue( GOOGLE_PLUS_CONSOLE_APP_SECRET, DEFAULT_VALUE );
    googlePlusAuthUrl = getConfigValue( GOOGLE_PLUS_AUTH_URL, DEFAULT_VALUE );
    googlePlusServiceAuthUrl = getConfigValue( GOOGLE_PLUS_SERVICE_AUTH_URL, DEFAULT_VALUE );

    githubClientId = getConfigValue( GITHUB_CLIENT_ID, DEFAULT_VALUE );
    githubClientSecret = getConfigValue( GITHUB_CLIENT_SECRET, DEFAULT_VALUE );
  }
}
