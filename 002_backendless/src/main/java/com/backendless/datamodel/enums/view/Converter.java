/*
 * Looks up an enum constant by display name or by id, scanning the array from values() in order
 * and returning the first match.
 */
package com.backendless.datamodel.enums.view;

class Converter {

  public static <T extends FunctionAndOperatorRepresentationDescriptor> T fromDisplayName(final T[] enumElements,
                                                                                          final String displayName) {
    // A null name yields null instead of an exception; any other name with no match throws.
    if (displayName == null) {
      return null;
    }

    for (T enumElem : enumElements) {
      if (enumElem.getDisplayName().equals(displayName)) {
        return enumElem;
      }
    }

    throw new IllegalArgumentException("Can't convert display name '" + displayName + "' to enum element");
  }

  /**
   * Ids are primitive, so there is no null case here; an unknown id throws
   * IllegalArgumentException.
   */
  public static <T extends FunctionAndOperatorRepresentationDescriptor> T fromId(final T[] enumElements, final int id) {
    for (T enumElem : enumElements) {
      if (enumElem.getId() == id) {
        return enumElem;
      }
    }

    throw new IllegalArgumentException("Can't convert id '" + id + "' to enum element");
  }
}
