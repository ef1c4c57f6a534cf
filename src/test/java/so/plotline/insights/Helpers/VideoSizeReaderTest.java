/*
 * Checks that VideoSizeReader fetches an HLS master playlist over HTTP and returns, in playlist
 * order, one width and height for each stream entry that states a RESOLUTION. A loopback
 * HttpServer on a free port serves the same playlist for any path.
 */
package so.plotline.insights.Helpers;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

public class VideoSizeReaderTest {
    @Test
    public void readsTheResolutionOfEachStreamOfTheMasterPlaylist() throws Exception {
        // The middle stream has no RESOLUTION, and the media line is not a stream, so only two
        // sizes come back. The last stream lists RESOLUTION after BANDWIDTH, which shows that
        // attribute order does not matter.
        byte[] playlist = ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\"\n#EXT-X-STREAM-INF:BANDWIDTH=90000\naudio.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=1920x1080,BANDWIDTH=5000000\nhigh.m3u8\n").getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The length sent is exactly the byte count written, so the response has a fixed
            // length.
            exchange.sendResponseHeaders(200, playlist.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(playlist);
            }
        });
        server.start();
        List<VideoSizeReader.VideoSize> sizes = VideoSizeReader.readSizes("http://127.0.0.1:" + server.getAddress().getPort() + "/master.m3u8");
        server.stop(0);
        assertEquals(2, sizes.size());
        assertEquals(640, sizes.get(0).width);
        assertEquals(360, sizes.get(0).height);
        assertEquals(1920, sizes.get(1).width);
        assertEquals(1080, sizes.get(1).height);
    }
}
