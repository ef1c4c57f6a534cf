/*
 * Plays a story through openStoryDialogWithCallbacks and checks the results. Each slide's bar runs
 * out in turn, every shown slide reports a show event, and a canvas element sits at its percentage
 * position. The button action sends a click event, runs its CALLBACK, closes the dialog and saves
 * the slide index reached. A second test sends a REDIRECT with no platform and expects it to be
 * tracked and the dialog to close. Story events are read back from the stub backend's request
 * list.
 */
package so.plotline.insights.FlowViews.Stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.StubBackend;
import so.plotline.insights.Database.StoryViewEntity;
import so.plotline.insights.Models.StoriesData;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidgetTest;
import so.plotline.insights.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class StoryDialogFlowTest {
    /**
     * Set in each test so that stop can shut it down afterwards.
     */
    StubBackend backend;

    @After
    public void stop() {
        backend.stop();
        // The animation flag is static, so it is reset after each test.
        ShadowView.setUseRealViewAnimations(false);
    }

    /**
     * Polls up to 250 times, each time moving the main looper's clock 100 ms and sleeping 10 ms of
     * real time. That allows up to 25 s of looper time, and the final assert fails if the
     * condition never holds.
     */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /**
     * Turns each request to the story event path into "type:slide:action"; show events have an
     * empty action name, as in "show:s1:".
     */
    List<String> storyEvents() throws Exception {
        List<String> events = new ArrayList<>();
        // Loops over a copy of the request list rather than the list itself.
        for (StubBackend.Request r : new ArrayList<>(backend.requests)) {
            if (!r.path.equals("/v1/sdk/story/event")) continue;
            JSONObject body = new JSONObject(r.body);
            events.add(body.getString("eventType") + ":" + body.getString("slideId") + ":" + body.getString("actionName"));
        }
        return events;
    }

    @Test
    public void slidesPlayInTurnAndTheButtonRunsItsActionAndCloses() throws Exception {
        backend = TestBackend.connect();
        ShadowView.setUseRealViewAnimations(true); // the dialog animates its decor view in
        Plotline plotline = Plotline.getInstance();
        plotline.db = null;
        plotline.initializeDb(plotline.context);
        // The button's CALLBACK target {'k':'v'} is meant for the redirect listener, and its
        // action name "cta" shows up in the click event.
        String button = "{'layoutType':'BUTTON','value':'Go','onAction':{'action':'cta','effect':'CALLBACK',"
                + "'target':'{\\'k\\':\\'v\\'}','platform':'ANDROID'}}";
        // Slide template with the slide id and duration; the background image points at the stub
        // backend.
        String slide = "{'slideId':'%s','duration':%d,'slideType':'IMAGE','backgroundUrl':'" + backend.endpoint() + "img',"
                + "'overlayLayout':{'layoutType':'CONTAINER','layouts':[" + button + "]}}";
        // Replacing the "'overlayLayout'" key with this string puts canvasElements just before it:
        // a text at 50% across and 20% down, anchored at its top-left.
        String tag = "'canvasElements':[{'xPercent':50,'yPercent':20,'anchorX':0,'anchorY':0,'layout':{'layoutType':'TEXT','value':'Tag'}}],'overlayLayout'";
        // Three slides: s1 as an image at 300, v1 as a video at 300, and s2 as an image at 60000
        // that carries the tag.
        StoriesData data = new StoriesData(new JSONObject(("{'storySettings':{},'storiesData':[{'storyId':'a','thumbnailImg':'t',"
                + "'storyTitle':'A','userFilters':[],'contentHash':'h','slidesData':[" + String.format(slide, "s1", 300) + ","
                + String.format(slide, "v1", 300).replace("IMAGE", "VIDEO") + "," + String.format(slide, "s2", 60000).replace("'overlayLayout'", tag) + "]}]}").replace('\'', '"')));
        Map<String, String> redirected = new HashMap<>();
        plotline.setPlotlineRedirectListener(redirected::putAll);
        boolean[] dismissed = {false};
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // Opens story 0 at slide 0; the dismiss callback records that it ran.
        StoriesAdapter.openStoryDialogWithCallbacks(activity, data.stories, data.settings, 0, 0, null, () -> dismissed[0] = true);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof StoryDialog && ShadowDialog.getLatestDialog().isShowing());
        StoryDialog dialog = (StoryDialog) ShadowDialog.getLatestDialog();
        // Plotline reports itself disabled while the dialog is open, and re-enabled once it
        // closes.
        assertTrue(plotline.getShouldDisablePlotline());

        // The first slide's image and the second's video fail to load (the backend answers JSON), so
        // their bars start and run out.
        idleUntil(() -> dialog.storyPager.getCurrentItem() == 2);
        idleUntil(() -> storyEvents().size() == 3);
        assertEquals("[show:s1:, show:v1:, show:s2:]", storyEvents().toString());
        // the last slide's canvas element shows over its page
        View tagged = PlotlineWidgetTest.findText(dialog.storyPager, "Tag");
        // The tag's parent's parent is the slide page. With anchors at 0, its top-left sits at
        // half the page width and a fifth of its height; for a page 400 by 800 that is x 200 and y
        // 160, within a pixel.
        View page = (View) tagged.getParent().getParent();
        assertEquals(page.getWidth() / 2f, tagged.getX(), 1);
        assertEquals(page.getHeight() / 5f, tagged.getY(), 1);

        PlotlineWidgetTest.findText(dialog.currentStepView, "Go").performClick();
        idleUntil(() -> storyEvents().size() == 4);
        // The click on s2 carries the action name "cta".
        assertEquals("click:s2:cta", storyEvents().get(3));
        assertEquals("{k=v}", redirected.toString());
        assertFalse(dialog.isShowing());
        assertTrue(dismissed[0]);
        assertFalse(plotline.getShouldDisablePlotline());
        // The database is read on a worker thread. Index 2 is s2, the slide where the button was
        // tapped.
        StoryViewEntity saved = java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit(() -> plotline.getDb().getStoryViewDao().findByStoryId("a")).get();
        assertEquals(Integer.valueOf(2), saved.lastViewedSlideIndex);
    }

    @Test
    public void aRedirectWithoutPlatformIsStillTrackedAndCloses() throws Exception {
        backend = TestBackend.connect();
        ShadowView.setUseRealViewAnimations(true);
        // A single slide with an empty overlay, so the action is raised directly on the dialog.
        String slide = "{'slideId':'s1','duration':60000,'slideType':'IMAGE','backgroundUrl':'u','overlayLayout':{'layoutType':'CONTAINER','layouts':[]}}";
        StoriesData data = new StoriesData(new JSONObject(("{'storySettings':{},'storiesData':[{'storyId':'a','thumbnailImg':'t',"
                + "'storyTitle':'A','userFilters':[],'slidesData':[" + slide + "]}]}").replace('\'', '"')));
        boolean[] dismissed = {false};
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StoriesAdapter.openStoryDialogWithCallbacks(activity, data.stories, data.settings, 0, 0, null, () -> dismissed[0] = true);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof StoryDialog && ShadowDialog.getLatestDialog().isShowing());
        StoryDialog dialog = (StoryDialog) ShadowDialog.getLatestDialog();

        // Arguments: slide id, action name, effect REDIRECT, target, and a null platform.
        dialog.onPlotlineAction("s1", "open", "REDIRECT", "https://example.com", null);
        idleUntil(() -> storyEvents().contains("click:s1:open"));
        assertFalse(dialog.isShowing());
        assertTrue(dismissed[0]);
    }
}
