/*
 * Opens a link to an OBD adapter over Bluetooth or a TCP socket on Wi-Fi, chosen by the source
 * passed in, and prepares the adapter with a short sequence of AT commands before other code reads
 * from it. connect closes any earlier link, builds the socket, wraps it in an ObdStream and runs
 * init on that stream; the stream is then shared through getStream. name starts as the localized
 * source label and is replaced by the adapter's own reply once init sees one. connect reports
 * through its return value: 0 when it has already shown a dialog or asked to enable Bluetooth,
 * otherwise a string resource ID for the message to show.
 */
package com.dravalio.speedlogic.connections;

import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Set;
import java.util.UUID;

class ObdConnection
{
    /**
     * At most one of these sockets is set by a connect call, matching source; closeSocket clears
     * both back to null.
     */
    private BluetoothSocket bluetoothSocket;
    private Socket          tcpSocket;
    private ObdStream       stream;
    private Main            main;
    private FragmentManager fragmentManager;
    /**
     * Compared only with Preferences.CONNECTION_BLUETOOTH_OBD; any other value takes the TCP path
     * in connect and the Wi-Fi label in the constructor.
     */
    private int             source;
    private String          name;

    ObdConnection (final Main main, final FragmentManager fragmentManager, final int source)
    {
        this.main = main;
        this.fragmentManager = fragmentManager;
        this.source = source;

        name = App.getAppString (
            source == Preferences.CONNECTION_BLUETOOTH_OBD ? R.string.tvSourceBluetoothObd : R.string.tvSourceWifiObd);
    }

    /**
     * Uses the Wi-Fi network's DHCP gateway as the adapter's address. Returns null when the Wi-Fi
     * service or its DHCP info is missing or building the address throws, so connect falls back to
     * a fixed address.
     */
    @Nullable
    private InetAddress getDeviceIpByGateway ()
    {
        try
        {
            final WifiManager wifiManager = (WifiManager) main.getApplicationContext ().getSystemService (
                Context.WIFI_SERVICE);

            if (wifiManager == null)
            {
                return null;
            }

            final DhcpInfo dhcp = wifiManager.getDhcpInfo ();

            if (dhcp == null)
            {
                return null;
            }

            // DhcpInfo packs the IPv4 address with the first octet in the lowest byte, so shifts
            // of 0, 8, 16 and 24 yield the octets in order; for example a gateway of 0x04030201
            // becomes the bytes 1, 2, 3, 4, read as 1.2.3.4.
            final byte[] ip = {(byte) dhcp.gateway, (byte) (dhcp.gateway >>> 8), (byte) (dhcp.gateway >>> 16),
                (byte) (dhcp.gateway >>> 24)};

            return InetAddress.getByAddress (ip);
        } catch (final Exception e)
        {
            App.e (e);
        }

        return null;
    }

    /**
     * Resets the adapter and configures it step by step, sending each command only after the
     * previous reply was accepted. Returns true only when every reply matched; any other reply
     * ends the sequence with false, and connect then closes the link.
     */
    private boolean init (final ObdStream stream)
    {
        if (!stream.write ("atws"))
        {
            return false;
        }

        final String answer = stream.getLowCaseAnswer ();

        if (answer != null)
        {
            // The reset reply must carry the adapter's identification; with echo still on it can
            // arrive behind the echoed command, which is why both prefixes are accepted.
            // Whitespace is already stripped by the stream, so seven characters is the minimum
            // before the reply is taken as an adapter.
            if (answer.length () >= 7 && (answer.startsWith ("atwselm") || answer.startsWith ("elm")))
            {
                // The name is taken from the reply in its original case, with a leading
                // four-character echo of the reset command cut off when present.
                String adapterName = stream.getAnswer ();

                if (adapterName.startsWith ("atws"))
                {
                    adapterName = adapterName.substring (4);
                }

                name = adapterName;

                // Turns echo off; the reply to this command may still carry the echo, hence ate0ok
                // is accepted alongside ok.
                stream.write ("ate0");

                String reply = stream.getLowCaseAnswer ();

                if (reply.equals ("ok") || reply.equals ("ate0ok"))
                {
                    // Disables linefeeds in replies; both the plain ok and the form with the
                    // command in front are accepted.
                    stream.write ("atl0");

                    reply = stream.getLowCaseAnswer ();

                    if (reply.equals ("ok") || reply.equals ("atl0ok"))
                    {
                        // Turns headers on and then selects automatic protocol detection; both of
                        // these replies must be exactly ok.
                        stream.write ("ath1");

                        reply = stream.getLowCaseAnswer ();

                        if (reply.equals ("ok"))
                        {
                            stream.write ("atsp0");

                            reply = stream.getLowCaseAnswer ();

                            return reply.equals ("ok");
                        }

                        return false;
                    }

                    return false;
                }

                return false;
            }

            return false;
        }

        return false;
    }

    /**
     * Closes the stream's sockets first, then this object's own references, and clears them so a
     * later connect starts fresh. A failing close is logged and the remaining steps of this block
     * are skipped.
     */
    void closeSocket ()
    {
        try
        {
            if (stream != null)
            {
                stream.closeSockets ();
            }

            if (tcpSocket != null)
            {
                tcpSocket.close ();

                tcpSocket = null;
            }

            if (bluetoothSocket != null)
            {
                bluetoothSocket.close ();

                bluetoothSocket = null;
            }
        } catch (final Exception e)
        {
            App.e (e);
        }
    }

    /**
     * Returns 0 when the user must act first (a dialog or the Bluetooth enable request),
     * R.string.messageConnected after a successful init, messageConnectionRefused when init fails
     * or the peer refuses, and messageConnectionFailed for any other exception. Every failure
     * after a socket is created closes the sockets.
     */
    int connect ()
    {
        try
        {
            // A link left by the previous run is closed before a new one replaces it.
            closeSocket ();

            if (source == Preferences.CONNECTION_BLUETOOTH_OBD)
            {
// Bluetooth connection
                final String deviceName = Preferences.getStr (Preferences.SOURCE_OBD_NAME, null);
                final String deviceAddress = Preferences.getStr (Preferences.SOURCE_OBD_ADDRESS, null);

                // A device must have been chosen and stored beforehand; both its name and address
                // are required.
                if (deviceName == null || deviceAddress == null)
                {
                    final ConnectionDialogs dialogs = new ConnectionDialogs ();

                    dialogs.setValues (ConnectionDialogs.DIALOG_NO_DEVICE_SELECTED);
                    dialogs.show (fragmentManager, "NO_DEVICE_SELECTED");

                    return 0;
                }

                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter ();

                if (bluetoothAdapter == null)
                {
                    final ConnectionDialogs dialogs = new ConnectionDialogs ();

                    dialogs.setValues (ConnectionDialogs.DIALOG_BLUETOOTH_UNAVAILABLE);
                    dialogs.show (fragmentManager, "BLUETOOTH_UNAVAILABLE");

                    return 0;
                }

                // Asks the system to turn Bluetooth on and abandons this attempt; request code 1
                // is what the activity's result callback will receive.
                if (!bluetoothAdapter.isEnabled ())
                {
                    final Intent intent = new Intent (BluetoothAdapter.ACTION_REQUEST_ENABLE);

                    main.startActivityForResult (intent, 1);

                    return 0;
                }

                final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices ();

                BluetoothDevice deviceOBD = null;

                // The stored device is matched among bonded devices by both name and address;
                // discovery is cancelled before connecting because a running discovery slows the
                // connection down.
                for (final BluetoothDevice device : pairedDevices)
                {
                    if (device != null && deviceName.equals (device.getName ()) &&
                        device.getAddress ().equals (deviceAddress))
                    {
                        deviceOBD = device;

                        bluetoothAdapter.cancelDiscovery ();

                        break;
                    }
                }

                if (deviceOBD == null)
                {
                    final ConnectionDialogs dialogs = new ConnectionDialogs ();

                    dialogs.setValues (ConnectionDialogs.DIALOG_NO_PAIRED_DEVICES);
                    dialogs.show (fragmentManager, "NO_PAIRED_DEVICES");

                    return 0;
                }

                //Standard UUID for SPP devices
                bluetoothSocket =
                    deviceOBD.createInsecureRfcommSocketToServiceRecord (
                        UUID.fromString ("00001101-0000-1000-8000-00805F9B34FB"));
                // Blocks until the link is up or throws; a refusal lands in the exception handlers
                // below.
                bluetoothSocket.connect ();

                stream = new ObdStream (bluetoothSocket);
            }
            else
            {
// tcp socket
                InetAddress ip = getDeviceIpByGateway ();

                // Falls back to a fixed address when the gateway cannot be read.
                if (ip == null)
                {
                    ip = InetAddress.getByName ("192.168.0.10");
                }

                // Connects synchronously to a fixed port; keep-alive lets the system notice a link
                // that dropped silently.
                tcpSocket = new Socket (ip, 35000);
                tcpSocket.setKeepAlive (true);

                stream = new ObdStream (tcpSocket);
            }

            // The adapter has to accept the setup commands before the link counts as connected.
            if (init (stream))
            {
                return R.string.messageConnected;
            }

            closeSocket ();

            return R.string.messageConnectionRefused;

        } catch (final ConnectException e)
        {
            // A refused TCP connection maps to the same message as an adapter that fails init.
            closeSocket ();

            return R.string.messageConnectionRefused;
        } catch (final Exception e)
        {
            closeSocket ();

            return R.string.messageConnectionFailed;
        }
    }

    String getName ()
    {
        return name;
    }

    ObdStream getStream ()
    {
        return stream;
    }
}
