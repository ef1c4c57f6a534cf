package so.plotline.insights.Helpers;

import androidx.core.content.FileProvider;

/**
 * Exists so the library has its own provider subclass; the authority comes from
 * ShareHelper.getFileProviderAuthority.
 */
public class PlotlineFileProvider extends FileProvider {
    // No additional code needed since it piggybacks on FileProvider logic
}
