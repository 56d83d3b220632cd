/* Stand-in for weborb, which no package registry serves: only the members the code runner calls. */
package weborb.util.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import weborb.reader.ArrayType;
import weborb.reader.CacheableAdaptingTypeWrapper;
import weborb.util.ObjectInspector;

/**
 * Objects to bytes and back, as JSON. An object other than a map carries its class name under
 * CLASS_KEY, so that the reader can build the same class again. The type argument is the format
 * code of the callers and is not used: there is only this one format.
 */
public final class Serializer {
  public static final String CLASS_KEY = "___class";
  static final ObjectMapper MAPPER = new ObjectMapper();

  private Serializer() {
  }

  public static byte[] toBytes(Object obj, int type) throws IOException {
    return MAPPER.writeValueAsBytes(toTree(obj));
  }

  /**
   * With raw set, objects and arrays stay undecided (CacheableAdaptingTypeWrapper, ArrayType)
   * until adapted to the type that a method expects.
   */
  public static Object fromBytes(byte[] data, int type, boolean raw) throws IOException {
    JsonNode tree = MAPPER.readTree(data);
    return raw ? toRaw(tree) : CacheableAdaptingTypeWrapper.adapt(tree, Object.class);
  }

  static Object toRaw(JsonNode node) {
    if (node.isArray()) {
      Object[] items = new Object[node.size()];
      for (int i = 0; i < items.length; i++)
        items[i] = toRaw(node.get(i));
      return new ArrayType(items);
    }
    if (node.isObject())
      return new CacheableAdaptingTypeWrapper(node);
    return CacheableAdaptingTypeWrapper.adapt(node, Object.class);
  }

  @SuppressWarnings("unchecked")
  public static JsonNode toTree(Object obj) {
    JsonNodeFactory nodes = JsonNodeFactory.instance;
    if (obj == null)
      return nodes.nullNode();
    if (obj instanceof CacheableAdaptingTypeWrapper)
      return ((CacheableAdaptingTypeWrapper) obj).getNode();
    if (obj instanceof ArrayType)
      return toTree(((ArrayType) obj).getArray());
    if (obj instanceof String || obj instanceof Character || obj instanceof Enum)
      return nodes.textNode(obj instanceof Enum ? ((Enum<?>) obj).name() : obj.toString());
    if (obj instanceof Boolean)
      return nodes.booleanNode((Boolean) obj);
    if (obj instanceof Number)
      return MAPPER.valueToTree(obj);
    if (obj instanceof Date)
      return nodes.numberNode(((Date) obj).getTime());
    if (obj instanceof byte[])
      return nodes.binaryNode((byte[]) obj);
    if (obj.getClass().isArray() || obj instanceof Collection) {
      ArrayNode array = nodes.arrayNode();
      if (obj instanceof Collection)
        ((Collection<Object>) obj).forEach(item -> array.add(toTree(item)));
      else
        for (int i = 0; i < Array.getLength(obj); i++)
          array.add(toTree(Array.get(obj, i)));
      return array;
    }
    ObjectNode object = nodes.objectNode();
    if (obj instanceof Map) {
      ((Map<Object, Object>) obj).forEach((key, value) -> object.set(String.valueOf(key), toTree(value)));
      return object;
    }
    object.put(CLASS_KEY, obj.getClass().getName());
    for (Field field : ObjectInspector.getFields(obj.getClass())) {
      try {
        object.set(field.getName(), toTree(field.get(obj)));
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    return object;
  }
}
