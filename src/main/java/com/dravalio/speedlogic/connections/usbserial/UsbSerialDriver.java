package com.dravalio.speedlogic.connections.usbserial;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Driver for a USB serial device, exposing the device and its ports.
 */
public interface UsbSerialDriver {
	UsbDevice getDevice();
	List<UsbSerialPort> getPorts();
}
