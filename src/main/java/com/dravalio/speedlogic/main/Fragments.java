/*
 * Pairs a fragment with an id and a title read from resources once at construction; a null title
 * resource gives an empty title.
 */
package com.dravalio.speedlogic.main;

import android.app.Fragment;

@SuppressWarnings("CanBeFinal")
class Fragments {
    int id;
    Fragment fragment;
    String title;

    Fragments(Fragment fragment, int id, Integer titleResId) {
        this.id = id;
        this.fragment = fragment;
        title = titleResId == null ? "" : App.getAppString(titleResId);
    }

}
