/*
 * Scans user classes from a URLClassLoader and records their event handlers and timers into a
 * BLModel. For each Provider it loads the provider's base type and finds its subtypes. Each
 * declared method whose name matches a definition of that provider becomes a TimerModel, for the
 * timer execute definition, or otherwise an EventHandlerModel. Annotations are matched by class
 * name and read reflectively, so types loaded by the user class loader still match. Any failure
 * ends the parse as a CodeRunnerException.
 */
package com.backendless.coderunner.parser;

import com.backendless.coderunner.commons.definition.Custom;
import com.backendless.coderunner.commons.definition.IDefinition;
import com.backendless.coderunner.commons.definition.Provider;
import com.backendless.coderunner.commons.definition.Timer;
import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.commons.holder.EventDefinitionHolder;
import com.backendless.coderunner.commons.model.BLModel;
import com.backendless.coderunner.commons.model.EventHandlerModel;
import com.backendless.coderunner.commons.model.TimerModel;
import com.backendless.coderunner.util.CodeRunnerUtil;
import com.backendless.coderunner.util.ReflectionUtil;
import com.backendless.servercode.annotation.Asset;
import com.backendless.servercode.annotation.Async;
import com.backendless.servercode.annotation.BackendlessEvent;
import com.backendless.servercode.annotation.BackendlessTimer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventModelParser {
    private static final Logger log = LoggerFactory.getLogger(EventModelParser.class);
    private static final EventDefinitionHolder definitionHolder = EventDefinitionHolder.getInstance();

    /**
     * Fills model in place, and the given loader must be able to load each provider's base type by
     * its path. A null subtype collection is skipped. Every exception, including
     * CodeRunnerException from validation, is wrapped in a new CodeRunnerException. Entries added
     * before the failure stay in model.
     */
    public static void parseDebugModel(URLClassLoader classLoader, BLModel model) {
        log.info("Parsing event model...");
        try {
            for (Provider provider : Provider.values()) {
                Class providerClass = classLoader.loadClass(provider.getPath());
                Collection<Class> classCollection = ReflectionUtil.getSubTypesOf(providerClass, classLoader);
                if (classCollection != null) {
                    for (Class clazz : classCollection) {
                        processAnalyze(provider, clazz, model);
                    }
                }
            }
        } catch (Exception e) {
            throw new CodeRunnerException(e);
        }

    }

    private static void processAnalyze(Provider provider, Class clazz, BLModel model) throws Exception {
        log.debug("Processing analyzing class " + clazz);
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            // For methods, the volatile bit is the bridge-method flag, so bridge methods are not
            // recorded again beside the method they forward to.
            if (!Modifier.isVolatile(method.getModifiers())) {
                // Matching is by method name only, so each overload with a definition's name
                // yields its own entry.
                IDefinition definition = definitionHolder.getDefinitionByName(provider, method.getName());
                if (definition != null) {
                    // The class must carry BackendlessTimer, otherwise getTimer throws
                    // IllegalStateException.
                    if (definition.getId() == Timer.execute.getId()) {
                        String timerDescription = getTimer(clazz);
                        TimerModel timer = new TimerModel()
                                .setName(getTimerName(timerDescription))
                                .setTimerJson(timerDescription)
                                .setProvider(clazz.getName());
                        // An expired timer is dropped with an error log rather than failing the
                        // parse.
                        if (validateTimer(timer))
                            model.getTimers().add(timer);
                    } else {
                        // Target falls back to "*" when the class has no Asset annotation; async
                        // is true only when the method carries Async.
                        EventHandlerModel handler = new EventHandlerModel()
                                .setEventId(definition.getId())
                                .setTarget(getTarget(clazz))
                                .setAsync(getAsync(method))
                                .setProvider(clazz.getName());
                        //in case of custom event get real name of the event
                        if (handler.getEventId() == Custom.handleEvent.getId()) {
                            // The target is replaced by the BackendlessEvent value; without that
                            // annotation it becomes null and the handler is rejected.
                            handler.setTarget(getCustomEventName(clazz));
                            if (handler.getTarget() == null)
                                throw new CodeRunnerException("Asset is not present for custom event handler: " + handler);
                        }
                        //in case of definition is marked as 'ASSET_MUST_BE' we are expecting Asset annotation
                        if (definition.getProvider().isAssetMustBe()) {
                            if (handler.getTarget() == null)
                                throw new CodeRunnerException("Asset is not present for handler: " + handler);
                        }
                        model.getHandlers().add(handler);
                    }
                }
            }
        }
    }

    private static String getCustomEventName(Class<?> clazz) {
        return findAnnotationAndGetValue(clazz, BackendlessEvent.class).orElse(null);
    }

    private static String getTarget(Class<?> clazz) {
        return findAnnotationAndGetValue(clazz, Asset.class).orElse("*");
    }

    /**
     * Compares annotation types by fully qualified name rather than Class identity. Returns the
     * first matching annotation's value(), or empty if none matches. getAnnotations also includes
     * inherited annotations.
     */
    private static Optional<String> findAnnotationAndGetValue(Class<?> clazz, Class<?> annotationClass) {
        Annotation[] annotations = clazz.getAnnotations();
        return Arrays.stream(annotations)
                .filter(annotation -> annotation.annotationType().getName().equals(annotationClass.getName()))
                .map(EventModelParser::getAnnotationValue).findFirst();
    }

    /**
     * Returns the text between 'timername':' and the next single quote. For
     * "{'timername':'daily'}", the key's index plus its length of 13 lands on d, and the next
     * quote ends the slice at "daily". The key must appear exactly so, with no spaces; if it is
     * absent, indexOf gives -1 and the slice starts at offset 12.
     */
    private static String getTimerName(String timerDescription) {
        String fieldName = "'timername':'";
        int startIndex = timerDescription.indexOf(fieldName) + fieldName.length();
        int lastIndex = timerDescription.indexOf('\'', startIndex);
        return timerDescription.substring(startIndex, lastIndex);
    }


    private static boolean getAsync(Method m) {
        return Arrays.stream(m.getAnnotations()).anyMatch(annotation -> annotation.annotationType().getName().equals(Async.class.getName()));
    }

    private static String getTimer(Class<?> clazz) {
        return findAnnotationAndGetValue(clazz, BackendlessTimer.class)
                .orElseThrow(() -> new IllegalStateException("Timer should have BackendlessTimer annotation"));
    }

    /**
     * Invokes the annotation's value() reflectively and casts the result to String. Reflection
     * failures become RuntimeException, which parseDebugModel then wraps in CodeRunnerException.
     */
    private static String getAnnotationValue(Annotation annotation) {
        try {
            return (String) annotation.annotationType().getMethod("value").invoke(annotation);
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns false only for an expired timer; a start date in the past just logs a warning and
     * the timer is kept. Replacing every single quote with a double quote lets Jackson parse the
     * text, but it also changes apostrophes inside values. Missing timername, startDate, frequency
     * or schedule keys end in an exception wrapped as CodeRunnerException.
     */
    private static boolean validateTimer(TimerModel handler) throws CodeRunnerException {
        long currentTime = System.currentTimeMillis();

        try {
            String timerJson = handler.getTimerJson().replace('\'', '"');
            ObjectNode objectNode = (ObjectNode) CodeRunnerUtil.jsonMapper.readTree(timerJson);
            String name = objectNode.get("timername").textValue();

            JsonNode expireNode = objectNode.get("expire");
            // Compared as epoch milliseconds against the current time. An absent expire means no
            // expiry. A non-numeric expire reads as 0 through longValue, so it counts as expired.
            if (expireNode != null && expireNode.longValue() < currentTime) {
                log.error("Timer '" + name + "' will not be deployed: the timer has already expired.");
                return false;
            }

            long startDate = objectNode.get("startDate").longValue();
            String schedule = objectNode.get("frequency").get("schedule").textValue();
            if (startDate < currentTime) {
                // A "once" timer with a past start runs right after deployment; other schedules
                // simply continue from now.
                if (schedule.equals("once")) {
                    log.warn("Timer's '" + name + "' start time is in the past and it's type is \"once\". " +
                            "It will be executed right after its deployment.");
                } else {
                    log.warn("Timer's '" + name + "' start time is in the past. " +
                            "The timer will run accordingly to the schedule.");
                }
            }
        } catch (Exception e) {
            // An existing CodeRunnerException is rethrown unchanged to avoid double wrapping.
            // Anything else is wrapped, such as a parse error or a ClassCastException when the
            // text is not a JSON object.
            if (e instanceof CodeRunnerException) {
                throw (CodeRunnerException) e;
            }
            throw new CodeRunnerException(e);
        }
        return true;
    }
}
