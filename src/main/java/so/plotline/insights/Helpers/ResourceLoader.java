/*
 * Prepares the assets that flow steps, story slides and modals need before they are shown, and
 * reports back through ResourceLoaderListener callbacks. Callers such as loadSlideAssets and
 * loadModalAssets collect URLs, fonts, layouts and attribute keys, then chain loaders so that each
 * kind of asset starts only after the previous one calls onComplete. Many loaders either start
 * every item at once and count callbacks with an AtomicInteger, finishing when the count reaches
 * the list size, or walk a list one item at a time by removing the finished head and recursing.
 * Downloads go into the app's private files directory, where the story video and audio caches are
 * trimmed to their newest 15 files. The nested AsyncTask classes do the blocking work off the main
 * thread and report back on it.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.Attribute;
import so.plotline.insights.FlowViews.DimenUtils;
import so.plotline.insights.FlowViews.LoadedListener;
import so.plotline.insights.FlowViews.StepViewFactory;
import so.plotline.insights.FlowViews.Stories.StoryVideoCallback;
import so.plotline.insights.FlowViews.WebView.WebViewStep;
import so.plotline.insights.Modal.ModalResourceCollector;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.VideoPlayerConfig;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.CanvasElement;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AttributeTask;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * Holds only static helpers and nested task classes and keeps no state between calls, so each
 * loader's progress lives in the lists and counters its own call creates.
 */
public class ResourceLoader {
    /**
     * Reports whether files/plotlineAudios exists as a directory, creating it with any missing
     * parents if needed. The directory is checked again after mkdirs returns false, because mkdirs
     * also returns false when the directory already exists, for instance when another call created
     * it in between. Any exception, such as a security error, yields false instead of propagating.
     */
    public static boolean ensureAudioDirectory(Context context) {
        try {
            File audioDir = new File(context.getFilesDir(), "plotlineAudios");
            if (audioDir.isDirectory()) {
                return true;
            }
            if (audioDir.mkdirs()) {
                return true;
            }
            return audioDir.isDirectory();
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Completion callback shared by all loaders. onComplete is the only abstract method, so most
     * callers pass a lambda; such lambdas keep the default onFailure, which only logs the message
     * and does not pass it on.
     */
    public interface ResourceLoaderListener {
        void onComplete();
        default void onFailure(String message) {
           DebugHelper.log(message);
        }

    }

    /**
     * Loads every image URL and then calls the listener once. With concurrent downloads enabled,
     * all URLs start at once and a shared counter tracks finished images; otherwise
     * loadImagesInOrder handles them one at a time on the caller's own list. A null listener makes
     * the call do nothing, and a null or empty list completes immediately.
     */
    public static void loadImages(Context context, List<String> resourceStrings, ResourceLoaderListener listener) {
        if (null == listener){
            return;
        }
        if (resourceStrings == null || resourceStrings.size() == 0) {
            listener.onComplete();
            return;
        }
        boolean shouldDownloadResourcesConcurrently = Plotline.getInstance().getShouldDownloadResourcesConcurrently();
        if (!shouldDownloadResourcesConcurrently){
            loadImagesInOrder(context, resourceStrings, listener);
            return;
        }
        // The loop walks a copy, so removals from the caller's list while images load do not
        // disturb the iteration.
        List<String> resources = new ArrayList<>(resourceStrings);
        int resourceSize = resources.size();
        AtomicInteger count = new AtomicInteger(0);
        AtomicBoolean failed = new AtomicBoolean(false);
        for (String url : resources) {
            DimenUtils.loadImage(url, context, new DimenUtils.ResourceLoadCallback() {
                @Override
                public void onSuccess() {
                    // Completion fires only when the last image reports and no failure has been
                    // recorded. Example: three URLs that all succeed give counts 1, 2, 3, and
                    // onComplete fires on the third.
                    if (count.incrementAndGet() ==  resourceSize) {
                        if (!failed.get()){
                            listener.onComplete();
                        }
                    }
                }

                @Override
                public void onFailure() {
                    DebugHelper.log("Image Failed for resource: " + url);
                    // When image failures are fatal, the failed image is not counted, so the
                    // counter can no longer reach resourceSize and onComplete never fires.
                    // compareAndSet makes sure onFailure reaches the listener once even if several
                    // images fail. When failures are not fatal, a failure counts the same as a
                    // success.
                    boolean failOnImageFailure = Plotline.getInstance().getShouldEnableImageFail();
                    if (failOnImageFailure) {
                        if (failed.compareAndSet(false, true)) {
                            listener.onFailure("Failed to load image: " + url);
                        }
                        return;
                    }
                    if (count.incrementAndGet() ==  resourceSize) {
                        if (!failed.get()){
                            listener.onComplete();
                        }
                    }
                }
            });
        }
    }


    /**
     * Loads the head of the list, removes it from that same list on success, and recurses through
     * loadImageResources until the list is empty, so the caller's list is emptied as a side
     * effect. The list must be non-empty, because get(0) is read without a check. A failed image
     * stops the walk at that image: onFailure if image failures are fatal, onComplete otherwise.
     */
    public static void loadImagesInOrder(Context context, List<String> resourceStrings, ResourceLoaderListener listener){
        String url = resourceStrings.get(0);
        DimenUtils.loadImage(url, context, new DimenUtils.ResourceLoadCallback() {
            @Override
            public void onSuccess() {
                if (resourceStrings.contains(url)){
                    resourceStrings.remove(url);
                    if (resourceStrings.isEmpty()) {
                        listener.onComplete();
                    }else{
                        loadImageResources(context, resourceStrings, listener);
                    }
                }else{
                    listener.onComplete();
                }
            }

            @Override
            public void onFailure() {
                DebugHelper.log("Image Failed for resource: " + url);
                boolean failOnImageFailure = Plotline.getInstance().getShouldEnableImageFail();
                if (failOnImageFailure) {
                    listener.onFailure("Failed to load image: " + url);
                    return;
                }
                listener.onComplete();
            }
        });
    }

    /**
     * Fetches values for the given attribute keys through an AttributeTask run by TaskExecutor,
     * then stores them on the step as a key-to-value map, together with the very key list that was
     * passed in. Only completion is reported; this method never calls the listener's onFailure. If
     * the result holds duplicate keys, the later Attribute wins in the map. Null or empty keys
     * complete at once without touching the step.
     */
    public static void loadLiquidAttributesForStep(Context context, List<String> liquidAttributes, FlowStep step, ResourceLoaderListener listener){
        if (null == listener){
            return;
        }
        if (liquidAttributes == null || liquidAttributes.isEmpty()) {
            listener.onComplete();
            return;
        }
        AttributeTask attributeWatchTask = new AttributeTask(liquidAttributes, null,  (attributes, userProps)->{
            Map<String, String> attributeVals = new HashMap<>();
            for (Attribute attr: attributes) {
                attributeVals.put(attr.key, attr.value);
            }
            step.liquidAttributeValues = attributeVals;
            step.liquidAttributes = liquidAttributes;
            listener.onComplete();
        });
        TaskExecutor.execute(attributeWatchTask);
    }
    /**
     * When concurrent downloads are enabled, starts every font load at once and calls onComplete
     * after the last FontLoader callback, without inspecting the typeface it receives; this path
     * never reports failure. When concurrency is disabled, it falls back to loadFontsSequentially
     * on the caller's list.
     */
    public static void loadFontsConcurrently(Context context, List<FontStyle> fontResources, ResourceLoaderListener listener) {
        if (null == listener){
            return;
        }
        if (fontResources == null || fontResources.size() == 0) {
            listener.onComplete();
            return;
        }
        boolean shouldDownloadResourcesConcurrently = Plotline.getInstance().getShouldDownloadResourcesConcurrently();
        if (!shouldDownloadResourcesConcurrently){
            loadFontsSequentially(context, fontResources, listener);
            return;
        }
        List<FontStyle> resources = new ArrayList<>(fontResources);
        int resourceSize = resources.size();
        AtomicInteger count = new AtomicInteger(0);
        for (FontStyle fontModel : resources) {
            FontLoader.loadFont(context, fontModel, (typeface) -> {
                if (count.incrementAndGet() ==  resourceSize) {
                    listener.onComplete();
                }
            });
        }
    }

    /**
     * Loads fonts one at a time: the head is loaded, removed from the caller's list once its
     * callback arrives, and the rest are loaded by recursion, so the list ends up empty. The list
     * must be non-empty on entry because get(0) is unchecked; loadFontsConcurrently ensures that
     * before delegating.
     */
    public static void loadFontsSequentially(Context context, List<FontStyle> fontResources, ResourceLoaderListener listener){
        FontStyle fontModel = fontResources.get(0);
        FontLoader.loadFont(context, fontModel, (typeface) -> {
            if (fontResources.contains(fontModel)){
                fontResources.remove(fontModel);
                if (fontResources.isEmpty()) {
                    listener.onComplete();
                }else{
                    loadFontsSequentially(context, fontResources, listener);
                }
            }else{
                listener.onComplete();
            }
        });
    }

    /**
     * Preloads Lottie animations one after another into LottieCache. Each URL is removed from the
     * caller's list after it loads, and the method calls itself again through loadLottieResources;
     * the call that finds the list empty is the one that fires onComplete. Only onLoaded is
     * overridden, so this loader never reports failure.
     */
    public static void loadLotties(Context context, List<String> lottieResources, ResourceLoaderListener listener) {
        if (null == listener){
            return;
        }
        if (lottieResources == null || lottieResources.isEmpty()) {
            listener.onComplete();
            return;
        }
        String url = lottieResources.get(0);
        LottieCache.getInstance().preloadAnimation(context, url, new LoadedListener() {
            @Override
            public void onLoaded() {
                if (lottieResources.contains(url)){
                    lottieResources.remove(url);
                    loadLottieResources(context, lottieResources, listener);
                }else{
                    listener.onComplete();
                }
            }
        });
    }
    /**
     * Probes or downloads every video layout in parallel, one StoryVideoLoadTask each, and writes
     * the outcome into that layout's videoSettings: the measured width and height on success, or
     * the corrupted flag on error. Both outcomes count toward the total, so onComplete fires once
     * every task reports and onFailure is never called. The listener is used without a null check,
     * so it must not be null.
     */
    public static void loadVideos(Context context, List<Layout> videoLayouts, ResourceLoaderListener listener) {
        if (videoLayouts == null || videoLayouts.size() == 0) {
            listener.onComplete();
            return;
        }
        List<Layout> resources = new ArrayList<>(videoLayouts);
        int resourceSize = resources.size();
        AtomicInteger count = new AtomicInteger(0);
        for (Layout videoLayout : resources) {
            String videoUrl = VideoPlayerConfig.getVideoUrl(videoLayout);
            StoryVideoLoadTask loadVideoTask = new StoryVideoLoadTask(context, videoUrl, new StoryVideoCallback() {
                @Override
                public void onVideoLoaded(String videoPath, int height, int width) {
                    // onVideoLoaded receives height before width, which matches the order in which
                    // StoryVideoLoadTask passes them.
                    VideoPlayerConfig videoConfig = videoLayout.videoSettings;
                    videoConfig.width = width;
                    videoConfig.height = height;
                    videoConfig.corrupted = false;
                    if (count.incrementAndGet() ==  resourceSize) {
                        listener.onComplete();
                    }
                }

                @Override
                public void onVideoError(Exception e) {
                    videoLayout.videoSettings.corrupted = true;
                    if (count.incrementAndGet() ==  resourceSize) {
                        listener.onComplete();
                    }

                }
            });
            TaskExecutor.execute(loadVideoTask);
        }
    }

    /**
     * Warms caches without waiting for results. Each image, font, audio file and Lottie is
     * requested with no callback or one that does nothing, and the method returns as soon as the
     * requests are issued. An exception while walking the arrays is logged and skips the preloads
     * that would have followed it.
     */
    public static void preloadAssets(Context context, JSONArray imgs, JSONArray fonts, JSONArray lotties, JSONArray audio) {
        if (null == context){
            return;
        }
        try {
            // Preload Images
            if (imgs != null) {
                for(int i=0; i<imgs.length();i++){
                    String img = imgs.optString(i);
                    DimenUtils.loadImage(img, context, null);
                }
            }

            // Preload Fonts using font loader
            if (fonts != null) {
                for (int i = 0; i< fonts.length(); i++){
                    // A bare FontStyle carrying only the URL, for fonts known only by URL.
                    FontStyle fontModel = new FontStyle(new Styles());
                    fontModel.fontName = "";
                    fontModel.fontStyles = new ArrayList<>();
                    fontModel.fontWeight = 0;
                    fontModel.fontUrl = fonts.optString(i);
                    FontLoader.loadFont(context, fontModel, (typeface)->{});
                }
            }
            // Preload Audio
            if (audio != null){
                for (int i = 0; i< audio.length(); i++){
                    String audioUrl = audio.optString(i);
                    // Each audio download gets a throwaway FlowStep, so its audioPending update is
                    // discarded. optString yields an empty string for a missing entry, and
                    // downloadAudio completes such an entry at once.
                    downloadAudio(context, audioUrl, new FlowStep(), ()->{});
                }
            }
            // Preload Lotties
            if (lotties != null && lotties.length() > 0) {
                List<String> resources = new ArrayList<>();
                for (int lottieCounter = 0; lottieCounter < lotties.length(); lottieCounter++) {
                    resources.add(lotties.optString(lottieCounter));
                }
                // Lottie preloads are posted to the main looper so that preloadAnimation is called
                // on the main thread. Each call is guarded separately, so one URL that throws does
                // not stop the ones after it.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(()->{
                    for (String lottieUrl : resources) {
                        try {
                            LottieCache.getInstance().preloadAnimation(context, lottieUrl, new NoOpLoadedListener());
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                });
            }
        }catch (Exception e){
            DebugHelper.logException(e);
        }
    }

    /**
     * Streams the URL body to resourcePath and logs download errors without rethrowing them. With
     * temp files enabled, bytes go to "<path>.<nanoTime>.part" and are renamed over the target
     * only afterwards, so a half-written download never sits at the final path. Without them, a
     * failed download's partial file is deleted from the final path.
     */
    public static void downloadFile(String resourceURL, String resourcePath) throws Exception {
        if (null == resourcePath){
            return;
        }
        File outputFile = new File(resourcePath);
        // The setting is read once per call, so the delete-first step and the temp-file step below
        // follow the same value even if it changes during the download.
        boolean useTempFile = Plotline.getInstance().getShouldUseTempFileForDownloads();
        if (!useTempFile && outputFile.exists()){
            outputFile.delete();
        }
        File downloadTarget = outputFile;
        if (useTempFile) {
            // System.nanoTime in the name gives overlapping downloads to the same path their own
            // temporary files. Example: the target a.mp4 becomes a file such as
            // a.mp4.123456789.part.
            downloadTarget = new File(resourcePath + "." + System.nanoTime() + ".part");
        }
        try {
            URL url = new URL(resourceURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            // try-with-resources closes the file and the input stream, and the finally block then
            // disconnects the connection even when reading throws. An HTTP status of 400 or above
            // makes getInputStream throw, which lands in the catch below.
            try (FileOutputStream out = new FileOutputStream(downloadTarget); InputStream in = connection.getInputStream()) {
                // Copies the body in 1024-byte chunks until read returns -1 at the end of the
                // stream.
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // The partial download is removed so no partial file stays at downloadTarget. The
            // exception is logged rather than thrown, so a caller cannot tell failure from success
            // by how the method returns.
            try {
                downloadTarget.delete();
            } catch (Exception secondaryException) {
                DebugHelper.logException(secondaryException);
            }
            DebugHelper.logException(e);
            return;
        }
        if (!useTempFile) {
            return;
        }
        // The existing target is deleted before renaming, so the move does not rely on renameTo
        // overwriting a file.
        if (outputFile.exists()) {
            outputFile.delete();
        }
        boolean renamed = downloadTarget.renameTo(outputFile);
        // If the rename fails, the temporary file is deleted. The message is logged only if
        // nothing exists at the target afterwards.
        if (!renamed) {
            downloadTarget.delete();
            if (!outputFile.exists()) {
                DebugHelper.log("Failed to move downloaded file to " + resourcePath);
            }
        }
    }
    /**
     * Runs an AudioDownloadTask on TaskExecutor. The listener is called at once for a null or
     * empty URL, and otherwise from the task's onPostExecute whether or not the download worked.
     * The listener must not be null.
     */
    public static void downloadAudio(Context context, String audioUrl, FlowStep flowStep, ResourceLoaderListener listener){
        if (audioUrl == null || audioUrl.isEmpty()) {
            listener.onComplete();
            return;
        }
        AudioDownloadTask audioDownloadTask = new AudioDownloadTask(context, audioUrl, listener, flowStep);
        TaskExecutor.execute(audioDownloadTask);
    }

    /**
     * Creates and preloads one WebViewStep per layout, in order, storing each on its layout's
     * webView field, and moves to the next layout when the page reports onPageFinished. The head
     * of the list is removed after each finished page or failed construction, so the caller's list
     * ends up empty and must not be null. A layout whose WebViewStep constructor throws is skipped
     * without a view attached.
     */
    public static void preloadWebViews(Context context, List<Layout> webViews, ResourceLoaderListener listener){
        if (webViews.size() == 0) {
            listener.onComplete();
            return;
        }
        WebViewStep webView;
        try {
            webView = new WebViewStep(context, webViews.get(0));
        }catch (Exception ex){
            DebugHelper.logException(ex);
            webViews.remove(0);
            preloadWebViews(context, webViews, listener);
            return;
        }
        webView.setPreloaded(true);
        webViews.get(0).webView = webView;
        // setWebViewClient replaces any client set earlier on this view. The chain advances only
        // from onPageFinished, so the listener waits until every page has finished.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webViews.remove(0);
                preloadWebViews(context, webViews, listener);
            }
        });
    }

    /**
     * When hasRemoteContent is set, fetches the step's layout from its contentUrl and replaces
     * step.layout and step.layoutJson with the response's "layout" object. Steps without remote
     * content or without a URL complete at once. Failures are reported on whichever thread
     * ApiClient uses for its callback, while a successful completion is posted to the main looper.
     */
    public static void resolveContent(FlowStep step, ResourceLoaderListener listener) {
        if (!step.hasRemoteContent) {
            listener.onComplete();
            return;
        }
        String url = step.contentUrl;
        if (url == null || url.isEmpty()) {
            listener.onComplete();
            return;
        }
        ApiClient.fetchStepContent(step, url, (data, aborted) -> {
            if (aborted) {
                listener.onFailure("Content resolve aborted");
                return;
            }
            if (data == null) {
                listener.onFailure("Content resolve failed");
                return;
            }
            JSONObject layoutJson = data.optJSONObject("layout");
            if (layoutJson == null) {
                listener.onFailure("Content resolve failed");
                return;
            }
            step.layout = new Layout(layoutJson);
            step.layoutJson = layoutJson;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(listener::onComplete);
        });
    }
    /**
     * Loads modal assets in a fixed order: images, then fonts, then web views, then Lotties, with
     * each stage started from the previous stage's onComplete. Only an image failure reaches the
     * caller's onFailure; the later stages get lambda listeners, which keep the logging-only
     * default onFailure.
     */
    public static void loadModalAssets(Context context, List<Question> questions, String thankYouImageUrl, ResourceLoaderListener listener){
        List<String> imageUrls = ModalResourceCollector.getImageUrls(questions, thankYouImageUrl);
        List<FontStyle> fonts = ModalResourceCollector.getFonts();
        List<String> lottieUrls = ModalResourceCollector.getLottieUrls(questions);
        List<Layout> webViews = ModalResourceCollector.getWebViews(questions);
        loadImages(context, imageUrls, new ResourceLoaderListener() {
            @Override
            public void onComplete() {
                loadFontResources(context, fonts, ()->{
                    preloadWebViews(context, webViews, ()->{
                        loadLottieResources(context, lottieUrls, listener);
                    });
                });
            }

            @Override
            public void onFailure(String message) {
                listener.onFailure(message);
            }
        });
    }

    public static void loadStepAssets(Context context, FlowStep step, ResourceLoaderListener listener) {
        // Resolves the step's remote content first; FlowStepLoader, built with the step, context
        // and caller's listener, receives that completion or failure.
        resolveContent(step, new FlowStepLoader(step, context, listener));
    }

    /**
     * Gathers every image, font, video layout, text string, Lottie URL and web view layout from
     * the slide's overlay layout and from each canvas element's layout. It then loads them in the
     * chain images, fonts, videos, text strings, web views, Lotties. The text strings are passed
     * to loadStepResources as liquid attribute keys for flowStep. A null slide leaves every list
     * empty, so each stage completes at once. The lists are new locals, so removals made by the
     * one-at-a-time loaders affect nothing outside this call.
     */
    public static void loadSlideAssets(Context context, Slide storySlide, FlowStep flowStep, ResourceLoaderListener listener){
        List<String> imageResources = new ArrayList<>();
        List<FontStyle> fontResources = new ArrayList<>();
        List<Layout> videoResources = new ArrayList<>();
        List<String> stringResources = new ArrayList<>();
        List<String> lottieResources = new ArrayList<>();
        List<Layout> webViewResources = new ArrayList<>();
        if (null != storySlide && null != storySlide.overlayLayout) {
            imageResources.addAll(StepViewFactory.collectImageUrls(storySlide.overlayLayout));
            fontResources.addAll(StepViewFactory.collectFontRequests(storySlide.overlayLayout));
            videoResources.addAll(StepViewFactory.collectVideoSteps(storySlide.overlayLayout));
            stringResources.addAll(StepViewFactory.collectTextStrings(storySlide.overlayLayout));
            lottieResources.addAll(StepViewFactory.collectLottieUrls(storySlide.overlayLayout));
            webViewResources.addAll(StepViewFactory.collectWebViewSteps(storySlide.overlayLayout));
        }
        if (storySlide != null && storySlide.canvasElements != null) {
            for(CanvasElement child: storySlide.canvasElements){
                if (child.layout != null) {
                    imageResources.addAll(StepViewFactory.collectImageUrls(child.layout));
                    fontResources.addAll(StepViewFactory.collectFontRequests(child.layout));
                    videoResources.addAll(StepViewFactory.collectVideoSteps(child.layout));
                    stringResources.addAll(StepViewFactory.collectTextStrings(child.layout));
                    lottieResources.addAll(StepViewFactory.collectLottieUrls(child.layout));
                    webViewResources.addAll(StepViewFactory.collectWebViewSteps(child.layout));
                }
            }
        }
        // An image failure is the only failure forwarded to the caller; the later stages use
        // lambda listeners whose onFailure only logs.
        loadImages(context, imageResources, new ResourceLoaderListener() {
            @Override
            public void onComplete() {
                loadFontResources(context, fontResources, ()->{
                    loadVideos(context, videoResources, ()->{
                        loadStepResources(context, stringResources, flowStep, ()->{
                            preloadWebViews(context, webViewResources, ()->{
                                loadLottieResources(context, lottieResources, listener);
                            });
                        });
                    });
                });
            }

            @Override
            public void onFailure(String message) {
                listener.onFailure(message);
            }
        });
    }

    /**
     * Serves as the recursive step of loadImagesInOrder, so it always loads one image at a time,
     * whatever the concurrency setting.
     */
    public static void loadImageResources(Context context, List<String> resources, ResourceLoaderListener listener){
        loadImagesInOrder(context, resources, listener);
    }

    public static void loadLottieResources(Context context, List<String> resources, ResourceLoaderListener listener){
        loadLotties(context, resources, listener);
    }

    public static void loadFontResources(Context context, List<FontStyle> resources, ResourceLoaderListener listener){
        // loadFontsConcurrently still checks the concurrency setting itself and may load the fonts
        // one at a time.
        loadFontsConcurrently(context, resources, listener);
    }

    public static void loadStepResources(Context context, List<String> resources, FlowStep flowStep, ResourceLoaderListener listener){
        loadLiquidAttributesForStep(context, resources, flowStep, listener);
    }

    public static void loadStepsResources(Context context, List<String> resources, List<FlowStep> flowSteps, ResourceLoaderListener listener){
        loadLiquidAttributesForSteps(context, resources, flowSteps, listener);
    }

    public static void loadFlowStepsAssets(Context context, List<FlowStep> flowSteps, ResourceLoaderListener listener) {
        // Resolves remote content for every step in parallel through loadAllSteps;
        // FlowStepsLoader, holding the steps, context and caller's listener, receives the combined
        // outcome.
        loadAllSteps(flowSteps, new FlowStepsLoader(flowSteps, context, listener));
    }

    /**
     * Runs resolveContent for all steps at once. Completion requires every step to complete. The
     * first failure is forwarded once through compareAndSet, and because a failed step is never
     * counted, onComplete cannot fire after it. Example: with 4 steps where the second fails, the
     * count stops at 3 and only onFailure is delivered.
     */
    public static void loadAllSteps(List<FlowStep> steps, ResourceLoaderListener listener) {
        if (steps.isEmpty()) {
            listener.onComplete();
            return;
        }
        AtomicInteger count = new AtomicInteger(0);
        AtomicBoolean failed = new AtomicBoolean(false);
        for (FlowStep step : steps) {
            resolveContent(step, new ResourceLoaderListener() {
                @Override
                public void onComplete() {
                    if (count.incrementAndGet() == steps.size()) {
                        if (!failed.get()) {
                            listener.onComplete();
                        }
                    }
                }

                @Override
                public void onFailure(String message) {
                    if (failed.compareAndSet(false, true)) {
                        listener.onFailure(message);
                    }
                }
            });
        }
    }

    /**
     * Loads the same attribute keys for every step in parallel. Each step gets its own
     * AttributeTask and value map, but all of them share the one key list object. Completion
     * follows the last step's callback when no failure was seen. An empty step list or key list
     * completes at once; neither may be null.
     */
    public static void loadLiquidAttributesForSteps(Context context, List<String> liquidAttributes, List<FlowStep> allSteps, ResourceLoaderListener listener) {
        if (allSteps.isEmpty() || liquidAttributes.isEmpty()){
            listener.onComplete();
            return;
        }
        AtomicInteger count = new AtomicInteger(0);
        AtomicBoolean failed = new AtomicBoolean(false);
        for (FlowStep step: allSteps){
            ResourceLoader.loadLiquidAttributesForStep(context, liquidAttributes, step, new ResourceLoaderListener() {
                @Override
                public void onComplete() {
                    if (count.incrementAndGet() == allSteps.size()) {
                        if (!failed.get()) {
                            listener.onComplete();
                        }
                    }

                }

                @Override
                public void onFailure(String message) {
                    if (!failed.get()){
                        failed.set(true);
                        listener.onFailure(message);
                    }
                }
            });
        }

    }

    /**
     * Loads each step's storySlide in parallel; a step without one has no slide assets.
     */
    public static void loadStepResourcesConcurrently(Context context, List<FlowStep> flowSteps, ResourceLoaderListener listener) {
        // Each step's slide chain runs in parallel. onComplete waits for all of them, and the
        // first failure is forwarded once; after that onComplete cannot fire, because a failed
        // step is not counted.
        if (flowSteps.isEmpty()) {
            listener.onComplete();
            return;
        }
        AtomicInteger count = new AtomicInteger(0);
        AtomicBoolean failed = new AtomicBoolean(false);
        for (FlowStep step : flowSteps) {
            loadSlideAssets(context, step.storySlide, step, new ResourceLoaderListener() {
                @Override
                public void onComplete() {
                    if (count.incrementAndGet() == flowSteps.size()){
                        if (!failed.get()) {
                            listener.onComplete();
                        }
                    }
                }

                @Override
                public void onFailure(String message) {
                    if (failed.compareAndSet(false, true)) {
                        listener.onFailure(message);
                    }
                }
            });
        }
    }

    /**
     * Downloads or probes one story video off the main thread. A rendition is accepted only if
     * both width and height are at most the larger screen dimension. videoWidth and videoHeight
     * start at 0: a downloaded file whose probe fails is reported as an error; a stream whose
     * playlist lists no size is reported as loaded at 0x0.
     */
    public static class StoryVideoLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written by doInBackground and read in onPostExecute; AsyncTask makes the background
         * writes visible on the main thread. A value of 0 means no size was found.
         */
        public int videoWidth = 0;
        public int videoHeight = 0;
        public Context context;
        public String storyUrl;
        public StoryVideoCallback callback;

        // Trims the number of cached story videos to the most recent 15, deleting older ones

        // Remove older video files when the count exceeds 15, keeping the newest
        public static void trimStoryVideoCache(Context context) {
            File currDir = context.getFilesDir();
            File videoDirectory = new File(currDir, "storyVideos");
            try {
                File[] files = videoDirectory.listFiles();
                DebugHelper.log("Number of files: " + String.valueOf(files.length));
                if (files.length <= 15)
                    return;

                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File video1, File video2) {
                        return Long.compare(video1.lastModified(), video2.lastModified());
                    }
                });
                // Sorting by lastModified puts the oldest files first. Example: 20 files give
                // indexes 0 to 4 here, and deleting them leaves the newest 15. Trimming runs
                // before a new download, so the directory can briefly hold 16 files.
                File[] oldestFiles = Arrays.copyOfRange(files, 0, files.length - 15);
                for (File oldestFile : oldestFiles) {
                    if (!oldestFile.delete()) {
                        DebugHelper.log("Error Removing File:" + oldestFile.getPath());
                    }
                }
            } catch (Exception e) {
                DebugHelper.log("Error reading contents of storyVideos directory: " + e.getMessage());
            }
        }

        public StoryVideoLoadTask(Context context, String storyUrl, StoryVideoCallback callback) {
            this.context = context;
            this.storyUrl = storyUrl;
            this.callback = callback;
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Every exception is swallowed, so the outcome is carried only by videoWidth and
            // videoHeight, which onPostExecute checks. For HLS URLs only the playlist is read; any
            // other URL is downloaded once into the story video cache and probed with
            // MediaMetadataRetriever.
            try {
                Pair<Integer, Integer> screenDims = so.plotline.insights.FlowViews.DimenUtils.getScreenDimensions();
                if (VideoPlayerConfig.isHlsUrl(storyUrl)) {
                    List<VideoSizeReader.VideoSize> sizes = VideoSizeReader.readSizes(storyUrl);
                    // Example: a 1080x2400 screen gives max 2400, so a 3840x2160 rendition is
                    // skipped and a 1920x1080 one is taken.
                    int max = Math.max(screenDims.first, screenDims.second);
                    if (!sizes.isEmpty()) {
                        // Take the first rendition that fits within the larger screen dimension
                        for (VideoSizeReader.VideoSize size : sizes) {
                            int width = size.width;
                            int height = size.height;

                            if (width <= max && height <= max) {
                                videoWidth = width;
                                videoHeight = height;
                                break;
                            }
                        }
                    }
                } else {
                    String filePath = so.plotline.insights.FlowViews.DimenUtils.getVideoPath(context, storyUrl);
                    // A null filePath leaves the size at 0x0, which onPostExecute reports as an error.
                    if (null != filePath) {
                        File videoFile = new File(filePath);
                        // A cached file is reused as it is; the cache is trimmed only when a new
                        // download is about to add a file.
                        if (!videoFile.exists()) {
                            trimStoryVideoCache(context);
                            downloadFile(storyUrl, filePath);
                        }
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        try {
                            metaRetriever.setDataSource(filePath);
                            // extractMetadata returns text. A missing value makes parseInt throw,
                            // the outer catch swallows it, and that dimension stays at 0. The
                            // retriever is released in finally whether or not probing succeeds.
                            videoWidth = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                            videoHeight = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        } finally {
                            metaRetriever.release();
                        }
                    }
                }
            } catch (Exception ignored){

            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground. The path is computed again from the
            // URL, so it matches the one used for the download and probe.
            try {
                Pair<Integer, Integer> screenDims = so.plotline.insights.FlowViews.DimenUtils.getScreenDimensions();
                int max = Math.max(screenDims.first, screenDims.second);
                // Sizes above the larger screen dimension are rejected for both kinds of URL. For
                // HLS this check cannot trigger, because the loop only accepts sizes that fit.
                if (videoWidth > max || videoHeight > max) {
                    Exception e = new Exception("Video Corrupted");
                    callback.onVideoError(e);
                    return;
                }
                if (VideoPlayerConfig.isHlsUrl(storyUrl)) {
                    // An HLS stream is reported with the URL itself as its path, including at 0x0
                    // when no rendition fit or none were listed.
                    callback.onVideoLoaded(storyUrl, videoHeight, videoWidth);
                } else {
                    String filePath = so.plotline.insights.FlowViews.DimenUtils.getVideoPath(context, storyUrl);
                    // No path, or a file whose size could not be read (failed download or probe).
                    if (filePath == null || videoWidth == 0 || videoHeight == 0) {
                        callback.onVideoError(new Exception("Video not loaded: " + storyUrl));
                        return;
                    }
                    callback.onVideoLoaded(filePath, videoHeight, videoWidth);
                }
            }catch (Exception e){
                // Errors while reading the screen size or resolving the path are also reported
                // through onVideoError.
                callback.onVideoError(e);
            }

        }
    }
    /**
     * Downloads one audio file into the plotlineAudios cache off the main thread and marks the
     * step's audio as no longer pending. onPostExecute calls the listener's onComplete on the main
     * thread whatever happened, so callers learn only that the task ended.
     */
    public static class AudioDownloadTask extends AsyncTask<Void, Void, Void> {
        public Context context = null;
        public String audioUrl;
        public ResourceLoaderListener listener;
        public FlowStep flowStep;

        public AudioDownloadTask(Context context, String audioUrl, ResourceLoaderListener listener, FlowStep flowStep) {
            this.context = context;
            this.listener = listener;
            this.audioUrl = audioUrl;
            this.flowStep = flowStep;
        }

        /**
         * Keeps the newest 15 files in plotlineAudios by lastModified. Example: 17 files are
         * sorted oldest first and the first 2 are deleted. A missing directory makes listFiles
         * return null, which returns early.
         */
        public static void trimAudioCache(Context context) {
            File currDir = context.getFilesDir();
            File audioDirectory = new File(currDir, "plotlineAudios");
            try {
                File[] files = audioDirectory.listFiles();
                if (null == files) {
                    return;
                }
                if (files.length <= 15)
                    return;

                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File audio1, File audio2) {
                        return Long.compare(audio1.lastModified(), audio2.lastModified());
                    }
                });
                File[] oldestFiles = Arrays.copyOfRange(files, 0, files.length - 15);
                for (File oldestFile : oldestFiles) {
                    if (!oldestFile.delete()) {
                        DebugHelper.log("Error Removing File:" + oldestFile.getPath());
                    }
                }
            } catch (Exception e) {
                DebugHelper.log("Error reading contents of plotlineAudios directory: " + e.getMessage());
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            // An existing file is taken as a finished download and marks the audio ready without
            // network access. A null path leaves audioPending unchanged. The directory is ensured
            // before trimming and downloading, because FileOutputStream in downloadFile does not
            // create parent directories.
            try{
                String filePath = DimenUtils.getAudioPath(context, audioUrl);
                if (null == filePath) {
                    return null;
                }
                File audioFile = new File(filePath);
                if (audioFile.exists()) {
                    flowStep.audioPending = false;
                    return null;
                }
                if (!ensureAudioDirectory(context)) {
                    return null;
                }
                trimAudioCache(context);
                downloadFile(audioUrl, filePath);
                flowStep.audioPending = false;
            }catch (Exception ignored){

            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs for every outcome, including a null path or a swallowed exception, so a started
            // task always reaches the listener.
            listener.onComplete();
        }
    }

}
