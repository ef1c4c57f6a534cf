package so.plotline.insights.Models;

import org.json.JSONObject;

/** The loader shown while a campaign's trigger request runs: an animation URL and its size (dp). */
public class LoaderSettings {
    public String url = "";
    public int size = 48;

    public LoaderSettings() {
    }

    public LoaderSettings(JSONObject settings) {
        url = settings.optString("url", url);
        size = settings.optInt("size", size);
    }
}
