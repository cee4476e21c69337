/*
 * Drives the settings screen. Clicks on rows open a Dialogs instance of the matching type. Switch
 * and checkbox clicks store a boolean in Preferences, and seek bar moves store the custom start or
 * finish point and refresh its labels. None of this happens until setListeners(true) attaches the
 * object to both seek bars and to every view id in the settingsItems array; setListeners(false)
 * detaches it again. The Views instance resolves ids to views and is handed to each dialog.
 */
package com.dravalio.speedlogic.settings;

import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

class Dashboard implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private FragmentManager fragmentManager;
    private Main main;
    private final Views views;

    Dashboard(Main main, FragmentManager fragmentManager) {
        views = new Views(main);
        this.fragmentManager = fragmentManager;
        this.main = main;
    }

    @Override
    public void onClick(View sender) {
        int id = sender.getId();
        int dialogType;
        // The device-name row is tested before the generic LinearLayout branch, so it never
        // reaches the dialog-type switch. What it opens depends on the saved connection type.
        if (id == R.id.llDeviceName) {
            switch (App.getConnection()) {
                case Preferences.CONNECTION_BLUETOOTH_GPS:
                case Preferences.CONNECTION_BLUETOOTH_OBD:
                    // Ask to enable Bluetooth first if the adapter is present but off
                    BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
                    // With no adapter (null) or an enabled one, the Bluetooth device dialog is
                    // shown directly. Only an adapter that exists but is off leads to the enable
                    // request.
                    if (bluetooth == null || bluetooth.isEnabled()) {
                        Dialogs dialogs = new Dialogs();
                        dialogs.setValues(Dialogs.DEVICE_NAME_BLUETOOTH, views);
                        dialogs.show(fragmentManager, App.getAppString(R.string.tvDeviceType));
                    } else {
                        Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // The user's answer comes back to main's onActivityResult with request
                        // code 1; no dialog is shown from here in that case.
                        main.startActivityForResult(bluetoothIntent, 1);
                    }
                    break;
                case Preferences.CONNECTION_USB_GPS:
                    Dialogs dialogs = new Dialogs();
                    dialogs.setValues(Dialogs.DEVICE_NAME_USB, views);
                    dialogs.show(fragmentManager, App.getAppString(R.string.tvDeviceType));
            }
            return;
        } else if (sender instanceof LinearLayout) {
            switch (id) {
                case R.id.llDeviceType:
                    dialogType = Dialogs.DEVICE_TYPE;
                    break;
                case R.id.llSpeedUnits:
                    dialogType = Dialogs.SPEED_UNITS;
                    break;
                case R.id.llTimeUnits:
                    dialogType = Dialogs.TIME_FORMAT;
                    break;
                case R.id.llAccSensitivity:
                    dialogType = Dialogs.ACC_SENSITIVITY;
                    break;
                case R.id.llRefreshRate:
                    dialogType = Dialogs.REFRESH_RATE;
                    break;
                case R.id.llPortSettings:
                    dialogType = Dialogs.PORT_SETTINGS;
                    break;
                case R.id.llWiFiSettings:
                    dialogType = Dialogs.WIFI_SETTINGS;
                    break;
                case R.id.llDrift:
                    dialogType = Dialogs.GPS_SENSITIVITY;
                    break;
                case R.id.llMileageType:
                    dialogType = Dialogs.MILEAGE_TYPE;
                    break;
                // Any clickable row not listed above opens the temperature dialog.
                default:
                    dialogType = Dialogs.TEMPERATURE;
            }

            Dialogs dialogs = new Dialogs();
            dialogs.setValues(dialogType, views);
            // Every dialog from this class uses the same device-type string as its fragment tag.
            dialogs.show(fragmentManager, App.getAppString(R.string.tvDeviceType));
        } else if (sender instanceof Switch) {
            String name;

            switch (id) {
                case R.id.swNotifications:
                    name = Preferences.NOTIFICATIONS;
                    break;
                case R.id.swSatellitesWarning:
                    name = Preferences.SATELLITES_WARNING;
                    break;
                case R.id.swLogs:
                    name = Preferences.LOGS;
                    break;
                case R.id.swSoundAlert:
                    name = Preferences.SOUND_ALERT;
                    break;
                case R.id.swAccelerometer:
                    name = Preferences.USE_ACCELEROMETER;
                    break;
                case R.id.swDigitalFont:
                    name = Preferences.NIGHT_MODE_DIGITAL_FONT;
                    break;
                // Any switch id not listed, including the mirror switch, writes the
                // NIGHT_MODE_MIRROR preference.
                default:
                    name = Preferences.NIGHT_MODE_MIRROR;
            }

            // The checked state is read from the view that Views resolves for the sender's id,
            // then stored under the chosen key.
            Preferences.putBool(name, ((Switch) views.v(id)).isChecked());
        } else if (sender instanceof CheckBox) {
            String name;
            switch (id) {
                case R.id.cb0x50:
                    name = Preferences.POINT_0_50;
                    break;
                case R.id.cb0x60:
                    name = Preferences.POINT_0_60;
                    break;
                case R.id.cb0x100:
                    name = Preferences.POINT_0_100;
                    break;
                case R.id.cb0x120:
                    name = Preferences.POINT_0_120;
                    break;
                case R.id.cb0x150:
                    name = Preferences.POINT_0_150;
                    break;
                case R.id.cb0x200:
                    name = Preferences.POINT_0_200;
                    break;
                case R.id.cb50x100:
                    name = Preferences.POINT_50_100;
                    break;
                case R.id.cb80x120:
                    name = Preferences.POINT_80_120;
                    break;
                case R.id.cb100x150:
                    name = Preferences.POINT_100_150;
                    break;
                case R.id.cb100x200:
                    name = Preferences.POINT_100_200;
                    break;
                case R.id.cbQuarterMile:
                    name = Preferences.POINT_QUARTER_MILE;
                    break;
                case R.id.cbEigehthMile:
                    name = Preferences.POINT_EIGHTH_MILE;
                    break;
                case R.id.cb60ft:
                    name = Preferences.POINT_60_FT;
                    break;
                case R.id.cb330ft:
                    name = Preferences.POINT_330_FT;
                    break;
                case R.id.cbHalfMile:
                    name = Preferences.POINT_HALF_MILE;
                    break;
                // Any checkbox id not listed writes the full-mile point preference.
                default:
                    name = Preferences.POINT_FULL_MILE;
            }
            Preferences.putBool(name, ((CheckBox) sender).isChecked());
        }
    }

    @Override
    public void onProgressChanged(SeekBar sender, int progress, boolean fromUser) {
        // Progress is saved on every change, whether the user moved the bar or code set it,
        // because fromUser is not checked.
        int id = sender.getId();
        if (id == R.id.sbCustomStart) {
            Preferences.putInt(Preferences.POINT_CUSTOM_START, progress);
            // Labels are refreshed after the value is stored, so the preference already holds the
            // new progress.
            views.setCustomRaceLabels(Views.CUSTOM_START);
        } else if (id == R.id.sbCustomFinish) {
            Preferences.putInt(Preferences.POINT_CUSTOM_FINISH, progress);
            views.setCustomRaceLabels(Views.CUSTOM_FINISH);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Passing false sets every listener to null, which detaches this object from the same views it
     * attaches to when set is true.
     */
    void setListeners(boolean set) {
        try {
            for (int id : new int[]{R.id.sbCustomStart, R.id.sbCustomFinish}) {
                ((SeekBar)views.v(id)).setOnSeekBarChangeListener(set ? this : null);
            }

            // The clickable views are listed in the settingsItems resource array and read by
            // resource id.
            TypedArray ids = App.getIdArray(R.array.settingsItems);
            for (int i = 0; i < ids.length(); i++)
                views.v(ids.getResourceId(i, 0)).setOnClickListener(set ? this : null);
            ids.recycle();
        } catch (Exception e) {
            App.e(e);
        }
    }
}
