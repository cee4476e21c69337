/*
 * Checks first-run handling, drawer navigation and the shortcut broadcast on Main, started either
 * directly or through Launcher.launch(). Robolectric gives each test fresh preferences, so a value
 * written in one step is seen only by later steps of the same test. That is how the second start
 * in the first and last tests can tell whether first-run work repeats.
 */
package com.dravalio.speedlogic;

import android.app.Dialog;
import android.content.Intent;

import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;
import com.dravalio.speedlogic.welcome.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.dravalio.speedlogic.Launcher.launch;
import static com.dravalio.speedlogic.Launcher.open;
import static com.dravalio.speedlogic.Launcher.string;
import static com.dravalio.speedlogic.Launcher.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void firstLaunchShowsTheAlertOnceWritesDefaultsAndOpensWelcome() {
        // Built directly rather than through launch(), so the welcome flag keeps its default and
        // the first-run path runs.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(main.isFinishing());
        // These read true only because the first run stored them; with nothing stored, the false
        // defaults passed here would come back.
        assertTrue(Preferences.getBool(Preferences.POINT_0_100, false));
        assertTrue(Preferences.getBool(Preferences.NOTIFICATIONS, false));
        boolean welcome = false;
        // Drains every started intent, because Welcome need not be the only one; an intent with no
        // component counts as no match.
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; )
            welcome |= Welcome.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName());
        assertTrue(welcome);

        Main later = launch();
        // The latest dialog is still the same object, so the second start showed no new alert.
        assertSame(alert, ShadowDialog.getLatestDialog());
        assertFalse(later.isFinishing());
        // Once past the first run, Main opens on the Race screen.
        assertEquals(string(R.string.menuRace), title(later));
    }

    @Test
    public void eachDrawerItemOpensItsScreenAndBackWalksTheVisitedList() {
        Main main = launch();
        // Pairs of drawer item and the toolbar title its screen should set; Race, the screen
        // launch() opens, comes last.
        int[][] items = {{R.id.menuSpeedometer, R.string.menuSpeedometer}, {R.id.menuRacePro, R.string.menuRacePro},
                {R.id.menuLap, R.string.menuLap}, {R.id.menuNight, R.string.menuNight},
                {R.id.menuTopSpeed, R.string.menuTopSpeed}, {R.id.menuHistory, R.string.menuHistory},
                {R.id.menuSettings, R.string.menuSettings}, {R.id.menuFeedback, R.string.menuFeedback},
                {R.id.menuAbout, R.string.menuAbout}, {R.id.menuRace, R.string.menuRace}};
        for (int[] item : items) {
            open(main, item[0]);
            assertEquals(string(item[1]), title(main));
            // The content fragment must be resumed, not merely attached, after each switch.
            assertTrue(main.getFragmentManager().findFragmentById(R.id.rlMainContent).isResumed());
        }
        // Back walks the visits in reverse: from Race to About, then to Feedback.
        main.onBackPressed();
        Launcher.idle();
        assertEquals(string(R.string.menuAbout), title(main));
        main.onBackPressed();
        Launcher.idle();
        assertEquals(string(R.string.menuFeedback), title(main));
        // The system's Back pops the fragment back stack before it exits: nothing may be left there.
        assertFalse(main.getFragmentManager().popBackStackImmediate());
    }

    @Test
    public void theShortcutBroadcastGoesOutOnce() {
        launch();
        // A second Main starts with the preferences the first one left behind.
        launch();
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        int shortcuts = 0;
        // Counts only the launcher's install-shortcut action among all the broadcasts the
        // application sent.
        for (Intent intent : broadcasts)
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) shortcuts++;
        assertEquals(1, shortcuts);
    }
}
