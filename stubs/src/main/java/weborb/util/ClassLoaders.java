/* Stand-in for weborb, which no package registry serves: only the members the code runner calls. */
package weborb.util;

/**
 * Where the serializer looks up the classes named in the data.
 */
public final class ClassLoaders {
  private static volatile ClassLoader manualClassLoader;

  private ClassLoaders() {
  }

  public static void setManualClassLoader(ClassLoader classLoader) {
    manualClassLoader = classLoader;
  }

  public static Class<?> loadClass(String name) throws ClassNotFoundException {
    ClassLoader loader = ThreadContext.getClassLoader();
    if (loader == null)
      loader = Thread.currentThread().getContextClassLoader();
    if (loader == null)
      loader = manualClassLoader;
    if (loader == null)
      loader = ClassLoaders.class.getClassLoader();
    try {
      return Class.forName(name, false, loader);
    } catch (ClassNotFoundException e) {
      return Class.forName(name, false, ClassLoaders.class.getClassLoader());
    }
  }
}
