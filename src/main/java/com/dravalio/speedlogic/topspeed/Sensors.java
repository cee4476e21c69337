/*
 * Shows the current and best speed on the top speed screen, converting both from km/h with the
 * app's converter for the chosen unit. onLocChanged, overridden from ConnectionSensors, raises the
 * best whenever a faster speed comes in and saves it to preferences, so it outlasts this screen
 * and restarts.
 */
package com.dravalio.speedlogic.topspeed;

import android.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.connections.ConnectionSensors;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

/**
 * Shows the current speed and the highest one reached, which is kept in km/h in BEST_SPEED.
 */
class Sensors extends ConnectionSensors {
    private final TextView tvSpeed, tvSpeedTop;
    private final float speedConverter;
    private float topSpeed;

    Sensors(Main main, View layout, FragmentManager fm) {
        super(main, fm, UPDATE_SPEED);
        tvSpeed = layout.findViewById(R.id.tvSpeedValue);
        tvSpeedTop = layout.findViewById(R.id.tvSpeedTopValue);
        // Unit 1 is km/h, 2 is mph and any other value is knots.
        int unit = App.getSpeedUnit();
        ((TextView) layout.findViewById(R.id.tvUnit)).setText(unit == 1 ? R.string.unitsKmh : (unit == 2 ? R.string.unitsMph : R.string.unitsKn));
        speedConverter = App.getSpeedConverter();
        topSpeed = Preferences.getFloat(Preferences.BEST_SPEED, 0);
        // A zero reading fills both fields at once, showing 0.0 and the stored best before any fix
        // arrives.
        onLocChanged(0, 0, 0, 0, null);
    }

    @Override
    protected void onLocChanged(float speed, double latitude, double longitude, float error, String raw) {
        if (speed > topSpeed) {
            topSpeed = speed;
            Preferences.putFloat(Preferences.BEST_SPEED, speed);
        }
        tvSpeed.setText(App.f("%.1f", speed * speedConverter));
        tvSpeedTop.setText(App.f("%.1f", topSpeed * speedConverter));
    }
}
