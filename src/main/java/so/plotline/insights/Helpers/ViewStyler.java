/*
 * Applies styling from ColorUtils' shared style settings to the views of a question screen. It
 * sets text styles per text type, builds a video container with a looping Lottie loader, adds the
 * question's content view, and sets finish-button colors. Margins and paddings come from float
 * arrays in top, right, bottom, left order, in dp, which setMargins and setPaddings convert to
 * pixels in the left, top, right, bottom order Android expects. Most helpers skip null views, and
 * several catch and log exceptions rather than throwing.
 */
package so.plotline.insights.Helpers;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.airbnb.lottie.LottieAnimationView;

import java.util.Arrays;

import so.plotline.insights.FlowViews.DimenUtils;
import so.plotline.insights.FlowViews.StepViewFactory;
import so.plotline.insights.Helpers.ResourceLoader.ResourceLoaderListener;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.R;

public class ViewStyler {

    /**
     * Styled wrapping of TextView
     *
     * @param textView       the view to be wrapped
     * @param content        the string to be shown
     * @param optionTextType Type of text - TEXT_TYPE_TITLE, TEXT_TYPE_DESCRIPTION etc
     */
    public static void applyTextStyle(TextView textView, String content, @ColorInt int textColor, String optionTextType) {
        // Delegates with isMandatory false, so a title never gets the asterisk through this
        // overload.
        applyTextStyle(textView, content, textColor, optionTextType, false);
    }

    public static void applyTextStyle(TextView textView, String content, @ColorInt int textColor, String optionTextType, boolean isMandatory) {
        Styles stepStyles;
        // Only these four type strings are styled; any other value returns early and leaves the
        // view untouched. The button case also takes the older spelling "TEXT_TYPE_BUTTON_TEXt".
        switch (optionTextType) {
            case "TEXT_TYPE_BUTTON_TEXT":
            case "TEXT_TYPE_BUTTON_TEXt":
                // Each case clones the shared ColorUtils style object, so the textSuffix and
                // fontFamily changes below stay on this copy and never alter the shared settings.
                stepStyles = ColorUtils.buttonStyles.clone();
                break;
            case "TEXT_TYPE_OPTION_TEXT":
                stepStyles = ColorUtils.optionStyles.clone();
                // Option texts always drop any configured suffix.
                stepStyles.textSuffix = "";
                break;
            case "TEXT_TYPE_DESCRIPTION":
                stepStyles = ColorUtils.descriptionStyles.clone();
                break;
            case "TEXT_TYPE_TITLE":
                stepStyles = ColorUtils.titleStyles.clone();
                if (isMandatory) {
                    // A mandatory title gets a colored asterisk appended. For an asterisk color of
                    // 0xFFFF0000, "Name" becomes "Name<font color=\"#FF0000\">*</font>".
                    @ColorInt int asteriskColor = ColorUtils.resolveColor(textView.getContext(), ColorUtils.asteriskColorName, R.color.plotline_asterisk_color);
                    String coloredAsterisk = wrapInColorTag(asteriskColor, "*");
                    CharSequence contentText = TextUtils.concat(content, coloredAsterisk);
                    //ensure content is a String, not a Spanned
                    content = contentText.toString();
                }
                break;
            default:
                return;
        }
        // The font family is cleared before the FontStyle is built, so the custom-font decision
        // does not rest on a family name.
        stepStyles.fontFamily = "";
        FontStyle fontModel = new FontStyle(stepStyles);
        // When the style yields a valid FontStyle, the full StepViewFactory styling runs with a
        // fresh empty Layout. Otherwise only the textColor argument and the text decoration are
        // applied, so textColor matters only in this fallback.
        if (fontModel.isValid()) {
            StepViewFactory.applyTextStyles(textView.getContext(), new Layout(), stepStyles, textView, content, false);
        } else {
            textView.setTextColor(textColor);
            textView.setText(StepViewFactory.decorateText(stepStyles.textDecoration, content));
        }
    }

    /**
     * Sizes the container from the question layout's width and height in dp, converted to pixels,
     * and paints it black. It shows the loader only when a loader URL is set.
     */
    public static void setupVideoContainer(Context context, LinearLayout llContent, LottieAnimationView ivLoader, Question question) {
        ViewGroup.LayoutParams llContentLayoutParams = llContent.getLayoutParams();
        llContentLayoutParams.width = (int) DimenUtils.dpToPx(question.layout.width);
        llContentLayoutParams.height = (int) DimenUtils.dpToPx(question.layout.height);
        llContent.setBackgroundColor(Color.BLACK);
        llContent.setLayoutParams(llContentLayoutParams);
        if (!question.layout.loader.url.isEmpty()) {
            // An INFINITE repeat count means the loader animation loops forever.
            ivLoader.setRepeatCount(ValueAnimator.INFINITE);
            LottieCache.loadAnimation(context, ivLoader, question.layout.loader.url);
            // The loader is a square of loader.size dp on each side, centered in the container.
            LinearLayout.LayoutParams ivLoaderParams = new LinearLayout.LayoutParams((int) DimenUtils.dpToPx(question.layout.loader.size), (int) DimenUtils.dpToPx(question.layout.loader.size));
            ivLoaderParams.gravity = Gravity.CENTER;
            ivLoader.setLayoutParams(ivLoaderParams);
            // playAnimation is also called by loadAnimation once the composition arrives, so the
            // loader runs from then on.
            ivLoader.playAnimation();
        }
    }

    public static void addQuestionContent(Context context, LinearLayout llContent, LottieAnimationView ivLoader, Question question) {
        if (question != null && question.layout != null) {
            // VIDEO questions load their video asynchronously and add the view later; every other
            // layout type builds and adds the view right away.
            if (question.layout.layoutType.equals("VIDEO")) {
                setupVideoContainer(context, llContent, ivLoader, question);
                // The video layout is wrapped in a one-element list because loadVideos takes a
                // list.
                ResourceLoader.loadVideos(context, Arrays.asList(question.layout), new ResourceLoaderListener() {
                    @Override
                    public void onComplete() {
                        View questionContentView = StepViewFactory.createQuestionView(context, question);
                        // If no view is created, the loader stays visible and nothing is added.
                        if (questionContentView != null) {
                            //Hide loader
                            ivLoader.post(() -> ivLoader.setVisibility(View.GONE));
                            // View.post runs both changes on the UI thread, since this completion
                            // callback may arrive on another thread.
                            llContent.post(() -> llContent.addView(questionContentView));
                        }
                    }

                });
                // Margins are applied at once, before the video finishes loading.
                if (llContent != null) {
                    setMargins(llContent, ColorUtils.contentMargins);
                }
            } else {
                View questionContentView = StepViewFactory.createQuestionView(context, question);
                // Margins are applied only when a content view was actually created.
                if (questionContentView != null) {
                    llContent.addView(questionContentView);
                    setMargins(llContent, ColorUtils.contentMargins);
                }
            }
        }
    }

    /**
     * Any view argument may be null and is then skipped; only the background gets padding alone,
     * and the finish button gets both margins and padding.
     */
    public static void applyLayoutStyles(View background, View title, View description, View progressBar,
                                         View finishButton, View closeButton, View content) {
        if (background != null) {
            setPaddings(background, ColorUtils.backgroundPadding);
        }
        if (title != null) {
            setMargins(title, ColorUtils.titleMargins);
        }
        if (description != null) {
            setMargins(description, ColorUtils.descriptionMargins);
        }
        if (progressBar != null) {
            setMargins(progressBar, ColorUtils.progressMargins);
        }
        if (finishButton != null) {
            setMargins(finishButton, ColorUtils.finishButtonMargins);
            setPaddings(finishButton, ColorUtils.finishButtonPadding);
        }
        if (closeButton != null) {
            setMargins(closeButton, ColorUtils.closeButtonMargins);
        }
        if (content != null) {
            setMargins(content, ColorUtils.contentMargins);
        }
    }

    /**
     * Height zero and zero margins make an empty text take no space at all; exceptions are logged,
     * not thrown.
     */
    public static void collapseText(TextView textView) {
        try {
            textView.setHeight(0);
            setMargins(textView, new float[]{0, 0, 0, 0});
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * With skipPadding true, the view keeps its existing padding and only the option margins
     * change.
     */
    public static void applyOptionSpacing(View view, boolean skipPadding) {
        if (view != null) {
            try {
                setMargins(view, ColorUtils.optionMargins);
                if (!skipPadding) {
                    setPaddings(view, ColorUtils.optionPadding);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * The array order is top, right, bottom, left, while Android's setMargins takes left, top,
     * right, bottom.
     */
    public static void setMargins(View view, float[] margins) { // TOP RIGHT BOTTOM LEFT
        if (view == null) {
            return;
        }
        try {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Example: {8, 4, 12, 16} gives left 16dp, top 8dp, right 4dp and bottom 12dp, each
            // converted by dpToPx and truncated by the int cast.
            layoutParams.setMargins((int) DimenUtils.dpToPx(margins[3]), (int) DimenUtils.dpToPx(margins[0]), (int) DimenUtils.dpToPx(margins[1]), (int) DimenUtils.dpToPx(margins[2]));
            view.setLayoutParams(layoutParams);
        } catch (Exception e) {
            // This catch covers missing layout params, params that are not MarginLayoutParams, and
            // an array shorter than four; the view is left unchanged and the exception is logged.
            DebugHelper.logException(e);
        }
    }

    /**
     * Uses the same top, right, bottom, left order as setMargins but has no try/catch, so an array
     * shorter than four throws to the caller.
     */
    public static void setPaddings(View view, float[] paddings) {
        if (view == null) {
            return;
        }
        view.setPadding(
                (int) DimenUtils.dpToPx(paddings[3]),
                (int) DimenUtils.dpToPx(paddings[0]),
                (int) DimenUtils.dpToPx(paddings[1]),
                (int) DimenUtils.dpToPx(paddings[2]));
    }

    /**
     * Collapses the title and description views separately, so either can vanish while the other
     * stays.
     */
    public static void collapseEmptyTexts(Question question, TextView textView, TextView description) {
        if (question == null) {
            return;
        }
        if (question.title.isEmpty()) {
            collapseText(textView);
        }
        if (question.description.isEmpty()) {
            collapseText(description);
        }
    }

    /**
     * Styles the Finish button - active or disabled
     *
     * @param finishButton Button view
     * @param isEnabled    Is it active?
     */
    public static void styleFinishButton(TextView finishButton, Boolean isEnabled) {
        finishButton.setEnabled(isEnabled);

        @ColorInt int buttonBackgroundColor = ColorUtils.resolveColor(finishButton.getContext(), ColorUtils.buttonBackgroundName, R.color.plotline_button_background);
        @ColorInt int buttonTextColor = ColorUtils.resolveColor(finishButton.getContext(), ColorUtils.buttonTextName, R.color.plotline_button_text);

        // A disabled button swaps both the background and text colors for the disabled variants.
        if (!isEnabled) {
            // Finish button disabled
            buttonBackgroundColor = ColorUtils.resolveColor(finishButton.getContext(), ColorUtils.disabledButtonBackgroundName, R.color.plotline_disabled_button_background);
            buttonTextColor = ColorUtils.resolveColor(finishButton.getContext(), ColorUtils.disabledButtonTextName, R.color.plotline_disabled_button_text);
        }

         // The corner radius comes from the shared button style and is truncated to an int.
         Drawable finishButtonDrawable = ColorUtils.buildRoundedDrawable(finishButton.getContext(), R.drawable.plotline_button_black, ColorUtils.buttonStyles.borderRadius.intValue(), buttonBackgroundColor, 0, 0);
         finishButton.setBackground(finishButtonDrawable);
         finishButton.setTextColor(buttonTextColor);
    }

    /**
     * For example, 0x80112233 gives "<font color=\"#112233\">" followed by the content, because
     * %06X pads to six hex digits.
     */
    public static String wrapInColorTag(@ColorInt int color, String content) {
        // Only the RGB part of the color is used; alpha is dropped
        return "<font color=\"" + String.format("#%06X", (0xFFFFFF & color)) + "\">" + content + "</font>";
    }

    /**
     * Checks whether the provided color should be considered opaque
     *
     * @param color - The color to check alpha against
     * @return boolean result
     */
    public static boolean isMostlyOpaque(@ColorInt int color) {
        // The test is strictly greater than 128, so alpha 128 counts as not opaque and 129 counts
        // as opaque.
        return Color.alpha(color) > 128;
    }

}
