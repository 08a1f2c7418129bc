/*
 * Turns search results, including Android geocoder Address objects, into markers on a user-defined
 * layer. The constructor replaces the icons the parent set with search-specific ones. Each
 * addSearchResult call hands a poi to addPoi, which appends it to the layer's poi list and resets
 * the annotations. clearSearchResults empties that list through clearPois.
 */
package de.fenvilin.smartmap.annotation.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;

import de.fenvilin.smartmap.R;
import de.fenvilin.smartmap.config.ClassDefaultConfig;
import de.fenvilin.smartmap.config.LayerConfig;
import de.fenvilin.smartmap.model.SMPoi;
import de.fenvilin.smartmap.model.SMStaticPoi;
import de.fenvilin.smartmap.utils.SMLoadingCallback;
import de.fenvilin.smartmap.view.SMMapView;
import de.fenvilin.smartmap.view.layers.AnnotationsOverlay;
import de.fenvilin.smartmap.view.layers.SMSearchResultAnnotationOverlay;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * This class extends a SMUserDefinedAnnotationLayer by some functionality,
 * that is especially handy, when implementing search functionality on locations
 */
public class SMSearchResultsAnnotationLayer extends
		SMUserDefinedAnnotationLayer {

	public SMSearchResultsAnnotationLayer(LayerConfig config, ClassDefaultConfig fallbackConfig, Context context, SMMapView mapView,
			InfoWindow infoWindow) throws MalformedURLException, SMAnnotationLayerFactory.AnnotationLayerCreationFailedException {
		super(config, fallbackConfig, context, mapView, infoWindow);
		// Set custom icons beforehand as not relying on loading the internal icons
		Bitmap layerIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_search);
		// The parent constructor has already set ic_search and marker_place, so running after it
		// swaps the map icon for marker_search.
		Bitmap mapIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.marker_search);
		setLayerIcon(new BitmapDrawable(getContext().getResources(), layerIcon));
		setMapIcon(new BitmapDrawable(getContext().getResources(), mapIcon));
	}
	
	@Override
	public void setLoadingCallback(SMLoadingCallback callback) {
		mLoadingCallback = callback;
	}
	
	@Override
	public void updateAttributesFromConfig(LayerConfig config, ClassDefaultConfig fallbackConfig) throws MalformedURLException {
		super.updateAttributesFromConfig(config, fallbackConfig);
	}

	public void addSearchResult(SMPoi result) {
		addPoi(result);
	}
	
	public void clearSearchResults() {
		super.clearPois();
	}

	@Override
	protected AnnotationsOverlay initOverlay() {
		return new SMSearchResultAnnotationOverlay(getContext(),
				new ArrayList<>(), getMapView(),
				getInfoWindow(), this);
	}

	@Override
	public void handleItemSelected(SMPoi item,
			Context context) {
		super.handleItemSelected(item, context);
	}

	public void addSearchResult(Address address) {
		SMStaticPoi poi = new SMStaticPoi();
		poi.setCoordinate(new GeoPoint(address.getLatitude(), address.getLongitude()));
		String locationDescriptor;
		boolean useAddress = false;
		// getMaxAddressLineIndex is -1 when the Address has no lines, and the locality names the
		// poi in that case.
		if (address.getMaxAddressLineIndex() != -1) {
			locationDescriptor = address.getAddressLine(0);
		} else {
			locationDescriptor = address.getLocality();
		}
		if (address.getFeatureName() != null) {
			if (address.getFeatureName().length() > 3) {
				locationDescriptor = address.getFeatureName();
			} else {
				useAddress = true;
			}
		}
		poi.setName(locationDescriptor);
		poi.setAnnotationLayer(this);
		if (address.getPhone() != null) {
			poi.setPhone(address.getPhone());
		}
		if (address.getUrl() != null && address.getUrl().length() != 0) {
			poi.setWebSiteUrl(address.getUrl());
		}
		
		// Generate address string
		if (address.getMaxAddressLineIndex() != -1) {
			// With maximum index 2, start 1 gives "L1, L2" and start 0 gives "L0, L1, L2".
			int start = 1;
			if (useAddress)
				start = 0;
			if (address.getMaxAddressLineIndex() >= start) {
				String addressLine = address.getAddressLine(start);
				for (int i = start+1; i <= address.getMaxAddressLineIndex(); i++) {
					addressLine += ", " + address.getAddressLine(i);
				}
				poi.setAddress(addressLine);
			}
		}
		
		
		// Goes through addPoi, so the annotations are rebuilt for every single result added.
		addSearchResult(poi);
	}

}
