/*
 * Holds process-wide state as plain static fields that any class reads and writes directly, living
 * as long as the process does.
 */
package com.zenlemex.app.constances;

public class CONSTANCES {

    public static boolean isHomeFragmentActivated;

    // True while no activation request is in flight.
    public static boolean isWebServiceCallDone = true;

    public static double StartLatitude, StartLongitude;

    // Speed of the last GPS fix, in metres per second.
    public static float currentSpeed;
}
