/*
 * Builds a map view of type T either for a group of clusterable annotations or for a single point,
 * each with a title and description. QuadTreeNode uses the list form for a leaf holding several
 * items and the point form for a collapsed subtree placed at its mean centre.
 */
package de.fenvilin.smartmap.clustering;

import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Interface for a class that creates clustered overlay views
 */
public interface ClusterViewFactory<T> {
    public T create(MapView mapView, List<ClusterableAnnotation> cluster, String title, String description);

    public T create(MapView mapView, GeoPoint marker, String title, String description);
}
