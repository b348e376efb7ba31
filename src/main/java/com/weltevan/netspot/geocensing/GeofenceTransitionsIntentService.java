/*
 * An empty class in the geocensing package; it declares no fields or methods.
 */
package com.weltevan.netspot.geocensing;

public class GeofenceTransitionsIntentService {
}
