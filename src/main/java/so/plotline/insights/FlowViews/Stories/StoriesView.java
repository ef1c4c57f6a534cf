/*
 * A full-width, content-high RecyclerView that lays out one widget's stories horizontally through
 * a StoriesAdapter.
 */
package so.plotline.insights.FlowViews.Stories;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import so.plotline.insights.Models.StoriesWidgetModel;

public class StoriesView extends RecyclerView {

    public StoriesView(@NonNull Context context, StoriesWidgetModel storiesWidget) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL,false));

        // Building the adapter starts story sorting and, when a dark variant is configured, uiMode
        // tracking.
        StoriesAdapter adapter = new StoriesAdapter(storiesWidget.storiesData);
        setAdapter(adapter);
    }
}
