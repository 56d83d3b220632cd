package com.backendless.coderunner.runtime.validator;

import java.lang.annotation.Annotation;
import java.security.AccessControlException;
import java.util.Arrays;

/**
 * Checks that the caller of a custom event may run its handler: a handler whose class is annotated
 * with the SDK's RolesAllowed runs only for users with one of those roles.
 */
public final class AccessValidator {
  private static final String ROLES_ALLOWED = "com.backendless.servercode.annotation.RolesAllowed";

  private AccessValidator() {
  }

  public static void validateAccess(Class<?> clazz, String[] roles, String userId) throws Exception {
    for (Annotation annotation : clazz.getAnnotations()) {
      if (annotation.annotationType().getName().equals(ROLES_ALLOWED)) {
        String[] allowed = (String[]) annotation.annotationType().getMethod("value").invoke(annotation);
        if (roles == null || Arrays.stream(roles).noneMatch(Arrays.asList(allowed)::contains)) {
          throw new AccessControlException("User " + userId + " has no role allowed to run " + clazz.getName());
        }
      }
    }
  }
}
