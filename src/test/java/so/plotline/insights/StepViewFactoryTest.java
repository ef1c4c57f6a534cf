package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import backend.StubBackend;
import so.plotline.insights.Models.StoriesWidgetModel;

@RunWith(RobolectricTestRunner.class)
public class StepViewFactoryTest {
    /** A PlotlineWidget for "home" showing the given widgets of the config, laid out on an activity. */
    static PlotlineWidget show(StubBackend backend, String widgets, String awaitedText) throws Exception {
        backend.configs.put("key1", json("{'events':[],'attributes':[],'compositeCodeEvents':[],'studies':[],'flows':[],'featureFlags':[],'widgets':" + widgets + "}"));
        TestBackend.freshStart();
        Plotline.init(RuntimeEnvironment.getApplication(), "key1", "u1", backend.endpoint());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlotlineInitTest.await(() -> !Plotline.getInstance().getWidgetsData().isEmpty());
        PlotlineWidget widget = new PlotlineWidget(activity, "home");
        activity.setContentView(widget);
        PlotlineInitTest.await(() -> PlotlineWidgetTest.findText(widget, awaitedText) != null && PlotlineWidgetTest.findText(widget, awaitedText).getWidth() > 0);
        return widget;
    }

    static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }

    static String widget(String id, String layout) {
        return "{'clientElementId':'home','widgetId':'" + id + "','type':'DEFAULT','scale':150,'widgetStep':{'stepId':'" + id + "','scale':2,'layout':" + layout + "}}";
    }

    @Test
    public void aStepRendersInItsHolderWithItsCanvasElementPlacedAlsoInAGridCell() throws Exception {
        StubBackend backend = TestBackend.connect();
        String badge = "{'xPercent':25,'yPercent':50,'anchorX':0,'anchorY':0.5,'rotation':10,'layout':{'layoutType':'TEXT','value':'Badge','width':40,'height':20}}";
        String first = widget("w1", "{'layoutType':'CONTAINER','width':200,'height':100,'layouts':[{'layoutType':'TEXT','value':'One'}],'canvasElements':[" + badge + "]}");
        PlotlineWidget widget = show(backend, "[" + first + "]", "Badge");

        View text = PlotlineWidgetTest.findText(widget, "Badge");
        View holder = (View) text.getParent();
        assertEquals(holder.getWidth() / 4f, text.getX(), 1);
        assertEquals(holder.getHeight() / 2f - text.getHeight() / 2f, text.getY(), 1);
        assertEquals(10f, text.getRotation(), 0);

        // Two widgets of one element render as a grid of cells, each holding its step's root.
        String second = widget("w2", "{'layoutType':'CONTAINER','layouts':[{'layoutType':'TEXT','value':'Two'}]}");
        widget.renderGroup(Arrays.asList(new StoriesWidgetModel(json(first)), new StoriesWidgetModel(json(second))));
        PlotlineInitTest.await(() -> PlotlineWidgetTest.findText(widget, "Two") != null);
        assertNotNull(PlotlineWidgetTest.findText(widget, "One"));
        backend.stop();
    }
}
