/*
 * Map overlay manager that gathers tapped annotation indices from every AnnotationsOverlay into a
 * shared map on each single tap. It then passes several hits to a pluggable MultipleOverlayHandler
 * or clicks a single hit directly. openBubble lets callers, such as that handler, open the info
 * window of one chosen item.
 */
package de.fenvilin.smartmap.view.overlay;

import android.view.MotionEvent;

import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;
import de.fenvilin.smartmap.view.layers.AnnotationsOverlay;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.DefaultOverlayManager;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayManager;
import org.osmdroid.views.overlay.TilesOverlay;

public class SMOverlayManager extends DefaultOverlayManager {

    private int mDetectedOverlayCount = 0;
    /**
     * The handler receives this same map instance, which is cleared on the next tap, so it must
     * copy anything it keeps.
     */
    private HashMap<Overlay, Set<Integer>> mDetectedOverlays = new HashMap<>();
    private MultipleOverlayHandler mMultipleOverlayHandler;

    public SMOverlayManager(TilesOverlay tilesOverlay) {
        super(tilesOverlay);
    }

    /**
     * Only the tiles overlay is taken from the given manager; its other overlays are not copied by
     * this constructor.
     */
    public SMOverlayManager(OverlayManager overlayManager) {
        this(overlayManager.getTilesOverlay());
    }

    public void setMultipleOverlayHandler(MultipleOverlayHandler handler) {
        this.mMultipleOverlayHandler = handler;
    }

    public MultipleOverlayHandler getMultipleOverlayHandler() {
        return this.mMultipleOverlayHandler;
    }

    /**
     * Every overlay gets the tap, not just the first that handles it. Only AnnotationsOverlay hits
     * are counted, as the number of their tapped items. More than one hit goes to the handler,
     * if one is set. Exactly one hit is clicked directly.
     */
    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e, final MapView pMapView) {
        // Reset per tap so hits from an earlier tap never reach the handler or the direct click.
        mDetectedOverlays.clear();
        mDetectedOverlayCount = 0;
        Overlay overlay;
        for (Overlay currentOverlay : super.overlaysReversed()) {
            boolean clicked = currentOverlay.onSingleTapConfirmed(e, pMapView);
            if (clicked && currentOverlay instanceof AnnotationsOverlay) {
                Set<Integer> detectedClusterableAnnotationIndices = ((AnnotationsOverlay) currentOverlay).getTappedItems();
                mDetectedOverlays.put(currentOverlay, detectedClusterableAnnotationIndices);
                // The count sums indices across overlays, so two overlays with one hit each and
                // one overlay with two hits both give 2.
                mDetectedOverlayCount += detectedClusterableAnnotationIndices.size();
            }
        }
        // With several hits but no handler set, nothing is clicked and the method returns false.
        if (mDetectedOverlayCount > 1) {
            if (mMultipleOverlayHandler != null) {
                mMultipleOverlayHandler.handleSelection(e, pMapView, mDetectedOverlays);
                return true;
            }
        } else if (mDetectedOverlayCount == 1) {
            // Each lookup starts a fresh iterator, so both read the same first entry.
            overlay = mDetectedOverlays.entrySet().iterator().next().getKey();
            Set<Integer> indices = mDetectedOverlays.entrySet().iterator().next().getValue();
            for (Integer index : indices) {
                ClusterableAnnotation marker = (ClusterableAnnotation) ((AnnotationsOverlay) overlay).getItems().get(index);
                marker.onSingleTapConfirmed(e, pMapView);
                ((AnnotationsOverlay) overlay).clickItem(marker, e, pMapView);
            }
        }
        // True is returned only when the handler took the tap; a direct click still returns false.
        return false;
    }

	public void openBubble(Overlay overlay, int index) {
        // Does nothing for other overlay types or an index at or past the item count.
        if (overlay instanceof AnnotationsOverlay && ((AnnotationsOverlay) overlay).getItems().size() > index) {
            ClusterableAnnotation marker = (ClusterableAnnotation) ((AnnotationsOverlay) overlay).getItems().get(index);
            marker.showInfoWindow();
        }
	}

}
