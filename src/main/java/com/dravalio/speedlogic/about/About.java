/*
 * Builds the about screen from its layout and fills in the app name and the version name that the
 * package manager reports for this package. If the package info is not found, the error goes to
 * App.e and the version view keeps whatever the layout gave it.
 */
package com.dravalio.speedlogic.about;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;

/**
 * The app's name and the version name read from the package.
 */
public class About extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about, container, false);
        ((TextView) view.findViewById(R.id.tvAppName)).setText(R.string.appName);
        try {
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            ((TextView) view.findViewById(R.id.tvVersion)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            App.e(e);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, so it comes back when this screen is shown again.
        getActivity().setTitle(R.string.menuAbout);
    }
}
