package so.plotline.insights.Helpers;

import android.view.View;

import so.plotline.insights.Models.AnimationSettings;
import so.plotline.insights.Models.Styles;

/// Acts as the superclass for all the animations
/// Maps a `animationType` to the corresponding `AnimationEffect`
public abstract class AnimationEffect {

    /// Animates the `view` based on the `styles` and `settings`
    public abstract void animate(View view, Styles styles, AnimationSettings settings, Runnable action);

    /// Returns `AnimationEffect` based on the `animationType`
    public static AnimationEffect fromAnimationType(String animationType) {
        // Only "GLOW" is recognised. Null, empty and unknown types all return null, so callers
        // must check for null before animating.
        if(animationType == null || animationType.isEmpty()) return null;
        switch (animationType) {
            case "GLOW": return new GlowAnimation();
            default: return null;
        }
    }
}
