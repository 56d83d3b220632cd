package com.backendless.util;

import java.util.Collection;
import java.util.Map;

public final class RequestParamsUtil
{
  private RequestParamsUtil()
  {
  }

  /**
   * True when any parameter is null, an empty or blank string, or an empty collection or map.
   */
  public static boolean isAnyParamNullOrEmpty( Object... params )
  {
    for( Object param : params )
    {
      if( param == null
          || param instanceof String && ( (String) param ).trim().isEmpty()
          || param instanceof Collection && ( (Collection<?>) param ).isEmpty()
          || param instanceof Map && ( (Map<?, ?>) param ).isEmpty() )
        return true;
    }
    return false;
  }
}
