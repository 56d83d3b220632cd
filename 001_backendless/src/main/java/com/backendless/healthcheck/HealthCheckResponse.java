/*
 * Holds one status code, 0 until set; setCode returns this so a check can build and return it in
 * one expression.
 */
package com.backendless.healthcheck;

public class HealthCheckResponse
{
  private int code;

  public int getCode()
  {
    return code;
  }

  public HealthCheckResponse setCode( int code )
  {
    this.code = code;
    return this;
  }
}
