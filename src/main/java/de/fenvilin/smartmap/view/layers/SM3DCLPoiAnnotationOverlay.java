/*
 * Annotation overlay for point-of-interest markers. Tapping a cluster centers the map on it and
 * zooms in one level, as long as the configured maximum is not yet reached.
 */
package de.fenvilin.smartmap.view.layers;

import android.content.Context;

import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayer;
import de.fenvilin.smartmap.clustering.view.Cluster;
import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;
import de.fenvilin.smartmap.config.SMConfiguration;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class SM3DCLPoiAnnotationOverlay extends AnnotationsOverlay
{
    public SM3DCLPoiAnnotationOverlay(final Context ctx, final List<ClusterableAnnotation> aList, MapView mapView, InfoWindow bubble, SMAnnotationLayer layer)
    {
        super(ctx, aList, mapView,bubble, layer);
    }


    @Override
    protected boolean onMarkerClickConfirmed(Marker marker, MapView mapView)
    {
        // Its result is dropped. For a single annotation the default handling still runs, but
        // false is returned below, so the tap is not reported as consumed.
        super.onMarkerClickConfirmed(marker, mapView);
        if(marker instanceof Cluster) {
            // zoom to center of cluster
            mapView.getController().animateTo(marker.getPosition());

            // zoom in unless the maximum zoom level is reached
            if (mapView.getZoomLevel() < SMConfiguration.getMaxZoomLevel()) {
                mapView.getController().zoomIn();
            }
            return true;
        }
        return false;
    }
}
