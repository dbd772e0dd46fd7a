// Stand-in for Google Play services' location callback.
package com.google.android.gms.location;

public abstract class LocationCallback {
    /**
     * Abstract here; Play services gives it an empty default body.
     */
    public abstract void onLocationResult(LocationResult result);
}
