/*
 * A static registry of two implementation classes. internal() and remote() each create a new
 * instance by reflection on every call.
 */
package com.backendless.util.user;

public class User 
{
  private static Class<? extends IUser> impl;
  private static Class<? extends IRemoteUser> remoteImpl;
  
  public static void init( Class<? extends IUser> implementation )
  {
    impl = implementation;
  }
  
  public static void initRemote( Class<? extends IRemoteUser> remoteImplementation )
  {
    remoteImpl = remoteImplementation;
  }
  
  public static IUser internal()
  {
    try {
      // init must come first. Otherwise the null impl's NullPointerException is caught and
      // rethrown as RuntimeException, the same as instantiation failures such as a missing no-arg
      // constructor.
      return impl.newInstance();
    } catch( Exception e ) {
      throw new RuntimeException( e );
    }
  }
    
  public static IRemoteUser remote()
  {
    try {
      return remoteImpl.newInstance();
    } catch( Exception e ) {
      throw new RuntimeException( e );
    }
  }
  
}
