/*
 * Immutable pair of latitude and longitude values, set once in the constructor.
 */
package com.quanovia.videocapturesdk.library;

public final class LocationCoordinates {

  public final double latitude;
  public final double longitude;

  public LocationCoordinates(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }
}
