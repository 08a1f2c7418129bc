/*
 * Contract for objects that take their filterable properties from a given clusterable annotation.
 */
package de.fenvilin.smartmap.clustering.filter;

import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;

public interface FilterableObject {
    void extractFilterableProperties(ClusterableAnnotation clusterableAnnotation);
}
