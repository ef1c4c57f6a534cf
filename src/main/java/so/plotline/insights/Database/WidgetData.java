package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** The last content the backend sent for one widget, keyed by its element id. */
@Entity(tableName = "widget_data")
public class WidgetData {
    @PrimaryKey
    @NonNull
    public String clientElementId;

    public String widgetData;

    public Long lastUpdated;
}
