/*
 * Holds permission name strings scoped to the app's package, for code that declares, checks or
 * requests them.
 */
package com.syvilor.mobile.client;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.syvilor.mobile.client.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.syvilor.mobile.client.permission.MAPS_RECEIVE";
  }
}
