package so.plotline.insights.Database;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.CacheManager;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Stores the widgets that the backend sent in the widget_data table, one row per element id with
 * all of its widgets, and tells the open widgets. A full list (config, poll) replaces what was
 * stored; an update (after an event or identify) only replaces the elements it names.
 */
public class WidgetUpdateTask extends AsyncTask<Void, Void, Boolean> {
    public final JSONArray widgets;
    public final boolean forceReload;
    public final boolean isUpdate;

    public WidgetUpdateTask(JSONArray widgets) {
        this(widgets, false, false);
    }

    public WidgetUpdateTask(JSONArray widgets, boolean forceReload) {
        this(widgets, forceReload, false);
    }

    public WidgetUpdateTask(JSONArray widgets, boolean forceReload, boolean isUpdate) {
        this.widgets = widgets;
        this.forceReload = forceReload;
        this.isUpdate = isUpdate;
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            if (db == null || widgets == null) return false;
            WidgetDataDao dao = db.getWidgetDataDao();
            List<WidgetData> before = dao.getAll();
            List<WidgetData> rows = new ArrayList<>();
            long now = System.currentTimeMillis();
            Map<String, JSONArray> byElement = new LinkedHashMap<>();
            for (int i = 0; i < widgets.length(); i++) {
                JSONObject widget = widgets.getJSONObject(i);
                String elementId = widget.getString("clientElementId");
                if (!byElement.containsKey(elementId)) byElement.put(elementId, new JSONArray());
                byElement.get(elementId).put(widget);
            }
            for (Map.Entry<String, JSONArray> element : byElement.entrySet()) {
                WidgetData row = new WidgetData();
                row.clientElementId = element.getKey();
                row.widgetData = element.getValue().toString();
                row.lastUpdated = now;
                rows.add(row);
            }
            if (!isUpdate) dao.deleteAll();
            dao.upsert(rows.toArray(new WidgetData[0]));
            List<WidgetData> after = dao.getAll();
            Plotline.getInstance().setWidgetsData(after);
            return !contents(before).equals(contents(after));
        } catch (Exception e) {
            DebugHelper.logException(e);
            return false;
        }
    }

    public static List<String> contents(List<WidgetData> rows) {
        List<String> contents = new ArrayList<>();
        for (WidgetData row : rows) contents.add(row.clientElementId + "=" + row.widgetData);
        java.util.Collections.sort(contents);
        return contents;
    }

    /** A forced reload renders every open widget anew; otherwise they hear only of a change. */
    @Override
    public void onPostExecute(Boolean changed) {
        if (forceReload) CacheManager.getInstance().refresh();
        else if (Boolean.TRUE.equals(changed)) Plotline.getInstance().notifyWidgetsReady();
    }
}
