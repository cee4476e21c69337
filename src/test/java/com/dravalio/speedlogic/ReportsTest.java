/*
 * Checks what the app writes or sends beyond its screens: NMEA log files for a race and a lap
 * session fed by a stub Wi-Fi GPS receiver, and the HTTPS report sent when a thread dies uncaught.
 * The log test points the Wi-Fi source at the receiver before launch() and uses Launcher.await,
 * because the data arrives on the app's own threads. The report test runs its own TLS listener,
 * sets a stand-alone default handler, then calls the application's onCreate again and checks that
 * the report arrives and that the earlier handler still sees the exception.
 */
package com.dravalio.speedlogic;

import android.os.Environment;

import com.dravalio.speedlogic.main.Main;
import com.dravalio.speedlogic.main.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import stubs.GpsReceiver;

import static com.dravalio.speedlogic.Launcher.await;
import static com.dravalio.speedlogic.Launcher.click;
import static com.dravalio.speedlogic.Launcher.launch;
import static com.dravalio.speedlogic.Launcher.open;
import static com.dravalio.speedlogic.Launcher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Returns the one log file whose name is the prefix, an underscore, anything, then .nmea, read
     * as ASCII; no match or several matches fails the test.
     */
    private static String saved(String prefix) throws Exception {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SpeedLogic")
                .listFiles((folder, name) -> name.startsWith(prefix + "_") && name.endsWith(".nmea"));
        assertEquals(1, files.length);
        // Shared storage and SD cards take no colons in a file name.
        assertFalse(files[0].getName().contains(":"));
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.US_ASCII);
    }

    @Test
    public void withLogsOnARaceAndALapSessionSaveTheirSourceLines() throws Exception {
        GpsReceiver receiver = new GpsReceiver(false);
        Preferences.putStr(Preferences.SOURCE_WIFI_ADDRESS, "127.0.0.1");
        // The port that listen(0) reports becomes the Wi-Fi source port the app connects to.
        Preferences.putStr(Preferences.SOURCE_WIFI_PORT, String.valueOf(receiver.listen(0)));
        Preferences.putInt(Preferences.CONNECTION_SOURCE, Preferences.CONNECTION_WIFI_GPS);
        Preferences.putBool(Preferences.LOGS, true);
        Preferences.putBool(Preferences.POINT_0_60, true);
        Main main = launch();
        // The connection is made off the main thread, so the test polls until the receiver reports
        // it.
        await(receiver::isConnected);
        click(main, R.id.btnStartLap);
        receiver.fix(10, 32.5, 35.5, 8);
        await(() -> RaceTest.log(main).startsWith("Race started."));
        // Receiver speeds are in knots, as the NMEA RMC sentence carries them: 40 kn is about 74
        // km/h, past 60, which finishes the race.
        receiver.fix(40, 32.5, 35.5, 8);
        // The saved race file must hold exactly one RMC line, the finishing fix, in
        // degrees-and-minutes form (32.5° becomes 3230.0000) with any two-digit hex checksum.
        await(() -> RaceTest.log(main).startsWith("Race finished"));
        // Only the lines after the start: the one that finished the race
        assertTrue(saved("Race").matches("\\$GPRMC,120000.00,A,3230.0000,N,03530.0000,E,040.0,0.0,171226,,,A\\*[0-9A-F]{2}\r\n"));

        open(main, R.id.menuLap);
        // Repeats a standstill fix until the Lap screen shows 8 in its satellite field, proving
        // the screen now reads the receiver.
        await(() -> {
            receiver.fix(0, 32.5, 35.5, 8);
            return text(main, R.id.tvSatellites).equals("8");
        });
        click(main, R.id.btnStartLap);
        receiver.fix(20, 32.5, 35.5, 8);
        receiver.fix(21, 32.5, 35.5, 8);
        // 21 kn × 1.852 is about 38.9 km/h, so the wait ends once the second fix is on screen.
        await(() -> text(main, R.id.tvSpeed).equals("38.9"));
        // Stopping the session is what writes the LapTimer file checked next.
        click(main, R.id.btnStartLap);
        assertTrue(saved("LapTimer").contains("$GPRMC,120000.00,A,3230.0000,N,03530.0000,E,021.0,0.0,171226,,,A*"));
    }

    /**
     * The report host, reports.example, is this machine by the test JVM's hosts file; the listener
     * there serves HTTPS with a key made now.
     */
    @Test
    public void anUncaughtExceptionIsReportedAndThePreviousHandlerStillRuns() throws Exception {
        // createTempFile reserves a unique name but also creates an empty file; deleting it lets
        // keytool write a new keystore at that path.
        File keys = File.createTempFile("report", ".p12");
        keys.delete();
        // The JDK's own keytool makes a two-day RSA key pair whose name and alternative name match
        // the report host, so hostname checks pass.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "report",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=reports.example", "-ext", "SAN=dns:reports.example",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret1")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret1".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret1".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so the certificate made just now is accepted.
        trustManagers.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // HttpsURLConnection objects created in this JVM from now on use this factory and trust
        // the listener.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        AtomicReference<String> request = new AtomicReference<>();
        // Port 443 on loopback with a backlog of one; the listener accepts a single connection.
        try (SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread listener = new Thread(() -> {
                try (SSLSocket client = (SSLSocket) server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    int length = 0;
                    StringBuilder text = new StringBuilder();
                    // Reads header lines up to the blank one, keeping Content-Length; 15 is the
                    // length of "content-length:".
                    for (String line; !(line = in.readLine()).isEmpty(); ) {
                        text.append(line).append('\n');
                        if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                    }
                    char[] body = new char[length];
                    // read may return fewer chars than asked for, so it loops until the whole body
                    // is in.
                    for (int read = 0; read < length; ) read += in.read(body, read, length - read);
                    // Stores the headers followed by the URL-decoded form body.
                    request.set(text.append(URLDecoder.decode(new String(body), "UTF-8")).toString());
                    OutputStream out = client.getOutputStream();
                    // Answers with a short 200 and closes, so the sender's request completes.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception e) {
                    // A failure is stored in place of the request, so the assertions below print
                    // it.
                    request.set(e.toString());
                }
            });
            listener.start();

            AtomicReference<Throwable> previous = new AtomicReference<>();
            // Stands for whatever handler was in place before the app; it must still receive the
            // exception.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.set(e));
            // Running onCreate again installs the app's report handler over the one just set.
            RuntimeEnvironment.getApplication().onCreate();
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("lap timer broke");
            });
            crashing.start();
            crashing.join();
            // Waits up to 20 s for the report, which may be sent after the crashing thread has
            // ended.
            listener.join(20000);
            assertEquals("lap timer broke", previous.get().getMessage());
        }
        String report = request.get();
        assertTrue(report, report.startsWith("POST /exceptions/ HTTP/1.1\n"));
        // The body carries the report fields, the device name, the app version and the exception's
        // text.
        assertTrue(report, report.contains("action=exception&app=speedlogic&type=1&device=Vendor"));
        assertTrue(report, report.contains("App version: 6.2"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: lap timer broke"));
    }
}
