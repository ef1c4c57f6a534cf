/*
 * The static fields are shared settings that every survey screen reads, so a change to one affects
 * every screen drawn after it. resolveColor first maps a colour through the product colours, then
 * parses it, and falls back to a colour resource. Each drawable builder loads a shape resource,
 * makes a separate copy of it, and restyles only that copy.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import so.plotline.insights.FlowViews.DimenUtils;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.Plotline;

/**
 * The look of survey screens: the styles and colour names that a study sets, and the drawables
 * built from them. A colour is a hex value or the name of one of the product colours
 * (Plotline.setColor); anything else falls back to the library's colour resource.
 */
public class ColorUtils {
    /**
     * Defaults for an option. An empty colour string reaches resolveColor as empty and gives its
     * fallback.
     */
    public static class OptionStyle {
        public int borderRadius = 8;
        public String selectedBackgroundColor = "";
        public String selectedBorderColor = "";
    }

    /**
     * Static and shared, so replacing one of these changes the look of every survey drawn later.
     */
    public static Styles titleStyles = new Styles();
    public static Styles descriptionStyles = new Styles();
    public static Styles optionStyles = new Styles();
    public static Styles buttonStyles = new Styles();
    public static OptionStyle optionStyle = new OptionStyle();

    /**
     * Colour names or hex values for resolveColor; an empty string means the fallback resource.
     */
    public static String asteriskColorName = "";
    public static String buttonBackgroundName = "";
    public static String buttonTextName = "";
    public static String disabledButtonBackgroundName = "";
    public static String disabledButtonTextName = "";
    public static String optionTextColor = "";
    public static String optionBackgroundColor = "";
    public static String optionBorderColor = "";

    // dp, in top, right, bottom, left order
    public static float[] contentMargins = new float[4];
    /**
     * Defaults in dp in the order above; titleMargins, for example, leaves 8 dp below the title.
     */
    public static float[] backgroundPadding = {16, 16, 16, 16};
    public static float[] titleMargins = {0, 0, 8, 0};
    public static float[] descriptionMargins = {0, 0, 8, 0};
    public static float[] progressMargins = {0, 0, 8, 0};
    public static float[] finishButtonMargins = {16, 0, 0, 0};
    public static float[] finishButtonPadding = {12, 16, 12, 16};
    public static float[] closeButtonMargins = new float[4];
    public static float[] optionMargins = {4, 0, 4, 0};
    public static float[] optionPadding = {12, 12, 12, 12};

    @ColorInt
    public static int resolveColor(Context context, String colour, @ColorRes int fallback) {
        try {
            if (colour != null && !colour.isEmpty()) {
                String value = Plotline.productColors.optString(colour, colour);
                return Color.parseColor(value);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return ContextCompat.getColor(context, fallback);
    }

    /**
     * mutate gives this drawable its own state, so styling it does not change other drawables
     * loaded from the same resource. The resource must be a shape drawable, or the cast throws.
     */
    static GradientDrawable shape(Context context, @DrawableRes int drawable) {
        Drawable loaded = ContextCompat.getDrawable(context, drawable);
        return (GradientDrawable) loaded.mutate();
    }

    /**
     * Radius and stroke width are given in dp. The stroke width is cut to whole pixels, so 1 dp at
     * density 2.75 becomes 2 px.
     */
    public static Drawable buildRoundedDrawable(Context context, @DrawableRes int drawable, int cornerRadius, @ColorInt int fill, int strokeWidth, @ColorInt int strokeColor) {
        GradientDrawable shape = shape(context, drawable);
        shape.setCornerRadius(DimenUtils.dpToPx(cornerRadius));
        shape.setColor(fill);
        shape.setStroke((int) DimenUtils.dpToPx(strokeWidth), strokeColor);
        return shape;
    }

    /**
     * Same as buildRoundedDrawable, with the arguments in a different order: stroke colour, width,
     * fill, radius.
     */
    public static Drawable getStrokeFillDrawable(Context context, @DrawableRes int drawable, @ColorInt int stroke, int strokeWidth, @ColorInt int fill, int cornerRadius) {
        return buildRoundedDrawable(context, drawable, cornerRadius, fill, strokeWidth, stroke);
    }

    /**
     * Only the stroke changes; the fill and corners come from the resource.
     */
    public static Drawable getStrokeDrawable(Context context, @DrawableRes int drawable, @ColorInt int stroke, int strokeWidth) {
        GradientDrawable shape = shape(context, drawable);
        shape.setStroke((int) DimenUtils.dpToPx(strokeWidth), stroke);
        return shape;
    }

    /**
     * Only the fill changes; the stroke and corners come from the resource.
     */
    public static Drawable getTintedDrawable(Context context, @DrawableRes int drawable, @ColorInt int colour) {
        GradientDrawable shape = shape(context, drawable);
        shape.setColor(colour);
        return shape;
    }

    /**
     * The tint is applied through CompoundButtonCompat, so it also works on API levels before the
     * platform's own button tint.
     */
    public static void setCheckBoxTint(CheckBox checkBox, @ColorInt int colour) {
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(colour));
    }

    public static void setProgressTint(ProgressBar progressBar, @ColorInt int colour) {
        progressBar.setProgressTintList(ColorStateList.valueOf(colour));
    }

    /**
     * Tints the track behind the progress; setProgressTint tints the filled part.
     */
    public static void setProgressBackgroundTint(ProgressBar progressBar, @ColorInt int colour) {
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(colour));
    }
}
