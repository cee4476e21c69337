/*
 * Runs the app's screens inside one activity. A navigation drawer picks a menu id, and
 * selectFragment swaps the matching fragment into the main content area, sets the toolbar title
 * and records the id in a back-stack list. onCreate builds every screen wrapper once, applies the
 * first-launch defaults and the one-time launcher shortcut, then opens the race screen or restores
 * the screen and list saved by onSaveInstanceState. onBackPressed pops that list and re-selects
 * the previous id. selectFragment and onBackPressed therefore share navigationHistory, fragment
 * and loadedFragment, and must agree on how entries are pushed.
 */
package com.dravalio.speedlogic.main;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.main.FrAlert;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.about.About;
import com.dravalio.speedlogic.feedback.Feedback;
import com.dravalio.speedlogic.history.History;
import com.dravalio.speedlogic.lap.Lap;
import com.dravalio.speedlogic.night.Night;
import com.dravalio.speedlogic.race.Race;
import com.dravalio.speedlogic.settings.Settings;
import com.dravalio.speedlogic.speedometer.Speedometer;
import com.dravalio.speedlogic.topspeed.TopSpeed;
import com.dravalio.speedlogic.welcome.Welcome;

import java.util.ArrayList;

public class Main extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Bundle key for the id of the screen shown when state is saved; read back with getInt in
     * onCreate.
     */
    private static final String INSTANCE_STATE_FRAGMENT = "INSTANCE_STATE_FRAGMENT";
    /**
     * Bundle key for the navigationHistory list, so back navigation survives recreation of the
     * activity.
     */
    private static final String INSTANCE_STATE_HISTORY = "INSTANCE_STATE_HISTORY";
    public Fragments race;
    /**
     * The wrapper chosen by the latest selectFragment call; onSaveInstanceState and the permission
     * callback read its id.
     */
    public Fragments fragment;
    private Fragments about;
    private DrawerLayout drawer;
    private Fragments feedback;
    private Fragments history;
    private Fragments lap;
    /**
     * The wrapper whose fragment is currently in the content container. It is compared by
     * reference, so selecting the screen already shown skips the fragment transaction.
     */
    private Fragments loadedFragment;
    /**
     * Menu ids in visit order, with the current screen last; selectFragment never pushes an id
     * equal to the one on top.
     */
    private ArrayList<Integer> navigationHistory;
    private Fragments night;
    private Fragments racePro;
    private Fragments settings;
    private Fragments speedometer;
    private Toolbar toolbar;
    private Fragments topSpeed;

    /**
     * On first launch (the flag defaults to true when unset), stores default settings, then
     * replaces this activity with the welcome screen.
     */
    private void showWelcomeScreen() {
        if (Preferences.getBool(Preferences.SHOW_WELCOME_SCREEN, true)) {
            Preferences.putInt(Preferences.ACCELERATION_SENSITIVITY, Preferences.ACC_SENSITIVITY_REGULAR);
            Preferences.putBool(Preferences.NOTIFICATIONS, true);
            Preferences.putBool(Preferences.SATELLITES_WARNING, true);
            Preferences.putBool(Preferences.POINT_0_100, true);
            Preferences.putBool(Preferences.USE_ACCELEROMETER, true);
            Preferences.putBool(Preferences.SOUND_ALERT, true);
            Preferences.putBool(Preferences.NIGHT_MODE_MIRROR, true);

            // NEW_TASK together with CLEAR_TASK starts Welcome in a fresh task and drops this
            // activity from the back stack.
            startActivity(new Intent(this, Welcome.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            // finish() does not return early, so the rest of onCreate still runs, including view
            // setup and the first selectFragment.
            this.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the history permission request is handled; other request codes are ignored.
        switch (requestCode) {
            case Preferences.PERMISSION_HISTORY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Sharing is retried only if the user is still on the history screen when the
                    // grant arrives.
                    if (fragment.id == R.id.menuHistory) {
                        ((History) fragment.fragment).menu.share();
                    }
                }
                break;
        }
    }

    /**
     * Lets the activity hand a view-level delete click to whichever fragment implements it.
     */
    public interface XmlClickable {
        void deleteHistoryItem(View v);
    }

    /**
     * Add app shortcut to desktop
     */
    private void addShortcutToDesktop(Context context) {
        // The stored flag ensures the install broadcast goes out at most once while preferences
        // persist.
        if (Preferences.getBool(Preferences.IS_SHORTCUT_INSTALLED, false)) {
            return;
        }
        Intent shortcutIntent = new Intent();
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(context, Main.class).setAction(Intent.ACTION_MAIN));
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, App.getAppString(R.string.appName));
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_launcher);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

        // The "duplicate" extra set to false asks the launcher not to add a second copy of an
        // existing shortcut.
        shortcutIntent.putExtra("duplicate", false);
        shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(shortcutIntent);

        // Set right after sending, without waiting for any result from the launcher.
        Preferences.putBool(Preferences.IS_SHORTCUT_INSTALLED, true);
    }

    /**
     * Forwards the click to the history fragment. That fragment must implement XmlClickable, or
     * the cast throws ClassCastException.
     */
    public void deleteHistoryItem(View view) {
        ((XmlClickable) this.history.fragment).deleteHistoryItem(view);
    }

    @Override
    public void onBackPressed() {
        // Example: history [race, lap, night] drops night, reads lap, and drops lap, leaving
        // [race]. selectFragment(lap) then pushes lap again, giving [race, lap]. Removing lap
        // before re-selecting prevents it from appearing twice.
        if (navigationHistory.size() > 1) {
            int pos = navigationHistory.size() - 1;
            navigationHistory.remove(pos);
            int id = navigationHistory.get(pos - 1);
            navigationHistory.remove(pos - 1);
            this.selectFragment(id);
        } else {
            // With one entry or none there is no earlier screen, so the default back behaviour
            // applies.
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FrAlert.ShowFRAlert(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Runs after setContentView so the window shows fullscreen and the display stays on while
        // this activity is visible.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Each wrapper pairs a fragment instance with its drawer menu id and toolbar title string,
        // and each is created once per activity instance.
        speedometer = new Fragments(new Speedometer(), R.id.menuSpeedometer, R.string.menuSpeedometer);
        race = new Fragments(new Race(), R.id.menuRace, R.string.menuRace);
        // racePro gets its own Race instance, so switching between the two race entries is a real
        // fragment replacement.
        racePro = new Fragments(new Race(), R.id.menuRacePro, R.string.menuRacePro);
        lap = new Fragments(new Lap(), R.id.menuLap, R.string.menuLap);
        night = new Fragments(new Night(), R.id.menuNight, R.string.menuNight);
        history = new Fragments(new History(), R.id.menuHistory, R.string.menuHistory);
        settings = new Fragments(new Settings(), R.id.menuSettings, R.string.menuSettings);
        topSpeed = new Fragments(new TopSpeed(), R.id.menuTopSpeed, R.string.menuTopSpeed);
        feedback = new Fragments(new Feedback(), R.id.menuFeedback, R.string.menuFeedback);
        about = new Fragments(new About(), R.id.menuAbout, R.string.menuAbout);

        // Must exist before any selectFragment call, because selectFragment reads and appends to
        // it.
        navigationHistory = new ArrayList<>();

        this.showWelcomeScreen();

        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.appName, R.string.appName);

        // Syncs the drawer toggle icon with the drawer's current open or closed state.
        toggle.syncState();
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }
        drawer.addDrawerListener(toggle);

        this.addShortcutToDesktop(this);

        // A fresh start always opens the race screen.
        if (savedInstanceState == null) {
            this.selectFragment(R.id.menuRace);
        } else {
            // The saved list replaces the empty one. The top entry usually equals the restored id,
            // so selectFragment does not push it again.
            navigationHistory = savedInstanceState.getIntegerArrayList(Main.INSTANCE_STATE_HISTORY);
            int stateId = savedInstanceState.getInt(INSTANCE_STATE_FRAGMENT);
            // getInt returns 0 when the key is absent, and 0 falls back to the race screen.
            this.selectFragment(stateId == 0 ? R.id.menuRace : stateId);
    }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        this.selectFragment(item.getItemId());

        // Returning true, together with setChecked, shows the tapped item as selected in the
        // drawer.
        item.setChecked(true);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current menu id so onCreate can restore the same screen.
        outState.putInt(INSTANCE_STATE_FRAGMENT, fragment.id);
        outState.putIntegerArrayList(INSTANCE_STATE_HISTORY, navigationHistory);
    }

    public void selectFragment(int id) {
        // Maps a menu id to its wrapper. Any unknown id falls through to the speedometer, although
        // the raw id is still what gets pushed to navigationHistory.
        switch (id) {
            case R.id.menuSettings:
                fragment = settings;
                break;
            case R.id.menuAbout:
                fragment = about;
                break;
            case R.id.menuFeedback:
                fragment = feedback;
                break;
            case R.id.menuSpeedometer:
                fragment = speedometer;
                break;
            case R.id.menuRace:
                fragment = race;
                break;
            case R.id.menuRacePro:
                fragment = racePro;
                break;
            case R.id.menuLap:
                fragment = lap;
                break;
            case R.id.menuNight:
                fragment = night;
                break;
            case R.id.menuTopSpeed:
                fragment = topSpeed;
                break;
            case R.id.menuHistory:
                fragment = history;
                break;
            default:
                fragment = speedometer;
                break;
        }
        // Reference comparison: selecting the screen already shown changes neither the history nor
        // the container.
        if (fragment != loadedFragment) {
            loadedFragment = fragment;

            // Example: with [race] on top, selecting lap pushes lap. If the restored list already
            // ends in lap, nothing is pushed.
            if (navigationHistory.isEmpty() || navigationHistory.get((navigationHistory.size() - 1)) != id) {
                navigationHistory.add(id);
            }

            // commitAllowingStateLoss lets the replace go through even after the state has been
            // saved, at the cost of that transaction possibly not being restored.
            this.getFragmentManager().beginTransaction()
                    .replace(R.id.rlMainContent, fragment.fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commitAllowingStateLoss();
        }

        // Closing the drawer and updating the title run even when the same screen is re-selected.
        drawer.closeDrawer(GravityCompat.START);

        toolbar.setTitle(fragment.title);
    }
}
