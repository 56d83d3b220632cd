/*
 * Gives each application id one semaphore, with its permits set from the configured maximum-active
 * count on first use, and wraps it in a fresh ApplicationConnection on every get, so all
 * connections for one id share the same permits.
 */
package com.backendless.db.connection.pool;

import com.backendless.config.DbConfig;
import com.backendless.db.connection.ApplicationConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class ApplicationPool {

  private final Map<String, Semaphore> pools = new ConcurrentHashMap<>();

  private final Object lock = new Object();

  ApplicationConnection get(String applicationId) {
    return ApplicationConnection.create(getPool(applicationId));
  }

  private Semaphore getPool(String applicationId) {
    Semaphore pool = this.pools.get(applicationId);
    if (pool == null) {
      synchronized (this.lock) {
        // Checked again under the lock so two racing first calls for one id end up with a single
        // semaphore.
        pool = this.pools.get(applicationId);
        if (pool == null) {
          DbConfig.ApplicationPoolSetting applicationPoolSetting = DbConfig.getInstance().getApplicationPoolSettings();
          pool = new Semaphore(applicationPoolSetting.getMaxActive());
          this.pools.put(applicationId, pool);
        }
      }
    }

    return pool;
  }

}
