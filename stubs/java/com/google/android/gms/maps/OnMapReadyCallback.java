/* Stand-in for the Google Maps SDK (it needs the Google Play services app, which these machines lack). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
