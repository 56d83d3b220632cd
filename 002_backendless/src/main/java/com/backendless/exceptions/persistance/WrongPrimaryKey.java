/*
 * Exception for primary key problems in a table schema, with two fixed messages: code 1139 when
 * more than one key exists and code 1141 when none does. The private constructor means no other
 * messages can be created.
 */
package com.backendless.exceptions.persistance;

import com.backendless.commons.exception.BackendlessExceptionMessage;
import com.backendless.commons.exception.BackendlessServerException;

public class WrongPrimaryKey extends BackendlessServerException
{

  public WrongPrimaryKey( Messages message )
  {
    super( message );
  }

  public static class Messages extends BackendlessExceptionMessage
  {
    public static final Messages THERE_ARE_MORE_THEN_ONE_PK = new Messages( 1139, "There is more then one primary key in the schema, use findById with object argument" );
    public static final Messages NO_PRIMARY_KEY = new Messages( 1141, "The table has no primary key" );

    private Messages( int code, String message )
    {
      super( code, message );
    }
  }
}
