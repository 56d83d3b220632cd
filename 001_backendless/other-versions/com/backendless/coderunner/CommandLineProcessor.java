/*
 * Console helpers run at startup. printGreeting logs a banner with the build date and version
 * data. validateApplicationCredentials checks the application ID and API key from the debug
 * config, prompts on the console until both have the expected format, and then saves them.
 */
package com.backendless.coderunner;

import com.backendless.ServerVersion;
import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.config.ConfigFactory;

import java.io.IOException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandLineProcessor {

  private static final Logger log = LoggerFactory.getLogger( CommandLineProcessor.class );
  /**
   * Accepts exactly 36 characters of uppercase hex digits and hyphens, so lowercase IDs fail and
   * must be entered again.
   */
  private static final Pattern validPattern = Pattern.compile( "[A-F0-9\\-]{36}" );

  public static void printGreeting()
  {
    Calendar calendar = Calendar.getInstance();
    log.info( "CodeRunner(tm) Backendless Debugging Utility" );
    log.info( "Copyright(C) " + calendar.get( Calendar.YEAR ) + " Backendless Corp. All rights reserved. " );

    log.info( String.format( "Build date: %s\nVersion: %s\nBuild id: %s\nVCS revision: %s",
                             Version.BUILD_DATE,
                             ServerVersion.product.getStringVersion(),
                             ServerVersion.buildId.getStringVersion(),
                             ServerVersion.vcsRevision.getStringVersion() ) );

    if( GlobalState.isLocal() )
    {
      // Only a notice: the shown time is the current UTC time plus two hours, and nothing here
      // ends the session.
      log.info( "CodeRunner session is running for 2 hours and " +
                "will be terminated on " + LocalTime.now( ZoneId.of( "UTC" ) ).plus( 2, ChronoUnit.HOURS ) + "[UTC]" );
    }

    System.out.println();
  }

  public static void validateApplicationCredentials()
  {
    try
    {
      // A config that already holds two valid values is left untouched and is not saved again.
      if( !validate( ConfigFactory.getDebugConfig().getApplicationId() ) || !validate( ConfigFactory.getDebugConfig().getApiKey() ) )
      {
        requestProperties();

        while( !validate( ConfigFactory.getDebugConfig().getApplicationId() ) || !validate( ConfigFactory.getDebugConfig().getApiKey() ) )
        {
          log.warn( "ApplicationID or SecretKey has invalid format. Try again." );
          requestProperties();
        }

        // Saved only after both values pass; a write failure surfaces as CodeRunnerException.
        ConfigFactory.getDebugConfig().saveProperties();
      }
    }
    catch( IOException e )
    {
      throw new CodeRunnerException( "Cannot save config", e );
    }
  }

  private static void requestProperties() throws IOException
  {
    System.out.println( );
    Scanner scanner = new Scanner( System.in );
    System.out.print( "Please enter application ID and press [Enter]: " );
    // Trimmed so that surrounding spaces do not fail the pattern check.
    final String appId = scanner.nextLine().trim();

    System.out.print( "Please enter CodeRunner API key and press [Enter]: " );
    final String apiKey = scanner.nextLine().trim();

    ConfigFactory.getDebugConfig().setApplicationId( appId );
    ConfigFactory.getDebugConfig().setApiKey( apiKey );
  }

  private static boolean validate( String key )
  {
    // matches() tests the whole string; a null key makes matcher throw NullPointerException.
    return validPattern.matcher( key ).matches();
  }
}
