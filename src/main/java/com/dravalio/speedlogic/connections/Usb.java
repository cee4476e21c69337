/*
 * Reads text lines from a USB serial device, chosen by vendor and product IDs stored in
 * preferences, and hands each line to parseNmea. start schedules Connect every three seconds on
 * one thread; each run finds the device, checks driver and permission, opens the first port with
 * stored serial settings, sends a vendor-specific setup when the vendor matches, and stays in
 * getRawData until isActive turns false or a read throws. isRunning keeps a new run from starting
 * while one is open. Missing setup shows a dialog and stops retrying.
 */
package com.dravalio.speedlogic.connections;

import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.connections.usbserial.UsbSerialDriver;
import com.dravalio.speedlogic.connections.usbserial.UsbSerialPort;
import com.dravalio.speedlogic.connections.usbserial.UsbSerialProber;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class Usb extends ConnectionUpdate
{
    private ScheduledThreadPoolExecutor exec;
    private ScheduledFuture<?>          schedule;
    private Connect                     connect;
    private Main                        main;
    private FragmentManager             fragmentManager;
    /**
     * isRunning is true while a Connect run holds the device; isActive keeps the read loop going.
     * Both are volatile because stop can be called from a thread other than the reader.
     */
    private volatile boolean            isRunning;
    private volatile boolean            isActive;

    Usb (final Main main, final FragmentManager fragmentManager, final int type,
         final ConnectionListener listener)
    {
        super (main, type, listener);

        this.main = main;
        this.fragmentManager = fragmentManager;

        isRunning = false;

        isActive = true;
    }

    /**
     * Collects bytes into lines across reads: carriage returns are dropped and a linefeed ends a
     * line, so reads of $GP and then RMC,... with CR LF yield one line $GPRMC,... Each read waits
     * at most 200 ms, so clearing isActive ends the loop within about that time.
     */
    private void getRawData (final UsbSerialPort port)
    {
        final ByteBuffer buffer = ByteBuffer.allocate (4096);
        final StringBuilder builder = new StringBuilder ();
        int nread;
        byte bt;

        try
        {
            while (isActive)
            {
                nread = port.read (buffer.array (), 200);

                // A timed-out read returns 0 and the loop just checks isActive again.
                if (nread == 0)
                {
                    continue;
                }

                for (int i = 0; i < nread; i++)
                {
                    bt = buffer.get (i);

                    if (bt == 13)
                    {
                        continue;
                    }

                    if (bt == 10)
                    {
                        parseNmea (builder.toString ());

                        builder.setLength (0);
                    }
                    else
                    {
                        builder.append ((char) bt);
                    }
                }

                buffer.clear ();
            }
        } catch (final Exception e)
        {
            App.e (e);
        }
    }

    /**
     * Sends a fixed setup message for two vendor IDs with a 300 ms write timeout; other devices
     * get nothing. Errors are logged and do not end the connection.
     */
    private void setValues (final UsbDevice device, final UsbSerialPort port)
    {
        try
        {
            if (device.getVendorId () == 5446)
            {
// UBX configuration commands
                final int[] temp = {
                    0xB5, 0x62, 6, 8, 6, 0, 0x64, 0, 1, 0, 1, 0, 0x7A, 0x12, 0xB5, 0x62, 6, 0, 20, 0, 1, 0, 0, 0, 0xD0,
                    8, 0, 0, 0, 0xC2, 1, 0, 7, 0, 7, 0, 0, 0, 0, 0, 0xC4, 0x96, 0xB5, 0x62, 6, 0, 1, 0, 1, 8, 0x22, 0xB5,
                    0x62, 6, 1, 8, 0, 0xF0, 1, 0, 0, 0, 0, 0, 1, 1, 0x2B, 0xB5, 0x62, 6, 1, 8, 0, 0xF0, 3, 0, 0, 0, 0,
                    0, 1, 3, 0x39, 0xB5, 0x62, 6, 1, 8, 0, 0xF0, 5, 0, 0, 0, 0, 0, 1, 5, 0x47, 0xB5, 0x62, 6, 1, 8, 0,
                    0xF0, 2, 0, 0, 0, 0, 0, 1, 2, 0x32
                };

                // The message is kept as ints so values above 127 need no casts in the table, then
                // narrowed to bytes one by one.
                final byte[] data = new byte[temp.length];

                for (int i = 0; i < temp.length; i++)
                {
                    data[i] = (byte) temp[i];
                }

                port.write (data, 300);
            }
            else if (device.getVendorId () == 1659)
            {
                final int[] temp = {0xA0, 0xA1, 0, 3, 14, 10, 1, 5, 13, 10};

                final byte[] data = new byte[temp.length];

                for (int i = 0; i < temp.length; i++)
                {
                    data[i] = (byte) temp[i];
                }

                port.write (data, 300);
            }
        } catch (final Exception e)
        {
            App.e (e);
        }
    }

    /**
     * With a null device only the bare status text is shown; getProductName exists only from
     * Lollipop on, so older systems get a generic label.
     */
    private void setStatus (final int statusId, final UsbDevice deviceUsb)
    {
        String str = App.getAppString (statusId);

        if (deviceUsb != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                str += " " + deviceUsb.getProductName ();
            }
            else
            {
                str += " USB device";
            }
        }

        setStatus (str);
    }

    /**
     * Runs Connect immediately and then every three seconds; a run that sits in getRawData holds
     * the single thread, so later ticks run only after it returns.
     */
    public void start ()
    {
        connect = new Connect ();
        isActive = true;
        exec = new ScheduledThreadPoolExecutor (1);
        schedule = exec.scheduleAtFixedRate (connect, 0, 3, TimeUnit.SECONDS);
    }

    /**
     * Clearing isActive first lets the read loop end on its own; cancel(true) also interrupts a
     * run in progress, and the executor is dropped so the next start builds a fresh one.
     */
    public void stop ()
    {
        if (connect != null && exec != null)
        {
            try
            {
                isActive = false;
                schedule.cancel (true);
                exec.remove (connect);
                exec.shutdown ();

                exec = null;
            } catch (final Exception e)
            {
                App.e (e);
            }
        }

        isRunning = false;
    }

    private class Connect implements Runnable
    {
        public void run ()
        {
            UsbDevice device, myDevice = null;
            UsbDeviceConnection conn = null;
            UsbManager manager;
            UsbSerialPort port = null;
            UsbSerialDriver driver;

            try
            {
                // Skips this tick while an earlier run still holds the device.
                if (isRunning)
                {
                    return;
                }

                isRunning = true;
                // myDevice is still null here, so only the plain connecting text is shown.
                setStatus (R.string.messageConnecting, myDevice);

                final int vendor = Preferences.getInt (Preferences.SOURCE_USB_VENDOR, 0);
                final int product = Preferences.getInt (Preferences.SOURCE_USB_PRODUCT, 0);

                // Zero means no device has been stored; the user is told and retries stop until
                // start is called again.
                if (vendor == 0 || product == 0)
                {
                    final ConnectionDialogs dialogs = new ConnectionDialogs ();

                    dialogs.setValues (ConnectionDialogs.DIALOG_NO_DEVICE_SELECTED);
                    dialogs.show (fragmentManager, "NO_DEVICE_SELECTED");
                    stop ();

                    return;
                }

                manager = App.getUsbManager ();

                if (manager == null)
                {
                    stop ();

                    return;
                }

                final Iterator<UsbDevice> iterator = manager.getDeviceList ().values ().iterator ();

                while (iterator.hasNext ())
                {
                    device = iterator.next ();

                    // The first attached device with both stored IDs is used.
                    if (device.getVendorId () == vendor && device.getProductId () == product)
                    {
                        myDevice = device;

                        break;
                    }
                }

                if (myDevice == null)
                {
                    final ConnectionDialogs dialogs = new ConnectionDialogs ();

                    dialogs.setValues (ConnectionDialogs.DIALOG_NO_USB_DEVICES);
                    dialogs.show (fragmentManager, "NO_DEVICE_FOUND");
                    stop ();

                    return;
                }
                else
                {
                    driver = UsbSerialProber.getDefaultProber ().probeDevice (myDevice);

                    if (driver == null)
                    {
                        final ConnectionDialogs dialogs = new ConnectionDialogs ();

                        dialogs.setValues (ConnectionDialogs.DIALOG_USB_NOT_RECOGNIZED);
                        dialogs.show (fragmentManager, "USB_NOT_RECOGNIZED");
                        stop ();

                        return;
                    }
                    else if (!manager.hasPermission (myDevice))
                    {
                        // Without permission the system is asked to show its prompt and retries
                        // stop; the answer is broadcast with the action named in this intent.
                        manager.requestPermission (myDevice,
                            PendingIntent.getBroadcast (main, 0, new Intent ("com.android.example.USB_PERMISSION"), 0));
                        stop ();

                        return;
                    }

                    port = driver.getPorts ().get (0);
                    conn = manager.openDevice (myDevice);

                    // If the device cannot be opened the run ends without stop, so the next tick
                    // tries again.
                    if (conn == null)
                    {
                        return;
                    }
                }

                port.open (conn);
                // Serial settings come from preferences, with 115200 baud and 8 data bits when
                // none are stored; stop bits and parity default to 0.
                port.setParameters (Preferences.getInt (Preferences.SOURCE_USB_BAUDRATE, 115200),
                    Preferences.getInt (Preferences.SOURCE_USB_DATABITS, 8), Preferences.getInt (Preferences.SOURCE_USB_STOPBITS, 0),
                    Preferences.getInt (Preferences.SOURCE_USB_PARITY, 0));

                setStatus (R.string.messageConnected, myDevice);
                setValues (myDevice, port);
                // Blocks here while data flows; on return the finally block closes the port and
                // connection, freeing the next tick to reconnect.
                getRawData (port);

            } catch (final Exception e)
            {
                App.e (e);
            } finally
            {
                try
                {
                    if (port != null)
                    {
                        port.close ();
                    }

                    if (conn != null)
                    {
                        conn.close ();
                    }
                } catch (final Exception e)
                {
                    App.e (e);
                }

                // Cleared last so a new run can start only after the device has been closed.
                isRunning = false;
            }
        }
    }
}
