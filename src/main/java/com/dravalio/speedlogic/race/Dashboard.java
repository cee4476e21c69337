/*
 * Holds the race screen's views and refreshes them from Logic's fields (points, mileage,
 * speedType, satellites) when the owner calls the setters. The constructor fills in the initial
 * values, and setListeners then routes the two buttons through one shared MenuListener. The start
 * button goes to Logic, and the results button opens the history screen.
 */
package com.dravalio.speedlogic.race;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

class Dashboard
{

	/**
	 * These three views are package-visible, unlike the others, so other race classes can reach
	 * them directly.
	 */
	final Button btnStartRace;
	final TextView tvAcceleration;
	final TextView tvTime;
	private final TextView tvSpeed;
	private final TextView tvDistance;
	private final TextView tvSatellites;
	private final TextView tvCheckpoints;

	private Main main;
	private Logic logic;
	private View layout;
	private Labels labels;
	
	private long speedUpdate;
	private boolean speedIdle;
	
	private boolean isRacePro;
	private final Button btnResults;

	Dashboard(Main main, Labels labels, Logic logic, View layout, boolean isRacePro)
	{
		this.isRacePro = isRacePro;
		this.labels = labels;
		this.main = main;
		this.logic = logic;
		this.layout = layout;

		//Buttons

		btnStartRace = layout.findViewById(R.id.btnStartLap);
		btnResults = layout.findViewById(R.id.btnSetStart);
		
		//Text views

		tvAcceleration = layout.findViewById(R.id.tvAccelerationValue);
		tvTime = layout.findViewById(R.id.tvTimeValue);
		tvSpeed = layout.findViewById(R.id.tvSpeedValue);
		tvDistance = layout.findViewById(R.id.tvDistanceValue);
		tvSatellites = layout.findViewById(R.id.tvSatellitesValue);
		tvCheckpoints = layout.findViewById(R.id.tvCheckpointsValue);
		
		//Init
		
		speedUpdate = 0;
		speedIdle = true;

		setSpeed(0);
		setMileage();
		setLabels();
		setElapsedCheckpoints();
	}
	
	private void setLabels()
	{
		// Only the pro layout gets unit suffixes on its speed and mileage captions.
		if (!isRacePro)
		{
			return;
		}
		
		TextView textView = layout.findViewById(R.id.tvSpeed);
		String text = App.f("%s (%s)", App.getAppString(R.string.tvSpeed), labels.speedUnit);
		textView.setText(text);
		
		textView = layout.findViewById(R.id.tvMileage);
		text = App.f("%s (%s)", App.getAppString(R.string.tvMileage), labels.distanceUnit);
		textView.setText(text);
	}

	void setElapsedCheckpoints()
	{
		if (tvCheckpoints != null)
		{
			// Shows the checkpoints passed, e.g. 5 points with 3 still active gives "2 <of> 5". The
			// null check allows layouts without this view.
			String text = App.f("%d %s %d", logic.points.size() - logic.getActiveCheckpoints(), labels.from, logic.points.size());
			tvCheckpoints.setText(text);
		}
	}

	void setListeners(boolean enable)
	{
		// Any failure while attaching, for example a button missing from the layout, is only
		// logged, leaving the screen without working buttons.
		try
		{
			if (enable)
			{
				MenuListener listener = new MenuListener();
				btnStartRace.setOnClickListener(listener);
				btnResults.setOnClickListener(listener);
			}
			else
			{
				btnStartRace.setOnClickListener(null);
				btnResults.setOnClickListener(null);
			}
		}
		catch (Exception e)
		{
			App.e(e);
		}
	}

	void setMileage()
	{
		double mileage = logic.mileage;
		// Kilometre units keep the value; any other unit multiplies by 3.28, so a mileage of 100
		// shows as 328.
		double multiplier = logic.speedType == Preferences.SPEED_UNITS_KILOMETERS ? 1 : 3.28;
		tvDistance.setText(String.valueOf((int)(mileage * multiplier)));
	}
	
	void setSatellites()
	{
		tvSatellites.setText(String.valueOf(logic.satellites));
		// More than 4 satellites draws the number fully opaque; 4 or fewer uses alpha 85, so 4
		// still looks dim.
		tvSatellites.setTextColor(Color.argb(logic.satellites > 4 ? 255 : 85, 77, 77, 77));
	}
	
	void setSpeed(float speed)
	{
		long tick = App.now();

		// Uses the same throttle as the night screen: at most one redraw per 200 ticks, except a
		// first zero, which shows at once.
		if (speed == 0 && !speedIdle || tick - speedUpdate > 200)
		{
			speedIdle = speed == 0;
			speedUpdate = tick;
			
			// Keeps one decimal, so 12.34 shows as 12.3.
			tvSpeed.setText(App.f("%.1f", speed));
		}
	}	
	
	
	private class MenuListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// Dispatches by matching the clicked view against the two buttons; any other view does
			// nothing.
			if (v.equals(btnStartRace))
			{
				logic.onStartButtonClick();
			}
			else if (v.equals(btnResults))
			{
				main.selectFragment(R.id.menuHistory);
			}
		}

	}

}
