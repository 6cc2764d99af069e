/*
 * Inflates a list panel, fills it with a ShakeAdapter for the given locations, and forwards row
 * taps and the close button to one Listener. setListener should be called before the user can
 * interact, because while the listener is null both paths do nothing.
 */
package com.solvilin.shamrock;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvilin.shamrock.service.data.LocationEntry;
import com.solvilin.shamrock.service.data.LocationEntryList;

import java.util.Arrays;
import java.util.List;

/**
 * Panel showing nearby locations. It reports every row click to its Listener as a selection from
 * the location list.
 */
public class LocationListViewer extends FrameLayout implements ShakeAdapter.ShakeClickListener {

    private RecyclerView mShakeList;
    private Listener mListener;

    public interface Listener {
        void dismissControl();

        void itemClicked(LocationEntry clickedEntry, boolean fromLocationList);
    }

    public LocationListViewer(@NonNull Context context) {
        super(context);
        init(context);
    }

    public LocationListViewer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LocationListViewer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called from each constructor. It inflates view_location_list into this FrameLayout itself,
     * so the RecyclerView and the close button are looked up on this view.
     */
    public void init(Context context) {

        inflate(context, R.layout.view_location_list, this);

        mShakeList = findViewById(R.id.nearby_locations);

        TextView closeButton = findViewById(R.id.close_locations_button);
        closeButton.setOnClickListener(view -> {
            // With no listener set, a close tap is ignored and no Closed Locations event is logged
            // either.
            if (mListener != null) {
                mListener.dismissControl();
                Analytics.closedLocationList("Dismissed");
            }
        });
    }

    /**
     * Builds a new adapter on each call with source "Locations", which ShakeAdapter passes to
     * Analytics on row taps. Arrays.asList gives a fixed-size view backed by locations.entries.
     */
    public void setShakes(LocationEntryList locations) {

        List<LocationEntry> entries = Arrays.asList(locations.entries);
        ShakeAdapter adapter = new ShakeAdapter(getContext(), mShakeList, entries, this, "Locations");
        LinearLayoutManager manager = new LinearLayoutManager(getContext());

        mShakeList.setAdapter(adapter);
        mShakeList.setLayoutManager(manager);
        mShakeList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The row's fromLocationList flag is dropped. Taps from this list are always passed on with
     * fromLocationList=true.
     */
    @Override
    public void itemClicked(LocationEntry entry, boolean fromLocationList) {
        if (mListener != null) {
            mListener.itemClicked(entry, true);
        }
    }
}
