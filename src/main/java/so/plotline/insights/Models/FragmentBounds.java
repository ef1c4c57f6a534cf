/*
 * Plain holder pairing a fragment id with its on-screen rectangle and a timestamp.
 */
package so.plotline.insights.Models;

import android.graphics.RectF;

public class FragmentBounds {
    public String fragmentId;
    public RectF coordinates;
    public Long timestamp;

    public FragmentBounds(String fragmentId, RectF coordinates, Long timestamp) {
        this.fragmentId = fragmentId;
        this.coordinates = coordinates;
        this.timestamp = timestamp;
    }
}
