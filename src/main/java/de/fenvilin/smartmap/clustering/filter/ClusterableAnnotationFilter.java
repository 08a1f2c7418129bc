/*
 * Contract for filtering clusterable annotations, either a whole list at once through apply or one
 * annotation through matches, plus a reset hook.
 */
package de.fenvilin.smartmap.clustering.filter;

import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;

import java.util.Collection;
import java.util.List;

public interface ClusterableAnnotationFilter {
    Collection<? extends ClusterableAnnotation> apply(List<ClusterableAnnotation> clusterables);

    boolean matches(ClusterableAnnotation annotation);

    void reset();
}
