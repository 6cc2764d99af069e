/* Stand-in for the Google Maps SDK (it needs the Google Play services app, which these machines lack). */
package com.google.android.gms.maps.model;

import android.view.ViewGroup;
import android.widget.ImageView;

/** A marker is shown as its icon on the map's view, which places it and passes its clicks on. */
public class Marker {

    private final ImageView mView;
    private final LatLng mPosition;
    private Object mTag;

    public Marker(ImageView view, MarkerOptions options) {
        mView = view;
        mPosition = options.position;
        view.setZ(options.zIndex);
        view.setTag(this);
        setIcon(options.icon);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public void setIcon(BitmapDescriptor icon) {
        mView.setImageResource(icon.resourceId);
    }

    public void remove() {
        ((ViewGroup) mView.getParent()).removeView(mView);
    }
}
