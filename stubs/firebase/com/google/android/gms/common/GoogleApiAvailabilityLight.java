// Stand-in for Play services' availability check, which no registry here serves: answers 0
// (available) unless a test sets another result.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailabilityLight {
  private static final GoogleApiAvailabilityLight instance = new GoogleApiAvailabilityLight();
  public static volatile int result;

  public static GoogleApiAvailabilityLight getInstance() { return instance; }

  /**
   * The context is ignored and result is one static value for every caller, whereas Play services
   * checks the services installed on the device.
   */
  public int isGooglePlayServicesAvailable(Context context) { return result; }
}
