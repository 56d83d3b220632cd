/*
 * Builds an isolated class loader for one app's server code. The URL list starts with the shared
 * jars: weborb.jar only for the service parser, then backendless.jar, servlet-api-2.5.jar and the
 * other jars in the configured jar directory. After those come the app's own libs jars and its
 * classes directory. The loader's parent is the system loader's parent, so the runner's own
 * application classes are not visible to the loaded code.
 */
package com.backendless.coderunner.runtime;

import com.backendless.coderunner.config.Config;
import com.backendless.coderunner.util.CodeManagement;
import com.backendless.util.logger.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

class ClassLoaderBuilder {
    /**
     * These paths are resolved once, when the class is loaded, from the configuration as it stands
     * at that moment.
     */
    private static Path weborbJar = Paths.get(Config.getWeborbPath()).toAbsolutePath().normalize();
    private static Path backendlessJar = Paths.get(Config.getJarLocation(), "backendless.jar").toAbsolutePath().normalize();
    private static Path servletApiJar = Paths.get(Config.getJarLocation(), "servlet-api-2.5.jar").toAbsolutePath().normalize();
    private static DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
        @Override
        public boolean accept(final Path entry) throws IOException {
            // Path.endsWith compares whole name elements, so /lib/backendless.jar is excluded but
            // /lib/my-backendless.jar is kept. The three named jars are left out so that
            // weborb.jar stays out for types other than SERVICE_PARSER and the other two are not
            // listed twice.
            return Files.isRegularFile(entry) &&
                   entry.getFileName().toString().endsWith(".jar") &&
                   !entry.endsWith("backendless.jar") &&
                   !entry.endsWith("servlet-api-2.5.jar") &&
                   !entry.endsWith("weborb.jar");
        }
    };

    static URLClassLoader createClassLoader(String appId, CodeExecutor.Type type, String relativePath) throws IOException,
            NoSuchMethodException, ClassNotFoundException, InvocationTargetException, IllegalAccessException {
        List<URL> urls = new ArrayList<>();
        try {
            addBaseJarsLocation(type, urls);
            addEventHandlersClasses(appId, urls, relativePath);
            // URLs are searched in list order after the parent, so a class in a shared jar takes
            // precedence over one with the same name in the app's libs or classes.
            URLClassLoader urlClassLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), ClassLoader.getSystemClassLoader().getParent());

            //register urlClassLoader as weborb's manual class loader
            Class<?> webOrbClassLoaderBootstrap = urlClassLoader.loadClass("weborb.util.ClassLoaders");
            webOrbClassLoaderBootstrap.getMethod("setManualClassLoader", ClassLoader.class).invoke(null, urlClassLoader);
            return urlClassLoader;
        }
        catch (IOException e) {
            Logger.error("Can not load jar/classes files for appId:" + appId + ", relative path:" + relativePath, e);
            // Rethrown after logging so the caller still sees the failure; the other checked
            // exceptions pass through without being logged here.
            throw e;
        }
    }

    private static void addBaseJarsLocation(CodeExecutor.Type type, List<URL> urls) throws IOException {
        if (type == CodeExecutor.Type.SERVICE_PARSER && Files.exists(weborbJar)) {
            urls.add(weborbJar.toUri().toURL());
        }
        urls.add(backendlessJar.toUri().toURL());
        urls.add(servletApiJar.toUri().toURL());

        Path libsDir = Paths.get(Config.getJarLocation());

        try (DirectoryStream<Path> paths = Files.newDirectoryStream(libsDir, filter)) {
            for (Path p : paths) {
                urls.add(p.toAbsolutePath().normalize().toUri().toURL());
            }
        }
    }

    private static void addEventHandlersClasses(String appId, List<URL> urls, String relativePath) throws IOException {
        Path eventHandlersDir = CodeManagement.getPathFromRelative(appId, relativePath);

        Path libsDir = eventHandlersDir.resolve("libs");

        // The libs and classes directories are both optional; a missing one is simply skipped.
        if (Files.exists(libsDir)) {
            try (DirectoryStream<Path> libsPaths = Files.newDirectoryStream(libsDir, filter)) {
                for (Path p : libsPaths) {
                    urls.add(p.toAbsolutePath().normalize().toUri().toURL());
                }
            }
        }

        Path classPath = eventHandlersDir.resolve("classes");

        if (Files.exists(classPath)) {
            // A URL ending in '/' is treated by URLClassLoader as a directory of class files
            // rather than as a jar.
            String classesDir = classPath.toAbsolutePath().normalize().toUri().toString() + '/';
            urls.add(new URL(classesDir));
        }
    }
}
