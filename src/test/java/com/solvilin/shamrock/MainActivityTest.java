/*
 * Drives MainActivity end to end under Robolectric. Each test starts a ShamrockServer from a CSV
 * on a free port, points the app at it through a system property, sometimes presets a GPS fix,
 * then clicks views, menu items and markers while polling the main looper until the screen reaches
 * the expected state. TestGeocoder replaces the platform geocoder with a static answer or failure
 * that tests set, and @Before resets both. Reports are added behind the app's back by fetching the
 * service's add URL directly, so later refreshes and marker taps can be checked against them.
 */
package com.solvilin.shamrock;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;
import com.solvilin.shamrock.service.ShamrockService;
import com.solvilin.shamrock.service.data.EntryList;
import com.solvilin.shamrock.service.data.LocationEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.ShamrockServer;

/** The app's jobs, from MainActivity, against the web service replacement on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.TestGeocoder.class)
public class MainActivityTest {

    /** The host's geocoding backend: answers with what the test sets. */
    @Implements(Geocoder.class)
    public static class TestGeocoder {
        /**
         * Returned as is from every lookup, including null, which is what a test that never sets
         * it gets after the reset in startServer().
         */
        static List<Address> answer;
        /**
         * When true, every lookup throws, which drives the app's error path.
         */
        static boolean broken;

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
            if (broken) {
                throw new IOException("geocoder unavailable");
            }
            return answer;
        }
    }

    /**
     * Replaced whenever startServer(String) runs again, so stopServer() stops whichever server a
     * test left running.
     */
    private ShamrockServer server;

    @Before
    public void startServer() throws IOException {
        // The shared data the assertions rely on: launch() waits for exactly 11 list entries from
        // it.
        startServer("stubs/server/locations.csv");
        // These fields are static and outlive a test, so each test starts with no answer and a
        // working geocoder.
        TestGeocoder.answer = null;
        TestGeocoder.broken = false;
    }

    @After
    public void stopServer() {
        // Material's SnackbarManager outlives the looper that Robolectric clears: let this test's last message time out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        server.stop();
    }

    private void startServer(String data) throws IOException {
        // Port 0 asks for any free port; the chosen one is only known through getServiceUrl().
        server = ShamrockServer.start(0, Paths.get(data));
        // The app reads the service address from this property, so it must be set before an
        // activity is built; after a restart it points later launches at the new server.
        System.setProperty("shamrock.service.url", server.getServiceUrl());
    }

    /**
     * Must run before the activity is created: it grants fine location and presets the GPS
     * last-known fix that the app finds.
     */
    private static void setFix(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Starts the app and waits until its locations are loaded. */
    private static MainActivity launch() throws InterruptedException {
        // setup() runs create, start, resume and makes the window visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.shake_list);
        // Both must hold: the adapter has the 11 entries of the default data and the progress bar
        // is gone.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11
                && activity.findViewById(R.id.progress_bar).getVisibility() == GONE);
        return activity;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 10-second wall-clock deadline; when the condition never holds, the assertion fails
        // with "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The real sleep lets background threads such as network replies progress, then 20 ms
            // of looper time runs what they posted plus any short delayed UI work.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Waits for a message, then lets it time out. Material holds a message that waits behind another only weakly,
     * so a garbage collection while the first one leaves would drop it.
     */
    private static void waitForMessage(MainActivity activity, String text) throws InterruptedException {
        waitFor(() -> shows(activity, text));
        // Advancing 5 seconds of looper time lets the shown message expire before a test can queue
        // the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static boolean shows(MainActivity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // Android matches text here as a case-insensitive substring, so a message containing the
        // wanted text also counts.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return !views.isEmpty();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static GoogleMap map(MainActivity activity) throws InterruptedException {
        // One-element array so the callback can hand the map back; getMapAsync delivers it later
        // through the looper, hence the wait.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment(activity).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static SupportMapFragment mapFragment(MainActivity activity) {
        return (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    /** The marker icons on the map's view, by location id. */
    private static Map<Integer, ImageView> markers(MainActivity activity) {
        // The casts require each child of the map view to be an ImageView tagged with its Marker,
        // whose own tag is the LocationEntry; markers with equal location ids keep the last icon.
        ViewGroup mapView = (ViewGroup) mapFragment(activity).getView();
        Map<Integer, ImageView> markers = new HashMap<>();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            ImageView icon = (ImageView) mapView.getChildAt(i);
            markers.put(((LocationEntry) ((Marker) icon.getTag()).getTag()).locationId, icon);
        }
        return markers;
    }

    private static int icon(ImageView view) {
        // The drawable resource id the icon was created from, as Robolectric records it, so tests
        // compare it with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void assertCamera(MainActivity activity, double latitude, double longitude) throws InterruptedException {
        CameraPosition camera = map(activity).getCameraPosition();
        // A 1e-9 degree tolerance makes this an exact match in practice.
        assertEquals(latitude, camera.target.latitude, 1e-9);
        assertEquals(longitude, camera.target.longitude, 1e-9);
    }

    private static byte[] fetch(String url) throws IOException {
        // Hits the service directly, outside the app, to change server data or read it back.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void launchShowsToolbarMapListAndTheWelcomeOnlyOnce() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar may get its menu after setup, so wait for its three items before reading it.
        waitFor(() -> toolbar.getMenu().size() == 3);
        assertEquals("Shamrock", toolbar.getTitle().toString());
        assertEquals(VISIBLE, activity.findViewById(R.id.list_panel).getVisibility());
        assertEquals(VISIBLE, mapFragment(activity).getView().getVisibility());
        View add = activity.findViewById(R.id.new_entry_button);
        View closest = activity.findViewById(R.id.find_closest_button);
        // Before the welcome is dismissed, only the welcome is visible of these three.
        assertEquals(VISIBLE, activity.findViewById(R.id.welcome_viewer).getVisibility());
        assertNotEquals(VISIBLE, add.getVisibility());
        assertNotEquals(VISIBLE, closest.getVisibility());

        // No location permission is granted in this test, and the locate button stays hidden after
        // dismissal.
        activity.findViewById(R.id.ok_button).performClick();
        waitFor(() -> add.getVisibility() == VISIBLE);
        assertEquals(GONE, activity.findViewById(R.id.welcome_viewer).getVisibility());
        assertNotEquals(VISIBLE, closest.getVisibility());

        // The map comes a moment after the screen: a tap on add before it does nothing
        MainActivity next = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // A second activity in the same app skips the welcome, so the dismissal outlives the first
        // activity.
        assertEquals(GONE, next.findViewById(R.id.welcome_viewer).getVisibility());
        View nextAdd = next.findViewById(R.id.new_entry_button);
        nextAdd.performClick();
        assertEquals(VISIBLE, nextAdd.getVisibility());
    }

    @Test
    public void resumeAndRefreshLoadLocationsWithIconsByLastReport() throws Exception {
        MainActivity activity = launch();
        // Markers arrive after the map is ready, so wait for all four ids.
        waitFor(() -> markers(activity).keySet().containsAll(Arrays.asList(101, 102, 103, 104)));
        Map<Integer, ImageView> markers = markers(activity);
        // Icons follow the last report: 101 found shakes, 103 found none, 104 was never reported.
        assertEquals(R.drawable.ic_shake, icon(markers.get(101)));
        assertEquals(R.drawable.ic_noshake, icon(markers.get(103)));
        assertEquals(R.drawable.ic_empty, icon(markers.get(104)));

        // The same LocationEntry object is kept because the wait below reads its fields, so the
        // refresh must update this object in place.
        LocationEntry entry = (LocationEntry) ((Marker) markers.get(101).getTag()).getTag();
        // A not-found report; '+' in the URL decodes to a space, which is why the entry later
        // holds "Sold out".
        fetch(ShamrockService.getAddEntryV3(101, false, "Sold+out"));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> entry.notFound == 2 && "Sold out".equals(entry.lastComment));
    }

    @Test
    public void firstFixCentresTheMapFetchesItsAreaAndComputesDistances() throws Exception {
        setFix(40.7549, -73.9840);
        // Not resumed, so what loads here comes from the first fix.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().get();
        RecyclerView list = activity.findViewById(R.id.shake_list);
        waitFor(() -> list.getAdapter() != null);
        List<LocationEntry> entries = ((ShakeAdapter) list.getAdapter()).getList();
        // Eight entries, each within 0.1 degree of the fix in both latitude and longitude.
        assertEquals(8, entries.size());
        for (LocationEntry entry : entries) {
            assertTrue(Math.abs(entry.latitude - 40.7549) <= 0.1 && Math.abs(entry.longitude + 73.9840) <= 0.1);
            // Distance is fix to entry, via the same utility the app's result is compared with.
            assertEquals(Utilities.calculateDistanceBetweenTwoPoints(40.7549, -73.9840, entry.latitude, entry.longitude),
                    entry.distance, 1e-9);
        }
        assertCamera(activity, 40.7549, -73.9840);
    }

    @Test
    public void cameraMovesApplyTheVisibleAreaAndZoomFilters() throws Exception {
        MainActivity activity = launch();
        GoogleMap map = map(activity);
        waitFor(() -> markers(activity).containsKey(104));
        // 108 is not among the markers at the starting view; it shows up only after the wider
        // camera moves below.
        assertFalse(markers(activity).containsKey(108));

        // Below zoom 10: every reported location in view, none that was never reported.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.75, -73.98), 8));
        // 110 shows up only at zoom 8.
        waitFor(() -> markers(activity).containsKey(110));
        assertTrue(markers(activity).containsKey(103));
        // 104 was never reported, so it drops out below zoom 10; 201 only shows up at zoom 5.
        assertFalse(markers(activity).containsKey(104));
        assertFalse(markers(activity).containsKey(201));

        // Below zoom 6: only locations whose last report found a shake.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.75, -73.98), 5));
        waitFor(() -> markers(activity).containsKey(201));
        // 103's last report found no shake, so it leaves below zoom 6 while 101 stays.
        assertFalse(markers(activity).containsKey(103));
        assertTrue(markers(activity).containsKey(101));

        // At zoom 14 around another centre, 109 is in view and 101 must leave.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.7128, -74.0060), 14));
        waitFor(() -> markers(activity).containsKey(109) && !markers(activity).containsKey(101));
    }

    @Test
    public void listShowsReportsNearestFirstAndARowOpensTheViewer() throws Exception {
        setFix(40.7549, -73.9840);
        MainActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.shake_list);
        List<LocationEntry> entries = ((ShakeAdapter) list.getAdapter()).getList();
        // Nearest first; equal distances are allowed next to each other.
        for (int i = 1; i < entries.size(); i++) {
            assertTrue(entries.get(i - 1).distance <= entries.get(i).distance);
        }

        View panel = activity.findViewById(R.id.list_panel);
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        panel.performClick();
        // Rows are only counted once the sheet is expanded and the list has laid out children.
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED && list.getChildCount() > 0);
        LocationEntry nearest = entries.get(0);
        View row = list.getChildAt(0);
        assertEquals(101, nearest.locationId);
        assertEquals("New York", text(row, R.id.city_text));
        assertEquals("Plenty of them, get there early", text(row, R.id.comment));
        // Month name and day in the default locale, e.g. a report made on the 5th of some month
        // shows as that month's name followed by "5".
        assertEquals(new SimpleDateFormat("MMMM d").format(nearest.lastTimestamp), text(row, R.id.timestamp));
        // The raw distance value with " mi" appended, unrounded.
        assertEquals(nearest.distance + " mi", text(row, R.id.distance_text));
        assertEquals(R.drawable.ic_shake, icon(row.findViewById(R.id.shake_image)));

        // Tapping a row hides the sheet, opens the viewer and centres the camera on that entry.
        row.performClick();
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_HIDDEN);
        assertEquals(VISIBLE, activity.findViewById(R.id.shake_viewer).getVisibility());
        assertCamera(activity, nearest.latitude, nearest.longitude);

        panel.performClick();
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        // A lone ACTION_UP at (10, 10) on the map view, with zero down time, event time and meta
        // state, must close the expanded sheet.
        mapFragment(activity).getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_HIDDEN);
        panel.performClick();
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        // Back also closes the expanded sheet.
        activity.onBackPressed();
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_HIDDEN);

        // A tap that lands while a new list waits for its layout is dropped
        View last = list.getChildAt(list.getChildCount() - 1);
        ((ShakeAdapter) list.getAdapter()).updateList(new ArrayList<>(entries.subList(0, 1)));
        last.performClick();
        // The viewer stays closed, so the dropped tap opened nothing.
        assertEquals(GONE, activity.findViewById(R.id.shake_viewer).getVisibility());
    }

    @Test
    public void markerOpensTheViewerThenItRefreshesAndKeepsTheDistance() throws Exception {
        setFix(40.7549, -73.9840);
        MainActivity activity = launch();
        waitFor(() -> markers(activity).containsKey(103));
        // The server gets a found report that the app has not loaded, so the viewer shows the
        // loaded data first and the fresh data after its refresh.
        fetch(ShamrockService.getAddEntryV3(103, true, "Back+on"));
        markers(activity).get(103).performClick();

        View viewer = activity.findViewById(R.id.shake_viewer);
        // These checks run straight after the tap, before the refresh, so they still show 103's
        // last loaded report.
        assertEquals(VISIBLE, viewer.getVisibility());
        assertEquals("700 Sixth Lane New York", text(viewer, R.id.address_control));
        assertEquals("No shakes here", text(viewer, R.id.header_text));
        assertEquals("Machine broken again", text(viewer, R.id.comment_text));
        assertEquals("Found: 1", text(viewer, R.id.num_found));
        assertEquals("Not found: 1", text(viewer, R.id.num_not_found));
        String distance = text(viewer, R.id.distance_text);
        // The distance from the fix, e.g. "0.3 miles away": a leading "0." then digits.
        assertTrue(distance.matches("0\\.\\d+ miles away"));

        // The reply keeps a form that the user opened before it came
        viewer.findViewById(R.id.yes_panel).performClick();
        // Found goes from 1 to 2 once the refresh brings the server's new report.
        waitFor(() -> text(viewer, R.id.num_found).equals("Found: 2"));
        assertTrue(((ShakeEntryViewer) viewer).isNewEntryShown());
        assertEquals("They had shakes", text(viewer, R.id.header_text));
        assertEquals("Back on", text(viewer, R.id.comment_text));
        // The refreshed entry comes from the server, yet the distance text stays as computed from
        // the fix.
        assertEquals(distance, text(viewer, R.id.distance_text));

        viewer.findViewById(R.id.close_button).performClick();
        waitFor(() -> markers(activity).containsKey(106));
        markers(activity).get(106).performClick();
        // 106 has no reports: the header is hidden and the no-entries text shows; isShown() also
        // checks that ancestors are visible.
        assertFalse(viewer.findViewById(R.id.header_text).isShown());
        assertTrue(viewer.findViewById(R.id.no_entries).isShown());
    }

    /** Opens the viewer of a location that the server has a report on that the app has not seen. */
    private static View openFreshViewer(MainActivity activity, int locationId, String report) throws Exception {
        // The report is added only after the marker exists, so the app's loaded data lacks it.
        waitFor(() -> markers(activity).containsKey(locationId));
        fetch(ShamrockService.getAddEntryV3(locationId, false, report));
        markers(activity).get(locationId).performClick();
        View viewer = activity.findViewById(R.id.shake_viewer);
        // The comment matching the new report shows the viewer's refresh has landed.
        waitFor(() -> text(viewer, R.id.comment_text).equals(report));
        return viewer;
    }

    @Test
    public void savingAReportSendsItAndUpdatesViewerMarkerAndShare() throws Exception {
        MainActivity activity = launch();
        View viewer = openFreshViewer(activity, 104, "Empty");
        // 104 had no reports, so the one just added is the only not-found.
        assertEquals("Not found: 1", text(viewer, R.id.num_not_found));

        // Clears earlier starts so the null check below sees only what this save starts.
        shadowOf(activity).clearNextStartedActivities();
        viewer.findViewById(R.id.no_panel).performClick();
        assertEquals(VISIBLE, viewer.findViewById(R.id.new_shake).getVisibility());
        viewer.findViewById(R.id.save_button).performClick();
        // A not-found save ends with R.string.entry_added_failed as its message.
        waitForMessage(activity, activity.getString(R.string.entry_added_failed));
        assertEquals("Not found: 2", text(viewer, R.id.num_not_found));
        // The form closes after a save and, without tweet_it, no share is started.
        assertEquals(GONE, viewer.findViewById(R.id.new_shake).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        viewer.findViewById(R.id.yes_panel).performClick();
        ((EditText) viewer.findViewById(R.id.new_comment_text)).setText("Mint & tall");
        // With tweet_it clicked, a share intent follows the save.
        viewer.findViewById(R.id.tweet_it).performClick();
        viewer.findViewById(R.id.save_button).performClick();
        waitForMessage(activity, activity.getString(R.string.entry_added_success));
        assertEquals("Found: 1", text(viewer, R.id.num_found));
        assertEquals("They had shakes", text(viewer, R.id.header_text));
        // A found report switches 104's marker to the shake icon.
        assertEquals(R.drawable.ic_shake, icon(markers(activity).get(104)));

        // Reads the details back from the server through the app's own parser, wrapping the raw
        // bytes in a Volley NetworkResponse; the new report is expected at index 0.
        EntryList saved = EntryList.deserializeFromJson(new com.android.volley.NetworkResponse(
                fetch(ShamrockService.GetLocationDetails(104))));
        assertTrue(saved.entries[0].found);
        assertEquals("Mint & tall", saved.entries[0].comment);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        // The share link's text parameter is social_found formatted with the city.
        assertEquals(activity.getString(R.string.social_found, "New York"), share.getData().getQueryParameter("text"));
    }

    @Test
    public void aFailedSaveReEnablesTheFormAndCancelReturnsToTheHistory() throws Exception {
        MainActivity activity = launch();
        View viewer = openFreshViewer(activity, 102, "Gone");
        viewer.findViewById(R.id.yes_panel).performClick();
        // The server stops after the form is open, so the save request cannot succeed.
        server.stop();
        View save = viewer.findViewById(R.id.save_button);
        save.performClick();
        // The button is disabled as soon as the save starts and stays so until the failure
        // message.
        assertFalse(save.isEnabled());
        waitForMessage(activity, activity.getString(R.string.about_add_error));
        assertTrue(save.isEnabled());
        // After the failure the form stays open with the user's choice.
        assertEquals(VISIBLE, viewer.findViewById(R.id.new_shake).getVisibility());

        // Cancel closes the form and shows the report history again.
        viewer.findViewById(R.id.cancelButton).performClick();
        assertEquals(GONE, viewer.findViewById(R.id.new_shake).getVisibility());
        assertEquals(VISIBLE, viewer.findViewById(R.id.recent_info).getVisibility());
    }

    @Test
    public void navigateOpensAGeoIntentAtTheLocation() throws Exception {
        MainActivity activity = launch();
        waitFor(() -> markers(activity).containsKey(101));
        markers(activity).get(101).performClick();
        activity.findViewById(R.id.navigate_button).performClick();
        Uri uri = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("geo", uri.getScheme());
        // A geo URI starting with 101's coordinates, followed by a query.
        assertTrue(uri.toString().startsWith("geo:40.758,-73.9855?"));
        // Navigating closes the viewer and brings back the add button.
        assertEquals(GONE, activity.findViewById(R.id.shake_viewer).getVisibility());
        waitFor(() -> activity.findViewById(R.id.new_entry_button).getVisibility() == VISIBLE);
    }

    /** Starts the app at a fix, taps the locate button and waits for the message it gives. */
    private static MainActivity findClosest(double latitude, double longitude, String message) throws Exception {
        setFix(latitude, longitude);
        // setFix() granted the permission, so after the welcome is dismissed the locate button
        // appears.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.ok_button).performClick();
        View button = activity.findViewById(R.id.find_closest_button);
        waitFor(() -> button.getVisibility() == VISIBLE);
        button.performClick();
        waitForMessage(activity, message);
        return activity;
    }

    private static String band(int message, double latitude, double longitude, double toLatitude, double toLongitude) {
        // The expected message: the distance between the two points, rounded as the app displays
        // it, formatted into the band string.
        return RuntimeEnvironment.getApplication().getString(message, Double.toString(Utilities.roundForDisplay(
                Utilities.calculateDistanceBetweenTwoPoints(toLatitude, toLongitude, latitude, longitude))));
    }

    @Test
    public void locateMovesToTheClosestShakeAndSaysHowFar() throws Exception {
        MainActivity activity = findClosest(40.7549, -73.9840,
                band(R.string.distance_from_shake_close, 40.7549, -73.9840, 40.7580, -73.9855));
        assertCamera(activity, 40.7580, -73.9855);
    }

    @Test
    public void closestSearchPicksTheDistanceBandOrSaysThereIsNone() throws Exception {
        // Each row holds the message id, the fix, then the expected closest shake; ids are stored
        // as doubles and the int cast gets them back exactly, as any int fits a double.
        double[][] cases = {
                {R.string.distance_from_shake_med, 41.0534, -73.5387, 40.7831, -73.9712},
                {R.string.distance_from_shake_medlng, 42.6526, -73.7562, 40.7831, -73.9712},
                {R.string.distance_from_shake_long, 40.4406, -79.9959, 40.7128, -74.0060},
                {R.string.distance_from_shake_silly, 21.3069, -157.8583, 41.8781, -87.6298},
        };
        for (double[] c : cases) {
            // Each case builds a new activity against the same server.
            findClosest(c[1], c[2], band((int) c[0], c[1], c[2], c[3], c[4]));
        }
        server.stop();
        // A restart with data that gives the app no shake to find, so the search answers
        // error_no_shakes.
        startServer("src/test/resources/unreported.csv");
        findClosest(40.7549, -73.9840, RuntimeEnvironment.getApplication().getString(R.string.error_no_shakes));
    }

    @Test
    public void locateAsksForPermissionAndADenialHidesTheButton() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.ok_button).performClick();
        View button = activity.findViewById(R.id.find_closest_button);
        button.performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The request at launch is still unanswered, so Android answers this one at once, granting nothing
        waitForMessage(activity, activity.getString(R.string.location_error));
        // The denial is fed by hand to the activity's callback under the last request's code.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        waitForMessage(activity, activity.getString(R.string.location_error));
        // After a denial the locate button is hidden.
        assertNotEquals(VISIBLE, button.getVisibility());
    }

    @Test
    public void addButtonListsTheTenNearestAndAPickOpensTheForm() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.ok_button).performClick();
        activity.findViewById(R.id.new_entry_button).performClick();
        View nearby = activity.findViewById(R.id.location_list);
        RecyclerView rows = nearby.findViewById(R.id.nearby_locations);
        waitFor(() -> nearby.getVisibility() == VISIBLE && rows.getChildCount() > 0);
        List<LocationEntry> entries = ((ShakeAdapter) rows.getAdapter()).getList();
        // Ten entries, 101 first, including at least one never reported.
        assertEquals(10, entries.size());
        assertEquals(101, entries.get(0).locationId);
        assertTrue(entries.stream().anyMatch(e -> e.lastTimestamp == null));

        // The report is added after load, so the form's refresh brings "Fresh" in later.
        fetch(ShamrockService.getAddEntryV3(101, true, "Fresh"));
        rows.getChildAt(0).performClick();
        ShakeEntryViewer viewer = activity.findViewById(R.id.shake_viewer);
        assertEquals(VISIBLE, viewer.getVisibility());
        assertTrue(viewer.isNewEntryShown());
        assertEquals("1528 Broadway New York", text(viewer, R.id.address_new_entry));

        // The reply keeps the answer that the user picked before it came
        viewer.findViewById(R.id.no_panel).performClick();
        waitFor(() -> text(viewer, R.id.comment_text).equals("Fresh"));
        assertTrue(viewer.isNewEntryShown());
        // The no answer picked earlier stays picked: the yes panel keeps no background.
        assertNull(viewer.findViewById(R.id.yes_panel).getBackground());
    }

    private static Address address(double latitude, double longitude, String locality) {
        // Only the latitude, longitude and locality are filled, which is all the search reads
        // here.
        Address address = new Address(java.util.Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setLocality(locality);
        return address;
    }

    private static AlertDialog search(MainActivity activity, String text) {
        shadowOf(activity).clickMenuItem(R.id.menu_closest);
        // The dialog just opened by menu_closest is the latest one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.search_text)).setText(text);
        return dialog;
    }

    @Test
    public void searchMovesToTheNearestResultAndNamesIt() throws Exception {
        MainActivity activity = launch();
        // Manhattan comes second, so list order alone cannot be what picks it.
        TestGeocoder.answer = new ArrayList<>(Arrays.asList(
                address(34.0522, -118.2437, "Los Angeles"), address(40.7128, -74.0060, "Manhattan")));
        search(activity, "Main Street").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMessage(activity, activity.getString(R.string.search_action, "Manhattan"));
        assertCamera(activity, 40.7128, -74.0060);
    }

    @Test
    public void searchAnswersEmptyTextNoResultAndGeocoderErrorsAndCancels() throws Exception {
        MainActivity activity = launch();
        // Empty text gives no_search_value.
        search(activity, "").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMessage(activity, activity.getString(R.string.no_search_value));

        // An empty list gives search_none, and a thrown IOException gives search_error.
        TestGeocoder.answer = new ArrayList<>();
        search(activity, "Nowhere").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMessage(activity, activity.getString(R.string.search_none));

        TestGeocoder.broken = true;
        search(activity, "Main Street").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMessage(activity, activity.getString(R.string.search_error));

        AlertDialog dialog = search(activity, "Main Street");
        // The negative button closes the dialog with no search.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void aboutOpensTheAboutScreen() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        ArrayList<View> names = new ArrayList<>();
        about.getWindow().getDecorView().findViewsWithText(names, "Shamrock", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(names.isEmpty());
    }

    /**
     * Opens the app's database file by name, read-only, and counts rows whose text contains the
     * quoted "Opened List"; the % on both sides make LIKE match anywhere.
     */
    private static long stored(String database, String query) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath(database).getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.longForQuery(db, query, new String[] {"%\"Opened List\"%"});
        }
    }

    @Test
    public void eventsReachMixpanelAndAppCenter() throws Exception {
        // App Center starts once in a process: let it start again for this test's app.
        for (Class<?> sdk : new Class<?>[] {AppCenter.class, com.microsoft.appcenter.analytics.Analytics.class, Crashes.class}) {
            // unsetInstance is not public, so it is reached by reflection and called with no
            // instance.
            Method unsetInstance = sdk.getDeclaredMethod("unsetInstance");
            unsetInstance.setAccessible(true);
            unsetInstance.invoke(null);
        }
        MainActivity activity = launch();
        // One panel tap must store exactly one "Opened List" row in each of the two analytics
        // databases.
        activity.findViewById(R.id.list_panel).performClick();
        waitFor(() -> stored("mixpanel", "SELECT count(*) FROM events WHERE data LIKE ?") == 1
                && stored("com.microsoft.appcenter.persistence", "SELECT count(*) FROM logs WHERE log LIKE ?") == 1);
    }

    @Test
    public void backClosesFormViewerListWelcomeAndNearbyListInTurnThenLeaves() throws Exception {
        MainActivity activity = launch();
        View welcome = activity.findViewById(R.id.welcome_viewer);
        // Each Back closes one thing, in the order the test name gives: welcome, nearby list,
        // form, viewer, sheet, then the app.
        activity.onBackPressed();
        assertEquals(GONE, welcome.getVisibility());

        View nearby = activity.findViewById(R.id.location_list);
        RecyclerView rows = nearby.findViewById(R.id.nearby_locations);
        activity.findViewById(R.id.new_entry_button).performClick();
        waitFor(() -> nearby.getVisibility() == VISIBLE && rows.getChildCount() > 0);
        activity.onBackPressed();
        assertEquals(GONE, nearby.getVisibility());

        activity.findViewById(R.id.new_entry_button).performClick();
        waitFor(() -> nearby.getVisibility() == VISIBLE && rows.getChildCount() > 0);
        // Picking a nearby row opens the form; Back then returns to the viewer's history rather
        // than closing the viewer.
        rows.getChildAt(0).performClick();
        ShakeEntryViewer viewer = activity.findViewById(R.id.shake_viewer);
        activity.onBackPressed();
        assertFalse(viewer.isNewEntryShown());
        assertEquals(VISIBLE, viewer.getVisibility());
        activity.onBackPressed();
        assertEquals(GONE, viewer.getVisibility());

        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        activity.findViewById(R.id.list_panel).performClick();
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        activity.onBackPressed();
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_HIDDEN);
        activity.onBackPressed();
        // With nothing left open, Back finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
