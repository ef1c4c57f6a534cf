package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.StoriesWidgetModel;
import so.plotline.insights.Plotline;

/**
 * Reads the stored widgets of one element from the widget_data table and hands them on, on the
 * main thread, as a list: empty when the element has none (or the database is not open). A widget whose
 * step failed to load its resources is held back until the backend sends it anew (a newer row).
 */
public class WidgetFetchTask extends AsyncTask<Void, Void, List<StoriesWidgetModel>> {
    public interface Callback {
        void onWidgetsFetched(List<StoriesWidgetModel> widgets);
    }

    /** Step id -> when its resources failed to load. */
    public static final Map<String, Long> failedSteps = new ConcurrentHashMap<>();

    public static void markFailed(String stepId) {
        if (stepId != null) failedSteps.put(stepId, System.currentTimeMillis());
    }

    public final Context context;
    public final String elementId;
    public final Callback callback;

    public WidgetFetchTask(Context context, String elementId, Callback callback) {
        this.context = context;
        this.elementId = elementId;
        this.callback = callback;
    }

    @Override
    public List<StoriesWidgetModel> doInBackground(Void... voids) {
        List<StoriesWidgetModel> widgets = new ArrayList<>();
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            if (db == null || elementId == null) return widgets;
            for (WidgetData row : db.getWidgetDataDao().getAll()) {
                if (!elementId.equals(row.clientElementId) || row.widgetData == null) continue;
                JSONArray stored = row.widgets();
                for (int i = 0; i < stored.length(); i++) {
                    StoriesWidgetModel widget = new StoriesWidgetModel(stored.getJSONObject(i));
                    if (widget.step != null) {
                        Long failedAt = failedSteps.get(widget.step.stepId);
                        long storedAt = row.lastUpdated == null ? 0 : row.lastUpdated;
                        if (failedAt != null && failedAt >= storedAt) continue;
                        failedSteps.remove(widget.step.stepId);
                    }
                    widgets.add(widget);
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return widgets;
    }

    @Override
    public void onPostExecute(List<StoriesWidgetModel> widgets) {
        if (callback != null) callback.onWidgetsFetched(widgets);
    }
}
