/*
 * Exercises the Race and Race Pro screens by feeding phone fixes, GNSS status and accelerometer
 * events through Launcher, then reading the results back from the race log and the value fields.
 * Checkpoints, units and warnings are set in Preferences before launch(), so the screen reads them
 * when it is built. Speeds passed to fix() are in m/s, and the screens show them in km/h unless
 * miles are chosen.
 */
package com.dravalio.speedlogic;

import android.content.DialogInterface;
import android.hardware.Sensor;
import android.support.v7.app.AlertDialog;

import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import static com.dravalio.speedlogic.Launcher.click;
import static com.dravalio.speedlogic.Launcher.dialogMessage;
import static com.dravalio.speedlogic.Launcher.fix;
import static com.dravalio.speedlogic.Launcher.later;
import static com.dravalio.speedlogic.Launcher.launch;
import static com.dravalio.speedlogic.Launcher.open;
import static com.dravalio.speedlogic.Launcher.satellites;
import static com.dravalio.speedlogic.Launcher.string;
import static com.dravalio.speedlogic.Launcher.text;
import static com.dravalio.speedlogic.Launcher.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RaceTest {

    /**
     * The race log, one line per entry, spaces folded.
     */
    static String log(Main main) {
        // The log separates fields with en spaces; they become plain spaces and runs fold to one,
        // so patterns can use single spaces.
        return text(main, R.id.tvRaceLog).replace('\u2002', ' ').replaceAll(" +", " ");
    }

    @Test
    public void aRaceStartsOnMovementAndFinishesSpeedAndDistanceCheckpoints() {
        Main main = launch();
        Launcher.race(main);
        String log = log(main);
        // Newest entry first: finish, top speed (30 m/s = 108 km/h), each checkpoint with its time
        // and its distance or speed, then the start lines.
        assertTrue(log, log.matches("(?s)Race finished\nTop speed 108.0 km/h\n0 - 100 km/h 1\\.5\\d s 33 m\n"
                + "60 ft 2\\.0\\d s 108.0 km/h\nRace started.\nWaiting for movement…\n.*"));
        assertEquals("2 of 2", text(main, R.id.tvCheckpointsValue));
        // 0.0003° of latitude is about 33.4 m, shown as 33.
        assertEquals("33", text(main, R.id.tvDistanceValue));
        // After the finish the button is back to its start label.
        assertEquals(string(R.string.tvStartRace), text(main, R.id.btnStartLap));
    }

    @Test
    public void intervalsWaitForTheirStartSpeedAndBrakingEndsNearAStop() {
        Preferences.putBool(Preferences.POINT_50_100, true);
        // Custom checkpoint: braking from 100 to 0
        Preferences.putInt(Preferences.POINT_CUSTOM_START, 10);
        Main main = launch();
        satellites(5);
        click(main, R.id.btnStartLap);
        // 10 m/s is 36 km/h, under the 50 km/h start of the 50 - 100 interval, so nothing starts
        // yet.
        fix(10, 32.0, 35.0, 5);
        // 16.7 m/s is about 60.1 km/h, past 50 km/h, which starts the 50 - 100 interval.
        fix(16.7f, 32.0, 35.0, 5);
        later(3000);
        // 30.6 m/s is about 110.2 km/h, the top speed; it finishes 50 - 100 about 3 s later and
        // starts braking from 100.
        fix(30.6f, 32.001, 35.0, 5);
        later(2000);
        // 0.5 m/s is 1.8 km/h, near enough a stop to end braking; 0.0005° of latitude is about
        // 55.6 m.
        fix(0.5f, 32.0015, 35.0, 5);
        String log = log(main);
        // Distance counts from the first accurate fix after the start.
        assertTrue(log, log.matches("(?s)Race finished\nTop speed 110.2 km/h\nBraking 100 - 0 km/h 2\\.0\\d s 55 m\n"
                + "50 - 100 km/h 3\\.0\\d s 0 m\nRace started 100 - 0 km/h\nRace started 50 - 100 km/h\nRace started.\n"
                + "Waiting for the start speed…\n.*"));
    }

    @Test
    public void regularMileageAddsUpShortStepsWholly() {
        // Regular mileage: the steps are added up
        Preferences.putInt(Preferences.MILEAGE_TYPE, 2);
        // 330 ft is about 100 m, beyond the 22 m covered, so no checkpoint ends the race during
        // these fixes.
        Preferences.putBool(Preferences.POINT_330_FT, true);
        Main main = launch();
        satellites(5);
        click(main, R.id.btnStartLap);
        // 20 steps of 1.1 m, as frequent fixes give
        for (int i = 0; i <= 20; i++) fix(5, 32.0 + i * 0.00001, 35.0, 5);
        // 20 steps of about 1.11 m add up to about 22.2 m, shown as 22.
        assertEquals("22", text(main, R.id.tvDistanceValue));
    }

    @Test
    public void noCheckpointOrALowSignalStopsTheStartAndTheButtonStopsEarly() {
        // With the warning on, the satellite count is checked when a race starts.
        Preferences.putBool(Preferences.SATELLITES_WARNING, true);
        Main main = launch();
        click(main, R.id.btnStartLap);
        // No checkpoint is chosen yet, so the start is refused.
        assertEquals(string(R.string.messageCheckpointsError), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        Preferences.putBool(Preferences.POINT_0_60, true);
        // Four satellites draw the low-signal warning here.
        satellites(4);
        click(main, R.id.btnStartLap);
        assertEquals(string(R.string.messageLowSignal), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Launcher.idle();
        // The neutral button turns the warning off in the stored setting, so the next press starts
        // the race.
        assertFalse(Preferences.getBool(Preferences.SATELLITES_WARNING, true));

        click(main, R.id.btnStartLap);
        assertEquals(string(R.string.tvStopRace), text(main, R.id.btnStartLap));
        // A second press stops the race before any movement.
        click(main, R.id.btnStartLap);
        assertEquals(string(R.string.tvStartRace), text(main, R.id.btnStartLap));
        // The stop is logged as a finish on top of the waiting line.
        assertTrue(log(main).startsWith("Race finished\nWaiting for movement…"));

        // Rebuilt with the screen, as on a rotation, the dialog keeps its message.
        Preferences.putBool(Preferences.POINT_0_60, false);
        // No checkpoint again, so this press opens the error dialog before the screen is rebuilt.
        click(main, R.id.btnStartLap);
        main.recreate();
        Launcher.idle();
        assertEquals(string(R.string.messageCheckpointsError), dialogMessage());
    }

    @Test
    public void raceProShowsUnitHeadingsAndResultsOpenHistory() {
        // Miles are chosen before launch so the screen is built with them.
        Preferences.putInt(Preferences.SPEED_UNITS, Preferences.SPEED_UNITS_MILES);
        Main main = launch();
        open(main, R.id.menuRacePro);
        assertEquals("Speed (mph)", text(main, R.id.tvSpeed));
        assertEquals("Mileage (ft)", text(main, R.id.tvMileage));
        // On Race Pro this button leads to the History screen.
        click(main, R.id.btnSetStart);
        assertEquals(string(R.string.menuHistory), title(main));
    }

    @Test
    public void theAccelerometerShowsItsValueAndStartsAWaitingRace() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registered with the app's sensor manager, so the screen can find and listen to this
        // accelerometer.
        shadowOf(App.getSensorManager()).addSensor(accelerometer);
        Preferences.putBool(Preferences.USE_ACCELEROMETER, true);
        Preferences.putBool(Preferences.POINT_0_100, true);
        Main main = launch();
        satellites(5);
        click(main, R.id.btnStartLap);
        // The first event carries only gravity on z; the second adds 5 m/s² on x, and the screen
        // shows 4.00 for it.
        shadowOf(App.getSensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        shadowOf(App.getSensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{5, 0, 9.8f}).build());
        assertEquals("4.00", text(main, R.id.tvAccelerationValue));
        // The acceleration alone, with no moving GPS fix, takes the race out of waiting.
        assertTrue(log(main).startsWith("Race started."));
    }
}
