/*
 * Each constant carries either an int or a string version and leaves the other at 0 or null. The
 * static helpers convert between major.minor.patch text and an integer.
 */
package com.backendless;

public enum ServerVersion {

  main( 16 ),
  application( 56 ),
  product( "5.5.39" ),
  buildId( "106930" ),
  vcsRevision( "c4263c77c60351aebffe4415435efa130cc42e88" );

  private int version;
  private String stringValue;

  ServerVersion( int value )
  {
    version = value;
  }

  ServerVersion( String value )
  {
    stringValue = value;
  }

  public int get()
  {
    return version;
  }

  public String getStringVersion()
  {
    return stringValue;
  }

  public static int convertProductVersion( String version )
  {
    String[] versionParts = version.split( "\\." );

    int major = Integer.parseInt( versionParts[0] );
    int minor = Integer.parseInt( versionParts[1] );
    int patch = Integer.parseInt( versionParts[2] );

    // Example: "5.5.39" gives 5*1000000 + 5*1000 + 39 = 5005039. Fewer than three parts throws,
    // and extra parts are ignored.
    return major * 1000000 + minor * 1000 + patch;
  }

  public static String convertProductVersion( int version )
  {
    String strVersion = Integer.toString( version );

    // Inverse: 5005039 splits into "5", "005" and "039", giving "5.5.39". Values under 1000000
    // fail here.
    int major = Integer.parseInt( strVersion.substring( 0, strVersion.length() - 6 ) );
    int minor = Integer.parseInt( strVersion.substring( strVersion.length() - 6, strVersion.length() - 3 ) );
    int patch = Integer.parseInt( strVersion.substring( strVersion.length() - 3 ) );

    return major + "." + minor + "." + patch;
  }

  private static class Constants
  {
    private static final String VERSION_FROM_TC = "5.5.3";
  }
}
