/*
 * Server exception for billing failures, with messages carrying codes in the 11000 range. The
 * protected constructor accepts any BackendlessExceptionMessage, so subclasses can supply their
 * own messages. The public constructors take only BillingException.Messages, one of them with a
 * cause. Messages is also open to subclasses through its protected constructor.
 */
package com.backendless.exceptions.billing;

import com.backendless.commons.exception.BackendlessExceptionMessage;
import com.backendless.commons.exception.BackendlessServerException;

public class BillingException extends BackendlessServerException
{
  /**
   * Unlike the public constructors, this accepts any message type; only subclasses and classes in
   * this package can call it.
   */
  protected BillingException( BackendlessExceptionMessage message )
  {
    super( message );
  }

  public BillingException( BillingException.Messages message )
  {
    super( message );
  }

  /**
   * Keeps the underlying throwable as the cause alongside the billing message.
   */
  public BillingException( BillingException.Messages message, Throwable t )
  {
    super( message, t );
  }

  public static class Messages extends BackendlessExceptionMessage
  {
    public static final BillingException.Messages CANNOT_DELETE_APPLICATION = new BillingException.Messages(11011, "Cannot delete the application. Payment is required");
    public static final BillingException.Messages CANNOT_UNINSTALL_FUNCTION_PACK = new BillingException.Messages(11012, "Cannot uninstall the function pack. Payment is required");
    public static final BillingException.Messages CANNOT_MODIFY_FUNCTION_PACK = new BillingException.Messages(11013, "Cannot modify the function pack. Payment is required");
    public static final BillingException.Messages PAYMENT_FAIL = new BillingException.Messages(11006, "The transaction cannot be executed. Check your credit card balance");
    public static final BillingException.Messages CREDIT_CARD_EXPIRED = new BillingException.Messages(11014, "Credit card cannot be expired");
    public static final BillingException.Messages SUBSCRIPTION_LIMIT_EXCEEDED = new BillingException.Messages(11015, "Subscription limit exceeded");
    /**
     * Protected rather than private, so subclasses can define further billing messages with their
     * own codes.
     */
    protected Messages( int code, String message )
    {
      super(code, message);
    }

    /**
     * Returns a new instance with code 11007 and fixed text on every call.
     */
    public static BillingException.Messages CODE_SIZE_RESTRICTION( long codeSizeInBytes )
    {
      return new BillingException.Messages(11007, "Custom business logic execution has been terminated because the size of code is bigger than allowed in the current payment tier");
    }
  }
}
