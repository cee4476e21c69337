/*
 * Builds one of two alert dialogs, chosen by an int type that setValues must store before the
 * dialog is created. The type goes into the saved state, so a recreated dialog shows the same
 * message. Any other type gives a dialog with no message and no buttons.
 */
package com.dravalio.speedlogic.race;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.Preferences;

public class Dialogs extends DialogFragment
{
	
	final static int DIALOG_CHECKPOINTS_ERROR = 1;
	final static int DIALOG_LOW_SIGNAL = 2;
	
	private int type;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// A dialog rebuilt by the system, e.g. after a rotation, takes its type from the saved state.
		if (savedInstanceState != null) type = savedInstanceState.getInt("type");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		if (type == DIALOG_CHECKPOINTS_ERROR)
		{
			builder
				.setMessage(R.string.messageCheckpointsError)	
				.setPositiveButton(R.string.buttonOk, null);				
		}
		else if (type == DIALOG_LOW_SIGNAL)
		{
			builder
				.setMessage(R.string.messageLowSignal)
				.setNeutralButton(R.string.buttonDisableWarning, new DialogListener())
				.setPositiveButton(R.string.buttonOk, null);					
		}

		return builder.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// This saved value is what onCreateDialog reads back when the dialog is rebuilt.
		outState.putInt("type", type);
	}
	
	/**
	 * Must be called before showing; otherwise type stays 0 and matches neither dialog.
	 */
	public void setValues(int type)
	{
		this.type = type;
	}
	
	private class DialogListener implements DialogInterface.OnClickListener
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Turns off the satellites warning preference whatever button index arrives; it is
			// attached only to the neutral button.
			Preferences.putBool(Preferences.SATELLITES_WARNING, false);			
		}

	}
	
}
