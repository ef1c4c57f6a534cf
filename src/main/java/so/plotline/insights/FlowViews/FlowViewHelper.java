package so.plotline.insights.FlowViews;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/** Liquid tokens ({{ key }}) in texts, and the local copies of a widget's media. */
public class FlowViewHelper {
    /** The keys of the liquid tokens in the text, in order. */
    public static List<String> findLiquidTokens(String text) {
        List<String> keys = new ArrayList<>();
        if (text == null) return keys;
        Matcher matcher = StepViewFactory.LIQUID_TOKEN.matcher(text);
        while (matcher.find()) keys.add(matcher.group(1));
        return keys;
    }

    /** The text with every token replaced by its value, or null when a token has no value. */
    public static String replaceLiquidTokens(String text, Map<String, String> values) {
        Matcher matcher = StepViewFactory.LIQUID_TOKEN.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String value = values == null ? null : values.get(matcher.group(1));
            if (value == null) return null;
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Where the resource loader keeps the local copy of a video URL (the file may not exist yet). */
    public static String getBundledAssetPath(Context context, String url) {
        return DimenUtils.getVideoPath(context, url);
    }

    /** The file name and extension of a font URL, as the fonts cache names its files; or null. */
    public static Pair<String, String> splitFontFileName(String fontUrl) {
        return DimenUtils.parseFontUrl(fontUrl);
    }
}
