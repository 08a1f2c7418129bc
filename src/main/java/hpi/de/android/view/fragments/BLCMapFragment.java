package hpi.de.android.view.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.fenvilin.smartmap.annotation.SMAnnotationLayerManager;
import de.fenvilin.smartmap.config.AnnotationConfig;
import de.fenvilin.smartmap.geocoding.BLCGeocoder;
import de.fenvilin.smartmap.geocoding.SMGeocoder;
import de.fenvilin.smartmap.gui.views.handler.SMMultipleOverlayHandler;
import de.fenvilin.smartmap.view.SMInfoBubble;
import de.fenvilin.smartmap.view.SMMapFragment;
import de.fenvilin.smartmap.view.SMMapView;
import de.fenvilin.smartmap.view.overlay.MultipleOverlayHandler;
import de.fenvilin.smartmap.view.overlay.SMOverlayManager;

import hpi.de.android.annotation.BLCAnnotationLayerManager;

/*
 * Fragment Class which creates a Map and the needed Managers for it.
 */
public class BLCMapFragment extends SMMapFragment {
	/**
	 * Listener for the BLCMapFragment. Calls methods on its implementing activity.
	 */
	public interface Listener{
		/**
		 * Callback method, which is invoked from this fragment after managers were created.
		 */
		void onManagersCreated();
	}

	/**
	 * Returns the hosting activity as listener, or null if it does not implement Listener.
	 */
	protected Listener getListener(){
		Listener listener = null;

		// Use Super Activity
		if(getActivity() instanceof Listener){
			listener = (Listener) getActivity();
		}
		else{
			Log.e("smartMap", "Activity showing BLCMapFragment does not implement BLCMapFragment.Listener or BLCMapFragment is detached!");

		}
		return listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The super call creates the map view, which getMapView() needs below.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// set the overlay manager's MultipleOverlayHandler to SMMultipleOverlayHandler
		SMOverlayManager overlayMan = (SMOverlayManager) getMapView().getOverlayManager();
		overlayMan.setMultipleOverlayHandler(new SMMultipleOverlayHandler());
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Notify the activity that the managers were created
		if(!isDetached()){
			// getListener() returns null if the activity does not implement Listener.
			getListener().onManagersCreated();			
		}

	}

	/**
	 * infoBubbleView and savedState are not passed to BLCAnnotationLayerManager.
	 */
	@Override
	protected SMAnnotationLayerManager createAnnotationLayerManager(
			AnnotationConfig annotationConfig, SMMapView mapView,
			SMInfoBubble infoBubbleView, Bundle savedState) {
		// Use BLCAnnotationLayerManager instead of SMAnnotationLayerManager
		return new BLCAnnotationLayerManager(annotationConfig, getActivity(), mapView);
	}

	@Override
	protected MultipleOverlayHandler createMultipleOverlayHandler() {
		// The overlay manager also gets its own SMMultipleOverlayHandler in onCreateView.
		return new SMMultipleOverlayHandler();
	}

	@Override
	protected SMGeocoder initGeocoder() {
		// Geocoding is restricted to Berlin. The geocoder is stored in mGeoCoder as well as
		// returned.
		BLCGeocoder geocoder = new BLCGeocoder(getContext());
		geocoder.setCity("Berlin");
		this.mGeoCoder = geocoder; 
		return geocoder; 
	}

}
