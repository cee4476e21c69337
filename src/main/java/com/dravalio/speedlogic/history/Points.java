/*
 * Keeps the checkpoint and lap history tables as lists of string rows, each table starting with
 * its own header row, along with a title and column positions for each. Every method takes a
 * section number, and any value other than CHECKPOINTS selects the lap table, except getTitle,
 * which indexes the titles array directly. Rows are added as raw strings and read back one cell at
 * a time through getRow, which turns HTML markup into plain text.
 */
package com.dravalio.speedlogic.history;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;

// Class to collect and keep the rows, titles and column positions of the history tables
class Points {

    /**
     * Section selectors; only 0 and 1 are valid for getTitle, while the other methods send every
     * non-zero value to the lap table.
     */
    final static int CHECKPOINTS = 0;
    final static int LAPS = 1;

    private final ArrayList<String[]> checkpoints;
    private final ArrayList<String[]> laps;
    private final String[] titles;
    private final float[] columnsCheckpoints;
    private final float[] columnsLaps;

    Points() {
        checkpoints = new ArrayList<>();
        // The header is row 0, so getSize counts it too; each header has six cells, one for each
        // value in the matching column array.
        checkpoints.add(new String[]{"#", "Checkpoint", "Time", "Finish speed", "Mileage", "Date and time"});
        laps = new ArrayList<>();
        laps.add(new String[]{"Lap", "Lap time", "Best time", "Best speed", "Top speed", "Date and time"});
        titles = new String[]{"Acceleration and speed statistics", "Lap statistics"};
        // Six ascending column positions, one for each header cell of the checkpoint table.
        columnsCheckpoints = new float[]{30, 66, 170, 260, 350, 420};
        columnsLaps = new float[]{30, 95, 175, 260, 340, 420};
    }
    
    void add(int section, String[] row) {
        (section == CHECKPOINTS ? checkpoints : laps).add(row);
    }

    float[] getColumns(int section) {
        return (section == CHECKPOINTS ? columnsCheckpoints : columnsLaps);
    }

    String getRow(int section, int row, int column) {
        String value = "";
        ArrayList<String[]> rows = (section == CHECKPOINTS ? checkpoints : laps);
        // A row or column past the end returns the empty string, so callers can read a missing
        // cell without checking the size first.
        if (row < rows.size() && column < rows.get(row).length) {
            String s = rows.get(row)[column];
            // From API 24 the flagged fromHtml is used and older devices use the one-argument
            // form; either way tags and entities in the stored string are reduced to plain text.
            Spanned text = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(s));
            value = text.toString();
        }
        return value;
    }

    int getSize(int section) {
        return (section == CHECKPOINTS ? checkpoints : laps).size();
    }

    String getTitle(int section) {
        return titles[section];
    }

}
