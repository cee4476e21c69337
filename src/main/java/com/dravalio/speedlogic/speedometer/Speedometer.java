/*
 * Hosts the speedometer screen. Each onResume builds a fresh Dashboard and Sensors from the
 * inflated view and enables their listeners, and onPause disables them and drops the instance, so
 * settings are read again on every resume.
 */
package com.dravalio.speedlogic.speedometer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.Main;

public class Speedometer extends Fragment {
    private Sensors sensors;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.speedometer, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Relies on onResume having run first; afterwards the field is null until the next resume.
        sensors.setListeners(false);
        sensors = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must be Main, since Sensors takes a Main.
        final Main activity = (Main) getActivity();
        activity.setTitle(R.string.menuSpeedometer);
        // getView is non-null here because onCreateView has already returned the layout.
        sensors = new Sensors(activity, new Dashboard(getView()), getFragmentManager());
        sensors.setListeners(true);
    }
}
