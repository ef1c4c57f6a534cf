package so.plotline.insights.Tasks;

import android.content.Context;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.PlotlinePush;

/** Push amplification: reports the push permission state to the backend while the config asks. */
public class PushAmplificationManager {
    public static final String SYNC_PATH = "v1/sdk/push/amplification";
    private static final PushAmplificationManager instance = new PushAmplificationManager();

    private volatile PushAmplificationConfig config = PushAmplificationConfig.fromJson(null);
    private volatile boolean enabled;

    public static PushAmplificationManager getInstance() {
        return instance;
    }

    public void updateConfig(Context context, PushAmplificationConfig config) {
        this.config = config == null ? PushAmplificationConfig.fromJson(null) : config;
    }

    /**
     * Sends the permission state with the reason of the sync, only while the config is enabled. It
     * does not wait for enable, since init syncs first and then starts the manager.
     */
    public void sync(Context context, String reason) {
        if (!config.enabled) return;
        try {
            JSONObject body = new JSONObject()
                    .put("enabled", PlotlinePush.areNotificationsAllowed(context))
                    .put("reason", reason);
            ApiClient.postQuietly(SYNC_PATH, body);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /** Starts push amplification; disable stops it. */
    public void enable(Context context) {
        enabled = true;
    }

    public void disable(Context context) {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
