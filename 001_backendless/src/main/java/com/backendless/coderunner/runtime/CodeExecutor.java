/*
 * Runs one app's server-code requests on the shared executor. init has to come before invokeEvent
 * or invokeService. It builds the app's class loader once and reuses it, and when the request
 * carries init data it pushes the app's URL and key into the loaded SDK class. For event executors
 * it also sets up type mapping. Events, timers and service calls each become a task bound to that
 * loader with the request's timeout, while analysis actions build a fresh loader per request.
 * Methods here only schedule tasks and never wait for their results.
 */
package com.backendless.coderunner.runtime;

import com.backendless.coderunner.commons.definition.Timer;
import com.backendless.coderunner.commons.protocol.AbstractRequest;
import com.backendless.coderunner.commons.protocol.RequestActionInvocation;
import com.backendless.coderunner.commons.protocol.RequestMethodInvocation;
import com.backendless.coderunner.commons.protocol.RequestServiceInvocation;
import com.backendless.coderunner.runtime.executor.Executors;
import com.backendless.coderunner.runtime.executor.ExtendedRunnable;
import com.backendless.coderunner.runtime.task.CustomServiceParserTask;
import com.backendless.coderunner.runtime.task.EventInvocationTask;
import com.backendless.coderunner.runtime.task.ServiceInvocationTask;
import com.backendless.coderunner.runtime.task.TimerInvocationTask;
import com.backendless.coderunner.util.CodeManagement;
import com.backendless.coderunner.util.ReflectionUtil;
import com.backendless.util.logger.CustomLoggerFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class CodeExecutor {

    // Chooses the jar set for the class loader, since only SERVICE_PARSER gets weborb.jar, and
    // decides whether init runs event mapping.
    public enum Type {
        EVENT, SERVICE, SERVICE_PARSER
    }

    private static final Logger log = LoggerFactory.getLogger(CodeExecutor.class);
    private static final Logger timersLogger = CustomLoggerFactory.TIMERS.getLogger();

    private final String appId;
    private final Type type;
    // Built by init on its first call and kept for later requests; setClassLoader can replace it.
    private URLClassLoader classLoader;

    public CodeExecutor(String appId, Type type) {
        this.appId = appId;
        this.type = type;
    }

    public void invokeEvent(RequestMethodInvocation rmi) {
        // A timer arrives as an event whose id equals the timer execute event's id, and it gets a
        // timer task instead of an event task.
        boolean isTimer = rmi.getEventId() == Timer.execute.getId();

        if (isTimer && timersLogger.isDebugEnabled()) {
            timersLogger.debug("CodeExecutor::InvokeEvent. APP_ID::" + appId + " Timer::" + rmi.getTarget() + " ThreadID::" + Thread.currentThread().getId());
        }

        String provider = rmi.getProvider();
        // The two task constructors take provider and request in opposite orders.
        ExtendedRunnable task = isTimer ?
                new TimerInvocationTask(classLoader, provider, rmi) : new EventInvocationTask(classLoader, rmi, provider);
        task.setTimeout(rmi.getTimeout());

        if (isTimer && timersLogger.isDebugEnabled()) {
            timersLogger.debug("CodeExecutor::InvokeEvent. Execute Task. APP_ID::" +
                    appId + " ThreadID::" + Thread.currentThread().getId() + " Task::" + task + " Timer::" + rmi.getTarget());
        }

        Executors.execute(task);
    }

    public void invokeService(RequestServiceInvocation rsi) {
        ServiceInvocationTask task = new ServiceInvocationTask(classLoader, rsi);
        task.setTimeout(rsi.getTimeout());
        Executors.execute(task);
    }

    public void invokeAction(RequestActionInvocation rai) {
        // Only ANALYSE_SERVER_CODE is handled; any other action type does nothing.
        switch (rai.getActionType()) {
            case ANALYSE_SERVER_CODE:
                Path target = CodeManagement.getPathFromRelative(rai.getApplicationId(), rai.getRelativePath());
                URLClassLoader classLoader = null;
                try {
                    // Builds a new loader for this request's relative path. The local variable
                    // shadows the cached field, which is left untouched.
                    classLoader = ClassLoaderBuilder.createClassLoader(appId, type, rai.getRelativePath());
                }
                catch (Exception e) {
                    // Wraps the checked exceptions from loader creation so they reach the caller
                    // unchecked, and no task is run.
                    throw new RuntimeException(e);
                }

                CustomServiceParserTask task = new CustomServiceParserTask(classLoader, rai,
                        Paths.get(target.toString(), "libs"), Paths.get(target.toString(), "classes"));
                task.setTimeout(rai.getTimeout());
                Executors.execute(task);
                break;
        }
    }

    public void init(AbstractRequest request) throws NoSuchMethodException, IOException, URISyntaxException,
            IllegalAccessException, InvocationTargetException, ClassNotFoundException {
        // The loader is created only on the first request, so later requests reuse it even when
        // their relative path differs.
        if (classLoader == null) {
            initClassLoader(request);
        }
        // Runs on every request, so the loaded SDK is initialized again each time init data is
        // present.
        initAppData(request);
        if (type == Type.EVENT) {
            ReflectionUtil.initBackendlessMapping(classLoader, request);
        }
    }

    private void initClassLoader(AbstractRequest request) throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException, IOException {
        log.trace("Init class loader for appId {}", appId);
        classLoader = ClassLoaderBuilder.createClassLoader(appId, type, request.getRelativePath());
    }

    private void initAppData(AbstractRequest req) {
        try {
            // Skipped quietly when there is no loader or the request has no init data.
            if (classLoader != null && req.getInitAppData() != null) {
                // Loaded through the app's loader, so the state set here belongs to that loader's
                // copy of the class.
                Class backendless = classLoader.loadClass("com.backendless.Backendless");
                Field isCodeRunnerField = backendless.getDeclaredField("isCodeRunner");
                isCodeRunnerField.setAccessible(true);
                // The field is static, so the target is null; setAccessible allows the write even
                // if the field is not public.
                isCodeRunnerField.setBoolean(null, true);

                backendless.getDeclaredMethod("setUrl", String.class).invoke(null, req.getInitAppData().getUrl());
                backendless.getDeclaredMethod("initApp", String.class, String.class)
                        .invoke(null, req.getApplicationId(), req.getInitAppData().getSecretKey());
            }
        }
        catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | NoSuchFieldException e) {
            // Failures are only logged, and init still goes on to the mapping step.
            log.error("Can't set AppData for ApiCalls.", e);
        }
    }

    public URLClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(URLClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public String toString() {
        return "CodeExecutor{" +
                "appId='" + appId + '\'' +
                '}';
    }
}
