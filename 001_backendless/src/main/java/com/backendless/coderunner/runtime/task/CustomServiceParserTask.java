/*
 * Finds the custom service classes in a deployment's jar and class directories and turns each into
 * a ServiceModel. It adds event handlers and timers to a BLModel and sends back the serialized
 * model, or the failure, as the result of the request. The service API types, the Backendless
 * logger and the weborb serializer are all reached by reflection through the task's own
 * URLClassLoader, so they match the types the user code was loaded with. The constructor resolves
 * those classes, parse() builds the service models, and runImpl() joins them with handlers and
 * timers and sends exactly one result.
 */
package com.backendless.coderunner.runtime.task;

import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.commons.model.BLModel;
import com.backendless.coderunner.commons.model.ServiceModel;
import com.backendless.coderunner.commons.protocol.AbstractRequest;
import com.backendless.coderunner.commons.protocol.InvocationResult;
import com.backendless.coderunner.commons.protocol.RequestActionInvocation;
import com.backendless.coderunner.config.ConfigFactory;
import com.backendless.coderunner.parser.EventModelParser;
import com.backendless.coderunner.processor.ResponderProcessor;
import com.backendless.coderunner.runtime.DependencyAnalyzer;
import com.backendless.coderunner.runtime.ServiceParser;
import com.backendless.coderunner.runtime.executor.ExtendedRunnable;
import com.backendless.commons.exception.ExceptionWrapper;
import com.backendless.servercode.BackendlessConfig;
import com.backendless.servercode.BackendlessService;
import com.backendless.servercode.IBackendlessService;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CustomServiceParserTask extends ExtendedRunnable implements IInvocationTask
{
  private static final Logger log = LoggerFactory.getLogger( CustomServiceParserTask.class );

  private final RequestActionInvocation rai;
  private final URLClassLoader classLoader;
  private final Path targetJarDir;
  private final Path targetClassesDir;

  /**
   * These three fields hold the task loader's copies of IBackendlessService, BackendlessConfig and
   * BackendlessService rather than the runner's, so type and annotation lookups on user classes
   * compare against the same class objects.
   */
  private final Class iBackendlessService;
  private final Class backendlessConfig;
  private final Class backendlessServiceAnn;

  /**
   * Filled by parse(); checkDuplicateService looks names up here, so the duplicate check spans
   * services found in both the jar and class directories.
   */
  private Set<ServiceModel> serviceModels = new HashSet<>();

  private final String USER_LOGGER_NAME = "deploy_service";
  private Object userLogger; // user's logger object
  private Method loggerErrorMethod; // user's logger error method

  public CustomServiceParserTask( URLClassLoader classLoader, RequestActionInvocation rai, Path targetJarDir, Path targetClassesDir )
  {
    super( rai.getId(), rai.getThreadCount() );

    this.classLoader = classLoader;
    try
    {
      this.iBackendlessService = this.classLoader.loadClass( IBackendlessService.class.getName() );
      this.backendlessConfig = this.classLoader.loadClass( BackendlessConfig.class.getName() );
      this.backendlessServiceAnn = this.classLoader.loadClass( BackendlessService.class.getName() );

      // Get Backendless.Logging object
      Object logging = this.classLoader.loadClass( "com.backendless.Backendless" ).getField( "Logging" ).get( null );
      // call getLogger("deploy_service")
      userLogger = logging.getClass().getMethod( "getLogger", String.class ).invoke( logging, USER_LOGGER_NAME );
      // The user's logger and its error(String) method are kept so that parse() can report unmet
      // dependencies to the application's own deploy_service log.
      loggerErrorMethod = userLogger.getClass().getMethod( "error", String.class );
    }
    catch( ClassNotFoundException | NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e )
    {
      log.error( "Can not prepare CustomServiceParserTask", e );
      // Any missing class, field or method becomes a CodeRunnerException, so the task is never
      // built with its reflected fields unset.
      throw new CodeRunnerException( "Can not prepare CustomServiceParserTask", e );
    }
    this.rai = rai;
    this.targetClassesDir = targetClassesDir;
    this.targetJarDir = targetJarDir;
  }

  public Set<ServiceModel> parse() throws Exception
  {
    // Services from jars and from the class directory are merged into one list; classes are added
    // to the list returned for the jars.
    List<Class<?>> serviceClasses = ServiceParser.findServiceClassesInLibs( targetJarDir, classLoader, iBackendlessService, backendlessServiceAnn );

    List<Class<?>> classes = ServiceParser.findServiceClassesInClasses( targetClassesDir, classLoader, iBackendlessService, backendlessServiceAnn );

    serviceClasses.addAll( classes );

    if( serviceClasses.isEmpty() )
    {
      // With no service classes, parse ends early with an empty set and skips the dependency
      // check; runImpl may still find handlers or timers.
      return Collections.emptySet();
    }

    // When jdeps is available, each service class is analysed in turn, and the first one with a
    // non-empty result aborts parse with a CodeRunnerException thrown out of forEach.
    if( ConfigFactory.getConfig().isJdepsPresent() )
    {
      // Dependency analysis step
      String servicePath = DependencyAnalyzer.getServicePath( targetJarDir );
      log.info( "Run dependency analyzer for app: " + rai.getApplicationId() + "\nClassPath: " + servicePath );

      serviceClasses.forEach( srvClass -> {
        String result = DependencyAnalyzer.analyze( servicePath, srvClass.getName(), rai.getRelativePath() );
        if( !result.isEmpty() )
        {
          String message = "Unmet dependencies for service " + srvClass.getName() + ": " + result;

          try
          {
            // Failures to reach the user's logger are ignored so that the exception below is still
            // thrown.
            loggerErrorMethod.invoke( userLogger, message );
          }
          catch( IllegalAccessException | InvocationTargetException ignored )
          {
          }

          throw new CodeRunnerException( message + ". Please make sure all classes (or libraries) are included into the jar/zip and try again. For additional information see log." );
        }
      } );
    }

    String srvName, srvVersion, srvDescription;

    for( Class srvClass : serviceClasses )
    {
      // Defaults are the simple class name, version 1.0.0 and an empty description.
      srvName = srvClass.getSimpleName();
      srvVersion = "1.0.0";
      srvDescription = "";

      Annotation serviceInfo = srvClass.getAnnotation( backendlessServiceAnn );
      if( serviceInfo != null )
      {
        // name() and description() are read by reflection because the annotation type comes from
        // the task's loader. An empty name keeps the default: class OrderService with name ""
        // stays OrderService, while name "orders" makes it orders.
        String srvNameFromAnn = (String) backendlessServiceAnn.getMethod( "name" ).invoke( serviceInfo, null );
        if( !srvNameFromAnn.isEmpty() )
          srvName = srvNameFromAnn;

        srvDescription = (String) backendlessServiceAnn.getMethod( "description" ).invoke( serviceInfo, null );
      }

      // Checked before adding, so a second class resolving to the same name, even from another
      // package, fails the whole parse.
      checkDuplicateService( srvName );

      // Prepare fixed serviceModel parameters
      ServiceModel srvModel = ServiceParser.parseServiceModelFromClasses( srvClass );
      srvModel.setName( srvName );
      srvModel.setDescription( srvDescription );
      srvModel.setConfig( ServiceParser.getConfig( backendlessConfig, srvClass ) );
      srvModel.setXml( ServiceParser.generateXMLforService( srvModel, targetClassesDir ) );

      serviceModels.add( srvModel );
    }

    return serviceModels;
  }

  private void checkDuplicateService( String srvName )
  {
    long count = serviceModels.stream().filter( serviceModel -> serviceModel.getName().equals( srvName ) ).count();
    if( count > 0 )
      throw new CodeRunnerException( "Duplicate service [name:" + srvName + "]" );
  }

  @SuppressWarnings("unchecked")
  @Override
  public void runImpl()
  {
    log.info( "Start parse business logic" );

    // Starts empty; each path below sets either the serialized model or an exception, and the
    // result is sent in both cases.
    InvocationResult ir = new InvocationResult( null, null );

    try
    {
      Set<ServiceModel> serviceModels = parse();
      BLModel model = new BLModel();
      model.setApplicationId( rai.getApplicationId() );
      model.setDeploymentModelName( rai.getDeploymentModelName() );
      model.setServices( serviceModels );

      // Adds the handlers and timers found through the task's class loader into the same model,
      // which the emptiness check below reads.
      EventModelParser.parseDebugModel( classLoader, model );

      // Fails only when there are no services, handlers or timers at all; the message shows the
      // debug config's class location as an absolute, normalized path.
      if( serviceModels.isEmpty() && model.getHandlers().isEmpty() && model.getTimers().isEmpty() )
      {
        Path classesPath = Paths.get( ConfigFactory.getDebugConfig().getClassLocation() ).toAbsolutePath().normalize();
        throw new CodeRunnerException( "Could not find any code to be deployed to Backendless at " + classesPath + ". Did you compile the project?" );
      }

      try
      {
        // serialize the model with the weborb serializer loaded by the task's class loader
        Class serializer = classLoader.loadClass( "weborb.util.io.Serializer" );
        // Looked up through the task's class loader, so the model is serialized with the weborb
        // classes visible to that loader. A failure here gets its own message, separate from parse
        // failures.
        Method toBytes = serializer.getMethod( "toBytes", Object.class, int.class );

        byte[] arguments = (byte[]) toBytes.invoke( null, model, 3 );
        ir.setArguments( arguments );
      }
      catch( Exception e )
      {
        ir.setException( new ExceptionWrapper( new Exception( "Error when serialize ServiceModel", e ) ) );
        log.error( "Error when serialize ServiceModel", e );
      }
    }
    catch( Exception e )
    {
      ir.setException( new ExceptionWrapper( e ) );
      log.error( "Error when parse custom services jar file", e );
    }

    log.info( "Business logic parsed" );
    // Runs after both catch blocks, so the server receives a result whether parsing succeeded or
    // failed.
    ResponderProcessor.sendResult( rai, ir, classLoader );
    log.info( "Result of parsing sent to server" );
  }

  @Override
  public AbstractRequest getRequest()
  {
    return rai;
  }

  @Override
  public String getApplicationId()
  {
    // Overrides the base getter so the id comes from the request rather than the inherited field,
    // which stays null unless setApplicationId was called.
    return rai == null ? null : rai.getApplicationId();
  }
}
