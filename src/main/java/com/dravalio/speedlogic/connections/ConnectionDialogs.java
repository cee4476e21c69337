/*
 * Dialog fragment that shows one of six alert dialogs, chosen by a type code that callers set
 * through setValues before show(). The int overload selects a message with a single OK button. The
 * Main overload selects the GPS-disabled dialog and keeps Main so that dialog's second button can
 * open the location settings screen. A type not matched by the switch gives a dialog with no
 * message or buttons.
 */
package com.dravalio.speedlogic.connections;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.Main;

public class ConnectionDialogs extends DialogFragment
{
 private static final int DIALOG_GPS_DISABLE = 1;
 static final int DIALOG_NO_DEVICE_SELECTED = 2;
 static final int DIALOG_BLUETOOTH_UNAVAILABLE = 3;
 static final int DIALOG_NO_PAIRED_DEVICES = 4;
 static final int DIALOG_NO_USB_DEVICES = 5;
 static final int DIALOG_USB_NOT_RECOGNIZED = 6;

 /**
  * Stays 0 unless setValues is called, and 0 matches no case.
  */
 private int type;

 /**
  * Set only by the Main overload; EnableSatellites uses it.
  */
 private Main main;

 @Override
 public Dialog onCreateDialog(Bundle savedInstanceState)
 {
  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
  switch (type)
  {
   case DIALOG_GPS_DISABLE:
    // OK just dismisses, and the positive button opens the location source settings.
    builder.setMessage(R.string.messageGpsDisabled).setNegativeButton(R.string.buttonOk, null).setPositiveButton(R.string.messageGpsEnable,
      new EnableSatellites());
    break;
   case DIALOG_NO_DEVICE_SELECTED:
    builder.setMessage(R.string.messageNoDeviceSelected).setPositiveButton(R.string.buttonOk, null);
    break;
   case DIALOG_BLUETOOTH_UNAVAILABLE:
    builder.setMessage(R.string.messageBluetoothUnavailable).setPositiveButton(R.string.buttonOk, null);
    break;
   case DIALOG_NO_PAIRED_DEVICES:
    builder.setMessage(R.string.messageNoPairedDevices).setPositiveButton(R.string.buttonOk, null);
    break;
   case DIALOG_NO_USB_DEVICES:
    builder.setMessage(R.string.messageNoUsbDevices).setPositiveButton(R.string.buttonOk, null);
    break;
   case DIALOG_USB_NOT_RECOGNIZED:
    builder.setMessage(R.string.messageDeviceNotSupported).setPositiveButton(R.string.buttonOk, null);
    break;
  }
  return builder.create();
 }
 private class EnableSatellites implements DialogInterface.OnClickListener
 {
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
   main.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
  }
 }
 public void setValues(int value)
 {
  type = value;
 }
 public void setValues(Main main)
 {
  type = DIALOG_GPS_DISABLE;
  this.main = main;
 }
}
