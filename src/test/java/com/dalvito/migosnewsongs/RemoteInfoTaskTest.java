/*
 * Starts a JDK HttpServer on loopback that answers only /7.html, with a status and body each test
 * sets. It then runs RemoteInfoTask on a URL ending in /live and checks the StreamMetadata handed
 * to the listener. A 200 result can arrive only if the task asks for /7.html instead of the path
 * it was given. fetch blocks on the background work, then idles the main looper so the result
 * reaches the listener.
 */
package com.dalvito.migosnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {
    private HttpServer server;
    private int status;
    private byte[] page;

    @Before
    public void startServer() throws IOException {
        // Port 0 takes any free port, read back when the URL is built; backlog 0 takes the system
        // default.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The length is the UTF-8 byte count, set before the body is written.
                exchange.sendResponseHeaders(RemoteInfoTaskTest.this.status, RemoteInfoTaskTest.this.page.length);
                exchange.getResponseBody().write(RemoteInfoTaskTest.this.page);
                exchange.close();
            }
        });
        this.server.start();
    }

    @After
    public void stopServer() {
        this.server.stop(0);
    }

    /** Serves status and body as 7.html and returns what the task hands its listener. */
    private StreamMetadata fetch(int status, String body) throws Exception {
        this.status = status;
        this.page = body.getBytes("UTF-8");
        // Starts non-null, so an assertNull later proves the listener ran and was handed null.
        final StreamMetadata[] answer = {StreamMetadata.empty()};
        RemoteInfoTask task = new RemoteInfoTask(new InfoTask.Listener<StreamMetadata>() {
            @Override
            public void onInfoReady(StreamMetadata metadata) {
                answer[0] = metadata;
            }
        });
        task.execute("http://127.0.0.1:" + this.server.getAddress().getPort() + "/live");
        // Waits at most 5 s for the background work, and throws on timeout. The callback is only
        // posted to the main looper, hence the idle.
        task.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void deliversTheFiguresAndSongTitleOfTheStreamServer() throws Exception {
        // Six numbers then the title: 12 current, 1 status, 40 peak, 100 max, 9 unique, 128
        // bitrate. The title keeps its own comma, so the split stops at seven fields.
        StreamMetadata m = fetch(200, "<html><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>");
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.serverStatus);
        assertEquals(40, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist - Song, Part 2", m.getSongTitle());
    }

    @Test
    public void failedOrMalformedAnswersDeliverNoMetadata() throws Exception {
        // A non-200 status, a reply with only six fields, and fields that are not numbers each
        // yield null.
        assertNull(fetch(404, "12,1,40,100,9,128,Song"));
        assertNull(fetch(200, "12,1,40,100,9,128"));
        assertNull(fetch(200, "<html><body>not a status page, at all, really, no, more, text</body></html>"));
    }
}
