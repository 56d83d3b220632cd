/*
 * Checks two guards in PathsHelper: which location strings count as carrying prohibited symbols,
 * and which paths count as protected service directories, where the boolean second argument can
 * change the answer for the same path.
 */
package com.backendless.services.file;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PathsHelperTest {

  @Test
  void locationsThatEscapeOrCarryQuotesAreProhibited() {
    // A null location is reported as prohibited, so it gives true rather than an exception.
    assertTrue(PathsHelper.isPathIncludingProhibitedSymbols(null));
    assertTrue(PathsHelper.isPathIncludingProhibitedSymbols("a/../b"));
    // The percent-encoded slash is caught while still encoded, so it does not need to be decoded
    // first.
    assertTrue(PathsHelper.isPathIncludingProhibitedSymbols("a%2Fb"));
    assertTrue(PathsHelper.isPathIncludingProhibitedSymbols("it's"));
    assertFalse(PathsHelper.isPathIncludingProhibitedSymbols("images/logo.png"));
  }

  @Test
  void serviceDirectoriesAreProtected() {
    assertTrue(PathsHelper.isProtectedServiceDirectory(".git", true));
    // The same .git name is not protected once the flag is false, so the flag alone decides this
    // case.
    assertFalse(PathsHelper.isProtectedServiceDirectory(".git", false));
    assertTrue(PathsHelper.isProtectedServiceDirectory("web", true));
    assertFalse(PathsHelper.isProtectedServiceDirectory("web/index.html", false));
    assertTrue(PathsHelper.isProtectedServiceDirectory("codegen/projecttemplates/android", true), "a template folder found in the repository");
    // Only the android template folder is protected; its ios sibling under the same parent is not.
    assertFalse(PathsHelper.isProtectedServiceDirectory("codegen/projecttemplates/ios", true));
    assertTrue(PathsHelper.isProtectedServiceDirectory("servercode", true));
  }
}
