/*
 * Holds one page of entities: an entity name, the item list, the offset where the page starts, a
 * next-page marker and a total count kept in the parent. The constructors that take a collection
 * and setData copy it into a new ArrayList. Later changes to the caller's collection therefore do
 * not reach this one.
 */
package com.backendless.services.persistence;

import com.backendless.commons.AbstractBackendlessCollection;

import java.util.ArrayList;
import java.util.Collection;

public class DefaultBackendlessCollection<T> extends AbstractBackendlessCollection<T> {

  private String name;
  private int offset;
  private String nextpage; 
  
  public DefaultBackendlessCollection() {
    super();
    this.data = new ArrayList<T>();
  }

  public DefaultBackendlessCollection(String entityName) {
    super();
    this.data = new ArrayList<T>();
    this.name = entityName;
  }

  public DefaultBackendlessCollection(String name, Collection<T> entities,
      int offset) {
    super();
    
    this.name = name;
    // A null collection makes the ArrayList constructor throw NullPointerException.
    this.data = new ArrayList<T>(entities);
    this.offset = offset;

    // The total defaults to the page size. The four-argument constructor then overrides it, for
    // example 10 items from a 250-object result.
    this.totalObjects = data.size();
  }

  public DefaultBackendlessCollection(String name, Collection<T> values,
      int offset, int totalObjects) {
    this(name, values, offset);
    this.totalObjects = totalObjects;
  }

  /**
   * Retrieves name of entity
   * 
   * @return name of entity
   */
  public String getEntityName() {
    return name;
  }

  /**
   * Sets name of entity
   * 
   * @param entityName
   *          name of entity
   */
  public void setEntityName(String entityName) {
    this.name = entityName;
  }

  /**
   * Retrieves offset
   * 
   * @return offset
   */
  public int getOffset() {
    return offset;
  }

  /**
   * Sets value of offset
   * 
   * @param offset
   *          value of offset
   */
  public void setOffset(int offset) {
    this.offset = offset;
  }

  /**
   * Throws IndexOutOfBoundsException for an index outside 0 to size-1.
   */
  public T getElementAt(int index) {
    return this.data.get(index);
  }
  
  public String getNextpage() {
    return nextpage;
  }
  
  public void setNextpage(String nextpage) {
    this.nextpage = nextpage;
  }

  public void setData(Collection<T> collection) {
    this.data = new ArrayList<T>(collection);
  }
  
}
