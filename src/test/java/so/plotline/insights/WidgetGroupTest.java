/*
 * Checks how several DEFAULT widgets sharing a client element id are shown. With group settings in
 * the config's "groupableWidgets" they form a carousel that reports a show event for each card
 * reached and a click for the tapped widget. Without settings they form a horizontal strip, and an
 * element with one widget shows it alone. A refresh interval makes a refresh tick re-read the
 * stored widgets and resize the strip to the new scale. show() reconnects the backend, runs init
 * again and attaches a widget for the chosen element. events() reads the widget ids of the
 * reported events.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static so.plotline.insights.PlotlineInitTest.await;
import static so.plotline.insights.PlotlineWidgetTest.findText;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.StubBackend;
import so.plotline.insights.Database.WidgetUpdateTask;
import so.plotline.insights.FlowViews.Carousel.CarouselView;
import so.plotline.insights.FlowViews.DimenUtils;

@RunWith(RobolectricTestRunner.class)
public class WidgetGroupTest {
    /**
     * Format arguments: the first %s is the element id, the second the widget id, %2$s reuses the
     * widget id for the step id ("s-w1"), and the last %s, the third ordinary one, is the button
     * text.
     */
    static final String WIDGET = "{'clientElementId':'%s','widgetId':'%s','type':'DEFAULT','scale':100,'widgetStep':{'stepId':'s-%2$s','scale':2,'layout':{'layoutType':'CONTAINER',"
            + "'layouts':[{'layoutType':'BUTTON','value':'%s','onAction':{'action':'tap','effect':'','target':'','platform':'ANDROID'}}]}}}";
    /**
     * Three widgets for "deals" and one for "banner". The trailing %s adds extra top-level keys,
     * so any text passed for it must begin with a comma.
     */
    static final String CONFIG = "{'events':[],'attributes':[],'compositeCodeEvents':[],'studies':[],'flows':[],'featureFlags':[],'widgets':["
            + String.format(WIDGET, "deals", "w1", "Deal 1") + "," + String.format(WIDGET, "deals", "w2", "Deal 2") + ","
            + String.format(WIDGET, "deals", "w3", "Deal 3") + "," + String.format(WIDGET, "banner", "w4", "Alone") + "]%s}";

    StubBackend backend;
    Activity activity;

    PlotlineWidget show(String groupable, String elementId) throws Exception {
        backend = TestBackend.connect();
        backend.configs.put("key1", new JSONObject(String.format(CONFIG, groupable).replace('\'', '"')));
        TestBackend.freshStart();
        Plotline.init(RuntimeEnvironment.getApplication(), "key1", "u1", backend.endpoint());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The wait expects two entries for the four widgets, which share two element ids between
        // them.
        await(() -> Plotline.getInstance().getWidgetsData().size() == 2);
        PlotlineWidget widget = new PlotlineWidget(activity, elementId);
        activity.setContentView(widget);
        // Waits for "Deal 3" or "Alone", whichever the chosen element has.
        await(() -> findText(widget, "Deal 3") != null || findText(widget, "Alone") != null);
        return widget;
    }

    List<String> events(String type) throws Exception {
        List<String> ids = new ArrayList<>();
        // Returns the widget ids of the widget events of the given type, in the order the backend
        // received them.
        for (StubBackend.Request request : backend.received("/v1/sdk/widget/event")) {
            JSONObject event = new JSONObject(request.body);
            if (event.getString("eventType").equals(type)) ids.add(event.getString("widgetId"));
        }
        return ids;
    }

    static <T extends View> T find(View view, Class<T> type) {
        return PlotlineWidgetTest.find(view, type, any -> true);
    }

    @Test
    public void anElementsWidgetsWithGroupSettingsShowAsACarousel() throws Exception {
        // A scrollable group with a scrollScale of 0.5 and an 8 dp spacing.
        PlotlineWidget widget = show(",'groupableWidgets':{'deals':{'settings':{'scrollable':true,'scrollScale':0.5,'spacing':8}}}", "deals");
        CarouselView carousel = find(widget, CarouselView.class);
        assertNotNull(carousel);
        assertEquals(3, carousel.cardCount);
        // At first only the first card is reported as shown.
        await(() -> events("show").contains("w1"));
        assertFalse(events("show").contains("w2"));

        // Scrolling by one step of stepPx brings card 1, w2, into view, which reports its show.
        carousel.scrollTo(carousel.stepPx, 0);
        await(() -> events("show").contains("w2"));
        assertEquals(1, carousel.shownPosition);

        // A tap on the third card's button is reported as a click for w3 alone.
        findText(widget, "Deal 3").performClick();
        await(() -> !events("click").isEmpty());
        assertEquals("[w3]", events("click").toString());
        backend.stop();
    }

    @Test
    public void withoutGroupSettingsTheyShowAsAStripAndALoneWidgetAlone() throws Exception {
        PlotlineWidget widget = show("", "deals");
        assertNull(find(widget, CarouselView.class));
        HorizontalScrollView strip = find(widget, HorizontalScrollView.class);
        assertNotNull(strip);
        for (String deal : new String[]{"Deal 1", "Deal 2", "Deal 3"}) assertNotNull(findText(strip, deal));
        findText(widget, "Deal 2").performClick();
        await(() -> !events("click").isEmpty());
        assertEquals("[w2]", events("click").toString());
        backend.stop();

        // show() connects a new backend and runs init again. The banner's single widget appears
        // without a strip.
        PlotlineWidget alone = show("", "banner");
        assertNotNull(findText(alone, "Alone"));
        assertNull(find(alone, HorizontalScrollView.class));
        backend.stop();
    }

    @Test
    public void aGroupThatARefreshTickFindsChangedTakesItsNewHeight() throws Exception {
        // Dynamic refresh every 100 ms; the strip starts 85 dp high for widgets of scale 100.
        PlotlineWidget widget = show(",'shouldRefreshDynamicWidgets':true,'dynamicWidgetRefreshIntervalInMilliseconds':100", "deals");
        assertEquals((int) DimenUtils.dpToPx(85f), find(widget, HorizontalScrollView.class).getLayoutParams().height);
        // stored but not yet told to the widgets, so the tick is the first to see the new group
        String bigger = "[" + String.format(WIDGET, "deals", "w5", "Deal 5") + "," + String.format(WIDGET, "deals", "w6", "Deal 6") + "]";
        // Only the widget scale changes, from 100 to 200; the step scale of 2 stays as it is.
        WidgetUpdateTask store = new WidgetUpdateTask(new JSONArray(bigger.replace("'scale':100", "'scale':200").replace('\'', '"')));
        // The store runs on a plain thread and is joined, so it is finished before the wait
        // begins.
        Thread storing = new Thread(store::doInBackground);
        storing.start();
        storing.join();
        await(() -> findText(widget, "Deal 6") != null);
        // Doubling the scale from 100 to 200 doubles the strip height from 85 dp to 170 dp.
        assertEquals((int) DimenUtils.dpToPx(170f), find(widget, HorizontalScrollView.class).getLayoutParams().height);
        backend.stop();
    }
}
