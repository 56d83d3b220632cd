package com.backendless.commons;

/**
 * The kind of client that made a call.
 */
public enum DeviceType {
  IOS,
  ANDROID,
  JS,
  REST,
  BL,
  WP,
  FLEX,
  AS,
  NET
}
