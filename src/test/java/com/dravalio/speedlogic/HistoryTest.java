/*
 * Robolectric tests of the History screen and its PDF share, with ShadowPdfDocument standing in
 * for the platform PDF class. One test stores a race and a lap, checks the rows and deletes one,
 * then follows the share through a denied and a granted storage permission into the written file.
 * The other shares with no results.
 */
package com.dravalio.speedlogic;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.ShadowPdfDocument;

import static com.dravalio.speedlogic.Launcher.await;
import static com.dravalio.speedlogic.Launcher.launch;
import static com.dravalio.speedlogic.Launcher.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class HistoryTest {

    /**
     * Joins each row's type and values texts as "type | values", in the order the rows sit in
     * llRace.
     */
    private static List<String> rows(Main main) {
        LinearLayout llRace = main.findViewById(R.id.llRace);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < llRace.getChildCount(); i++) {
            View row = llRace.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tvHistoryType)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tvHistoryValues)).getText());
        }
        return rows;
    }

    /**
     * Counts rows in the table directly, to check that a delete reaches storage and not only the
     * screen.
     */
    private static int storedRaces() {
        SQLiteDatabase db = App.getSQLiteDatabase();
        try (Cursor cursor = db.rawQuery("select count(*) from races", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void racesAndLapsShowAsRowsThatCanBeDeletedAndSharedAsPdf() throws Exception {
        Main main = launch();
        Launcher.race(main);
        Launcher.lap(main);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(main, R.id.menuHistory);
        // Show fills the list on a background thread, so the test waits for the three rows.
        await(() -> rows(main).size() == 3);
        List<String> rows = rows(main);
        // Newest first: the lap, then the distance checkpoint, then the 0 - 100 km/h checkpoint,
        // with \d allowing any last digit of the timed values.
        assertTrue(rows.get(0), rows.get(0).matches("Lap 1, top speed 79 km/h \\| 16\\.0\\d s, best time 16\\.0\\d s"));
        assertTrue(rows.get(1), rows.get(1).matches("60 ft \\(18 m\\) \\| 2\\.0\\d s and 108 km/h"));
        assertTrue(rows.get(2), rows.get(2).matches("0 - 100 km/h \\| 1\\.5\\d s and 33 m"));

        // Delete the newest: the lap
        LinearLayout llRace = main.findViewById(R.id.llRace);
        // Both the list and the table must drop to two.
        llRace.getChildAt(0).findViewById(R.id.ivClear).performClick();
        assertEquals(2, llRace.getChildCount());
        assertEquals(2, storedRaces());

        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.menuShare);
        assertEquals(Preferences.PERMISSION_HISTORY, shadowOf(main).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity whose action names
        // REQUEST_PERMISSIONS, and no chooser follows it.
        Intent permissionRequest = shadowOf(main).getNextStartedActivity();
        assertTrue(permissionRequest.getAction().contains("REQUEST_PERMISSIONS"));
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reporting the grant makes Main call share again, which this time writes the PDF and
        // starts the chooser.
        main.onRequestPermissionsResult(Preferences.PERMISSION_HISTORY,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "SpeedLogic"), uri.getLastPathSegment());
        // ISO-8859-1 maps each byte to one char, so the PDF text can be searched as a string.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("(Acceleration and speed statistics)"));
        assertTrue(pdf.contains("(0 - 100 km/h)"));
        // PDF text strings sit in parentheses, and the parentheses inside the label are escaped
        // with backslashes.
        assertTrue(pdf.contains("(60 ft \\(18 m\\))"));
        assertTrue(pdf.contains("(108 km/h)"));
    }

    /**
     * With an empty table, getPoints finds only the header rows, so share shows messageNoResults
     * and starts no activity.
     */
    @Test
    public void withNoRaceNothingIsShared() {
        Main main = launch();
        open(main, R.id.menuHistory);
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.menuShare);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(App.getAppString(R.string.messageNoResults), ShadowToast.getTextOfLatestToast());
    }
}
