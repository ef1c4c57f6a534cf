package so.plotline.insights.Helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import backend.StubBackend;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {
    static String load(StubBackend backend, String stepId) throws Exception {
        FlowStep step = new FlowStep();
        step.stepId = stepId;
        step.hasRemoteContent = true;
        step.contentUrl = backend.endpoint() + "v1/sdk/step/content";
        AtomicReference<String> outcome = new AtomicReference<>();
        ResourceLoader.loadStepAssets(RuntimeEnvironment.getApplication(), step, new ResourceLoader.ResourceLoaderListener() {
            @Override
            public void onComplete() {
                outcome.set("complete:" + (step.layout == null ? null : step.layout.layoutType));
            }

            @Override
            public void onFailure(String message) {
                outcome.set("failure:" + message);
            }
        });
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
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        StubBackend backend = TestBackend.connect();
        JSONObject image = new JSONObject().put("layoutType", "IMAGE").put("value", png.toURI().toString());
        JSONObject missing = new JSONObject(image.toString()).put("value", png.toURI() + ".gone");
        backend.configs.get("key1").put("stepContents", new JSONObject().put("s1", image).put("s2", missing));
        assertEquals("complete:IMAGE", load(backend, "s1"));
        assertEquals("failure:Failed to load image: " + png.toURI() + ".gone", load(backend, "s2"));
        assertEquals("failure:Content resolve failed", load(backend, "unknown"));
        backend.stop();
        assertEquals("s1", new JSONObject(backend.received("/v1/sdk/step/content").get(0).body).getString("stepId"));
    }
}
