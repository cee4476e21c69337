/*
 * Inflates the settings layout and, while resumed, holds a Dashboard whose listeners are
 * registered in onResume. onPause unregisters them and drops the instance, so a new Dashboard is
 * built on each resume and never outlives the visible fragment.
 */
package com.dravalio.speedlogic.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.Main;

/**
 * This fragment hosts the setting selections
 */
public class Settings extends Fragment {
	
	private Dashboard dashboard;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings, container, false);
	}
	
	/**
	 * Loads all the necessary variables
	 */
	@Override
	public void onResume() {
		super.onResume();
		Main main = (Main) getActivity();
		main.setTitle(R.string.menuSettings);
		dashboard = new Dashboard(main, getFragmentManager());
		dashboard.setListeners(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		dashboard.setListeners(false);
		dashboard = null;
	}
}
