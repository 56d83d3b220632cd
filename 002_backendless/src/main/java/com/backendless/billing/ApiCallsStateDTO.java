/*
 * Holds whether API calls are blocked and why, with Lombok generating accessors and Jackson
 * leaving null fields out of JSON. toMap and fromMap convert to and from string-keyed maps.
 */
package com.backendless.billing;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class ApiCallsStateDTO implements Serializable
{
  public static final String TRIAL_ENDED_REASON_MESSAGE = "Trial Period Ended";
  public static final String SUBSCRIPTION_CANCELED_REASON_MESSAGE = "Subscription Canceled";

  private boolean blocked;
  private String reason;
  private APIBlockingReasonType blockingReasonType;
  private String blockedUntilStr;

  public Map<String, String> toMap()
  {
    // Map.of rejects null values, so a null reason throws NullPointerException, and so does a null
    // blockingReasonType; blockedUntilStr is not included.
    return Map.of( "blocked", Boolean.toString( blocked ),
                   "blockingReason", reason,
                   "blockingReasonType", blockingReasonType.toString()
                 );
  }

  public static ApiCallsStateDTO fromMap( Map<String, Object> data )
  {
    ApiCallsStateDTO stateDTO = new ApiCallsStateDTO();

    Object blocked = data.get( "blocked" );
    // The flag may arrive as a Boolean or as text; a missing value parses as false.
    stateDTO.setBlocked( blocked instanceof Boolean ? (boolean) blocked : Boolean.parseBoolean( (String) blocked ) );
    stateDTO.setReason( (String) data.get( "blockingReason" ) );

    String blockingReasonTypeStr = (String) data.get( "blockingReasonType" );

    if( blockingReasonTypeStr == null )
    {
      // Maps without a type are classified by reason: "Trial Period Ended" gives TRIAL_ENDED and
      // anything else gives COMPONENT_LIMIT_REACHED.
      stateDTO.setBlockingReasonType( TRIAL_ENDED_REASON_MESSAGE.equals( stateDTO.getReason() ) ? APIBlockingReasonType.TRIAL_ENDED : APIBlockingReasonType.COMPONENT_LIMIT_REACHED );
    }
    else
    {
      // valueOf throws IllegalArgumentException for a name that matches no constant.
      stateDTO.setBlockingReasonType( APIBlockingReasonType.valueOf( blockingReasonTypeStr ) );
    }

    return stateDTO;
  }

}
