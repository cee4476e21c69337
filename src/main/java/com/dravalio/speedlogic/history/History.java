package com.dravalio.speedlogic.history;

import android.app.Fragment;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;

/**
 * The stored results, newest first, with a delete button on each row and a Share item in the
 * toolbar.
 */
public class History extends Fragment implements Main.XmlClickable {
    public HistoryMenu menu;
    private LinearLayout llRace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history, container, false);
        llRace = view.findViewById(R.id.llRace);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu toolbarMenu, MenuInflater inflater) {
        inflater.inflate(R.menu.history, toolbarMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuShare) {
            menu.share();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Main main = (Main) getActivity();
        main.setTitle(R.string.menuHistory);
        menu = new HistoryMenu(main);
        // Show adds the rows from a background thread.
        llRace.removeAllViews();
        new Thread(new Show(main)).start();
    }

    /**
     * The tapped button carries the tag "iv" and the race id; its row carries "lt" and the id.
     */
    @Override
    public void deleteHistoryItem(View v) {
        String id = ((String) v.getTag()).substring(2);
        SQLiteDatabase db = App.getSQLiteDatabase();
        try {
            db.delete("races", "id = ?", new String[]{id});
        } finally {
            db.close();
        }
        llRace.removeView(llRace.findViewWithTag("lt" + id));
    }
}
