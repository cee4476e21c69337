/*
 * Keeps the application context in a weak reference set in onCreate and offers static helpers
 * built on it: preference lookups, system services, a writable database, locale-fixed formatting,
 * timestamps and sensitivity conversions. Any helper that reads the context needs onCreate to have
 * run first. saveLog writes a text buffer to a file in the public Downloads folder, and Debug
 * collects timestamped lines for it. onCreate also installs ExceptionTracker, which posts each
 * uncaught exception with a device description to a report server. It then passes the exception on
 * to the handler that was installed before it.
 */
package com.dravalio.speedlogic.main;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorManager;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.db.DBHelper;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class App extends Application {

    @NonNull
    public static String[] getArray(int arrayResId) {
        return App.context.get().getResources().getStringArray(arrayResId);
    }

    @NonNull
    public static String getAppString(int stringResId) {
        return App.context.get().getString(stringResId);
    }

    /**
     * Weak, so this static field does not keep the context alive; it is null until onCreate runs,
     * so the helpers that use it fail before then.
     */
    private static WeakReference<Context> context;

    public static SharedPreferences getPreferences() {
        return context.get().getSharedPreferences(Preferences.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static UsbManager getUsbManager() {
        return (UsbManager) context.get().getSystemService(Context.USB_SERVICE);
    }

    public static LocationManager getLocationManager() {
        return (LocationManager) context.get().getSystemService(Context.LOCATION_SERVICE);
    }

    public static SensorManager getSensorManager() {
        return (SensorManager) context.get().getSystemService(Context.SENSOR_SERVICE);
    }

    public static TypedArray getIdArray(int arrayResId) {
        return App.context.get().getResources().obtainTypedArray(arrayResId);
    }

    private static Tracker tracker;

    /**
     * Seconds since the epoch, truncated to int; saveRace stores this in the date column.
     */
    public static int time() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Always formats with Locale.US, so numbers get a dot as the decimal point and ASCII digits
     * whatever the device language.
     */
    public static String f(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    public static int getSpeedUnit() {
        return Preferences.getInt(Preferences.SPEED_UNITS, Preferences.SPEED_UNITS_KILOMETERS);
    }

    public static int getMileageType() {
        return Preferences.getInt(Preferences.MILEAGE_TYPE, Preferences.MILEAGE_STRAIGHT);
    }

    public static float getGpsSensitivity() {
        int sensitivity = Preferences.getInt(Preferences.GPS_SENSITIVITY, Preferences.GPS_SENSITIVITY_REGULAR);
        // Turns the stored level into a speed threshold of (1 + level) / 10, so level 4 gives 0.5
        // and level 9 gives 1.0.
        return (1.0F + sensitivity) / 10.0F;
    }

    public static float getAccSensitivity() {
        int sensitivity = Preferences.getInt(Preferences.ACCELERATION_SENSITIVITY, Preferences.ACC_SENSITIVITY_REGULAR);
        // Turns the stored level into an acceleration threshold of 0.5 × (2 + level), so level 0
        // gives 1.0 and level 4 gives 3.0.
        return 0.5F * (2.0F + sensitivity);
    }

    /**
     * Returns 1.0 for kilometres, 0.62 for miles and 0.53 for any other unit setting.
     */
    public static float getSpeedConverter() {
        switch (getSpeedUnit()) {
            case Preferences.SPEED_UNITS_KILOMETERS:
                return 1.0F;
            case Preferences.SPEED_UNITS_MILES:
                return 0.62F;
            default:
                return 0.53F;
        }
    }

    /**
     * Writes the buffer to Downloads/SpeedLogic/<fileName>_<date>.nmea. It returns without writing
     * if the buffer is null or empty, external storage is not mounted, a folder cannot be made, or
     * an old file of the same name cannot be deleted.
     */
    public static void saveLog(Main main, String fileName, StringBuilder log) {
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            if (log == null || log.length() == 0) {
                return;
            }
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(main, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // On Android 6 and later, if the storage permission is missing it is requested
                    // (request code 1) and this call writes nothing.
                    ActivityCompat
                            .requestPermissions(main,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return;
                }
            }
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloads.exists() && !downloads.mkdirs()) {
                return;
            }
            File folder = new File(downloads.getAbsolutePath() + "/SpeedLogic");
            if (!folder.exists() && !folder.mkdirs()) {
                return;
            }
            // kk gives hours 1 to 24. The name is unique per second, so two saves within the same
            // second share one file name. No colons, which shared storage and SD cards refuse.
            String dateSuffix = new SimpleDateFormat("_yyyy-MM-dd_kk-mm-ss", Locale.US).format(now());
            File logFile = new File(folder, fileName + dateSuffix + ".nmea");
            // A file of the same name, left by a save in the same second, is deleted and then
            // written again.
            if (logFile.exists() && !logFile.delete()) {
                return;
            }
            if (!logFile.createNewFile()) {
                return;
            }
            fileWriter = new FileWriter(logFile.getAbsoluteFile());
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(log.toString());
            bufferedWriter.flush();
        } catch (Exception e) {
            App.e(e);
        } finally {
            // The buffered writer is closed first so it flushes into the file writer before that
            // one closes.
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (Exception e) {
                App.e(e);
            }
        }
    }

    public static int getConnection() {
        return Preferences.getInt(Preferences.CONNECTION_SOURCE, Preferences.CONNECTION_GPS);
    }

    public static SQLiteDatabase getSQLiteDatabase() {
        // Each call opens a new helper and database, which the caller then closes, as saveRace
        // does.
        return new DBHelper(context.get()).getWritableDatabase();
    }

    public static void d(String text) {
        Log.d("SL", text);
    }

    /**
     * Prints the stack trace to standard error, and any failure while doing so is caught and
     * printed too.
     */
    public static void e(Exception e) {
        try {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void t(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onCreate() {
        // The tracker is built before it is installed, so it captures the default handler that
        // existed before.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionTracker());
        super.onCreate();
        context = new WeakReference<>(getApplicationContext());
    }

    private static void sendReportToServer(final String trace) {
        HttpURLConnection conn = null;
        try {
            // Allows network access on the current thread, which may be the main thread when the
            // crash handler calls this.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

            @SuppressWarnings("deprecation")
            String device = f("Vendor: %s\n" +
                            "Model: %s\n" +
                            "Display: %s x %s\n" +
                            "Locale: %s\n" +
                            "App version: %s\n" +
                            "Built: %s\n" +
                            "API: %s\n" +
                            "S/W version: %s\n" +
                            "Name: %s",
                    Build.MANUFACTURER, Build.MODEL,
                    Resources.getSystem().getDisplayMetrics().widthPixels,
                    Resources.getSystem().getDisplayMetrics().heightPixels,
                    Locale.getDefault().getLanguage(),
                    "6.2",
                    getTime(1540473886665L, 1),
                    Build.VERSION.SDK_INT, Build.VERSION.RELEASE, Build.VERSION.CODENAME);
            device = URLEncoder.encode(device, "utf-8");

            // The trace arrives already URL-encoded by the caller and is inserted as is; the
            // device text was encoded just above.
            String data = f("action=exception&app=%s&type=%d&device=%s&trace=%s",
                    getAppString(R.string.appType), 1, device, trace);
            URL url = new URL("https://reports.example/exceptions/");
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(7 * 1000);
            conn.setConnectTimeout(7 * 1000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Accept-Language", "en-US;q=0.6,en;q=0.4");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length()));
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length streaming sends the body unbuffered, so the declared length must match
            // the bytes written below.
            conn.setFixedLengthStreamingMode(data.getBytes().length);
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(data.getBytes("UTF-8"));

            // Read the server's response
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads the response to its end and then discards it.
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            for (int read = bis.read(); read != -1; read = bis.read())
                baos.write(read);
            baos.close();
        } catch (Exception e) {
            App.e(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reports a crash and then hands it to the previous default handler, so the platform's own
     * handling still runs.
     */
    private static class ExceptionTracker implements Thread.UncaughtExceptionHandler {
        final Thread.UncaughtExceptionHandler oldHandler;

        ExceptionTracker() {
            super();
            oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                //noinspection ThrowablePrintedToSystemOut,CallToThreadDumpStack
                e.printStackTrace(pw);
                // Joins the thread description and the stack trace and URL-encodes them for the
                // form body; the upload finishes before the handoff below.
                sendReportToServer(URLEncoder.encode(f("%s\n%s", t.toString(), sw.toString()), "utf-8"));
            } catch (Exception ex) {
                App.e(ex);
            }

            if (oldHandler == null)
                return;

            oldHandler.uncaughtException(t, e);
        }
    }

    /**
     * Collects timestamped debug lines and stack traces in memory until save writes them out.
     */
    public static class Debug {
        Main main;
        SimpleDateFormat timeFormat;
        StringBuilder log;

        public Debug(Main main) {
            this.main = main;
            // Hours, minutes, seconds and milliseconds followed by a tab, in the device's time
            // zone.
            timeFormat = new SimpleDateFormat("HH:mm:ss.SSS \t ", Locale.US);
            timeFormat.setTimeZone(TimeZone.getDefault());
            log = new StringBuilder();
        }

        public void add(Exception e) {
            final Date date = new Date(now());
            String text = timeFormat.format(date);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.append(text).append(sw.toString()).append("\n");
        }

        public void add(String text) {
            final Date date = new Date(App.now());
            text = timeFormat.format(date) + text + "\n";
            log.append(text);
        }

        /**
         * Passes the buffer to saveLog as a debug file, then clears it even when nothing was
         * written.
         */
        public void save() {
            if (main != null)
                App.saveLog(main, "debug", log);
            log.setLength(0);
        }
    }

    /**
     * Type 1 gives day-month-year and time in the local zone and device locale, type 2 gives a
     * month-name date in GMT, and any other type gives an empty string.
     */
    public static String getTime(long timer, int type) {
        String time = "";
        Date date = new Date(timer);
        if (type == 1) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getDefault());
            time = dateFormat.format(date);
        } else if (type == 2) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            time = dateFormat.format(date);
        }
        return time;
    }

}
