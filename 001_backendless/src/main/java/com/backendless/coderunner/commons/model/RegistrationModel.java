/*
 * Jackson-serialized model whose only property, lang, is always the constant JAVA.
 */
package com.backendless.coderunner.commons.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public final class RegistrationModel
{
  private final String lang = "JAVA";

  public String getLang()
  {
    return lang;
  }
}
