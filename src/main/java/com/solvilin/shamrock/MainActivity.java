/*
 * Shows a map of locations with markers, a bottom-sheet list sorted by distance from the user, and
 * overlay viewers for one entry, for nearby locations and for a welcome screen. Entries arrive
 * from network requests, are merged on a background task into mShakeEntries (all known entries by
 * locationId), and then feed both the list adapter and the marker pass. The marker pass compares
 * the visible region and zoom tier against mShakes (markers now on the map) and applies its
 * changes on the UI thread. mLastLocation drives distances and the closest-location flow, and most
 * map work waits for onMapReady to set mMap.
 */
package com.solvilin.shamrock;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvilin.shamrock.service.GetClosestLocationRequestV3;
import com.solvilin.shamrock.service.GetLocationsForAreaV3Request;
import com.solvilin.shamrock.service.GetLocationsV3Request;
import com.solvilin.shamrock.service.data.Entry;
import com.solvilin.shamrock.service.data.LocationEntry;
import com.solvilin.shamrock.service.data.LocationEntryList;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pixplicity.easyprefs.library.Prefs;
import com.twitter.sdk.android.core.Twitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the listener for every map, list, viewer, welcome and location-list callback, so all
 * user actions come back through this activity's methods.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnCameraMoveListener,
        ShakeAdapter.ShakeClickListener,
        ShakeEntryViewer.ShakeViewerListener,
        WelcomeViewer.Listener,
        LocationListViewer.Listener {

    /**
     * Zoom tiers read by onCameraMove: below 6 only found entries are drawn, from 6 up to below 10
     * entries with a timestamp are drawn, and from 10 up every entry in view is drawn.
     */
    private static final double ShowFoundThreshold = 6;
    private static final double ShowSetThreshold = 10;
    private static final double ShowAllThreshold = 13;

    /**
     * Request codes tell onRequestPermissionsResult which flow to resume once the location
     * permission is answered.
     */
    private static final int LocationPermissionRequest = 0;
    private static final int ClosestPermissionRequest = 1;
    /**
     * Zoom used for every programmatic camera move; at 14 it falls in the tier where every entry
     * in view is drawn.
     */
    private static final int DefaultZoomLevel = 14;

    /**
     * Null until onMapReady runs; marker and camera code depends on it being set.
     */
    private GoogleMap mMap;
    /**
     * Last known device position, null until the fused provider returns one; every distance is
     * measured from it.
     */
    private Location mLastLocation;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Markers currently on the map, keyed by locationId; each key is also a key of mShakeEntries.
     */
    private HashMap<Integer, MarkerHolder> mShakes;
    /**
     * Every entry received so far, keyed by locationId; refreshes copy new values into these same
     * objects, so markers and list rows that hold them see the update.
     */
    private HashMap<Integer, LocationEntry> mShakeEntries;
    private float mLastZoom;
    private FloatingActionButton mNewEntryButton;
    private TextView mStatusText;
    private FrameLayout mStatusPanel;
    private BottomSheetBehavior mSheetBehavior;
    private ShakeEntryViewer mViewer;
    private ShakeAdapter mAdapter;
    private RecyclerView mListView;
    private ProgressBar mProgress;
    private FloatingActionButton mClosestButton;
    private LinearLayout mListPanel;
    private WelcomeViewer mWelcomeViewer;
    /**
     * The marker pass now running; a newer camera move cancels it and mapUpdateFinished clears it.
     */
    private AsyncTask<Void, Void, Void> mMapUpdateOperation;
    private RelativeLayout mMainLayout;
    private View mSheetTitle;
    private View mDivider;
    private LocationListViewer mLocationViewer;
    
    /**
     * Pairs a marker with its entry so a removal can drop both the mShakes key and the map marker.
     */
    private class MarkerHolder {
        
        Marker marker;
        LocationEntry entry;
        
        MarkerHolder(LocationEntry entry, Marker marker) {
            this.marker = marker;
            this.entry = entry;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Analytics.startAnalytics(getApplication());
        Twitter.initialize(this);
        Analytics.startSession();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The maps are created before getLocation because its asynchronous callbacks write into
        // them.
        mShakes = new HashMap<>();
        mShakeEntries = new HashMap<>();
        getLocation();

        // getMapAsync later calls onMapReady, which is where mMap is set.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        mMainLayout = findViewById(R.id.main_panel);
        mSheetTitle = findViewById(R.id.sheet_title);
        mDivider = findViewById(R.id.divider);

        mProgress = findViewById(R.id.progress_bar);
        mListView = findViewById(R.id.shake_list);
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                handleListScrolled();
            }
        });

        mLocationViewer = findViewById(R.id.location_list);
        mLocationViewer.setListener(this);

        mStatusPanel = findViewById(R.id.status_bar);
        mStatusText = findViewById(R.id.status_text);

        mNewEntryButton = findViewById(R.id.new_entry_button);
        mNewEntryButton.setOnClickListener((v) -> openNewEntry());

        mClosestButton = findViewById(R.id.find_closest_button);
        mClosestButton.setOnClickListener((v) -> getClosest());

        // The sheet starts hidden; its callback runs hideList whenever it becomes hidden, so
        // dragging it shut restores the list panel and buttons just as the back button does.
        mSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        mSheetBehavior.setHideable(true);
        mSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int state) {
                if (state == BottomSheetBehavior.STATE_HIDDEN) {
                    hideList();
                }
            }

            @Override
            public void onSlide(View view, float v) {
            }
        });
        mListPanel = findViewById(R.id.list_panel);
        mListPanel.setOnClickListener((v) -> showList());

        mViewer = findViewById(R.id.shake_viewer);
        mViewer.setListener(this);

        mWelcomeViewer = findViewById(R.id.welcome_viewer);
        mWelcomeViewer.setListener(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setTitleTextColor(getResources().getColor(R.color.titleColor));
        toolbar.getOverflowIcon().setTint(getResources().getColor(R.color.titleColor));
        setSupportActionBar(toolbar);

        // Prefs has to be built before showWelcome reads the ShowWelcome flag just below.
        new Prefs.Builder()
                .setContext(this)
                .setMode(MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        showWelcome();
    }

    /**
     * With the location permission, asks the fused provider for the last fix, fetches entries in a
     * box of 0.1 degrees each way around it, then stores the fix, refreshes distances and centres
     * the map. Example: a fix at 50.0, 10.0 asks for 49.9 to 50.1 latitude and 9.9 to 10.1
     * longitude. Without the permission it asks for it, and onRequestPermissionsResult calls back
     * in here once it is granted.
     */
    private synchronized void getLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Analytics.setLocationEnabled(true);
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener((lastLocation) -> {
                        // Only the first non-null fix triggers the area request, because
                        // mLastLocation is still null at that point; later calls skip it.
                        if (mLastLocation == null && lastLocation != null) {
                            Utilities.submitRequest(this, new GetLocationsForAreaV3Request(
                                    lastLocation.getLatitude() -0.1d,
                                    lastLocation.getLongitude() - 0.1d,
                                    lastLocation.getLatitude() + 0.1d,
                                    lastLocation.getLongitude() + 0.1d,
                                    (locationEntryList) -> {
                                        if (locationEntryList != null) {
                                            processShamrockList(locationEntryList);
                                        }
                                    }, (error) -> showNetworkError()));
                        }
                        // The assignment comes after the null check so that check sees the
                        // previous value; a null fix leaves distances untouched and centerMap does
                        // nothing.
                        mLastLocation = lastLocation;
                        recalculateDistances();
                        centerMap();
                    });
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LocationPermissionRequest);
        }
    }

    /**
     * Once the list is scrolled away from the top, the title gets a 2dp shadow that takes the
     * place of the divider; back at the top the divider returns and the shadow goes.
     */
    private void handleListScrolled() {
        if (mListView.computeVerticalScrollOffset() > 0) {
            mSheetTitle.setElevation(Utilities.dpToPixels(this, 2));
            mDivider.setVisibility(View.INVISIBLE);
        } else {
            mSheetTitle.setElevation(0f);
            mDivider.setVisibility(View.VISIBLE);
        }
    }

    private void openNewEntry() {
        // The list is of the locations around the map's centre, so it waits for the map.
        if (mMap == null) {
            return;
        }

        Analytics.searchedLocation();
        // Both buttons stay hidden while the request runs; they come back on an empty result or an
        // error, or later through hideViewer once the location list closes.
        mProgress.setVisibility(View.VISIBLE);
        mNewEntryButton.hide();
        mClosestButton.hide();
        Utilities.showMessage(mMainLayout, getString(R.string.finding_closest_location));
        // Asks for locations around the camera target rather than the user, passing a true flag
        // and a count of 10 to the request.
        Utilities.submitRequest(this, new GetClosestLocationRequestV3(
                mMap.getCameraPosition().target.latitude,
                mMap.getCameraPosition().target.longitude,
                true,
                10,
                (list) -> {
                    if (list == null || list.entries == null || list.entries.length <= 0) {
                        showButtons();
                        Utilities.showMessage(mMainLayout, R.string.no_locations);
                    } else {
                        // Distances are filled in only when the user's position is known;
                        // otherwise entries keep whatever distance they arrived with.
                        if (mLastLocation != null) {
                            for (LocationEntry entry : list.entries) {
                                entry.distance = Utilities.calculateDistanceBetweenTwoPoints(
                                        mLastLocation.getLatitude(), mLastLocation.getLongitude(),
                                        entry.latitude, entry.longitude);
                            }
                        }
                        mLocationViewer.setShakes(list);
                        mLocationViewer.setVisibility(View.VISIBLE);
                    }

                    mProgress.setVisibility(View.GONE);
                }, (error) -> {
                    mProgress.setVisibility(View.GONE);
                    showButtons();
                    showNetworkError();
                }));
    }

    /**
     * Hides every overlay viewer and the list panel, then expands the sheet; INVISIBLE keeps the
     * panel's layout space so hideList can show it again in place.
     */
    private void showList() {
        mViewer.setVisibility(View.GONE);
        mLocationViewer.setVisibility(View.GONE);
        mWelcomeViewer.setVisibility(View.GONE);
        mListPanel.setVisibility(View.INVISIBLE);
        mSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        mNewEntryButton.hide();
        mClosestButton.hide();
        Analytics.openedList();
    }

    /**
     * The flag defaults to true, so the welcome view appears until hideViewer first stores false.
     */
    private void showWelcome() {
        if (Prefs.getBoolean("ShowWelcome", true)) {
            mNewEntryButton.hide();
            mClosestButton.hide();
            mWelcomeViewer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recomputes the distance of every cached entry from the current fix and rebuilds the list
     * from scratch, so the order follows the new distances. It returns early with no fix or an
     * empty cache.
     */
    private synchronized void recalculateDistances() {
        try {
            if (mShakeEntries == null || mShakeEntries.size() == 0 || mLastLocation == null) {
                return;
            }

            List<LocationEntry> entries = new ArrayList<>();
            for (int id : mShakeEntries.keySet()) {
                LocationEntry entry = mShakeEntries.get(id);
                if (entry != null) {
                    entry.distance = Utilities.calculateDistanceBetweenTwoPoints(
                            mLastLocation.getLatitude(),
                            mLastLocation.getLongitude(),
                            entry.latitude, entry.longitude);
                    entries.add(entry);
                }
            }

            // True asks updateShakeList for a fresh list instead of inserting into the adapter's
            // current one.
            updateShakeList(entries.toArray(new LocationEntry[entries.size()]), true);
        } catch (ConcurrentModificationException ex) {
            Log.e("recalculateDistances", "ConcurrentModification while recalculating");
        }
     }

    private void addMarkers(Set<LocationEntry> entries) {
        for (LocationEntry entry : entries) {
            try {
                addMarker(entry);
            } catch (ConcurrentModificationException cmex) {
                Log.e("addMarkers", "Concurrent map update");
            }
        }
    }

    /**
     * Draws one entry: the empty icon when it has no timestamp, otherwise the found or not-found
     * icon by lastFound. mMap must already be set.
     */
    private void addMarker(LocationEntry entry) {
        LatLng location = new LatLng(entry.latitude, entry.longitude);
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(entry.lastTimestamp == null ? R.drawable.ic_empty : (entry.lastFound ? R.drawable.ic_shake : R.drawable.ic_noshake));
        MarkerOptions options = new MarkerOptions()
                .position(location)
                .draggable(false)
                .zIndex(mShakeEntries.size())
                .icon(descriptor);
        Marker marker = mMap.addMarker(options);
        // The tag lets onMarkerClick recover the entry from the marker it was given.
        marker.setTag(entry);

        mShakes.put(entry.locationId, new MarkerHolder(entry, marker));
    }

    /**
     * Closes the topmost layer first: the entry viewer (cancelling a new-entry form before closing
     * the viewer itself), then the expanded list, the welcome view and the location list, and only
     * then the activity.
     */
    @Override
    public void onBackPressed() {
        if (mViewer.getVisibility() == View.VISIBLE) {
            if (mViewer.isNewEntryShown()) {
                mViewer.cancelNewEntry();
            } else {
                Analytics.shakeViewerClosed("Back Button");
                hideViewer();
            }
        } else if (mSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            Analytics.closedList("Back Button");
            hideList();
        } else if (mWelcomeViewer.getVisibility() == View.VISIBLE) {
            // Closing the welcome view this way also stores ShowWelcome as false through
            // hideViewer.
            hideViewer();
        } else if (mLocationViewer.getVisibility() == View.VISIBLE) {
            Analytics.closedLocationList("Back Button");
            hideViewer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reloads every entry whenever the activity comes to the foreground, including right after
     * onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshAllShakes();
    }

    /**
     * Shows the progress bar and requests every location; results are merged by
     * processShamrockList, and the bar is hidden on success and on error.
     */
    private void refreshAllShakes() {
        mProgress.setVisibility(View.VISIBLE);
        Utilities.submitRequest(this, new GetLocationsV3Request(
                (locations) -> {
                    if (locations != null) {
                        processShamrockList(locations);
                    }
                    mProgress.setVisibility(View.GONE);
                }, (error) -> {
                    showNetworkError();
                    mProgress.setVisibility(View.GONE);
                }));
    }
    
    /**
     * Moves the merge onto an AsyncTask background thread; processShamrockListRunnable then posts
     * its UI work back itself.
     */
    private void processShamrockList(LocationEntryList locations) {
        AsyncTask<LocationEntryList, Integer, Integer> task = new AsyncTask<LocationEntryList, Integer, Integer>() {
            @Override
            protected Integer doInBackground(LocationEntryList[] locationEntryLists) {
                processShamrockListRunnable(locationEntryLists[0]);
                return null;
            }
        };
        task.execute(locations);
    }

    private void showNetworkError() {
        Utilities.showMessage(mMainLayout, R.string.network_error);
    }

    /**
     * For each received entry, computes its distance when a fix exists, then either copies the new
     * values into the cached entry with that id or adds it to the cache as new. Only new entries
     * go on to the UI thread, where they trigger a marker pass and are inserted into the list.
     * Example: a response of three entries where id 7 is already cached updates entry 7 in place
     * and passes two entries on.
     */
    private synchronized void processShamrockListRunnable(LocationEntryList locations) {
        Set<LocationEntry> newEntries = new HashSet<>();
        if (locations != null) {
            for (LocationEntry entry : locations.entries) {
                if (mLastLocation != null) {
                    entry.distance = Utilities.calculateDistanceBetweenTwoPoints(
                            mLastLocation.getLatitude(),
                            mLastLocation.getLongitude(),
                            entry.latitude, entry.longitude);
                }

                // A repeated id later in the same response finds the entry added moments before
                // and updates it, so it is not added twice.
                LocationEntry cachedEntry = mShakeEntries.get(entry.locationId);
                if (cachedEntry != null) {
                    // Position fields are not copied, so a cached entry keeps the coordinates it
                    // first arrived with.
                    cachedEntry.distance = entry.distance;
                    cachedEntry.lastComment = entry.lastComment;
                    cachedEntry.lastFound = entry.lastFound;
                    cachedEntry.lastTimestamp = entry.lastTimestamp;
                    cachedEntry.numFound = entry.numFound;
                    cachedEntry.notFound = entry.notFound;
                } else {
                    mShakeEntries.put(entry.locationId, entry);
                    newEntries.add(entry);
                }
            }
        }

        runOnUiThread(() -> {
            if (newEntries.size() > 0) {
                // Reruns the marker pass so that new entries within view get markers at the
                // current zoom tier.
                onCameraMove();
                // False inserts the new entries into the existing list; cached entries whose
                // values changed keep their place.
                updateShakeList(newEntries.toArray(new LocationEntry[newEntries.size()]), false);
            }
        });
    }

    /**
     * Starts a marker pass for the current zoom tier. Example: at zoom 8 it passes (false, false),
     * which draws entries with a timestamp and removes those without one.
     */
    @Override
    public void onCameraMove() {
        if (mMap != null && mMap.getCameraPosition() != null) {
            if (mMapUpdateOperation != null) {
                // Cancelling makes isCancelled true in the running pass, so its loops stop and its
                // changes are not applied.
                mMapUpdateOperation.cancel(true);
            }

            if (mMap.getCameraPosition().zoom < ShowFoundThreshold) {
                addVisibleShakesToMap(false, true);
            } else if (mMap.getCameraPosition().zoom < ShowSetThreshold) {
                addVisibleShakesToMap(false, false);
            } else {
                addVisibleShakesToMap(true, true);
            }

            mLastZoom = mMap.getCameraPosition().zoom;
        }
     }

     /**
      * Inserts each entry that has a timestamp before the first list item farther away than
      * itself, which keeps the list in ascending distance. Example: distances [2, 5, 9] plus 6
      * fails against 2 and 5, passes against 9, and goes to index 2 to give [2, 5, 6, 9]; a tie
      * goes after the existing item. The first call creates the adapter and sets up the
      * RecyclerView, and later calls hand it the list.
      */
     private void updateShakeList(LocationEntry[] entries, boolean completeRefresh) {
        if (entries == null) {
            return;
        }

        // Without a complete refresh, the list returned by getList is modified and then passed
        // back through updateList.
        List<LocationEntry> adapterList = (mAdapter == null || completeRefresh) ? new ArrayList<>(entries.length) : mAdapter.getList();

        for (LocationEntry entry : entries) {
            // Entries with no timestamp never appear in the list, though they can still get
            // markers.
            if (entry.lastTimestamp != null) {
                boolean added = false;
                for (int i=0; i<adapterList.size(); i++) {
                    if (compareEntries(entry, adapterList.get(i))) {
                        adapterList.add(i, entry);
                        added = true;
                        break;
                    }
                }

                if (!added) {
                    adapterList.add(entry);
                }
            }
        }

        if (mAdapter == null) {
            mAdapter = new ShakeAdapter(this, mListView, adapterList, this, "List");
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            mListView.setAdapter(mAdapter);
            mListView.setLayoutManager(layoutManager);
            mListView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        } else {
            mAdapter.updateList(adapterList);
        }
    }

    /**
     * Reads the visible region before the task starts, so the background pass works only from that
     * snapshot. The background pass lists markers to remove and entries to add; the map changes
     * are then made on the UI thread.
     */
    private void addVisibleShakesToMap(boolean showAll, boolean showFound) {
        VisibleRegion region = mMap.getProjection().getVisibleRegion();
        mMapUpdateOperation = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPostExecute(Void aVoid) {
                mapUpdateFinished();
                super.onPostExecute(aVoid);
            }

            @Override
            protected Void doInBackground(Void... voids) {

                List<MarkerHolder> removeShakes = new ArrayList<>();
                List<LocationEntry> addShakes = new ArrayList<>();

                try {
                    // Remove any shakes that are already in the map that need to be removed.
                    for (int shakeId : mShakes.keySet()) {
                        if (isCancelled()) {
                            return null;
                        }

                        MarkerHolder existingShake = mShakes.get(shakeId);
                        if (existingShake != null) {
                            // A marker goes when it leaves the region, when the tier shows only
                            // found entries and it is not found, or when the tier needs a
                            // timestamp and it has none.
                            if (!isShakeInCamera(existingShake.entry.latitude, existingShake.entry.longitude, region) ||
                                    (!showAll && showFound && !existingShake.entry.lastFound) ||
                                    (!showAll && !showFound && existingShake.entry.lastTimestamp == null)) {
                                removeShakes.add(existingShake);
                            }
                        }
                    }

                    for (int shakeId : mShakeEntries.keySet()) {
                        if (isCancelled()) {
                            return null;
                        }

                        // Only entries without a marker are considered, so a marker is never drawn
                        // twice for one id.
                        if (!mShakes.containsKey(shakeId)) {
                            LocationEntry entry = mShakeEntries.get(shakeId);
                            if (entry != null) {
                                // Every entry in view is added when showAll is set; otherwise
                                // found entries are added, plus any entry with a timestamp when
                                // showFound is false.
                                if (isShakeInCamera(entry.latitude, entry.longitude, region) &&
                                        (showAll || entry.lastFound || (!showFound && entry.lastTimestamp != null))) {
                                    addShakes.add(entry);
                                }
                            }
                        }
                    }
                } catch (ConcurrentModificationException cmex) {
                    Log.e("addMarkers", "Concurrent map modification");
                }

                // Markers and mShakes change only inside this UI-thread block, because map objects
                // must be touched on the main thread.
                runOnUiThread(() -> {
                    try {
                        for (MarkerHolder holder : removeShakes) {
                            if (isCancelled()) {
                                return;
                            }

                            // The id leaves mShakes before its marker is removed, so the next pass
                            // sees the entry as absent and can draw it again.
                            mShakes.remove(holder.entry.locationId);
                            holder.marker.remove();
                        }

                        for (LocationEntry entry : addShakes) {
                            if (isCancelled()) {
                                return;
                            }

                            addMarker(entry);
                        }
                    } catch (ConcurrentModificationException cmex) {
                        Log.e("addMarkers", "Concurrent modification on map");
                    }
                });

                return null;
            }
        };
        mMapUpdateOperation.execute();
     }

     /**
      * Ordering test for updateShakeList: true only when the first entry is strictly closer.
      */
     private boolean compareEntries(LocationEntry entry1, LocationEntry entry2) {
        return entry1.distance < entry2.distance;
     }

    private void mapUpdateFinished() {
        mMapUpdateOperation = null;
     }

     /**
      * Containment is tested inclusively against the southwest and northeast corners of the
      * region's bounds.
      */
     private boolean isShakeInCamera(double latitude, double longitude, VisibleRegion region) {
        return latitude >= region.latLngBounds.southwest.latitude &&
                latitude <= region.latLngBounds.northeast.latitude &&
                longitude >= region.latLngBounds.southwest.longitude &&
                longitude <= region.latLngBounds.northeast.longitude;
     }

     /**
      * The location request reruns getLocation on a grant and shows the closest button, or hides
      * the button on a denial. The closest request retries getClosest on a grant, or shows an
      * error and hides the button on a denial.
      */
     @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case LocationPermissionRequest:
                // An empty result array is treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Analytics.setLocationEnabled(true);
                    getLocation();
                    mClosestButton.show();
                } else {
                    mClosestButton.hide();
                }

                break;

            case ClosestPermissionRequest:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Analytics.setLocationEnabled(true);
                    getClosest();
                } else {
                    Utilities.showMessage(mMainLayout, R.string.location_error);
                    Analytics.setLocationEnabled(false);
                    mClosestButton.hide();
                }
                break;
        }
     }

     /**
      * The closest button needs a known fix, so it stays hidden until one exists.
      */
     private void showButtons() {
         mNewEntryButton.show();
         if (mLastLocation != null) {
             mClosestButton.show();
         }
     }

     /**
      * Closes all three overlays at once and brings the buttons back; storing false here means any
      * way of closing the welcome view stops it from showing again.
      */
     private void hideViewer() {
         mViewer.setVisibility(View.GONE);
         mWelcomeViewer.setVisibility(View.GONE);
         mLocationViewer.setVisibility(View.GONE);
         showButtons();
         Prefs.putBoolean("ShowWelcome", false);
     }

     /**
      * Shows the list panel again and hides the sheet; hiding the sheet also fires this through
      * the sheet callback.
      */
     private void hideList() {
         mListPanel.setVisibility(View.VISIBLE);
         mSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
         showButtons();
     }

     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
         getMenuInflater().inflate(R.menu.main_menu, menu);
         return true;
     }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            switch (item.getItemId()) {
                case R.id.menu_closest:
                    searchForLocation();
                    return true;

                case R.id.menu_refresh:
                    refreshAllShakes();
                    return true;

                case R.id.menu_about:
                    Intent intent = new Intent(this, AboutActivity.class);
                    startActivity(intent);
                    return true;
            }
        }

        return false;
    }

    /**
     * Opens a dialog holding a text box; OK passes the typed text to searchLocation, and Cancel
     * closes the dialog and records the cancellation.
     */
    private void searchForLocation() {
        Analytics.searchStarted();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.search_title));

        LayoutInflater inflater = getLayoutInflater();
        View titleView = inflater.inflate(R.layout.dialog_search, null);
        builder.setView(titleView);

        EditText textBox = titleView.findViewById(R.id.search_text);
        builder.setPositiveButton(R.string.search_ok, (dialogInterface, i) -> searchLocation(textBox.getText().toString()));
        builder.setNegativeButton(getString(R.string.search_cancel), (dialogInterface, i) -> {
            dialogInterface.cancel();
            Analytics.searchCanceled();
        });

        builder.show();
    }

    /**
     * Empty text shows a message. Otherwise the Geocoder is asked for up to 5 matches, the nearest
     * one is moved into view at the default zoom, and its locality is shown. A null result or an
     * IOException shows the search error instead.
     */
    private void searchLocation(String searchText) {
        if (TextUtils.isEmpty(searchText)) {
            Utilities.showMessage(mMainLayout, R.string.no_search_value);
            return;
        }

        Geocoder geocoder = new Geocoder(this);
        try {
            List<Address> addresses = geocoder.getFromLocationName(searchText, 5);
            if (addresses == null) {
                Utilities.showMessage(mMainLayout, R.string.search_error);
                return;
            }

            Analytics.searchCompleted(addresses.size());
            if (addresses.size() > 0) {
                // Sort the search results by distance from the user, or from the map center.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    final double originLat;
                    final double originLon;
                    if (mLastLocation != null) {
                        originLat = mLastLocation.getLatitude();
                        originLon = mLastLocation.getLongitude();
                    } else {
                        originLat = this.mMap.getCameraPosition().target.latitude;
                        originLon = this.mMap.getCameraPosition().target.longitude;
                    }

                    // Sorts in ascending order. Example: matches at distances 12 and 3 compare
                    // negative with 3 first, so the match at 3 becomes addresses.get(0).
                    addresses.sort((address1, address2) -> {
                        double distance2 = Utilities.calculateDistanceBetweenTwoPoints(originLat, originLon, address2.getLatitude(), address2.getLongitude());
                        double distance1 = Utilities.calculateDistanceBetweenTwoPoints(originLat, originLon, address1.getLatitude(), address1.getLongitude());

                        return Double.compare(distance1, distance2);
                    });
                }

                Address address = addresses.get(0);
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DefaultZoomLevel));
                Utilities.showMessage(mMainLayout, getString(R.string.search_action, address.getLocality()));
            } else {
                Utilities.showMessage(mMainLayout, R.string.search_none);
            }
        } catch (IOException ioex) {
            Utilities.showMessage(mMainLayout, R.string.search_error);
        }
     }

    /**
     * Closes the entry viewer and the list, then checks the permission; without it, the request
     * result calls back in here. With the permission it needs a map, uses the stored fix or
     * fetches one, and then asks for the nearest entry.
     */
    private synchronized void getClosest() {
         if (mViewer.getVisibility() == View.VISIBLE) {
             hideViewer();
             Analytics.shakeViewerClosed("Search Button");
         }
         if (mSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
             hideList();
             Analytics.closedList("Search Button");
         }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mMap == null) {
                Utilities.showMessage(mMainLayout, R.string.location_error);
                return;
            }

            // A visible status panel means a closest search is already running, so extra taps are
            // ignored until hideStatus runs.
            if (mStatusPanel.getVisibility() == View.VISIBLE) {
                return;
            }

            setStatusText(getString(R.string.getting_location));
            if (mLastLocation != null) {
                makeClosestRequest();
            } else {
                if (mFusedLocationClient == null) {
                    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                }

                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener((location) -> {
                            // The fix may be null here; makeClosestRequest reports that case and
                            // clears the status.
                            mLastLocation = location;
                            makeClosestRequest();
                        });
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, ClosestPermissionRequest);
        }
    }

    private synchronized void setStatusText(String text) {
        mStatusText.setText(text);
        mStatusPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for the entry nearest the user, passing false and 1 to the request. The status panel is
     * hidden on success and on error, so getClosest can run again.
     */
    private void makeClosestRequest() {
        if (mLastLocation == null) {
            Utilities.showMessage(mMainLayout, R.string.location_not_found);
            hideStatus();
            return;
        }

        setStatusText(getString(R.string.finding_closest));
        Utilities.submitRequest(this, new GetClosestLocationRequestV3(
                mLastLocation.getLatitude(),
                mLastLocation.getLongitude(),
                false,
                1,
                (locations) -> {
                    handleClosestShakeResult(locations);
                    hideStatus();
                }, (error) -> {
                    showClosestError();
                    hideStatus();
                }));
    }

    private synchronized void hideStatus() {
        mStatusPanel.setVisibility(View.GONE);
    }

    /**
     * Moves the camera to the first returned entry and reports its rounded distance from the user
     * in one of five bands. The bands are ranges ending below 10, 50, 250 and 2000, plus
     * everything above. Example: 37.5 falls in the 11-50 band and gets the medium message, and
     * exactly 10 also counts as 11-50.
     */
    private void handleClosestShakeResult(LocationEntryList locations) {
        if (locations == null || locations.entries == null || locations.entries.length <= 0) {
            Utilities.showMessage(mMainLayout, R.string.error_no_shakes);
            Analytics.searchedClosest(false, "");
        } else {
            LocationEntry entry = locations.entries[0];
            LatLng latLng = new LatLng(entry.latitude, entry.longitude);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DefaultZoomLevel));

            double distance = Utilities.roundForDisplay(Utilities.calculateDistanceBetweenTwoPoints(
                    entry.latitude, entry.longitude,
                    mLastLocation.getLatitude(), mLastLocation.getLongitude()));
            // The rounded value from roundForDisplay is the one shown, so the message and the band
            // use the same number.
            String distanceStr = Double.toString(distance);

            String message;
            String categoryString;
            if (distance < 10) {
                categoryString = "0-10";
                message = getString(R.string.distance_from_shake_close, distanceStr);
            } else if (distance < 50) {
                categoryString = "11-50";
                message = getString(R.string.distance_from_shake_med, distanceStr);
            } else if (distance < 250) {
                categoryString = "51-250";
                message = getString(R.string.distance_from_shake_medlng, distanceStr);
            } else if (distance < 2000) {
                categoryString = "251-2000";
                message = getString(R.string.distance_from_shake_long, distanceStr);
            } else {
                categoryString = "2000+";
                message = getString(R.string.distance_from_shake_silly, distanceStr);
            }

            Utilities.showMessage(mMainLayout, message);
            Analytics.searchedClosest(true, categoryString);
        }
    }

    private void showClosestError() {
        Utilities.showMessage(mMainLayout, R.string.error_getting_closest);
    }

    /**
     * Registers this activity for camera, marker and map-click events, then centres on the user
     * or, with no fix yet, on a fixed fallback position at the default zoom.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.setOnCameraIdleListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnCameraMoveListener(this);

        if (!centerMap()) {
            LatLng latLng = new LatLng(40.756318, -73.988095);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DefaultZoomLevel));
        }
    }

    /**
     * Returns true and moves the camera only when both the map and a fix exist. The my-location
     * layer is switched on first, and a SecurityException there is only logged.
     */
    private boolean centerMap() {
        if (mMap != null && mLastLocation != null) {
            try {
                mMap.setMyLocationEnabled(true);
            } catch (SecurityException sex) {
                Log.e("centerMap", String.format("Error centering map: %s", sex));
            }

            LatLng latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DefaultZoomLevel));
            return true;
        }

        return false;
    }

    /**
     * Returning true consumes the click, so the map's default marker handling does not run and the
     * entry viewer opens instead.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        LocationEntry shake = (LocationEntry) marker.getTag();
        Analytics.shakeViewerOpened("Map", 0, shake.locationId);
        showViewer(shake, false);

        return true;
    }

    /**
     * Hides the sheet and the buttons while the viewer is open, and tells the viewer whether a fix
     * is known and whether it was opened from the location list.
     */
    private void showViewer(LocationEntry entry, boolean fromLocationList) {
        mSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mViewer.setShake(entry, mLastLocation != null, fromLocationList, true);
        mViewer.setVisibility(View.VISIBLE);
        mNewEntryButton.hide();
        mClosestButton.hide();
    }

    /**
     * Records which list the item came from, animates the camera to the entry, and opens its
     * viewer.
     */
    @Override
    public void itemClicked(LocationEntry entry, boolean fromLocationList) {
        if (!fromLocationList) {
            Analytics.closedList("Item Selected");
        } else {
            Analytics.closedLocationList("Item Selected");
        }
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(entry.latitude, entry.longitude), DefaultZoomLevel));
        showViewer(entry, fromLocationList);
    }

    /**
     * Each layer is checked separately, so one tap can close the sheet (expanded or not), the
     * entry viewer and the location list together.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (mSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            Analytics.closedList("Tapped Map");
            hideList();
        }

        if (mViewer.getVisibility() == View.VISIBLE) {
            Analytics.shakeViewerClosed("Tapped Map");
            hideViewer();
        }

        if (mLocationViewer.getVisibility() == View.VISIBLE) {
            Analytics.closedLocationList("Tapped Map");
            hideViewer();
        }
     }

    @Override
    public void dismissControl() {
        Analytics.shakeViewerClosed("Self");
        hideViewer();
     }

     /**
      * Builds a geo URI from the entry's coordinates with a fixed search query and opens it with
      * ACTION_VIEW. Formatting the doubles with %s goes through Double.toString, so the decimal
      * separator stays a dot in any locale.
      */
     @Override
    public void navigateToEntry(LocationEntry entry) {
        Analytics.navigateTapped(entry.locationId);
        double latitude = entry.latitude;
        double longitude = entry.longitude;
        String uri = String.format("geo:%s,%s?q=McDonald's", latitude, longitude);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
        hideViewer();
     }

     /**
      * Switches the marker icon to match the logged result, but only for an entry whose marker is
      * on the map; the cached entry's fields are not changed here.
      */
     @Override
     public void entryLogged(Entry entry) {
         MarkerHolder holder = mShakes.get(entry.locationId);
         if (holder != null) {
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(entry.found ? R.drawable.ic_shake : R.drawable.ic_noshake);
            holder.marker.setIcon(descriptor);
         }
     }

    @Override
    public void dismissWelcomeController() {
        hideViewer();
    }

    /**
     * Registered in onMapReady but does nothing; marker updates are driven from onCameraMove
     * instead.
     */
    @Override
    public void onCameraIdle() {
    }
}
