/* Stand-in for the customers' SDK, which no package registry serves: only the members the code runner calls. */
package com.backendless.servercode.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BackendlessEvent {
  String value();
}
