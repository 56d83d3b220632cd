/*
 * Builds a single-threaded invocation request from the global Config settings, then runs a
 * CustomServiceParserTask over the given jar and classes path with the supplied class loader and
 * returns the service models it parses. Failures reach callers only as CodeRunnerException.
 */
package com.backendless.coderunner.parser;

import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.commons.model.ServiceModel;
import com.backendless.coderunner.commons.protocol.InitAppData;
import com.backendless.coderunner.commons.protocol.RequestActionInvocation;
import com.backendless.coderunner.config.Config;
import com.backendless.coderunner.runtime.task.CustomServiceParserTask;

import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Set;

public class HostedServiceParser {

  public static Set<ServiceModel> parseServiceModel(Path jar, Path classes, URLClassLoader classLoader) {
    try {

      RequestActionInvocation rai = new RequestActionInvocation();

      // The id joins the parser task's simple class name with the application id; the relative
      // path is only the last name element of classes, so "/x/y/classes" gives "classes".
      rai
              .setId(CustomServiceParserTask.class.getSimpleName() + "_" + Config.getApplicationId())
              .setApplicationId(Config.getApplicationId())
              .setInitAppData(new InitAppData(Config.getSecretKey(), Config.getServerUrl()))
              .setThreadCount((short) 1)
              .setRelativePath(classes.getFileName().toString());



      CustomServiceParserTask task = new CustomServiceParserTask(classLoader, rai, jar, classes);
      Set<ServiceModel> serviceModels = task.parse();

      return serviceModels;
    } catch (CodeRunnerException e) {
      // Rethrown unchanged so it is not wrapped a second time by the general catch below.
      throw e;
    } catch (Exception e) {
      throw new CodeRunnerException(e);
    }
  }
}
