/*
 * Runs one lookup per key in doInBackground and collects the hits into a list, which onPostExecute
 * passes on with the unchanged eventData. The returned list is the only thing handed from one step
 * to the other.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Database.Attribute;
import so.plotline.insights.Database.AttributeDao;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Reads the stored values of the given attribute keys and hands them, with the event data it was
 * given, to the listener on the main thread. Keys never stored are left out.
 */
public class AttributeTask extends AsyncTask<Void, Void, List<Attribute>> {
    public interface AttributeListener {
        void onAttributes(List<Attribute> attributes, JSONObject eventData);
    }

    public final List<String> keys;
    public final JSONObject eventData;
    public final AttributeListener listener;

    public AttributeTask(List<String> keys, JSONObject eventData, AttributeListener listener) {
        this.keys = keys;
        this.eventData = eventData;
        this.listener = listener;
    }

    @Override
    public List<Attribute> doInBackground(Void... voids) {
        List<Attribute> found = new ArrayList<>();
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            AttributeDao dao = db == null ? null : db.getAttributeDao();
            // The loop checks for a missing database, DAO or key list, so any of these yields an
            // empty list. For example, keys ["a", "b"] with only "b" stored give a one-element
            // list.
            for (int i = 0; dao != null && keys != null && i < keys.size(); i++) {
                Attribute attribute = dao.findByKey(keys.get(i));
                if (attribute != null) found.add(attribute);
            }
        } catch (Exception e) {
            // If a lookup throws partway, the attributes found before it stay in the list and are
            // still delivered.
            DebugHelper.logException(e);
        }
        return found;
    }

    @Override
    public void onPostExecute(List<Attribute> attributes) {
        // The list passed here is never null, though it may be empty.
        if (listener != null) listener.onAttributes(attributes, eventData);
    }
}
