package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import so.plotline.insights.FlowViews.DimenUtils;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * Typefaces are cached in memory, keyed by font name for bundled fonts and by download URL for
 * downloaded ones.
 */
public class FontLoader {

    public interface FontListener { void onFontLoaded(Typeface result); }

    public Map<String, Typeface> typefaces = new HashMap<>();

    public static FontLoader instance = null;

    public static FontLoader getInstance() {
        if (instance == null) instance = new FontLoader();
        return instance;
    }

    // Returns Typeface if it is already there in the dictionary
    public static Typeface getCachedTypeface(FontStyle font) {
        // Check if we have it in our dictionary
        if(font == null) return null;
        // The lookup tries fontName first, then fontUrl. fontUrl is the URL that
        // download results are stored under.
        if(getInstance().typefaces.containsKey(font.fontName)) {
            return getInstance().typefaces.get(font.fontName);
        }
        if(getInstance().typefaces.containsKey(font.fontUrl)) {
            return getInstance().typefaces.get(font.fontUrl);
        }
        return null;
    }

    // Returns `Typeface` if it is bundled with the app else returns null
    public static Typeface loadBundledTypeface(Context context, FontStyle font) {
        if(font == null || context == null) return null;
        // Check if the font is bundled with the app
        String fontName = font.fontName;
        // Lookup order: assets fonts/<name>.ttf, then .otf, then a res/font resource of the same
        // name. Each failure is logged and the next source is tried.
        if(fontName.equals("")) { return null; }
        // First check if its a TTF file
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" +fontName + ".ttf");
            if(typeface != null) return typeface;
        } catch (Exception ex) {
            DebugHelper.logException(ex);
        }
        // Next check if the font is a OTF file
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".otf");
            if(typeface != null) return typeface;
        } catch (Exception ex) {
            DebugHelper.logException(ex);
        }
        // Check if its a font resource
        try {
            // getIdentifier returns 0 when there is no such resource. getFont then throws, the
            // catch below handles it, and the method returns null.
            int fontId = context.getResources().getIdentifier(fontName, "font", context.getPackageName());
            Typeface typeface = ResourcesCompat.getFont(context, fontId);
            if(typeface != null) return typeface;
        } catch (Exception ex) {
            DebugHelper.logException(ex);
        }
        return null;
    }

    public static class FontDownloadTask extends AsyncTask<Void, Void, Typeface> {
        public Context context = null;
        public String fontUrl = "";
        public FontListener listener = null;
        /**
         * The cache directory is trimmed only once it holds more than this many files.
         */
        public int maxCachedFonts = 40;

        public FontDownloadTask(Context context, String url, FontListener listener) {
            this.context = context;
            this.fontUrl = url;
            this.listener = listener;
        }

        @Override
        public Typeface doInBackground(Void... voids) {
            try {
                // Convert string to url
                URL url = new URL(fontUrl);

                // Parse the font Url
                Pair<String, String> parsedInfo = DimenUtils.parseFontUrl(fontUrl);
                if(parsedInfo == null) {
                    return null;
                }
                String fontName = parsedInfo.first;
                String ext = parsedInfo.second;

                // Check if it is there in our cache
                File cacheDir = context.getCacheDir();
                File fontDirectory = new File(cacheDir, "fonts");
                if (!fontDirectory.exists()) {
                    if (!fontDirectory.mkdirs()) {
                        // Failure to create directory
                        DebugHelper.log("Failed to create font directory");
                    }
                }

                File[] fontFileList = fontDirectory.listFiles();
                if(fontFileList != null) {
                    DebugHelper.log("Number of fonts in cache " + fontFileList.length);
                    for (File file : fontFileList) {
                        DebugHelper.log("Font Name " + file.getName());
                        // A font is cached as "<name>.<ext>", or as "<name><number><ext>" when
                        // createTempFile named it, so only a dot or that number may stand between
                        // the name and the extension. The first match that loads is returned. A
                        // file that fails to load is skipped.
                        if (file.isFile() && file.getName().matches(Pattern.quote(fontName) + "(\\.|-?\\d+)" + Pattern.quote(ext))) {
                            DebugHelper.log("Font File Exists in Cache");
                            try {
                                return Typeface.createFromFile(file);
                            } catch (Exception ex) {
                                DebugHelper.logException(ex);
                            }
                        }
                    }
                }

                DebugHelper.log("Font Downloading");

                // Need to download it - clear the cache to reduce number of stored fonts
                if(fontFileList != null && fontFileList.length > maxCachedFonts) {
                    // Eviction runs only on a cache miss. Example: 43 cached files with a limit of
                    // 40 deletes the 3 with the oldest modification times.
                    try {
                        // Sort files by last modified time
                        Arrays.sort(fontFileList, new Comparator<File>() {
                            public int compareByModified(File f1, File f2) {
                                return Long.compare(f1.lastModified(), f2.lastModified());
                            }
                            @Override
                            public int compare(File o1, File o2) {
                                return compareByModified(o1, o2);
                            }
                        });

                        // Find the oldest files which exceed maxCachedFonts limit
                        int filesToRemove = fontFileList.length - maxCachedFonts;
                        File[] oldestFiles = Arrays.copyOfRange(fontFileList, 0, filesToRemove);

                        // Remove the oldest files
                        for (File fileToRemove : oldestFiles) {
                            DebugHelper.log("Deleting File");
                            boolean deleted = fileToRemove.delete();
                            if (!deleted) {
                                DebugHelper.log("Error Removing File:" + fileToRemove.getPath());
                            }
                        }
                    } catch (Exception ex) {
                        DebugHelper.logException(ex);
                    }
                }

                if(ext == null || fontName == null) return null;
                if(fontName.isEmpty()) return null;

                // Downloading the file - Create a temporary file in the cache
                File fontFile;

                // If we use the temp file approach then the created temp file is first given a ".part" extension
                // Once the donwload is complete, then that extension is renamed
                boolean shouldUseTempFileForDownloads = Plotline.getInstance().getShouldUseTempFileForDownloads();
                if(shouldUseTempFileForDownloads) {
                    // File.createTempFile throws when the prefix is shorter than three characters.
                    // The outer catch then returns null.
                    fontFile = File.createTempFile(fontName, ".part", fontDirectory);
                } else {
                    fontFile = File.createTempFile(fontName, ext, fontDirectory);
                }

                // Download the font to a temporary local file
                try (OutputStream out = new FileOutputStream(fontFile); InputStream in = new BufferedInputStream(url.openStream())) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                    out.flush();
                } catch (Exception ex) {
                    // Failed to download the font
                    try {
                        fontFile.delete();
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                    DebugHelper.logException(ex);
                }

                // In this mode the download was written straight into its final, cacheable name.
                if(!shouldUseTempFileForDownloads) {
                    // If we used the old way then the output was already in the right path
                    try {
                        return Typeface.createFromFile(fontFile);
                    } catch (Exception ex) {
                        DebugHelper.logException(ex);
                    }
                } else {
                    // Font succesfully downloaded rename it
                    String newName = fontName + "." + ext;
                    try {
                        File newFile = new File(fontDirectory, newName);
                        // If the rename fails, the font is loaded from the temp file and the file
                        // is deleted, so nothing is cached on disk for this font.
                        if(!fontFile.renameTo(newFile)) {
                            // Failed to rename the file
                            Typeface typeface = Typeface.createFromFile(fontFile);
                            // Remove the downloaded file
                            fontFile.delete();
                            return typeface;
                        } else {
                            return Typeface.createFromFile(newFile);
                        }
                    } catch (Exception ex) {
                        DebugHelper.logException(ex);
                    }
                }
                return null;
            } catch (Exception ex) {
                DebugHelper.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(Typeface result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread. The result, even when null, is stored under
            // the URL, the same key getCachedTypeface reads back as fontUrl.
            getTypefaces(getInstance()).put(fontUrl, result);
            if(listener != null) {
                listener.onFontLoaded(result);
            }
        }
    }

    public static void downloadTypeface(Context context, FontStyle font, FontListener listener) {
        try {
            // Kick off an async task to download it
            String fontUrl = font.fontUrl;
            // The listener is called from onPostExecute, or directly with null if the task cannot
            // be started.
            TaskExecutor.execute(new FontDownloadTask(context, fontUrl, listener));
        } catch (Exception ex) {
            DebugHelper.logException(ex);
            listener.onFontLoaded(null);
        }
    }

    public static void requestGoogleFont(Context context, FontStyle font, FontListener listener) {
        try {
            String fontName = font.fontName;
            Float width = null;
            Integer weight = null;
            Float italics = null;
            Boolean besteffort = true;

            // BOLD maps to weight 700. An explicit positive fontWeight below overrides it.
            if(font.fontStyles.contains("BOLD")) {
                // Set font weight to be bold
                weight = 700;
            }
            if(font.fontStyles.contains("ITALIC")) {
                italics = 1.0f;
            }
            if(font.fontWeight != null && font.fontWeight > 0) {
                weight = font.fontWeight;
            }

            // width is always null here and besteffort always true, so the key=value form is used.
            // Example: name=Roboto&weight=700&italic=1.0&besteffort=true.
            String query = buildFontQuery(fontName, width, weight, italics, besteffort);
            // Handler() binds to the calling thread's Looper, so this must be called from a thread
            // that has one, such as the main thread.
            Handler handler = new Handler();
            FontRequest request = new FontRequest("com.google.android.gms.fonts", "com.google.android.gms", query,R.array.com_google_android_gms_fonts_certs_plotline);
            FontsContractCompat.requestFont(context, request, new FontCallback(handler, listener), handler);
        } catch (Exception ex) {
            DebugHelper.logException(ex);
            listener.onFontLoaded(null);
        }
    }

    /// Finds the font and sends the resulting `Typeface` to the listener
    /// If the font is not found it sends `null` in the callback
    public static void loadFont(Context context, FontStyle font, FontListener listener) {
        // With no listener nothing is loaded or cached. Every other path calls the listener
        // exactly once, with null on failure.
        if(listener == null) { return; }  // If the recipient is not there cut things off here
        if(context == null || font == null || !font.isValid()) {
            listener.onFontLoaded(null);
            return;
        }

        // Check if it is there in the dictionary
        Typeface typeface = getCachedTypeface(font);
        if(typeface != null) {
            listener.onFontLoaded(typeface);
            return;
        }
        // Return the font from bundled fonts if found
        typeface = loadBundledTypeface(context, font);
        if(typeface != null) {
            getInstance().typefaces.put(font.fontName, typeface);
            listener.onFontLoaded(typeface);
            return;
        }

        // If a font url has been provided then download
        if(!font.fontUrl.equals("")) {
            downloadTypeface(context, font, listener);
        } else {
            // Font is not bundled with the app - try getting it from google fonts
            requestGoogleFont(context, font, listener);
        }
    }

    public static Map getTypefaces(FontLoader fontLoader) {
        return fontLoader.typefaces;
    }

    /**
     * Helper method to build a query string for a Google Fonts' FontRequest.
     *
     * @param name font family name.
     * @param width width parameter.
     * @param weight weight parameter.
     * @param italic italic parameter.
     * @param besteffort turn besteffort on/off.
     * @return the query string
     */
    public static String buildFontQuery(
            String name, Float width, Integer weight, Float italic,
            Boolean besteffort) {
        // With every option null, the bare family name is used as the query.
        if (weight == null && width == null && italic == null && besteffort == null) {
            return name;
        }
        StringBuilder fontRequest = new StringBuilder();
        fontRequest.append("name").append("=").append(name);
        if (weight != null) {
            fontRequest.append('&').append("weight").append('=').append(weight);
        }
        if (width != null) {
            fontRequest.append('&').append("width").append('=').append(width);
        }
        if (italic != null) {
            fontRequest.append('&').append("italic").append('=').append(italic);
        }
        if (besteffort != null) {
            fontRequest.append('&').append("besteffort").append('=').append(besteffort);
        }
        return fontRequest.toString();
    }
}
