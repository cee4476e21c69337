/*
 * Robolectric tests of the lap screen, driven through Launcher's fix, satellites, later and click
 * helpers. They cover the checks before a lap race starts, laps closing back at the start with the
 * best time and a shared parent in the table, and an accelerometer reading starting a waiting
 * race.
 */
package com.dravalio.speedlogic;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;

import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import static com.dravalio.speedlogic.Launcher.click;
import static com.dravalio.speedlogic.Launcher.fix;
import static com.dravalio.speedlogic.Launcher.later;
import static com.dravalio.speedlogic.Launcher.launch;
import static com.dravalio.speedlogic.Launcher.open;
import static com.dravalio.speedlogic.Launcher.satellites;
import static com.dravalio.speedlogic.Launcher.string;
import static com.dravalio.speedlogic.Launcher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LapTest {

    @Test
    public void setStartAndStartNeedAFixAStartPointAndFiveSatellites() {
        Main main = launch();
        open(main, R.id.menuLap);
        // With no fix yet, both buttons refuse with messageNoData.
        click(main, R.id.btnSetStart);
        assertEquals(string(R.string.messageNoData), ShadowToast.getTextOfLatestToast());
        click(main, R.id.btnStartLap);
        assertEquals(string(R.string.messageNoData), ShadowToast.getTextOfLatestToast());

        fix(0, 32.0, 35.0, 5);
        click(main, R.id.btnSetStart);
        assertEquals(string(R.string.messageStartIsSet), ShadowToast.getTextOfLatestToast());
        // Four satellites are one short of the five a start needs, so the race stays unstarted and
        // the button keeps its start label.
        satellites(4);
        click(main, R.id.btnStartLap);
        assertEquals(string(R.string.messageLowSignal), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.tvStartRace), text(main, R.id.btnStartLap));
    }

    @Test
    public void lapsCloseBackAtTheStartAfter15sShowTheBestAndShareOneParent() {
        Main main = launch();
        Launcher.lap(main);
        // a second, faster lap
        later(7000);
        fix(24, 32.001, 35.0, 5);
        later(8500);
        fix(22, 32.0, 35.0, 5);
        // The counter reads 3 after two closed laps.
        assertEquals("3", text(main, R.id.tvLap));
        assertTrue(text(main, R.id.tvTimeBest).matches("00:15\\.5\\d"));
        // 86.4 is 24 × 3.6, from the fastest fix above.
        assertEquals("86.4", text(main, R.id.tvSpeedMaxLaps));

        // Once the race is stopped, the later return to the start after 16 s closes no lap, so the
        // counter stays at 3.
        click(main, R.id.btnStartLap);
        assertEquals(string(R.string.tvStartRace), text(main, R.id.btnStartLap));
        later(16000);
        fix(21, 32.0, 35.0, 5);
        assertEquals("3", text(main, R.id.tvLap));

        SQLiteDatabase db = App.getSQLiteDatabase();
        // Two laps are stored under one parent, and the later one, lap 2, took 15550 ms within 50.
        try (Cursor cursor = db.rawQuery("select type, parent, lap, time from races order by id", null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(3, cursor.getInt(0));
            int parent = cursor.getInt(1);
            cursor.moveToNext();
            assertEquals(parent, cursor.getInt(1));
            assertEquals(2, cursor.getInt(2));
            assertEquals(15550, cursor.getInt(3), 50);
        } finally {
            db.close();
        }
    }

    @Test
    public void theAccelerometerShowsItsValueAndStartsAWaitingLapRace() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(App.getSensorManager()).addSensor(accelerometer);
        Preferences.putBool(Preferences.USE_ACCELEROMETER, true);
        Main main = launch();
        open(main, R.id.menuLap);
        satellites(5);
        fix(0, 32.0, 35.0, 5);
        click(main, R.id.btnStartLap);
        // A flat reading, then one with 5 added on the y axis.
        shadowOf(App.getSensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        shadowOf(App.getSensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 5, 9.8f}).build());
        assertEquals("4.00", text(main, R.id.tvAccelerationValue));
        // Six ticks of 155 ms, 930 ms in all, fit in the 1000 ms, so the clock started when the
        // accelerometer reading came in.
        later(1000);
        // the clock ticks every 155 ms
        assertEquals("00:00.93", text(main, R.id.tvTimeCurrent));
    }
}
