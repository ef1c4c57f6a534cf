/*
 * Fetches Lottie animations by URL through LottieCompositionFactory in two ways. loadAnimation
 * sets a fetched composition on a view and plays it. preloadAnimation stores the composition in a
 * URL-keyed LRU cache on the single shared instance. Only the preload path writes to the cache,
 * and neither path reads from it. Load failures are logged, and the completion callback still
 * fires, so callers waiting on it go on.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.util.LruCache;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieListener;
import com.airbnb.lottie.LottieTask;

import so.plotline.insights.FlowViews.LoadedListener;

public class LottieCache {

    /**
     * The default sizeOf counts each entry as one, so at most 20 compositions are kept; adding a
     * 21st evicts the least recently used.
     */
    public LruCache<String, LottieComposition> cache = new LruCache<String, LottieComposition>(20);

    // Holder class to encapsulate lazy initialization of the LottieCache
    public static class InstanceHolder {
        /**
         * The JVM initializes InstanceHolder once, on first use, so every caller gets this same
         * instance without explicit locking.
         */
        public static final LottieCache INSTANCE = new LottieCache();
        public static LottieCache get() {
            return INSTANCE;
        }
    }
    
    private LottieCache() {        
        // Private constructor to prevent external instantiation
    }

    // Public API to access the LottieCache instance
    public static LottieCache getInstance() {
        return InstanceHolder.get();
    }

    // Static method to load and play an animation
    public static void loadAnimation(Context context, LottieAnimationView animationView, String url) {
        // Passes a null callback, so nothing runs after the animation loads or fails.
        loadAnimation(context, animationView, url, null);
    }

    /**
     * The success and failure listeners both run onAnimationLoaded, so a caller hears about either
     * outcome once. If creating the task or adding a listener throws, the exception is only logged
     * and onAnimationLoaded never runs.
     */
    public static void loadAnimation(Context context, LottieAnimationView animationView, String url, Runnable onAnimationLoaded) {
        try {
            LottieTask<LottieComposition> compositionTask = LottieCompositionFactory.fromUrl(context, url);
            compositionTask.addListener(fetchedComposition -> {
                // Playback starts only when the composition was actually set on a non-null view.
                if (renderComposition(animationView, fetchedComposition)) {
                    animationView.playAnimation();
                }
                if (onAnimationLoaded != null) {
                    onAnimationLoaded.run();
                }
            });
            compositionTask.addFailureListener(throwable -> {
                DebugHelper.log("LottieCache: Failed to load animation from URL: " + url);
                if (onAnimationLoaded != null) {
                    onAnimationLoaded.run();
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Method to cache a composition
    public void cacheComposition(String url, LottieComposition composition) {
        // Replaces any composition already stored under the same URL.
        cache.put(url, composition);
    }

    // Method to retrieve a cached composition
    public LottieComposition getComposition(String url) {
        // Returns null for a URL that was never cached or has been evicted.
        return cache.get(url);
    }

    // Method to preload an animation asynchronously
    public void preloadAnimation(Context context, String url, LoadedListener lottieLoadedListener) {
        try {
            // A null or empty URL counts as loaded at once, and no network task is started.
            if (url == null || url.isEmpty()) {
                lottieLoadedListener.onLoaded();
                return;
            }
            LottieTask<LottieComposition> compositionTask = LottieCompositionFactory.fromUrl(context, url);
            compositionTask.addListener(new LottieListener<LottieComposition>() {
                @Override
                public void onResult(LottieComposition fetchedComposition) {
                    // Caching happens before onLoaded, so a listener reading getComposition for
                    // this URL finds it.
                    cacheComposition(url, fetchedComposition);
                    lottieLoadedListener.onLoaded();
                }
            }).addFailureListener(throwable -> {
                DebugHelper.log("LottieCache: Failed to preload animation from URL: " + url);
                // A failed preload still calls onLoaded, so anything waiting on all preloads is
                // not left stalled; nothing is cached for that URL.
                lottieLoadedListener.onLoaded();
            });
        } catch (Exception e) {
            // If fromUrl or adding a listener throws, the exception is only logged and
            // lottieLoadedListener is not called.
            DebugHelper.logException(e);
        }
    }

    // Sets the composition on the view; returns false if it could not be applied
    public static boolean renderComposition(LottieAnimationView animationView, LottieComposition composition) {
        // A null view or composition returns false without throwing, so callers skip playback.
        if (animationView == null || composition == null) {
            return false;
        }
        try {
            animationView.setComposition(composition);
            return true;
        } catch (Exception e) {
            DebugHelper.log("LottieCache: Unable to render Lottie animation, skipping it");
            DebugHelper.logException(e);
            return false;
        }
    }
}
