/*
 * Robolectric tests that store a speed source in Preferences, launch Main and check what reaches
 * the screen. The sources covered are phone GPS, a Bluetooth GPS or VBOX receiver, a Bluetooth
 * ELM327 OBD adapter, and GPS or OBD stubs on a TCP socket. Bluetooth peers are Device stubs that
 * pair attaches at a bonded address, while TCP peers listen on the loopback address. Preferences
 * are written before start so Main reads them when it opens. Each test then opens a drawer screen
 * and uses await to wait for text posted from another thread. Error paths are checked through the
 * latest dialog's message or the toolbar title.
 */
package com.dravalio.speedlogic;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import stubs.Device;
import stubs.Elm327;
import stubs.GpsReceiver;
import stubs.ShadowRfcommDevice;

import static com.dravalio.speedlogic.Launcher.await;
import static com.dravalio.speedlogic.Launcher.dialogMessage;
import static com.dravalio.speedlogic.Launcher.fix;
import static com.dravalio.speedlogic.Launcher.launch;
import static com.dravalio.speedlogic.Launcher.open;
import static com.dravalio.speedlogic.Launcher.satellites;
import static com.dravalio.speedlogic.Launcher.string;
import static com.dravalio.speedlogic.Launcher.text;
import static com.dravalio.speedlogic.Launcher.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ShadowRfcommDevice is loaded for every test here so the stub peers that pair attaches at ADDRESS
 * take part in the app's Bluetooth links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommDevice.class)
public class SourcesTest {
    /**
     * The one address pair gives every stub; the retry test adds its unnamed device at a different
     * address so both can be bonded at once.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Main with notifications on and this source chosen.
     */
    private static Main start(int source) {
        // Both values are written before launch so Main sees the chosen source and the
        // notification setting as it starts.
        Preferences.putBool(Preferences.NOTIFICATIONS, true);
        Preferences.putInt(Preferences.CONNECTION_SOURCE, source);
        return launch();
    }

    /**
     * A bonded device with this name at ADDRESS, stored for the source.
     */
    private static void pair(String name, Device peer, boolean obd) {
        // Granted so the app can read the bonded device's name; the retry test denies it again
        // after pairing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        // The bonded set holds only this device and replaces any earlier set; tests that need more
        // devices or none overwrite it after pair.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Ties the peer stub to ADDRESS so a link the app opens to that address talks to this
        // stub.
        ShadowRfcommDevice.attach(ADDRESS, peer);
        // The obd flag picks which source's keys get the name and address, so a Bluetooth GPS and
        // an OBD adapter are stored apart.
        Preferences.putStr(obd ? Preferences.SOURCE_OBD_NAME : Preferences.SOURCE_BLUETOOTH_NAME, name);
        Preferences.putStr(obd ? Preferences.SOURCE_OBD_ADDRESS : Preferences.SOURCE_BLUETOOTH_ADDRESS, ADDRESS);
    }

    @Test
    public void phoneGpsFixesAndSatellitesReachTheScreenInTheChosenUnit() {
        // Miles are stored before launch so the speedometer opens already in that unit.
        Preferences.putInt(Preferences.SPEED_UNITS, Preferences.SPEED_UNITS_MILES);
        Main main = start(Preferences.CONNECTION_GPS);
        open(main, R.id.menuSpeedometer);
        // The speed argument comes first; 10 here is expected to show as 22.3 in miles, close to
        // 10 m/s = 22.37 mph.
        fix(10, 32.0, 35.0, 5);
        assertEquals("22.3", text(main, R.id.tvSpeed));
        // The satellite count arrives apart from the fixes and shows as plain digits.
        satellites(7);
        assertEquals("7", text(main, R.id.tvSatellites));
    }

    @Test
    public void phoneGpsOffAsksToEnableItAndAMissingPermissionIsRequested() {
        // With the GPS provider off, starting on phone GPS must show the disabled message first.
        shadowOf(App.getLocationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Main main = start(Preferences.CONNECTION_GPS);
        assertEquals(string(R.string.messageGpsDisabled), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work queued by the click, so the settings activity start is recorded
        // before it is read.
        Launcher.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // The provider is turned back on so the next open gets past the disabled dialog and
        // reaches the permission check.
        shadowOf(App.getLocationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open(main, R.id.menuSpeedometer);
        // Only the first entry of the last permission request is checked.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void bluetoothGpsGetsItsRateCommandAndDeliversSpeedSatellitesAndStatus() throws Exception {
        GpsReceiver receiver = new GpsReceiver(false);
        pair("GPS 10", receiver, false);
        // At 5 Hz the app is expected to send PMTK220 with a 200 ms interval, the command awaited
        // below, where *2C is its NMEA checksum.
        Preferences.putInt(Preferences.REFRESH_RATE, Preferences.REFRESH_RATE_5_HZ);
        Main main = start(Preferences.CONNECTION_BLUETOOTH_GPS);
        open(main, R.id.menuSpeedometer);
        // endsWith lets other commands come before the rate command.
        await(() -> receiver.received().endsWith("$PMTK220,200*2C\r\n"));
        // Fixes at 20, 21 and 22; the awaited 40.7 is 22 × 1.852 = 40.74, the last speed read as
        // knots and shown in km/h.
        for (int i = 0; i < 3; i++) receiver.fix(20 + i, 32.5, -35.25, 8);
        await(() -> text(main, R.id.tvSpeed).equals("40.7") && text(main, R.id.tvSatellites).equals("8"));
        // While fixes keep coming, the title shows the receiving-data text.
        assertEquals(string(R.string.tvSatellitesReceivingData), title(main));
        // The clock moves on 3 s, so the next single fix comes after a long gap, and the title is
        // then expected to report a 1 Hz rate.
        Launcher.later(3000);
        receiver.fix(30, 32.5, -35.25, 8);
        await(() -> title(main).equals(string(R.string.tvRefreshRate) + " 1 Hz"));
    }

    @Test
    public void bluetoothPassesOverAnUnnamedDeviceAndTriesAgainAfterAFailedTry() throws Exception {
        GpsReceiver receiver = new GpsReceiver(false);
        pair("GPS 10", receiver, false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A bonded device whose name is not known yet comes first.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(adapter.getRemoteDevice("00:11:22:33:44:66"));
        // Adding the unnamed device first keeps it ahead in the LinkedHashSet's order, so the app
        // meets it before the named one.
        bonded.addAll(adapter.getBondedDevices());
        shadowOf(adapter).setBondedDevices(bonded);
        // The first try finds the Nearby devices permission not given yet.
        for (BluetoothDevice device : bonded)
            ((ShadowBluetoothDevice) Shadow.extract(device)).setShouldThrowSecurityExceptions(true);
        // Denied before start so the first try fails; the sleep below gives that try time to run
        // before the grant.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        start(Preferences.CONNECTION_BLUETOOTH_GPS);
        Thread.sleep(500);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // A connection after the grant shows the app tries again without being restarted.
        await(receiver::isConnected);
    }

    @Test
    public void aVboxDeviceSendsBinaryFrames() throws Exception {
        // GpsReceiver(true) sends binary frames and is paired under a VBSport name.
        GpsReceiver receiver = new GpsReceiver(true);
        pair("VBSport 3", receiver, false);
        Main main = start(Preferences.CONNECTION_BLUETOOTH_GPS);
        open(main, R.id.menuSpeedometer);
        // The test waits for the link first, so the fixes sent next have a reader.
        await(receiver::isConnected);
        receiver.fix(10, 51.5, -0.1, 9);
        // The awaited 18.5 is 10 × 1.852 = 18.52, the speed read as knots and shown in km/h.
        receiver.fix(10, 51.5, -0.1, 9);
        await(() -> text(main, R.id.tvSpeed).equals("18.5") && text(main, R.id.tvSatellites).equals("9"));
    }

    @Test
    public void bluetoothWithNoDeviceNoAdapterAdapterOffOrDeviceNotPairedSaysSo() throws Exception {
        // Nothing is paired or stored yet, so the no-device message is expected first.
        Main main = start(Preferences.CONNECTION_BLUETOOTH_GPS);
        await(() -> string(R.string.messageNoDeviceSelected).equals(dialogMessage()));
        // Each dialog is dismissed before the next case, so the next dialogMessage reads the new
        // dialog.
        ShadowDialog.getLatestDialog().dismiss();

        pair("GPS 10", new GpsReceiver(false), false);
        // The device stays stored while the bonded set is emptied, which gives the
        // no-paired-devices case.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        open(main, R.id.menuSpeedometer);
        await(() -> string(R.string.messageNoPairedDevices).equals(dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();

        // With the adapter off, the app asks the system to enable Bluetooth rather than showing a
        // dialog.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open(main, R.id.menuTopSpeed);
        await(() -> {
            // getNextStartedActivity takes one started intent per call, so await keeps polling
            // until the enable request turns up.
            Intent intent = shadowOf(main).getNextStartedActivity();
            return intent != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction());
        });

        // Last comes no Bluetooth support at all, which gives the unavailable message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        open(main, R.id.menuRace);
        await(() -> string(R.string.messageBluetoothUnavailable).equals(dialogMessage()));
    }

    @Test
    public void bluetoothObdReportsItsNameSpeedIgnitionOffAndNoData() throws Exception {
        Elm327 adapter = new Elm327();
        pair("OBDII", adapter, true);
        Main main = start(Preferences.CONNECTION_BLUETOOTH_OBD);
        open(main, R.id.menuSpeedometer);
        // After connecting, the title carries the version string the adapter reports.
        await(() -> title(main).equals(string(R.string.messageConnected) + " ELM327v1.5"));
        // Past the speedometer's 200 ms between updates
        Launcher.later(300);
        // The throttling gap has passed, so this speed shows as 60.0.
        adapter.setSpeed(60);
        await(() -> text(main, R.id.tvSpeed).equals("60.0"));

        // An "UNABLE TO CONNECT" reply is expected to put the ignition-off text in the title.
        adapter.setFailure("UNABLE TO CONNECT");
        await(() -> title(main).equals(string(R.string.messageIgnitionOff)));
        adapter.setFailure("NO DATA");
        await(() -> title(main).equals(string(R.string.messageNoData)));
        // After NO DATA the count of speed requests must stay the same for 300 ms, which shows the
        // app has stopped asking.
        int requests = adapter.getSpeedRequests();
        Thread.sleep(300);
        assertEquals(requests, adapter.getSpeedRequests());
    }

    @Test
    public void wifiObdIsReachedThroughTheDhcpGateway() throws Exception {
        Elm327 adapter = new Elm327();
        // 0x42 is 66, expected on Top speed as 66.0.
        adapter.setSpeed(0x42);
        // The stub listens on fixed port 35000, the port the app is expected to dial at the
        // gateway.
        adapter.listen(35000);
        DhcpInfo dhcp = new DhcpInfo();
        // 127.0.0.1, first octet in the low byte
        dhcp.gateway = 0x0100007F;
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The gateway in this DhcpInfo is the host the app reaches for the Wi-Fi OBD adapter.
        shadowOf(wifi).setDhcpInfo(dhcp);
        Main main = start(Preferences.CONNECTION_WIFI_OBD);
        open(main, R.id.menuTopSpeed);
        await(() -> text(main, R.id.tvSpeedValue).equals("66.0"));
    }

    @Test
    public void wifiGpsReadsTheSourceAtItsAddressAndSaysWhenRefused() throws Exception {
        GpsReceiver receiver = new GpsReceiver(false);
        Preferences.putStr(Preferences.SOURCE_WIFI_ADDRESS, "127.0.0.1");
        // listen(0) takes a free port, and the test stores it as text, as the settings field
        // would.
        Preferences.putStr(Preferences.SOURCE_WIFI_PORT, String.valueOf(receiver.listen(0)));
        Main main = start(Preferences.CONNECTION_WIFI_GPS);
        open(main, R.id.menuSpeedometer);
        await(receiver::isConnected);
        receiver.fix(5, 32.5, 35.5, 6);
        // The awaited 9.3 comes from 5 × 1.852 = 9.26 km/h.
        await(() -> text(main, R.id.tvSpeed).equals("9.3") && text(main, R.id.tvSatellites).equals("6"));

        int closed;
        // The socket closes when the try block ends, leaving a port that was free a moment ago and
        // now has no listener, so the connection is refused.
        try (ServerSocket server = new ServerSocket(0)) {
            closed = server.getLocalPort();
        }
        Preferences.putStr(Preferences.SOURCE_WIFI_PORT, String.valueOf(closed));
        open(main, R.id.menuTopSpeed);
        // The refusal message names both the address and the port.
        await(() -> title(main).equals("Unable to connect to 127.0.0.1:" + closed));

        // An emptied port field fails the same way.
        Preferences.putStr(Preferences.SOURCE_WIFI_PORT, "");
        open(main, R.id.menuSpeedometer);
        // With the port empty, nothing follows the colon in the message.
        await(() -> title(main).equals("Unable to connect to 127.0.0.1:"));
    }
}
