/*
 * Runs a GPS lap timer. Location fixes arrive through setSpeed, which updates the dashboard's
 * speed, top speeds and distance from a start point. It closes a lap when the car comes back
 * within 10 metres of that point. The field start holds both the status code (idle or waiting)
 * and, once a race runs, the lap start time in milliseconds, so every check compares it against
 * those small codes. startRace resets the counters and starts RaceTimer, which repaints the
 * running time, and stopRace cancels it and writes the raw log. Each finished lap is inserted into
 * the races table and may play a sound.
 */
package com.dravalio.speedlogic.lap;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

class Logic {
    private final float gpsSensitivity;
    private final int units;
    private static final int STATUS_IDLE = 0;
    static final int STATUS_WAITING_FOR_START = 1;
    private static final int STATUS_RACE_STARTED = 2;
    private final boolean isSoundEnabled;
    private final boolean isLogsEnabled;
    private Main main;
    private StringBuilder logs;
    private MediaPlayer player;
    private Dashboard dashboard;
    /**
     * Last accurate position, updated only by fixes whose accuracy is 15 or less.
     */
    double latitude = 0, longitude = 0;
    /**
     * Start point, taken from the first accurate fix while either coordinate is still 0; lap
     * distance is measured from here.
     */
    double startLat, startLon;
    private final RaceTimer timer;
    /**
     * Status code or lap start timestamp: any value above STATUS_RACE_STARTED is read as a time in
     * milliseconds.
     */
    long start = 0;
    /**
     * Group id shared by every lap this instance saves; it stays 0 until the first save picks one.
     */
    private int parent = 0;
    private long bestLapTime = 0;
    private float speed = 0, speedMaxLap = 0, speedMaxLaps = 0;
    int satellites = 0, lap = 1;

    void setDashboard(Dashboard dashboard) {
        this.dashboard = dashboard;
    }

    void setSpeed(float speed, double latitude, double longitude, float accuracy, String data) {
        if (logs != null) {
            logs.append(data);
            logs.append("\r\n");
        }
        // Top speeds and the dashboard speed change only when the speed differs from the previous
        // fix.
        if (this.speed != speed) {
            if (speed > speedMaxLap) {
                this.speedMaxLap = speed;
            }
            dashboard.setSpeed(this.speed = speed);
            if (speed > speedMaxLaps) {
                dashboard.setSpeedMax(speedMaxLaps = speed);
            }
        }
        // Fixes with accuracy above 15 neither set the start point nor count towards a lap.
        if (accuracy <= 15) {
            if (startLat == 0 || startLon == 0) {
                startLat = latitude;
                startLon = longitude;
            }
            float[] distance = new float[3];
            Location.distanceBetween(startLat, startLon, latitude, longitude, distance);
            dashboard.setDistance(distance[0]);
            if (start > STATUS_RACE_STARTED) {
                long timeLap = App.now() - start;
                // A lap counts only if the car is moving (over 0.5), has gone over 10 during this
                // lap, the lap has lasted over 15 s, and the car is under 10 m from the start. For
                // example, a pass 4 m from the start after 62 s closes the lap, while the same
                // pass after 12 s is ignored.
                if (speed > 0.5F && speedMaxLap > 10 && timeLap > 15000 && distance[0] < 10) {
                    if (bestLapTime == 0 || timeLap < bestLapTime) {
                        bestLapTime = timeLap;
                        dashboard.setTime(bestLapTime, Dashboard.BEST_TIME);
                    }
                    // saveRace reads lap, speedMaxLap and bestLapTime, so it must run before they
                    // are reset and incremented below.
                    saveRace(timeLap);
                    playNotification(R.raw.checkpoint);
                    // The next lap is timed from this fix, so the dashboard's current time
                    // restarts from zero.
                    start = App.now();
                    speedMaxLap = 0;
                    lap++;
                    dashboard.setLap();
                }
            }
            this.latitude = latitude;
            this.longitude = longitude;
        }
        // Compares the field just assigned, so a speed repeated from the last fix can still start
        // the race once it exceeds gpsSensitivity.
        if (start == STATUS_WAITING_FOR_START && this.speed > gpsSensitivity) {
            startRace();
        }
    }

    void startRace() {
        speedMaxLap = speedMaxLaps = 0;
        bestLapTime = 0;
        // Storing a timestamp moves start out of the status range, which turns on lap detection in
        // setSpeed.
        start = App.now();
        timer.start();
        playNotification(R.raw.start);
        if (isLogsEnabled) {
            // A fresh buffer for each race; setSpeed appends to it only while it is non-null.
            logs = new StringBuilder();
        }
    }

    void stopRace() {
        // Back to idle, so neither the GPS speed check nor the acceleration check starts a race
        // until the status is set to waiting again.
        start = STATUS_IDLE;
        timer.cancel();
        dashboard.btnSetStart.setEnabled(true);
        dashboard.btnStartLap.setSelected(false);
        dashboard.btnStartLap.setText(R.string.tvStartRace);
        if (isLogsEnabled) {
            // saveLog skips a null or empty buffer; the buffer is dropped afterwards whether or
            // not it was written.
            App.saveLog(main, "LapTimer", logs);
            logs = null;
        }
    }

    private class RaceTimer extends CountDownTimer {
        RaceTimer() {
            // Runs for at most 100 minutes (6,000,000 ms) and ticks every 155 ms; reaching the end
            // stops the race.
            super(100 * 60 * 1000, 155);
        }

        @Override
        public void onTick(long l) {
            // Shows the time since the current lap began, because start is reset at each lap.
            dashboard.setTime(App.now() - start, Dashboard.CURRENT_TIME);
        }

        @Override
        public void onFinish() {
            stopRace();
        }
    }

    /**
     * Plays a raw sound resource and first stops and releases any player still held; failures are
     * only logged.
     */
    private void playNotification(int soundResId) {
        if (!isSoundEnabled) {
            return;
        }
        try {
            if (player != null) {
                player.stop();
                player.reset();
                player.release();
            }
            player = MediaPlayer.create(main, soundResId);
            // Released once it has played, so a paused session holds no player.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    // Clears the field only if no newer player has replaced this one in the
                    // meantime.
                    if (player == mp) player = null;
                }
            });
            player.start();
        } catch (Exception e) {
            App.e(e);
        }
    }

    private void saveRace(long timeLap) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = App.getSQLiteDatabase();
            // The group id is max(parent) + 1 from the table, chosen once and reused for every
            // later lap of this instance.
            if (parent == 0) {
                cursor = db.rawQuery("select max(parent) as parent from races", null);
                if (cursor.moveToFirst()) {
                    parent = cursor.getInt(cursor.getColumnIndex("parent"));
                }
                parent++;
            }
            // App.f formats with Locale.US, so floats use a dot as the decimal separator whatever
            // the device language.
            db.execSQL(App.f("insert into races " +
                    "(type, parent, units, time, time_top, speed, speed_top, lap, latitude, longitude, date) " +
                    "values (%d, %d, %d, %d, %d, %f, %f, %d, '%f', '%f', %d)",
                    Preferences.TABLE_TYPE_LAP, parent, units, timeLap, bestLapTime,
                    speedMaxLap, speedMaxLaps, lap, startLat, startLon, App.time()));
        } catch (Exception e) {
            App.e(e);
        } finally {
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Preferences are read once here, so later changes apply only to a new instance.
     */
    Logic(Main main) {
        super();
        units = App.getSpeedUnit();
        gpsSensitivity = App.getGpsSensitivity();
        isSoundEnabled = Preferences.getBool(Preferences.SOUND_ALERT, false);
        isLogsEnabled = Preferences.getBool(Preferences.LOGS, false);
        this.main = main;
        this.player = null;
        timer = new RaceTimer();
    }

}
