/*
 * Resolves the race screen's strings and sound resource ids once, when constructed. The unit
 * labels follow App.getSpeedUnit at that moment, so a later unit change needs a new instance.
 */
package com.dravalio.speedlogic.race;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Preferences;

class Labels
{

	final String braking;
	final String distanceUnit;
	final String from;
	final String meter;
	final String raceDone;
	final String raceStarted;
	final String sec;
	final String speedUnit;
	final String topSpeed;
	final String waitingForMovement;
	final String waitingForSpeed;

	/**
	 * These are raw resource ids for the start, checkpoint and finish sounds, not loaded sounds.
	 */
	int soundStart;
	int soundCheckpoint;
	int soundFinish;
	
	Labels()
	{
		int speedType = App.getSpeedUnit();
		
		//Unit strings

		braking = App.getAppString(R.string.tvBraking);
		// Metres go with kilometre units and feet with the others, matching Dashboard's 3.28
		// mileage multiplier.
		distanceUnit = App.getAppString(speedType == Preferences.SPEED_UNITS_KILOMETERS ? R.string.unitsMeter : R.string.unitsFoot);			
		from = App.getAppString(R.string.tvOf);
		meter = App.getAppString(R.string.unitsMeter);
		raceDone = App.getAppString(R.string.tvLogRaceDone);
		raceStarted = App.getAppString(R.string.tvLogRaceStarted);
		sec = App.getAppString(R.string.unitsSec);
		// Kilometre units get unitsKmh, mile units get unitsMph, and any other value falls through
		// to unitsKn.
		speedUnit = App.getAppString(speedType == Preferences.SPEED_UNITS_KILOMETERS ? R.string.unitsKmh : (speedType == Preferences.SPEED_UNITS_MILES ? R.string.unitsMph : R.string.unitsKn));
		topSpeed = App.getAppString(R.string.tvSpeedTop);
		waitingForMovement = App.getAppString(R.string.tvLogWaitingForMovement);
		waitingForSpeed = App.getAppString(R.string.tvLogWaitingForSpeed);

		//Sounds
		
		soundStart = R.raw.start;
		soundCheckpoint = R.raw.checkpoint;
		soundFinish = R.raw.finish;
	}
	
}
