/* Stand-in for weborb, which no package registry serves: only the members the code runner calls. */
package weborb.reader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.IntNode;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import weborb.exceptions.AdaptingException;
import weborb.util.ClassLoaders;
import weborb.util.ObjectInspector;
import weborb.util.io.Serializer;

/**
 * An object read from the data, kept as read until adapt turns it into the type a caller asks for.
 */
public class CacheableAdaptingTypeWrapper {
  private final JsonNode node;

  public CacheableAdaptingTypeWrapper(JsonNode node) {
    this.node = node;
  }

  public JsonNode getNode() {
    return node;
  }

  public Object adapt(Type type) throws AdaptingException {
    try {
      return adapt(node, type);
    } catch (RuntimeException e) {
      throw new AdaptingException("Cannot adapt " + node + " to " + type, e);
    }
  }

  /**
   * Builds a value of the given type from a node. An object that names its class becomes that
   * class when the type allows it; Object asks for the natural form (maps, Object[], numbers).
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Object adapt(JsonNode node, Type type) {
    Class<?> raw = rawClass(type);
    if (node == null || node.isNull())
      return raw.isPrimitive() ? adapt(IntNode.valueOf(0), type) : null;
    if (node.isArray()) {
      if (raw.isArray() || raw == Object.class) {
        Type component = raw.isArray() ? componentType(type) : Object.class;
        Object array = Array.newInstance(rawClass(component), node.size());
        for (int i = 0; i < node.size(); i++)
          Array.set(array, i, adapt(node.get(i), component));
        return array;
      }
      Collection collection = Set.class.isAssignableFrom(raw) ? new HashSet() : new ArrayList();
      for (JsonNode item : node)
        collection.add(adapt(item, typeArgument(type, 0)));
      return collection;
    }
    if (node.isObject()) {
      JsonNode className = node.get(Serializer.CLASS_KEY);
      if (className != null && !Map.class.isAssignableFrom(raw)) {
        try {
          Class<?> named = ClassLoaders.loadClass(className.asText());
          return toBean(node, raw.isAssignableFrom(named) ? named : raw);
        } catch (ClassNotFoundException e) {
          if (raw == Object.class)
            throw new IllegalArgumentException(e);
        }
      }
      if (raw == Object.class || Map.class.isAssignableFrom(raw)) {
        Map map = raw == HashMap.class ? new HashMap() : new LinkedHashMap();
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
          Map.Entry<String, JsonNode> field = fields.next();
          if (!field.getKey().equals(Serializer.CLASS_KEY))
            map.put(field.getKey(), adapt(field.getValue(), typeArgument(type, 1)));
        }
        return map;
      }
      return toBean(node, raw);
    }
    if (raw == byte[].class)
      return Base64.getDecoder().decode(node.asText());
    if (raw == String.class || raw == Object.class && node.isTextual())
      return node.asText();
    if (raw.isEnum())
      return Enum.valueOf((Class<Enum>) raw, node.asText());
    if (raw == char.class || raw == Character.class)
      return node.asText().charAt(0);
    if (raw == boolean.class || raw == Boolean.class || raw == Object.class && node.isBoolean())
      return node.asBoolean();
    if (raw == int.class || raw == Integer.class)
      return node.asInt();
    if (raw == long.class || raw == Long.class)
      return node.asLong();
    if (raw == double.class || raw == Double.class)
      return node.asDouble();
    if (raw == float.class || raw == Float.class)
      return (float) node.asDouble();
    if (raw == short.class || raw == Short.class)
      return (short) node.asInt();
    if (raw == byte.class || raw == Byte.class)
      return (byte) node.asInt();
    if (Date.class.isAssignableFrom(raw))
      return new Date(node.asLong());
    if (node.isIntegralNumber())
      return node.canConvertToInt() ? (Object) node.asInt() : (Object) node.asLong();
    if (node.isNumber())
      return node.asDouble();
    return node.asText();
  }

  private static Object toBean(JsonNode node, Class<?> clazz) {
    try {
      Constructor<?> constructor = clazz.getDeclaredConstructor();
      constructor.setAccessible(true);
      Object bean = constructor.newInstance();
      for (Field field : ObjectInspector.getFields(clazz))
        if (node.has(field.getName()))
          field.set(bean, adapt(node.get(field.getName()), field.getGenericType()));
      return bean;
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
    }
  }

  private static Class<?> rawClass(Type type) {
    if (type instanceof Class)
      return (Class<?>) type;
    if (type instanceof ParameterizedType)
      return rawClass(((ParameterizedType) type).getRawType());
    if (type instanceof GenericArrayType)
      return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
    return Object.class;
  }

  private static Type componentType(Type type) {
    return type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType() : ((Class<?>) type).getComponentType();
  }

  private static Type typeArgument(Type type, int index) {
    if (type instanceof ParameterizedType) {
      Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
      return arguments.length > index ? arguments[index] : arguments[arguments.length - 1];
    }
    return Object.class;
  }
}
