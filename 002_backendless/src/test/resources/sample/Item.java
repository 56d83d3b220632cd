/*
 * A sample data class whose only state is a public name field.
 */
package sample;

public class Item {
  public String name;
}
