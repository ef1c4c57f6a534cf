/*
 * Fetches an HLS master playlist over HTTP and takes the width and height from each stream line
 * that carries a RESOLUTION attribute. readSizes makes the network call and turns any failure into
 * an empty list. parseSizes does the line scan and can be fed any Reader.
 */
package so.plotline.insights.Helpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the renditions of an HLS master playlist: the RESOLUTION=WxH of each #EXT-X-STREAM-INF
 * line, in playlist order. Runs on a background thread.
 */
public class VideoSizeReader {
    public static class VideoSize {
        public final int width;
        public final int height;

        public VideoSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Only the first WxH of a line is taken. A stream line without one adds nothing, e.g.
     * "RESOLUTION=1280x720" adds 1280 by 720.
     */
    static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    /** The sizes the playlist at this URL lists; empty when it can't be read or lists none. */
    public static List<VideoSize> readSizes(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // Any status other than 200 gives an empty list without the body being read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return new ArrayList<>();
            return parseSizes(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        } catch (Exception e) {
            DebugHelper.logException(e);
            return new ArrayList<>();
        } finally {
            // Runs on success and on failure, so the connection is released on every path.
            if (connection != null) connection.disconnect();
        }
    }

    public static List<VideoSize> parseSizes(Reader playlist) throws Exception {
        List<VideoSize> sizes = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(playlist)) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.startsWith("#EXT-X-STREAM-INF:")) continue;
                Matcher matcher = RESOLUTION.matcher(line);
                if (matcher.find()) {
                    // Digits too large for an int make parseInt throw, and readSizes then returns
                    // an empty list, dropping any sizes already found.
                    sizes.add(new VideoSize(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))));
                }
            }
        }
        return sizes;
    }
}
