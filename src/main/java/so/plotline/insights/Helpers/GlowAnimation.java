/*
 * Plays a short press-feedback pulse on a view: it scales the view to 95% and back over 300 ms
 * and, when the style gives a background color with non-zero alpha, tints that background toward a
 * shade and back at the same time, then runs the optional action once the set ends. lighten and
 * darken compute the shade by moving each RGB channel 40% toward white or black while keeping
 * alpha. An existing GradientDrawable background is reused, so its shape stays and only its color
 * changes.
 */
package so.plotline.insights.Helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import so.plotline.insights.Models.AnimationSettings;
import so.plotline.insights.Models.Styles;

public class GlowAnimation extends AnimationEffect {

    @Override
    public void animate(View view, Styles styles, AnimationSettings animationSettings, Runnable action) {
        // First lets deal with color
        ValueAnimator colorAnim = null;
        if(styles.bgColor != null && !styles.bgColor.isEmpty()) {
            int bgColor = Color.TRANSPARENT;
            // An unparsable color stays transparent, whose zero alpha skips the color part and
            // leaves only the scale pulse.
            try { bgColor = Color.parseColor(styles.bgColor); } catch (IllegalArgumentException ignored) {}
            int alpha = Color.alpha(bgColor);
            if(alpha > 0){
                int glowColor;
                // Any colorMode other than exactly "DARKEN", null included, lightens.
                if("DARKEN".equals(animationSettings.colorMode)) {
                    glowColor = darken(bgColor, 0.4f);
                } else {
                    glowColor = lighten(bgColor, 0.4f);
                }

                GradientDrawable drawable;
                // Otherwise a new rounded drawable replaces whatever background the view had.
                if(view.getBackground() instanceof GradientDrawable) {
                    drawable = (GradientDrawable)view.getBackground();
                } else {
                    drawable = new GradientDrawable();
                    drawable.setCornerRadius(styles.borderRadius);
                    drawable.setColor(bgColor);
                    view.setBackground(drawable);
                }

                // Define color animation: default -> lighter -> default
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // ofArgb needs API 21; below it colorAnim stays null and only the scale runs.
                    colorAnim = ValueAnimator.ofArgb(bgColor, glowColor, bgColor);
                    colorAnim.setDuration(300);
                    colorAnim.addUpdateListener(animator -> drawable.setColor((Integer)animator.getAnimatedValue()));
                }
            }
        }

        // And now the scale
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.95f, 1f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.95f, 1f);
        scaleXAnim.setDuration(300);
        scaleYAnim.setDuration(300);

        AnimatorSet animatorSet = new AnimatorSet();
        // Run color and scale together
        if(colorAnim != null) { animatorSet.playTogether(colorAnim, scaleXAnim, scaleYAnim); }
        else { animatorSet.playTogether(scaleXAnim, scaleYAnim); }
        // The interpolator set on the AnimatorSet applies to every child animation.
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // Once completed run action
        if(action != null) {
            // onAnimationEnd also fires after the set is cancelled, so the action runs in that
            // case too.
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    action.run();
                }
            });
        }

        // Start the animation
        animatorSet.start();
    }

    public static int lighten(int color, float factor) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Example: red 100 with factor 0.4 becomes 100 + 62 = 162; the min clamp only matters for
        // factors above 1.
        red += (int) ((255 - red) * factor);
        green += (int) ((255 - green) * factor);
        blue += (int) ((255 - blue) * factor);
        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    public static int darken(int color, float factor) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        float keep = 1.0f - factor;
        // Compound assignment multiplies in float and truncates back to int, so channels only
        // shrink toward zero.
        red *= keep;
        green *= keep;
        blue *= keep;
        return Color.argb(alpha, Math.max(red, 0), Math.max(green, 0), Math.max(blue, 0));
    }
}
