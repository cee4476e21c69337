package com.dravalio.speedlogic.connections.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * A port that moves its data over a pair of bulk endpoints and takes its line settings through
 * the CDC SET_LINE_CODING request, as CDC ACM devices and the PL2303 both do. The data interface
 * is the CDC data class interface, or else the first one with a bulk endpoint each way; the
 * request goes to the CDC communication interface, or else to that data interface.
 */
class BulkSerialPort implements UsbSerialPort {
	private static final int USB_CLASS_CDC_DATA = 0x0A;
	private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
	private static final int SET_LINE_CODING = 0x20;
	private static final int SET_TIMEOUT = 5000;

	private final UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface dataInterface;
	private UsbEndpoint in, out;
	private int controlIndex;
	private UsbRequest request;
	private ByteBuffer received;

	BulkSerialPort(UsbDevice device) {
		this.device = device;
	}

	@Override
	public void open(UsbDeviceConnection connection) throws IOException {
		controlIndex = -1;
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface usbInterface = device.getInterface(i);
			if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
				controlIndex = usbInterface.getId();
			} else if (hasBulkEndpoints(usbInterface)
					&& (dataInterface == null || usbInterface.getInterfaceClass() == USB_CLASS_CDC_DATA)) {
				dataInterface = usbInterface;
			}
		}
		if (dataInterface == null) throw new IOException("No bulk endpoints");
		if (controlIndex < 0) controlIndex = dataInterface.getId();
		if (!connection.claimInterface(dataInterface, true)) throw new IOException("Interface busy");
		for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = dataInterface.getEndpoint(i);
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint; else out = endpoint;
		}
		this.connection = connection;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			request = new UsbRequest();
			request.initialize(connection, in);
		}
	}

	private static boolean hasBulkEndpoints(UsbInterface usbInterface) {
		boolean hasIn = false, hasOut = false;
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) hasIn = true; else hasOut = true;
		}
		return hasIn && hasOut;
	}

	/**
	 * Line coding: the rate as 4 bytes, low byte first, then the stop bits, parity and data bits
	 * codes, which CDC numbers in the same order as the settings dialog.
	 */
	@Override
	public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
		byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
				(byte) stopBits, (byte) parity, (byte) dataBits};
		if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, controlIndex, coding,
				coding.length, SET_TIMEOUT) < 0) throw new IOException("SET_LINE_CODING failed");
	}

	@Override
	public int write(byte[] src, int timeoutMillis) throws IOException {
		int count = connection.bulkTransfer(out, src, src.length, timeoutMillis);
		if (count < 0) throw new IOException("Write failed");
		return count;
	}

	/**
	 * From Android 8 a read is a request of one packet at most, left queued when the time runs out
	 * so that the next read waits for it again; before that, a bulk transfer.
	 */
	@Override
	public int read(byte[] dest, int timeoutMillis) throws IOException {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return Math.max(0, connection.bulkTransfer(in, dest, dest.length, timeoutMillis));
		if (received == null) {
			received = ByteBuffer.allocate(Math.min(dest.length, in.getMaxPacketSize()));
			if (!request.queue(received)) throw new IOException("Read failed");
		}
		try {
			connection.requestWait(timeoutMillis);
		} catch (TimeoutException e) {
			return 0;
		}
		int count = received.position();
		System.arraycopy(received.array(), 0, dest, 0, count);
		received = null;
		return count;
	}

	@Override
	public void close() throws IOException {
		if (connection != null) connection.releaseInterface(dataInterface);
		if (request != null) request.close();
		connection = null;
	}
}
