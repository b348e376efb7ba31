package com.google.android.gms.common;

/** Stand-in for Google Play services' ConnectionResult: the location stand-in never fails to connect. */
public class ConnectionResult {
}
