/*
 * Shows speed, mileage, clock, battery, satellites and an environment sensor reading on the
 * speedometer layout. The constructor looks up the views, reads unit and format settings once, and
 * then draws the clock, a zero speed and the stored mileage, so a settings change shows only in a
 * new instance. Sensors writes directly into the exposed views and calls setSpeed, setMileage and
 * setTime as data arrives.
 */
package com.dravalio.speedlogic.speedometer;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Preferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Dashboard {
    /**
     * Read by the sensor listener in Sensors, where 2 selects Fahrenheit.
     */
    final int tempUnits;

    private final TextView tvSpeed, tvMileage, tvTime;

    final TextView tvSensorName, tvSensorValue, tvBattery, tvSatellites;

    final RelativeLayout rlMileage, rlSensor;

    /**
     * App.now value of the last drawn speed, used to throttle redraws.
     */
    private long speedUpdate;

    private final float speedConverter;
    private double mileageConverter;

    private final int timeUnits;

    /**
     * True while the last drawn speed was zero.
     */
    private boolean speedIdle;

    Dashboard(View layout) {
        tvSpeed = layout.findViewById(R.id.tvSpeed);
        tvMileage = layout.findViewById(R.id.tvMileage);

        tvSensorName = layout.findViewById(R.id.tvSensorName);
        tvSensorValue = layout.findViewById(R.id.tvSensorValue);

        tvTime = layout.findViewById(R.id.tvTime);
        tvBattery = layout.findViewById(R.id.tvBattery);
        tvSatellites = layout.findViewById(R.id.tvSatellites);

        rlMileage = layout.findViewById(R.id.rlMileage);
        rlSensor = layout.findViewById(R.id.rlSensor);

        final int speedUnit = App.getSpeedUnit();
        timeUnits = Preferences.getInt(Preferences.TIME_FORMAT, Preferences.TIME_FORMAT_24_HOURS);
        tempUnits = Preferences.getInt(Preferences.TEMPERATURE_UNITS, Preferences.TEMP_CELSIUS);

        speedConverter = App.getSpeedConverter();
        // Converts the metre totals kept by Sensors into the display unit: 0.001 for kilometers,
        // 0.00062 for miles, 0.00053 for any other unit.
        mileageConverter = speedUnit == Preferences.SPEED_UNITS_KILOMETERS ? 0.001 : speedUnit == Preferences.SPEED_UNITS_MILES ? 0.00062 : 0.00053;

        // Starting at 0 lets the first setSpeed call pass the time check.
        speedUpdate = 0;

        speedIdle = true;

        setTime();
        // Draws "0.0": the idle test fails, but the time check passes because speedUpdate is 0.
        setSpeed(0);
        setMileage(Preferences.getFloat(Preferences.MILEAGE, 0));
    }

    public void setSpeed(float speed) {
        final long time = App.now();
        // Redraws at most once per 200 App.now units, except that the first zero after a moving
        // value is drawn at once. Example: 50 drawn at 1000, 0 at 1050 drawn immediately, another
        // 0 at 1100 skipped because the display is already idle.
        if ((speed == 0 && !speedIdle) || time - speedUpdate > 200) {
            speedIdle = speed == 0;
            speedUpdate = time;
            // The raw speed is scaled by App.getSpeedConverter and shown with one decimal.
            tvSpeed.setText(App.f("%.1f", speed * speedConverter));
        }
    }

    void setMileage(float distance) {
        // Pads to five characters with leading zeros: 12345 m in kilometers gives 12.345, shown as
        // "012.3".
        tvMileage.setText(App.f("%05.1f", distance * mileageConverter));
    }

    void setTime() {
        // A stored 2 selects 12-hour "hh:mm"; every other value gives 24-hour "HH:mm". Locale.US
        // keeps Western digits.
        tvTime.setText(new SimpleDateFormat(timeUnits == 2 ? "hh:mm" : "HH:mm", Locale.US).format(new Date()));
    }
}
