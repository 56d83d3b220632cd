package com.backendless.commons;

import java.util.List;

/**
 * One page of objects, and how many there are in all.
 */
public abstract class AbstractBackendlessCollection<T> {
  protected List<T> data;
  protected int totalObjects;

  public List<T> getData() {
    return data;
  }

  public int getTotalObjects() {
    return totalObjects;
  }
}
