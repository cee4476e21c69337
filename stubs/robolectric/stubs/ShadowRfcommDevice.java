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

import java.io.InputStream;
import java.io.OutputStream;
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
    private static final Map<String, Peer> peers = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice device;

    /**
     * The device at the other end of the link.
     */
    public interface Peer {
        void connect(InputStream fromApp, OutputStream toApp);
    }

    public static void attach(String address, Peer peer) {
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
        Peer peer = peers.get(device.getAddress());
        if (peer != null) peer.connect(link.getOutputStreamSink(), link.getInputStreamFeeder());
        return socket;
    }
}
