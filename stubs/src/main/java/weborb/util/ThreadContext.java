/* Stand-in for weborb, which no package registry serves: only the members the code runner calls. */
package weborb.util;

/**
 * Per-thread state of a call; the stand-in keeps none beyond the class loader it was given.
 */
public final class ThreadContext {
  private static final ThreadLocal<ClassLoader> CLASS_LOADER = new ThreadLocal<>();

  private ThreadContext() {
  }

  public static void setClassLoader(ClassLoader classLoader) {
    CLASS_LOADER.set(classLoader);
  }

  public static ClassLoader getClassLoader() {
    return CLASS_LOADER.get();
  }

  public static void cleanup() {
    CLASS_LOADER.remove();
  }
}
