/*
 * Contract for a per-layer filter that can be switched on or off, configured by filter ids that
 * yield points, and applied to an overlay.
 */
package de.fenvilin.smartmap.annotation;

import de.fenvilin.smartmap.view.layers.AnnotationsOverlay;

import java.util.List;

import org.osmdroid.util.GeoPoint;

public interface SMAnnotationFilter {
    public void filter(AnnotationsOverlay overlays);

    public boolean isEnabled();

    public boolean isConfigured();

    public List<GeoPoint> configure(String... filterIds);

    public void setEnable(boolean enable);

}
