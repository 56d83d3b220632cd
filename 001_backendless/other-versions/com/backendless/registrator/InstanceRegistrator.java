/*
 * Singleton front end that registers an instance type and counts registered instances by handing a
 * RegisterInstanceOperation or RetrieveOperation to the caller's manager. The manager is passed on
 * each call, so this object holds no connection state.
 */
package com.backendless.registrator;

import com.backendless.redis.IJedisManager;
import com.backendless.registrator.operation.RegisterInstanceOperation;
import com.backendless.registrator.operation.RetrieveOperation;

public class InstanceRegistrator {
   public static final int EXPIRATION_TIME = 25;
   public static final int MONITORING_PAUSE_TIME = 10000;

   /**
    * Created eagerly when the class loads, so getInstance needs no synchronization.
    */
   private static InstanceRegistrator ourInstance = new InstanceRegistrator();
   public static InstanceRegistrator getInstance() {
      return ourInstance;
   }

   private InstanceRegistrator() {
   }

   public void register(IJedisManager jm, InstanceType instanceType) {
      jm.execute(new RegisterInstanceOperation(jm, instanceType));
   }

   public Integer getNumberOfRegisteredInstancesByType(IJedisManager jm, InstanceType instanceType) {
      return jm.execute(new RetrieveOperation(instanceType));
   }
}
