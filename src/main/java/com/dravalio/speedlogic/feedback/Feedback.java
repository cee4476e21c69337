/*
 * Lets the user type feedback and, on the send button, passes the trimmed text to a chooser of
 * apps that take a plain-text send, with the app name as the subject. The fragment is its own
 * click listener, and etMessage is set in onCreateView before any click can arrive.
 */
package com.dravalio.speedlogic.feedback;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;

/**
 * Hands the typed message to a mail or messaging app chosen by the user.
 */
public class Feedback extends Fragment implements View.OnClickListener {
    private EditText etMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feedback, container, false);
        etMessage = view.findViewById(R.id.etMessage);
        view.findViewById(R.id.btnSend).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.menuFeedback);
    }

    @Override
    public void onClick(View v) {
        // Trimming first means a message of only spaces counts as empty below.
        String message = etMessage.getText().toString().trim();
        // An empty message sends nothing.
        if (message.isEmpty()) {
            App.t(getActivity(), App.getAppString(R.string.messageEmptyFeedback));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, App.getAppString(R.string.appName))
                .putExtra(Intent.EXTRA_TEXT, message);
        // Wrapping the send in a chooser makes the user pick the app each time instead of a
        // default one being used.
        startActivity(Intent.createChooser(intent, App.getAppString(R.string.menuFeedback)));
    }
}
