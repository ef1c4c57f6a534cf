/*
 * Prepares everything a widget renderer needs for one Flow step, off the main thread.
 * buildSpecAsync takes the step's layout JSON (the step override first, otherwise the widget's own
 * layout), copies it and fills in liquid variables. It then copies each referenced image from
 * Glide's disk cache into a private cache directory and looks up the cached font files. It bundles
 * all of this, with a SHA-1 hash of the layout and image paths, into one JSON spec delivered on
 * the main thread. Any missing variable, layout or image fails the whole build with a short
 * reason. findLayoutIssue is a separate check that walks the StepLayout model for layout types and
 * backgrounds the renderer does not handle.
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

import so.plotline.insights.FlowViews.DimenUtils;
import so.plotline.insights.FlowViews.StepViewFactory;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FontModel;
import so.plotline.insights.Models.LayoutChildModel;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.WidgetModel;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Builds the spec for a widget Flow step, together with its cached image files and fonts.
 */
public class WidgetSpecBuilder {

    /**
     * findLayoutIssue reports any layoutType outside this set.
     */
    public static final Set<String> SUPPORTED_LAYOUT_TYPES = new HashSet<>(Arrays.asList(
            "CONTAINER", "TEXT", "BUTTON", "IMAGE", "SHAPEABLEIMAGE", "GRID", "HORIZONTALSCROLL", "MENU"));

    public interface SpecListener {
        void onSpecBuilt(JSONObject spec);
        void onSpecFailed(String reason);
    }

    public static void buildSpecAsync(final Context context, final WidgetModel widget, final FlowStep flowStep,
                                      final Map<String, String> variables, final SpecListener listener) {
        // With no listener there is nobody to tell, so the call returns without doing any work.
        if (listener == null) return;
        if (context == null || widget == null || flowStep == null || widget.widgetData == null) {
            listener.onSpecFailed("missing widget data");
            return;
        }

        final Context appContext = context.getApplicationContext();
        // Absent variables become an empty map, so any text that still holds a variable fails to
        // fill instead of throwing.
        final Map<String, String> vars = variables != null ? variables : new HashMap<>();

        TaskRunner.execute(new AsyncTask<Void, Void, JSONObject>() {
            // Written on the background thread and read in onPostExecute, so the failure reason
            // travels with the null result.
            public String errorMessage = null;

            @Override
            public JSONObject doInBackground(Void... params) {
                try {
                    JSONObject widgetStep = widget.widgetData.optJSONObject("widgetStep");
                    if (widgetStep == null) { errorMessage = "no widgetStep"; return null; }

                    // A layoutOverride on the step takes precedence over the widget's stored
                    // layout.
                    JSONObject layout = flowStep.layoutOverride != null ? flowStep.layoutOverride : widgetStep.optJSONObject("layout");
                    if (layout == null) { errorMessage = "no layout"; return null; }

                    // Copied by re-parsing, because fillLayoutValues edits in place and must not
                    // change the widget data or override that later builds reuse.
                    layout = new JSONObject(layout.toString());

                    if (!fillLayoutValues(layout, vars)) {
                        errorMessage = "liquid attribute missing";
                        return null;
                    }

                    // Image URLs come from the StepLayout model, not from the filled JSON, and a
                    // single uncached image fails the build.
                    JSONObject imageMap = cacheImages(appContext, flowStep.stepLayout);
                    if (imageMap == null) { errorMessage = "image not cached"; return null; }

                    // Font lookups never fail the build; a missing font is written with an empty
                    // path.
                    JSONArray fonts = buildFontFaces(appContext, flowStep.stepLayout);

                    JSONObject spec = new JSONObject();
                    spec.put("method", "plotlineWidgetSpec");
                    spec.put("clientElementId", widget.clientElementId);
                    spec.put("widgetId", widget.widgetId);
                    spec.put("stepId", flowStep.stepId);
                    spec.put("journeyId", widget.journeyId != null ? widget.journeyId : "");
                    spec.put("spec", layout);
                    spec.put("resources", imageMap);
                    spec.put("fonts", fonts);
                    // The hash covers the filled layout and the local image paths, so a change in
                    // text or in any image path yields a different specHash.
                    spec.put("specHash", sha1Hex(layout.toString() + imageMap.toString()));
                    spec.put("keepAlive", widget.keepAlive);
                    return spec;
                } catch (Exception e) {
                    DebugHelper.logException(e);
                    errorMessage = "spec build failed";
                    return null;
                }
            }

            @Override
            public void onPostExecute(final JSONObject spec) {
                // Posting to the main looper means the listener always runs on the main thread,
                // whatever thread calls onPostExecute.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> {
                    if (spec == null) listener.onSpecFailed(errorMessage != null ? errorMessage : "unknown");
                    else listener.onSpecBuilt(spec);
                });
            }
        });
    }

    // Fills liquid variables in TEXT/BUTTON values in place, walking child layouts and canvas elements.
    // Returns false when a value can't be filled from the given variables.
    public static boolean fillLayoutValues(JSONObject layoutData, Map<String, String> variables) {
        try {
            // optString returns "" for a missing key, so nodes without a layoutType skip straight
            // to their children.
            String layoutType = layoutData.optString("layoutType");
            if ("TEXT".equals(layoutType) || "BUTTON".equals(layoutType)) {
                String value = layoutData.optString("value");
                // Only values that contain variables are rewritten. A null from replaceVariables
                // means a variable could not be filled, and the walk stops there with false.
                if (value != null && !DimenUtils.extractVariables(value).isEmpty()) {
                    String replacedValue = DimenUtils.replaceVariables(value, variables);
                    if (replacedValue == null) return false;
                    layoutData.put("value", replacedValue);
                }
            }

            JSONArray childLayouts = layoutData.optJSONArray("layouts");
            if (childLayouts != null) {
                for (int i = 0; i < childLayouts.length(); i++) {
                    JSONObject child = childLayouts.optJSONObject(i);
                    // The walk is depth-first and stops at the first child that fails; nodes
                    // filled before that stay changed, which is why the caller works on a copy.
                    if (child != null && !fillLayoutValues(child, variables)) return false;
                }
            }

            JSONArray canvasElements = layoutData.optJSONArray("canvasElements");
            if (canvasElements != null) {
                for (int i = 0; i < canvasElements.length(); i++) {
                    JSONObject element = canvasElements.optJSONObject(i);
                    // A canvas element holds its layout under "layout"; elements without one are
                    // skipped.
                    JSONObject childLayout = element == null ? null : element.optJSONObject("layout");
                    if (childLayout != null && !fillLayoutValues(childLayout, variables)) return false;
                }
            }
            return true;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return false;
        }
    }

    // Returns a human-readable reason if the layout uses something unsupported, else null.
    public static String findLayoutIssue(StepLayout layout) {
        // A null child counts as having no issue.
        if (layout == null) return null;
        if (!SUPPORTED_LAYOUT_TYPES.contains(layout.layoutType)) return "unsupported layoutType " + layout.layoutType;
        // A LOTTIE background is rejected only when it lists images.
        if (!layout.background.images.isEmpty() && "LOTTIE".equals(layout.background.type)) {
            return "lottie bgImage on " + layout.layoutType;
        }
        // Children come before canvas elements, and the first issue found in this depth-first
        // order is the one returned.
        for (StepLayout child : layout.children) {
            String issue = findLayoutIssue(child);
            if (issue != null) return issue;
        }
        for (LayoutChildModel child : layout.canvasElements) {
            String issue = findLayoutIssue(child.layout);
            if (issue != null) return issue;
        }
        return null;
    }

    // Copies each image URL's Glide-cached file (cache-only lookup, no network) into its own file in the
    // widget image dir and maps URL to local path. Returns null on any miss.
    public static JSONObject cacheImages(Context context, StepLayout layout) {
        try {
            JSONObject mapping = new JSONObject();
            // The set removes duplicates, so an image used several times is looked up and copied
            // once.
            Set<String> urls = new HashSet<>(StepViewFactory.collectImageUrls(layout));

            File cacheDir = new File(context.getCacheDir(), "plotlineWidgetImages");
            if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) return null;

            boolean allCached = true;
            Map<String, FutureTarget<File>> pendingLookups = new HashMap<>();
            for (String url : urls) {
                if (url == null || url.isEmpty()) continue;
                // The file name is the 40-character SHA-1 hex of the URL, so one URL always maps
                // to the same file across builds.
                File cached = new File(cacheDir, sha1Hex(url));
                if (cached.isFile() && cached.length() > 0) {
                    // Refreshing the timestamp keeps an image in use at the young end of
                    // trimCache's oldest-first order.
                    cached.setLastModified(System.currentTimeMillis());
                    mapping.put(url, cached.getAbsolutePath());
                } else {
                    // All cache lookups are submitted before any is awaited, so they can resolve
                    // at the same time.
                    pendingLookups.put(url, Glide.with(context).downloadOnly().onlyRetrieveFromCache(true).load(url).submit());
                }
            }

            for (Map.Entry<String, FutureTarget<File>> entry : pendingLookups.entrySet()) {
                try {
                    // Each wait is capped at 10 seconds; a timeout lands in the catch and counts
                    // as a miss.
                    File source = entry.getValue().get(10, TimeUnit.SECONDS);
                    if (source == null || !source.isFile()) { allCached = false; continue; }
                    File out = new File(cacheDir, sha1Hex(entry.getKey()));
                    copyFile(source, out);
                    mapping.put(entry.getKey(), out.getAbsolutePath());
                } catch (Exception e) {
                    DebugHelper.log("PlotlineFlutterRender: image not in cache: " + entry.getKey());
                    allCached = false;
                } finally {
                    // The Glide target is cleared on every path, whether the copy succeeded,
                    // missed or threw.
                    Glide.with(context).clear(entry.getValue());
                }
            }

            // Images copied before the miss stay on disk and are found directly on the next build.
            if (!allCached) return null;

            // Evict widget images not referenced by this spec, bounded by count and total bytes.
            Set<String> keep = new HashSet<>();
            Iterator<String> keys = mapping.keys();
            while (keys.hasNext()) keep.add(mapping.getString(keys.next()));
            // The limits are 100 files and 33554432 bytes, which is 32 MiB.
            trimCache(cacheDir, 100, 33554432L, keep);
            return mapping;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        // Write to a unique temp name and rename into place, so a reader never sees a
        // partially-written image and overlapping copies of the same hash can't interleave.
        File tmp = new File(dst.getPath() + "." + System.nanoTime() + ".part");
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
        if (!tmp.renameTo(dst)) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            throw new IOException("rename failed: " + dst);
        }
    }

    /**
     * Only files without the .part suffix count toward the limits. Surplus files are deleted
     * oldest first until both limits hold, skipping protected paths. For 120 files and 100
     * allowed, the 20 oldest unprotected files go. If protected files alone exceed a limit, the
     * loop ends with that limit still exceeded.
     */
    public static void trimCache(File cacheDir, int maxFiles, long maxBytes, Set<String> protectedPaths) {
        try {
            File[] files = cacheDir.listFiles();
            if (files == null) return;

            // The cut-off is 24 hours before now; newer .part files are left alone.
            final long staleThresholdMs = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
            List<File> candidates = new ArrayList<>();
            long total = 0;
            for (File f : files) {
                if (f.getName().endsWith(".part")) {
                    // orphaned by a failed copy — deleted only once old enough not to be an in-flight write
                    if (f.lastModified() < staleThresholdMs) f.delete();
                    continue;
                }
                candidates.add(f);
                total += f.length();
            }
            // When both limits are met, nothing is sorted or deleted.
            if (candidates.size() <= maxFiles && total <= maxBytes) return;

            // Oldest first.
            Collections.sort(candidates, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            int count = candidates.size();
            for (File f : candidates) {
                // Both the count and the byte total have to be within bounds before eviction
                // stops.
                if (count <= maxFiles && total <= maxBytes) break;
                if (protectedPaths.contains(f.getAbsolutePath())) continue;
                total -= f.length();
                count--;
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Resolves each layout font URL to its cached local file, or an empty path on a miss.
    public static JSONArray buildFontFaces(Context context, StepLayout layout) {
        JSONArray faces = new JSONArray();
        try {
            List<FontModel> fontRequests = StepViewFactory.collectFontRequests(layout);

            Set<String> seen = new HashSet<>();
            for (FontModel fontRequest : fontRequests) {
                if (fontRequest == null || !fontRequest.isValid()) continue;
                // The font's style string serves as the URL here; without one the face is still
                // listed, with an empty path.
                String url = fontRequest.style != null ? fontRequest.style : "";
                String key = fontRequest.family + "|" + url;
                // Requests with the same family and URL are emitted only once, and the first one's
                // weight wins.
                if (!seen.add(key)) continue;

                String path = "";
                if (!url.isEmpty()) {
                    File cached = findCachedFont(context, url);
                    if (cached != null) path = cached.getAbsolutePath();
                }

                JSONObject face = new JSONObject();
                face.put("family", fontRequest.family);
                // A missing weight is written as 0.
                face.put("weight", fontRequest.weight == null ? 0 : fontRequest.weight);
                face.put("path", path);
                faces.put(face);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return faces;
    }

    // Looks in the cached fonts dir for a file whose name has the prefix and suffix derived from the URL.
    public static File findCachedFont(Context context, String fontUrl) {
        try {
            // The pair's first part is the file-name prefix and its second part the suffix.
            Pair nameParts = DimenUtils.fontFileNameParts(fontUrl);
            if (nameParts == null) return null;

            // Fonts are searched in the "fonts" folder of the app cache; if that folder is
            // missing, listFiles returns null and so does this method.
            File[] files = new File(context.getCacheDir(), "fonts").listFiles();
            if (files == null) return null;

            // The first file in listFiles order with both the prefix and the suffix is returned.
            for (File file : files) {
                if (file.isFile() && file.getName().startsWith((String) nameParts.first)
                        && file.getName().endsWith((String) nameParts.second)) {
                    return file;
                }
            }
            return null;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    public static String sha1Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving 40 characters for SHA-1.
            for (byte b : bytes) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // If hashing throws, the result falls back to the decimal String.hashCode, which can
            // be negative and is much shorter.
            return String.valueOf(input.hashCode());
        }
    }
}
