/*
 * Runs the lifecycle of a code runner in one of two modes chosen by GlobalState.TYPE. The
 * constructor installs a shutdown hook, loadMessageProcessors creates the processors, and start
 * launches them; loadMessageProcessors must run first, because start and the hook both use the
 * processor fields. In LOCAL mode start registers with the server, keeps a debug key alive in
 * Redis and hands control to InstructionsFetcher, which calls deployModel and publishCode.
 * Otherwise start blocks on the Redis service queue. The model field and GlobalState.STATE are
 * shared with the fetcher, and STATE keeps the order build, then deploy, then publish.
 */
package com.backendless.coderunner;

import com.backendless.coderunner.commons.Lang;
import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.commons.model.EventHandlersModel;
import com.backendless.coderunner.commons.model.RegistrationResponse;
import com.backendless.coderunner.config.Config;
import com.backendless.coderunner.holder.ExternalHostHolder;
import com.backendless.coderunner.processor.AbstractMessageProcessor;
import com.backendless.coderunner.processor.ResponderProcessor;
import com.backendless.coderunner.processor.ServiceMessageProcessor;
import com.backendless.coderunner.processor.impl.DebugMessageProcessor;
import com.backendless.coderunner.processor.impl.MessageProcessor;
import com.backendless.coderunner.redis.RedisPoolManager;
import com.backendless.coderunner.runtime.concurrent.Executors;
import com.backendless.coderunner.runtime.security.Security;
import com.backendless.coderunner.util.CodeRunnerUtil;
import com.backendless.commons.util.ZipUtils;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

final class CodeRunner
{
  private static final Logger log = LoggerFactory.getLogger( CodeRunner.class );

  private AbstractMessageProcessor messageProcessor;
  private ResponderProcessor responderProcessor;
  private EventHandlersModel model;
  /**
   * These three fields are set only by register in LOCAL mode and stay null otherwise, which is
   * why the shutdown hook checks debugRegistrationResponse before touching the timer and
   * connection.
   */
  private Timer refreshKeyTimer = null;
  private RegistrationResponse debugRegistrationResponse = null;
  private Jedis debugJedis = null;

  CodeRunner()
  {
    // The hook runs on every JVM exit, including the System.exit calls in register, publishCode
    // and InstructionsFetcher, so this cleanup covers those paths too.
    Runtime.getRuntime().addShutdownHook( new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          messageProcessor.shutdown();
          responderProcessor.shutdown();
          Executors.shutdown();
          ExternalHostHolder.getInstance().refreshTimer.cancel();

          // Cloud runners stop here, because unregistration and debug key removal only apply to a
          // local debug session.
          if( GlobalState.TYPE != GlobalState.Type.LOCAL )
            return;

          CodeRunnerUtil.getInstance().unRegisterCodeRunner();

          // If registerCodeRunner threw, debugRegistrationResponse stays null and the key cleanup
          // is skipped.
          if( debugRegistrationResponse != null )
          {
            refreshKeyTimer.cancel();
            debugJedis.del( debugRegistrationResponse.getDebugId() );
          }

          log.info( "Debugging Utility disconnected successfully" );
          log.info( "Thank you for using Backendless" );
        }
        catch( Exception e )
        {
          log.error( "Unfortunately, Debugging Utility disconnected unsuccessfully" );
        }
      }
    } );
  }

  public void loadMessageProcessors()
  {
    // A TYPE value matched by neither case leaves messageProcessor unassigned.
    switch( GlobalState.TYPE )
    {
      case CLOUD:
        messageProcessor = new MessageProcessor();
        break;
      case LOCAL:
        messageProcessor = new DebugMessageProcessor();
        break;
    }
    responderProcessor = new ResponderProcessor();
  }

  public void start()
  {
    Security.setupSecurity();
    // The call is made only for its side effect of creating the singleton before the processors
    // start.
    ExternalHostHolder.getInstance(); //Initialize external host
    messageProcessor.start();
    responderProcessor.start();

    if( isLocal() )
    {
      // register exits the JVM when it fails, so the fetcher is started only for a registered
      // runner.
      register();
      InstructionsFetcher fetcher = new InstructionsFetcher( this );
      fetcher.start();
    }
    else
    {
      Jedis jedis = RedisPoolManager.getInstance().getRedis();
      try
      {
        // Jedis subscribe blocks the calling thread while the subscription lasts, so in cloud mode
        // start does not return while the service queue is being served.
        jedis.subscribe( new ServiceMessageProcessor(), Lang.SERVICE_QUEUE );
      }
      catch( JedisConnectionException e )
      {
        log.error( "Service queue subscription failed", e );
        RedisPoolManager.getInstance().returnBrokenRedis( jedis );
        // Clearing jedis stops the finally block from also returning the broken connection to the
        // pool as a healthy one.
        jedis = null;
        return;
      }
      finally
      {
        if( jedis != null )
          RedisPoolManager.getInstance().returnRedis( jedis );
      }
    }
  }

  public EventHandlersModel getModel()
  {
    return model;
  }

  public void setModel( EventHandlersModel model )
  {
    this.model = model;
  }

  /**
   * Takes a Redis connection that is kept for the whole session and shared with the refresh timer
   * and the shutdown hook.
   */
  private void register()
  {
    log.info( "Registering runner on: {}", Config.getServerUrl() );

    try
    {
      debugRegistrationResponse = CodeRunnerUtil.getInstance().registerCodeRunner();
      debugJedis = RedisPoolManager.getInstance().getRedis();

      refreshKeyTimer = new Timer( "refreshKeyTimer", true );
      // Runs on a daemon timer starting at once and every 45000 ms, and resets the debug id key's
      // expiry to 60 s each time; the key therefore lasts while the process runs and lapses within
      // 60 s after the refreshes stop.
      refreshKeyTimer.scheduleAtFixedRate( new TimerTask()
      {
        @Override
        public void run()
        {
          debugJedis.expire( debugRegistrationResponse.getDebugId(), 60 );
        }
      }, 0, 45000 );

      GlobalState.STATE = GlobalState.State.REGISTERED;

      log.info( "Runner successfully registered" );
    }
    catch( Exception e )
    {
      log.error( e.getMessage() );
      log.error( "Runner registration failed. Please check 'application.id', 'application.secretKey' " +
                 "and 'application.version' in 'runner.properties' file." );
      // Exiting here runs the shutdown hook.
      System.exit( 0 );
    }
  }

  public void deployModel()
  {
    // Deploy requires BUILD state and a model with at least one timer or handler; a model with 0
    // timers and 0 handlers only logs a warning. On any failure STATE stays BUILD, so deploy can
    // be retried.
    if( GlobalState.STATE != GlobalState.State.BUILD )
    {
      log.warn( "You should build EventModel first!" );
      return;
    }

    if( model == null || ( model.getTimers() == 0 && model.getEventHandlers() == 0 ) )
    {
      log.warn( "There are no any code, which can be deployed to Backendless..." );
      return;
    }

    log.info( "Deploying model to server, and starting debug..." );
    try
    {
      CodeRunnerUtil.getInstance().deployModel( model );
      ExternalHostHolder.getInstance().setUrls( Config.getApplicationId() );
      GlobalState.STATE = GlobalState.State.DEPLOY;

      log.info( "Model successfully deployed..." );
      log.info( "Waiting for events..." );
    }
    catch( CodeRunnerException e )
    {
      log.error( "Model deploying failed..." );
      log.error( e.getMessage() );
    }
    catch( Exception e )
    {
      log.error( "Model deploying failed..." );
    }
  }

  public void publishCode()
  {
    if( GlobalState.STATE != GlobalState.State.DEPLOY )
    {
      log.warn( "You should Deploy EventModel first!" );
      return;
    }

    // With 1 handler and 3 timers the message reads "Deploying 1 event handler and 3 timers".
    String handlers = model.getEventHandlers() == 1 ? "handler" : "handlers";
    String timers = model.getTimers() == 1 ? "timer" : "timers";

    log.info( "Deploying {} event " + handlers + " and {} " + timers + " to the server… ", model.getEventHandlers(), model.getTimers() );

    try
    {
      // The classes and jars temp files are deleted right after creation, leaving their unique
      // paths for ZipUtils to write to; the model file remains and the PrintWriter overwrites it.
      final File classes = File.createTempFile( Config.getApplicationId(), "classes.zip" );
      final File jars = File.createTempFile( Config.getApplicationId(), "jars.zip" );
      // This local model File shadows the field, so the JSON below is read through this.model.
      final File model = File.createTempFile( Config.getApplicationId(), "model.json" );
      Files.deleteIfExists( classes.toPath() );
      Files.deleteIfExists( jars.toPath() );

      classes.deleteOnExit();
      jars.deleteOnExit();
      model.deleteOnExit();

      ZipUtils.zip( new File( Config.getClassLocation() ), classes );
      ZipUtils.zip( new File( Config.getJarLocation() ), jars );
      try( PrintWriter pw = new PrintWriter( model ) )
      {
        pw.write( CodeRunnerUtil.jsonToString( this.model ) );
      }

      CodeRunnerUtil.getInstance().publish( jars, classes, model );
      GlobalState.STATE = GlobalState.State.PUBLISH;

      log.info( "Successfully deployed all event handlers and timers. " );
      log.info( "If you connected to coderunner for debug - please stop debugging" );
      log.info( "CodeRunner will shutdown now" );
      // A successful publish ends the process, which runs the shutdown hook.
      System.exit( 0 );
    }
    catch( CodeRunnerException e )
    {
      log.error( e.getMessage() );
    }
    catch( Exception e )
    {
      log.error( "Code publishing failed...", e );
    }
  }

  public static boolean isLocal()
  {
    return GlobalState.TYPE == GlobalState.Type.LOCAL;
  }
}
