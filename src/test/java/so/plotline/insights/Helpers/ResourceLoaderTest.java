/*
 * Tests that the resource loader first fetches a flow step's remote content from the stub backend
 * and then fetches the images that content names. It reports the layout type on completion or a
 * message on failure. The other two tests check that a failed audio download leaves no file at the
 * audio cache path, and that a downloaded font is not confused with an already cached font whose
 * name starts the same way. Each test gets its backend from TestBackend.connect and writes its
 * files under the application cache directory.
 */
package so.plotline.insights.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import backend.StubBackend;
import so.plotline.insights.FlowViews.DimenUtils;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.Plotline;
import so.plotline.insights.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {
    /**
     * Starts one loadStepAssets call for a step whose content URL is the backend's step-content
     * endpoint. It returns "complete:" plus the layout type, or "failure:" plus the message. It
     * returns null if neither callback fires in time.
     */
    static String load(StubBackend backend, String stepId) throws Exception {
        FlowStep step = new FlowStep();
        step.stepId = stepId;
        step.hasRemoteContent = true;
        step.contentUrl = backend.endpoint() + "v1/sdk/step/content";
        AtomicReference<String> outcome = new AtomicReference<>();
        ResourceLoader.loadStepAssets(RuntimeEnvironment.getApplication(), step, new ResourceLoader.ResourceLoaderListener() {
            @Override
            public void onComplete() {
                // If the layout is null, string concatenation gives "complete:null" rather than
                // throwing.
                outcome.set("complete:" + (step.layout == null ? null : step.layout.layoutType));
            }

            @Override
            public void onFailure(String message) {
                outcome.set("failure:" + message);
            }
        });
        // The loop polls at most 500 times with a 20 ms sleep each time, about 10 seconds in all.
        // Each round idles the main looper so that callbacks posted there can run and set the
        // outcome.
        for (int i = 0; i < 500 && outcome.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return outcome.get();
    }

    @Test
    public void loadsTheStepContentFromTheBackendThenItsImages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File png = new File(context.getCacheDir(), "dot.png");
        // A real 2x2 PNG is written to the cache, so the content's value is a file URI that the
        // loader can actually read.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        StubBackend backend = TestBackend.connect();
        JSONObject image = new JSONObject().put("layoutType", "IMAGE").put("value", png.toURI().toString());
        // This copies the image JSON but points it at a file that does not exist. The content for
        // s2 therefore resolves, but its image fails, with the URL in the message.
        JSONObject missing = new JSONObject(image.toString()).put("value", png.toURI() + ".gone");
        // The stub serves these contents under config key1. A step id missing from the map, such
        // as "unknown", makes content resolution fail.
        backend.configs.get("key1").put("stepContents", new JSONObject().put("s1", image).put("s2", missing));
        assertEquals("complete:IMAGE", load(backend, "s1"));
        assertEquals("failure:Failed to load image: " + png.toURI() + ".gone", load(backend, "s2"));
        assertEquals("failure:Content resolve failed", load(backend, "unknown"));
        backend.stop();
        // The first request recorded on the content endpoint comes from the first load, so its
        // JSON body carries stepId s1.
        assertEquals("s1", new JSONObject(backend.received("/v1/sdk/step/content").get(0).body).getString("stepId"));
    }

    /** A listener that sets done once the loader completes or fails. */
    static ResourceLoader.ResourceLoaderListener until(AtomicBoolean done) {
        return new ResourceLoader.ResourceLoaderListener() {
            @Override
            public void onComplete() {
                done.set(true);
            }

            @Override
            public void onFailure(String message) {
                done.set(true);
            }
        };
    }

    @Test
    public void audioThatFailsToDownloadLeavesNoFileToBeTakenForACachedCopy() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StubBackend backend = TestBackend.connect();
        // the backend refuses media, so the download fails
        String audio = backend.endpoint() + "media/intro.mp3";
        // Turning temp files off makes the download write straight to the path that the assertion
        // then checks for a leftover file.
        Plotline.getInstance().setShouldUseTempFileForDownloads(false);
        AtomicBoolean done = new AtomicBoolean();
        ResourceLoader.downloadAudio(context, audio, new FlowStep(), until(done));
        // The until listener sets done on either callback, so the wait ends whether the download
        // fails or completes.
        TestBackend.idleUntil(done::get);
        // The setting is restored before the assertion, so a failing check cannot leave it changed
        // for later tests.
        Plotline.getInstance().setShouldUseTempFileForDownloads(true);
        assertFalse(new File(DimenUtils.getAudioPath(context, audio)).exists());
        backend.stop();
    }

    @Test
    public void aDownloadedFontIsNotTakenForAnotherCachedFontWithTheSameStartOfName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File fonts = new File(context.getCacheDir(), "fonts");
        fonts.mkdirs();
        // This cached file shares the prefix "Roboto" with the served file but holds different
        // bytes.
        Files.write(new File(fonts, "Roboto-Bold.ttf").toPath(), new byte[]{1});
        File source = new File(context.getCacheDir(), "served/Roboto.ttf");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), new byte[]{2});
        FontStyle font = new FontStyle(new Styles());
        font.fontName = "";
        font.fontUrl = source.toURI().toString();
        AtomicReference<Typeface> typeface = new AtomicReference<>();
        FontLoader.loadFont(context, font, typeface::set);
        TestBackend.idleUntil(() -> typeface.get() != null);
        // The shadow typeface reports the name of the file it was built from. "Roboto.ttf" here
        // shows that the downloaded font was used, not the cached "Roboto-Bold.ttf".
        assertEquals("Roboto.ttf", shadowOf(typeface.get()).getFontDescription().getFamilyName());
    }
}
