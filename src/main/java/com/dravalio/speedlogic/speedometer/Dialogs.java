/*
 * Asks the user to confirm clearing the mileage. OK calls clearMileage on the Sensors instance
 * passed to setSensors, while Cancel only closes the dialog.
 */
package com.dravalio.speedlogic.speedometer;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.dravalio.speedlogic.R;

public class Dialogs extends DialogFragment {
    /**
     * Held only in memory and not in the fragment arguments, so a dialog the system recreates has
     * no sensors, and OK then does nothing.
     */
    private Sensors sensors;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.messageClearMileage)
                .setNegativeButton(R.string.buttonCancel, null)
                .setPositiveButton(R.string.buttonOk, new DialogListener());

        return builder.create();
    }

    /**
     * Must be called before show so that OK has a target.
     */
    public void setSensors(Sensors sensors) {
        this.sensors = sensors;
    }

    private class DialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Guards against the case where no Sensors instance was set.
            if (sensors != null) sensors.clearMileage();
        }
    }
}
