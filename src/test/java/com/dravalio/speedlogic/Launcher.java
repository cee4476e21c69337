package com.dravalio.speedlogic;

import android.Manifest;
import android.app.Dialog;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Instant;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts Main as a user who has passed the welcome screen, opens drawer items and feeds phone GPS
 * fixes.
 */
final class Launcher {
    private Launcher() {
    }

    static Main launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Preferences.putBool(Preferences.SHOW_WELCOME_SCREEN, false);
        today();
        // Mounted storage with Downloads inside it, as on a device
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        return main;
    }

    /**
     * Sets the app's clock, which tests move by hand, to the time of day.
     */
    static void today() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    /**
     * Taps a drawer item, as NavigationView does.
     */
    static void open(Main main, int menuId) {
        NavigationView navigationView = main.findViewById(R.id.nav_view);
        navigationView.getMenu().performIdentifierAction(menuId, 0);
        idle();
    }

    static String title(Main main) {
        return String.valueOf(((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
    }

    static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static void click(Main main, int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /**
     * A phone GPS fix: speed in m/s.
     */
    static void fix(float speed, double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed(speed);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(App.getLocationManager()).simulateLocation(location);
        idle();
    }

    /**
     * A GNSS status with this many satellites used in the fix.
     */
    static void satellites(int count) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < count; i++)
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, true, false, 0, false, 0);
        shadowOf(App.getLocationManager()).simulateGnssStatus(builder.build());
        idle();
    }

    /**
     * Lets time pass on the app's clock, running what falls due.
     */
    static void later(long milliseconds) {
        ShadowLooper.idleMainLooper(milliseconds, TimeUnit.MILLISECONDS);
    }

    /**
     * A race on the Race screen with the 0 - 100 km/h and 60 ft checkpoints: 18 km/h, then 108
     * km/h 2 s later and 33 m on, which finishes both.
     */
    static void race(Main main) {
        Preferences.putBool(Preferences.POINT_0_100, true);
        Preferences.putBool(Preferences.POINT_60_FT, true);
        satellites(6);
        click(main, R.id.btnStartLap);
        fix(5, 32.0, 35.0, 5);
        later(2000);
        fix(30, 32.0003, 35.0, 5);
    }

    /**
     * One lap of 16 s on the Lap screen: start point, away at 79.2 km/h, back at the start point
     * at 75.6 km/h; the session goes on.
     */
    static void lap(Main main) {
        open(main, R.id.menuLap);
        satellites(6);
        fix(0, 32.0, 35.0, 5);
        click(main, R.id.btnSetStart);
        click(main, R.id.btnStartLap);
        fix(20, 32.0, 35.0, 5);
        later(8000);
        fix(22, 32.001, 35.0, 5);
        later(8000);
        fix(21, 32.0, 35.0, 5);
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * The latest dialog's message, or null when no dialog is showing.
     */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        View message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : ((TextView) message).getText().toString();
    }

    /**
     * Runs the main looper until the condition holds, for work done on the app's own threads.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        // Counted, not timed: the clock here is the app's, which stands still.
        for (int tries = 0; !condition.call(); tries++) {
            if (tries == 500) throw new AssertionError("Timed out");
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Taps a row of the list in the latest dialog.
     */
    static void choose(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        idle();
    }

    static String string(int id) {
        return App.getAppString(id);
    }
}
