package com.backendless.persistence;

/**
 * Spatial reference systems of geometry columns, by their SRS ids.
 */
public enum SpatialReferenceSystemEnum
{
  CARTESIAN( 0 ),
  WGS84( 4326 );

  private final int srsId;

  SpatialReferenceSystemEnum( int srsId )
  {
    this.srsId = srsId;
  }

  public int getSRSId()
  {
    return srsId;
  }
}
