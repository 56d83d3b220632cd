/*
 * Turns a failure from running user code into an ExceptionWrapper for the server response. It
 * first unwraps reflection and security wrappers down to the relevant cause and records that class
 * name. It then fills message and code either from a BackendlessException, read reflectively
 * through the user's loader, or from the task description plus the full stack trace. Finally it
 * escapes line breaks and tabs.
 */
package com.backendless.coderunner.runtime.task;

import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.runtime.executor.ExtendedRunnable;
import com.backendless.commons.exception.BackendlessServerException;
import com.backendless.commons.exception.ExceptionWrapper;
import com.backendless.exceptions.BackendlessException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessControlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionHelper {
  private static final Logger log = LoggerFactory.getLogger(ExceptionHelper.class);

  public static ExceptionWrapper wrapException(Throwable t, ClassLoader classLoader, ExtendedRunnable extendedRunnable) {
    log.trace("Wrapping exception for classloader {}", classLoader, t);
    ExceptionWrapper wrapper = new ExceptionWrapper();

    // An AccessControlException is replaced by its cause, if any; an InvocationTargetException by
    // its target, and when that target was caused by an AccessControlException, by that
    // exception's own cause if present. Server and runner exceptions are kept with their codes
    // copied; anything else is replaced by its direct cause. Example: target RuntimeException
    // caused by AccessControlException caused by IOException ends at the IOException.
    if (t instanceof AccessControlException)
      t = t.getCause() == null ? t : t.getCause();
    else if (t instanceof InvocationTargetException) {
      t = ((InvocationTargetException) t).getTargetException();

      if (t.getCause() != null && t.getCause() instanceof AccessControlException)
        t = t.getCause().getCause() == null ? t : t.getCause().getCause();
    } else if(t instanceof BackendlessServerException) {
      wrapper.setCode(((BackendlessServerException)t).getCode());
    } else if(t instanceof CodeRunnerException) {
      wrapper.setCode(((CodeRunnerException)t).getCode());
    } else {
      t = t.getCause() == null ? t : t.getCause();
    }

    wrapper.setExceptionClass(t.getClass().getName());

    // Compared by name rather than with instanceof, because an exception thrown from the user's
    // loader is a different Class from the runner's BackendlessException.
    if (t.getClass().getName().equals(BackendlessException.class.getName())) {

      String msg = "";
      int code = 0;
      int httpStatusCode = 0;
      try {
        Class exceptionClass = classLoader.loadClass(BackendlessException.class.getName());
        msg = (String) exceptionClass.getMethod("getMessage").invoke(t);
        String faultCode = (String) exceptionClass.getMethod("getCode").invoke(t);
        try {
          // A non-numeric fault code such as "abc" becomes 0, while "1000" becomes 1000; if any
          // reflective read fails, the defaults remain: empty message, code 0 and no HTTP status.
          code = Integer.parseInt(faultCode);
        } catch (NumberFormatException e) {
          code = 0;
        }
        httpStatusCode = (Integer) exceptionClass.getMethod("getHttpStatusCode").invoke(t);

      } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
        log.error("Error when wrap user exception. " + e.getMessage(), e);
      }

      if (httpStatusCode > 0) {
        wrapper.setHttpStatusCode(httpStatusCode);
      }

      // A user exception without a message is sent with an empty one.
      wrapper.setExceptionMessage(msg == null ? "" : msg);
      wrapper.setCode(code);
    } else {
      wrapper.setExceptionMessage(extendedRunnable.toString() + "\n Exception: " + getStackTrace(t));
    }

    // Each newline, carriage return and tab becomes a backslash followed by a letter, so a
    // multi-line stack trace travels as one line of text.
    wrapper.setExceptionMessage(wrapper.getExceptionMessage().replace("\n", "\\n"));
    wrapper.setExceptionMessage(wrapper.getExceptionMessage().replace("\r", "\\r"));
    wrapper.setExceptionMessage(wrapper.getExceptionMessage().replace("\t", "\\t"));

    return wrapper;
  }

  /**
   * Returns the full printed trace, including any "Caused by" sections, as one string.
   */
  private static String getStackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);

    t.printStackTrace(pw);

    return sw.toString();
  }
}
