/*
 * Drives the SessionRecorder singleton under Robolectric against the stub backend. It covers
 * recording a shown activity with its text masked, and sending nothing for an excluded page, a
 * disabled config or a mobile network when the config is wifi-only. It also covers which views are
 * masked, page exclusion with and without a prefix, locale-independent parsing of mask kinds, and
 * the page-capture user list. setUp connects the backend, sets a wifi network, marks user pages as
 * captured and registers a new activity callback. tearDown stops the recorder and then the
 * backend.
 */
package so.plotline.insights.Tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import backend.StubBackend;
import so.plotline.insights.AppStateManager;
import so.plotline.insights.ActivityCallback;
import so.plotline.insights.Plotline;
import so.plotline.insights.TestBackend;
import so.plotline.insights.SessionReplay.SessionMaskType;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionRecorderTest {
    StubBackend backend;
    Application app;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.connect();
        app = RuntimeEnvironment.getApplication();
        network(ConnectivityManager.TYPE_WIFI);
        // The flag is set here because the page-capture test below turns it off and on again.
        SessionRecorder.getInstance().userPagesCaptured = true;
        // A new callback is registered on the application so that activities built in the test
        // reach the library's lifecycle handling.
        Plotline.getInstance().activityCallback = new ActivityCallback();
        app.registerActivityLifecycleCallbacks(Plotline.getInstance().activityCallback);
    }

    @After
    public void tearDown() {
        // The recorder is a singleton, so it is stopped here to keep a recording from running into
        // the next test.
        SessionRecorder.getInstance().stop();
        backend.stop();
    }

    @Test
    public void recordsTheShownActivityWithTextMasked() throws Exception {
        // The current page is set before start, to a page that no config here excludes.
        Plotline.trackPage("Home");
        SessionRecorder.getInstance().start(config("s1"));
        // Runs the work that start posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = show();
        // Waits until at least one JPEG for s1 is uploaded and no screenshot temp files are left
        // in the cache directory.
        run(() -> !backend.uploads.getOrDefault("s1", Collections.emptyList()).isEmpty() && leftFiles() == 0);

        byte[] jpeg = backend.uploads.get("s1").get(0);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int[] at = new int[2];
        text.getLocationInWindow(at);
        // Samples every 4 px inside the text's bounds with a 2 px margin and requires each sample
        // to be dark. For a text at x 0 that is 300 wide, x runs 2, 6, … up to 294.
        for (int x = at[0] + 2; x < at[0] + text.getWidth() - 2; x += 4) {
            for (int y = at[1] + 2; y < at[1] + text.getHeight() - 2; y += 4) assertTrue(dark(image.getPixel(x, y)));
        }
        // A point 20 px below the 120 px-high text lies on the white background, so the mask must
        // not reach it.
        assertFalse(dark(image.getPixel(at[0] + 10, at[1] + text.getHeight() + 20)));
        assertEquals("s1", new JSONObject(backend.received("/v1/sdk/screenshot/url").get(0).body).getString("sessionId"));
    }

    @Test
    public void excludedPagesDisabledConfigsAndMobileNetworksSendNothing() throws Exception {
        SessionRecorder.SessionRecordingConfig excluded = config("s2");
        // "Checkout" is excluded, and the page is switched to it after the activity is shown.
        excluded.excludedPages = Arrays.asList("Checkout");
        SessionRecorder.getInstance().start(excluded);
        shadowOf(Looper.getMainLooper()).idle();
        show();
        Plotline.trackPage("Checkout");
        // With a condition that never holds, run uses all 75 rounds: 7.5 s of looper time.
        run(() -> false);

        // Switches back to an allowed page, so that the disabled flag is the only thing stopping
        // s3.
        Plotline.trackPage("Home");
        SessionRecorder.SessionRecordingConfig disabled = config("s3");
        disabled.enabled = false;
        SessionRecorder.getInstance().start(disabled);
        run(() -> false);

        // A mobile network combined with wifiOnly true for s4.
        network(ConnectivityManager.TYPE_MOBILE);
        SessionRecorder.getInstance().start(config("s4"));
        run(() -> false);
        // Checks that none of s2, s3 or s4 sent a URL request or an upload.
        assertTrue(backend.received("/v1/sdk/screenshot/url").isEmpty() && backend.uploads.isEmpty());
    }

    @Test
    public void masksTheChosenKindsAndMatchesPagesWithOrWithoutPrefix() throws Exception {
        SessionRecorder.SessionRecordingConfig config = config("s5");
        // With only TEXT masked and framework views masked, a TextView is masked, an EditText (a
        // TextView subclass) is not, an ImageView is not, and a WebView is masked through the
        // framework flag until that flag is cleared.
        assertTrue(SessionRecorder.isMasked(new TextView(app), config));
        assertFalse(SessionRecorder.isMasked(new EditText(app), config));
        assertFalse(SessionRecorder.isMasked(new ImageView(app), config));
        assertTrue(SessionRecorder.isMasked(new WebView(app), config));
        config.shouldMaskFrameworkViews = false;
        assertFalse(SessionRecorder.isMasked(new WebView(app), config));

        List<String> pages = Arrays.asList("Checkout", "a:Cart");
        // A name with a prefix matches a plain entry, and a plain name matches a prefixed entry.
        // "a:CheckoutDone" is not excluded, so a name must match whole, not by its start.
        assertTrue(SessionRecorder.isExcluded("a:Checkout", pages));
        assertTrue(SessionRecorder.isExcluded("Cart", pages));
        assertFalse(SessionRecorder.isExcluded("a:CheckoutDone", pages));

        // on a Turkish device the config's lower-case kinds still name the mask types
        Locale locale = Locale.getDefault();
        // Under Turkish case rules an "i" upper-cases to a dotted capital, which the kinds "input"
        // and "image" contain.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            new SdkInitTask(app, "key1", "u1").applyConfig(new JSONObject("{\"events\": [], \"attributes\": [], \"studies\": [], "
                    + "\"compositeCodeEvents\": [], \"sessionRecording\": {\"enabled\": true, \"sessionId\": \"s6\", "
                    + "\"autoMaskedViews\": [\"text\", \"input\", \"image\"]}}"));
        } finally {
            // Restored in finally so that a failing applyConfig cannot leave the Turkish locale
            // for later tests.
            Locale.setDefault(locale);
        }
        // Runs the work that applyConfig posted before the config is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The three lower-case kinds must give every SessionMaskType, so this holds only while the
        // enum has exactly those three kinds.
        assertEquals(EnumSet.allOf(SessionMaskType.class), SessionRecorder.getInstance().config.autoMaskedViews);
    }

    @Test
    public void pageCaptureUsersLimitWhoseSessionsAreCaptured() throws Exception {
        Plotline plotline = Plotline.getInstance();
        // With the list enabled for u2 only, u1 is not captured and u2 is. A disabled list turns
        // capture off even for u2. An empty object, with no "enabled" key, turns it on for u1.
        plotline.setPageCaptureUsers(new JSONObject("{\"enabled\": true, \"userIds\": [\"u2\"]}"));
        AppStateManager.syncPageCaptureUsers("u1");
        assertFalse(SessionRecorder.getInstance().userPagesCaptured);
        AppStateManager.syncPageCaptureUsers("u2");
        assertTrue(SessionRecorder.getInstance().userPagesCaptured);
        plotline.setPageCaptureUsers(new JSONObject("{\"enabled\": false}"));
        AppStateManager.syncPageCaptureUsers("u2");
        assertFalse(SessionRecorder.getInstance().userPagesCaptured);
        plotline.setPageCaptureUsers(new JSONObject());
        AppStateManager.syncPageCaptureUsers("u1");
        assertTrue(SessionRecorder.getInstance().userPagesCaptured);
    }

    /** The config that SdkInitTask builds from {"enabled": true, "autoMaskedViews": ["text"]}. */
    static SessionRecorder.SessionRecordingConfig config(String sessionId) {
        // Built by hand with the same fields the comment above names. The short interval lets
        // several screenshots fall within run's fake time.
        SessionRecorder.SessionRecordingConfig config = new SessionRecorder.SessionRecordingConfig();
        config.enabled = true;
        config.sessionId = sessionId;
        config.screenshotInterval = 200;
        config.maxSessionDuration = 1;
        config.wifiOnly = true;
        config.shouldMaskFrameworkViews = true;
        config.autoMaskedViews = EnumSet.of(SessionMaskType.TEXT);
        return config;
    }

    TextView show() {
        // The activity is only created here, so its content is set before start, resume and
        // visible make it shown.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        LinearLayout root = new LinearLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        TextView text = new TextView(activity);
        text.setText("secret");
        text.setTextSize(30);
        // 300x120 px; the mask test reads these bounds back from the view.
        root.addView(text, new LinearLayout.LayoutParams(300, 120));
        activity.setContentView(root);
        controller.start().resume().visible();
        return text;
    }

    /** Lets the recorder run on the fake clock while the real network answers, until done or a second and a half. */
    static void run(BooleanSupplier done) throws Exception {
        // Each round advances the main looper 100 ms of fake time and sleeps 20 ms of real time
        // for the network threads. 75 rounds give 7.5 s of fake time and at least 1.5 s of real
        // time.
        for (int i = 0; i < 75 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    int leftFiles() {
        // File.list returns null if the directory cannot be listed; that case counts as no files
        // left.
        String[] names = app.getCacheDir().list((dir, name) -> name.startsWith("plotline_screenshot_"));
        return names == null ? 0 : names.length;
    }

    static boolean dark(int pixel) {
        // Each channel must be below 40 out of 255 to count as dark.
        return Color.red(pixel) < 40 && Color.green(pixel) < 40 && Color.blue(pixel) < 40;
    }

    void network(int type) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // The shadow reports a connected active network of the given type, which the wifi-only
        // rule reads.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
