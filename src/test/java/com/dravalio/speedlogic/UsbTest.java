/*
 * Robolectric tests of the USB GPS source. Shadow devices shaped as a u-blox receiver and a PL2303
 * adapter are chosen in Settings. The tests check the set-up bytes the app writes, the line coding
 * in its control request and the speed from an RMC sentence fed back in. Two recording shadows
 * keep the opened connection and the last control data in static fields, which receive reads once
 * await sees a connection. The last test covers no device chosen and a stored device that has no
 * interfaces.
 */
package com.dravalio.speedlogic;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.dravalio.speedlogic.main.App;
import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static com.dravalio.speedlogic.Launcher.await;
import static com.dravalio.speedlogic.Launcher.choose;
import static com.dravalio.speedlogic.Launcher.click;
import static com.dravalio.speedlogic.Launcher.dialogMessage;
import static com.dravalio.speedlogic.Launcher.launch;
import static com.dravalio.speedlogic.Launcher.open;
import static com.dravalio.speedlogic.Launcher.string;
import static com.dravalio.speedlogic.Launcher.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both recording shadows replace Robolectric's own shadows for UsbManager and UsbDeviceConnection
 * in every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbTest.RecordingUsbManager.class, UsbTest.RecordingConnection.class})
public class UsbTest {
    // 22.4 knots = 41.5 km/h
    private static final String RMC = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n";

    /**
     * Keeps the connection that the app opens, so the test can carry its bytes.
     */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        /**
         * Static so the test thread can read the connection the app opened on its own thread.
         */
        static UsbDeviceConnection opened;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // The connection from the parent shadow is passed on unchanged and also recorded.
            return opened = super.openDevice(device);
        }
    }

    /**
     * Keeps the last control request's data.
     */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingConnection extends ShadowUsbDeviceConnection {
        /**
         * Only the latest control request is kept, cut to its stated length.
         */
        static byte[] control;

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            control = Arrays.copyOf(buffer, length);
            // Returning the length reports the whole buffer as sent.
            return length;
        }
    }

    private static UsbInterface usbInterface(int id, int usbClass, UsbEndpoint... endpoints) {
        // Alternate setting, subclass and protocol are 0 and the name is null; only the id, class
        // and endpoints matter to these tests.
        UsbInterface usbInterface = new UsbInterface(id, 0, null, usbClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    private static UsbDevice device(int vendor, int product, UsbInterface... interfaces) {
        // One configuration with id 1, no name and power value 50, holding every interface given.
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(interfaces);
        // The path ends in vendor % 10, so each device gets its own path: 0x1546 = 5446 gives 6,
        // 0x067B = 1659 gives 9, and 0x0403 = 1027 gives 7.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + vendor % 10, vendor, product, 0, 0, 0, "maker",
                "GPS " + Integer.toHexString(vendor), "1.0", new UsbConfiguration[]{configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // The true flag gives the app permission for the device, so it can open it without asking.
        shadowOf(App.getUsbManager()).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private static UsbDevice ublox() {
        UsbEndpoint notify = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        // A communication-class interface holds the interrupt endpoint, and a data-class (0x0A)
        // interface holds the bulk in and out pair.
        return device(0x1546, 0x01a7, usbInterface(0, UsbConstants.USB_CLASS_COMM, notify), usbInterface(1, 0x0A, in, out));
    }

    private static UsbDevice pl2303() {
        UsbEndpoint notify = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 10, 1);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        // One vendor-specific interface holds all three endpoints.
        return device(0x067B, 0x2303, usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, notify, out, in));
    }

    /**
     * Picks the device in Settings, opens Top speed, checks the set-up bytes and the line coding,
     * then sends an RMC sentence padded with CRs to whole packets.
     */
    private static void receive(int setUpLength, int firstByte) throws Exception {
        Main main = launch();
        // The baud rate is stored first; the line coding checked below is built from it.
        Preferences.putInt(Preferences.SOURCE_USB_BAUDRATE, 9600);
        open(main, R.id.menuSettings);
        click(main, R.id.llDeviceType);
        // Index 5 in the device-type list is expected to be USB, as the assertion below confirms;
        // index 0 picks the only device.
        choose(5);
        click(main, R.id.llDeviceName);
        choose(0);
        assertEquals(string(R.string.tvSourceUsb), text(main, R.id.tvDeviceType));

        open(main, R.id.menuTopSpeed);
        // The app opens the device off the test thread, so the test waits for the recorded
        // connection.
        await(() -> RecordingUsbManager.opened != null);
        ShadowUsbDeviceConnection connection = shadowOf(RecordingUsbManager.opened);
        byte[] setUp = new byte[setUpLength];
        // readFully blocks until setUpLength bytes have been written, and the first byte differs
        // between the two chip types.
        new DataInputStream(connection.getOutgoingDataStream()).readFully(setUp);
        assertEquals((byte) firstByte, setUp[0]);
        // 9600 baud, low byte first, 1 stop bit, no parity, 8 data bits
        assertArrayEquals(new byte[]{(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, RecordingConnection.control);

        // 128 bytes make two whole 64-byte packets of the bulk in endpoint, with every byte after
        // the sentence set to CR.
        byte[] packets = new byte[128];
        Arrays.fill(packets, (byte) '\r');
        byte[] rmc = RMC.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(rmc, 0, packets, 0, rmc.length);
        connection.writeIncomingData(packets);
        // The 022.4 knots in the RMC sentence is expected to show as 41.5 km/h.
        await(() -> text(main, R.id.tvSpeedValue).equals("41.5"));
    }

    @Test
    public void aUbloxReceiverGetsItsSetUpAndDeliversSpeed() throws Exception {
        ublox();
        // The u-blox case expects 110 set-up bytes beginning with 0xB5.
        receive(110, 0xB5);
    }

    @Test
    public void aPl2303ReceiverGetsItsSetUpAndDeliversSpeed() throws Exception {
        pl2303();
        // The PL2303 case expects 10 set-up bytes beginning with 0xA0.
        receive(10, 0xA0);
    }

    @Test
    public void anUnknownDeviceOrNoneSelectedShowsItsDialog() throws Exception {
        Main main = launch();
        // The USB source is stored directly, with no device chosen, so the no-device message is
        // expected.
        Preferences.putInt(Preferences.CONNECTION_SOURCE, Preferences.CONNECTION_USB_GPS);
        open(main, R.id.menuTopSpeed);
        await(() -> string(R.string.messageNoDeviceSelected).equals(dialogMessage()));

        // A device with these ids but no interfaces is added and stored as the choice, which gives
        // the not-supported message.
        device(0x0403, 0x6001);
        Preferences.putInt(Preferences.SOURCE_USB_VENDOR, 0x0403);
        Preferences.putInt(Preferences.SOURCE_USB_PRODUCT, 0x6001);
        open(main, R.id.menuSpeedometer);
        await(() -> string(R.string.messageDeviceNotSupported).equals(dialogMessage()));
    }
}
