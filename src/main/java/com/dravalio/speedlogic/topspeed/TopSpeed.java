/*
 * Hosts the top speed screen: each resume creates a Sensors for its view and turns its listeners
 * on, and each pause turns them off and drops it. onPause relies on onResume having run first,
 * since sensors is null otherwise.
 */
package com.dravalio.speedlogic.topspeed;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.Main;

public class TopSpeed extends Fragment {
    private Sensors sensors;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.topspeed, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        sensors.setListeners(false);
        sensors = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Main main = (Main) getActivity();
        main.setTitle(R.string.menuTopSpeed);
        // Rebuilt on every resume, so a unit changed in Settings shows at once.
        sensors = new Sensors(main, getView(), getFragmentManager());
        sensors.setListeners(true);
    }
}
