// Stand-in for the two servers that MainActivity reaches and that can't be reached from here: the
// station's page at http://meteo.ankara.edu.tr and the satellite image server api.sat24.com.
// It listens on 127.0.0.1 as the JVM's http and https proxy (pom.xml's argLine). A plain GET gets
// the station's page, built at each request from the readings file (-Dreadings, stubs/readings.txt
// unless told), each value on the line where MainActivity reads it. A CONNECT gets TLS as
// api.sat24.com, with the certificate that the build puts in the JVM's trust store, and then the
// image file (-Dimage, stubs/sat.png unless told).
package station;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StationStub {
    /** The page's lines, counted from 1, of date, time, sunset, temperature, humidity, wind speed and direction. */
    private static final int[] LINES = {17, 26, 41, 47, 54, 68, 69};
    private static final int PAGE_LINES = 70;

    private static SSLContext tls;

    /** Starts the stand-in once in this JVM; later calls find it up. */
    public static synchronized void start() throws Exception {
        if (tls != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        ServerSocket server = new ServerSocket(Integer.getInteger("http.proxyPort"), 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            if (!head(s.getInputStream()).startsWith("CONNECT")) {
                answer(s.getOutputStream(), "text/html; charset=utf-8", page().getBytes(StandardCharsets.UTF_8));
                return;
            }
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket image = (SSLSocket) tls.getSocketFactory().createSocket(s, null, s.getPort(), true)) {
                image.setUseClientMode(false);
                head(image.getInputStream());
                answer(image.getOutputStream(), "image/png", Files.readAllBytes(Paths.get(System.getProperty("image", "stubs/sat.png"))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads a request up to the blank line after its headers; no request here has a body. */
    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) {
            head.append((char) c);
        }
        return head.toString();
    }

    private static void answer(OutputStream out, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String page() throws IOException {
        List<String> values = Files.readAllLines(Paths.get(System.getProperty("readings", "stubs/readings.txt")), StandardCharsets.UTF_8);
        // A file with fewer values gives a page that ends before the line of the first one missing.
        int given = Math.min(values.size(), LINES.length);
        String[] page = new String[given < LINES.length ? LINES[given] - 1 : PAGE_LINES];
        Arrays.fill(page, "<br>");
        for (int i = 0; i < given; i++) {
            page[LINES[i] - 1] = values.get(i);
        }
        return String.join("\n", page) + "\n";
    }
}
