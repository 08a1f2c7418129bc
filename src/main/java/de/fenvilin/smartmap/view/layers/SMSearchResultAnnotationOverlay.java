/*
 * Annotation overlay for search results that adds nothing to the base behavior: markers, tap
 * tracking, filtering and click handling all come from AnnotationsOverlay unchanged.
 */
package de.fenvilin.smartmap.view.layers;

import android.content.Context;

import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayer;
import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class SMSearchResultAnnotationOverlay extends AnnotationsOverlay
{
    public SMSearchResultAnnotationOverlay(final Context ctx, final List<ClusterableAnnotation> aList, MapView mapView, InfoWindow bubble, SMAnnotationLayer layer)
    {
        super(ctx, aList, mapView,bubble, layer);
    }

}
