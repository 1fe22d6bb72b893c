/*
 * Stand-in for Google Play services' ConnectionResult (the GCM client library is not served by
 * any registry here): only the constant that the app reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

}
