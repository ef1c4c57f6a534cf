package so.plotline.insights.FlowViews;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import so.plotline.insights.Helpers.DebugHelper;

/** Sizes on the screen, and where downloaded media is kept. */
public class DimenUtils {
    /** Told once per image: loaded into the cache, or failed. */
    public interface ResourceLoadCallback {
        void onSuccess();

        void onFailure();
    }

    static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static float dpToPx(float dp) {
        return dp * metrics().density;
    }

    public static float pxToDp(float px) {
        return px / metrics().density;
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static Pair<Integer, Integer> getScreenDimensions() {
        return new Pair<>(getScreenWidth(), getScreenHeight());
    }

    /** The display width in px, or the fallback when it can't be read. */
    public static int getWidth(Context context, int fallback) {
        try {
            return context.getResources().getDisplayMetrics().widthPixels;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return fallback;
        }
    }

    /** Loads an image into Glide's disk cache; the callback, when given, hears once. */
    public static void loadImage(String url, Context context, @Nullable ResourceLoadCallback callback) {
        try {
            Glide.with(context.getApplicationContext()).downloadOnly().load(url).listener(new RequestListener<File>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                    if (callback != null) callback.onFailure();
                    return false;
                }

                @Override
                public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                    if (callback != null) callback.onSuccess();
                    return false;
                }
            }).submit();
        } catch (Exception e) {
            DebugHelper.logException(e);
            if (callback != null) callback.onFailure();
        }
    }

    /** The file name and extension of a font URL ("Inter-Bold", "ttf"), or null. */
    @Nullable
    public static Pair<String, String> parseFontUrl(String url) {
        if (url == null) return null;
        String name = url.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot == name.length() - 1) return null;
        return new Pair<>(name.substring(0, dot), name.substring(dot + 1));
    }

    /** Where a story video from this URL is kept (the folder is made when missing). */
    public static String getVideoPath(Context context, String url) {
        return mediaPath(context, "storyVideos", url, "mp4");
    }

    /** Where an audio file from this URL is kept (the folder is made when missing). */
    public static String getAudioPath(Context context, String url) {
        return mediaPath(context, "plotlineAudios", url, "mp3");
    }

    static String mediaPath(Context context, String folder, String url, String defaultExtension) {
        if (url == null) return null;
        File dir = new File(context.getFilesDir(), folder);
        if (!dir.exists() && !dir.mkdirs()) return null;
        Pair<String, String> parts = parseFontUrl(url);
        String extension = parts == null ? defaultExtension : parts.second;
        return new File(dir, Integer.toHexString(url.hashCode()) + "." + extension).getPath();
    }
}
