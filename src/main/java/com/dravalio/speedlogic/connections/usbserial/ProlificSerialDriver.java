package com.dravalio.speedlogic.connections.usbserial;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.Map;

/**
 * Prolific PL2303 USB to serial bridge driver. The chip takes its line settings through the same
 * SET_LINE_CODING request on its one interface, which also holds the bulk endpoints.
 */
public class ProlificSerialDriver extends CdcAcmSerialDriver {
	private static final int VENDOR_PROLIFIC = 0x067B;

	public ProlificSerialDriver(UsbDevice device) {
		super(device);
	}

	public static Map<Integer, int[]> getSupportedDevices() {
		return Collections.singletonMap(VENDOR_PROLIFIC, new int[]{0x2303});
	}
}
