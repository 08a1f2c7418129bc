/*
 * Map marker that stands for a group of clusterable annotations. It is built either at a bare
 * point or from a list of members, and its Factory lets the clustering code create clusters
 * through ClusterViewFactory. When a member list is held, it answers getAllSubNodes; otherwise the
 * base class answers from its containing node.
 */
package de.fenvilin.smartmap.clustering.view;

import de.fenvilin.smartmap.clustering.ClusterViewFactory;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class Cluster extends ClusterableAnnotation {

    private List<ClusterableAnnotation> mClusterables;

    public Cluster(MapView mapView, GeoPoint point, String title, String snippet) {
        super(mapView, point, title, snippet);
    }

    public Cluster(MapView mapView, List<ClusterableAnnotation> clusterables, String title, String snippet) {
        // The marker sits at the first member's position, so the list must hold at least one
        // element or get(0) throws.
        super(mapView, clusterables.get(0).getPosition(), title, snippet);
        // The list reference itself is stored, not a copy, so later changes by either side are
        // seen by both.
        this.mClusterables = clusterables;
    }

    public void addClusterableAnnotations(List<ClusterableAnnotation> subNodes) {
        // Appends into the list given to the list constructor, so the caller's list grows as well.
        this.mClusterables.addAll(subNodes);
    }

    @Override
    public List<ClusterableAnnotation> getAllSubNodes() {
        // A cluster built with the point constructor holds no list and falls back to the
        // containing QuadTreeNode's nodes.
        return mClusterables != null ? mClusterables : super.getAllSubNodes();
    }

    public static class Factory implements ClusterViewFactory<Cluster> {

        @Override
        public Cluster create(MapView mapView, List<ClusterableAnnotation> clusterables, String title, String snippet) {
            return new Cluster(mapView, clusterables, title, snippet);
        }

        @Override
        public Cluster create(MapView mapView, GeoPoint clusterPoint, String title, String snippet) {
            return new Cluster(mapView, clusterPoint, title, snippet);
        }
    }
}
