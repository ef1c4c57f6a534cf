/*
 * Renders widget steps built from JSON layouts inside a PlotlineWidget and checks the resulting
 * views. It covers canvas elements placed by percent, anchor and rotation; video, carousel,
 * background image, equal distribution, button press animation and image scale type; and the video
 * players' handling of pause and of their shared cache. Each test connects the stub backend and
 * lets show() store the config, run init and lay the widget out on an activity. It then inspects
 * the view tree, mostly by child index under the root container.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.media3.datasource.cache.SimpleCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.StubBackend;
import so.plotline.insights.FlowViews.DimenUtils;
import so.plotline.insights.FlowViews.VideoPlayerView;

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
        // A width above zero shows that a layout pass has run, so the positions the tests read are
        // final.
        PlotlineInitTest.await(() -> PlotlineWidgetTest.findText(widget, awaitedText) != null && PlotlineWidgetTest.findText(widget, awaitedText).getWidth() > 0);
        return widget;
    }

    static JSONObject json(String text) throws Exception {
        // Every single quote becomes a double quote, so an apostrophe inside a value would turn
        // into a quote as well.
        return new JSONObject(text.replace('\'', '"'));
    }

    static String widget(String id, String layout) {
        // Each widget uses client element "home", a step id equal to its widget id, a widget scale
        // of 150 and a step scale of 2.
        return "{'clientElementId':'home','widgetId':'" + id + "','type':'DEFAULT','scale':150,'widgetStep':{'stepId':'" + id + "','scale':2,'layout':" + layout + "}}";
    }

    @Test
    public void aStepRendersInItsHolderWithItsCanvasElementsPlaced() throws Exception {
        StubBackend backend = TestBackend.connect();
        // The badge sits at 25% of its holder's width and 50% of its height, with anchor (0, 0.5)
        // and a rotation of 10.
        String badge = "{'xPercent':25,'yPercent':50,'anchorX':0,'anchorY':0.5,'rotation':10,'layout':{'layoutType':'TEXT','value':'Badge','width':40,'height':20}}";
        String pin = "{'xPercent':50,'yPercent':0,'anchorX':0,'anchorY':0,'layout':{'layoutType':'TEXT','value':'Pin'}}";
        String nested = "{'layoutType':'CONTAINER','width':100,'height':60,'layouts':[],'canvasElements':[" + pin + "]}";
        String first = widget("w1", "{'layoutType':'CONTAINER','width':200,'height':100,'layouts':[{'layoutType':'TEXT','value':'One'}," + nested + "],'canvasElements':[" + badge + "]}");
        PlotlineWidget widget = show(backend, "[" + first + "]", "Badge");

        View text = PlotlineWidgetTest.findText(widget, "Badge");
        View holder = (View) text.getParent();
        // With anchor x 0, the left edge lands at a quarter of the holder. With anchor y 0.5, the
        // text is raised by half its height: for a holder 200 high and a text 40 high, y is 100 -
        // 20 = 80. A tolerance of 1 px is allowed.
        assertEquals(holder.getWidth() / 4f, text.getX(), 1);
        assertEquals(holder.getHeight() / 2f - text.getHeight() / 2f, text.getY(), 1);
        assertEquals(10f, text.getRotation(), 0);
        // a nested container's canvas element is placed over that container
        View pinned = PlotlineWidgetTest.findText(widget, "Pin");
        View box = (View) pinned.getParent();
        // The container's width of 100 comes out as dpToPx(100) truncated to int, so layout widths
        // are read as dp.
        assertEquals((int) DimenUtils.dpToPx(100), box.getWidth());
        // An xPercent of 50 with anchor 0 puts the pin's left edge at the middle of its own
        // container rather than of the step holder.
        assertEquals(box.getWidth() / 2f, pinned.getX(), 1);
        assertEquals(0f, pinned.getY(), 1);
        backend.stop();
    }

    @Test
    public void theNodesDrawTheirVideoCarouselBackgroundImageWeightsPressAnimationAndScaleType() throws Exception {
        StubBackend backend = TestBackend.connect();
        // A 4x4 RGB image is written to the cache directory. It is used by file URI both as a
        // container background and as an IMAGE node.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bg.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // A stream URL on the stub backend; the test expects it to be kept as it is.
        String video = backend.endpoint() + "media/intro.m3u8";
        // a plain video file, downloaded earlier, whose size the loader reads
        String clip = backend.endpoint() + "media/clip.mp4";
        // getVideoPath maps the clip URL to a local path. createNewFile must return true, so no
        // file can exist there beforehand. The shadow retriever then reports 100x50 for that path.
        File copy = new File(DimenUtils.getVideoPath(RuntimeEnvironment.getApplication(), clip));
        assertTrue(copy.createNewFile());
        ShadowMediaMetadataRetriever.addMetadata(copy.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "100");
        ShadowMediaMetadataRetriever.addMetadata(copy.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "50");
        // The root's children, by index: 0 is the stream video, 1 the carousel, 2 the container
        // with the background image, 3 the horizontal EQUAL row, 4 the "Go" button, 5 the image,
        // and 6 the clip video. The assertions below depend on this order.
        String layout = "{'layoutType':'CONTAINER','layouts':[{'layoutType':'VIDEO','value':'" + video + "','width':100,'height':50},"
                + "{'layoutType':'CAROUSEL','carouselSettings':{'useCardWidth':true,'cardWidth':0.5,'itemSpacing':8,'showIndicators':true},"
                + "'layouts':[{'layoutType':'TEXT','value':'C1'},{'layoutType':'TEXT','value':'C2'},{'layoutType':'TEXT','value':'C3'}]},"
                + "{'layoutType':'CONTAINER','width':100,'height':40,'styles':{'bgImage':'" + png.toURI() + "'},'layouts':[]},"
                + "{'layoutType':'CONTAINER','layoutDirection':'HORIZONTAL','distribution':'EQUAL','width':-1,'layouts':[{'layoutType':'TEXT','value':'L'},{'layoutType':'TEXT','value':'Longer'}]},"
                + "{'layoutType':'BUTTON','value':'Go','styles':{'bgColor':'#336699'},'animationSettings':{'animationType':'GLOW'},"
                + "'onAction':{'action':'open','effect':'CALLBACK','target':'{\\'k\\':\\'v\\'}','platform':'ANDROID'}},"
                + "{'layoutType':'IMAGE','value':'" + png.toURI() + "','width':40,'height':40},"
                + "{'layoutType':'VIDEO','value':'" + clip + "','width':100,'height':50}]}";
        PlotlineWidget widget = show(backend, "[" + widget("w1", layout) + "]", "Go");
        // The "Go" text's parent is cast to the root container, whose children are read by the
        // indices above.
        ViewGroup root = (ViewGroup) PlotlineWidgetTest.findText(widget, "Go").getParent();

        assertEquals(video, String.valueOf(((VideoPlayerView) root.getChildAt(0)).videoUri));
        // The clip that was already on disk plays from the file URI of the local copy, while the
        // stream above keeps its remote URL.
        assertEquals(Uri.fromFile(copy), ((VideoPlayerView) root.getChildAt(6)).videoUri);
        View first = PlotlineWidgetTest.findText(widget, "C1");
        // With useCardWidth, a cardWidth of 0.5 gives each card half the screen width. The
        // itemSpacing of 8 appears as an 8 dp gap between C1's right edge and C2's left edge.
        assertEquals(DimenUtils.getScreenWidth() / 2, first.getWidth());
        assertEquals((int) DimenUtils.dpToPx(8), PlotlineWidgetTest.findText(widget, "C2").getLeft() - first.getRight());
        // The carousel node's second child holds one view per card, three here.
        assertEquals(3, ((ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(1)).getChildCount());
        ImageView background = (ImageView) ((ViewGroup) root.getChildAt(2)).getChildAt(0);
        // The background drawable is waited for because it is only set some time after layout.
        PlotlineInitTest.await(() -> background.getDrawable() != null);
        assertNotNull(background.getDrawable());
        // EQUAL distribution gives "L" and "Longer" the same width, whatever their text lengths.
        assertEquals(PlotlineWidgetTest.findText(widget, "L").getWidth(), PlotlineWidgetTest.findText(widget, "Longer").getWidth());
        assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) root.getChildAt(5)).getScaleType());

        List<Map<String, String>> redirects = new ArrayList<>();
        Plotline.getInstance().setPlotlineRedirectListener(redirects::add);
        // Clicking the GLOW button does not call the listener at once. After 400 ms of main-looper
        // time it has received the target's JSON, {"k":"v"} once the quotes are swapped, as a map.
        PlotlineWidgetTest.findText(widget, "Go").performClick();
        assertTrue(redirects.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("v", redirects.get(0).get("k"));
        // The listener is cleared so that later tests on the singleton do not add to this list.
        Plotline.getInstance().setPlotlineRedirectListener(null);
        backend.stop();
    }

    @Test
    public void aVideoFollowsTheAppsPauseAndKeepsTheSharedCacheWhileAnotherPlays() throws Exception {
        StubBackend backend = TestBackend.connect();
        String stream = "{'layoutType':'VIDEO','value':'" + backend.endpoint() + "media/intro.m3u8','width':100,'height':50}";
        // Two players for the same stream, followed by a "Go" text that show() can wait for.
        PlotlineWidget widget = show(backend, "[" + widget("w1", "{'layoutType':'CONTAINER','layouts':[" + stream + "," + stream
                + ",{'layoutType':'TEXT','value':'Go'}]}") + "]", "Go");
        ViewGroup root = (ViewGroup) PlotlineWidgetTest.findText(widget, "Go").getParent();
        VideoPlayerView first = (VideoPlayerView) root.getChildAt(0);
        VideoPlayerView second = (VideoPlayerView) root.getChildAt(1);

        // the app's pause mutes a player whose surface came, a garbage collection later too
        first.onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 50);
        // GC is forced until the weak probe clears, so at least one collection has run before the
        // pause below.
        WeakReference<Object> probe = new WeakReference<>(new Object());
        while (probe.get() != null) System.gc();
        // The pause reaches the library through its own activity callback, for the activity that
        // hosts the widget.
        Plotline.getInstance().getActivityCallback().onActivityPaused((Activity) widget.getContext());
        assertEquals(0f, first.player.getVolume(), 0);
        // one player's surface goes while the other still reads through the shared cache
        SimpleCache shared = VideoPlayerView.cache;
        second.onSurfaceTextureDestroyed(new SurfaceTexture(0));
        assertSame(shared, VideoPlayerView.cache);
        // getKeys is called on the captured cache to show that it still answers after the other
        // player's surface was destroyed.
        assertNotNull(shared.getKeys());
        backend.stop();
    }
}
