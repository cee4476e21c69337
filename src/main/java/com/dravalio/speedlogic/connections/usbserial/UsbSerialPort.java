package com.dravalio.speedlogic.connections.usbserial;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB device. stopBits and parity are the positions that the USB settings
 * dialog stores: 1, 1.5, 2 stop bits and none, odd, even, mark, space parity.
 */
public interface UsbSerialPort {
	void open(UsbDeviceConnection connection) throws IOException;

	void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

	/**
	 * Returns the count written; throws when the transfer fails.
	 */
	int write(byte[] src, int timeoutMillis) throws IOException;

	/**
	 * Returns the count read, 0 when the time ran out.
	 */
	int read(byte[] dest, int timeoutMillis) throws IOException;

	void close() throws IOException;
}
