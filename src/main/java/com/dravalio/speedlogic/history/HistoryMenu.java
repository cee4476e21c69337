/*
 * Turns the stored races into a PDF report and offers it through a share chooser. share checks the
 * storage permission and reads the rows through getPoints into a Points object that holds a
 * checkpoints table and a laps table. It passes them to writeReport, which draws them on A4 pages
 * and saves the file, then shares that file through a FileProvider content URI. Any exception on
 * that path goes to App.e and nothing is shared.
 */
package com.dravalio.speedlogic.history;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The History screen's toolbar menu: shares the stored results as a PDF report.
 */
public class HistoryMenu {
    // A4 in points
    private static final int PAGE_WIDTH = 595, PAGE_HEIGHT = 842, MARGIN = 40, LINE = 16;

    private final Main main;

    HistoryMenu(Main main) {
        this.main = main;
    }

    /**
     * Without the storage permission it is requested, and Main calls this again on the grant.
     */
    public void share() {
        if (ContextCompat.checkSelfPermission(main, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(main, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Preferences.PERMISSION_HISTORY);
            return;
        }
        try {
            Points points = getPoints();
            // Each section holds its header row, so a size of 1 means no race.
            if (points.getSize(Points.CHECKPOINTS) == 1 && points.getSize(Points.LAPS) == 1) {
                App.t(main, App.getAppString(R.string.messageNoResults));
                return;
            }
            // The authority is the package name plus ".files" and must match the app's declared
            // provider; otherwise getUriForFile throws and the exception ends in App.e.
            Uri uri = FileProvider.getUriForFile(main, main.getPackageName() + ".files", writeReport(points));
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType(Preferences.MIME_TYPE_PDF)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            main.startActivity(Intent.createChooser(intent, App.getAppString(R.string.menuShare)));
        } catch (Exception e) {
            App.e(e);
        }
    }

    /**
     * Reads the races with Show's select: types 1 and 2 into the checkpoints table, type 3 into
     * the laps table, worded as Show words them.
     */
    private Points getPoints() {
        Points points = new Points();
        String second = App.getAppString(R.string.unitsSec);
        String meter = App.getAppString(R.string.unitsMeter);
        // Indexed by the units column: 1 gives km/h, 2 mph and 3 knots, while 0 gives an empty
        // unit.
        String[] units = {"", App.getAppString(R.string.unitsKmh), App.getAppString(R.string.unitsMph), App.getAppString(R.string.unitsKn)};
        SQLiteDatabase db = App.getSQLiteDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(Show.SELECT, null);
            int number = 0;
            while (cursor.moveToNext()) {
                int type = cursor.getInt(1), finish = cursor.getInt(4), speed = cursor.getInt(7), mileage = cursor.getInt(9);
                String unit = units[cursor.getInt(2)];
                // Times are stored in milliseconds, so 1530 becomes "1.53" followed by the seconds
                // unit.
                String time = App.f("%.2f %s", cursor.getFloat(5) / 1000f, second);
                // The date column holds seconds, and multiplying by the long 1000L makes the
                // product a long, so it cannot overflow int.
                String date = App.getTime(cursor.getInt(13) * 1000L, 1);
                if (type == 3) {
                    // A lap row takes its number from column 10, its best time from column 6 and
                    // its top speed from column 8.
                    points.add(Points.LAPS, new String[]{String.valueOf(cursor.getInt(10)), time,
                            App.f("%.2f %s", cursor.getFloat(6) / 1000f, second), App.f("%d %s", speed, unit),
                            App.f("%d %s", cursor.getInt(8), unit), date});
                } else if (type == 1 || type == 2) {
                    // Type 1 is a speed range such as "0 - 100 km/h"; type 2 is a distance
                    // labelled by Show with its metres, such as "60 ft (18 m)".
                    String checkpoint = type == 1 ? App.f("%d - %d %s", cursor.getInt(3), finish, unit)
                            : App.f("%s (%d %s)", Show.getDistanceLabel(finish), finish, meter);
                    // Only checkpoint rows are numbered, 1, 2, 3 in query order, and a speed or
                    // mileage of zero leaves its cell blank.
                    points.add(Points.CHECKPOINTS, new String[]{String.valueOf(++number), checkpoint, time,
                            speed > 0 ? App.f("%d %s", speed, unit) : "", mileage > 0 ? App.f("%d %s", mileage, meter) : "", date});
                }
            }
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return points;
    }

    /**
     * Draws each table's title and rows at its column positions, a new page whenever one is full,
     * into the Downloads folder that App.saveLog writes to.
     */
    private File writeReport(Points points) throws IOException {
        PdfDocument document = new PdfDocument();
        Paint paint = new Paint();
        PdfDocument.Page page = null;
        // Starting y at the page height forces a new page before the first line, since that value
        // is already past PAGE_HEIGHT - MARGIN.
        int y = PAGE_HEIGHT, pageNumber = 0;
        for (int section : new int[]{Points.CHECKPOINTS, Points.LAPS}) {
            if (points.getSize(section) == 1) continue;
            float[] columns = points.getColumns(section);
            // Row -1 is the section's title.
            for (int row = -1; row < points.getSize(section); row++) {
                // A page takes lines at y = 40, 56, … 792, which is 48 in all; the next one, 808,
                // is past 802, so the page is finished and a new one started.
                if (y > PAGE_HEIGHT - MARGIN) {
                    if (page != null) document.finishPage(page);
                    page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, ++pageNumber).create());
                    y = MARGIN;
                }
                paint.setTextSize(row < 0 ? 14 : 9);
                if (row < 0) {
                    page.getCanvas().drawText(points.getTitle(section), columns[0], y, paint);
                } else {
                    for (int column = 0; column < columns.length; column++)
                        page.getCanvas().drawText(points.getRow(section, row, column), columns[column], y, paint);
                }
                y += LINE;
            }
            // One blank line goes between the checkpoints table and the laps table.
            y += LINE;
        }
        // The last page is still open when the loops end, and it must be finished before writeTo.
        document.finishPage(page);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), App.getAppString(R.string.appName));
        if (!folder.exists() && !folder.mkdirs()) throw new IOException("No folder " + folder);
        // The name carries the current time to the second, with Locale.US so the digits stay ASCII
        // in any locale.
        File file = new File(folder, "history_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(App.now()) + ".pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            document.writeTo(out);
        } finally {
            document.close();
        }
        return file;
    }
}
