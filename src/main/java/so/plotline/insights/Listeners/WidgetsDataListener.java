package so.plotline.insights.Listeners;

import java.util.List;

import so.plotline.insights.Database.WidgetData;

/** Told once, on the main thread, when stored widgets first arrive after it was set. */
public interface WidgetsDataListener {
    void onWidgetsData(List<WidgetData> widgetsData);
}
