/*
 * Callback that receives the list of points of interest once loading has finished.
 */
package de.fenvilin.smartmap.annotation.loading;

import de.fenvilin.smartmap.model.SMPoi;

import java.util.List;

public interface SMLoadingProcessObserver {

    void poiLoadingFinished(List<? extends SMPoi> result);
}
