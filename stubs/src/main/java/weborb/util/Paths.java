/* Stand-in for weborb, which no package registry serves: only the members the code runner calls. */
package weborb.util;

public final class Paths {
  private static String webOrbPath;

  private Paths() {
  }

  public static void setWebORBPath(String path) {
    webOrbPath = path;
  }

  public static String getWebORBPath() {
    return webOrbPath;
  }
}
