/* Stand-in for weborb, which no package registry serves: only the members the code runner calls. */
package weborb.exceptions;

public class AdaptingException extends Exception {
  public AdaptingException(String message, Throwable cause) {
    super(message, cause);
  }
}
