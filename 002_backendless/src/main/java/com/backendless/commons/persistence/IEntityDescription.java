package com.backendless.commons.persistence;

import java.util.Map;

/**
 * A table's name and its fields' descriptions.
 */
public interface IEntityDescription {
  String getName();

  Map<String, Object> getFields();
}
