/*
 * Declares a map annotation layer that adds nothing to its prepared base layer: construction
 * forwards the layer config, class defaults, context, map view and shared info bubble unchanged.
 */
package hpi.de.android.annotation.layers;

import android.content.Context;

import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayerFactory;
import de.fenvilin.smartmap.annotation.layers.SMPreparedAnnotationLayer;
import de.fenvilin.smartmap.config.ClassDefaultConfig;
import de.fenvilin.smartmap.config.LayerConfig;
import de.fenvilin.smartmap.view.SMMapView;

import java.net.MalformedURLException;

import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class BLCBerlinPartnerAnnotationLayer extends
		SMPreparedAnnotationLayer {
	public BLCBerlinPartnerAnnotationLayer(LayerConfig layerConfig,ClassDefaultConfig classDefaults,Context ctx,SMMapView mapView,InfoWindow sharedBubble) throws MalformedURLException, SMAnnotationLayerFactory.AnnotationLayerCreationFailedException 
	{
		// A malformed URL or creation failure raised by the base constructor propagates to the
		// caller as is.
		super(layerConfig, classDefaults, ctx, mapView, sharedBubble);
	}
}
