/*
 * Sends each user action as a named event to two analytics services at once, Mixpanel and App
 * Center. Static methods share one Mixpanel instance and one map of super properties.
 * startAnalytics must run first: every public tracking method checks that the Mixpanel instance
 * exists, and until then it does nothing. Each event goes to Mixpanel with its typed properties
 * and then to App Center through trackAppCenterEvent. The location flag is kept as a super
 * property rather than sent as an event, so Mixpanel attaches it to later events.
 */
package com.solvilin.shamrock;

import android.app.Application;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;

public class Analytics {

    /**
     * Null until startAnalytics runs. Every tracking method uses this null check as its sign that
     * analytics has started.
     */
    private static MixpanelAPI mMixpanel;
    /**
     * Super properties collected across calls. It starts with the Environment entry, and
     * setSuperProperty passes the whole map to Mixpanel each time.
     */
    private static HashMap<String, Object> mSuperProperties;

    /**
     * Event names, each sent verbatim to both services, so changing one changes the event name
     * both services record.
     */
    private static final String SessionStart = "Session Started";
    private static final String SearchStarted = "Search Opened";
    private static final String SearchCanceled = "Search Canceled";
    private static final String SearchCompleted = "Search Completed";
    private static final String SearchClosestEvent = "Search Closest";
    private static final String FindLocationEvent = "Add By Location";
    private static final String OpenListEvent = "Opened List";
    private static final String ClosedListEvent = "Closed List";
    private static final String ClosedLocationsEvent = "Closed Locations";
    private static final String ShakeViewerOpenedEvent = "Shake Viewer Opened";
    private static final String ShakeViewerClosedEvent = "Shake Viewer Closed";
    private static final String StartedLoggingEvent = "Started Logging Shake";
    private static final String LoggedShakeEvent = "Logged Shake";
    private static final String NavigationEvent = "Opened Navigation";

    /**
     * Super property key set by setLocationEnabled; it is not an event name.
     */
    private static final String LocationProperty = "Location Enabled";

    /**
     * Must run before any other method here, normally once with the Application. It starts App
     * Center with its analytics and crash modules, fetches the Mixpanel instance and seeds the
     * super property map. Calling it again replaces the local map and discards the entries stored
     * in it earlier.
     */
    public static void startAnalytics(Application app) {

        AppCenter.start(app, "YOUR_APP_CENTER_SECRET",
                com.microsoft.appcenter.analytics.Analytics.class, Crashes.class);

        mMixpanel = MixpanelAPI.getInstance(app, "YOUR_MIXPANEL_TOKEN");
        mSuperProperties = new HashMap<>();
        // Only placed in the map here. It reaches Mixpanel on the first setSuperProperty call,
        // because that is where the whole map is registered.
        mSuperProperties.put("Environment", "Production");

    }

    public static void startSession() {
        // The Mixpanel null check also guards the App Center call, so nothing reaches either
        // service before startAnalytics.
        if (mMixpanel != null) {
            mMixpanel.track(SessionStart);
            trackAppCenterEvent(SessionStart);
        }
    }

    public static void searchStarted() {
        if (mMixpanel != null) {


            mMixpanel.track(SearchStarted);
            trackAppCenterEvent(SearchStarted);
        }
    }

    public static void searchCanceled() {
        if (mMixpanel != null) {


            mMixpanel.track(SearchCanceled);
            trackAppCenterEvent(SearchCanceled);
        }
    }

    /**
     * matches is sent as Result Count. Mixpanel gets the int, and App Center gets its string form,
     * so 3 becomes "3".
     */
    public static void searchCompleted(int matches) {
        if (mMixpanel != null) {

            HashMap<String, Object> properties = new HashMap<>();
            properties.put("Result Count", matches);

            mMixpanel.trackMap(SearchCompleted, properties);
            trackAppCenterEvent(SearchCompleted, properties);

        }
    }

    public static void searchedClosest( boolean found, String distanceRange) {
        if (mMixpanel != null) {

            HashMap<String, Object> properties = new HashMap<>();

            properties.put("Found",found);
            // Distance Range is only added when found is true, so a miss sends just Found=false
            // and distanceRange is ignored.
            if (found) {
                properties.put("Distance Range", distanceRange);
            }


            mMixpanel.trackMap (SearchClosestEvent, properties);
            trackAppCenterEvent(SearchClosestEvent, properties);
        }
    }

    public static void searchedLocation() {
        if (mMixpanel != null) {
            mMixpanel.track(FindLocationEvent);
            trackAppCenterEvent(FindLocationEvent);
        }
    }



    public static void closedLocationList(String source) {
        if (mMixpanel != null) {
            HashMap<String, Object> properties = new HashMap<>();

            properties.put("Method", source);


            mMixpanel.trackMap(ClosedLocationsEvent, properties);
            trackAppCenterEvent(ClosedLocationsEvent, properties);
        }
    }

    /**
     * App Center takes string-valued properties, so each value is converted with toString: Boolean
     * true becomes "true" and int 42 becomes "42".
     */
    private static void trackAppCenterEvent(String event, HashMap<String, Object> properties) {
        HashMap<String, String> stringProperties = new HashMap<>();
        for (String key : properties.keySet()) {
            stringProperties.put(key, properties.get(key).toString());
        }
        com.microsoft.appcenter.analytics.Analytics.trackEvent(event, stringProperties);
    }

    /**
     * Sends seven properties. success goes under the key Found, and locationId goes under
     * Location, the same key that shakeViewerOpened and navigateTapped use.
     */
    public static void loggedShake(boolean success,
                            boolean savedFromLocation,
                            boolean savedFromInput,
                            boolean savedFromDrag,
                            boolean wasTweeted,
                            String entryPoint,
                            int locationId) {
        if (mMixpanel != null) {
            HashMap<String, Object> properties = new HashMap<>();

            properties.put("Found", success);
            properties.put("Tweeted", wasTweeted);
            properties.put("Entry Point", entryPoint);

            properties.put("Tapped Location", savedFromLocation);
            properties.put("Typed Location", savedFromInput);
            properties.put("Dragged Location", savedFromDrag);
            properties.put("Location", locationId);
            mMixpanel.trackMap(LoggedShakeEvent, properties);
            trackAppCenterEvent(LoggedShakeEvent, properties);
        }
    }

    public static void startedLoggingShake() {
        if (mMixpanel != null) {
            mMixpanel.track(StartedLoggingEvent);
            trackAppCenterEvent(StartedLoggingEvent);
        }
    }

    /**
     * Overload for events without properties. Like the other overload, it is only called from
     * inside a caller's Mixpanel null check.
     */
    private static void trackAppCenterEvent(String event) {
        com.microsoft.appcenter.analytics.Analytics.trackEvent(event);
    }

    public static void openedList() {
        if (mMixpanel != null) {
            mMixpanel.track(OpenListEvent);
            trackAppCenterEvent(OpenListEvent);
        }
    }

    public static void closedList(String source) {
        if (mMixpanel != null) {
            HashMap<String, Object> properties = new HashMap<>();

            properties.put("Method", source);

            mMixpanel.trackMap(ClosedListEvent, properties);
            trackAppCenterEvent(ClosedListEvent, properties);
        }
    }

    public static void shakeViewerOpened(String source, int entryNumber, int locationId) {
        if (mMixpanel != null) {
            HashMap<String, Object> properties = new HashMap<>();

            properties.put("Source", source);
            // Index is only recorded when source is exactly "List". ShakeAdapter passes its own
            // source string, so rows from an adapter built with "Locations" send no Index.
            if (source.equals("List")) {
                properties.put("Index", entryNumber);
            }

            properties.put("Location", locationId);

            mMixpanel.trackMap(ShakeViewerOpenedEvent, properties);
            trackAppCenterEvent(ShakeViewerOpenedEvent, properties);
        }
    }

    public static void shakeViewerClosed(String source) {
        if (mMixpanel != null) {
            HashMap<String, Object> properties = new HashMap<>();


            properties.put("Method", source);

            mMixpanel.trackMap(ShakeViewerClosedEvent, properties);
            trackAppCenterEvent(ShakeViewerClosedEvent, properties);
        }

    }

    public static void navigateTapped(int locationId) {
        if (mMixpanel != null) {
            HashMap<String, Object> properties = new HashMap<>();

            properties.put("Location", locationId);

            mMixpanel.trackMap(NavigationEvent, properties);
            trackAppCenterEvent(NavigationEvent, properties);
        }
    }

    /**
     * Stored as a super property, so the flag rides along on later Mixpanel events instead of
     * being its own event. App Center never receives it.
     */
    public static void setLocationEnabled(boolean enabled) {
        setSuperProperty(LocationProperty, enabled);
    }

    private static void setSuperProperty(String property, Object value) {
        // Before startAnalytics the value is dropped, not queued. mSuperProperties is also still
        // null at that point, so this check guards the put as well.
        if (mMixpanel != null) {
            mSuperProperties.put(property, value);
            mMixpanel.registerSuperPropertiesMap(mSuperProperties);
        }
    }
}
