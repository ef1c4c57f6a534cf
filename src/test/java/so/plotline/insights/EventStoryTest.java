/*
 * Checks that tracking an event listed in an event story's triggers makes exactly one trigger
 * request. It also checks that a StoryDialog opens on the first slide and a show event is sent for
 * that slide. The stub backend serves a config with a single two-slide story, and the library is
 * initialized on a set-up activity before events are tracked.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static so.plotline.insights.PlotlineInitTest.await;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import backend.StubBackend;
import so.plotline.insights.FlowViews.Stories.StoryDialog;

@RunWith(RobolectricTestRunner.class)
public class EventStoryTest {
    /**
     * Slide template; %s is the slide id.
     */
    static final String SLIDE = "{'slideId':'%s','duration':60000,'slideType':'IMAGE','backgroundUrl':'','overlayLayout':{}}";
    /**
     * One event story, "promo", triggered by "Sale Opened" with slides p1 and p2; the single
     * quotes are replaced when the config is stored.
     */
    static final String CONFIG = "{'events':[],'attributes':[],'compositeCodeEvents':[],'studies':[],'eventStories':[{'storyId':'promo',"
            + "'triggerEvents':['Sale Opened'],'userFilters':[],'dismissEvents':[],'thumbnailImg':'t','storyTitle':'Promo',"
            + "'storySettings':{},'slidesData':[" + String.format(SLIDE, "p1") + "," + String.format(SLIDE, "p2") + "]}]}";

    @Test
    public void anEventOpensItsStoryOnTheFirstSlideAndAnotherEventNothing() throws Exception {
        StubBackend backend = TestBackend.connect();
        backend.configs.put("key1", new JSONObject(CONFIG.replace('\'', '"')));
        ShadowView.setUseRealViewAnimations(true); // the dialog animates its decor view in
        Plotline plotline = Plotline.getInstance();
        TestBackend.freshStart();
        plotline.setStudyShown(false);
        Plotline.init(RuntimeEnvironment.getApplication(), "key1", "u1", backend.endpoint());
        // A resumed host activity is needed before the dialog can be shown.
        Robolectric.buildActivity(FragmentActivity.class).setup();
        await(plotline::getInitialized);

        // no story is triggered by "Browse", so only "Sale Opened" asks the backend, which answers with the story
        Plotline.track("Browse");
        Plotline.track("Sale Opened");
        await(() -> ShadowDialog.getLatestDialog() instanceof StoryDialog && ShadowDialog.getLatestDialog().isShowing());
        StoryDialog dialog = (StoryDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, dialog.storyPager.getCurrentItem());
        // Only one trigger request arrives, so "Browse" did not reach the trigger endpoint.
        assertEquals(1, backend.received("/v1/sdk/campaign/trigger").size());
        await(() -> !backend.received("/v1/sdk/story/event").isEmpty());
        // The first story event names the story, the first slide and the event type.
        JSONObject shown = new JSONObject(backend.received("/v1/sdk/story/event").get(0).body);
        assertEquals("promo p1 show", shown.getString("storyId") + " " + shown.getString("slideId") + " " + shown.getString("eventType"));
        dialog.dismiss();
        backend.stop();
        // The animation flag is static, so it is reset to keep later tests on the default
        // behaviour.
        ShadowView.setUseRealViewAnimations(false);
    }
}
