package com.backendless.servercode.model;

/**
 * Which copy of the business logic a request runs: the one in development, the published one, or
 * one from the marketplace.
 */
public enum RunnerMode {
  DRAFT,
  PRODUCTION,
  MARKETPLACE
}
