/*
 * A typed collection that adds put() to its parent, wrapping a raw field map as an
 * EntityDescription named after the collection's entity. Jackson leaves null properties out when
 * it serializes an instance.
 */
package com.backendless.services.persistence;

import com.backendless.services.persistence.common.EntityDescription;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collection;
import java.util.Map;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class BackendlessCollection<T> extends DefaultBackendlessCollection<T> {
  public BackendlessCollection() {
    super();
  }

  public BackendlessCollection(String entityName) {
    super(entityName);
  }

  public BackendlessCollection(String name, Collection<T> entities,
      int offset) {
    super(name, entities, offset);
  }

  public BackendlessCollection(String name, Collection<T> values, int offset,
      int totalObjects) {
    super(name, values, offset, totalObjects);
  }

  /**
   * The map is handed to EntityDescription without copying. The cast to T is unchecked and erased,
   * so T should be EntityDescription or a supertype for later reads of data to succeed.
   */
  public void put(Map<String, Object> entity) {
    EntityDescription entityDescription = new EntityDescription(getEntityName(), entity);
    data.add((T)entityDescription);
  }
}
