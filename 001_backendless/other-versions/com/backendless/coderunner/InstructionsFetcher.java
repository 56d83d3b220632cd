/*
 * Reads commands from standard input and drives a CodeRunner through them. run first performs
 * build and deploy without input. When auto-publish is configured it also publishes and then
 * exits. Otherwise it loops, running one command per line, until standard input ends. build stores
 * the parsed model on the runner and sets STATE to BUILD, which deployModel requires.
 */
package com.backendless.coderunner;

import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.config.Config;
import com.backendless.coderunner.parser.EventModelParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class InstructionsFetcher extends Thread
{
  private static final Logger log = LoggerFactory.getLogger( InstructionsFetcher.class );
  // One reader for the whole session: a new one on each call would lose what the last one buffered.
  private static final BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
  private final CodeRunner codeRunner;

  InstructionsFetcher( CodeRunner codeRunner )
  {
    this.codeRunner = codeRunner;
  }

  @Override
  public void run()
  {
    try
    {
      // deployModel and publishCode catch their own exceptions, so a CodeRunnerException that
      // reaches this block comes from the build step and ends the process with status 1.
      executeCommandSafe( "build" );
      executeCommandSafe( "deploy" );

      if( Config.isAutoPublish() )
      {
        executeCommandSafe( "publish" );
        // publishCode already exits on success, so this exit is reached only after publishing
        // logged a failure.
        System.exit( 0 );
      }
    }
    catch( CodeRunnerException e )
    {
      log.error( e.getMessage() );
      System.exit( 1 );
    }

    while( true )
    {
      String command = readLine();
      // Null marks the end of standard input and ends the thread; a read error yields "" and the
      // loop continues.
      if( command == null )
        return;
      try
      {
        executeCommandSafe( command );
      }
      catch( CodeRunnerException e )
      {
        // In the interactive loop, errors are logged and the next command is read.
        log.error( e.getMessage(), e );
      }
    }
  }

  private void executeCommandSafe( String command ) throws CodeRunnerException
  {
    // Commands are matched exactly and case-sensitively; anything else warns and prints the short
    // help.
    switch( command )
    {
      case "build":
        codeRunner.setModel( EventModelParser.getInstance().parseDebugModel() );
        log.info( "Build successfully: {}", codeRunner.getModel() );
        GlobalState.STATE = GlobalState.State.BUILD;
        break;
      case "deploy":
        codeRunner.deployModel();
        break;
      case "publish":
        codeRunner.publishCode();
        break;
      case "status":
        log.info( "State: {}", GlobalState.STATE );
        log.info( "EventModel: {}", codeRunner.getModel() );
        break;
      case "help":
        expandedHelp();
        break;
      case "exit":
        // Exiting runs the CodeRunner shutdown hook.
        System.exit( 0 );
        break;
      default:
        log.warn( "Command '{}' not exist!", command );
        help();
        break;
    }
  }

  private void help()
  {
    log.info( "Please use one of the following commands: build, status, deploy, publish, help, exit." );
  }

  private void expandedHelp()
  {
    log.info( "Please use one of the following commands: build, status, deploy, publish, help, exit." );
    log.info( "'build' - build (rebuild) EventHandlers model" );
    log.info( "'deploy' - upload built EventHandlers model and start debugging" );
    log.info( "'publish' - publish code and EventModel to Backendless cloud, and run code in production mode" );
    log.info( "'status' - show current EventModel status" );
    log.info( "'help' - show help" );
    log.info( "'exit' - exit from CodeRunner deploy utility" );
  }

  /**
   * On a read error this returns "", which falls through to the unknown-command warning; once
   * standard input is closed it returns null.
   */
  private static String readLine()
  {
    String s = "";
    try
    {
      s = in.readLine();
    }
    catch( Exception e )
    {
      log.error( e.getMessage(), e );
    }
    return s;
  }

}
