/* Stand-in for weborb, which no package registry serves: only the members the code runner calls. */
package weborb.management.servicebrowser;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Reads a class's public instance methods, its own and inherited ones other than Object's.
 */
public class ServiceScanner {
  public Service loadService(Class<?> clazz) {
    Service service = new Service();
    service.Name = clazz.getSimpleName();
    service.FullName = clazz.getName();
    try {
      Method[] methods = clazz.getMethods();
      Arrays.sort(methods, Comparator.comparing(Method::getName));
      for (Method method : methods) {
        if (method.getDeclaringClass() == Object.class || Modifier.isStatic(method.getModifiers()))
          continue;
        Service.ServiceMethod serviceMethod = new Service.ServiceMethod();
        serviceMethod.Name = method.getName();
        serviceMethod.ReturnType = method.getGenericReturnType().getTypeName();
        for (Parameter parameter : method.getParameters())
          serviceMethod.Arguments.add(new String[] {parameter.getName(), parameter.getParameterizedType().getTypeName()});
        service.Methods.add(serviceMethod);
      }
    } catch (LinkageError e) {
      service.IsError = true;
      service.ErrorText = "Cannot read service " + clazz.getName() + ": " + e;
    }
    return service;
  }
}
