/* Stand-in for the fused location provider of Google Play services (it needs the Google Play services app, which these machines lack). */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
