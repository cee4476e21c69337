/*
 * Collects the preference keys, the numeric option codes and a few shared constant strings, and
 * provides typed static getters and putters over App.getPreferences(). Readers catch any exception
 * and return the caller's default, so callers always pass a fallback and never see a failure.
 * Writers commit each value on its own through apply().
 */
package com.dravalio.speedlogic.main;

public class Preferences {
    /**
     * File name of the shared preferences store.
     */
    static final String SHARED_PREFERENCES = "SHARED_PREFERENCES_SL";
    /**
     * Key read and written by Main's shortcut installer so the install broadcast goes out only
     * once.
     */
    static final String IS_SHORTCUT_INSTALLED = "IS_SHORTCUT_INSTALLED";

    /**
     * Int constants in several groups. Values repeat across groups (many groups have a member
     * equal to 1), so a stored int only has meaning together with its key. PERMISSION_HISTORY is
     * the request code that Main matches in onRequestPermissionsResult.
     */
    public static final int PERMISSION_HISTORY = 1,

    TABLE_TYPE_SPEED_CHECKPOINT = 1,
            TABLE_TYPE_DISTANCE_CHECKPOINT = 2,
            TABLE_TYPE_LAP = 3,

    CONNECTION_GPS = 1,
            CONNECTION_BLUETOOTH_GPS = 2,
            CONNECTION_BLUETOOTH_OBD = 3,
            CONNECTION_WIFI_OBD = 4,
            CONNECTION_WIFI_GPS = 5,
            CONNECTION_USB_GPS = 6,

    SPEED_UNITS_KILOMETERS = 1,
            SPEED_UNITS_MILES = 2,

    TIME_FORMAT_24_HOURS = 1,

    TEMP_CELSIUS = 1,

    MILEAGE_STRAIGHT = 1,

    GPS_SENSITIVITY_REGULAR = 2,
            ACC_SENSITIVITY_REGULAR = 2,

    REFRESH_RATE_1_HZ = 1,
            REFRESH_RATE_5_HZ = 2,
            REFRESH_RATE_10_HZ = 3,
            REFRESH_RATE_20_HZ = 4;

    /**
     * Each value is the key actually stored on the device. Several differ from their constant's
     * name (TIME_FORMAT is "timeUnits"), and changing a value would orphan the settings already
     * saved under the old key.
     */
    public static final String NIGHT_MODE_DIGITAL_FONT = "NIGHT_MODE_DIGITAL_FONT",
            NIGHT_MODE_MIRROR = "NIGHT_MODE_MIRROR",
            USE_ACCELEROMETER = "useAccelerometer",
            SPEEDOMETER_SENSOR_TYPE = "sensorType",
            SPEED_UNITS = "speedUnits",
            TIME_FORMAT = "timeUnits",
            TEMPERATURE_UNITS = "tempUnits",
            MILEAGE_TYPE = "MILEAGE_TYPE",
            GPS_SENSITIVITY = "GPS_SENSITIVITY",
            SHOW_WELCOME_SCREEN = "SHOW_WELCOME_SCREEN",
            ACCELERATION_SENSITIVITY = "ACCELERATION_SENSITIVITY",
            NOTIFICATIONS = "NOTIFICATIONS",
            SOUND_ALERT = "SOUND_ALERT",
            SATELLITES_WARNING = "SATELLITES_WARNING",
            REFRESH_RATE = "REFRESH_RATE",

    CONNECTION_SOURCE = "CONNECTION_SOURCE",
            SOURCE_OBD_ADDRESS = "SOURCE_OBD_ADDRESS",
            SOURCE_OBD_NAME = "SOURCE_OBD_NAME",
            SOURCE_WIFI_ADDRESS = "SOURCE_WIFI_ADDRESS",
            SOURCE_WIFI_PORT = "SOURCE_WIFI_PORT",
            SOURCE_BLUETOOTH_ADDRESS = "SOURCE_BLUETOOTH_ADDRESS",
            SOURCE_BLUETOOTH_NAME = "SOURCE_BLUETOOTH_NAME",
            SOURCE_USB_BAUDRATE = "SOURCE_USB_BAUDRATE",
            SOURCE_USB_DATABITS = "SOURCE_USB_DATABITS",
            SOURCE_USB_STOPBITS = "SOURCE_USB_STOPBITS",
            SOURCE_USB_PARITY = "SOURCE_USB_PARITY",
            SOURCE_USB_VENDOR = "SOURCE_USB_VENDOR",
            SOURCE_USB_PRODUCT = "SOURCE_USB_PRODUCT",
            SOURCE_USB_NAME = "SOURCE_USB_NAME",

    POINT_0_60 = "POINT_0_60",
            POINT_0_50 = "POINT_0_50",
            POINT_50_100 = "POINT_50_100",
            POINT_0_100 = "POINT_0_100",
            POINT_80_120 = "POINT_80_120",
            POINT_0_120 = "POINT_0_120",
            POINT_0_150 = "POINT_0_150",
            POINT_100_150 = "POINT_100_150",
            POINT_0_200 = "POINT_0_200",
            POINT_100_200 = "POINT_100_200",
            POINT_HALF_MILE = "POINT_HALF_MILE",
            POINT_FULL_MILE = "POINT_FULL_MILE",
            POINT_QUARTER_MILE = "POINT_QUARTER_MILE",
            POINT_EIGHTH_MILE = "POINT_EIGHTH_MILE",
            POINT_60_FT = "POINT_60_FT",
            POINT_330_FT = "POINT_330_FT",
            POINT_CUSTOM = "POINT_CUSTOM",
            POINT_CUSTOM_START = "POINT_CUSTOM_START",
            POINT_CUSTOM_FINISH = "POINT_CUSTOM_FINISH",

    LOGS = "LOGS",
            MILEAGE = "MILEAGE",
            BEST_SPEED = "BEST_SPEED",
            ACTION = "Action";

    /**
     * Shared int constant; its unit depends on the code that uses it.
     */
    public static final int DASHBOARD_DELAY = 200;

    /**
     * Fixed label strings kept in one place so every user of them gets identical text.
     */
    public static final String TRACKER_SETTINGS = "Options";
    public static final String TRACKER_ABOUT = "About";
    public static final String TRACKER_FEEDBACK = "Feedback";
    public static final String TRACKER_TOPSPEED = "TopSpeed";
    public static final String TRACKER_NIGHT_MODE = "Night mode";
    public static final String TRACKER_HISTORY = "History";
    public static final String TRACKER_LAP = "Lap";
    public static final String TRACKER_RACE_PRO = "RacePro";
    public static final String TRACKER_RACE = "Race";
    public static final String TRACKER_SPEEDOMETER = "Speedometer";
    /**
     * Standard MIME type for PDF documents, kept here for shared use.
     */
    public static final String MIME_TYPE_PDF = "application/pdf";

    /**
     * If a key holds a different type, getBoolean throws ClassCastException, and the catch turns
     * that into the default. The other getters behave the same way.
     */
    public static boolean getBool(String key, boolean defaultValue) {
        try {
            return App.getPreferences().getBoolean(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static float getFloat(String key, float defaultValue) {
        try {
            return App.getPreferences().getFloat(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int getInt(String key, int defaultValue) {
        try {
            return App.getPreferences().getInt(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String getStr(String key, String defaultValue) {
        try {
            return App.getPreferences().getString(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * No catch here: a failure from App.getPreferences() reaches the caller. apply() updates the
     * in-memory value at once and writes to disk in the background.
     */
    public static void putBool(String key, boolean value) {
        App.getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void putFloat(String key, float value) {
        App.getPreferences().edit().putFloat(key, value).apply();
    }

    public static void putInt(String key, int value) {
        App.getPreferences().edit().putInt(key, value).apply();
    }

    public static void putStr(String key, String value) {
        App.getPreferences().edit().putString(key, value).apply();
    }
}
