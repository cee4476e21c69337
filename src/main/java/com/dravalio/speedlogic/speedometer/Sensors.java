/*
 * Feeds the dashboard from location updates, one environment sensor and battery and clock
 * broadcasts. onLocChanged and onSatChanged override base-class callbacks; onLocChanged adds up
 * travelled distance in metres and persists the total on every counted step. setListeners(true)
 * attaches tap handlers, picks and registers a sensor and registers the broadcast receiver, and
 * setListeners(false) removes them. Tapping the sensor area steps from temperature to pressure to
 * humidity and back, while tapping the mileage area opens the clear-mileage dialog.
 */
package com.dravalio.speedlogic.speedometer;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.BatteryManager;
import android.view.View;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.connections.ConnectionSensors;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

/* Sensors */

class Sensors extends ConnectionSensors {
    private BatteryTimeReceiver batteryTimeReceiver;

    private LayoutListener layoutListener;

    private SensorListener sensorListener;

    /**
     * Current Sensor.TYPE_* value, or -1 when no sensor has been chosen.
     */
    private int sensor;

    /**
     * Reference to this instance that the tap listener hands to the clear-mileage dialog.
     */
    private Sensors sensors;

    private Main main;

    private Dashboard dashboard;

    private FragmentManager fragmentManager;

    private float mileage;

    /**
     * Last fix; a latitude of 0 means there is no previous fix to measure from.
     */
    private double latitude, longitude;

    Sensors(Main main, Dashboard dashboard, FragmentManager fragmentManager) {
        super(main, fragmentManager, UPDATE_SPEED_LOC_SAT);
        this.main = main;
        this.dashboard = dashboard;
        this.fragmentManager = fragmentManager;
        latitude = 0;
        longitude = 0;
        // Goes on from the stored mileage, which the dashboard shows.
        mileage = Preferences.getFloat(Preferences.MILEAGE, 0);
        sensors = this;
    }

    // Find and set default sensor

    private void setDefaultSensor() {
        // When nothing is stored (-1), probes temperature, pressure and humidity in that order,
        // and saves and uses the first one the device has. If none exist, nothing is stored and no
        // listener is made, so the next enable probes again. A stored value below -1 also creates
        // no listener.
        final SensorManager sensorManager = App.getSensorManager();

        // Read default sensor value from preferences
        sensor = Preferences.getInt(Preferences.SPEEDOMETER_SENSOR_TYPE, -1);
        if (sensor == -1) {
            int primarySensor = 0;
            // Try to find preferred sensors
            final int[] sensors = new int[]{Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_PRESSURE, Sensor.TYPE_RELATIVE_HUMIDITY};
            for (int sensorType : sensors)
                if (sensorManager.getDefaultSensor(sensorType) != null) {
                    primarySensor = sensorType;
                    Preferences.putInt(Preferences.SPEEDOMETER_SENSOR_TYPE, sensorType);
                    break;
                }
            // If any of these sensors are found, use it. If not - do not initialize sensor listener
            if (primarySensor > 0) {
                sensor = primarySensor;
                sensorListener = new SensorListener();
                setSensor(sensor);
            }
        } else if (sensor > -1) {
            sensorListener = new SensorListener();
            setSensor(sensor);
        }
    }

    // Set selected sensor

    @SuppressWarnings("ConstantConditions")
    private void setSensor(int sensorType) {
        // Unregisters the listener from every sensor first, so switching never leaves two sensors
        // feeding the same label.
        final SensorManager sensorManager = App.getSensorManager();
        if (sensorListener != null) sensorManager.unregisterListener(sensorListener);
        // Save sensor to settings
        Preferences.putInt(Preferences.SPEEDOMETER_SENSOR_TYPE, sensorType);
        dashboard.tvSensorValue.setText(R.string.valueEmpty);
        // Cases
        if (sensorType != Sensor.TYPE_PRESSURE) {
            switch (sensorType) {
                case Sensor.TYPE_RELATIVE_HUMIDITY:
                    sensor = Sensor.TYPE_RELATIVE_HUMIDITY;
                    dashboard.tvSensorName.setText(R.string.tvHumidity);
                    break;
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    sensor = Sensor.TYPE_AMBIENT_TEMPERATURE;
                    dashboard.tvSensorName.setText(R.string.tvTemp);
                    break;
            }
        } else {
            sensor = Sensor.TYPE_PRESSURE;
            dashboard.tvSensorName.setText(R.string.tvPressure);
        }

        // If the device lacks this sensor, the value label stays at valueEmpty and nothing is
        // registered.
        final Sensor currentSensor = sensorManager.getDefaultSensor(sensor);
        if (currentSensor != null && sensorListener != null) {
            sensorManager.registerListener(sensorListener, currentSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    // Clear mileage

    void clearMileage() {
        // Zeroing the position marks "no previous fix", so the next step is not measured from the
        // old point.
        latitude = 0;
        longitude = 0;
        mileage = 0;
        Preferences.putFloat(Preferences.MILEAGE, 0);
        dashboard.setMileage(0);
    }

    // Location changed

    @Override
    public void onLocChanged(float speed, double latitude, double longitude, float accuracy, String raw) {
        // Distance counts only with a previous fix, speed above 1 and accuracy at most 15. A step must
        // exceed 5 m. Because the position is always updated, repeated 4 m steps are never
        // counted.
        if (this.latitude != 0 && speed > 1f && accuracy <= 15) {
            // distanceBetween writes the distance in metres to index 0, then bearings.
            final float[] result = new float[3];
            Location.distanceBetween(this.latitude, this.longitude, latitude, longitude, result);
            if (result[0] > 5) {
                mileage += result[0];
                dashboard.setMileage(mileage);
                Preferences.putFloat(Preferences.MILEAGE, mileage);
            }
        }
        this.latitude = latitude;
        this.longitude = longitude;

        // Speed is passed on for every fix, whether or not distance was counted.
        dashboard.setSpeed(speed);
    }

    @Override
    public void onSatChanged(int satellites) {
        // Shown as a plain count.
        dashboard.tvSatellites.setText(String.valueOf(satellites));
    }

    @Override
    public void setListeners(boolean enable) {
        // The base class sets up its own listeners first.
        super.setListeners(enable);

        // An exception here is logged, and the steps after it are skipped.
        try {
            if (enable) {
                layoutListener = new LayoutListener();
                dashboard.rlMileage.setOnClickListener(layoutListener);
                dashboard.rlSensor.setOnClickListener(layoutListener);

                // Runs on every enable, so a sensor chosen by tapping is restored from
                // preferences.
                setDefaultSensor();

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_TIME_TICK);
                intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

                batteryTimeReceiver = new BatteryTimeReceiver();
                // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the
                // current level at once.
                main.registerReceiver(batteryTimeReceiver, intentFilter);
            } else {
                // Mirrors the enable branch step by step; each removal is guarded in case enabling
                // stopped partway.
                if (sensorListener != null) App.getSensorManager().unregisterListener(sensorListener);
                if (batteryTimeReceiver != null) main.unregisterReceiver(batteryTimeReceiver);
                if (layoutListener != null) {
                    dashboard.rlMileage.setOnClickListener(null);
                    dashboard.rlSensor.setOnClickListener(null);
                }
            }
        } catch (Exception e) {
            App.e(e);
        }
    }

    // Listens events for temperature, humidity, pressure

    private class SensorListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            String value = "";

            // Switches on the current sensor field rather than on the event's sensor.
            switch (sensor) {
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    if (dashboard.tempUnits == 2) {
                        // Fahrenheit truncated to an integer: 21.5 °C gives 70.7, shown as "70°".
                        value = App.f("%d°", (int) (event.values[0] * 1.8 + 32));
                    } else {
                        value = App.f("%.1f°", event.values[0]);
                    }
                    break;
                case Sensor.TYPE_PRESSURE:
                    // Converts hPa to mmHg and truncates: 1013 hPa gives 759.
                    value = String.valueOf((int) (event.values[0] * 0.75006));
                    break;
                case Sensor.TYPE_RELATIVE_HUMIDITY:
                    // Relative humidity truncated to a whole percent.
                    value = App.f("%d%%", (int) event.values[0]);
                    break;
            }
            dashboard.tvSensorValue.setText(value);
        }
    }

    // OnClick layout listener

    private class LayoutListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.equals(dashboard.rlMileage)) {
                Dialogs dialogs = new Dialogs();
                dialogs.setSensors(sensors);
                // The tag "MILEAGE" names the dialog in the fragment manager.
                dialogs.show(fragmentManager, "MILEAGE");
            } else if (v.equals(dashboard.rlSensor)) {
                // Cycles temperature to pressure to humidity to temperature; with no sensor chosen
                // (-1), a tap does nothing.
                switch (sensor) {
                    case Sensor.TYPE_AMBIENT_TEMPERATURE:
                        setSensor(Sensor.TYPE_PRESSURE);
                        break;
                    case Sensor.TYPE_RELATIVE_HUMIDITY:
                        setSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
                        break;
                    case Sensor.TYPE_PRESSURE:
                        setSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
                        break;
                }
            }
        }
    }

    // Battery and time receiver

    private class BatteryTimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // Shows the EXTRA_LEVEL value as given, followed by a percent sign, or 0 when the
                // extra is missing.
                dashboard.tvBattery.setText(App.f("%d%%", intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)));
            } else if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                // ACTION_TIME_TICK arrives once a minute, which keeps the clock current.
                dashboard.setTime();
            }
        }
    }
}
