package so.plotline.insights.Tasks;

import org.json.JSONObject;

/** The "pushAmplification" block of the init config. */
public class PushAmplificationConfig {
    public boolean enabled;

    /** A missing block (null) gives a disabled config. */
    public static PushAmplificationConfig fromJson(JSONObject json) {
        PushAmplificationConfig config = new PushAmplificationConfig();
        if (json != null) config.enabled = json.optBoolean("enabled", false);
        return config;
    }
}
