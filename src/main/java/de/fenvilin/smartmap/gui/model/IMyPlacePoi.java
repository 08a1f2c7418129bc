/*
 * Declares one contract for a place entry: exposing its name.
 */
package de.fenvilin.smartmap.gui.model;

public interface IMyPlacePoi {
    String getName();
}
