package de.fenvilin.smartmap.clustering.view;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import de.fenvilin.smartmap.clustering.Clusterable;
import de.fenvilin.smartmap.clustering.QuadTreeNode;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * This class represents a {@link org.osmdroid.views.overlay.Marker} on a {@link org.osmdroid.views.MapView}.
 * It contains a {@link de.fenvilin.smartmap.clustering.Clusterable}, or none if it is a cluster.
 */
public abstract class ClusterableAnnotation extends org.osmdroid.views.overlay.Marker {

    private Clusterable mClusterable;
    private QuadTreeNode mCluster;

    /**
     * All other constructors lead here; a null clusterable marks the annotation as a cluster.
     */
    public ClusterableAnnotation(org.osmdroid.views.MapView mapView, GeoPoint position, Clusterable clusterable, String title, String snippet) {
        super(mapView);
        this.mClusterable = clusterable;
        setTitle(title);
        setSnippet(snippet);
        setPosition(position);
    }

    public ClusterableAnnotation(org.osmdroid.views.MapView mapView, GeoPoint position, String title, String snippet) {
        this(mapView, position, null, title, snippet);
    }

    /**
     * The position is taken from the clusterable, so it must be non-null.
     */
    public ClusterableAnnotation(org.osmdroid.views.MapView mapView, Clusterable clusterable, String title, String snippet) {
        this(mapView, clusterable.getPoint(), clusterable, title, snippet);
    }

    /**
     * Returns the element that this annotation represents.
     *
     * @return the {@link de.fenvilin.smartmap.clustering.Clusterable} of this annotation
     */
    public Clusterable getClusterable() {
        return mClusterable;
    }

    /**
     * Sets the marker to be used for this annotation.
     *
     * @param marker    the marker
     * @param resources the current resources
     */
    public void setMarkerAndDensity(Drawable marker, Resources resources) {
        setIcon(marker);
    }

    /**
     * Must be called before the default getAllSubNodes, which reads this node.
     */
    public void setContainingCluster(QuadTreeNode cluster) {
        mCluster = cluster;
    }

    /**
     * This must be overwritten by a {@link ClusterableAnnotation} that is a cluster.
     *
     * @return all clusterables in this cluster
     */
    public List<ClusterableAnnotation> getAllSubNodes() {
        return mCluster.getAllNodes();
    }

    public QuadTreeNode getCluster() {
        return mCluster;
    }

    /**
     * Determines whether this annotation is a cluster or just a single element.
     *
     * @return true if it is considered a cluster, false otherwise.
     */
    public boolean isCluster() {
        return mClusterable == null;
    }

    @Override
    public boolean onMarkerClickDefault(Marker marker, org.osmdroid.views.MapView mapView) {
        return super.onMarkerClickDefault(marker, mapView);
    }

}
