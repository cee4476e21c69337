/*
 * Reads the newest races from SQLite and builds one history_item view for each, with a type line,
 * a values line and a date taken from the columns of SELECT. It inflates each view inside run and
 * passes it to the UI thread through UpdateUi, which appends it to llRace, so rows appear one at a
 * time in query order. An empty result adds a single empty layout instead. The clear icon and row
 * layout of each view are tagged "iv<id>" and "lt<id>" so other code can match them to a race. The
 * cursor and database are closed in finally, even after an exception.
 */
package com.dravalio.speedlogic.history;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import java.util.Locale;

// Provide data and initiate visualisation 
class Show implements Runnable {

    /**
     * Column indexes used by run: id 0, type 1, units 2, start 3, finish 4, time 5, time_top 6,
     * speed 7, speed_top 8, mileage 9, lap 10, date 13. Rows come newest id first, capped at 250.
     */
    static final String SELECT = "select id, type, units, start, finish, time, time_top, speed, speed_top, mileage, lap, latitude, longitude, date from races order by id desc limit 250";

    private final LinearLayout llRace;
    private Main main;

    Show(Main main) {
        this.main = main;
        llRace = main.findViewById(R.id.llRace);
    }
    
    /**
     * Gives a label for the meter distances 18, 100, 201, 402 and 804; any other value, for
     * example 500 or 0, gets the tvMileFull label.
     */
    static String getDistanceLabel(int meters) {
        switch (meters) {
            case 18:
                return App.getAppString(R.string.tvMile60ft);
            case 100:
                return App.getAppString(R.string.tvMile330ft);
            case 402:
                return App.getAppString(R.string.tvMileQuarter);
            case 201:
                return App.getAppString(R.string.tvMileEighth);
            case 804:
                return App.getAppString(R.string.tvMileHalf);
            default:
                return App.getAppString(R.string.tvMileFull);
        }
    }

    @Override
    public void run() {
        LayoutInflater li = main.getLayoutInflater();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Indexed by the stored units column: 0 is blank and 1 to 3 are the km/h, mph and knot
        // labels. A stored value outside 0 to 3 throws, and the catch block then ends the loop.
        String units[] = new String[4];
        String values, date, history;
        try {
            db = App.getSQLiteDatabase();
            cursor = db.rawQuery(SELECT, null);
            // False means the query found no races, so the else branch shows the empty
            // placeholder.
            if (cursor.moveToFirst()) {
                String second = App.getAppString(R.string.unitsSec);
                String meter = App.getAppString(R.string.unitsMeter);
                String and = App.getAppString(R.string.tvLogAnd);
                String speed = App.getAppString(R.string.tvSpeedTop);
                String lap = App.getAppString(R.string.tvLap);
                // Lower-casing with Locale.US keeps the result independent of the device locale's
                // case rules.
                String time = App.getAppString(R.string.tvTimeBest).toLowerCase(Locale.US);
                // These are set once, before the loop, so a type that matches no case keeps the
                // previous row's texts.
                history = "";
                values = "";
                units[0] = "";
                units[1] = App.getAppString(R.string.unitsKmh);
                units[2] = App.getAppString(R.string.unitsMph);
                units[3] = App.getAppString(R.string.unitsKn);
                int type, start, finish, mileage, finishSpeed, topSpeed, laps;
                String unitLabel;
                long dateMillis;
                float raceTime, bestTime;
                do {
                    // Passing llRace with attachToRoot false gives the view llRace's layout params
                    // without attaching it; UpdateUi attaches it later on the UI thread.
                    View row = li.inflate(R.layout.history_item, llRace, false);
                    int id = cursor.getInt(0);
                    type = cursor.getInt(1);
                    start = cursor.getInt(3);
                    finish = cursor.getInt(4);
                    finishSpeed = cursor.getInt(7);
                    topSpeed = cursor.getInt(8);
                    laps = cursor.getInt(10);
                    mileage = cursor.getInt(9);
                    // Stored times are in milliseconds, so 12340 becomes 12.34 and prints as
                    // "12.34" with %.2f.
                    raceTime = cursor.getFloat(5) / 1000f;
                    bestTime = cursor.getFloat(6) / 1000f;
                    unitLabel = units[cursor.getInt(2)];
                    // The date is stored in seconds; multiplying by 1000L makes the product a
                    // long, since seconds times 1000 overflows an int.
                    dateMillis = cursor.getInt(13) * 1000L;
                    date = App.getTime(dateMillis, 1);
                    
                    switch (type) {
                        case Preferences.TABLE_TYPE_SPEED_CHECKPOINT:
                            // A speed checkpoint reads like "0 - 100 <unit>", and the mileage is
                            // appended only when it is greater than zero.
                            history = App.f("%d - %d %s", start, finish, unitLabel);
                            if (mileage > 0) {
                                values = App.f("%.2f %s %s %d %s", raceTime, second, and, mileage, meter);
                            }
                            else{
                                values = App.f("%.2f %s", raceTime, second);
                            }
                            break;
                        case Preferences.TABLE_TYPE_DISTANCE_CHECKPOINT:
                            // Here finish is a distance in meters, so 402 gives the tvMileQuarter
                            // label followed by "(402 <meter>)".
                            history = App.f("%s (%d %s)", getDistanceLabel(finish), finish, meter);
                            if (finishSpeed > 0) {
                                values = App.f("%.2f %s %s %d %s", raceTime, second, and, finishSpeed, unitLabel);
                            }
                            else{
                                values = App.f("%.2f %s", raceTime, second);
                            }
                            break;
                        case Preferences.TABLE_TYPE_LAP:
                            // A lap row shows the lap count and top speed, and its values line
                            // shows the lap time and best time in seconds.
                            history = App.f("%s %d, %s %d %s", lap, laps, speed.toLowerCase(Locale.US), topSpeed, unitLabel);
                            values = App.f("%.2f %s, %s %.2f %s", raceTime, second, time, bestTime, second);
                    }
                    
                    ((TextView) row.findViewById(R.id.tvHistoryType)).setText(history);
                    ((TextView) row.findViewById(R.id.tvHistoryValues)).setText(values);
                    ((TextView) row.findViewById(R.id.tvHistoryDate)).setText(date);

                    row.findViewById(R.id.ivClear).setTag(App.f("iv%d", id));
                    row.findViewById(R.id.ltRow).setTag(App.f("lt%d", id));
                    
                    // Each row is posted separately, so the list fills in gradually and rows
                    // posted before a failure stay on screen.
                    main.runOnUiThread(new UpdateUi(row));
                } while (cursor.moveToNext());
            }
            else{
                View row = li.inflate(R.layout.empty, llRace, false);
                main.runOnUiThread(new UpdateUi(row));
            }
            
        } catch (Exception e) {
            // Any failure stops the loop and is passed to App.e; cleanup still runs in finally.
            App.e(e);
        } finally {
            
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }
 
// to avoid problems with UI thread
    private class UpdateUi implements Runnable {

        View v;

        UpdateUi(View v) {
            this.v = v;
        }

        @Override
        public void run() {
            // Does nothing if either the view or the container is missing.
            if (v != null && llRace != null) {
                llRace.addView(v);
            }
        }

    }

}
