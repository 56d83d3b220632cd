/*
 * Adds four setters to IUser, each returning IRemoteUser, so configuration calls can be chained.
 */
package com.backendless.util.user;

public interface IRemoteUser extends IUser {

  IRemoteUser initHttp( String baseUrl );
  
  IRemoteUser secretKey( String secretKey );
  
  IRemoteUser applicationId( String appId );
  
  IRemoteUser urlPrefix( String urlPrefix );
}
