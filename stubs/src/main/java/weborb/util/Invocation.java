/* Stand-in for weborb, which no package registry serves: only the members the code runner calls. */
package weborb.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import weborb.exceptions.ServiceException;
import weborb.reader.CacheableAdaptingTypeWrapper;
import weborb.util.io.Serializer;

public final class Invocation {
  private Invocation() {
  }

  /**
   * Adapts each raw argument to the method's parameter type and calls the method. An exception
   * that the method throws is handed back as the result, wrapped in a ServiceException.
   */
  public static Object invoke(Object instance, Method method, Object[] rawArgs) throws ServiceException {
    Type[] types = method.getGenericParameterTypes();
    Object[] args = new Object[rawArgs.length];
    for (int i = 0; i < rawArgs.length; i++)
      args[i] = CacheableAdaptingTypeWrapper.adapt(Serializer.toTree(rawArgs[i]), types[i]);
    try {
      return method.invoke(instance, args);
    } catch (InvocationTargetException e) {
      return new ServiceException(e.getCause().getMessage(), e.getCause());
    } catch (IllegalAccessException | IllegalArgumentException e) {
      throw new ServiceException(e.getMessage(), e);
    }
  }
}
