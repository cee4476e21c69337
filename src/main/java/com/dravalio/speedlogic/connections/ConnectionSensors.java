/*
 * Turns one chosen speed source into calls on four protected hooks. The sources are phone GPS
 * fixes and satellite counts, NMEA data from Bluetooth, USB or Wi-Fi receivers, and OBD speed
 * readings, plus optional accelerometer jolts. setListeners(true) reads App.getConnection(),
 * starts the matching source and then the accelerometer; setListeners(false) calls onStopRace and
 * stops every source that was started. Each inner listener converts its data to a km/h speed, an
 * error value and optional raw text before calling onLocChanged, onSatChanged or onAccChanged.
 */
package com.dravalio.speedlogic.connections;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import java.util.Iterator;

public class ConnectionSensors {

	/**
	 * Detail levels passed as type: UPDATE_SPEED wants speed alone and UPDATE_SPEED_LOC_SAT adds
	 * position and satellite counts. UPDATE_SPEED_LOC_SAT_RAW also makes ConnectionUpdate deliver
	 * every NMEA fix, even when the speed has not changed.
	 */
	protected static final int UPDATE_SPEED = 1;
	protected static final int UPDATE_SPEED_LOC_SAT = 2;
	protected static final int UPDATE_SPEED_LOC_SAT_RAW = 3;

	private FragmentManager fragmentManager;
	private GnssCallback gnssCallback;
	private AccelerationListener accelerationListener;
	private SatellitesListener satellitesListener;
	private PositionListener positionListener;
	private Usb usb;
	private Bluetooth bluetooth;
	private Obd obd;
	private Wifi wifi;
	private final boolean isNotificationsEnabled;
	private Main main;
	/**
	 * Low-pass filtered accelerometer vector, kept across sensor events; it stays null until the
	 * first event seeds it.
	 */
	private float[] gravity;
	private int type;

	@SuppressLint("NewApi")
	private class GnssCallback extends GnssStatus.Callback {

		/**
		 * Counts only satellites used in the current fix, not all visible ones; this callback is
		 * registered only from Android N on.
		 */
		@Override
		public void onSatelliteStatusChanged(GnssStatus gnssStatus) {
			int satNum = 0;

			for (int i = 0; i < gnssStatus.getSatelliteCount(); i++)
				if (gnssStatus.usedInFix(i))
					satNum++;

			onSatChanged(satNum);
		}
	}

	private class NmeaListener implements ConnectionListener {

		@Override
		public void onLocationChanged(float speed, double latitude, double longitude, String raw) {
			// Speeds below 0.3 are clamped to zero, so tiny readings from a stationary receiver
			// show as zero; NMEA gives no accuracy, so the error is fixed at 1.0.
			onLocChanged((speed < 0.3f) ? 0.0f : speed, latitude, longitude, 1.0f, raw);
		}

		@Override
		public void onStatusChanged(String msg) {
			if (isNotificationsEnabled)	main.setTitle(msg);
		}

		@Override
		public void onSatellitesChanged(int sat) {
			onSatChanged(sat);
		}
	}

	private class PositionListener implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
			if (loc == null) return;
			// Location.getSpeed is in metres per second, and multiplying by 3.6 gives km/h, e.g.
			// 10 m/s becomes 36; the fix accuracy is passed as the error.
			onLocChanged(loc.getSpeed() * 3.6f, loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), null);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}
	}

	private class ObdListener implements Obd.ObdListener {

		@Override
		public void onSpeedChanged(int speed) {
			onLocChanged(speed, 0, 0, 1.0f, null);
		}

		@Override
		public void onStatusChanged(String msg) {
			if (isNotificationsEnabled) main.setTitle(msg);
		}
	}

	private class SatellitesListener implements GpsStatus.Listener {

		@Override
		public void onGpsStatusChanged(int event) {
			// Permission is rechecked on every event because getGpsStatus needs fine location
			// access; without it the event is ignored.
			int permissionCheck = ActivityCompat.checkSelfPermission(main, Manifest.permission.ACCESS_FINE_LOCATION);

			if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS || permissionCheck != PackageManager.PERMISSION_GRANTED)
				return;

			GpsSatellite satellite;
			int satNum = 0;

			@SuppressLint("MissingPermission") GpsStatus status = App.getLocationManager().getGpsStatus(null);
			Iterator<GpsSatellite> sats = status.getSatellites().iterator();
			while (sats.hasNext()) {
				satellite = sats.next();
				if (satellite.usedInFix()) satNum++;
			}

			onSatChanged(satNum);
		}
	}

	private class AccelerationListener implements SensorEventListener {

		@Override
		public void onSensorChanged(SensorEvent event) {
			final float alpha = 0.8f;
			float speedChangeAdv = 0.0f;

			// The first event seeds the filter with its own values, so the first reported change
			// is zero.
			if (gravity == null)
				gravity = new float[]{event.values[0], event.values[1], event.values[2]};

			// Exponential low-pass filter taking 80% of the old gravity and 20% of the new
			// reading; e.g. gravity x 9.8 and reading 10.8 give 0.8*9.8 + 0.2*10.8 = 10.0.
			gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
			gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
			gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

			// Sum of absolute differences between the reading and filtered gravity on each axis,
			// which is the size of the non-gravity part; in the example above, x adds 10.8 - 10.0
			// = 0.8.
			speedChangeAdv += Math.abs(event.values[0] - gravity[0]) + Math.abs(event.values[1] - gravity[1]) + Math.abs(event.values[2] - gravity[2]);

			onAccChanged(speedChangeAdv);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	protected ConnectionSensors(Main main, FragmentManager fragmentManager, int type) {
		this.type = type;
		this.main = main;
		this.fragmentManager = fragmentManager;

		isNotificationsEnabled = Preferences.getBool(Preferences.NOTIFICATIONS, false);
	}

	/**
	 * Any exception is logged and swallowed, so a failure part way through leaves the earlier
	 * steps in place.
	 */
	@SuppressLint("NewApi")
	public void setListeners(boolean enable) {
		try {
			LocationManager locationManager = App.getLocationManager();
			AccelerationListener listener;
			SensorManager sensorManager = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
			Sensor accelerometer = null;
			if (sensorManager != null)
				accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

			if (enable) {
				int connection = App.getConnection();

				switch (connection) {
					case Preferences.CONNECTION_GPS: {
						// With GPS switched off, a dialog is shown and the method returns before
						// anything is registered, the accelerometer included.
						if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							ConnectionDialogs enableGPS = new ConnectionDialogs();
							enableGPS.setValues(main);
							enableGPS.show(fragmentManager, "GPS_DISABLE");
							return;
						}

						// From Android M fine location is a runtime permission; if it is missing,
						// the request is made and nothing is registered in this call.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							int permissionCheck = ContextCompat.checkSelfPermission(main, Manifest.permission.ACCESS_FINE_LOCATION);
							if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
								if (type == UPDATE_SPEED_LOC_SAT || type == UPDATE_SPEED_LOC_SAT_RAW) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										gnssCallback = new GnssCallback();

										locationManager.registerGnssStatusCallback(gnssCallback);
									} else {
										satellitesListener = new SatellitesListener();
										locationManager.addGpsStatusListener(satellitesListener);
									}
								}

								positionListener = new PositionListener();
								locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, positionListener);
							} else
								ActivityCompat.requestPermissions(main, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
						} else {
							positionListener = new PositionListener();
							locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, positionListener);

							if (type == UPDATE_SPEED_LOC_SAT || type == UPDATE_SPEED_LOC_SAT_RAW) {
								satellitesListener = new SatellitesListener();
								locationManager.addGpsStatusListener(satellitesListener);
							}
						}

						break;
					}
					case Preferences.CONNECTION_BLUETOOTH_GPS:
						bluetooth = new Bluetooth(main, fragmentManager, type, new NmeaListener());
						bluetooth.start();
						break;
					case Preferences.CONNECTION_USB_GPS:
						usb = new Usb(main, fragmentManager, type, new NmeaListener());
						usb.start();
						break;
					case Preferences.CONNECTION_WIFI_GPS:
						wifi = new Wifi(main, type, new NmeaListener());
						wifi.start();
						break;
					case Preferences.CONNECTION_BLUETOOTH_OBD:
					case Preferences.CONNECTION_WIFI_OBD:
						obd = new Obd(main, fragmentManager, connection);
						// The listener must be added before start, because Obd.start does nothing
						// without one.
						obd.addListener(new ObdListener());
						obd.start();
						break;
				}

				// The accelerometer is registered for every source type, but only when the
				// preference is on.
				if (accelerometer != null && Preferences.getBool(Preferences.USE_ACCELEROMETER, false)) {
					listener = new AccelerationListener();
					sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
					accelerationListener = listener;
				}
			} else {

				onStopRace();

				if (usb != null) usb.stop();
				if (bluetooth != null) bluetooth.stop();
				if (obd != null) obd.stop();
				if (wifi != null) wifi.stop();
				// sensorManager is non-null whenever accelerometer is, since the sensor was
				// obtained from it.
				if (accelerationListener != null && accelerometer != null)
					sensorManager.unregisterListener(accelerationListener, accelerometer);
				if (gnssCallback != null)
					locationManager.unregisterGnssStatusCallback(gnssCallback);
				if (satellitesListener != null)
					locationManager.removeGpsStatusListener(satellitesListener);
				if (positionListener != null)
					locationManager.removeUpdates(positionListener);
			}
		} catch (Exception e) {
			App.e(e);
		}
	}

	/**
	 * Empty here; every reading the listeners above collect ends in these hooks. onLocChanged gets
	 * a km/h speed, coordinates that are zero for OBD or when not requested, an error value, and
	 * the raw sentence or null.
	 */
	protected void onAccChanged(float value) {
	}

	protected void onLocChanged(float speed, double latitude, double longitude, float error, String raw) {
	}

	protected void onSatChanged(int sat) {
	}

	protected void onStopRace() {
	}
}
