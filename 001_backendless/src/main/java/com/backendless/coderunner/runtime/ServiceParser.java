/*
 * Finds user service classes in a deployment directory and turns them into the metadata the runner
 * needs. The two find methods scan either top-level jars or a tree of loose class files. Each
 * class file becomes a binary class name, which is loaded through the supplied class loader. A
 * shared filter keeps concrete classes that implement the given service interface or carry the
 * given annotation. A kept class can then be scanned into a ServiceModel, have its annotated
 * configuration fields described, and have its model written as code-generation XML into an
 * in-memory writer.
 */
package com.backendless.coderunner.runtime;

import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.commons.model.ServiceModel;
import com.backendless.coderunner.config.Config;
import com.backendless.commons.model.ConfigurationItemType;
import com.backendless.marketplace.model.BlConfigurationItemDescription;
import com.backendless.servercode.services.codegen.ServiceCodeFormat;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weborb.config.IGenerateMode;
import weborb.management.ManagementService;
import weborb.management.codegen.EGenerationMode;
import weborb.management.codegen.ServiceSerializer;
import weborb.management.servicebrowser.Service;
import weborb.management.servicebrowser.ServiceScanner;
import weborb.util.Paths;

public class ServiceParser {

  private static final Logger log = LoggerFactory.getLogger(ServiceParser.class);

  /**
   * Collects service classes from every jar directly in targetDir. The interface and annotation
   * types arrive as Class objects and are checked reflectively. A failure inside one jar is logged
   * and stops only that jar; a failure to list the directory aborts the whole scan as a
   * CodeRunnerException.
   */
  public static List<Class<?>> findServiceClassesInLibs(Path targetDir, URLClassLoader classLoader, Class iBackendlessService, Class backendlessServiceAnn) throws ClassNotFoundException, IOException {
    List<Class<?>> serviceClasses = new ArrayList<>();
    if (!Files.exists(targetDir)) {
      return serviceClasses;
    }
    final String clEnd = ".class";

    // Exclusion patterns come from configuration. A jar whose file name matches one of them is
    // skipped by the continue below.
    final WildcardFileFilter filter = new WildcardFileFilter(Config.getExcludeJars());

    try (DirectoryStream<Path> jars = Files.newDirectoryStream(targetDir, "*.jar")) {
      for (Path jar : jars) {
        if (filter.accept(new File(jar.toString()))) {
          continue;
        }
        try (JarFile jarFile = new JarFile(jar.toFile())) {
          Enumeration<JarEntry> jarEntries = jarFile.entries();
          while (jarEntries.hasMoreElements()) {
            final JarEntry entry = jarEntries.nextElement();
            if (!entry.isDirectory() && entry.getName().endsWith(clEnd)) {
              // Entry paths become binary class names. For example, com/example/Foo$Bar.class
              // becomes com.example.Foo$Bar, a name loadClass also accepts for nested classes.
              final String className = entry.getName().substring(0, entry.getName().length() - clEnd.length()).replace('/', '.').replace('\\', '.');
              checkAndAddClass(classLoader, iBackendlessService, backendlessServiceAnn, serviceClasses, className);
            }
          }

        } catch (Throwable error) {
          // Catches anything thrown while reading this jar, including the default-package
          // exception from checkAndAddClass. Such a class ends the scan of its own jar, and the
          // remaining jars are still processed.
          log.error("Error while parsing jar file " + jar.toString() + ". " + error.getMessage(), error);
        }
      }
    } catch (IOException ioException) {
      throw new CodeRunnerException("Can not load jar files for service. " + ioException.getMessage(), ioException);
    }
    return serviceClasses;
  }

  /**
   * Does the same discovery as findServiceClassesInLibs, but over a recursively walked directory
   * of loose class files. Each file is handled on its own: a failure is logged and the walk moves
   * on to the next file.
   */
  public static List<Class<?>> findServiceClassesInClasses(Path targetDir, URLClassLoader classLoader, Class iBackendlessService, Class backendlessServiceAnn) throws ClassNotFoundException, IOException {
    List<Class<?>> serviceClasses = new ArrayList<>();
    if (!Files.exists(targetDir)) {
      return serviceClasses;
    }
    final String clEnd = ".class";
    Files.walkFileTree(targetDir, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        if (file.toString().endsWith(clEnd)) {
          try {
            // The path relative to targetDir is the package path. For example,
            // targetDir/com/example/Foo.class gives com/example/Foo.class and then
            // com.example.Foo. Both separator characters are replaced.
            String pathToClassName = targetDir.relativize(file).toString();
            String className = pathToClassName.substring(0, pathToClassName.length() - clEnd.length()).replace('/', '.').replace('\\', '.');
            checkAndAddClass(classLoader, iBackendlessService, backendlessServiceAnn, serviceClasses, className);
          } catch (Throwable error) {
            log.error("Error while parsing class file " + file.toString() + ". " + error.getMessage(), error);
          }
        }
        return super.visitFile(file, attrs);
      }
    });
    return serviceClasses;
  }

  /**
   * Loads className and appends it when it is not an interface and is either assignable to the
   * service interface or annotated with the service annotation. Only interfaces are excluded, so
   * abstract classes can be kept. Any error from loading propagates to the caller's per-jar or
   * per-file catch.
   */
  private static void checkAndAddClass(URLClassLoader classLoader, Class iBackendlessService, Class backendlessServiceAnn, List<Class<?>> serviceClasses, String className) throws ClassNotFoundException {
    final Class clazz = classLoader.loadClass(className);
    if ((iBackendlessService.isAssignableFrom(clazz) || clazz.getAnnotation(backendlessServiceAnn) != null)
            && !clazz.isInterface()) {
      // A qualifying class with no package is rejected with an exception instead of being added.
      if (clazz.getPackage() == null) {
        throw new CodeRunnerException("Your service class can't be in \"defaultPackage\". Please move it to own package.");
      }
      serviceClasses.add(clazz);
    }
  }

  /**
   * The model is built first. A scan failure reported through the IsError flag then becomes a
   * CodeRunnerException carrying the scanner's text.
   */
  public static ServiceModel parseServiceModelFromClasses(Class<?> clazz) throws Exception {
    final Service wos = new ServiceScanner().loadService(clazz);
    final ServiceModel serviceModel = new ServiceModel(wos);
    if (wos.IsError) {
      throw new CodeRunnerException(wos.ErrorText);
    }
    return serviceModel;
  }

  /**
   * Describes each field declared directly on serviceClass that carries the configuration
   * annotation; inherited fields are not visited. Annotation members are read reflectively by
   * name, so the annotation must declare displayName, required, options, tooltip and order,
   * otherwise NoSuchMethodException is thrown.
   */
  public static List<BlConfigurationItemDescription> getConfig(Class backendlessConfigClass, Class serviceClass) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
    final Field[] fields = serviceClass.getDeclaredFields();
    // A fresh instance supplies the default values. This needs an accessible no-argument
    // constructor, and the field initializers define the defaults.
    final Object serviceInstance = serviceClass.newInstance();
    Integer order = 0;

    final List<BlConfigurationItemDescription> configs = new ArrayList<>();

    for (Field field : fields) {
      Annotation config = field.getAnnotation(backendlessConfigClass);
      if (config != null) {
        String displayName = (String) backendlessConfigClass.getMethod("displayName").invoke(config);
        boolean isRequired = (Boolean) backendlessConfigClass.getMethod("required").invoke(config);
        String[] options = (String[]) backendlessConfigClass.getMethod("options").invoke(config);
        String hint = (String) backendlessConfigClass.getMethod("tooltip").invoke(config);
        int configOrder = (Integer) backendlessConfigClass.getMethod("order").invoke(config);

        if (displayName.isEmpty()) {
          displayName = field.getName();
        }

        ConfigurationItemType type;
        // A non-empty options array makes the item a choice whatever the field's Java type. Null
        // or empty options defer to the field type.
        if (options != null && options.length > 0) {
          type = ConfigurationItemType.CHOICE;
        } else {
          type = getFieldConfigurationItemType(field);
        }

        final String stringValue = getValue(serviceInstance, field);

        BlConfigurationItemDescription configurationItemDescription = new BlConfigurationItemDescription();
        configurationItemDescription.setDefaultValue(stringValue);
        configurationItemDescription.setDisplayName(displayName);
        configurationItemDescription.setHint(hint);
        configurationItemDescription.setName(field.getName());
        configurationItemDescription.setArrayOptions(options);
        configurationItemDescription.setRequired(isRequired);
        configurationItemDescription.setType(type);
        // An explicit order of zero or more wins; a negative order falls back to the position
        // among annotated fields. For example, field a has order 5 and field b has order -1. Field
        // a gets 5, the counter then becomes 1, so b gets 1.
        configurationItemDescription.setOrder(configOrder > -1 ? configOrder : order);
        order++;

        configs.add(configurationItemDescription);
      }
    }
    return configs;
  }

  private static String getValue(Object serviceInstance, Field field) throws IllegalAccessException {
    // Makes private fields readable. A null value is reported as a null default; anything else is
    // reported as its toString().
    field.setAccessible(true);
    Object value = field.get(serviceInstance);
    return value == null ? null : value.toString();
  }

  /**
   * Boolean or boolean maps to BOOL, and Date or any subclass maps to DATE. Every other type,
   * numbers included, maps to STRING.
   */
  private static ConfigurationItemType getFieldConfigurationItemType(Field field) {
    Class fieldType = field.getType();
    if (Boolean.class.isAssignableFrom(fieldType) || boolean.class.isAssignableFrom(fieldType)) {
      return ConfigurationItemType.BOOL;
    } else if (Date.class.isAssignableFrom(fieldType)) {
      return ConfigurationItemType.DATE;
    } else {
      return ConfigurationItemType.STRING;
    }
  }

  /**
   * Serializes the model as full code-generation XML in the android code format and returns it as
   * a string. Any Throwable from serialization is wrapped in a CodeRunnerException.
   */
  public static String generateXMLforService(ServiceModel serviceModel, Path targetDir) {

    final String host = "http://localhost:9000";

    LocalGenerate generateMode = new LocalGenerate();
    // These two lines change static, process-wide WebORB settings before serialize runs, and the
    // settings stay in place afterwards. The path is targetDir as a URI string.
    ManagementService.weborbURL = host;
    Paths.setWebORBPath(targetDir.toUri().toString());
    try {
      new ServiceSerializer().serialize(serviceModel.service, null, generateMode, host, ServiceCodeFormat.android.getId(), EGenerationMode.FULL);
    } catch (Throwable e) {
      throw new CodeRunnerException("Error when generate xml for CodeGen", e);
    }

    return generateMode.stringWriter.toString();
  }

  /**
   * An IGenerateMode that keeps generated output in memory. Results are written into one
   * StringWriter, and a source reads back what has been written so far.
   */
  private static class LocalGenerate implements IGenerateMode {

    StringWriter stringWriter = new StringWriter();

    public StreamResult generateStreamResult() throws IOException {
      return new StreamResult(stringWriter);
    }

    @Override
    public void closeStream() throws IOException {
      // Closing a StringWriter has no effect, so generateXMLforService can still read the text
      // afterwards.
      stringWriter.close();
    }

    @Override
    public StreamSource generateStreamSource() throws IOException {
      // Each call takes a snapshot of the writer's current contents.
      return new StreamSource(new StringReader(stringWriter.toString()));
    }
  }


}
