/*
 * Connects sensor callbacks from the connection layer to the race screen, sharing the Dashboard
 * and Logic passed to the constructor. An acceleration reading can start a race through Logic, and
 * its value is shown on the dashboard. Location and satellite updates go to Logic, and a stop
 * callback ends the race through Logic.stopRace(false).
 */
package com.dravalio.speedlogic.race;

import android.app.FragmentManager;
import android.graphics.Color;

import com.dravalio.speedlogic.connections.ConnectionSensors;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;

class Sensors extends ConnectionSensors {

    private Dashboard dashboard;
    private Logic logic;
    private int alpha;
    private final float sensitivity;

    Sensors(Main main, Dashboard dashboard, Logic logic, FragmentManager fm) {
        super(main, fm, UPDATE_SPEED_LOC_SAT);
        this.dashboard = dashboard;
        this.logic = logic;
        // Starts at the dimmed value 85, so the first reading at or above the sensitivity causes
        // no colour change.
        alpha = 85;
        sensitivity = App.getAccSensitivity();
    }

    @Override
    public void onAccChanged(float value) {
        // The race is started only while waiting for movement and the reading reaches the
        // sensitivity threshold.
        if (logic.startTime == Logic.STATUS_WAITING_FOR_MOVEMENT && value >= sensitivity) {
            logic.startRace();
        }

        // The start check above runs first, so a race can still start when the acceleration label
        // is absent.
        if (dashboard.tvAcceleration == null) return;
        dashboard.tvAcceleration.setText(App.f("%.2f", value));
        // Full opacity below the threshold, dimmed at or above it. For example, with sensitivity
        // 0.5, a reading of 0.3 gives 255 and a reading of 0.7 gives 85.
        int newAlpha = value < sensitivity ? 255 : 85;
        // Sets the colour only when the alpha actually changes, not on every reading.
        if (alpha != newAlpha) {
            alpha = newAlpha;
            dashboard.tvAcceleration.setTextColor(Color.argb(alpha, 77, 77, 77));
        }
    }

    @Override
    public void onLocChanged
            (float speed, double latitude, double longitude, float accuracy, String raw) {
        logic.setSpeed(speed, latitude, longitude, accuracy, raw);
    }

    @Override
    public void onSatChanged(int satellites) {
        // Stores the count on Logic before asking the dashboard to refresh its satellite display.
        this.logic.satellites = satellites;
        dashboard.setSatellites();
    }

    @Override
    public void onStopRace() {
        logic.stopRace(false);
    }
}
