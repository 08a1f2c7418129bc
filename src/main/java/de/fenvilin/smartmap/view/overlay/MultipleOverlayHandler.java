package de.fenvilin.smartmap.view.overlay;

import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Set;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/***
 * Pass an instance to {@link SMOverlayManager#setMultipleOverlayHandler(MultipleOverlayHandler)} to handle cases if multiple overlays were detected in {@link SMOverlayManager#onSingleTapConfirmed(MotionEvent, MapView)}.
 */
public interface MultipleOverlayHandler {

	/**
	 * Keys are tapped overlays and values the tapped item indices; the map is reused and cleared
	 * on the next tap.
	 */
	public void handleSelection(MotionEvent e, MapView mapView, HashMap<Overlay, Set<Integer>> detectedOverlays);
	
}
