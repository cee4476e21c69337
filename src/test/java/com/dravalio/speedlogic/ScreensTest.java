/*
 * Checks the hand-over from Welcome and the simple drawer screens: About, Feedback and Top Speed.
 * Each test drives the real views with clicks, typed text and Launcher fixes, then reads results
 * from view text, preferences, toasts and started intents.
 */
package com.dravalio.speedlogic;

import android.content.Intent;
import android.widget.EditText;

import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;
import com.dravalio.speedlogic.welcome.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.dravalio.speedlogic.Launcher.click;
import static com.dravalio.speedlogic.Launcher.fix;
import static com.dravalio.speedlogic.Launcher.launch;
import static com.dravalio.speedlogic.Launcher.open;
import static com.dravalio.speedlogic.Launcher.string;
import static com.dravalio.speedlogic.Launcher.text;
import static com.dravalio.speedlogic.Launcher.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void welcomeButtonClearsTheFlagAndLeadsToMainShowingRace() {
        // Built without launch(), so the welcome flag starts at its default.
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        welcome.findViewById(R.id.btnContinue).performClick();
        assertFalse(Preferences.getBool(Preferences.SHOW_WELCOME_SCREEN, true));
        assertTrue(welcome.isFinishing());
        // Main is built from the intent Welcome itself started, so the hand-over is tested as the
        // app sends it.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        assertFalse(main.isFinishing());
        assertEquals(string(R.string.menuRace), title(main));
    }

    @Test
    public void aboutShowsTheVersion() {
        Main main = launch();
        open(main, R.id.menuAbout);
        assertEquals("6.2", text(main, R.id.tvVersion));
    }

    @Test
    public void feedbackSendsTheTypedTextThroughAChooserAndNothingWhenEmpty() {
        Main main = launch();
        open(main, R.id.menuFeedback);
        // Clears the intents started while launching and opening the screen, so the next check
        // sees only what Send starts.
        shadowOf(main).clearNextStartedActivities();
        click(main, R.id.btnSend);
        // Empty text starts nothing; a toast is shown instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(string(R.string.messageEmptyFeedback), ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.etMessage)).setText("Lap times look short");
        click(main, R.id.btnSend);
        // The send intent arrives wrapped in a chooser, with the typed text as its extra.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Lap times look short", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void topSpeedKeepsTheHighestFixInTheChosenUnitAcrossARestart() {
        // launch() runs here for its setup of permissions, preferences, clock and storage; the
        // Main under test is built by a controller so it can be recreated.
        launch();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        open(main, R.id.menuTopSpeed);
        // 10, 25 and 15 m/s are 36, 90 and 54 km/h: the speed field shows the latest fix, and the
        // top field keeps the highest.
        fix(10, 32.0, 35.0, 5);
        fix(25, 32.001, 35.0, 5);
        fix(15, 32.002, 35.0, 5);
        assertEquals("54.0", text(main, R.id.tvSpeedValue));
        assertEquals("90.0", text(main, R.id.tvSpeedTopValue));
        assertEquals(string(R.string.unitsKmh), text(main, R.id.tvUnit));

        // The unit is changed while the screen is showing, and takes effect when the activity is
        // rebuilt.
        Preferences.putInt(Preferences.SPEED_UNITS, Preferences.SPEED_UNITS_MILES);
        // After recreate, the Top Speed screen, its record and the new unit all come back.
        main = controller.recreate().get();
        Launcher.idle();
        assertEquals(string(R.string.menuTopSpeed), title(main));
        // The 90 km/h top, now shown in mph.
        assertEquals("55.8", text(main, R.id.tvSpeedTopValue));
        assertEquals(string(R.string.unitsMph), text(main, R.id.tvUnit));
    }
}
