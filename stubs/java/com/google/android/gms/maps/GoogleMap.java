/* Stand-in for the Google Maps SDK (it needs the Google Play services app, which these machines lack). */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Keeps the camera and the listeners, and shows each marker's icon at its place on the map's
 * view. A camera move calls the move listener, then the idle listener, as a finished move does.
 */
public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final FrameLayout mView;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0);
    private OnCameraIdleListener mCameraIdleListener;
    private OnCameraMoveListener mCameraMoveListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapClickListener mMapClickListener;

    GoogleMap(FrameLayout view) {
        mView = view;
        view.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> placeMarkers());
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && mMapClickListener != null) {
                mMapClickListener.onMapClick(getProjection().fromScreenLocation(
                        new Point((int) event.getX(), (int) event.getY())));
            }
            return true;
        });
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mCameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mCameraMoveListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.camera;
        placeMarkers();
        if (mCameraMoveListener != null) {
            mCameraMoveListener.onCameraMove();
        }
        if (mCameraIdleListener != null) {
            mCameraIdleListener.onCameraIdle();
        }
    }

    /** There is no animation here: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(),
                mView.getResources().getDisplayMetrics().density);
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView icon = new ImageView(mView.getContext());
        Marker marker = new Marker(icon, options);
        icon.setOnClickListener(v -> {
            if (mMarkerClickListener != null) {
                mMarkerClickListener.onMarkerClick(marker);
            }
        });
        mView.addView(icon, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        placeMarker(icon, getProjection());
        return marker;
    }

    /** The device's position is not drawn on this map. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    private void placeMarkers() {
        Projection projection = getProjection();
        for (int i = 0; i < mView.getChildCount(); i++) {
            placeMarker((ImageView) mView.getChildAt(i), projection);
        }
    }

    /** The icon's bottom centre stands on the marker's position. */
    private void placeMarker(ImageView icon, Projection projection) {
        Point point = projection.toScreenLocation(((Marker) icon.getTag()).getPosition());
        icon.setTranslationX(point.x - icon.getDrawable().getIntrinsicWidth() / 2f);
        icon.setTranslationY(point.y - icon.getDrawable().getIntrinsicHeight());
    }
}
