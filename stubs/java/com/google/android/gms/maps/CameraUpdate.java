/* Stand-in for the Google Maps SDK (it needs the Google Play services app, which these machines lack). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {

    final CameraPosition camera;

    CameraUpdate(CameraPosition camera) {
        this.camera = camera;
    }
}
