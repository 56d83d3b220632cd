/* Stand-in for the customers' SDK, which no package registry serves: only the members the code runner calls. */
package com.backendless;

import java.util.HashMap;
import java.util.Map;

public class BackendlessUser {
  private Map<String, Object> properties = new HashMap<>();

  public Map<String, Object> getProperties() {
    return properties;
  }

  public void setProperties(Map<String, Object> properties) {
    this.properties = properties;
  }

  public Object getProperty(String key) {
    return properties.get(key);
  }

  public void setProperty(String key, Object value) {
    properties.put(key, value);
  }
}
