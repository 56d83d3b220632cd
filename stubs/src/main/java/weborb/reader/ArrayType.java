/* Stand-in for weborb, which no package registry serves: only the members the code runner calls. */
package weborb.reader;

/**
 * An array read from the data whose element types are not decided yet.
 */
public class ArrayType {
  private final Object[] array;

  public ArrayType(Object[] array) {
    this.array = array;
  }

  public Object getArray() {
    return array;
  }
}
