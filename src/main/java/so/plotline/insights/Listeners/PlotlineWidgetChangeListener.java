package so.plotline.insights.Listeners;

/** Told whether the stored widgets of an element differ from what its view shows. */
public interface PlotlineWidgetChangeListener {
    void didWidgetChange(boolean didWidgetChange);
}
