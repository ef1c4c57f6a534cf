package so.plotline.insights.Tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import so.plotline.insights.Helpers.ConnectivityHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Network.ScreenshotUploadCallback;
import so.plotline.insights.ActivityCallback;
import so.plotline.insights.Plotline;
import so.plotline.insights.SessionReplay.SessionMaskType;

/**
 * Session recording: while a session runs, the resumed activity's window is drawn into a bitmap
 * every screenshotInterval ms, the masked views are covered with a block, and the image is written
 * to the cache dir and uploaded through ScreenshotUploadCallback, which deletes the file after.
 */
public class SessionRecorder {
    public static class SessionRecordingConfig {
        public boolean enabled;
        public String sessionId;
        /** Seconds from start after which recording stops. */
        public long maxSessionDuration = 1800;
        /** Milliseconds between captures. */
        public int screenshotInterval = 1000;
        public boolean wifiOnly;
        /** Masks views drawn by another UI framework (Flutter, React Native, Compose, web). */
        public boolean shouldMaskFrameworkViews;
        /** Sends the current page with each capture. */
        public boolean shouldRecordPageChanges;
        public Set<SessionMaskType> autoMaskedViews = new HashSet<>();
        public List<String> excludedPages = new ArrayList<>();
    }

    public static final int MASK_COLOR = Color.BLACK;
    static final String[] FRAMEWORK_VIEW_PREFIXES = {"io.flutter.", "com.facebook.react.", "androidx.compose.ui.platform."};

    private static SessionRecorder instance;

    public static synchronized SessionRecorder getInstance() {
        if (instance == null) instance = new SessionRecorder();
        return instance;
    }

    /** Set by AppStateManager.syncPageCaptureUsers: false when pageCaptureUsers leaves this user out. */
    public volatile boolean userPagesCaptured = true;

    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable tick = this::tick;
    SessionRecordingConfig config;
    long startedAt;

    /** Starts a session (from any thread); a running one is replaced. */
    public void start(SessionRecordingConfig config) {
        handler.post(() -> {
            stop();
            if (config == null || !config.enabled || config.sessionId == null || config.sessionId.isEmpty()) return;
            this.config = config;
            startedAt = SystemClock.uptimeMillis();
            handler.post(tick);
        });
    }

    void stop() {
        handler.removeCallbacks(tick);
        config = null;
    }

    void tick() {
        SessionRecordingConfig config = this.config;
        if (config == null) return;
        if (SystemClock.uptimeMillis() - startedAt >= config.maxSessionDuration * 1000) {
            stop();
            return;
        }
        handler.postDelayed(tick, Math.max(config.screenshotInterval, 100));
        // The activity on screen, as ActivityCallback follows it; nothing while the app is away.
        ActivityCallback lifecycle = Plotline.getInstance().getActivityCallback();
        Activity current = lifecycle == null || lifecycle.isInBackground() ? null : lifecycle.getCurrentActivity();
        String page = Plotline.getInstance().getCurrentPage();
        if (current == null || current.isFinishing() || !userPagesCaptured || isExcluded(page, config.excludedPages)) return;
        if (config.wifiOnly && !ConnectivityHelper.isWifi()) return;
        try {
            capture(current, config, page);
        } catch (Throwable t) {
            DebugHelper.logThrowable(t);
        }
    }

    /** Draws the window with the masks on the main thread; the file is written and sent off it. */
    void capture(Activity current, SessionRecordingConfig config, String page) throws Exception {
        View root = current.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Paint block = new Paint();
        block.setColor(MASK_COLOR);
        for (Rect rect : maskedRects(root, config)) canvas.drawRect(rect, block);

        JSONObject body = new JSONObject().put("sessionId", config.sessionId).put("timestamp", System.currentTimeMillis());
        if (config.shouldRecordPageChanges) body.put("page", page);
        File dir = current.getCacheDir();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> saveAndUpload(bitmap, dir, body));
    }

    static void saveAndUpload(Bitmap bitmap, File dir, JSONObject body) {
        File file = null;
        try {
            file = File.createTempFile("plotline_screenshot_", ".jpg", dir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            ApiClient.post("v1/sdk/screenshot/url", body).enqueue(new ScreenshotUploadCallback(file.getPath(),
                    data -> DebugHelper.log("Screenshot uploaded for session " + body.optString("sessionId"))));
        } catch (Exception e) {
            DebugHelper.logException(e);
            if (file != null) file.delete();
        } finally {
            bitmap.recycle();
        }
    }

    /** The on-screen bounds, relative to root, of the views to cover; a covered view's children are skipped. */
    static List<Rect> maskedRects(View root, SessionRecordingConfig config) {
        List<Rect> rects = new ArrayList<>();
        int[] origin = new int[2];
        root.getLocationInWindow(origin);
        collectMasked(root, config, origin, rects);
        return rects;
    }

    static void collectMasked(View view, SessionRecordingConfig config, int[] origin, List<Rect> rects) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (isMasked(view, config)) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            int left = at[0] - origin[0], top = at[1] - origin[1];
            rects.add(new Rect(left, top, left + view.getWidth(), top + view.getHeight()));
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectMasked(group.getChildAt(i), config, origin, rects);
        }
    }

    static boolean isMasked(View view, SessionRecordingConfig config) {
        if (config.shouldMaskFrameworkViews && isFrameworkView(view)) return true;
        if (config.autoMaskedViews == null) return false;
        for (SessionMaskType type : config.autoMaskedViews) {
            if (type.matches(view)) return true;
        }
        return false;
    }

    static boolean isFrameworkView(View view) {
        if (view instanceof WebView) return true;
        String name = view.getClass().getName();
        for (String prefix : FRAMEWORK_VIEW_PREFIXES) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Pages match with or without the "a:" prefix that trackPage adds. */
    static boolean isExcluded(String page, List<String> excludedPages) {
        if (page == null || excludedPages == null) return false;
        String name = page.startsWith("a:") ? page.substring(2) : page;
        for (String excluded : excludedPages) {
            if (excluded != null && name.equals(excluded.startsWith("a:") ? excluded.substring(2) : excluded)) return true;
        }
        return false;
    }
}
