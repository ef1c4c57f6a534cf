package so.plotline.insights.Helpers;

/** Small checks on text. */
public class StringUtils {
    /** True for text with at least one character that is not white space. */
    public static boolean isNotEmpty(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
