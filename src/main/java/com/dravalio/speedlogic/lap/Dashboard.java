/*
 * Holds the lap mode's views and writes formatted values to them, converting speeds from meters
 * per second with a factor read once at construction. A single ButtonListener, attached or removed
 * together with the other listeners through setListeners, reads and changes race state in Logic:
 * start coordinates, lap, satellites and start status. The speed text is throttled to one update
 * per 200 ms, and the acceleration color changes only when its alpha actually changes.
 */
package com.dravalio.speedlogic.lap;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

// class to control views of the lap race mode
class Dashboard {

    /**
     * Timer selector for setTime; any value other than CURRENT_TIME writes the best time view.
     */
    final static int CURRENT_TIME = 1;
    final static int BEST_TIME = 2;

    final Button btnSetStart;
    final Button btnStartLap;

    private final TextView tvAcceleration;
    private final TextView tvDistance;
    private final TextView tvLap;
    private final TextView tvSatellites;
    private final TextView tvSpeed;
    private final TextView tvSpeedMaxLaps;
    private final TextView tvTimeBest;
    private final TextView tvTimeCurrent;
    private Logic logic;
    private Main main;
    private View layout;
    /**
     * Read once at construction, so a preference changed later takes effect only when a new
     * Dashboard is built.
     */
    private final float speedConverter;
    private final float sensitivity;
    private long speedUpdate;
    /**
     * Records whether the last speed written was zero, so a stop is shown at once but only once.
     */
    private boolean speedIdle;
    /**
     * alfa[0] is the wanted alpha and alfa[1] the last one applied. Both start at 0, so the first
     * call always sets the color.
     */
    private final int alfa[];

    Dashboard(Logic logic, Main main, View layout) {
        this.logic = logic;
        this.main = main;
        this.layout = layout;
        btnSetStart = layout.findViewById(R.id.btnSetStart);
        btnStartLap = layout.findViewById(R.id.btnStartLap);
        tvLap = layout.findViewById(R.id.tvLap);
        tvSatellites = layout.findViewById(R.id.tvSatellites);
        tvSpeed = layout.findViewById(R.id.tvSpeed);
        tvSpeedMaxLaps = layout.findViewById(R.id.tvSpeedMaxLaps);
        tvTimeBest = layout.findViewById(R.id.tvTimeBest);
        tvTimeCurrent = layout.findViewById(R.id.tvTimeCurrent);
        tvAcceleration = layout.findViewById(R.id.tvAccelerationValue);
        tvDistance = layout.findViewById(R.id.tvDistanceValue);
        speedConverter = App.getSpeedConverter();
        sensitivity = App.getAccSensitivity();
        speedUpdate = 0;
        speedIdle = true;
        alfa = new int[2];
        setSpeedTitle();
        setSatellites(0);
        setSpeed(0);
    }

    private void setSpeedTitle() {
        int unit;
        switch (App.getSpeedUnit()) {
            case Preferences.SPEED_UNITS_KILOMETERS:
                unit = R.string.unitsKmh;
                break;
            case Preferences.SPEED_UNITS_MILES:
                unit = R.string.unitsMiles;
                break;
            default:
                unit = R.string.unitsKnot;
        }
        String text = App.f("%s (%s)", App.getAppString(R.string.tvSpeed), App.getAppString(unit));
        ((TextView) layout.findViewById(R.id.tvSpeedTitle)).setText(text);
    }

    void setAcceleration(float a) {
        tvAcceleration.setText(App.f("%.2f", a));
// Change color if accelerometer shows low vibration 
        alfa[0] = (a < sensitivity ? 255 : 85);
        // Sets the color only on change. For example, with a sensitivity of 0.5, 0.1 gives full
        // alpha 255 and 0.8 gives dim alpha 85.
        if (alfa[1] != alfa[0]) {
            tvAcceleration.setTextColor(Color.argb(alfa[1] = alfa[0], 77, 77, 77));
        }
    }
    
    void setDistance(float d) {
        // %3.1f keeps one decimal with a minimum width of 3, so 12.34 shows as "12.3" and 5 as
        // "5.0".
        tvDistance.setText(App.f("%3.1f", d));
    }

    void setLap() {
        tvLap.setText(String.valueOf(logic.lap));
    }

    /**
     * Both buttons share one listener, which tells them apart by view; passing false removes both.
     */
    void setListeners(boolean enable) {
        try {
            if (enable) {
                ButtonListener b = new ButtonListener();
                btnStartLap.setOnClickListener(b);
                btnSetStart.setOnClickListener(b);
            } else {
                btnStartLap.setOnClickListener(null);
                btnSetStart.setOnClickListener(null);
            }
        } catch (Exception e) {
            App.e(e);
        }
    }

    /**
     * Full alpha starts at 5 satellites, the same count the start check in ButtonListener
     * requires.
     */
    void setSatellites(int satellites) {
        tvSatellites.setText(String.valueOf(satellites));
// Change color for low satellite count 
        tvSatellites.setTextColor(Color.argb(satellites > 4 ? 255 : 85, 77, 77, 77));
    }

    void setSpeed(float metersPerSecond) {
        long time = App.now();
// Update at most every 200 ms, but show a stop at once
        if ((metersPerSecond == 0 && !speedIdle) || (time - speedUpdate > 200)) {
            // For example, moving and then reporting 0 just 50 ms after the last write shows 0 at
            // once and sets speedIdle; further zeros inside the 200 ms window are skipped.
            speedIdle = (metersPerSecond == 0);
            speedUpdate = time;
            tvSpeed.setText(App.f("%.1f", metersPerSecond * speedConverter));
        }
    }

    void setSpeedMax(float metersPerSecond) {
        tvSpeedMaxLaps.setText(App.f("%.1f", metersPerSecond * speedConverter));
    }

    void setTime(long ms, int timer) {
        // Hundredths are truncated: 83456 ms gives 45 hundredths and 83 seconds, shown as 01:23.45.
        int hundredths = (int) ((ms % 1000) / 10);
        // The int cast holds any time up to about 24.8 days of milliseconds.
        int seconds = (int) (ms / 1000);
        int min = seconds / 60;
        int sec = seconds % 60;
        (timer == CURRENT_TIME ? tvTimeCurrent : tvTimeBest).setText(App.f("%02d:%02d.%02d", min, sec, hundredths));
    }

    private class ButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The checks run in order: setting the start point, then stopping a running race, then
            // refusing a start without start coordinates or with fewer than 5 satellites, and
            // otherwise arming a new race.
            if (v.equals(btnSetStart)) {
// Set start coordinates
                if (logic.latitude != 0 && logic.longitude != 0) {
                    logic.startLat = logic.latitude;
                    logic.startLon = logic.longitude;
                    App.t(main, App.getAppString(R.string.messageStartIsSet));
                } else {
                    App.t(main, App.getAppString(R.string.messageNoData));
                }
            } else if (btnStartLap.isSelected()) {
// Stop lap race
                logic.stopRace();
            } else if (logic.startLat == 0 || logic.startLon == 0) {
                App.t(main, App.getAppString(R.string.messageNoData));
            } else if (logic.satellites < 5) {
                App.t(main, App.getAppString(R.string.messageLowSignal));
            } else {
// Start lap race 
                logic.start = Logic.STATUS_WAITING_FOR_START;
                logic.lap = 1;
                setLap();
                setTime(0, Dashboard.CURRENT_TIME);
                btnStartLap.setSelected(true);
                btnStartLap.setText(R.string.tvStopRace);
            }
        }
    }

}
