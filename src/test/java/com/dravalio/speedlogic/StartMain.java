package com.dravalio.speedlogic;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches Main as the launcher intent does and prints the toolbar's title and
 * the texts of the screen it shows. -Dscreen=menuSettings (any drawer item's id) opens that item
 * first. Run it as the README says; mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {

    @Test
    public void start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Past the first run, which opens Welcome instead.
        Preferences.putBool(Preferences.SHOW_WELCOME_SCREEN, false);
        Launcher.today();
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        Launcher.idle();
        String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty())
            Launcher.open(main, main.getResources().getIdentifier(screen, "id", main.getPackageName()));
        System.out.println("[" + Launcher.title(main) + "]");
        print(main.findViewById(R.id.rlMainContent));
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
