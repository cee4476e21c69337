/*
 * Reads GPS fixes from a paired Bluetooth receiver and forwards satellite count, speed and
 * position through the ConnectionUpdate setters. start() schedules Connect every 3 seconds on a
 * one-thread executor. Each run looks up the saved device, connects over RFCOMM and blocks inside
 * a parser loop until the stream ends, isActive drops or an error occurs; it then closes the
 * socket so the next tick can reconnect. Names containing "vbsport" get the binary parser; other
 * devices receive rate commands and are parsed as NMEA text lines.
 */
package com.dravalio.speedlogic.connections;

import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class Bluetooth extends ConnectionUpdate
{
 private Connect connect;
 private ScheduledThreadPoolExecutor exec;
 private ScheduledFuture<?> schedule;
 private Main main;
 private FragmentManager fragmentManager;
 /**
  * Volatile because stop() clears it from another thread while the parser loops poll it between
  * reads.
  */
 private volatile boolean isActive;
 /**
  * Guards Connect.run against re-entry; it is reset both in run's finally block and in stop().
  */
 private volatile boolean isRunning;
 private BluetoothSocket bluetoothSocket;
 private class Connect implements Runnable
 {
  @Override
  public void run()
  {
   try
   {
    if (isRunning) return;
    isRunning = true;
    String deviceName = Preferences.getStr(Preferences.SOURCE_BLUETOOTH_NAME, null);
    String deviceAddress = Preferences.getStr(Preferences.SOURCE_BLUETOOTH_ADDRESS, null);
    // Both the name and the address must be saved; otherwise the user is told and the schedule is
    // cancelled, so no retry happens until start() is called again.
    if (deviceName == null || deviceAddress == null)
    {
     ConnectionDialogs cD = new ConnectionDialogs();
     cD.setValues(ConnectionDialogs.DIALOG_NO_DEVICE_SELECTED);
     cD.show(fragmentManager, "NO_DEVICE_SELECTED");
     stop();
     return;
    }
    BluetoothAdapter bA = BluetoothAdapter.getDefaultAdapter();
    if (bA == null)
    {
     ConnectionDialogs cD = new ConnectionDialogs();
     cD.setValues(ConnectionDialogs.DIALOG_BLUETOOTH_UNAVAILABLE);
     cD.show(fragmentManager, "BLUETOOTH_UNAVAILABLE");
     stop();
     return;
    }
    // Asks the activity to enable Bluetooth (request code 1) and stops, so the connection must be
    // started again afterwards.
    if (!bA.isEnabled())
    {
     Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
     main.startActivityForResult(i, 1);
     stop();
     return;
    }
    BluetoothDevice device = null;
    Set<BluetoothDevice> devices = bA.getBondedDevices();
    bluetoothSocket = null;
    for (BluetoothDevice devicesPaired : devices)
    {
     // A device matches only when both its name and its address equal the saved ones.
     if (devicesPaired != null && deviceName.equals(devicesPaired.getName())
       && devicesPaired.getAddress().equals(deviceAddress))
     {
      device = devicesPaired;
      if (bA.isDiscovering()) bA.cancelDiscovery();
      break;
     }
    }
    if (device == null)
    {
     ConnectionDialogs cD = new ConnectionDialogs();
     cD.setValues(ConnectionDialogs.DIALOG_NO_PAIRED_DEVICES);
     cD.show(fragmentManager, "NO_PAIRED_DEVICES");
     stop();
     return;
    }
    setStatus(State.MESSAGE_CONNECTING);
    // Serial Port Profile UUID
    bluetoothSocket =
      device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    // Blocks until the link is up, or throws, which is caught below.
    bluetoothSocket.connect();
    if (bluetoothSocket != null && bluetoothSocket.isConnected())
    {
     setStatus(State.MESSAGE_RECEIVING_DATA);
     // The parser runs on this thread and returns only when the stream ends, stop() clears
     // isActive or closes the socket, or reading throws.
     if (deviceName.toLowerCase(Locale.US).contains("vbsport")) parseVbox(); else parseQstarz();
    }
    else
    {
     setStatus(State.MESSAGE_CONNECTION_FAILED);
    }
   }
   catch (Exception e)
   {
    App.e(e);
   }
   finally
   {
    if (bluetoothSocket != null)
    {
     try
     {
      bluetoothSocket.close();
     }
     catch (Exception e)
     {
      App.e(e);
     }
     bluetoothSocket = null;
    }
    // Cleared after every run, including one that failed before a socket was made, so the next
    // tick can connect.
    isRunning = false;
   }
  }
 }

 Bluetooth(Main main, FragmentManager fragmentManager, int type, ConnectionListener connectionListener)
 {
  super(main, type, connectionListener);
  this.main = main;
  this.fragmentManager = fragmentManager;
  isActive = true;
  isRunning = false;
  bluetoothSocket = null;
 }
 private void parseQstarz()
 {
  try
  {
   int updaterate = Preferences.getInt(Preferences.REFRESH_RATE, Preferences.REFRESH_RATE_1_HZ);
   StringBuilder sb = new StringBuilder();
   BufferedInputStream bIS = new BufferedInputStream(bluetoothSocket.getInputStream());
   DataOutputStream dOS = new DataOutputStream(bluetoothSocket.getOutputStream());
   String cmd;
   // Sends PMTK220 fix-interval commands with the interval in milliseconds: 1000 for 1 Hz, 200 for
   // 5 Hz, 100 for 10 Hz and 50 for 20 Hz. Higher rates step through the lower intervals first.
   // The default covers 1 Hz and any unknown setting.
   switch (updaterate)
   {
    case Preferences.REFRESH_RATE_5_HZ:
     cmd = "$PMTK220,200*2C\r\n";
     break;
    case Preferences.REFRESH_RATE_10_HZ:
     cmd = "$PMTK220,200*2C\r\n$PMTK220,100*2F\r\n";
     break;
    case Preferences.REFRESH_RATE_20_HZ:
     cmd = "$PMTK220,200*2C\r\n$PMTK220,100*2F\r\n$PMTK220,50*1B\r\n";
     break;
    default:
     cmd = "$PMTK220,1000*1F\r\n";
     break;
   }
   dOS.write(cmd.getBytes("UTF-8"));
   dOS.flush();
   int r;
   while ((r = bIS.read()) > -1 && isActive)
   {
    // A byte above 127 isn't ASCII, so the partial line is discarded.
    if (r > 127)
    {
     sb.setLength(0);
     continue;
    }
    if (r == 13) continue;
    // CR is dropped and LF ends the sentence, so "$GPRMC,...\r\n" reaches parseNmea as
    // "$GPRMC,...".
    if (r == 10)
    {
     parseNmea(sb.toString());
     sb.setLength(0);
    }
    else sb.append((char)r);
   }
  }
  catch (Exception e)
  {
   App.e(e);
  }
 }
 private void parseVbox()
 {
  try
  {
   List<Integer> data = new ArrayList<>();
   BufferedInputStream bIS = new BufferedInputStream(bluetoothSocket.getInputStream());
   int r;
   while ((r = bIS.read()) > -1 && isActive)
   {
    // '$' starts the next frame; decode the collected one
    if (data.size() > 50 && r == 0x24)
    {
     // The satellite count is the low 7 bits of byte 17.
     int sat = data.get(17) & 0x7f;
     setSatellites(sat);
     setFrequency();
     if (sat > 0)
     {
      // Four bytes, each 0 to 255, form a big-endian signed int; a top byte of 0x80 or more gives
      // a negative value. For example, 300000000 / 6000000 gives 50.0 degrees.
      double lat =
        ((data.get(21) << 24) | (data.get(22) << 16) | (data.get(23) << 8) | data.get(24)) / 6000000.0d;
      double lon =
        ((data.get(25) << 24) | (data.get(26) << 16) | (data.get(27) << 8) | data.get(28)) / 6000000.0d;
      // Hundredths of a knot: a raw 1000 is 10.0 knots, which becomes 18.52 km/h below.
      float speed = ((data.get(29) << 8) | data.get(30)) / 100.0f;
      // knots to km/h
      speed = speed * 1.852f;
      setSpeedLocation(speed, lat, lon, "vbox_raw_string");
     }
     data.clear();
    }
    data.add(r);
   }
  }
  catch (Exception e)
  {
   App.e(e);
  }
 }
 /**
  * Each call makes a new executor, and the first run starts at once.
  */
 public void start()
 {
  connect = new Connect();
  isActive = true;
  exec = new ScheduledThreadPoolExecutor(1);
  schedule = exec.scheduleAtFixedRate(connect, 0, 3, TimeUnit.SECONDS);
 }
 /**
  * Closing the socket from this thread makes a parser's blocking read throw, which lets
  * Connect.run finish.
  */
 public void stop()
 {
  if (connect != null && exec != null)
  {
   try
   {
    isActive = false;
    schedule.cancel(true);
    if(bluetoothSocket!=null)bluetoothSocket.close();
    exec.remove(connect);
    exec.shutdown();
    exec = null;
   }
   catch (Exception e)
   {
    App.e(e);
   }
  }
  isRunning = false;
 }
}
