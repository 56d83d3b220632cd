package com.backendless.billing;

/**
 * Blocking reason type for current app
 */
public enum APIBlockingReasonType
{
    /**
     * Indicates that the solution has reached the limit of supported components
     */
    COMPONENT_LIMIT_REACHED,
    /**
     * ApiCallsStateDTO.fromMap also picks TRIAL_ENDED when no type is given and the reason is the
     * trial-ended message.
     */
    TRIAL_ENDED,
    SUPER_SCALING_LIMIT_REACHED,
    SUBSCRIPTION_CANCELED,
    /**
     * Indicates that the block is for some other reason.
     */
    OTHER;
}
