package com.backendless.billing;

/**
 * Enum representing various billing components.
 */
public enum BillingComponent
{
  /**
   * Billing component for API calls.
   */
  API_CALL,

  /**
   * Billing component for atomic counters.
   */
  ATOMIC_COUNTERS,

  /**
   * Billing component for generated columns.
   */
  GENERATED_COLUMNS,

  /**
   * Billing component for cache storage.
   */
  CACHE,

  /**
   * Billing component for data tables.
   */
  DATA_TABLES,

  /**
   * Billing component for data table size.
   */
  DATA_TABLE_SIZE,

  /**
   * Billing component for file storage.
   */
  FILE_STORAGE,

  /**
   * Billing component for business logic scripts.
   */
  BUSINESS_LOGIC_SCRIPTS,

  /**
   * Billing component for execution time.
   */
  EXECUTION_TIME,

  /**
   * Billing component for geo-fences.
   */
  GEO_FENCES,

  /**
   * Billing component for geo-points.
   */
  GEO_POINTS,

  /**
   * Billing component for hosted service size.
   */
  HOSTED_SERVICE_SIZE,

  /**
   * Billing component for PubSub messages.
   */
  PUBSUB_MESSAGES,

  /**
   * Billing component for push messages.
   */
  PUSH_MESSAGES,

  /**
   * Billing component for roles.
   */
  ROLE,

  /**
   * Billing component for threads.
   */
  THREADS,

  /**
   * Billing component for timer frequency.
   */
  TIMER_FREQUENCY,

  /**
   * Billing component for real-time connections.
   */
  RT_CONNECTION,

  /**
   * Billing component for email templates.
   */
  EMAIL_TEMPLATE,

  /**
   * Billing component for custom API keys.
   */
  CUSTOM_API_KEYS,

  /**
   * Billing component for operations in transaction.
   */
  OPERATIONS_IN_TRANSACTION,

  /**
   * Billing component for cookie-based authentication.
   */
  COOKIE_BASED_AUTH,

  /**
   * Billing component for custom domains.
   */
  CUSTOM_DOMAIN

}
