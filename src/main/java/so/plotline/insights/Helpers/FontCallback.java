package so.plotline.insights.Helpers;

import android.graphics.Typeface;
import android.os.Handler;

import androidx.core.provider.FontsContractCompat;

/**
 * Hands a font provider's answer to a FontLoader listener: the typeface, or null when the request
 * failed. The provider calls it on the handler's thread.
 */
public class FontCallback extends FontsContractCompat.FontRequestCallback {
    public final Handler handler;
    public final FontLoader.FontListener listener;

    public FontCallback(Handler handler, FontLoader.FontListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void onTypefaceRetrieved(Typeface typeface) {
        if (listener != null) listener.onFontLoaded(typeface);
    }

    @Override
    public void onTypefaceRequestFailed(int reason) {
        DebugHelper.log("Font request failed: " + reason);
        if (listener != null) listener.onFontLoaded(null);
    }
}
