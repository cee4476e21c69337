/*
 * Forwards connection callbacks to the lap timer. Location fixes go to Logic.setSpeed, satellite
 * counts and acceleration go to the dashboard, and stop requests go to Logic.stopRace.
 * Acceleration can also start the race while Logic is waiting for a start and the reading reaches
 * the configured threshold, so either motion or GPS speed can begin a race.
 */
package com.dravalio.speedlogic.lap;

import android.app.FragmentManager;

import com.dravalio.speedlogic.connections.ConnectionSensors;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;

class Sensors extends ConnectionSensors {
    private final float sensitivity;
    private Dashboard dashboard;
    private Logic logic;

    @Override
    public void onStopRace() {
        logic.stopRace();
    }

    @Override
    public void onSatChanged(int satellites) {
        dashboard.setSatellites(satellites);
        logic.satellites = satellites;
    }

    @Override
    public void onLocChanged(float speed, double latitude, double longitude, float accuracy, String data) {
        logic.setSpeed(speed, latitude, longitude, accuracy, data);
    }

    @Override
    public void onAccChanged(float acceleration) {
        dashboard.setAcceleration(acceleration);
        if (logic.start == Logic.STATUS_WAITING_FOR_START && acceleration >= sensitivity) {
            logic.startRace();
        }
    }

    Sensors(Main main, FragmentManager fragmentManager, Dashboard dashboard, Logic logic) {
        super(main, fragmentManager, UPDATE_SPEED_LOC_SAT_RAW);
        this.dashboard = dashboard;
        this.logic = logic;
        sensitivity = App.getAccSensitivity();
    }
}
