/*
 * Implements LoadedListener with an empty body, so every call uses the interface's default
 * methods.
 */
package so.plotline.insights.Helpers;

import so.plotline.insights.FlowViews.LoadedListener;

public class NoOpLoadedListener implements LoadedListener {
}
