/*
 * Boots MainActivity under Robolectric with native graphics against a ShamrockServer started on
 * this machine from a CSV of locations. It grants fine location and presets a GPS fix first. It
 * then pumps the main looper so network replies and map setup can land, draws the window's decor
 * view into a bitmap and saves it as a PNG under target. The service URL is handed over through a
 * system property, so it is set before the activity is built.
 */
package com.solvilin.shamrock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import stubs.server.ShamrockServer;

/**
 * Starts the app as the launcher would, in Robolectric, against the web service replacement in
 * stubs/server, and writes a picture of its window to target/app.png. Not a test: run it with
 * mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Port 0 lets the server take any free port; getServiceUrl() is the only way the chosen
        // port reaches the app.
        ShamrockServer server = ShamrockServer.start(0, Paths.get("stubs/server/locations.csv"));
        System.setProperty("shamrock.service.url", server.getServiceUrl());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7549);
        fix.setLongitude(-73.9840);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // The preset last-known GPS fix is what the app finds when it asks for a location, so the
        // window is drawn around these coordinates.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 150 rounds of a 20 ms real sleep followed by idling the main looper give background
        // threads about 3 seconds to reply and post their results, which then run on the main
        // thread.
        for (int i = 0; i < 150; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View window = activity.getWindow().getDecorView();
        // ARGB_8888 keeps full colour and alpha, and the size follows the decor view as laid out
        // by then.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/app.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 is ignored for PNG, which is lossless anyway.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app's window is drawn in " + file.getAbsolutePath());
        server.stop();
    }
}
