/*
 * Prepares a dynamic widget for rendering by turning a step layout into a JSON spec envelope. The
 * envelope carries the spec, the local files for its images and fonts, and a content hash.
 * prepareWidgetSpec does this on a background task: it picks a layout, substitutes Liquid tokens
 * into a copy, resolves images into a SHA-1-named cache dir (pruned on each pass), looks up fonts,
 * and posts success or a reason to the main looper. validateLayout and validateCarousel are
 * separate checks that reject layout trees this path cannot render.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.FlowViewHelper;
import so.plotline.insights.FlowViews.StepViewFactory;
import so.plotline.insights.Models.CanvasElement;
import so.plotline.insights.Models.CarouselSettings;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.StoriesWidgetModel;
import so.plotline.insights.Models.VideoPlayerConfig;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * Dynamic widget preparation helpers.
 *
 * <p>For one widget, {@link #prepareWidgetSpec} applies the Liquid substitutions to a copy of the
 * layout, resolves the layout's images and fonts to local files from the caches and builds the
 * spec envelope, or reports a reason why the widget cannot be prepared.
 */
public class WidgetUtils {

    /** Async result for {@link #prepareWidgetSpec}. */
    public interface WidgetSpecListener {
        /** Receives the full spec envelope. */
        void onSpecReady(JSONObject spec);
        /**
         * Receives a short fixed reason such as "no layout" or "image not cached"; "unknown" is
         * sent only if the task returns null without setting one.
         */
        void onSpecFailed(String reason);
    }

    /** The layout types this render path supports. */
    public static final Set<String> SUPPORTED_LAYOUT_TYPES = new HashSet<>(Arrays.asList(
            "CONTAINER", "TEXT", "BUTTON", "IMAGE", "SHAPEABLEIMAGE",
            "GRID", "HORIZONTALSCROLL", "MENU", "CAROUSEL", "VIDEO", "LOTTIE"));

    /**
     * Single async pass that prepares ONE widget.
     *
     * @param context app context
     * @param element widget (must carry its widget data)
     * @param stepData step cache (the fallback layout source and the fonts owner)
     * @param displayOptions Liquid replacement values (may be {@code null}); substituted into a
     *        COPY of the layout
     * @param callback receives the spec envelope or a failure reason; results are posted to the
     *        main looper
     */
    public static void prepareWidgetSpec(Context context, StoriesWidgetModel element, FlowStep stepData,
                             Map<String, String> displayOptions, WidgetSpecListener callback) {
        // With no callback there is nobody to report to, so the call does nothing, not even the
        // background work.
        if (callback == null) return;
        if (context == null || element == null || stepData == null || element.widgetJson == null) {
            callback.onSpecFailed("missing widget data");
            return;
        }
        // Only the application context is captured, so the background task does not hold on to an
        // Activity passed in.
        final Context appContext = context.getApplicationContext();
        final Map<String, String> finalDisplayOptions =
                (displayOptions != null) ? displayOptions : new HashMap<>();

        TaskExecutor.execute(new AsyncTask<Void, Void, JSONObject>() {
            // Set on the worker thread just before returning null and read in onPostExecute, so
            // every null result carries the reason of the step that stopped.
            public String failReason = null;

            @Override
            public JSONObject doInBackground(Void... voids) {
                try {
                    JSONObject widgetStep = element.widgetJson.optJSONObject("widgetStep");
                    if (widgetStep == null) {
                        failReason = "no widgetStep";
                        return null;
                    }
                    // Prefer the step's selected layout; fall back to the widget step's base layout.
                    JSONObject layout = stepData.selectedLayout;
                    if (layout == null) {
                        layout = widgetStep.optJSONObject("layout");
                    }
                    if (layout == null) {
                        failReason = "no layout";
                        return null;
                    }
                    // Apply Liquid to a COPY of the layout.
                    JSONObject layoutCopy = new JSONObject(layout.toString());
                    if (!applyLiquidReplacements(layoutCopy, finalDisplayOptions)) {
                        failReason = "liquid attribute missing";
                        return null;
                    }
                    // Runs on this AsyncTask's worker thread; images are only read from caches.
                    JSONObject resources = collectWidgetImages(appContext, stepData.layout);
                    if (resources == null) {
                        failReason = "image not cached";
                        return null;
                    }
                    // Fonts never fail the build: an uncached font only gets an empty path.
                    JSONArray fonts = buildFontsJson(appContext, stepData.layout);
                    JSONObject out = new JSONObject();
                    out.put("method", "plotlineWidgetSpec");
                    out.put("clientElementId", element.clientElementId);
                    out.put("widgetId", element.widgetId);
                    out.put("stepId", stepData.stepId);
                    // A missing journey id becomes an empty string, so the key is always present
                    // for the receiver.
                    out.put("journeyId", (element.journeyId != null) ? element.journeyId : "");
                    out.put("spec", layoutCopy);
                    out.put("resources", resources);
                    out.put("fonts", fonts);
                    // Hash of the spec plus the resolved local resource paths.
                    out.put("specHash", sha1Hex(layoutCopy.toString() + resources.toString()));
                    out.put("keepAlive", element.keepAlive);
                    out.put("shouldEnableCardBasedTiles", stepData.shouldEnableCardBasedTiles);
                    return out;
                } catch (Exception ex){
                    DebugHelper.logException(ex);
                    failReason = "spec build failed";
                    return null;
                }
            }

            @Override
            public void onPostExecute(JSONObject result) {
                // Deliver every result on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The null check covers both the recorded failure paths and the catch-all
                    // "spec build failed".
                    if (result == null) callback.onSpecFailed(failReason != null ? failReason : "unknown");
                    else callback.onSpecReady(result);
                });
            }
        });
    }

    /**
     * Applies the Liquid substitutions to a layout tree in place, including nested layouts and
     * canvas element layouts. Only {@code TEXT}/{@code BUTTON} {@code value} fields are
     * substituted.
     *
     * @return false when a token is unresolved or the substitution fails
     */
    public static boolean applyLiquidReplacements(JSONObject layout, Map<String, String> displayOptions) {
        // Replacement happens in place and stops at the first failure, so on false the tree may be
        // left partly substituted; callers are expected to pass a copy.
        try {
            String layoutType = layout.optString("layoutType");
            if ("TEXT".equals(layoutType) || "BUTTON".equals(layoutType)) {
                String value = layout.optString("value");
                // Values with no Liquid tokens are left untouched, so an empty displayOptions map
                // only fails on values that actually contain tokens.
                if (value != null && !FlowViewHelper.findLiquidTokens(value).isEmpty()) {
                    String replaced = FlowViewHelper.replaceLiquidTokens(value, displayOptions);
                    // A null from replaceLiquidTokens is taken as an unresolved token and fails
                    // the whole tree.
                    if (replaced == null) return false;
                    layout.put("value", replaced);
                }
            }
            JSONArray children = layout.optJSONArray("layouts");
            if (children != null) {
                for (int i = 0; i < children.length(); i++) {
                    JSONObject child = children.optJSONObject(i);
                    // Non-object entries in the children array are skipped rather than treated as
                    // errors.
                    if (child == null) continue;
                    if (!applyLiquidReplacements(child, displayOptions)) return false;
                }
            }
            JSONArray canvasElements = layout.optJSONArray("canvasElements");
            if (canvasElements != null) {
                for (int i = 0; i < canvasElements.length(); i++) {
                    JSONObject element = canvasElements.optJSONObject(i);
                    JSONObject elementLayout = (element == null) ? null : element.optJSONObject("layout");
                    // Canvas elements without a layout object are skipped; only their nested
                    // layout is traversed.
                    if (elementLayout == null) continue;
                    if (!applyLiquidReplacements(elementLayout, displayOptions)) return false;
                }
            }
            return true;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return false;
        }
    }

    /**
     * @return null if the layout (and all child and canvas layouts, recursively) only uses
     *         supported layoutTypes with valid carousel configs; otherwise a short reason.
     */
    public static String validateLayout(Layout layout) {
        // A null layout counts as valid, which also lets null children and null canvas layouts
        // pass during recursion.
        if (layout == null) return null;
        // The check is depth-first and returns only the first problem found; for example a
        // CONTAINER holding a WEBVIEW child returns "unsupported layoutType WEBVIEW".
        if (!SUPPORTED_LAYOUT_TYPES.contains(layout.layoutType)) {
            return "unsupported layoutType " + layout.layoutType;
        }
        if ("CAROUSEL".equals(layout.layoutType)) {
            // The global legacy-material setting is read only when a carousel is met; a null
            // setting counts as false.
            String carouselError = validateCarousel(
                    layout, Boolean.TRUE.equals(Plotline.getInstance().getShouldUseLegacyMaterial()));
            if (carouselError != null) return carouselError;
        }
        // Lottie background images are not supported on this path.
        if (!layout.styles.bgImage.isEmpty() && "LOTTIE".equals(layout.styles.mediaType)) {
            return "lottie bgImage on " + layout.layoutType;
        }
        // Recursion assumes layouts, canvasElements and styles.bgImage are non-null lists and
        // strings on every node.
        for (Layout child : layout.layouts) {
            String childError = validateLayout(child);
            if (childError != null) return childError;
        }
        for (CanvasElement floating : layout.canvasElements) {
            String floatingError = validateLayout(floating.layout);
            if (floatingError != null) return floatingError;
        }
        return null;
    }

    /** Returns a reason when the carousel cannot be rendered on this path, else null. */
    public static String validateCarousel(Layout carousel, boolean shouldUseLegacyMaterial) {
        // Checks run in a fixed order, so an empty carousel reports "empty carousel" even if its
        // other settings are also invalid.
        CarouselSettings cfg = carousel.carouselSettings;
        if (carousel.layouts.isEmpty()) return "empty carousel";
        // Indicators count as shown unless showIndicators is explicitly FALSE, so a null setting
        // still enforces the non-negative margin and spacing rule.
        if (!Boolean.FALSE.equals(cfg.showIndicators)
                && (cfg.indicatorMarginVertical < 0 || cfg.indicatorMarginHorizontal < 0 || cfg.itemSpacing < 0)) {
            return "carousel with negative indicator margin or spacing";
        }
        if (shouldUseLegacyMaterial) {
            return "carousel with legacy material";
        }
        // cardWidth is a fraction of the width: 1.0 passes, while 0 or 1.2 fail; a null
        // useCardWidth skips the check.
        if (Boolean.TRUE.equals(cfg.useCardWidth)
                && (cfg.cardWidth == null || cfg.cardWidth <= 0 || cfg.cardWidth > 1)) {
            return "carousel with cardWidth outside (0, 1]";
        }
        return null;
    }

    /** Soft cap for the widget image dir. */
    private static final int MAX_CACHE_FILES = 100;
    /**
     * Files kept for the current widget are never deleted, so the dir can stay above these caps;
     * that is why they are soft.
     */
    private static final long MAX_CACHE_BYTES = 32L * 1024 * 1024;  // 32 MB
    // Leftover ".part" files older than this are deleted when the image dir is pruned.
    private static final long STALE_PART_MS = 24L * 60 * 60 * 1000;
    // How long the spec build waits per image for Glide's cache lookup.
    private static final long CACHE_LOOKUP_TIMEOUT_S = 10;

    /**
     * Resolves every image URL in the layout to a local file path. Images already copied into
     * {@code cacheDir/plotlineWidgetImages} (SHA-1-named) are used as-is; Glide disk-cache hits
     * are copied there. Video loading-Lottie fallbacks must resolve to a bundled local file.
     *
     * @return {@code url -> absolutePath}, or {@code null} when any image is unavailable.
     */
    public static JSONObject collectWidgetImages(Context context, Layout layout) {
        // Any exception, including a failure to create the dir, ends in null, which the spec
        // builder reports as "image not cached".
        try {
            JSONObject resources = new JSONObject();
            // The set drops duplicate URLs so each image is looked up and copied once.
            Set<String> urls = new HashSet<>(StepViewFactory.collectImageUrls(layout));
            File dir = new File(context.getCacheDir(), "plotlineWidgetImages");
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            // Issue every lookup before blocking so the cache lookups run in parallel.
            Map<String, FutureTarget<File>> targets = new HashMap<>();
            for (String url : urls) {
                if (url == null || url.isEmpty()) continue;
                // The local copy is named by the SHA-1 of the URL, so the same URL always maps to
                // the same file; an empty file is treated as a miss.
                File shadow = new File(dir, sha1Hex(url));
                if (shadow.isFile() && shadow.length() > 0) {
                    // Touch on hit so pruning keeps recently used entries.
                    shadow.setLastModified(System.currentTimeMillis());
                    resources.put(url, shadow.getAbsolutePath());
                    continue;
                }
                // Cache-only lookup (never fetches from network).
                FutureTarget<File> target = Glide.with(context)
                        .downloadOnly().onlyRetrieveFromCache(true).load(url).submit();
                targets.put(url, target);
            }
            // Evaluate ALL images before deciding, so every cache hit is copied.
            boolean allReady = true;
            for (Map.Entry<String, FutureTarget<File>> entry : targets.entrySet()) {
                try {
                    // Each wait is bounded separately, so with n pending images the worst case is
                    // about n times ten seconds, though lookups already run together.
                    File glideFile = entry.getValue().get(CACHE_LOOKUP_TIMEOUT_S, TimeUnit.SECONDS);
                    // A null or non-file result counts as a miss, but the loop goes on so the
                    // remaining hits are still copied for the next attempt.
                    if (glideFile == null || !glideFile.isFile()) { allReady = false; continue; }
                    File shadow = new File(dir, sha1Hex(entry.getKey()));
                    copyFile(glideFile, shadow);
                    resources.put(entry.getKey(), shadow.getAbsolutePath());
                } catch (Exception ex) {
                    allReady = false;  // miss / timeout / error
                    DebugHelper.log("PlotlineFlutterRender: image not in cache: " + entry.getKey());
                } finally {
                    // Clearing in finally releases every Glide request, whether it hit, missed or
                    // timed out.
                    Glide.with(context).clear(entry.getValue());
                }
            }
            // One missing image fails the whole set, even though hits were already copied into the
            // dir.
            if (!allReady) return null;
            for (Layout video : StepViewFactory.collectVideoSteps(layout)) {
                // A GIF video makes the whole widget unavailable on this path.
                if (Boolean.TRUE.equals(video.videoSettings.isGif)) return null;
                String videoUrl = VideoPlayerConfig.getVideoUrl(video);
                // HLS URLs need no local file here and are left out of the resources map.
                if (VideoPlayerConfig.isHlsUrl(videoUrl)) continue;
                String bundledPath = FlowViewHelper.getBundledAssetPath(context, videoUrl);
                // The video URL must resolve to a bundled asset that exists as a file; a URL
                // with no bundled copy fails the set.
                if (bundledPath == null) return null;
                File bundledCopy = new File(bundledPath);
                if (!bundledCopy.isFile()) return null;
                resources.put(videoUrl, bundledPath);
            }
            // Keep every resolved path when pruning the image dir.
            Set<String> keep = new HashSet<>();
            // The keep set holds absolute paths, which is the form pruneCache compares against.
            Iterator<String> keyIterator = resources.keys();
            while (keyIterator.hasNext()) keep.add(resources.getString(keyIterator.next()));
            pruneCache(dir, MAX_CACHE_FILES, MAX_CACHE_BYTES, keep);
            return resources;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /** Copy via temp file + rename so a concurrent reader never sees a partial copy. */
    public static void copyFile(File source, File destination) throws IOException {
        // The nanoTime suffix gives each copy its own temp file, so two threads copying the same
        // URL do not write into one file.
        File temp = new File(destination.getPath() + "." + System.nanoTime() + ".part");
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        }
        // Only the rename exposes the file under its final name, so a reader sees either the old
        // file, no file or the full copy.
        if (!temp.renameTo(destination)) {
            temp.delete();
            throw new IOException("rename failed: " + destination);
        }
    }

    /**
     * Deletes stale ".part" files, then deletes the oldest files not in {@code keepPaths} until
     * the dir holds at most {@code keepCount} files and {@code keepBytes} bytes.
     */
    public static void pruneCache(File dir, int keepCount, long keepBytes, Set<String> keepPaths) {
        try {
            File[] files = dir.listFiles();
            // listFiles returns null when the dir is missing or unreadable, in which case nothing
            // is pruned.
            if (files == null) return;
            List<File> entries = new ArrayList<>();
            long totalBytes = 0L;
            long staleBefore = System.currentTimeMillis() - STALE_PART_MS;
            for (File file : files) {
                // Temp files are never counted toward the caps; only old ones are removed.
                if (file.getName().endsWith(".part")) {
                    if (file.lastModified() < staleBefore) file.delete();
                } else {
                    entries.add(file);
                    totalBytes += file.length();
                }
            }
            // Nothing is sorted or deleted while both caps hold.
            if (entries.size() <= keepCount && totalBytes <= keepBytes) return;
            // Oldest first.
            Collections.sort(entries, (left, right) -> Long.compare(left.lastModified(), right.lastModified()));
            int count = entries.size();
            // For example, with 102 entries, a count cap of 100 and bytes under the cap, the two
            // oldest entries not in keepPaths are deleted; kept entries are skipped, and the count
            // and bytes are not reduced for them.
            for (File file : entries) {
                if (count <= keepCount && totalBytes <= keepBytes) return;
                if (keepPaths.contains(file.getAbsolutePath())) continue;
                // The size is subtracted before deleting, so a delete that fails still counts as
                // freed.
                totalBytes -= file.length();
                count--;
                file.delete();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * For each font style carrying a family, emits one {@code {family, weight, path}} entry per
     * unique (family, font url). {@code path} is the locally cached font file, or an empty string
     * when it isn't cached.
     */
    public static JSONArray buildFontsJson(Context context, Layout layout) {
        JSONArray fonts = new JSONArray();
        try {
            // If anything throws, the array built so far is returned, so the fonts list can be
            // partial but never null.
            List<FontStyle> styles = StepViewFactory.collectFontRequests(layout);
            Set<String> seen = new HashSet<>();
            for (FontStyle style : styles) {
                if (style == null || !style.hasFontFamily()) continue;
                String ttfUrl = (style.fontUrl != null) ? style.fontUrl : "";
                // The key is family plus URL, so the same family with two different font files
                // gives two entries, while repeated styles give one.
                if (!seen.add(style.fontName + "|" + ttfUrl)) continue;
                String path = "";
                if (!ttfUrl.isEmpty()) {
                    File fontFile = findCachedFont(context, ttfUrl);
                    if (fontFile != null) path = fontFile.getAbsolutePath();
                }
                JSONObject font = new JSONObject();
                font.put("family", style.fontName);
                // A missing weight is sent as 0.
                font.put("weight", (style.fontWeight != null) ? style.fontWeight : 0);
                font.put("path", path);
                fonts.put(font);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return fonts;
    }

    /** Local font file for a font url, or null if it isn't in the fonts cache. */
    public static File findCachedFont(Context context, String ttfUrl) {
        try {
            // The URL is split into a file-name prefix and suffix, and the fonts cache dir is
            // searched for a file with both.
            Pair<String, String> stem = FlowViewHelper.splitFontFileName(ttfUrl);
            if (stem == null) return null;
            File[] files = new File(context.getCacheDir(), "fonts").listFiles();
            // A missing or unreadable fonts dir means no font is cached.
            if (files == null) return null;
            // The first file matching both the prefix and the suffix is returned; the order of
            // listFiles is not defined, so with several matches any one may be chosen.
            for (File file : files) {
                if (file.isFile()
                        && file.getName().startsWith(stem.first)
                        && file.getName().endsWith(stem.second)) {
                    return file;
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    /**
     * Returns the SHA-1 as 40 lowercase hex characters; %02x prints each signed byte as two
     * unsigned digits, for example -1 becomes "ff". If the digest throws, the decimal hashCode of
     * the input is returned instead, which still names a file but is shorter.
     */
    public static String sha1Hex(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(input.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return String.valueOf(input.hashCode());  // should never happen
        }
    }

}
