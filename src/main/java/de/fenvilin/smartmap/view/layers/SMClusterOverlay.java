/*
 * Base for annotation overlays whose clusters open up on tap. A cluster click centers the map and
 * zooms in. Once the map is at its view's maximum zoom, the subclass shows the cluster's members,
 * because further zooming cannot split it.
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

public abstract class SMClusterOverlay extends AnnotationsOverlay{

    private static final String TAG = "SMClusterOverlay";


    public SMClusterOverlay(final AnnotationsOverlay copy) {
        super(copy);
    }

    public SMClusterOverlay(final Context ctx, final List<ClusterableAnnotation> aList, MapView mapView, InfoWindow bubble, SMAnnotationLayer layer){
        super(ctx, aList, mapView, bubble, layer);
    }
    @Override
    public boolean onMarkerClickConfirmed(Marker marker, MapView mapView){
        super.onMarkerClickConfirmed(marker, mapView);
        if(marker instanceof  Cluster)  {
            // This limit comes from the map view, while the zoom-in check below uses the
            // configured maximum. When this limit is reached, the cluster items are shown and the
            // map still animates to the cluster in the same click.
            if(mapView.getZoomLevel() >= mapView.getMaxZoomLevel()) {
                Cluster cluster = (Cluster) marker;
                // show cluster bubbles

                showClusterItems(cluster, mapView);
            }
            // zoom to center of cluster
            mapView.getController().animateTo(marker.getPosition());

            // zoom in unless the maximum zoom level is reached
            if (mapView.getZoomLevel() < SMConfiguration.getMaxZoomLevel()) {
                mapView.getController().zoomIn ();
            }
            return true;
        }
        return false;
    }

    /**
     * Implemented by subclasses to display the members of a cluster that zooming can no longer
     * separate.
     */
    protected abstract void showClusterItems(Cluster c, MapView mapView);
}
