package com.backendless.services.persistence.validator;

import java.math.BigDecimal;

/**
 * Whether a value fits the column of a type: BIGINT numbers, DOUBLE numbers, string ids of up to
 * 36 characters; other types have no limit here.
 */
public enum ColumnTypeSizeValidator
{
  NoValidator( null ),
  IntegerValidator( String.valueOf( Long.MAX_VALUE ) )
  {
    @Override
    public boolean isMaxSizeExceeded( Object value )
    {
      BigDecimal number = toNumber( value );
      return number != null && number.abs().compareTo( BigDecimal.valueOf( Long.MAX_VALUE ) ) > 0;
    }
  },
  DoubleValidator( String.valueOf( Double.MAX_VALUE ) )
  {
    @Override
    public boolean isMaxSizeExceeded( Object value )
    {
      BigDecimal number = toNumber( value );
      return number != null && number.abs().compareTo( BigDecimal.valueOf( Double.MAX_VALUE ) ) > 0;
    }
  },
  StringIdValidator( "36" )
  {
    @Override
    public boolean isMaxSizeExceeded( Object value )
    {
      return value != null && value.toString().length() > 36;
    }
  };

  private final String maxSize;

  ColumnTypeSizeValidator( String maxSize )
  {
    this.maxSize = maxSize;
  }

  public boolean isMaxSizeExceeded( Object value )
  {
    return false;
  }

  public String getMaxSize()
  {
    return maxSize;
  }

  /**
   * The value as a number, or null when it is none (then this check does not apply).
   */
  private static BigDecimal toNumber( Object value )
  {
    try
    {
      return value == null ? null : new BigDecimal( value.toString().trim() );
    }
    catch( NumberFormatException e )
    {
      return null;
    }
  }
}
