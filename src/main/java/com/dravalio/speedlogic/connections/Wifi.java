/*
 * Reads NMEA text from a TCP host chosen in the preferences. start() schedules a task on a
 * single-thread executor every 3 seconds; each run opens a socket, reports its status, and passes
 * each newline-terminated line to parseNmea until the stream ends. The isRunning flag makes a run
 * return at once while another still holds the socket. stop() clears isActive so the read loop
 * ends, then cancels the schedule and shuts the executor down.
 */
package com.dravalio.speedlogic.connections;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import java.io.BufferedInputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class Wifi extends ConnectionUpdate {
	private Connect connect;
	private ScheduledThreadPoolExecutor exec;
	private ScheduledFuture<?> schedule;
	/**
	 * Set for the whole of a Connect run and cleared in its finally block; volatile because stop()
	 * writes it from another thread.
	 */
	private volatile boolean isRunning = false;
	/**
	 * Cleared by stop(); the read loop checks it only after each byte arrives, so a stop takes
	 * effect on the next byte or at end of stream.
	 */
	private volatile boolean isActive = true;
	private Socket socket;
	
	Wifi(Main m, int type, ConnectionListener cl) {
		super(m, type, cl);
		isRunning = false;
		isActive = true;
	}

	public void start() {
		connect = new Connect();
		isActive = true;
		exec = new ScheduledThreadPoolExecutor(1);
		// The first attempt starts at once. With one thread, a run still reading delays the next,
		// so a new connection is tried only after the last one ends.
		schedule = exec.scheduleAtFixedRate(connect, 0, 3, TimeUnit.SECONDS);
	}

	public void stop() {
		if (connect != null && exec != null) {
			try {
				isActive = false;
				schedule.cancel(true);
				exec.remove(connect);
				exec.shutdown();
				exec = null;
			} catch (Exception e) { App.e(e); }
		}
		// Reset even when nothing was started, so the first run after a later start() is not
		// skipped.
		isRunning = false;
	}

	private class Connect implements Runnable {
		@Override
		public void run() {
			// Another run still owns the socket, so this tick does nothing.
			if (isRunning)
				return;
			isRunning = true;
			int c = -1;
			final String label = " " + App.getAppString(R.string.tvSourceWifiGps);
			final String host = Preferences.getStr(Preferences.SOURCE_WIFI_ADDRESS, "192.168.0.1");
			final String port = Preferences.getStr(Preferences.SOURCE_WIFI_PORT, "80");
			StringBuilder sb = new StringBuilder();
			
			try {				
				setStatus(App.getAppString(R.string.messageConnecting)+label);
				// A port that is not a number fails here, like a refused one.
				socket = new Socket(host, Integer.parseInt(port));
				if (socket.isConnected()) {
					setStatus(App.getAppString(R.string.messageConnected) + label);
					socket.setKeepAlive(true);
					final int BUFFER = 1024;
					BufferedInputStream is = new BufferedInputStream(socket.getInputStream(), BUFFER);
					// Read NMEA sentences line by line until end of stream or stop()
					while ( (c = is.read() ) > -1 && isActive) {
						// Dropping CR makes CRLF and LF endings give the same text, e.g.
						// "$GPGGA,1\r\n" yields "$GPGGA,1".
						if (c == '\r') continue;
						if (c == '\n') {
							parseNmea(sb.toString());
							sb.setLength(0);
						} else
							sb.append((char)c);
					}
				} else throw new UnknownHostException();
			} catch (UnknownHostException e) { setStatus("Unable to resolve host " + host + " or connection refused.");
			} catch (Exception e) { setStatus("Unable to connect to " + host + ":" + port);
			}
			finally {
				try {
					if (socket != null) {
						socket.close();
						socket = null;
					}
				} catch (Exception e) { App.e(e); }
				// Cleared last, after the socket is closed, so the next scheduled run may connect.
				isRunning = false;
			}
		}
	}
}//class
