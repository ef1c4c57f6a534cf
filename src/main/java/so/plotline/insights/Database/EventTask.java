package so.plotline.insights.Database;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Records one tracked event in the events table: every name in names (the raw event and the
 * composite codes it matched) gets its count raised, its first and last use, and its recent
 * timestamps, at most Plotline's eventTimestampsLimit of them (the oldest are dropped). Only the
 * raw event's row takes the properties, as only it carries them in the metric events.
 */
public class EventTask extends AsyncTask<Void, Void, Void> {
    public final String name;
    public final Set<String> names;
    public final JSONObject props;

    public EventTask(String name, Set<String> names, JSONObject props) {
        this.name = name;
        this.names = names;
        this.props = props;
    }

    @Override
    public Void doInBackground(Void... voids) {
        UserDatabase db = Plotline.getInstance().getDb();
        if (db == null) return null;
        long now = System.currentTimeMillis();
        int limit = Plotline.getInstance().eventTimestampsLimit;
        for (String eventName : names) {
            try {
                // One transaction per name, so a parallel task can't lose a count between the
                // read and the write.
                db.runInTransaction(() -> record(db.getEventDao(), eventName, now, limit));
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        return null;
    }

    void record(EventDao dao, String eventName, long now, int limit) {
        try {
            Event event = dao.findByName(eventName);
            if (event == null) {
                event = new Event();
                event.eventName = eventName;
                event.count = 0;
                event.firstUsed = now;
            }
            event.count = (event.count == null ? 0 : event.count) + 1;
            event.lastUsed = now;
            JSONArray timestamps = event.timestamps == null ? new JSONArray() : new JSONArray(event.timestamps);
            timestamps.put(now);
            while (timestamps.length() > Math.max(limit, 0)) timestamps.remove(0);
            event.timestamps = timestamps.toString();
            if (eventName.equals(name) && props != null) event.properties = props.toString();
            dao.upsert(event);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
