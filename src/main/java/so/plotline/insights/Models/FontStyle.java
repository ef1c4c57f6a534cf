package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * The font a text style asks for: a family name, a font file URL (downloaded when given), the
 * decorations ("BOLD", "ITALIC") and a weight (0 or null for none).
 */
public class FontStyle {
    public String fontName = "";
    public String fontUrl = "";
    public List<String> fontStyles = new ArrayList<>();
    public Integer fontWeight = 0;

    public FontStyle(Styles styles) {
        if (styles == null) return;
        if (styles.fontFamily != null) fontName = styles.fontFamily;
        if (styles.fontURL != null) fontUrl = styles.fontURL;
        if (styles.textDecoration != null) fontStyles = styles.textDecoration;
        fontWeight = styles.fontWeight;
    }

    /** Something to load: a family name or a font URL. */
    public boolean isValid() {
        return hasFontFamily() || (fontUrl != null && !fontUrl.isEmpty());
    }

    public boolean hasFontFamily() {
        return fontName != null && !fontName.isEmpty();
    }
}
