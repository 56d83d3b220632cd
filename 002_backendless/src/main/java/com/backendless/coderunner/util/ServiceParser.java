/*
 * Inspects compiled service jars and turns what it finds into models and descriptions.
 * findServiceClassesInDir loads every class in a directory's jars and keeps the non-interface
 * implementations of a given service type. parseServiceModelFromClasses wraps one such class in a
 * ServiceModel scanned by weborb, and getConfig reads the annotated fields of a fresh service
 * instance into configuration item descriptions. generateXMLforService serializes a model into an
 * in-memory string, after writing the static ManagementService.weborbURL and weborb path.
 */
package com.backendless.coderunner.util;

import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.commons.model.ServiceModel;
import com.backendless.commons.model.ConfigurationItemType;
import com.backendless.marketplace.model.BlConfigurationItemDescription;
import com.backendless.servercode.services.codegen.ServiceCodeFormat;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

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
     * Only the top level of targetDir is listed, for *.jar files. Each jar is handled inside its
     * own catch of Throwable, so a failure there is logged and the scan moves to the next jar,
     * while classes already collected from that jar stay in the list. Only a failure to list the
     * directory is rethrown.
     */
    public static List<Class<?>> findServiceClassesInDir(Path targetDir, URLClassLoader classLoader, Class iBackendlessService) throws ClassNotFoundException, IOException {
        List<Class<?>> serviceClasses = new ArrayList<>();
        final String clEnd = ".class";
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(targetDir, "*.jar")) {
            for (Path jar : jars) {
                try (JarFile jarFile = new JarFile(jar.toFile())) {
                    for (final Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
                        final JarEntry entry = entries.nextElement();
                        // Directories and entries that are not .class files are skipped before any
                        // name conversion.
                        if (!entry.isDirectory()) {
                            if (!entry.getName().endsWith(clEnd)) {
                                continue;
                            }
                        } else {
                            continue;
                        }

                        // Strips the suffix and turns both kinds of separator into dots, e.g.
                        // a/b/Svc.class becomes a.b.Svc, while a nested class keeps its $ as in
                        // a.b.Svc$Inner.
                        final String className = entry.getName().substring(0, entry.getName().length() - clEnd.length()).replace('/', '.').replace('\\', '.');
                        // A class that fails to load ends the scan of its jar, because the
                        // exception reaches the per-jar catch.
                        final Class clazz = classLoader.loadClass(className);

                        if (iBackendlessService.isAssignableFrom(clazz) && !clazz.isInterface()) {
                            if(clazz.getPackage() == null){
                                // This exception is also caught by the per-jar Throwable handler
                                // below and logged, rather than leaving the method.
                                throw new CodeRunnerException("Your service class can't be in \"defaultPackage\". " +
                                        "Please move it to own package.");
                            }
                            serviceClasses.add(clazz);
                        }
                    }
                } catch (Throwable e) {
                    log.error("Error while parsing jar file " + jar.toString() + ". " + e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            throw new CodeRunnerException("Can not load jar files for service. " + e.getMessage(), e);
        }
        return serviceClasses;
    }

    public static ServiceModel parseServiceModelFromClasses(Class<?> clazz) throws Exception {
        Service wos = new ServiceScanner().loadService(clazz);
        ServiceModel serviceModel = new ServiceModel(wos);
        // The model is built before the check, so a scan error still constructs it but then
        // surfaces as an exception carrying the scanner's error text.
        if (wos.IsError){
            throw new CodeRunnerException(wos.ErrorText);
        }
        return serviceModel;
    }

    /**
     * backendlessConfigClass must be an annotation type with displayName, required, options,
     * tooltip and order members, all read reflectively. serviceClass needs a no-argument
     * constructor, because its field initializers supply the default values. Only fields declared
     * directly on serviceClass are read, not inherited ones.
     */
    public static List<BlConfigurationItemDescription> getConfig(Class backendlessConfigClass, Class serviceClass)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {

        Field[] fields = serviceClass.getDeclaredFields();
        Object serviceInstance = serviceClass.newInstance();

        // A running index over annotated fields, in the order reflection returns them; for
        // example, the third annotated field gets 2 when its annotation gives no order.
        Integer order = 0;
        List<BlConfigurationItemDescription> configs = new ArrayList<>();
        for (Field field : fields) {
            Annotation config = field.getAnnotation(backendlessConfigClass);
            if (config != null) {

                String displayName = (String) backendlessConfigClass.getMethod("displayName").invoke(config);
                boolean isRequired = (boolean) backendlessConfigClass.getMethod("required").invoke(config);
                String[] options = (String[]) backendlessConfigClass.getMethod("options").invoke(config);
                String hint = (String) backendlessConfigClass.getMethod("tooltip").invoke(config);
                int configOrder = (int)backendlessConfigClass.getMethod("order").invoke(config);

                // An empty displayName falls back to the Java field name.
                if (displayName.isEmpty())
                    displayName = field.getName();

                ConfigurationItemType type;
                // Non-empty options make the item a CHOICE whatever the field's Java type is.
                if (options != null && options.length > 0)
                    type = ConfigurationItemType.CHOICE;
                else{
                    type = getFieldConfigurationItemType(field);
                }

                String stringValue = getValue(serviceInstance,field);
                BlConfigurationItemDescription configurationItemDescription = new BlConfigurationItemDescription();

                configurationItemDescription.setDefaultValue(stringValue);
                configurationItemDescription.setDisplayName(displayName);
                configurationItemDescription.setHint(hint);
                configurationItemDescription.setName(field.getName());
                configurationItemDescription.setArrayOptions(options);
                configurationItemDescription.setRequired(isRequired);
                configurationItemDescription.setType(type);
                // An annotation order of zero or more wins, e.g. 5 stays 5, while a negative order
                // on the second annotated field gives 1.
                configurationItemDescription.setOrder(configOrder > -1 ? configOrder : order);
                order++;

                configs.add(configurationItemDescription);
            }
        }
        return configs;
    }

    /**
     * Opens private fields for reading and returns the initialized value as text, or null when the
     * field holds null; a primitive int left at 0 yields "0".
     */
    private static String getValue(Object serviceInstance, Field field) throws IllegalAccessException {

        field.setAccessible(true);
        Object value = field.get(serviceInstance);

        return value == null ? null : value.toString();
    }

    private static ConfigurationItemType getFieldConfigurationItemType(Field field) {
        Class fieldType = field.getType();

        // Both Boolean and primitive boolean map to BOOL, and Date and its subclasses map to DATE.
        // Every other type, numbers included, maps to STRING.
        if (Boolean.class.isAssignableFrom(fieldType) || boolean.class.isAssignableFrom(fieldType))
            return ConfigurationItemType.BOOL;

        else if (Date.class.isAssignableFrom(fieldType))
            return ConfigurationItemType.DATE;

        else
            return ConfigurationItemType.STRING;
    }

    public static String generateXMLforService(ServiceModel serviceModel, Path targetDir) {
        String host = "http://localhost:9000";
        LocalGenerate generateMode = new LocalGenerate();

        // Both static settings stay changed after the call returns.
        ManagementService.weborbURL = host;
        Paths.setWebORBPath(targetDir.toUri().toString());

        try {
            // Output goes to the LocalGenerate StringWriter, so the XML is read back from memory
            // below; the android code format and FULL generation mode are fixed.
            new ServiceSerializer().serialize(serviceModel.service, null, generateMode, host, ServiceCodeFormat.android.getId(), EGenerationMode.FULL);
        } catch (Throwable e) {
            // Any Throwable from serialization, errors included, is wrapped in
            // CodeRunnerException.
            throw new CodeRunnerException("Error when generate xml for CodeGen", e);
        }
        return generateMode.stringWriter.toString();
    }

    /**
     * An IGenerateMode sink backed by a single StringWriter: results are written into it, and
     * generateStreamSource reads back whatever it holds at that moment.
     */
    private static class LocalGenerate implements IGenerateMode {

        StringWriter stringWriter = new StringWriter();

        @Override
        public StreamResult generateStreamResult() throws IOException {
            return new StreamResult(stringWriter);
        }

        @Override
        public void closeStream() throws IOException {
            // Closing a StringWriter has no effect, so its text stays readable after closeStream.
            stringWriter.close();
        }

        @Override
        public StreamSource generateStreamSource() throws IOException {
            return new StreamSource(new StringReader(stringWriter.toString()));
        }
    }
}
