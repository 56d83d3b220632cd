/*
 * Builds the deployment model for a user's uploaded custom services and reports it as the result
 * of one request. The constructor resolves the server-code marker types and a user-facing logger
 * through the supplied class loader. parse then collects service classes from the jar directory
 * and the classes directory, optionally checks their dependencies, and turns each class into a
 * ServiceModel. runImpl wraps that set in a BLModel, hands it to EventModelParser, serializes it
 * with the loader's Serializer and sends the InvocationResult, which carries either the bytes or
 * the wrapped exception.
 */
package com.backendless.coderunner.runtime.task;

import com.backendless.coderunner.GlobalState;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CustomServiceParserTask extends ExtendedRunnable implements IInvocationTask {
  private static final Logger log = LoggerFactory.getLogger(CustomServiceParserTask.class);

  private final RequestActionInvocation rai;
  private final URLClassLoader classLoader;
  private final Path targetJarDir;
  private final Path targetClassesDir;

  /**
   * Loaded by name through classLoader rather than taken from the runner's own classpath, so type
   * and annotation checks compare against the Class objects the user's classes were linked with; a
   * same-named class from another loader would not match.
   */
  private final Class iBackendlessService;
  private final Class backendlessConfig;
  private final Class backendlessServiceAnn;
  /**
   * Accumulates across calls to parse on the same task and is what checkDuplicateService searches,
   * so service names must be unique within one task.
   */
  private Set<ServiceModel> serviceModels = new HashSet<>();

  private final String USER_LOGGER_NAME = "deploy_service";
  private Object loggerObj;
  private Method loggerErrorMethod;

  public CustomServiceParserTask(URLClassLoader classLoader, RequestActionInvocation rai, Path targetJarDir, Path targetClassesDir) {
    super(rai.getId(), rai.getThreadCount());
    this.classLoader = classLoader;
    try {
      this.iBackendlessService = this.classLoader.loadClass(IBackendlessService.class.getName());
      this.backendlessConfig = this.classLoader.loadClass(BackendlessConfig.class.getName());
      this.backendlessServiceAnn = this.classLoader.loadClass(BackendlessService.class.getName());

        // The logger comes reflectively from the loader's Backendless.Logging under the name
        // "deploy_service", so dependency errors reach the user's own log; any reflective failure
        // here aborts construction with CodeRunnerException.
        Object loggingObj = this.classLoader.loadClass("com.backendless.Backendless").getField("Logging").get(null);
        this.loggerObj = loggingObj.getClass().getMethod("getLogger", String.class).invoke(loggingObj, USER_LOGGER_NAME);
        this.loggerErrorMethod = loggerObj.getClass().getMethod("error", String.class);

    } catch(ClassNotFoundException | NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      log.error("Can not prepare CustomServiceParserTask", e);
      throw new CodeRunnerException("Can not prepare CustomServiceParserTask", e);
    } 
    this.rai = rai;
    this.targetClassesDir = targetClassesDir;
    this.targetJarDir = targetJarDir;

  }
  
  public Set<ServiceModel> parse() throws Exception {
    List<Class<?>> serviceClasses = ServiceParser.findServiceClassesInLibs(targetJarDir, classLoader, iBackendlessService, backendlessServiceAnn);
    serviceClasses.addAll(ServiceParser.findServiceClassesInClasses(targetClassesDir, classLoader, iBackendlessService, backendlessServiceAnn));
    // Returning early skips the dependency check and leaves serviceModels empty; runImpl then
    // decides whether handlers or timers still make the deployment non-empty.
    if(serviceClasses.isEmpty()) {
      return Collections.emptySet();
    }

    // Dependency analysis runs only in the LOCAL global state and only when the jdeps entry class
    // can be loaded; otherwise the step is skipped without any message.
    boolean isJdepsPresent = false;
    if(ConfigFactory.getConfig().globalState() == GlobalState.LOCAL) {
      try {
        Class.forName("com.sun.tools.jdeps.Main");
        isJdepsPresent = true;
      } catch(ClassNotFoundException e) {
      }
    }

    if(isJdepsPresent) {
      String servicePath = DependencyAnalyzer.getServicePath(targetJarDir);
      log.info("Run dependency analyzer for app: " + rai.getApplicationId() + "\nClassPath: " + servicePath);
      // The first service with a non-empty analyzer result stops the loop: the message goes to the
      // user logger, whose failures are ignored, and the CodeRunnerException thrown from the
      // lambda leaves parse, so runImpl reports it as the task's exception.
      serviceClasses.forEach(serviceClass -> {
        String result = DependencyAnalyzer.analyze(servicePath, serviceClass.getName(), rai.getRelativePath());
        if(!result.isEmpty()) {
          String message = "Unmet dependencies for service " + serviceClass.getName() + ": " + result;
          try {
            loggerErrorMethod.invoke(loggerObj, message);
          } catch(IllegalAccessException | InvocationTargetException  e) {
          }
          throw new CodeRunnerException(message + ". Please make sure all classes (or libraries) are included into the jar/zip and try again. For additional information see log.");
        }
      });
    }

    for(Class srvClass : serviceClasses) {
      String srvName = srvClass.getSimpleName();
      String srvVersion = "1.0.0";
      String srvDescription = "";
      Annotation serviceInfo = srvClass.getAnnotation(backendlessServiceAnn);
      // The annotation is optional; without it the name is the simple class name and the
      // description stays empty. Example: class OrderService annotated with an empty name keeps
      // "OrderService", while the name "orders" replaces it.
      if(serviceInfo != null) {
        String srvNameFromAnn = (String)backendlessServiceAnn.getMethod("name").invoke(serviceInfo, (Object[])null);
        if(!srvNameFromAnn.isEmpty()) {
          srvName = srvNameFromAnn;
        }
        srvDescription = (String)backendlessServiceAnn.getMethod("description").invoke(serviceInfo, (Object[])null);
      }

      // Checked before the model is added, so a second class resolving to the same name, from the
      // jar or from the classes directory, fails the whole parse with CodeRunnerException.
      checkDuplicateService(srvName);

      ServiceModel srvModel = ServiceParser.parseServiceModelFromClasses(srvClass);
      srvModel.setName(srvName);
      srvModel.setDescription(srvDescription);
      srvModel.setConfig(ServiceParser.getConfig(backendlessConfig, srvClass));
      // generateXMLforService receives the filled-in model, so it has to run after the name,
      // description and config are set.
      srvModel.setXml(ServiceParser.generateXMLforService(srvModel, targetClassesDir));
      serviceModels.add(srvModel);
    }
    return serviceModels;
  }

  private void checkDuplicateService(String srvName) {
    long count = serviceModels.stream().filter(serviceModel -> serviceModel.getName().equals(srvName)).count();
    if(count > 0) {
      throw new CodeRunnerException("Duplicate service [name:" + srvName + "]");
    }
  }

  @Override
  public void runImpl() {
    log.info("Start parse business logic");
    // Starts with neither arguments nor an exception; on success the serialized model is stored,
    // and the catch blocks below store a wrapped exception instead.
    InvocationResult ir = new InvocationResult(null, null);
    try {
      Set<ServiceModel> serviceModels = parse();
      BLModel model = new BLModel();
      model.setApplicationId(rai.getApplicationId());
      model.setDeploymentModelName(rai.getDeploymentModelName());
      model.setServices(serviceModels);
      EventModelParser.parseDebugModel(classLoader, model);
      // Deployment is rejected only when there are no services, no handlers and no timers at all;
      // handlers and timers are read after parseDebugModel has run on the model.
      if(serviceModels.isEmpty() && model.getHandlers().isEmpty() && model.getTimers().isEmpty()) {
        Path classesPath = ConfigFactory.getConfig().pathForUsersClasses().toAbsolutePath().normalize();
        throw new CodeRunnerException("Could not find any code to be deployed to Backendless at " + classesPath + ". Did you compile the project?");
      } 

      try {
        // Serializer is loaded through classLoader and toBytes is called statically with format
        // argument 3, the same value EventInvocationTask passes; a serialization failure is
        // reported separately from parse failures.
        Class serializer = classLoader.loadClass("weborb.util.io.Serializer");
        Method toBytes = serializer.getMethod("toBytes", new Class[]{Object.class, int.class});
        byte[] arguments = (byte[])toBytes.invoke((Object)null, new Object[]{model, 3});
        ir.setArguments(arguments);
      } catch(Exception e) {
        ir.setException(new ExceptionWrapper(new Exception("Error when serialize ServiceModel", e)));
        log.error("Error when serialize ServiceModel", e);
      }
    } catch(Exception e) {
      ir.setException(new ExceptionWrapper(e));
      log.error("Error when parse custom services jar file", e);
    }
    log.info("Business logic parsed");
    // Sent after both success and failure, so the server gets a reply for this request either way.
    ResponderProcessor.sendResult(rai, ir, classLoader);
    log.info("Result of parsing sent to server");
  }

  @Override
  public AbstractRequest getRequest() {
    return this.rai;
  }

  @Override
  public String getApplicationId() {
    return rai == null ? null : rai.getApplicationId();
  }
}
