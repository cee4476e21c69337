/*
 * Robolectric tests of the speedometer and night screens. Input comes from Launcher.fix, shadow
 * sensors and a sticky battery broadcast. They check mileage counting, its storage and reset, the
 * clock, battery and tap-cycled sensor field, and night mode's mirrored digital speed and toolbar
 * colour. Preferences are set before launch, since Main reads them on start. Later changes are
 * picked up when a screen is opened again.
 */
package com.dravalio.speedlogic;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static com.dravalio.speedlogic.Launcher.click;
import static com.dravalio.speedlogic.Launcher.fix;
import static com.dravalio.speedlogic.Launcher.launch;
import static com.dravalio.speedlogic.Launcher.open;
import static com.dravalio.speedlogic.Launcher.string;
import static com.dravalio.speedlogic.Launcher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeedometerTest {

    /**
     * Opened from Race Pro, whose layout shares some of its ids.
     */
    private static Main speedometer() {
        Main main = launch();
        // Going through Race Pro first means the speedometer replaces a layout that shares ids, so
        // a lookup that found Race Pro's views would fail the checks.
        open(main, R.id.menuRacePro);
        open(main, R.id.menuSpeedometer);
        return main;
    }

    @Test
    public void mileageAddsOnlyLongAccurateMovingStepsKeepsThemAndClears() {
        Main main = speedometer();
        // The first fix adds nothing; it only sets the starting point.
        fix(10, 32.0, 35.0, 5);
        // 1109 m moving: counted
        fix(10, 32.01, 35.0, 5);
        // 1109 m with a 20 m accuracy, then nearly standing: not counted
        fix(10, 32.02, 35.0, 20);
        fix(0.2f, 32.03, 35.0, 5);
        // 4 m steps: never counted
        fix(10, 32.03004, 35.0, 5);
        fix(10, 32.03008, 35.0, 5);
        // Only the first 1109 m step counted, shown in km with one decimal as 001.1.
        assertEquals("001.1", text(main, R.id.tvMileage));
        // The default of 0 means the check passes only if the mileage was stored, within 1 m of
        // 1109.
        assertEquals(1109, Preferences.getFloat(Preferences.MILEAGE, 0), 1);

        // A new launch within the same test; Preferences persist, so the screen starts at the
        // stored 001.1.
        main = speedometer();
        assertEquals("001.1", text(main, R.id.tvMileage));
        // Opened again, it goes on from the stored mileage.
        fix(10, 32.0, 35.0, 5);
        // After reopening, the first fix again adds nothing, so only this one adds 1109 m: 1109 +
        // 1109 = 2218 m, shown as 002.2.
        fix(10, 32.01, 35.0, 5);
        assertEquals("002.2", text(main, R.id.tvMileage));
        click(main, R.id.rlMileage);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        assertEquals("000.0", text(main, R.id.tvMileage));
        // The default of 1 makes the check pass only if a zero was actually written, not just if
        // the key is missing.
        assertEquals(0, Preferences.getFloat(Preferences.MILEAGE, 1), 0);
    }

    @Test
    public void clockBatteryAndAmbientSensorsShowAndTheSensorCyclesOnTap() {
        // Time format 2 is expected to give the 12-hour hh:mm form checked below.
        Preferences.putInt(Preferences.TIME_FORMAT, 2);
        ShadowSensorManager sensors = shadowOf(App.getSensorManager());
        Sensor temperature = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        Sensor humidity = ShadowSensor.newInstance(Sensor.TYPE_RELATIVE_HUMIDITY);
        // All three sensors are added before launch so the screen finds them when it opens.
        sensors.addSensor(temperature);
        sensors.addSensor(pressure);
        sensors.addSensor(humidity);
        Main main = speedometer();
        assertEquals(new SimpleDateFormat("hh:mm", Locale.US).format(new Date()), text(main, R.id.tvTime));

        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 77));
        // idle delivers the sticky broadcast to the screen on the main looper before the battery
        // text is read.
        Launcher.idle();
        assertEquals("77%", text(main, R.id.tvBattery));

        // Temperature is the first sensor shown.
        assertEquals(string(R.string.tvTemp), text(main, R.id.tvSensorName));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(temperature, new float[]{21.5f}).build());
        assertEquals("21.5°", text(main, R.id.tvSensorValue));
        click(main, R.id.rlSensor);
        assertEquals(string(R.string.tvPressure), text(main, R.id.tvSensorName));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[]{1013}).build());
        // 1013 hPa is about 759.8 mmHg, and the screen shows 759.
        assertEquals("759", text(main, R.id.tvSensorValue));
        click(main, R.id.rlSensor);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(humidity, new float[]{45.6f}).build());
        // 45.6 shows as 45%, with the fraction dropped.
        assertEquals("45%", text(main, R.id.tvSensorValue));
        click(main, R.id.rlSensor);
        // The third tap wraps back to temperature.
        assertEquals(string(R.string.tvTemp), text(main, R.id.tvSensorName));
    }

    @Test
    public void nightShowsTheSpeedMirroredInTheDigitalFontAndRecoloursTheToolbar() {
        Preferences.putBool(Preferences.NIGHT_MODE_MIRROR, true);
        Preferences.putBool(Preferences.NIGHT_MODE_DIGITAL_FONT, true);
        Main main = launch();
        open(main, R.id.menuNight);
        // 25 shows as 90, which is 25 × 3.6, with no decimal on the night screen.
        fix(25, 32.0, 35.0, 5);
        TextView speed = main.findViewById(R.id.tvSpeedValue);
        assertEquals("90", speed.getText().toString());
        // A scaleX of -1 draws the text mirrored left to right.
        assertEquals(-1, speed.getScaleX(), 0);
        ShadowLegacyTypeface font = Shadow.extract(speed.getTypeface());
        assertEquals("fonts/digital.ttf", font.getFontDescription().getFamilyName());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(ContextCompat.getColor(main, R.color.night), ((ColorDrawable) toolbar.getBackground()).getColor());

        open(main, R.id.menuSpeedometer);
        // Leaving night mode drops the solid night colour from the toolbar.
        assertFalse(toolbar.getBackground() instanceof ColorDrawable);

        // Changed after launch; it is read again when night mode opens.
        Preferences.putBool(Preferences.NIGHT_MODE_MIRROR, false);
        open(main, R.id.menuNight);
        assertTrue(((TextView) main.findViewById(R.id.tvSpeedValue)).getScaleX() > 0);
    }
}
