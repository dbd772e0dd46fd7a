// Stand-in for Google Play services' location request: the options that
// FusedLocationProviderClient hands on to the platform's LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long interval;
    float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Setters return void here, unlike Play services, where they return the request for chaining.
     */
    public void setInterval(long millis) {
        interval = millis;
    }

    /**
     * The platform's request has no fastest interval: updates come at most once an interval.
     */
    public void setFastestInterval(long millis) {
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
    }
}
