/*
 * Checks that plans report metered usage only for the components they cover, and that TRIAL_ENDED
 * is internal but not deprecated.
 */
package com.backendless.billing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BillingPlanTest {

  @Test
  void plansMeterOnlyTheirComponents() {
    assertTrue(BillingPlan.CLOUD_9.allowsMeteredUsageOfComponent(BillingComponent.API_CALL));
    assertFalse(BillingPlan.CLOUD_99.allowsMeteredUsageOfComponent(BillingComponent.PUSH_MESSAGES));
    assertFalse(BillingPlan.SPRINGBOARD.allowsMeteredUsageOfComponent(BillingComponent.API_CALL));
    assertTrue(BillingPlan.TRIAL_ENDED.isInternal() && !BillingPlan.TRIAL_ENDED.isDeprecated());
  }
}
