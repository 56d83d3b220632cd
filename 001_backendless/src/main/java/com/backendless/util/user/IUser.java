/*
 * Declares a login that returns a raw Map and a token check, both taking an application id and a
 * secret key.
 */
package com.backendless.util.user;

import java.util.Map;

public interface IUser 
{
  public Map login( String username, String password, String appId, String secretKey ); 
  public boolean isValidUserToken( String userToken, String appId, String secretKey );
}
