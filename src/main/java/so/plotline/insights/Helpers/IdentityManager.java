package so.plotline.insights.Helpers;

import android.content.Context;

import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Plotline;

/** The user the library speaks for: the id that the host passed to init. */
public class IdentityManager {
    public String getUserId() {
        return Plotline.getInstance().getUserId();
    }

    /** Keeps the id, so that the next start knows whose data is stored. */
    public void sync(Context context) {
        PrefsStore.putString(context, "userId", getUserId());
    }
}
