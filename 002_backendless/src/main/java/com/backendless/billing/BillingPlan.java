/*
 * Lists the billing plans, each with a display name, the set of billing components whose usage may
 * be metered, and flags marking it internal or deprecated.
 */
package com.backendless.billing;

import static com.backendless.billing.BillingComponent.API_CALL;
import static com.backendless.billing.BillingComponent.PUBSUB_MESSAGES;
import static com.backendless.billing.BillingComponent.PUSH_MESSAGES;

import java.util.Set;

public enum BillingPlan
{
  /**
   * For example, DEVELOPER meters only PUBSUB_MESSAGES and PUSH_MESSAGES, while TRIAL_ENDED, FREE
   * and SPRINGBOARD meter nothing; only TRIAL_ENDED is internal.
   */
  TRIAL_ENDED( "Trial Ended (Internal)", Set.of(), true, false ),
  FREE( "Free", Set.of(), false, true ),
  SPRINGBOARD( "Springboard", Set.of(), false, false ),
  DEVELOPER( "Developer", Set.of( PUBSUB_MESSAGES, PUSH_MESSAGES ), false, true ),
  CLOUD_9( "Cloud 9", Set.of( API_CALL, PUBSUB_MESSAGES, PUSH_MESSAGES ), false, false ),
  CLOUD_99( "Cloud 99", Set.of( API_CALL ), false, false );

  private final String displayName;
  private final Set<BillingComponent> componentsAllowedToBeMetered;
  private final boolean internal;
  private final boolean deprecated;

  BillingPlan( final String displayName, final Set<BillingComponent> componentsAllowedToBeMetered, final boolean internal, final boolean deprecated )
  {
    this.displayName = displayName;
    this.componentsAllowedToBeMetered = componentsAllowedToBeMetered;
    this.internal = internal;
    this.deprecated = deprecated;
  }

  public boolean allowsMeteredUsageOfComponent( final BillingComponent component )
  {
    // The sets come from Set.of, so a null component makes contains throw NullPointerException
    // rather than return false.
    return componentsAllowedToBeMetered.contains( component );
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public boolean isInternal()
  {
    return internal;
  }

  public boolean isDeprecated()
  {
    return deprecated;
  }
}
