/* Stand-in for the customers' SDK, which no package registry serves: only the members the code runner calls. */
package com.backendless.messaging;

import java.util.Map;

public class Message {
  private String messageId;
  private Object data;
  private Map<String, String> headers;

  public String getMessageId() {
    return messageId;
  }

  public Object getData() {
    return data;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }
}
