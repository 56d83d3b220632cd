package com.backendless.mode;

/**
 * How this installation is deployed, from the system property or environment variable
 * DEPLOYMENT_MODE; ONLINE when neither is set.
 */
public final class ServerMode
{
  public static final DeploymentMode DEPLOYMENT_MODE = DeploymentMode.valueOf(
          System.getProperty( "DEPLOYMENT_MODE", System.getenv().getOrDefault( "DEPLOYMENT_MODE", DeploymentMode.ONLINE.name() ) ).trim() );

  private ServerMode()
  {
  }
}
