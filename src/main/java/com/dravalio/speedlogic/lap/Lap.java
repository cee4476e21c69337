/*
 * Fragment that shows the lap race mode. onResume builds a new Logic, Dashboard and Sensors each
 * time, links the Dashboard to Logic, and enables their listeners; onPause disables them, relying
 * on onResume having run first.
 */
package com.dravalio.speedlogic.lap;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.Main;

// 'Lap race' mode container
public class Lap extends Fragment {

    private Dashboard dashboard;
    private Sensors sensors;
    private View layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.lap, container, false);
        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        dashboard.setListeners(false);
        sensors.setListeners(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Main activity = (Main) getActivity();
        activity.setTitle(R.string.menuLap);
        // A new Logic is created on each resume, so race state is not kept across a pause.
        Logic logic = new Logic(activity);
        dashboard = new Dashboard(logic, activity, layout);
        // Logic gets its Dashboard before any listener is enabled.
        logic.setDashboard(dashboard);
        dashboard.setListeners(true);
        sensors = new Sensors(activity, getFragmentManager(), dashboard, logic);
        sensors.setListeners(true);
    }

}
