package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' BitmapDescriptor: the image of a marker, which nothing draws here. */
public final class BitmapDescriptor {
}
