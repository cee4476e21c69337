/*
 * Turns one checkpoint preference key into a target: a speed reached from standstill, a range
 * between two speeds, or a distance in meters. Preset speeds depend on the speed unit read at
 * construction, with one set of values for kilometers and smaller values for any other unit. The
 * custom range comes from two stored integers scaled by ten. Logic keeps one mutable Point per
 * selected checkpoint and writes its progress into startTime, startMileage, mileage and isActive
 * during a race.
 */
package com.dravalio.speedlogic.race;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Preferences;

class Point
{
    static final int TYPE_SPEED_CHECKPOINT        = 1;
    static final int TYPE_SPEED_CUSTOM_CHECKPOINT = 2;
    static final int TYPE_DISTANCE_CHECKPOINT     = 3;

    /**
     * Stays zero for an unknown key, which matches none of the three types.
     */
    int type;

    int finishSpeed   = 0;
    /**
     * Target distance in whole meters for distance checkpoints. For a finished custom range, Logic
     * overwrites it with the meters covered inside the range.
     */
    int mileage;
    int startMileage  = 0;
    int startSpeed    = 0;

    /**
     * Zero until a custom range reaches its start speed; Logic treats nonzero as started.
     */
    long startTime    = 0l;

    /**
     * Cleared once the checkpoint is finished; Logic ends the race when none remain active.
     */
    boolean isActive  = true;
    /**
     * Only distance checkpoints get a label; speed checkpoints are shown by their numbers.
     */
    String  label     = "";

    Point(String point)
    {
        // The unit is read once here, so a Point keeps its speeds even if the unit changes later.
        int unit = App.getSpeedUnit();

        switch (point)
        {
            case Preferences.POINT_0_50:

                type        = TYPE_SPEED_CHECKPOINT;
                // Example: with kilometers this key gives 0–50; with any other unit it gives 0–30.
                finishSpeed = unit == Preferences.SPEED_UNITS_KILOMETERS ? 50 : 30;
                break;

            case Preferences.POINT_0_60:

                type        = TYPE_SPEED_CHECKPOINT;
                finishSpeed = unit == Preferences.SPEED_UNITS_KILOMETERS ? 60 : 50;
                break;

            case Preferences.POINT_0_100:

                type        = TYPE_SPEED_CHECKPOINT;
                finishSpeed = unit == Preferences.SPEED_UNITS_KILOMETERS ? 100 : 60;
                break;

            case Preferences.POINT_0_120:

                type        = TYPE_SPEED_CHECKPOINT;
                finishSpeed = unit == Preferences.SPEED_UNITS_KILOMETERS ? 120 : 80;
                break;

            case Preferences.POINT_0_150:

                type        = TYPE_SPEED_CHECKPOINT;
                finishSpeed = unit == Preferences.SPEED_UNITS_KILOMETERS ? 150 : 90;
                break;

            case Preferences.POINT_0_200:

                type        = TYPE_SPEED_CHECKPOINT;
                finishSpeed = unit == Preferences.SPEED_UNITS_KILOMETERS ? 200 : 100;
                break;

            case Preferences.POINT_50_100:

                type        = TYPE_SPEED_CUSTOM_CHECKPOINT;
                startSpeed  = unit == Preferences.SPEED_UNITS_KILOMETERS ? 50 : 30;
                finishSpeed = unit == Preferences.SPEED_UNITS_KILOMETERS ? 100 : 60;
                break;

            case Preferences.POINT_80_120:

                type        = TYPE_SPEED_CUSTOM_CHECKPOINT;
                startSpeed  = unit == Preferences.SPEED_UNITS_KILOMETERS ? 80 : 50;
                finishSpeed = unit == Preferences.SPEED_UNITS_KILOMETERS ? 120 : 80;
                break;

            case Preferences.POINT_100_150:

                type        = TYPE_SPEED_CUSTOM_CHECKPOINT;
                startSpeed  = unit == Preferences.SPEED_UNITS_KILOMETERS ? 100 : 60;
                finishSpeed = unit == Preferences.SPEED_UNITS_KILOMETERS ? 150 : 120;
                break;

            case Preferences.POINT_100_200:

                type        = TYPE_SPEED_CUSTOM_CHECKPOINT;
                startSpeed  = unit == Preferences.SPEED_UNITS_KILOMETERS ? 100 : 60;
                finishSpeed = unit == Preferences.SPEED_UNITS_KILOMETERS ? 200 : 160;
                break;

            case Preferences.POINT_CUSTOM:

                type        = TYPE_SPEED_CUSTOM_CHECKPOINT;
                // Stored values are in tens: start 5 and finish 10 give 50–100. A finish below the
                // start makes a braking range, and equal values make Logic skip the point.
                finishSpeed = Preferences.getInt(Preferences.POINT_CUSTOM_FINISH, 0) * 10;
                startSpeed  = Preferences.getInt(Preferences.POINT_CUSTOM_START, 0) * 10;
                break;

            case Preferences.POINT_60_FT:

                type    = TYPE_DISTANCE_CHECKPOINT;
                // Distances are whole meters because Logic compares them with its integer mileage.
                mileage = 18;           // meters
                label   = App.getAppString(R.string.tvMile60ft);
                break;

            case Preferences.POINT_330_FT:

                type    = TYPE_DISTANCE_CHECKPOINT;
                mileage = 100;          // meters
                label   = App.getAppString(R.string.tvMile330ft);
                break;

            case Preferences.POINT_EIGHTH_MILE:

                type    = TYPE_DISTANCE_CHECKPOINT;
                mileage = 201;          // meters
                label   = App.getAppString(R.string.tvMileEighth);
                break;

            case Preferences.POINT_QUARTER_MILE:

                type    = TYPE_DISTANCE_CHECKPOINT;
                mileage = 402;          // meters
                label   = App.getAppString(R.string.tvMileQuarter);
                break;

            case Preferences.POINT_HALF_MILE:

                type    = TYPE_DISTANCE_CHECKPOINT;
                mileage = 804;          // meters
                label   = App.getAppString(R.string.tvMileHalf);
                break;

            case Preferences.POINT_FULL_MILE:

                type    = TYPE_DISTANCE_CHECKPOINT;
                mileage = 1609;         // meters
                label   = App.getAppString(R.string.tvMileFull);
                break;

            default:
                break;
        }
    }
}
