/* Stand-in for weborb, which no package registry serves: only the members the code runner calls. */
package weborb.management;

public class ManagementService {
  public static String weborbURL;
}
