/*
 * Wraps a clusterable object as a map annotation and adds two pieces of cluster state that are set
 * from outside: whether this annotation stands for a cluster, reported through isCluster, and the
 * QuadRect cluster it belongs to.
 */
package de.fenvilin.smartmap.view;

import de.fenvilin.smartmap.clustering.Clusterable;
import de.fenvilin.smartmap.clustering.QuadRect;
import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;

import org.osmdroid.views.MapView;

/**
 * Implementation of an annotation that is clusterable. This class takes a clusterable and
 * plots an annotation view representing the object on the map (Proxy)
 */
public class Annotation extends ClusterableAnnotation {

    /**
     * Starts false, so an annotation counts as a single item until setIsCluster(true) is called.
     */
    private boolean mIsCluster = false;
    private QuadRect mBelongingCluster;

    public Annotation(MapView mapView, Clusterable clusterable, String title,
                      String subDescription) {
        super(mapView, clusterable, title, subDescription);
    }

    public Annotation(MapView mapView, Clusterable clusterable, String title) {
        this(mapView, clusterable, title, null);
    }

    public void setIsCluster(boolean isCluster) {
        mIsCluster = isCluster;
    }

    @Override
    public boolean isCluster() {
        return mIsCluster;
    }

    public QuadRect getBelongingCluster() {
        return mBelongingCluster;
    }

    public void setBelongingCluster(QuadRect mBelongingCluster) {
        this.mBelongingCluster = mBelongingCluster;
    }

    @Override
    public String toString() {
        // The text comes from the wrapped clusterable, not from the title passed to the
        // constructor.
        return getClusterable().toString();
    }
}
