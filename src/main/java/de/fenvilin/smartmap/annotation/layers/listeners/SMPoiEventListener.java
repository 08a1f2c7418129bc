/*
 * Callback that receives a point of interest once its map icon has loaded.
 */
package de.fenvilin.smartmap.annotation.layers.listeners;

import de.fenvilin.smartmap.model.SMPoi;

public interface SMPoiEventListener {
    void mapIconLoaded(SMPoi poi);
}
