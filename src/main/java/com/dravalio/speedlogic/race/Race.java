/*
 * Shows the race screen and wires its parts together. onCreateView picks the plain or pro layout
 * by checking whether the activity's current fragment is its race fragment. Each onResume builds a
 * new Logic, Dashboard and Sensors and gives the dashboard to Logic before turning listeners on.
 * onPause turns the listeners off and drops them, so a resumed screen always starts idle.
 */
package com.dravalio.speedlogic.race;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.Main;

public class Race extends Fragment
{
    private View   layout;
    private boolean isRacePro;

    private Main     main;
    private Dashboard dashboard;
    private Sensors   sensors;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        main = (Main) getActivity();
        isRacePro = main.fragment != main.race;
        layout  = inflater.inflate(isRacePro ? R.layout.race_pro : R.layout.race, container, false);
        return layout;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (dashboard != null)
        {
            dashboard.setListeners(false);
            dashboard = null;
        }

        if (sensors != null)
        {
            sensors.setListeners(false);
            sensors = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        main.setTitle(isRacePro ? R.string.menuRacePro : R.string.menuRace);

        Labels  labels  = new Labels();
        Logic   logic   = new Logic(labels, getFragmentManager(), main, layout);

        dashboard = new Dashboard(main, labels, logic, layout, isRacePro);
        sensors   = new Sensors(main, dashboard, logic, getFragmentManager());

        logic.setDashboard(dashboard);

        dashboard.setListeners(true);
        sensors.setListeners(true);
    }
}
