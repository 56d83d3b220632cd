/*
 * Holds a read-only flag and a shard name for database access, and offers a factory that copies an
 * existing instance.
 */
package com.backendless.context;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@FieldDefaults(level = PRIVATE)
public class DbContext {

  boolean dbReadonly;
  String shardName;

  /**
   * Builds a new instance from the given one's two values. A null argument throws
   * NullPointerException.
   */
  public static DbContext of(DbContext dbContext) {
    return new DbContext(dbContext.isDbReadonly(), dbContext.getShardName());
  }

  public DbContext(boolean dbReadonly, String shardName) {
    this.dbReadonly = dbReadonly;
    this.shardName = shardName;
  }

}
