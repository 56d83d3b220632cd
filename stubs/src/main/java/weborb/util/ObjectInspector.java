/* Stand-in for weborb, which no package registry serves: only the members the code runner calls. */
package weborb.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ObjectInspector {
  private ObjectInspector() {
  }

  /**
   * Puts the object's field values into props by field name, superclasses included.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void getObjectProperties(Class clazz, Object obj, Map props, List<Object> visited, boolean includeNulls, boolean includeStatics) {
    for (Field field : getFields(clazz)) {
      try {
        Object value = field.get(obj);
        if (value != null || includeNulls)
          props.put(field.getName(), value);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static List<Field> getFields(Class<?> clazz) {
    List<Field> fields = new ArrayList<>();
    for (Class<?> c = clazz; c != null && c != Object.class && c != Throwable.class; c = c.getSuperclass())
      for (Field field : c.getDeclaredFields()) {
        int modifiers = field.getModifiers();
        if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
          field.setAccessible(true);
          fields.add(field);
        }
      }
    return fields;
  }
}
