/*
 * getLocationSettingsStates gives null here, unlike Play services, which returns the device's
 * location settings states.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/** Stand-in for Google Play services' LocationSettingsResult. */
public class LocationSettingsResult {
    private final Status status;

    public LocationSettingsResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public Object getLocationSettingsStates() {
        return null;
    }
}
