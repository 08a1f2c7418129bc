package de.fenvilin.smartmap.utils;

import android.content.Context;

import de.fenvilin.smartmap.model.SMPoi;

/**
 * An interface that can be used in the details dialog.
 * Classes implementing this interface can be used to enable the HTML display in the
 * details dialog.
 *
 */
public interface HTMLPoiDetailsGenerateable {
    /**
     * Implementations must provide a String representing the HTML that ought to be displayed in the details dialog.
     * HTML supplied by this method must be valid HTML (including the <html> tags) or WebKit will not display it correctly.
     * Valid HTML: <html><body>...</body></html>
     *
     * @param poi the poi to describe
     * @return a string representing the details dialogs HTML content
     */
    String generateHTMLDetailsForPoi(SMPoi poi);

    /**
     * Implementations must provide a String representing the title of the HTML details dialog.
     * @param context The global application context. Resolve strings via this method.
     * @return a title which will be displayed in the details dialog window
     */
    String getDetailsDialogTitle(Context context);
}
