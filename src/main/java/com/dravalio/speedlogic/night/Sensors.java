/*
 * Shows the current speed as one large number on the night screen, optionally mirrored and in a
 * digital font as the preferences say. Location updates arrive from ConnectionSensors through
 * onLocChanged, which throttles the redraws. setListeners turns the base listeners on or off and
 * recolours the activity toolbar to match, so enabling and disabling should come in pairs.
 */
package com.dravalio.speedlogic.night;

import android.app.FragmentManager;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.connections.ConnectionSensors;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

class Sensors extends ConnectionSensors
{

	private Main main;
	private final TextView tvSpeed;
	private final float speedConverter;
	
	private long speedUpdate;
	private boolean speedIdle;

	Sensors(Main main, View layout, FragmentManager fm)
	{
		super(main, fm, UPDATE_SPEED);

		this.main = main;
		speedUpdate = 0;
		speedIdle = true;

		tvSpeed = layout.findViewById(R.id.tvSpeedValue);
		tvSpeed.setText(R.string.value0);
		
		if (Preferences.getBool(Preferences.NIGHT_MODE_MIRROR, true))
		{
			// A scale of -1 flips the text horizontally; the preference counts as true when unset.
			tvSpeed.setScaleX(-1);
		}
		
		if (Preferences.getBool(Preferences.NIGHT_MODE_DIGITAL_FONT, true))
		{
			Typeface font = Typeface.createFromAsset(main.getAssets(), "fonts/digital.ttf");
			tvSpeed.setTypeface(font);
		}

		speedConverter = App.getSpeedConverter();
	}

	@Override
	public void onLocChanged(float speed, double latitude, double longitude, float accuracy, String raw)
	{
		long tick = App.now();

		// Redraws at most once per 200 of App.now() ticks, except a first zero, which shows at
		// once. Example: 37 shown at 1000, then 0 at 1050, draws immediately; further zeros wait
		// for the interval.
		if (speed == 0 && !speedIdle || tick - speedUpdate > 200)
		{
			speedIdle = speed == 0;
			speedUpdate = tick;

			// The converted value is truncated, so 12.9 shows as 12.
			tvSpeed.setText(String.valueOf((int) (speed * speedConverter)));
		}
	}

	@Override
	public void setListeners(boolean enable)
	{
		super.setListeners(enable);

		Toolbar toolbar = main.findViewById(R.id.toolbar);

		if (toolbar == null)
		{
			// Without a toolbar only the colours are skipped; the listeners were already switched
			// above.
			return;
		}

		if (enable)
		{
			toolbar.setBackgroundColor(ContextCompat.getColor(main, R.color.night));
			toolbar.setTitleTextColor(ContextCompat.getColor(main, R.color.black));
		}
		else
		{
			toolbar.setBackground(ContextCompat.getDrawable(main, R.drawable.cell_border_bottom));
			toolbar.setTitleTextColor(ContextCompat.getColor(main, R.color.gray_text));
		}
	}

}
