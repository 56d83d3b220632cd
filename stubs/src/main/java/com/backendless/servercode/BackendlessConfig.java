/* Stand-in for the customers' SDK, which no package registry serves: only the members the code runner calls. */
package com.backendless.servercode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A service field whose value the application's configuration sets.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BackendlessConfig {
  String displayName() default "";

  boolean required() default false;

  String[] options() default {};

  String tooltip() default "";

  int order() default -1;
}
