/*
 * Finds concrete implementations of a type by listing every .class file under the class loader's
 * URLs and loading each one without running its static initializers. It also looks up public
 * methods by name. classNames turns directory trees and jar entries into binary class names
 * through toClassName, and getSubTypesOf filters those names. initBackendlessMapping points the
 * serializer loaded by the user's loader at that same loader.
 */
package com.backendless.coderunner.util;

import com.backendless.coderunner.commons.protocol.AbstractRequest;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ReflectionUtil {

  private ReflectionUtil() {
  }

  /**
   * The concrete classes under the loader's own folders and jars that extend or implement the type.
   * Classes that cannot be loaded are skipped.
   */
  @SuppressWarnings("rawtypes")
  public static Collection<Class> getSubTypesOf(Class type, URLClassLoader classLoader) {
    List<Class> subTypes = new ArrayList<>();
    for (String className : classNames(classLoader)) {
      try {
        // With initialize set to false, static initializers of the scanned classes do not run. A
        // class that fails to load or link, such as one whose dependency is missing, is dropped by
        // the catch below.
        Class<?> clazz = Class.forName(className, false, classLoader);
        // The type itself and abstract classes are left out; Modifier.isAbstract is already true
        // for interfaces.
        if (clazz != type && type.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers()) && !clazz.isInterface()) {
          subTypes.add(clazz);
        }
      } catch (ClassNotFoundException | LinkageError ignored) {
      }
    }
    return subTypes;
  }

  private static List<String> classNames(URLClassLoader classLoader) {
    List<String> names = new ArrayList<>();
    for (URL url : classLoader.getURLs()) {
      try {
        // Paths.get needs a file: URL. A URL that is neither a directory nor a regular .jar file
        // is passed over.
        Path path = Paths.get(url.toURI());
        if (Files.isDirectory(path)) {
          try (Stream<Path> files = Files.walk(path)) {
            // Names are taken relative to the URL's root and separators become '/'. So
            // root/com/x/A.class gives com/x/A.class and then com.x.A on any platform.
            names.addAll(files.filter(file -> file.toString().endsWith(".class"))
                    .map(file -> toClassName(path.relativize(file).toString().replace(File.separatorChar, '/')))
                    .collect(Collectors.toList()));
          }
        } else if (path.toString().endsWith(".jar") && Files.isRegularFile(path)) {
          // Jar entry names already use '/', so they go straight to toClassName.
          // try-with-resources closes the jar once it has been listed.
          try (JarFile jar = new JarFile(path.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
              String name = entries.nextElement().getName();
              if (name.endsWith(".class")) {
                names.add(toClassName(name));
              }
            }
          }
        }
      } catch (URISyntaxException e) {
        // Both checked exceptions are rethrown unchecked, so one bad URL ends the whole scan
        // instead of being skipped.
        throw new IllegalArgumentException(e);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return names;
  }

  private static String toClassName(String path) {
    // Drops the six characters of .class and turns '/' into '.'. For example,
    // com/x/Outer$Inner.class gives com.x.Outer$Inner, the binary name Class.forName expects.
    return path.substring(0, path.length() - ".class".length()).replace('/', '.');
  }

  public static Method findPublicMethodByName(Class<?> clazz, String name) throws NoSuchMethodException {
    // getMethods includes inherited public methods and returns them in no fixed order. Parameter
    // types are ignored, so with overloads any one of them may come back.
    for (Method method : clazz.getMethods()) {
      if (method.getName().equals(name)) {
        return method;
      }
    }
    throw new NoSuchMethodException(clazz.getName() + "." + name);
  }

  /**
   * Lets the serializer of the user's code find the user's classes when it builds arguments.
   */
  public static void initBackendlessMapping(URLClassLoader classLoader, AbstractRequest request) throws ClassNotFoundException,
          NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    // The class is loaded through the given loader, so the copy on the user code's class path is
    // the one configured. The invoke target is null because the method is static.
    classLoader.loadClass("weborb.util.ClassLoaders").getMethod("setManualClassLoader", ClassLoader.class).invoke(null, classLoader);
  }
}
