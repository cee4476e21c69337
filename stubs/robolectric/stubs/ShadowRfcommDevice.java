package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the radio link to a paired Bluetooth serial (SPP) device: each insecure RFCOMM
 * socket that the app makes is joined, through Robolectric's socket streams, to the device
 * stand-in attached to that address. Tests name it in @Config(shadows = ...).
 */
@Implements(BluetoothDevice.class)
public class ShadowRfcommDevice extends ShadowBluetoothDevice {
    private static final Map<String, Device> peers = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice device;

    public static void attach(String address, Device peer) {
        peers.put(address, peer);
    }

    @Resetter
    public static void reset() {
        peers.clear();
        ShadowBluetoothDevice.reset();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket link = Shadow.extract(socket);
        Device peer = peers.get(device.getAddress());
        if (peer != null) peer.connect(link.getOutputStreamSink(), link.getInputStreamFeeder());
        return socket;
    }
}
