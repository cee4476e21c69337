package com.dravalio.speedlogic.night;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.Main;

public class Night extends Fragment
{

	private Sensors sensors;

	public Night()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.night, container, false);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Released here because onResume always creates a fresh instance.
		sensors.setListeners(false);
		sensors = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Main main = (Main) getActivity();
		main.setTitle(R.string.menuNight);

		// Sensors looks up its views in this screen's layout, which the screen it replaces may still
		// share ids with while it resumes, so it is rebuilt on every resume.
		sensors = new Sensors(main, getView(), getFragmentManager());
		sensors.setListeners(true);
	}

}
