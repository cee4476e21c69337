package com.dravalio.speedlogic.connections.usbserial;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * CDC ACM (USB communication device class) serial driver, for the u-blox receivers that show
 * themselves as modems.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
	private static final int VENDOR_UBLOX = 0x1546;

	private final UsbDevice device;
	private final UsbSerialPort port;

	public CdcAcmSerialDriver(UsbDevice device) {
		this.device = device;
		port = new BulkSerialPort(device);
	}

	@Override
	public UsbDevice getDevice() {
		return device;
	}

	@Override
	public List<UsbSerialPort> getPorts() {
		return Collections.singletonList(port);
	}

	/**
	 * u-blox 5 to 9 receivers, product ids 0x01a5 to 0x01a9.
	 */
	public static Map<Integer, int[]> getSupportedDevices() {
		Map<Integer, int[]> devices = new LinkedHashMap<>();
		devices.put(VENDOR_UBLOX, new int[]{0x01a5, 0x01a6, 0x01a7, 0x01a8, 0x01a9});
		return devices;
	}
}
