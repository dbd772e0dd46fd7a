// Stand-in for Google Play services' location API: Play services' client only talks to the Play
// services app, which these machines lack, so this one hands on to the platform's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
