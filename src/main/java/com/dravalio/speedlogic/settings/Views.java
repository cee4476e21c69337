/*
 * Fills the settings screen of the Main activity with stored preference values as soon as it is
 * constructed. The constructor caches the two custom-race labels and builds the unit-suffix and
 * start/finish caption arrays, then setValuesToViews reads each preference and writes it into the
 * text views, switches, check boxes and seek bars it finds through v. setCheckboxLabels and
 * setCustomRaceLabels read the speed unit setting on every call, so they can be run again to
 * refresh labels after that setting or a slider changes. getValues builds the sensitivity slider
 * captions, and inflateView inflates layouts through the activity.
 */
package com.dravalio.speedlogic.settings;

import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

class Views {
    /**
     * Selects which custom-race slider a call refers to; setCustomRaceLabels also subtracts one to
     * index customRace, so 1 picks the start caption and 2 the finish caption.
     */
    static final int CUSTOM_START = 1;
    static final int CUSTOM_FINISH = 2;

    private Main main;

    /**
     * Kept as fields because setCustomRaceLabels rewrites them on each call without looking them
     * up again.
     */
    private final TextView tvCustomStart, tvCustomFinish;

    private final String[] units, customRace;

    /**
     * Views are looked up through main.findViewById, so the activity's current layout must already
     * contain the settings views; findViewById returns null for any view it lacks.
     */
    Views(Main main) {
        this.main = main;

        tvCustomStart = (TextView) v(R.id.tvCustomStart);
        tvCustomFinish = (TextView) v(R.id.tvCustomFinish);

        // Slot 0 is an empty string, so the stored speed unit value indexes this array directly
        // with no offset; the other slots follow the unitsKmh, unitsMph and unitsKn strings. Only
        // values 0 to 3 are valid indexes.
        units = new String[]{"", App.getAppString(R.string.unitsKmh), App.getAppString(R.string.unitsMph), App.getAppString(R.string.unitsKn)};
        // Order matches CUSTOM_START - 1 and CUSTOM_FINISH - 1.
        customRace = new String[]{App.getAppString(R.string.tvRaceStart), App.getAppString(R.string.tvRaceFinish)};

        // Runs last because it reaches setCustomRaceLabels and setCheckboxLabels, which read
        // units, customRace and the cached labels assigned above.
        setValuesToViews();
    }

    private void setValuesToViews() {
        // The whole fill sits in one try, so the first exception, such as an out-of-range stored
        // setting used as an index, skips every later step and goes to App.e; views filled before
        // it keep their values.
        try {
            int deviceType;

            String deviceName;

            final int connection = App.getConnection();

            // Maps the connection kind to a type label and a device name. Bluetooth GPS, Bluetooth
            // OBD and USB show the stored device name, falling back to the "not selected" string;
            // the two Wi-Fi kinds and the default repeat the type string as the name. Any
            // unmatched value lands in the default and shows the GPS source.
            switch (connection) {
                case Preferences.CONNECTION_BLUETOOTH_GPS:
                    deviceType = R.string.tvSourceBluetoothGps;
                    deviceName = Preferences.getStr(Preferences.SOURCE_BLUETOOTH_NAME, App.getAppString(R.string.tvSourceNotSelected));
                    break;
                case Preferences.CONNECTION_BLUETOOTH_OBD:
                    deviceType = R.string.tvSourceBluetoothObd;
                    deviceName = Preferences.getStr(Preferences.SOURCE_OBD_NAME, App.getAppString(R.string.tvSourceNotSelected));
                    break;
                case Preferences.CONNECTION_WIFI_OBD:
                    deviceType = R.string.tvSourceWifiObd;
                    deviceName = App.getAppString(R.string.tvSourceWifiObd);
                    break;
                case Preferences.CONNECTION_WIFI_GPS:
                    deviceType = R.string.tvSourceWifiGps;
                    deviceName = App.getAppString(R.string.tvSourceWifiGps);
                    break;
                case Preferences.CONNECTION_USB_GPS:
                    deviceType = R.string.tvSourceUsb;
                    deviceName = Preferences.getStr(Preferences.SOURCE_USB_NAME, App.getAppString(R.string.tvSourceNotSelected));
                    break;
                default:
                    deviceType = R.string.tvSourceGps;
                    deviceName = App.getAppString(R.string.tvSourceGps);
                    break;
            }

            ((TextView) v(R.id.tvDeviceType)).setText(deviceType);
            ((TextView) v(R.id.tvDeviceName)).setText(deviceName);

            // Accelerometer

            int progress = Preferences.getInt(Preferences.ACCELERATION_SENSITIVITY, Preferences.ACC_SENSITIVITY_REGULAR);

            ((TextView) v(R.id.tvAccSensitivity)).setText(getValues(progress, Dialogs.ACC_SENSITIVITY));

            // GPS

            progress = Preferences.getInt(Preferences.GPS_SENSITIVITY, Preferences.GPS_SENSITIVITY_REGULAR);

            ((TextView) v(R.id.tvGpsSensitivity)).setText(getValues(progress, Dialogs.GPS_SENSITIVITY));

            // Mileage

            final String[] mileageTypes = App.getArray(R.array.mileageTypes);
            // Stored choices are 1-based and arrays 0-based, so a stored 1 shows mileageTypes[0].
            final int mileage = Preferences.getInt(Preferences.MILEAGE_TYPE, Preferences.MILEAGE_STRAIGHT);
            ((TextView) v(R.id.tvMileageType)).setText(mileageTypes[mileage - 1]);

            // Connection

            final int baudRate = Preferences.getInt(Preferences.SOURCE_USB_BAUDRATE, 115200);

            ((TextView) v(R.id.tvPortValues)).setText(App.f("%s %d", App.getAppString(R.string.tvUsbBaudRate), baudRate));

            // Address and port are stored as strings, with defaults from string resources, and
            // shown joined as "ip:port".
            final String ip = Preferences.getStr(Preferences.SOURCE_WIFI_ADDRESS, App.getAppString(R.string.valueIp));
            final String port = Preferences.getStr(Preferences.SOURCE_WIFI_PORT, App.getAppString(R.string.value80));
            ((TextView) v(R.id.tvWiFiValues)).setText(App.f("%s:%s", ip, port));

            // Refresh

            final String[] refreshRates = App.getArray(R.array.refreshRate);
            // Same 1-based lookup as the mileage type; a stored 0 or a value past the array end
            // throws, and the catch below skips the remaining views.
            final int refreshRate = Preferences.getInt(Preferences.REFRESH_RATE, Preferences.REFRESH_RATE_1_HZ);
            ((TextView) v(R.id.tvRefreshRate)).setText(refreshRates[refreshRate - 1]);

            // User interface

            final String[] speedUnits = App.getArray(R.array.speedUnits);
            // Speed unit, time format and temperature below all use the same 1-based lookup into
            // their arrays.
            final int speedUnit = App.getSpeedUnit();
            ((TextView) v(R.id.tvSpeedUnit)).setText(speedUnits[speedUnit - 1]);

            final String[] time = App.getArray(R.array.timeUnits);
            final int timeSetting = Preferences.getInt(Preferences.TIME_FORMAT, Preferences.TIME_FORMAT_24_HOURS);
            ((TextView) v(R.id.tvTimeFormat)).setText(time[timeSetting - 1]);

            final String[] temperature = App.getArray(R.array.tempUnits);
            final int temperatureSetting = Preferences.getInt(Preferences.TEMPERATURE_UNITS, Preferences.TEMP_CELSIUS);
            ((TextView) v(R.id.tvTemp)).setText(temperature[temperatureSetting - 1]);

            // Settings

            ((Switch) v(R.id.swNotifications)).setChecked(Preferences.getBool(Preferences.NOTIFICATIONS, false));

            ((Switch) v(R.id.swLogs)).setChecked(Preferences.getBool(Preferences.LOGS, false));

            ((Switch) v(R.id.swSatellitesWarning)).setChecked(Preferences.getBool(Preferences.SATELLITES_WARNING, false));

            ((Switch) v(R.id.swAccelerometer)).setChecked(Preferences.getBool(Preferences.USE_ACCELEROMETER, false));

            ((Switch) v(R.id.swSoundAlert)).setChecked(Preferences.getBool(Preferences.SOUND_ALERT, false));

            ((Switch) v(R.id.swNightMode)).setChecked(Preferences.getBool(Preferences.NIGHT_MODE_MIRROR, false));
            ((Switch) v(R.id.swDigitalFont)).setChecked(Preferences.getBool(Preferences.NIGHT_MODE_DIGITAL_FONT, false));

            // Points checkboxes

            ((CheckBox) v(R.id.cb0x50)).setChecked(Preferences.getBool(Preferences.POINT_0_50, false));
            ((CheckBox) v(R.id.cb0x60)).setChecked(Preferences.getBool(Preferences.POINT_0_60, false));
            ((CheckBox) v(R.id.cb0x100)).setChecked(Preferences.getBool(Preferences.POINT_0_100, false));
            ((CheckBox) v(R.id.cb0x120)).setChecked(Preferences.getBool(Preferences.POINT_0_120, false));
            ((CheckBox) v(R.id.cb0x150)).setChecked(Preferences.getBool(Preferences.POINT_0_150, false));
            ((CheckBox) v(R.id.cb0x200)).setChecked(Preferences.getBool(Preferences.POINT_0_200, false));
            ((CheckBox) v(R.id.cb50x100)).setChecked(Preferences.getBool(Preferences.POINT_50_100, false));
            ((CheckBox) v(R.id.cb80x120)).setChecked(Preferences.getBool(Preferences.POINT_80_120, false));
            ((CheckBox) v(R.id.cb100x150)).setChecked(Preferences.getBool(Preferences.POINT_100_150, false));
            ((CheckBox) v(R.id.cb100x200)).setChecked(Preferences.getBool(Preferences.POINT_100_200, false));

            // Traction checkboxes

            ((CheckBox) v(R.id.cb60ft)).setChecked(Preferences.getBool(Preferences.POINT_60_FT, false));
            ((CheckBox) v(R.id.cb330ft)).setChecked(Preferences.getBool(Preferences.POINT_330_FT, false));
            ((CheckBox) v(R.id.cbEigehthMile)).setChecked(Preferences.getBool(Preferences.POINT_EIGHTH_MILE, false));
            ((CheckBox) v(R.id.cbQuarterMile)).setChecked(Preferences.getBool(Preferences.POINT_QUARTER_MILE, false));
            ((CheckBox) v(R.id.cbHalfMile)).setChecked(Preferences.getBool(Preferences.POINT_HALF_MILE, false));
            ((CheckBox) v(R.id.cbFullMile)).setChecked(Preferences.getBool(Preferences.POINT_FULL_MILE, false));

            // Custom race seekbars

            ((SeekBar) v(R.id.sbCustomStart)).setProgress(Preferences.getInt(Preferences.POINT_CUSTOM_START, 0));
            ((SeekBar) v(R.id.sbCustomFinish)).setProgress(Preferences.getInt(Preferences.POINT_CUSTOM_FINISH, 0));

            // Labels are derived from the same stored positions just written to the seek bars.
            setCustomRaceLabels(CUSTOM_START);
            setCustomRaceLabels(CUSTOM_FINISH);

            // Checkbox captions depend on the speed unit, so they are rebuilt here rather than
            // taken from the layout.
            setCheckboxLabels();

        } catch (Exception e) {
            // Logs the exception; the screen stays partly filled.
            App.e(e);
        }
    }

    // Method for setting the values of sliders in settings (acceleration and GPS)

    String getValues(int progress, int type) {
        // Both kinds share the tvAccStart label and differ only in the unit string and scaling.
        String unit = "",
                value = "";

        float result = 0;

        // Acceleration: progress 2 gives (2 + 2) * 0.5 = 2.0. GPS: progress 2 gives (2 + 1) / 10 =
        // 0.3. Any other type gives "0.0" with an empty label and unit.
        if (type == Dialogs.ACC_SENSITIVITY) {
            // Progress 0 maps to 1.0, and each step adds 0.5.
            result = (progress + 2.0f) * 0.5f;
            unit = App.getAppString(R.string.unitsMs);
            value = App.getAppString(R.string.tvAccStart);
        } else if (type == Dialogs.GPS_SENSITIVITY) {
            // Progress 0 maps to 0.1, and each step adds 0.1.
            result = (progress + 1.0f) / 10.0f;
            unit = App.getAppString(R.string.unitsKmh);
            value = App.getAppString(R.string.tvAccStart);
        }

        // One decimal place, formatted as "label value unit".
        return App.f("%s %.1f %s", value, result, unit);
    }

    // Returns parent's inflated view

    View inflateView(int id) {
        // With a null root the inflated view is not attached to any parent, and the layout params
        // of its root element are not applied; the caller must attach it.
        return main.getLayoutInflater().inflate(id, null);
    }

    void setCheckboxLabels() {
        // Ten thresholds: indexes 0 to 5 are the end points of the six "0 — X" boxes, 6 and 7 form
        // the third range box, and 8 and 9 are the end points of the last two ranges, whose starts
        // reuse index 2. Index 0 also starts cb50x100.
        final int[] checkLabelValues;
        final int checkLabelUnits = Preferences.getInt(Preferences.SPEED_UNITS, Preferences.SPEED_UNITS_KILOMETERS);
        // Every unit other than kilometers, such as miles or knots, gets the second set.
        if (checkLabelUnits == Preferences.SPEED_UNITS_KILOMETERS) {
            // Kilometers: cb50x100 reads "50 — 100 km/h" and cb100x200 reads "100 — 200 km/h".
            checkLabelValues = new int[]{50, 60, 100, 120, 150, 200, 80, 120, 150, 200};
        } else {
            // Here cb50x100 reads "30 — 60", cb80x120 "50 — 80", cb100x150 "60 — 120" and
            // cb100x200 "60 — 160", each followed by the unit.
            checkLabelValues = new int[]{30, 50, 60, 80, 90, 100, 50, 80, 120, 160};
        }
        // The raw SPEED_UNITS value indexes units, so slot 0 yields no suffix.
        final String unitSetting = units[checkLabelUnits];
        // Update checkbox labels with correct units
        ((CheckBox) v(R.id.cb0x50)).setText(App.f("0 — %d %s", checkLabelValues[0], unitSetting));
        ((CheckBox) v(R.id.cb0x60)).setText(App.f("0 — %d %s", checkLabelValues[1], unitSetting));
        ((CheckBox) v(R.id.cb0x100)).setText(App.f("0 — %d %s", checkLabelValues[2], unitSetting));
        ((CheckBox) v(R.id.cb0x120)).setText(App.f("0 — %d %s", checkLabelValues[3], unitSetting));
        ((CheckBox) v(R.id.cb0x150)).setText(App.f("0 — %d %s", checkLabelValues[4], unitSetting));
        ((CheckBox) v(R.id.cb0x200)).setText(App.f("0 — %d %s", checkLabelValues[5], unitSetting));
        ((CheckBox) v(R.id.cb50x100)).setText(App.f("%d — %d %s", checkLabelValues[0], checkLabelValues[2], unitSetting));
        ((CheckBox) v(R.id.cb80x120)).setText(App.f("%d — %d %s", checkLabelValues[6], checkLabelValues[7], unitSetting));
        ((CheckBox) v(R.id.cb100x150)).setText(App.f("%d — %d %s", checkLabelValues[2], checkLabelValues[8], unitSetting));
        ((CheckBox) v(R.id.cb100x200)).setText(App.f("%d — %d %s", checkLabelValues[2], checkLabelValues[9], unitSetting));
    }

    /**
     * Slider positions are stored in tens: a stored position of 7 shows "<start caption> 70"
     * followed by the unit suffix. The id must be CUSTOM_START or CUSTOM_FINISH, since id - 1
     * indexes customRace.
     */
    void setCustomRaceLabels(int id) {
        // Any id other than CUSTOM_START reads the finish key.
        final String prefsName = id == CUSTOM_START ? Preferences.POINT_CUSTOM_START : Preferences.POINT_CUSTOM_FINISH;
        final int customValue = Preferences.getInt(prefsName, 0) * 10;
        final int unit = Preferences.getInt(Preferences.SPEED_UNITS, Preferences.SPEED_UNITS_KILOMETERS);
        final String unitSuffix = units[unit];
        (id == CUSTOM_START ? tvCustomStart : tvCustomFinish).setText(App.f("%s %d %s", customRace[id - 1], customValue, unitSuffix));
    }

    // For simpler use of findViewById

    View v(int id) {
        // Returns null when the current layout lacks the id; callers cast and use the result
        // directly.
        return main.findViewById(id);
    }
}
