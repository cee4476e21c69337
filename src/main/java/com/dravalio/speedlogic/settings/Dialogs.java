/*
 * Builds one of several settings dialogs, chosen by an integer type code, and applies the user's
 * choice when it is confirmed. A caller must call setValues before the dialog is shown, because
 * onCreateDialog reads type and views to pick a builder method. Each builder may keep its inflated
 * layout or the device collection it listed in a field. onClick later reads the same type and
 * those fields to write the choice into Preferences and refresh the matching settings label
 * through Views. SeekBar callbacks keep a live value label current in the accelerometer and GPS
 * dialogs.
 */
package com.dravalio.speedlogic.settings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravalio.speedlogic.R;
import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Preferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/**
 * This class is responsible for setting up the main dialogs for the settings fragment which are:
 * -Bluetooth devices available for pairing
 * -USB devices available
 * -USB settings
 * -WiFi parameters
 * -Accelerometer sensitivity
 * -GPS sensitivity
 * Additional, it handles actions when the user selects on various options or dialogs for
 * the settings fragment.
 */
public class Dialogs extends DialogFragment implements DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Inflated content views, kept so onClick and onProgressChanged can reach their widgets after
	 * the dialog is built; each is set only by its own builder method and stays null for other
	 * types.
	 */
	private View dialogAcc, dialogBaudRate, dialogGps, dialogWiFi;
	/**
	 * The map whose values were listed as items; onClick walks values() of this same map again,
	 * counting from 1, to turn the tapped position back into a device.
	 */
	private HashMap<String, UsbDevice> usbDevices;
	/**
	 * The bonded devices that were listed as items; onClick walks this same set again to match the
	 * tapped position to a name and address.
	 */
	private Set<BluetoothDevice> pairedDevices;
	private Views views;
	/**
	 * Selects both the content built in onCreateDialog and the branch taken in onClick, so it must
	 * not change between the two.
	 */
	private int type;
	
	/**
	 * Type codes passed to setValues; they are compared with == in onCreateDialog and onClick, so
	 * each must stay distinct.
	 */
	static final int DEVICE_NAME_USB = 3, DEVICE_TYPE = 1, DEVICE_NAME_BLUETOOTH = 2;
	static final int SPEED_UNITS = 4, TIME_FORMAT = 5, TEMPERATURE = 6;
	static final int ACC_SENSITIVITY = 7, REFRESH_RATE = 8, PORT_SETTINGS = 9;
	static final int WIFI_SETTINGS = 10, GPS_SENSITIVITY = 11, MILEAGE_TYPE = 12;
	
	
	/**
	 * Stores the relevant parameters the dialog fragment
	 * @param type integer indicating the type of dialog to build
	 * @param views Views class instance
	 */
	void setValues(int type, Views views) {
		// Must run before the fragment is shown; with type left at 0 no branch in onCreateDialog
		// matches and an empty dialog is created.
		this.type = type;
		this.views = views;
	}
	
	
	/**
	 * Displays the dialog that enables the user to set the sensitivity for the accelerometer.
	 * @param builder used to build and display a dialog
	 */
	private void setAccDialog(AlertDialog.Builder builder) {
		dialogAcc = views.inflateView(R.layout.settings_acc);
		int sense = Preferences.getInt(Preferences.ACCELERATION_SENSITIVITY, Preferences.ACC_SENSITIVITY_REGULAR);
		SeekBar sb = dialogAcc.findViewById(R.id.sbAccSensitivity);
		// The listener is attached before setProgress, so the progress change made by the next
		// line can already reach onProgressChanged, which fills the live value label.
		sb.setOnSeekBarChangeListener(this);
		sb.setProgress(sense);
		// The OK button routes to onClick with which = BUTTON_POSITIVE (-1); after the increment
		// there it is 0, which the sensitivity branch never reads.
		builder.setTitle(R.string.tvAccSensitivity).setView(dialogAcc).setPositiveButton(R.string.buttonOk, this).setNegativeButton(R.string.buttonCancel, null);
	}
	
	
	/**
	 * Displays a dialog with all the available Bluetooth devices paired to the smartphone
	 * @param builder used to build and display a dialog
	 */
	private void setBluetoothDialog(AlertDialog.Builder builder) {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		// No adapter: only a message with an OK button that has no listener, so onClick is never
		// reached.
		if (bluetooth == null) {
			builder.setTitle(R.string.messageBluetoothUnavailable).setPositiveButton(R.string.buttonOk, null);
		} else if (bluetooth.isEnabled()) {
			bluetooth.cancelDiscovery();
			// Kept in the field so onClick can map the tapped position back to a device.
			pairedDevices = bluetooth.getBondedDevices();
			if (pairedDevices.isEmpty()) {
				builder.setTitle(R.string.messageNoPairedDevices).setPositiveButton(R.string.buttonOk, null);
			} else {
				// Names are filled in the set's iteration order; with three devices, tapping the
				// second gives which = 1, onClick raises it to 2, and its counter matches on the
				// second device of the same walk.
				String names[] = new String[pairedDevices.size()];
				int i = 0;
				for (BluetoothDevice device : pairedDevices) {
					names[i++] = device.getName();
				}
				builder.setTitle(R.string.messageSelectPairedDevice).setItems(names, this).setNegativeButton(R.string.buttonCancel, null);
			}
		}
	}
	
	
	/**
	 * Displays the dialog that enables the user to set the sensitivity for the GPS receiver.
	 * @param builder used to build and display a dialog
	 */
	private void setGpsDialog(AlertDialog.Builder builder) {
		dialogGps = views.inflateView(R.layout.settings_gps);
		int sense = Preferences.getInt(Preferences.GPS_SENSITIVITY, Preferences.GPS_SENSITIVITY_REGULAR);
		SeekBar sb = dialogGps.findViewById(R.id.sbGpsSensitivity);
		sb.setOnSeekBarChangeListener(this);
		sb.setProgress(sense);
		builder.setTitle(R.string.tvGpsSensitivity).setView(dialogGps).setPositiveButton(R.string.buttonOk, this).setNegativeButton(R.string.buttonCancel, null);
	}
	
	
	/**
	 * Displays the selections for the USB port settings: baud rate, data bits, stop bits and parity
	 * @param builder used to build and display a dialog
	 */
	private void setPortDialog(AlertDialog.Builder builder) {
		dialogBaudRate = views.inflateView(R.layout.settings_usb);
		// The stored rate, 115200 when unset, is turned into text so it can be looked up among the
		// array's entries to find the spinner position.
		int val = Preferences.getInt(Preferences.SOURCE_USB_BAUDRATE, 115200);
		String baudRate = String.valueOf(val);
		int positionBaud = Arrays.asList(App.getArray(R.array.baudRate)).indexOf(baudRate);
		Spinner sp = dialogBaudRate.findViewById(R.id.spBaudRate);
		sp.setSelection(positionBaud);
		
		val = Preferences.getInt(Preferences.SOURCE_USB_DATABITS, 8);
		String dataBits = String.valueOf(val);
		int positionBits = Arrays.asList(App.getArray(R.array.dataBits)).indexOf(dataBits);
		sp = dialogBaudRate.findViewById(R.id.spDataBits);
		sp.setSelection(positionBits);
		
		// Stop bits and parity are stored as spinner positions, not values, so they are restored
		// without any lookup.
		int sel = Preferences.getInt(Preferences.SOURCE_USB_STOPBITS, 0);
		sp = dialogBaudRate.findViewById(R.id.spStopBits);
		sp.setSelection(sel);
		
		sel = Preferences.getInt(Preferences.SOURCE_USB_PARITY, 0);
		sp = dialogBaudRate.findViewById(R.id.spParity);
		sp.setSelection(sel);
		
		builder.setTitle(R.string.tvUsbSettings).setView(dialogBaudRate).setPositiveButton(R.string.buttonOk, this).setNegativeButton(R.string.buttonCancel, null);
	}
	
	
	/**
	 * Setup a dialog containing all USB devices connected to the smartphone
	 * @param builder used to build and display a dialog
	 */
	private void setUsbDialog(AlertDialog.Builder builder) {
		// Kept in the field so onClick can walk the same map to find the chosen device.
		usbDevices = App.getUsbManager().getDeviceList();
		if (usbDevices.isEmpty()) {
			builder.setTitle(R.string.messageNoUsbDevices).setPositiveButton(R.string.buttonOk, null);
		} else {
			String names[] = new String[usbDevices.size()];
			int i = 0;
			for (UsbDevice device : usbDevices.values()) {
				/* This sets a default name for the USB device based on the vendor and product IDs,
				   as the product string could be NULL. */
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && device.getProductName() != null && !device.getProductName().isEmpty()) {
					names[i++] = device.getProductName();
				} else {
					names[i++] = "Vendor 0x" + Integer.toString(device.getVendorId(), 16) + ", device 0x" +
							Integer.toString(device.getProductId(), 16);
				}
			}
			builder.setTitle(R.string.messageSelectUsbDevice).setItems(names, this).setNegativeButton(R.string.buttonCancel, null);
		}
	}
	
	
	/**
	 * Defines the dialog that enables the user to set a suitable IP address and port for
	 * the connection between the smartphone and the WiFi adapter.
	 * @param builder used to build and display a dialog
	 */
	private void setWiFiDialog(AlertDialog.Builder builder) {
		dialogWiFi = views.inflateView(R.layout.settings_wifi);
		// Stored address, or a default string resource when none has been saved; the port below
		// follows the same pattern.
		String str = Preferences.getStr(Preferences.SOURCE_WIFI_ADDRESS, App.getAppString(R.string.valueIp));
		EditText et = dialogWiFi.findViewById(R.id.etAddress);
		et.setText(str);
		str = Preferences.getStr(Preferences.SOURCE_WIFI_PORT, App.getAppString(R.string.value80));
		et = dialogWiFi.findViewById(R.id.etPort);
		et.setText(str);
		builder.setTitle(R.string.tvWiFiSettings).setView(dialogWiFi).setPositiveButton(R.string.buttonOk, this).setNegativeButton(R.string.buttonCancel, null);
	}
	
	
	/**
	 * Takes care of user input for the various dialogs that are available
	 */
	@Override
	public void onClick(DialogInterface dialog, int i) {
		// The tapped item index is zero-based; adding one lines it up with the stored codes
		// compared below and with the device counters that start at 1. For button clicks which is
		// negative and becomes 0 or less, a value the button-driven branches never read.
		i++;
		// Read once, both to skip reselecting the current source and to choose which Bluetooth
		// preference keys get the chosen device.
		int oldSource = App.getConnection();
		try {
			if (type == DEVICE_TYPE) {
				// Choosing the current source again writes nothing and leaves the labels as they
				// are.
				if (oldSource == i) {
					return;
				} else {
					int id;
					// cur is the fallback name when no device has been stored yet for the chosen
					// source.
					String name, cur = App.getAppString(R.string.tvSourceNotSelected);
					switch (i) {
						case Preferences.CONNECTION_BLUETOOTH_GPS:
							id = R.string.tvSourceBluetoothGps;
							name = Preferences.getStr(Preferences.SOURCE_BLUETOOTH_NAME, cur);
							break;
						case Preferences.CONNECTION_BLUETOOTH_OBD:
							id = R.string.tvSourceBluetoothObd;
							name = Preferences.getStr(Preferences.SOURCE_OBD_NAME, cur);
							break;
						case Preferences.CONNECTION_WIFI_OBD:
							id = R.string.tvSourceWifiObd;
							name = App.getAppString(id);
							break;
						case Preferences.CONNECTION_WIFI_GPS:
							id = R.string.tvSourceWifiGps;
							name = App.getAppString(id);
							break;
						case Preferences.CONNECTION_USB_GPS:
							id = R.string.tvSourceUsb;
							name = Preferences.getStr(Preferences.SOURCE_USB_NAME, cur);
							break;
						// Any code not listed above is shown as the built-in GPS source.
						default:
							id = R.string.tvSourceGps;
							name = App.getAppString(id);
							break;
					}
					((TextView) views.v(R.id.tvDeviceType)).setText(id);
					((TextView) views.v(R.id.tvDeviceName)).setText(name);
					// The new source code is stored only after both labels are updated.
					Preferences.putInt(Preferences.CONNECTION_SOURCE, i);
					return;
				}
			} else if (type == DEVICE_NAME_BLUETOOTH) {
				String name = App.getAppString(R.string.tvSourceNotSelected);
				String address = "";
				// If no device matches the position, name stays "not selected" and address stays
				// empty, and both are still written.
				if (pairedDevices != null && pairedDevices.size() > 0) {
					int c = 1;
					for (BluetoothDevice device : pairedDevices) {
						if (c++ == i) {
							name = device.getName();
							address = device.getAddress();
							break;
						}
					}
				}
				// Only a current source of Bluetooth GPS uses the GPS keys; every other source
				// writes the OBD keys.
				Preferences.putStr(oldSource == Preferences.CONNECTION_BLUETOOTH_GPS ? Preferences.SOURCE_BLUETOOTH_NAME : Preferences.SOURCE_OBD_NAME, name);
				Preferences.putStr(oldSource == Preferences.CONNECTION_BLUETOOTH_GPS ? Preferences.SOURCE_BLUETOOTH_ADDRESS : Preferences.SOURCE_OBD_ADDRESS, address);
				((TextView) views.v(R.id.tvDeviceName)).setText(name);
			} else if (type == DEVICE_NAME_USB) {
				String name = App.getAppString(R.string.tvSourceNotSelected);
				int c = 1;
				for (UsbDevice device : usbDevices.values()) {
					if (c++ == i) {
						/* This sets a default name for the USB device based on the vendor and product IDs,
					   	as the product string could be NULL. */
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && device.getProductName() != null && !device.getProductName().isEmpty()) {
							// Same naming rule as setUsbDialog, so the stored name matches the
							// text shown in the list.
							name = device.getProductName();
						} else {
							name = "Vendor 0x" + Integer.toString(device.getVendorId(), 16) + ", device 0x" +
									Integer.toString(device.getProductId(), 16);
						}
						Preferences.putStr(Preferences.SOURCE_USB_NAME, name);
						// Vendor and product ids are stored with the name; nothing is written when
						// no device matches the position.
						Preferences.putInt(Preferences.SOURCE_USB_VENDOR, device.getVendorId());
						Preferences.putInt(Preferences.SOURCE_USB_PRODUCT, device.getProductId());
						break;
					}
				}
				((TextView) views.v(R.id.tvDeviceName)).setText(name);
			} else if (type == PORT_SETTINGS) {
				// Null when a different builder ran; nothing is stored in that case.
				if (dialogBaudRate == null) {return;}
				Spinner sp = dialogBaudRate.findViewById(R.id.spBaudRate);
				int position = sp.getSelectedItemPosition();
				// The spinner position is turned back into text through the same array
				// setPortDialog searched, then parsed; e.g. position p gives values[p], stored as
				// an int.
				String values[] = App.getArray(R.array.baudRate);
				String str = values[position];
				int baudRate = Integer.parseInt(str);
				Preferences.putInt(Preferences.SOURCE_USB_BAUDRATE, baudRate);
				// The summary label shows only the baud rate, not the other port settings.
				str = App.f("%s %d", App.getAppString(R.string.tvUsbBaudRate), baudRate);
				((TextView) views.v(R.id.tvPortValues)).setText(str);
				
				sp = dialogBaudRate.findViewById(R.id.spDataBits);
				position = sp.getSelectedItemPosition();
				values = App.getArray(R.array.dataBits);
				str = values[position];
				Preferences.putInt(Preferences.SOURCE_USB_DATABITS, Integer.parseInt(str));
				
				// Stop bits and parity are stored as positions, mirroring how setPortDialog
				// restores them.
				sp = dialogBaudRate.findViewById(R.id.spStopBits);
				position = sp.getSelectedItemPosition();
				Preferences.putInt(Preferences.SOURCE_USB_STOPBITS, position);
				
				sp = dialogBaudRate.findViewById(R.id.spParity);
				position = sp.getSelectedItemPosition();
				Preferences.putInt(Preferences.SOURCE_USB_PARITY, position);
			} else if (type == WIFI_SETTINGS) {
				if (dialogWiFi == null) {return;}
				EditText et = dialogWiFi.findViewById(R.id.etAddress);
				String address = et.getText().toString();
				Preferences.putStr(Preferences.SOURCE_WIFI_ADDRESS, address);
				et = dialogWiFi.findViewById(R.id.etPort);
				String port = et.getText().toString();
				Preferences.putStr(Preferences.SOURCE_WIFI_PORT, port);
				String str = App.f("%s:%s", address, port);
				((TextView) views.v(R.id.tvWiFiValues)).setText(str);
			} else if (type == REFRESH_RATE) {
				// 1 Hz is the label for any code other than the 5, 10 and 20 Hz codes.
				int id = R.string.value1Hz;
				if (i == Preferences.REFRESH_RATE_5_HZ) {
					id = R.string.value5Hz;
				} else if (i == Preferences.REFRESH_RATE_10_HZ) {
					id = R.string.value10Hz;
				} else if (i == Preferences.REFRESH_RATE_20_HZ) {
					id = R.string.value20Hz;
				}
				((TextView) views.v(R.id.tvRefreshRate)).setText(id);
				Preferences.putInt(Preferences.REFRESH_RATE, i);
			} else if (type == SPEED_UNITS) {
				int id;
				switch (i) {
					case Preferences.SPEED_UNITS_KILOMETERS:
						id = R.string.unitsKilometers;
						break;
					case Preferences.SPEED_UNITS_MILES:
						id = R.string.unitsMiles;
						break;
					// Any code other than kilometers or miles is shown as knots.
					default:
						id = R.string.unitsKnot;
				}
				((TextView) views.v(R.id.tvSpeedUnit)).setText(id);
				Preferences.putInt(Preferences.SPEED_UNITS, i);
				// Race and checkbox labels are refreshed after the new unit is stored.
				views.setCustomRaceLabels(Views.CUSTOM_START);
				views.setCustomRaceLabels(Views.CUSTOM_FINISH);
				views.setCheckboxLabels();
			} else if (type == MILEAGE_TYPE) {
				// Two-way choice: any code other than straight shows the regular label.
				int id = i == Preferences.MILEAGE_STRAIGHT ? R.string.tvMileageStraight : R.string.tvMileageRegular;
				((TextView) views.v(R.id.tvMileageType)).setText(id);
				Preferences.putInt(Preferences.MILEAGE_TYPE, i);
			} else if (type == TIME_FORMAT) {
				int id = i == Preferences.TIME_FORMAT_24_HOURS ? R.string.units24Hours : R.string.units12hours;
				((TextView) views.v(R.id.tvTimeFormat)).setText(id);
				Preferences.putInt(Preferences.TIME_FORMAT, i);
			} else if (type == TEMPERATURE) {
				int id = i == Preferences.TEMP_CELSIUS ? R.string.unitsCelsius : R.string.unitsFahrenheit;
				((TextView) views.v(R.id.tvTemp)).setText(id);
				Preferences.putInt(Preferences.TEMPERATURE_UNITS, i);
			} else if (type == ACC_SENSITIVITY) {
				// The final bar position is read at OK time; moving the bar alone changes only the
				// live label.
				SeekBar sb = dialogAcc.findViewById(R.id.sbAccSensitivity);
				int sense = sb.getProgress();
				String value = views.getValues(sense, type);
				((TextView) views.v(R.id.tvAccSensitivity)).setText(value);
				Preferences.putInt(Preferences.ACCELERATION_SENSITIVITY, sense);
			} else if (type == GPS_SENSITIVITY) {
				SeekBar sb = dialogGps.findViewById(R.id.sbGpsSensitivity);
				int sense = sb.getProgress();
				String value = views.getValues(sense, type);
				((TextView) views.v(R.id.tvGpsSensitivity)).setText(value);
				Preferences.putInt(Preferences.GPS_SENSITIVITY, sense);
			}
		} catch (Exception e) {
			App.e(e);
		}
	}
	
	
	/**
	 * Dispatches on type to the matching builder; a type with no branch returns a dialog with
	 * nothing set. The plain item lists all route taps to onClick.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (type == DEVICE_NAME_BLUETOOTH) {
			setBluetoothDialog(builder);
		} else if (type == DEVICE_NAME_USB) {
			setUsbDialog(builder);
		} else if (type == PORT_SETTINGS) {
			setPortDialog(builder);
		} else if (type == WIFI_SETTINGS) {
			setWiFiDialog(builder);
		} else if (type == ACC_SENSITIVITY) {
			setAccDialog(builder);
		} else if (type == GPS_SENSITIVITY) {
			setGpsDialog(builder);
		} else if (type == DEVICE_TYPE) {
			builder.setTitle(R.string.tvDeviceType).setItems(R.array.deviceType, this).setNegativeButton(R.string.buttonCancel, null);
		} else if (type == REFRESH_RATE) {
			builder.setTitle(R.string.tvRefreshRate).setItems(R.array.refreshRate, this).setNegativeButton(R.string.buttonCancel, null);
		} else if (type == SPEED_UNITS) {
			builder.setTitle(R.string.tvSelectSpeed).setItems(R.array.speedUnits, this).setNegativeButton(R.string.buttonCancel, null);
		} else if (type == TIME_FORMAT) {
			builder.setTitle(R.string.tvSelectTime).setItems(R.array.timeUnits, this).setNegativeButton(R.string.buttonCancel, null);
		} else if (type == TEMPERATURE) {
			builder.setTitle(R.string.tvSelectTemp).setItems(R.array.tempUnits, this).setNegativeButton(R.string.buttonCancel, null);
		} else if (type == MILEAGE_TYPE) {
			builder.setTitle(R.string.tvMileageType).setItems(R.array.mileageTypes, this).setNegativeButton(R.string.buttonCancel, null);
		}
		return builder.create();
	}
	
	
	/**
	 * Only the two sensitivity dialogs have a value label; for any other type tv stays null and
	 * the method returns without change.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		TextView tv = null;
		switch (type) {
			case ACC_SENSITIVITY:
				tv = dialogAcc.findViewById(R.id.tvAccValue);
				break;
			case GPS_SENSITIVITY:
				tv = dialogGps.findViewById(R.id.tvGpsValue);
				break;
		}
		if (tv == null) {return;}
		// The same formatting as onClick uses, so the live label matches the summary shown after
		// OK.
		String value = views.getValues(progress, type);
		tv.setText(value);
	}
	
	/**
	 * Required by SeekBar.OnSeekBarChangeListener; no work is needed when tracking starts or
	 * stops.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	
	}
}
