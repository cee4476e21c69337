/*
 * Runs a speed and distance benchmark. It loads the checkpoints selected in the preferences, waits
 * for the car to move or to reach a start speed, then times each checkpoint from the speed and
 * location samples passed to setSpeed. startTime holds the race state: it goes from idle, to a
 * waiting code, to a real start timestamp, and every step reads it to decide what to do. Each
 * finished checkpoint is written as a row to the races table and added to an HTML race log on
 * screen, with optional sounds. The Dashboard must be set through setDashboard before any sample
 * or button click arrives, because both paths write to it.
 */
package com.dravalio.speedlogic.race;

import android.app.FragmentManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

class Logic
{
    /**
     * These state codes are stored in startTime before a race begins. Once startRace runs,
     * startTime becomes a timestamp, so the code 3 is never stored and serves only as the lower
     * bound in the running-race check.
     */
    private static final int STATUS_IDLE                 = 0;
    static final int STATUS_WAITING_FOR_MOVEMENT = 1;
    private static final int STATUS_WAITING_FOR_SPEED    = 2;
    private static final int STATUS_RACE_STARTED         = 3;

    /**
     * These are read once at construction, so preference changes take effect only when a new Logic
     * is built.
     */
    private final boolean isSoundEnabled;
    private final boolean isLogsEnabled;
    private final int     mileageType;

    private Labels   labels;
    private Dashboard dashboard;
    private Main     main;
    private FragmentManager fragmentManager;

    private final TextView tvRaceLog;

    /**
     * Raw source lines of the current race. It is null unless logging is on and a race has
     * started, so samples received before the start are not kept.
     */
    private StringBuilder    logs;
    private MediaPlayer      player;
    /**
     * HTML text of the race log so far; each new notification is placed in front of it.
     */
    private String           log;
    private final RaceTimer  timer;

    private float  speed;
    /**
     * Highest converted speed seen. It also updates while idle, but it is reset to zero when a new
     * race is armed.
     */
    private float  topSpeed;
    int            mileage;
    // Accumulated mileage with its fraction; mileage holds the whole meters of it.
    private float  distance;

    /**
     * Anchor for mileage. It is zero until the first accurate fix of a race, then holds the start
     * point in straight mode or the previous fix in path mode.
     */
    private double latitude;
    private double longitude;

    /**
     * Zero means idle; any nonzero value, whether waiting or running, makes the next button click
     * stop the race.
     */
    long startTime;

    final int           speedType;
    private final int   source;
    int                 satellites;
    /**
     * setSpeed multiplies each source speed by this factor, and waiting-for-movement turns into a
     * start only above gpsSensitivity.
     */
    private final float speedConverter;
    private final float gpsSensitivity;
    /**
     * Checkpoints of the current race, rebuilt from preferences at construction and on each start
     * click; each one keeps its own progress.
     */
    final ArrayList<Point> points;


    Logic(Labels speedLabels, FragmentManager manager, Main mainActivity, @NotNull View raceLayout)
    {
        labels    = speedLabels;
        main      = mainActivity;
        fragmentManager = manager;

        player    = null;
        log       = null;

        speed     = 0;
        mileage   = 0;

        latitude   = 0;
        longitude  = 0;

        startTime  = 0;
        satellites = 0;

        tvRaceLog     = raceLayout.findViewById(R.id.tvRaceLog);
        isSoundEnabled = Preferences.getBool(Preferences.SOUND_ALERT, false);
        isLogsEnabled  = Preferences.getBool(Preferences.LOGS, false);

        speedType      = App.getSpeedUnit();
        source         = App.getConnection();
        speedConverter = App.getSpeedConverter();
        gpsSensitivity = App.getGpsSensitivity();
        mileageType    = App.getMileageType();

        timer  = new RaceTimer();
        points = new ArrayList<>();

        getCheckpoints();
        showCheckpointsInLog();
    }

    /**
     * Adds one Point per enabled preset key, in the order listed, then the custom checkpoint. The
     * custom one is dropped when its start and finish speeds are equal or when a selected preset
     * has the same pair. For example, with kilometers a custom 0–100 is skipped when the 0–100
     * preset is on. Distance presets have both speeds at zero, so they never match a valid custom
     * pair.
     */
    private void getCheckpoints()
    {
        points.clear();

        String[]keys =
        {
            Preferences.POINT_0_50,
            Preferences.POINT_0_60,
            Preferences.POINT_0_100,
            Preferences.POINT_0_120,
            Preferences.POINT_0_150,
            Preferences.POINT_0_200,
            Preferences.POINT_50_100,
            Preferences.POINT_80_120,
            Preferences.POINT_100_150,
            Preferences.POINT_100_200,
            Preferences.POINT_60_FT,
            Preferences.POINT_330_FT,
            Preferences.POINT_EIGHTH_MILE,
            Preferences.POINT_QUARTER_MILE,
            Preferences.POINT_HALF_MILE,
            Preferences.POINT_FULL_MILE
        };

        for (String key: keys)
        {
            if (Preferences.getBool(key, false))
            {
                points.add(new Point(key));
            }
        }

        // Finally add the custom checkpoint, but do it only if
        // it was DIFFERENT from all other selected checkpoints
        Point cp = new Point(Preferences.POINT_CUSTOM);

        if (cp.startSpeed == cp.finishSpeed)
        {
            return;
        }

        for (Point p: points)
        {
            if (p.startSpeed == cp.startSpeed &&
                p.finishSpeed == cp.finishSpeed)
            {
                return;
            }
        }

        points.add(cp);
    }

    /**
     * Inserts one result row, tagged with the current speed unit and App.time(). Any failure goes
     * to App.e and that result is not stored. The database is closed in finally even when the
     * insert throws.
     */
    private void saveRace(int type, int start, int finish, long time, float speed, int mileage, double lat, double lon)
    {
        SQLiteDatabase db = null;

        try
        {
            String query = App.f("insert into races (type, units, start, finish, time, speed, mileage, latitude, longitude, date)" +
                                                    " values (%d, %d, %d, %d, %d, %f, %d, '%f', '%f', %d)",
                    type, speedType, start, finish, time, speed, mileage, lat, lon, App.time());

            db = App.getSQLiteDatabase();
            db.execSQL(query);
        }

        catch (Exception e) { App.e(e); }
        finally { if (db != null) { db.close(); } }
    }

    /**
     * Lists the selected checkpoints: distance ones by label, speed ones as a start–finish range.
     * Afterwards the field log is set to an empty string, so the next notification starts a fresh
     * log and the list leaves the screen.
     */
    private void showCheckpointsInLog()
    {
        String log = App.getAppString(R.string.tvSelectedCheckpoints) + ":";

        for (Point point: points)
        {
            if (point.type == Point.TYPE_DISTANCE_CHECKPOINT)
            {
                log = App.f("%s\n%s", log, point.label);
            }

            else
            {
                log = App.f("%s\n%d - %d %s", log, point.startSpeed, point.finishSpeed, labels.speedUnit);
            }
        }

        if (tvRaceLog != null)
        {
            tvRaceLog.setText(log);
        }

        showNotification(log, 0);
        this.log = "";
    }

    /**
     * Shows user notifications in the race log.
     * Plays a sound, if it is enabled by the user.
     *
     * @param message what to display.
     * @param soundId resource id of the notification user sound (0 = none).
     */
    private void showNotification(String message, int soundId)
    {
        try
        {
            // Spaces become &ensp; so the %-15s padding of result lines keeps its width once
            // rendered as HTML, and newlines become line breaks.
            message = message.replace(" ", "&ensp;").replace("\n", "<br>");

            // The newest text goes on top, with the earlier log kept below it.
            if (log != null)
            {
                message = App.f("%s<br>%s", message, log);
            }

            log = message;  // save raw log
            // The two-argument fromHtml exists from Android N on; older versions use the
            // one-argument form.
            Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? Html.fromHtml(log, Html.FROM_HTML_MODE_LEGACY)
                            : Html.fromHtml(log);

            if (tvRaceLog != null) tvRaceLog.setText(spanned);

            // A sound plays only for a nonzero resource id and only when sound alerts were enabled
            // at construction.
            if (soundId > 0 && isSoundEnabled)
            {
                // Release the previous sound, if any
                if (player != null)
                {
                    player.stop(); player.reset(); player.release();
                }

                player = MediaPlayer.create(main, soundId);
                // Released once it has played, so the last sound of a race holds no player.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        mp.release();
                        if (player == mp) player = null;
                    }
                });
                player.start();
            }
        }
        catch (Exception ex) { App.e(ex); }

    }

    /**
     * Counts the points not yet finished. Zero blocks a start click and ends the race in setSpeed.
     */
    int getActiveCheckpoints()
    {
        int count = 0;

        for (Point point: points)
        {
            if (point.isActive)
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Performs specific action when the race START button is clicked.
     * There might be two cases:
     * the race is over and user wants to START a new one;
     * 2nd case—the race is in progress: user wants to STOP it.
     */

    void onStartButtonClick()
    {
        // Any nonzero startTime counts as a race in progress, including the waiting states. A
        // click while waiting therefore cancels without the finish sound.
        if (startTime != 0)
        {
            stopRace(false);    // race is in progress — user wants to manually stop it
            return;
        }

        // New race is about to be started
        getCheckpoints();

        // The list is rebuilt first, so every checkpoint of a new race starts active with no
        // progress carried over.
        if (getActiveCheckpoints() == 0)
        {
            Dialogs dialog = new Dialogs();
            dialog.setValues(Dialogs.DIALOG_CHECKPOINTS_ERROR);
            dialog.show(fragmentManager, "CHECKPOINTS_ERROR");
            return;
        }

        // For location sources, warn about a low number of satellites
        boolean isWarning = Preferences.getBool(Preferences.SATELLITES_WARNING, true);

        // The race is not armed while a GPS source reports fewer than 5 satellites and the warning
        // is on; other sources ignore the satellite count.
        if ((source == Preferences.CONNECTION_GPS ||
             source == Preferences.CONNECTION_USB_GPS ||
             source == Preferences.CONNECTION_BLUETOOTH_GPS)
            && isWarning && satellites < 5)
        {
            Dialogs dialog = new Dialogs();
            dialog.setValues(Dialogs.DIALOG_LOW_SIGNAL);
            dialog.show(fragmentManager, "LOW_SIGNAL");
            return;
        }

        // Clearing latitude makes the first accurate fix of this race the new mileage anchor.
        latitude  = 0d;
        longitude = 0d;
        mileage   = 0;
        distance  = 0;
        topSpeed  = 0;

        dashboard.btnStartRace.setSelected(true);
        dashboard.btnStartRace.setText(R.string.tvStopRace);
        dashboard.tvTime.setText(R.string.value00);

        dashboard.setElapsedCheckpoints();
        dashboard.setMileage();

        boolean canStart = false;

        for (Point point: points)
        {
            // If any checkpoint starts from zero, the race starts on movement.
            // Otherwise it starts when a checkpoint's start speed is reached
            if (point.startSpeed == 0)
            {
                canStart = true;
                break;
            }
        }

        // Example: with only 80–120 selected, no checkpoint starts at zero, so the race waits for
        // 80. With 0–100 or any distance checkpoint selected, it waits for movement.
        if (canStart)
        {
            startTime = STATUS_WAITING_FOR_MOVEMENT;
            showNotification(labels.waitingForMovement, 0);
        }

        else
        {
            startTime = STATUS_WAITING_FOR_SPEED;
            showNotification(labels.waitingForSpeed, 0);
        }
    }

    void setDashboard(Dashboard dash)
    {
        dashboard = dash;
    }

    /**
     * Logic of the Race, depending on the current speed.
     *
     * @param gpsSpeed speed from the source, converted with the speed converter
     * @param latitude current latitude
     * @param longitude current longitude
     * @param accuracy location accuracy, meters
     * @param raw data from the source, written to the saved log
     */

    void setSpeed(float gpsSpeed, double latitude, double longitude, float accuracy, String raw)
    {
        // Only samples after startRace are logged, since the buffer exists only from then on.
        if (logs != null)
        {
            logs.append(raw).append("\r\n");
        }

        speed = gpsSpeed * speedConverter;

        if (speed > topSpeed)
        {
            topSpeed = speed;
        }

        dashboard.setSpeed(speed);

        // The first sample above the sensitivity starts the race. startRace replaces the status
        // with a timestamp, so that same sample goes on to the checkpoint checks.
        if (startTime == STATUS_WAITING_FOR_MOVEMENT && speed > gpsSensitivity)
        {
            startRace();
        }

        // Nothing to do while the race is idle or still waiting for movement
        if (startTime == STATUS_IDLE || startTime == STATUS_WAITING_FOR_MOVEMENT)
        {
            return;
        }

        // Mileage is counted only with accuracy of 15 m or better
        if (startTime > STATUS_RACE_STARTED && accuracy <= 15F)
        {
            // A zero latitude means no anchor yet, so this fix only sets the anchor and adds no
            // distance.
            if (this.latitude == 0)
            {
                this.latitude  = latitude;
                this.longitude = longitude;
            }

            else
            {
                float[] results = new float[3];
                // results[0] receives the distance in meters. mileage keeps whole meters; the
                // accumulated total keeps the fractions of each step.
                Location.distanceBetween(this.latitude, this.longitude, latitude, longitude, results);

                // Straight mode keeps the anchor at the first fix and measures the direct line to
                // the current fix. Path mode adds up each step and moves the anchor. Example:
                // steps of 10.4 and 10.7 m give distance 21.1 and mileage 21 in path mode.
                if (mileageType == Preferences.MILEAGE_STRAIGHT)
                {
                    mileage = (int)results[0]; // mileage is calculated from the start point
                }

                else
                {
                    distance += results[0]; // keep adding up the actual mileage
                    mileage = (int) distance;

                    this.latitude = latitude;
                    this.longitude = longitude;
                }

                dashboard.setMileage();
            }
        }

        // time keeps the duration of the last checkpoint finished in this sample; text gathers one
        // line per finished checkpoint for a single notification.
        String text = "";
        long time = 0L;

        for (Point point: points)
        {
            if (!point.isActive)
            {
                continue;
            }

            // Speed checkpoint of type #1 from 0 up to its fixed finishSpeed
            if (point.type == Point.TYPE_SPEED_CHECKPOINT && speed >= point.finishSpeed)
            {
                // Speed benchmark finished — deactivate this point
                point.isActive = false;
                // The time is counted from the race start, not from a checkpoint start.
                time = App.now() - startTime;

                if (source == Preferences.CONNECTION_GPS)
                {
                    time -= 500;
                }

                // Last checkpoint: show its exact finish speed
                if (getActiveCheckpoints() == 0)
                {
                    speed = point.finishSpeed;
                    dashboard.setSpeed(speed);
                }

                // Saved with start 0 and speed 0; the row carries the mileage covered so far.
                saveRace(Preferences.TABLE_TYPE_SPEED_CHECKPOINT, 0, point.finishSpeed, time, 0, mileage, latitude, longitude);

                if (text.length() > 0)
                {
                    text += "\n";
                }

                text = App.f("%s%-15s %-15s %d %s", text, App.f("0 - %d %s", point.finishSpeed, labels.speedUnit),
                             App.f("%.2f %s", (float)time / 1000, labels.sec), mileage, labels.meter);
            }

            // Mileage checkpoint
            else if (point.type == Point.TYPE_DISTANCE_CHECKPOINT && mileage >= point.mileage)
            {
                // This fires on the first sample whose whole-meter mileage reaches the target,
                // e.g. 402 for the quarter mile. The time is from the race start, and the speed at
                // that sample is saved and shown.
                point.isActive = false;
                time = App.now() - startTime;

                saveRace(Preferences.TABLE_TYPE_DISTANCE_CHECKPOINT, 0, point.mileage, time, speed, 0, latitude, longitude);

                if (text.length() > 0)
                {
                    text += "\n";
                }

                text = App.f("%s%-15s %-15s %.1f %s", text, point.label, App.f("%.2f %s", (float)time / 1000, labels.sec),
                            speed, labels.speedUnit);
            }

            // Speed checkpoint between two speeds (acceleration or braking)
            else if (point.type == Point.TYPE_SPEED_CUSTOM_CHECKPOINT)
            {
                // A zero startTime means the range has not started yet. A range starting at 0
                // therefore starts on the first sample that reaches this check.
                if (point.startTime == 0 && speed >= point.startSpeed)
                {
                    // Start speed reached: remember start time and mileage
                    point.startTime = App.now();
                    point.startMileage = mileage;

                    // When the race was waiting for a start speed, the first custom point to reach
                    // its start speed starts the whole race.
                    if (startTime == STATUS_WAITING_FOR_SPEED)
                    {
                        startRace();
                    }

                    if (point.startSpeed > 0)
                    {
                        if (text.length() > 0)
                        {
                            text += "\n";
                        }

                        text = App.f("%s%s %d - %d %s", text, labels.raceStarted, point.startSpeed, point.finishSpeed, labels.speedUnit);
                    }
                }

                else if (point.startTime > 0 && point.startSpeed > point.finishSpeed && speed > point.startSpeed)
                {
                    point.startTime = App.now();
                    point.startMileage = mileage;
                }

                else if (point.startTime > 0)
                {
                    // isFinished covers acceleration ranges. isStopped treats a zero finish as
                    // reached at 3 or below. Example: 100–0 braking ends at the first sample of 3
                    // or less.
                    boolean isFinished  =  point.finishSpeed > point.startSpeed &&  speed >= point.finishSpeed;
                    boolean isStopped   = (point.finishSpeed == 0 &&  speed <= 3)  || (point.finishSpeed > 0 && speed <= point.finishSpeed);
                    boolean isBrakeDone = (point.startSpeed  >  point.finishSpeed) && isStopped;

                    if (isFinished || isBrakeDone)
                    {
                        point.isActive = false;
                        // point.mileage is overwritten with the meters covered inside the range.
                        point.mileage = mileage - point.startMileage;
                        time = App.now() - point.startTime;

                        saveRace(Preferences.TABLE_TYPE_SPEED_CHECKPOINT, point.startSpeed, point.finishSpeed, time, 0, point.mileage, latitude, longitude);

                        if (text.length() > 0)
                        {
                            text += "\n";
                        }

                        if (point.startSpeed > point.finishSpeed)
                        {
                            text += labels.braking + " ";
                        }

                        text = App.f("%s%-15s %-15s %d %s", text, App.f("%d - %d %s", point.startSpeed, point.finishSpeed, labels.speedUnit),
                        App.f("%.2f %s", (float)time / 1000, labels.sec), point.mileage, labels.meter);
                    }
                }
            }
        }

        dashboard.setElapsedCheckpoints();

        if (!text.isEmpty())
        {
            showNotification(text, labels.soundCheckpoint);
        }

        // Reached only in the sample that finished the last active checkpoint, so time is that
        // checkpoint's duration, shown as the final time.
        if (this.getActiveCheckpoints() == 0)
        {
            // All checkpoints finished → stop this race
            if (topSpeed > 0)
            {
                text = App.f("%s %.1f %s", labels.topSpeed, topSpeed, labels.speedUnit);
                showNotification(text, 0);
            }

            dashboard.tvTime.setText(App.f("%02.2f", (float)time / 1000));
            this.stopRace(true);
        }
    }

    /**
     * Called from setSpeed on movement or on reaching a start speed. It starts the race timer, and
     * it creates a new raw-log buffer only when logging is enabled.
     */
    void startRace()
    {
        showNotification(App.f("%s.", labels.raceStarted), labels.soundStart);
        startTime = App.now();
        timer.start();

        if (isLogsEnabled)
        {
            logs = new StringBuilder();
        }
    }

    void stopRace(boolean showStatistics)
    {
        // Going idle first makes later samples return early, even if the UI calls below throw.
        startTime  = 0;

        try
        {
            dashboard.btnStartRace.setSelected(false);
            dashboard.btnStartRace.setText(R.string.tvStartRace);

            // The finish sound plays only when showStatistics is true, as for an automatic finish
            // or the timeout; a manual stop is silent.
            showNotification(labels.raceDone, showStatistics ? labels.soundFinish : 0);
            timer.cancel();

            if (isLogsEnabled)
            {
                App.saveLog(main, "Race", logs); logs = null;
            }
        }

        catch (Exception ex) { App.e(ex); }
    }

    // Updates the race time on the dashboard and stops the race after 15 minutes
    private class RaceTimer extends CountDownTimer
    {
        RaceTimer()
        {
            // Ticks every 155 ms over the whole span. The cancel in stopRace keeps onFinish from
            // firing after a normal stop.
            super(900_000, 155);
        }

        @Override
        public void onFinish()
        {
            stopRace(true);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Shows the elapsed race time
            dashboard.tvTime.setText(App.f("%02.2f", (float)(App.now() - startTime) / 1000));
        }
    }
}
