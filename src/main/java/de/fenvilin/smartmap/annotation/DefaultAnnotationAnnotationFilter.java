/*
 * A switchable filter that, once enabled, removes every item from the overlay it is given. It
 * never reports being configured, and configuring it yields no points. It starts disabled, so it
 * does nothing until setEnable(true) is called.
 */
package de.fenvilin.smartmap.annotation;

import de.fenvilin.smartmap.view.layers.AnnotationsOverlay;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class DefaultAnnotationAnnotationFilter implements SMAnnotationFilter {

    private boolean mEnabled = false;

    @Override
    public void filter(AnnotationsOverlay overlays) {
        if (mEnabled) {
            overlays.removeAllItems();
        }
    }

    @Override
    public boolean isEnabled() {
        return this.mEnabled;
    }

    @Override
    public boolean isConfigured() {
        return false;
    }

    @Override
    public List<GeoPoint> configure(String... filterIds) {
        // Returns a fresh empty list, so this filter adds no points to the box built by
        // configureAnnotationFilters.
        return new ArrayList<>();
    }

    @Override
    public void setEnable(boolean enable) {
        this.mEnabled = enable;
    }
}
