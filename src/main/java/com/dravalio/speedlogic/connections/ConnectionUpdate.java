/*
 * Parses NMEA sentences from an external GPS receiver and forwards speed, position, satellite
 * counts and status text to a ConnectionListener on the UI thread. parseNmea sends RMC sentences
 * to parseRmc and, unless only speed is wanted, GGA sentences to setSatellites. parseRmc also
 * tracks the connection state and the measured fix rate in State. Three UpdateListeners objects,
 * one per kind of update, hold the latest values and are posted with runOnUiThread; values that
 * did not change are not posted again.
 */
package com.dravalio.speedlogic.connections;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import java.text.DecimalFormat;
import java.util.Locale;

class ConnectionUpdate {

	private Main main;
	private final boolean enableNotifications, enableLogs;
	private final UpdateListeners updateStatus, updateSatellites, updateSpeedLocation;
	private final DecimalFormat format;
	private final State state;
	private ConnectionListener listener;
	private int type;

	static class State {
		static final int CONNECTION_STATUS_NOT_CONNECTED = 0;
		static final int CONNECTION_STATUS_SEARCH = 1;
		static final int CONNECTION_STATUS_CONNECTING = 2;
		static final int CONNECTION_STATUS_RECEIVING = 3;

		static String MESSAGE_SEARCHING = App.getAppString(R.string.tvSatellitesSearching);
		static String MESSAGE_CONNECTING = App.getAppString(R.string.tvSatellitesConnecting);
		static String MESSAGE_RECEIVING_DATA = App.getAppString(R.string.tvSatellitesReceivingData);
		static String MESSAGE_CONNECTION_FAILED = App.getAppString(R.string.messageConnectionFailed);
		static String REFRESH_RATE = App.getAppString(R.string.tvRefreshRate);

		/**
		 * frequency counts RMC fixes in the current 3 s window, and knownFrequency is the last Hz
		 * value shown. statusDots cycles through "", ".", "..", "..." and back to "".
		 */
		int status = CONNECTION_STATUS_NOT_CONNECTED, frequency = 0, knownFrequency = 0;
		long statusPeriod = 0, statusTime = 0;
		String statusDots = "";
	}

	/**
	 * Each instance delivers one kind of update, fixed by its type. The same object is reposted,
	 * so a delivery sends whatever values it holds when it runs on the UI thread.
	 */
	private class UpdateListeners implements Runnable {
		int type, satellites;
		float speed;
		String status, raw;
		double latitude, longitude;

		private final static int STATUS = 1;
		private final static int SATELLITES = 2;
		private final static int SPEED_LOCATION = 3;

		UpdateListeners(int type) {
			this.type = type;
			speed = 0;
			latitude = 0;
			longitude = 0;
			satellites = 0;
			status = "";
		}

		private int getSatellites() {
			return satellites;
		}

		private float getSpeed() {
			return speed;
		}

		private void setSatellites(int sat) {
			this.satellites = sat;
		}

		// Synchronized with run, so a delivery takes speed, position and raw from one fix.
		private synchronized void setSpeedLocation(float speed, double latitude, double longitude, String raw) {
			this.speed = speed;
			this.latitude = latitude;
			this.longitude = longitude;
			this.raw = raw;
		}

		private void setStatus(String msg) {
			this.status = msg;
		}

		@Override
		public synchronized void run() {
			switch (type) {
				case STATUS: {
					listener.onStatusChanged(status);
					break;
				}
				case SATELLITES: {
					listener.onSatellitesChanged(satellites);
					break;
				}
				case SPEED_LOCATION: {
					listener.onLocationChanged(speed, latitude, longitude, raw);
					break;
				}
			}
		}
	}

	ConnectionUpdate(Main main, int type, ConnectionListener listener) {
		this.type = type;
		this.main = main;
		this.listener = listener;
		enableNotifications = Preferences.getBool(Preferences.NOTIFICATIONS, false);
		enableLogs = Preferences.getBool(Preferences.LOGS, false);
		format = new DecimalFormat("0.00000000");
		state = new State();
		updateStatus = new UpdateListeners(UpdateListeners.STATUS);
		updateSatellites = new UpdateListeners(UpdateListeners.SATELLITES);
		updateSpeedLocation = new UpdateListeners(UpdateListeners.SPEED_LOCATION);
	}

	/**
	 * Converts NMEA ddmm.mmmm or dddmm.mmmm into decimal degrees, with minutes starting two digits
	 * before the point; e.g. 4807.038 gives 48 + 07.038/60 = 48.1173. The result is rounded to
	 * eight decimals through the formatter; any parse failure, including an empty field, is logged
	 * and yields 0.
	 */
	private Double getLatLon(String minutes) {
		double result = 0;

		try {
			int minutesStart = minutes.indexOf('.') - 2;
			int degrees = Integer.parseInt(minutes.substring(0, minutesStart));
			result = degrees + (Double.parseDouble(minutes.substring(minutesStart)) / 60.0);

			result = format.parse(format.format(result)).doubleValue();
		} catch (Exception e) {
			App.e(e);
			result = 0;
		}

		return result;
	}

	private void parseRmc(String msg) {
		String[] fields = msg.split(",");
		if (fields.length < 9) return;
		float speedResult;
		double latitudeResult = 0, longitudeResult = 0;
		String raw = null;

		// 7 - speed in knots
		if (fields[7].isEmpty()) {
			// An empty speed field means no fix yet; an empty time in field 1 is shown as
			// searching, otherwise as connecting.
			int status;
			long time = App.now();

			if (fields[1].isEmpty())
				status = State.CONNECTION_STATUS_SEARCH;
			else status = State.CONNECTION_STATUS_CONNECTING;

			// The message is refreshed on a state change or at most once a second. Each refresh
			// adds one dot until there are three, then restarts from none.
			if (state.status != status || time - state.statusTime > 1000) {
				state.status = status;
				state.statusTime = time;
				state.statusDots = state.statusDots.length() > 2 ? "" : state.statusDots.concat(".");
				setStatus(((state.status == State.CONNECTION_STATUS_SEARCH) ? State.MESSAGE_SEARCHING : State.MESSAGE_CONNECTING).concat(state.statusDots));
			}
		} else {
			// Knots to km/h, e.g. 10 knots gives 18.521.
			speedResult = Float.parseFloat(fields[7]) * 1.8521f;

			setFrequency();

			if (type == ConnectionSensors.UPDATE_SPEED_LOC_SAT || type == ConnectionSensors.UPDATE_SPEED_LOC_SAT_RAW) {
				/* 3 - latitudeResult (value) and 4 - latitudeResult (direction: N or S)
				 * 5 - longitudeResult (value) and 6 - longitudeResult (direction: E or W) */
				latitudeResult = getLatLon(fields[3]);
				if (fields[4].toLowerCase(Locale.US).equals("s")) latitudeResult *= -1;
				longitudeResult = getLatLon(fields[5]);
				if (fields[6].toLowerCase(Locale.US).equals("w")) longitudeResult *= -1;
			}

			// The raw sentence is kept only when logging is enabled, whatever the type.
			raw = enableLogs ? msg.trim() : null;

			setSpeedLocation(speedResult, latitudeResult, longitudeResult, raw);

			if (state.status != State.CONNECTION_STATUS_RECEIVING) {
				state.status = State.CONNECTION_STATUS_RECEIVING;

				setStatus(State.MESSAGE_RECEIVING_DATA);
			}
		}
	}

	void parseNmea(String msg) {
		if (msg.length() < 6) return;
		// Characters 3 to 5 are the sentence type after the '$' and two-letter talker, e.g.
		// "$GPRMC" gives RMC, whatever the talker.
		String sentence = msg.substring(3, 6);

		if (sentence.equals("RMC"))
			parseRmc(msg);
		else if (type != ConnectionSensors.UPDATE_SPEED && sentence.equals("GGA")) {
			String[] fields = msg.split(",");
			// GGA field 7 is the number of satellites in use; it is read only when latitude (field
			// 2) and longitude (field 4) are present.
			if (fields.length > 7 && !fields[2].isEmpty() && !fields[4].isEmpty() && ! fields[7].isEmpty())
				setSatellites(Integer.parseInt(fields[7]));
		}
	}

	/**
	 * Counts fixes per 3 s window. When a window ends, the count is divided by three; values
	 * strictly between 0.6 and 1.0 show as 1 and others are truncated. E.g. 2 fixes give 0.67 and
	 * show 1 Hz, 1 fix gives 0 Hz, 15 give 5 Hz. Status is sent only when the value changes, and
	 * the fix that opens a window counts in it.
	 */
	void setFrequency() {
		long time = App.now();

		if (time - state.statusPeriod >= 3000) {
			state.statusPeriod = time;
			float frequency = state.frequency / 3.0f;
			int value = (int) ((frequency > 0.6f && frequency < 1.0f) ? 1.0f : frequency);
			if (state.knownFrequency != value) {
				state.knownFrequency = value;
				setStatus(App.f("%s %d Hz", State.REFRESH_RATE, value));
			}

			state.frequency = 0;
		}

		state.frequency++;
	}

	void setSatellites(int sat) {
		if (type != ConnectionSensors.UPDATE_SPEED)
			if (updateSatellites.getSatellites() != sat) {
				updateSatellites.setSatellites(sat);
				main.runOnUiThread(updateSatellites);
			}
	}

	void setSpeedLocation(float speed, double latitude, double longitude, String raw) {
		// With the RAW type every fix is delivered, so each raw sentence reaches the listener.
		// Otherwise only a speed change triggers delivery, and a new position at the same speed is
		// not sent.
		if (type == ConnectionSensors.UPDATE_SPEED_LOC_SAT_RAW || updateSpeedLocation.getSpeed() != speed) {
			updateSpeedLocation.setSpeedLocation(speed, latitude, longitude, raw);
			main.runOnUiThread(updateSpeedLocation);
		}
	}

	void setStatus(String msg) {
		if (!enableNotifications) return;

		updateStatus.setStatus(msg);
		main.runOnUiThread(updateStatus);
	}
}
