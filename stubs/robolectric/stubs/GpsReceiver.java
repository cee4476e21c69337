package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a GPS receiver reached over Bluetooth or Wi-Fi. It sends the fixes it is given as
 * NMEA RMC and GGA sentences, or as VBOX binary frames, to every connected app, and keeps the text
 * that the app writes to it. Over Wi-Fi it listens on 127.0.0.1 only.
 */
public class GpsReceiver implements Device {
    private final List<OutputStream> outputs = new CopyOnWriteArrayList<>();
    private final StringBuffer received = new StringBuffer();
    private final boolean vbox;

    public GpsReceiver(boolean vbox) {
        this.vbox = vbox;
    }

    @Override
    public void connect(InputStream fromApp, OutputStream toApp) {
        outputs.add(toApp);
        Thread reader = new Thread(() -> {
            try {
                for (int c; (c = fromApp.read()) >= 0; ) received.append((char) c);
            } catch (IOException e) {
                // the app closed the link
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public String received() {
        return received.toString();
    }

    public boolean isConnected() {
        return !outputs.isEmpty();
    }

    /**
     * One fix: speed in knots, position in degrees (north and east positive).
     */
    public void fix(double knots, double latitude, double longitude, int satellites) {
        byte[] data = vbox ? frame(knots, latitude, longitude, satellites)
                : (sentence(String.format(Locale.US, "GPRMC,120000.00,A,%s,%s,%05.1f,0.0,171226,,,A",
                        position(latitude, "%02d%07.4f", "N", "S"), position(longitude, "%03d%07.4f", "E", "W"), knots))
                + sentence(String.format(Locale.US, "GPGGA,120000.00,%s,%s,1,%02d,0.9,10.0,M,0.0,M,,",
                        position(latitude, "%02d%07.4f", "N", "S"), position(longitude, "%03d%07.4f", "E", "W"), satellites)))
                .getBytes(StandardCharsets.US_ASCII);
        for (OutputStream out : outputs) {
            try {
                out.write(data);
                out.flush();
            } catch (IOException e) {
                // that app closed its link
                outputs.remove(out);
            }
        }
    }

    private static String position(double degrees, String format, String positive, String negative) {
        double value = Math.abs(degrees);
        int whole = (int) value;
        return String.format(Locale.US, format, whole, (value - whole) * 60) + "," + (degrees < 0 ? negative : positive);
    }

    private static String sentence(String body) {
        int checksum = 0;
        for (char c : body.toCharArray()) checksum ^= c;
        return String.format("$%s*%02X\r\n", body, checksum);
    }

    /**
     * A 60-byte frame: '$' at 0, satellites at 17, latitude and longitude in minutes x 100000 at
     * 21 and 25, speed in knots x 100 at 29, all big-endian.
     */
    private static byte[] frame(double knots, double latitude, double longitude, int satellites) {
        byte[] frame = new byte[60];
        frame[0] = '$';
        frame[17] = (byte) satellites;
        put(frame, 21, (int) Math.round(latitude * 6000000), 4);
        put(frame, 25, (int) Math.round(longitude * 6000000), 4);
        put(frame, 29, (int) Math.round(knots * 100), 2);
        return frame;
    }

    private static void put(byte[] frame, int at, int value, int length) {
        for (int i = 0; i < length; i++) frame[at + i] = (byte) (value >> (8 * (length - 1 - i)));
    }
}
