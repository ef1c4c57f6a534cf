package so.plotline.insights.SessionReplay;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The kinds of view that session recording covers with a block. The config names them in any case
 * ("text", "INPUT"); they are upper-cased to these names.
 */
public enum SessionMaskType {
    /** Views that show text and are not editable (labels, buttons). */
    TEXT,
    /** Editable fields. */
    INPUT,
    IMAGE;

    public boolean matches(View view) {
        switch (this) {
            case TEXT:
                return view instanceof TextView && !(view instanceof EditText);
            case INPUT:
                return view instanceof EditText;
            case IMAGE:
                return view instanceof ImageView;
            default:
                return false;
        }
    }
}
