package com.dravalio.speedlogic.connections.usbserial;

import android.hardware.usb.UsbDevice;

/**
 * Finds the driver registered for a device's vendor and product.
 */
public class UsbSerialProber {
	private final UsbProbeTable probeTable;

	private UsbSerialProber(UsbProbeTable probeTable) {
		this.probeTable = probeTable;
	}

	public static UsbSerialProber getDefaultProber() {
		UsbProbeTable table = new UsbProbeTable();
		table.addDriver(CdcAcmSerialDriver.class);
		table.addDriver(ProlificSerialDriver.class);
		return new UsbSerialProber(table);
	}

	/**
	 * Returns null when no driver is registered for the device.
	 */
	public UsbSerialDriver probeDevice(UsbDevice device) {
		Class<? extends UsbSerialDriver> driver = probeTable.findDriver(device.getVendorId(), device.getProductId());
		if (driver == null) return null;
		try {
			return driver.getConstructor(UsbDevice.class).newInstance(device);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
