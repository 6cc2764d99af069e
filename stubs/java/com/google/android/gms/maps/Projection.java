/* Stand-in for the Google Maps SDK (it needs the Google Play services app, which these machines lack). */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator projection of a map view: at zoom z the world is 256 * 2^z dp wide, and the
 * camera's target is at the view's centre.
 */
public class Projection {

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final double mWorld;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mWorld = 256 * Math.pow(2, camera.zoom) * density;
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(
                fromScreenLocation(new Point(0, mHeight)), fromScreenLocation(new Point(mWidth, 0))));
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point(
                (int) Math.round(x(latLng.longitude) - x(mCamera.target.longitude) + mWidth / 2.0),
                (int) Math.round(y(latLng.latitude) - y(mCamera.target.latitude) + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = x(mCamera.target.longitude) + point.x - mWidth / 2.0;
        double y = y(mCamera.target.latitude) + point.y - mHeight / 2.0;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / mWorld)))),
                x / mWorld * 360 - 180);
    }

    private double x(double longitude) {
        return (longitude + 180) / 360 * mWorld;
    }

    private double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mWorld;
    }
}
