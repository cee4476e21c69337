/*
 * Opens Settings through launch() and the drawer, then works each kind of control: list dialogs,
 * dialogs with their own views, switches and checkboxes, seek bars and the Bluetooth device list.
 * After each action it checks both the stored preference and the label on screen, so a value
 * stored without a label update, or the reverse, fails. Dialogs are reached as the latest dialog
 * and confirmed with their positive button.
 */
package com.dravalio.speedlogic;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static com.dravalio.speedlogic.Launcher.choose;
import static com.dravalio.speedlogic.Launcher.click;
import static com.dravalio.speedlogic.Launcher.launch;
import static com.dravalio.speedlogic.Launcher.open;
import static com.dravalio.speedlogic.Launcher.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Every test begins on the Settings screen of a fully launched Main.
     */
    private static Main settings() {
        Main main = launch();
        open(main, R.id.menuSettings);
        return main;
    }

    /**
     * Presses OK on the latest dialog and lets its handlers run before the checks.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
    }

    @Test
    public void eachListDialogStoresItsChoiceAndUpdatesItsLabel() {
        Main main = settings();
        // Each row holds the setting's row view, the list position to tap, the preference key, the
        // value stored, the label view and its text. In every row the stored value is the position
        // plus one: tapping position 4 stores 5.
        Object[][] rows = {
                {R.id.llDeviceType, 4, Preferences.CONNECTION_SOURCE, 5, R.id.tvDeviceName, "Wi-Fi GPS"},
                {R.id.llSpeedUnits, 2, Preferences.SPEED_UNITS, 3, R.id.tvSpeedUnit, "Knots"},
                {R.id.llTimeUnits, 1, Preferences.TIME_FORMAT, 2, R.id.tvTimeFormat, "12 hours"},
                {R.id.llTemp, 1, Preferences.TEMPERATURE_UNITS, 2, R.id.tvTemp, "Fahrenheit"},
                {R.id.llRefreshRate, 3, Preferences.REFRESH_RATE, 4, R.id.tvRefreshRate, "20 Hz"},
                {R.id.llMileageType, 1, Preferences.MILEAGE_TYPE, 2, R.id.tvMileageType, "Along the route"}};
        for (Object[] row : rows) {
            click(main, (Integer) row[0]);
            choose((Integer) row[1]);
            // The key is the failure message, so a failing row names its setting.
            assertEquals((String) row[2], row[3], Preferences.getInt((String) row[2], 0));
            assertEquals(row[5], text(main, (Integer) row[4]));
        }
        // With Wi-Fi GPS chosen, the type label and the name label both show it.
        assertEquals("Wi-Fi GPS", text(main, R.id.tvDeviceType));
        // the unit follows into the checkpoint labels
        assertEquals("0 — 60 kn", text(main, R.id.cb0x100));
        assertEquals("Start 0 kn", text(main, R.id.tvCustomStart));
    }

    @Test
    public void eachViewDialogStoresItsValuesAndUpdatesItsLabel() {
        Main main = settings();
        click(main, R.id.llAccSensitivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.sbAccSensitivity)).setProgress(4);
        assertEquals("Start at 3.0 m/s²", ((android.widget.TextView) dialog.findViewById(R.id.tvAccValue)).getText().toString());
        ok();
        // The raw bar position is stored, not the value the label shows.
        assertEquals(4, Preferences.getInt(Preferences.ACCELERATION_SENSITIVITY, 0));
        assertEquals("Start at 3.0 m/s²", text(main, R.id.tvAccSensitivity));

        click(main, R.id.llDrift);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sbGpsSensitivity)).setProgress(5);
        ok();
        assertEquals(5, Preferences.getInt(Preferences.GPS_SENSITIVITY, 0));
        assertEquals("Start at 0.6 km/h", text(main, R.id.tvGpsSensitivity));

        click(main, R.id.llPortSettings);
        dialog = ShadowDialog.getLatestDialog();
        int[] spinners = {R.id.spBaudRate, R.id.spDataBits, R.id.spStopBits, R.id.spParity};
        // Every spinner is set to its entry at index 2.
        for (int spinner : spinners) ((Spinner) dialog.findViewById(spinner)).setSelection(2);
        ok();
        // Baud rate, data bits and stop bits are stored as the chosen entries, not as the index 2.
        assertEquals(19200, Preferences.getInt(Preferences.SOURCE_USB_BAUDRATE, 0));
        assertEquals(7, Preferences.getInt(Preferences.SOURCE_USB_DATABITS, 0));
        assertEquals(2, Preferences.getInt(Preferences.SOURCE_USB_STOPBITS, 0));
        assertEquals(2, Preferences.getInt(Preferences.SOURCE_USB_PARITY, 0));
        // The label shows only the baud rate.
        assertEquals("Baud rate 19200", text(main, R.id.tvPortValues));

        click(main, R.id.llWiFiSettings);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etAddress)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.etPort)).setText("5000");
        ok();
        assertEquals("127.0.0.1", Preferences.getStr(Preferences.SOURCE_WIFI_ADDRESS, null));
        assertEquals("5000", Preferences.getStr(Preferences.SOURCE_WIFI_PORT, null));
        // The label joins the address and port with a colon.
        assertEquals("127.0.0.1:5000", text(main, R.id.tvWiFiValues));
    }

    @Test
    public void switchesCheckboxesAndTheCustomCheckpointStoreTheirState() {
        Main main = settings();
        // Pairs of a switch or checkbox and the boolean key it writes.
        Object[][] toggles = {{R.id.swNotifications, Preferences.NOTIFICATIONS}, {R.id.swLogs, Preferences.LOGS},
                {R.id.swSatellitesWarning, Preferences.SATELLITES_WARNING}, {R.id.swAccelerometer, Preferences.USE_ACCELEROMETER},
                {R.id.swSoundAlert, Preferences.SOUND_ALERT}, {R.id.swNightMode, Preferences.NIGHT_MODE_MIRROR},
                {R.id.swDigitalFont, Preferences.NIGHT_MODE_DIGITAL_FONT}, {R.id.cb0x50, Preferences.POINT_0_50},
                {R.id.cb0x60, Preferences.POINT_0_60}, {R.id.cb0x100, Preferences.POINT_0_100},
                {R.id.cb0x120, Preferences.POINT_0_120}, {R.id.cb0x150, Preferences.POINT_0_150},
                {R.id.cb0x200, Preferences.POINT_0_200}, {R.id.cb50x100, Preferences.POINT_50_100},
                {R.id.cb80x120, Preferences.POINT_80_120}, {R.id.cb100x150, Preferences.POINT_100_150},
                {R.id.cb100x200, Preferences.POINT_100_200}, {R.id.cb60ft, Preferences.POINT_60_FT},
                {R.id.cb330ft, Preferences.POINT_330_FT}, {R.id.cbEigehthMile, Preferences.POINT_EIGHTH_MILE},
                {R.id.cbQuarterMile, Preferences.POINT_QUARTER_MILE}, {R.id.cbHalfMile, Preferences.POINT_HALF_MILE},
                {R.id.cbFullMile, Preferences.POINT_FULL_MILE}};
        for (Object[] toggle : toggles) {
            CompoundButton button = main.findViewById((Integer) toggle[0]);
            // Two clicks per control test both directions and leave it as it started.
            for (int i = 0; i < 2; i++) {
                button.performClick();
                // The default passed is the opposite of the checked state, so a key never written
                // fails instead of matching by chance.
                assertEquals((String) toggle[1], button.isChecked(), Preferences.getBool((String) toggle[1], !button.isChecked()));
            }
        }
        ((SeekBar) main.findViewById(R.id.sbCustomStart)).setProgress(5);
        ((SeekBar) main.findViewById(R.id.sbCustomFinish)).setProgress(12);
        assertEquals(5, Preferences.getInt(Preferences.POINT_CUSTOM_START, 0));
        assertEquals(12, Preferences.getInt(Preferences.POINT_CUSTOM_FINISH, 0));
        // The labels show the progress times 10 km/h: 5 gives 50 and 12 gives 120.
        assertEquals("Start 50 km/h", text(main, R.id.tvCustomStart));
        assertEquals("Finish 120 km/h", text(main, R.id.tvCustomFinish));
    }

    @Test
    public void theBluetoothDeviceListStoresTheChosenDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An enabled adapter with a single bonded device, named through its shadow.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName("Qstarz 818");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // With the Bluetooth OBD source chosen, the device name row opens the list of bonded
        // devices.
        Preferences.putInt(Preferences.CONNECTION_SOURCE, Preferences.CONNECTION_BLUETOOTH_OBD);
        Main main = settings();
        click(main, R.id.llDeviceName);
        // Row 0 is the single bonded device.
        choose(0);
        assertEquals("Qstarz 818", Preferences.getStr(Preferences.SOURCE_OBD_NAME, null));
        // Both the name and the hardware address are stored, while the label shows only the name.
        assertEquals("00:11:22:33:44:66", Preferences.getStr(Preferences.SOURCE_OBD_ADDRESS, null));
        assertEquals("Qstarz 818", text(main, R.id.tvDeviceName));
    }
}
