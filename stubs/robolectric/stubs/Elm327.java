package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for an ELM327 OBD adapter reached over Bluetooth or Wi-Fi. It answers the AT commands
 * that set it up, and 010d (vehicle speed) with the speed it is given, or with the failure it is
 * told to give ("NO DATA", "UNABLE TO CONNECT"). Each answer ends with the '>' prompt; commands
 * are echoed until ate0. Over Wi-Fi it listens on 127.0.0.1 only.
 */
public class Elm327 implements Device {
    public static final String IDENTITY = "ELM327 v1.5";

    private volatile int speed;
    private volatile String failure;
    private volatile int speedRequests;

    public void setSpeed(int kmh) {
        speed = kmh;
    }

    public void setFailure(String answer) {
        failure = answer;
    }

    public int getSpeedRequests() {
        return speedRequests;
    }

    @Override
    public void connect(InputStream fromApp, OutputStream toApp) {
        Thread server = new Thread(() -> serve(fromApp, toApp));
        server.setDaemon(true);
        server.start();
    }

    private void serve(InputStream in, OutputStream out) {
        boolean echo = true;
        StringBuilder command = new StringBuilder();
        try {
            for (int c; (c = in.read()) >= 0; ) {
                if (c != '\r') {
                    command.append((char) c);
                    continue;
                }
                String text = command.toString().trim();
                command.setLength(0);
                String answer = answer(text.toLowerCase(Locale.US));
                out.write(((echo ? text + "\r" : "") + answer + "\r\r>").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                if (text.equalsIgnoreCase("ate0")) echo = false;
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    /**
     * The time that a request to the car takes on its bus.
     */
    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String answer(String command) {
        switch (command) {
            case "atz":
            case "atws":
                return IDENTITY;
            case "ate0":
            case "atl0":
            case "ath1":
            case "atsp0":
                return "OK";
            case "010d":
                speedRequests++;
                pause();
                return failure != null ? failure : String.format("41 0D %02X", speed);
            default:
                return "?";
        }
    }
}
