/* Stand-in for weborb, which no package registry serves: only the members the code runner calls. */
package weborb.exceptions;

/**
 * A failed service call; when the service itself threw, its exception and class name.
 */
public class ServiceException extends Exception {
  public String type;
  public String description;
  public Throwable clientSideExceptionCause;

  public ServiceException(String message, Throwable cause) {
    super(message, cause);
    this.description = message;
    this.type = cause == null ? null : cause.getClass().getName();
    this.clientSideExceptionCause = cause;
  }
}
