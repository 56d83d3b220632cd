/* Stand-in for weborb, which no package registry serves: only the members the code runner calls. */
package weborb.management.servicebrowser;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of a service class: its public methods with their parameter and return types.
 */
public class Service {
  public String Name;
  public String FullName;
  public boolean IsError;
  public String ErrorText;
  public List<ServiceMethod> Methods = new ArrayList<>();

  public static class ServiceMethod {
    public String Name;
    public String ReturnType;
    public List<String[]> Arguments = new ArrayList<>();
  }
}
