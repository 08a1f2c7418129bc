/*
 * Contract for running clustering at a given zoom level over a rectangular map area.
 */
package de.fenvilin.smartmap.clustering;

public interface Clusterer {
    public void doClustering(int zoomLevel, QuadRect boundingBox);
}
