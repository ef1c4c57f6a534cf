/*
 * Holds playback settings for a video layout: autoplay, looping, mute and button assets,
 * picture-in-picture size and icons, visibility pausing, margin, position and buffer values. The
 * JSON constructor reads optional keys with fallbacks and five required keys with strict getters.
 * Any JSONException is swallowed silently, so fields after the failing key keep their defaults.
 * The static helpers pick the URL to play from a Layout and detect HLS playlists by their file
 * suffix.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerConfig {

    public String hlsUrl = "";
    public Boolean autoplay = true;
    public Boolean repeat = true;
    public String playButtonUrl = "";
    public String pauseButtonUrl = "";
    public String muteUrl = "";
    public String unmuteUrl = "";
    public Boolean defaultMute = false;
    public Boolean showMuteButton = true;
    public Boolean isBackground = false;
    /** A GIF played as a video ("isGif"); the widget spec path cannot show it. */
    public Boolean isGif = false;
    public Boolean shouldPauseWhenHidden = true;
    public float visibilityThreshold = 0.5f;
    public String minimizeUrl = "";
    public String expandUrl = "";
    public String closeButtonUrl = "";
    public int pipWidth = 200;
    public int minPipIconSize = 36;
    public int maxPipIconSize = 40;
    public int pipIconMargin = 10;
    public int loaderSize = 80;
    public Boolean pipFullScreenEdgeToEdge = true;
    public Boolean pipEnabled = true;
    public int pipOffsetX = 0;
    public int pipOffsetY = 0;
    public String loadingLottie = "https://cdn.vendor.example/media/loading.lottie";
    public float[] margin;
    public String position = "END";

    public int minBufferMs = 2000;
    public int maxBufferMs = 6000;
    public int bufferForPlaybackMs = 500;
    public int bufferForPlaybackAfterRebufferMs = 1000;

    // Filled in when the video is loaded, not parsed: its size in pixels, and whether it failed.
    public int width = 0;
    public int height = 0;
    public boolean corrupted = false;

    /**
     * Case-sensitive suffix test, so "clip.m3u8" is true and "clip.M3U8" or a URL with a query
     * string after ".m3u8" is false.
     */
    public static boolean isHlsUrl(String url) {
        return url != null && url.endsWith(".m3u8");
    }

    /**
     * Prefers the non-empty hlsUrl from the layout's video settings; otherwise uses layout.value.
     * The layout must not be null.
     */
    public static String getVideoUrl(Layout layout) {
        return layout.videoSettings != null && !layout.videoSettings.hlsUrl.isEmpty() ? layout.videoSettings.hlsUrl : layout.value;
    }

    /**
     * The three reads before "autoplay" use defaults and cannot fail, so visibility settings
     * survive even when a required key is missing.
     */
    public VideoPlayerConfig(JSONObject settings) {
        try {
            shouldPauseWhenHidden = settings.optBoolean("shouldPauseWhenHidden", true);
            isGif = settings.optBoolean("isGif", false);
            visibilityThreshold = (float) settings.optDouble("visibilityThreshold", 0.5);
            // autoplay, repeat, playButtonUrl, pauseButtonUrl and defaultMute are required. If any
            // is missing the rest of the constructor is skipped, including the margin default, so
            // margin stays null.
            autoplay = settings.getBoolean("autoplay");
            repeat = settings.getBoolean("repeat");
            playButtonUrl = settings.getString("playButtonUrl");
            pauseButtonUrl = settings.getString("pauseButtonUrl");
            muteUrl = settings.optString("muteUrl", "https://cdn.vendor.example/template-images/mute-button.png");
            unmuteUrl = settings.optString("unmuteUrl", "https://cdn.vendor.example/template-images/unmute-button.png");
            defaultMute = settings.getBoolean("defaultMute");
            showMuteButton = settings.optBoolean("showMuteButton", showMuteButton);
            hlsUrl = settings.optString("hlsUrl", hlsUrl);
            if (settings.has("isBackground")) {
                isBackground = settings.getBoolean("isBackground");
            }
            if (settings.has("minimizeUrl")) {
                minimizeUrl = settings.getString("minimizeUrl");
            }
            if (settings.has("expandUrl")) {
                expandUrl = settings.getString("expandUrl");
            }
            if (settings.has("closeButtonUrl")) {
                closeButtonUrl = settings.getString("closeButtonUrl");
            }
            if (settings.has("pipWidth")) {
                pipWidth = settings.getInt("pipWidth");
            }
            if (settings.has("minPipIconSize")) {
                minPipIconSize = settings.getInt("minPipIconSize");
            }
            if (settings.has("maxPipIconSize")) {
                maxPipIconSize = settings.getInt("maxPipIconSize");
            }
            if (settings.has("pipIconMargin")) {
                pipIconMargin = settings.getInt("pipIconMargin");
            }
            if (settings.has("loadingLottie")) {
                loadingLottie = settings.getString("loadingLottie");
            }
            if (settings.has("loaderSize")) {
                loaderSize = settings.getInt("loaderSize");
            }
            pipFullScreenEdgeToEdge = settings.optBoolean("pipFullScreenEdgeToEdge", pipFullScreenEdgeToEdge);
            // Parse margin array
            JSONArray marginArray = settings.optJSONArray("margin");
            // The array is filled from index 0 onward, so a two-value margin such as [20, 10]
            // gives [20, 10, 0, 0].
            margin = new float[]{30.0f, 15.0f, 0.0f, 0.0f}; // Default margins
            if (marginArray != null) {
                for (int i = 0; i < marginArray.length(); i++) {
                    margin[i] = (float) marginArray.getDouble(i);
                }
            }
            // isNull is true for an absent key and for JSON null, so either keeps "END".
            if (!settings.isNull("position")) {
                this.position = settings.optString("position", position);
            }
            // These fall back to literal values; an absent "maxBufferMs" gives 60000, not the
            // field's initial 6000.
            minBufferMs = settings.optInt("minBufferMs", 2000);
            maxBufferMs = settings.optInt("maxBufferMs", 60000);
            bufferForPlaybackMs = settings.optInt("bufferForPlaybackMs", 500);
            bufferForPlaybackAfterRebufferMs = settings.optInt("bufferForPlaybackAfterRebufferMs", 1000);

        } catch (JSONException ignored) {

        }
    }

    /**
     * Leaves all field defaults in place, with margin null because it is set only by the JSON
     * constructor.
     */
    public VideoPlayerConfig() {
        // no-op
    }
}
