/*
 * Serves an archive from a local HTTP server and drives screen 15 directly. A missing file leads
 * to error screen 12 with its status text, and fire returns to the title. The real archive is kept
 * and played until the field reaches its first message.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DownloadTest {
    @Test
    public void downloadedArchiveIsKeptAndPlayedAFailureShowsTheError() throws Exception {
        byte[] archive = Files.readAllBytes(Paths.get(getClass().getResource("/s101_2.pck").toURI()));
        // Port 0 lets the system pick a free port, which is read back for the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/s101_2.pck", x -> {
            x.sendResponseHeaders(200, archive.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(archive);
            }
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            Phone.start();
            Phone.set("downloadUrl", base + "/missing.pck");
            Phone.state[5] = 15;     // no route reaches the download scene
            Phone.state[8] = 0;
            Phone.waitFor(() -> Phone.state[5] == 12);
            // The failed request leaves this text, which the error screen shows.
            assertEquals("m2:Result ERROR", Phone.get("statusMessage"));
            Phone.press(Phone.FIRE);
            assertEquals(6, Phone.state[5]);

            Phone.set("downloadUrl", base + "/s101_2.pck");
            Phone.state[5] = 15;
            Phone.state[8] = 0;
            // Screen 13 with state[9] at 1 means the downloaded script has reached a message.
            Phone.play(() -> Phone.state[5] == 13 && Phone.state[9] == 1);
            // The archive bytes come back unchanged after passing through the pck_data record.
            assertArrayEquals(archive, (byte[]) Phone.get("savedData"));
            assertEquals("\u7b2c\u4e8c\u7ae0\u3002\u6545\u4e8b\u5230\u9019\u88e1\u7d50\u675f\u4e86\u3002", Phone.get("message"));
        } finally {
            server.stop(0);
        }
    }
}
