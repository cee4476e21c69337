/*
 * Polls a car's OBD adapter for vehicle speed on one background thread and reports speed and
 * status messages to a single ObdListener on the UI thread. start schedules Connect every 3 s.
 * Each run opens the ObdConnection and, once connected, loops sending the speed request and
 * parsing replies. The loop ends when stop clears isRunning or the adapter reports no data.
 */
package com.dravalio.speedlogic.connections;

import android.app.FragmentManager;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Obd {

	private ObdConnection connection;
	private Main main;
	private Connect connect;
	private ScheduledFuture<?> schedule;
	private ScheduledThreadPoolExecutor exec;
	private UpdateListeners listeners;
	/**
	 * Written by stop from other threads and read by the polling loop, hence volatile.
	 */
	private volatile boolean isRunning;
	private ObdListener listener;

	private class Connect implements Runnable {

		int speed = 0, raw;

		@Override
		public void run() {
			try {
				if (!isRunning) {
					return;
				}

				listeners.setMessage(App.f("%s %s", App.getAppString(R.string.messageConnecting), connection.getName()));

				int status = connection.connect();

				// Status 0 ends polling; any status other than connected is only shown, and the
				// next scheduled run tries again.
				if (status == 0)
					stop();
				else if (status == R.string.messageConnected) {
					listeners.setMessage(App.f("%s %s", App.getAppString(status), connection.getName()));

					// 010d = vehicle speed request
					ObdStream obdStream = connection.getStream();
					if (obdStream == null) return;

					// The loop holds the single executor thread, and fixed-rate runs never
					// overlap, so no new run starts while it polls.
					while (obdStream.write("010d") && isRunning) {
						String answerLc = obdStream.getLowCaseAnswer();
						if (answerLc.startsWith("unable")) {
							listeners.setMessage(App.getAppString(R.string.messageIgnitionOff));
							continue;
						}
						// Answers arrive without whitespace, so NO DATA reads "nodata".
						if (answerLc.startsWith("nodata")) {
							listeners.setMessage(App.getAppString(R.string.messageNoData));
							stop();
							break;
						}

						raw = getSpeed(answerLc);

						// A negative value means the answer held no speed; an unchanged speed is
						// not posted again.
						if (raw >= 0 && raw != speed) {
							speed = raw;
							listeners.setSpeed(speed);
						}
					}
				} else
					listeners.setMessage(App.getAppString(status));
			} catch (Exception e) {
				App.e(e);
			}
		}
	}

	interface ObdListener {
		void onSpeedChanged(int speed);

		void onStatusChanged(String msg);
	}

	/**
	 * A message is delivered once and then cleared. Every run, including one posted for a message,
	 * also re-sends the last speed. The lock keeps a message set during a delivery from being
	 * cleared unseen.
	 */
	private class UpdateListeners implements Runnable {

		private int speed = 0;
		private String message;

		UpdateListeners() {
			speed = 0;
			message = null;
		}

		@Override
		public synchronized void run() {
			if (listener == null) return;

			if (message != null) {
				listener.onStatusChanged(message);
				message = null;
			}

			listener.onSpeedChanged(speed);
		}

		synchronized void setMessage(String message) {
			this.message = message;

			if (main != null) main.runOnUiThread(this);
		}

		void setSpeed(int speed) {
			this.speed = speed;

			if (main != null) main.runOnUiThread(this);
		}
	}

	Obd(Main main, FragmentManager fragmentManager, int type) {
		this.main = main;
		listener = null;
		isRunning = true;
		connection = new ObdConnection(main, fragmentManager, type);
		listeners = new UpdateListeners();
	}

	/**
	 * Finds every 410d reply with one hex byte and returns the largest value, or -1 if none, e.g.
	 * 410d3c gives 60; the answer must already be lower case.
	 */
	private int getSpeed(String answer) {
		Matcher matcher = Pattern.compile("410d([a-f0-9]{2})").matcher(answer);
		int curValue, result = -1;

		while (matcher.find())
			try {
				curValue = Integer.parseInt(matcher.group(1), 16);
				if (curValue > result) result = curValue;
			} catch (Exception e) {
				App.e(e);
			}

		return result;
	}

	void addListener(ObdListener l) {
		listener = l;
	}

	public void start() {
		// Without a listener nothing starts, so addListener must come first.
		if (listener == null) return;

		connect = new Connect();
		isRunning = true;
		exec = new ScheduledThreadPoolExecutor(1);
		schedule = exec.scheduleAtFixedRate(connect, 0, 3, TimeUnit.SECONDS);
	}

	public void stop() {
		// Does nothing unless start ran; isRunning is cleared first, so a running loop and any
		// later run exit.
		if (connect == null || exec == null) return;

		try {
			isRunning = false;
			schedule.cancel(true);
			connection.closeSocket();
			exec.remove(connect);
			exec.shutdown();
			exec = null;
		} catch (Exception e) {
			App.e(e);
		}
	}
}
