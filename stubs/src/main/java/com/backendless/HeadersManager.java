/* Stand-in for the customers' SDK, which no package registry serves: only the members the code runner calls. */
package com.backendless;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers that the SDK adds to its calls from the current thread.
 */
public final class HeadersManager {
  private static final HeadersManager instance = new HeadersManager();
  private static final ThreadLocal<Map<String, String>> headers = ThreadLocal.withInitial(HashMap::new);

  public enum HeadersEnum {
    USER_TOKEN_KEY("user-token");

    private final String header;

    HeadersEnum(String header) {
      this.header = header;
    }

    public String getHeader() {
      return header;
    }
  }

  public static HeadersManager getInstance() {
    return instance;
  }

  public void addHeader(HeadersEnum key, String value) {
    headers.get().put(key.getHeader(), value);
  }

  public Map<String, String> getHeaders() {
    return headers.get();
  }

  static void cleanHeaders() {
    headers.get().clear();
  }
}
