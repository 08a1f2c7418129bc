/*
 * Keeps an ordered list of logical annotation layers, builds them from config through the factory
 * singleton, and runs bulk operations across them. Each SMAnnotationLayer gets a progress monitor
 * that reports back to this manager, so updateProgress can turn many per-layer loading changes
 * into one start and one end call on a single SMLoadingCallback. Enabled flags go into and come
 * out of a Bundle under keys of the form layer id plus ".enabled". Filter operations run through
 * nested sublayers down to their annotation layers. Subclasses supply the layer package name,
 * which the factory needs before any layer is created.
 */
package de.fenvilin.smartmap.annotation;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.internal.util.Predicate;

import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayer;
import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayerFactory;
import de.fenvilin.smartmap.annotation.layers.SMLogicalAnnotationLayer;
import de.fenvilin.smartmap.clustering.Clusterer;
import de.fenvilin.smartmap.clustering.QuadRect;
import de.fenvilin.smartmap.config.AnnotationConfig;
import de.fenvilin.smartmap.config.ClassDefaultConfig;
import de.fenvilin.smartmap.config.LayerConfig;
import de.fenvilin.smartmap.utils.SMLoadingCallback;
import de.fenvilin.smartmap.utils.SMProgressMonitorCallback;
import de.fenvilin.smartmap.view.SMInfoBubble;
import de.fenvilin.smartmap.view.SMMapView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Helper to add any type of {@link SMAnnotationLayer } as {@link AnnotationsOverlay} with all need methods.
 */
public abstract class SMAnnotationLayerManager implements Clusterer, SMProgressMonitorCallback.ProgressListener {

    /**
     * Gets activityStarted or activityEnded only when the combined loading state flips. When it is
     * null, updateProgress still tracks the state and logs it.
     */
    private SMLoadingCallback mLayerLoadingCallback;
    /**
     * The combined state seen at the last updateProgress call. It starts false, so the first time
     * a layer is reported loading, activityStarted fires.
     */
    private boolean mLastAnyLayerLoading = false;

    /**
     * A predicate that also builds up a value across its apply calls, read through getResult once
     * the traversal is done. configureAnnotationFilters uses it to gather points from every
     * filter.
     */
    public interface CachedPredicate<T, P> extends Predicate<P> {
        T getResult();
    }

    /**
     * Holds only top-level layers, in order; sublayers are reached through getSubLayers.
     * getAnnotationLayers hands out this same list.
     */
    private List<SMLogicalAnnotationLayer> mLayers = new ArrayList<>();

    //mapView. It must be set.
    protected SMMapView mMapView;
    /**
     * The bubble shared by the layers. It stays null when no bubble is passed in and the default
     * layout is not found.
     */
    private SMInfoBubble mBubbleInfoWindow;


    /**
     * Uses no custom bubble and no saved state, so the default bubble layout is looked up and each
     * layer's config flag decides whether it starts enabled.
     */
    public SMAnnotationLayerManager(AnnotationConfig annoConfig, Context ctx, SMMapView mapView) {
        this(annoConfig, ctx, mapView, null, null);
    }


    /**
     * The order matters. mMapView and the bubble must be set before initFromJSON, because both go
     * to each layer the factory creates. getLayerPackageName runs here inside the superclass
     * constructor, so a subclass implementation cannot rely on its own instance fields yet.
     */
    public SMAnnotationLayerManager(AnnotationConfig annoConfig, Context ctx, SMMapView mapView, SMInfoBubble infoBubble, Bundle savedLayerEnabledState) {
        mMapView = mapView;
        ClassDefaultConfig classDefaults = annoConfig.classDefaults;
        SMAnnotationLayerFactory.initializeInstance(classDefaults, ctx, this.getLayerPackageName());

        String packageName = ctx.getPackageName();

        //init default InfoWindow:
        if (infoBubble == null) {
            // getIdentifier resolves the layout by name within the app's package and returns 0
            // when no such resource exists.
            int layoutResId = ctx.getResources().getIdentifier("layout/bonuspack_bubble", null, packageName);
            // A missing layout is only logged. The bubble stays null, and every layer is created
            // with a null bubble.
            if (layoutResId == 0) {
                Log.e("BONUSPACK", "ItemizedOverlayWithBubble: layout/bonuspack_bubble not found in " + packageName);
            } else {
                mBubbleInfoWindow = new SMInfoBubble(layoutResId, mapView);
            }
        } else {
            mBubbleInfoWindow = infoBubble;
        }

        this.initFromJSON(annoConfig, savedLayerEnabledState);
    }

    /**
     * Each LayerConfig produces at most one layer, and a null from the factory is skipped. The
     * constructor calls this without declaring the exception, so it is unchecked. If it is thrown,
     * layers built earlier stay in mLayers. A second call appends layers and does not clear the
     * list.
     */
    public void initFromJSON(AnnotationConfig annoConfig, Bundle layerEnabledState) throws SMAnnotationLayerFactory.AnnotationLayerCreationFailedException {
        List<LayerConfig> availableLayers = annoConfig.availableLayers;
        for (LayerConfig layerConfig : availableLayers) {
            SMLogicalAnnotationLayer layer = SMAnnotationLayerFactory.instance().createLayerFromConfig(mMapView, layerConfig, this.mBubbleInfoWindow);
            if (layer != null) {
                // With a saved Bundle, the config's enabled flag is ignored. Only saved flags
                // re-enable layers, in restoreLayerEnabledState.
                // The layer is listed and heard before it is enabled, so the loading it starts
                // is seen by isAnyLayerLoading and reported to the loading callback.
                setupLayerLoadingCallback(layer);
                mLayers.add(layer);
                if(layerEnabledState == null && layerConfig.enabled){
                    layer.enable();
                }
            }
        }

        // Restoring runs after the loop so that every configured layer is in mLayers before any
        // saved flag is looked up.
        if (layerEnabledState != null) {
            restoreLayerEnabledState(layerEnabledState);
        }
    }

    public abstract String getLayerPackageName();


    /**
     * Only turns layers on. A missing key reads as false and leaves that layer unchanged. It
     * covers top-level layers and one level of sublayers. For example, a layer with id "parking"
     * is enabled only if "parking.enabled" was saved as true.
     */
    private void restoreLayerEnabledState(Bundle layerEnabledState) {
        for (SMLogicalAnnotationLayer layer : mLayers) {
            if (layerEnabledState.getBoolean(layer.getLayerId() + ".enabled", false)) {
                layer.setEnabled(true, false);
            }
            if (layer.hasSubLayers()) {
                for (SMLogicalAnnotationLayer subLayer : layer.getSubLayers()) {
                    if (layerEnabledState.getBoolean(subLayer.getLayerId() + ".enabled", false)) {
                        subLayer.setEnabled(true, false);
                    }
                }
            }
        }
    }

    /**
     * Writes one flag for each top-level layer and each direct sublayer; deeper levels are not
     * saved. Two layers with the same id share one key, and the one written later wins.
     */
    public void saveLayerEnabledState(Bundle outState) {
        for (SMLogicalAnnotationLayer layer : mLayers) {
            outState.putBoolean(layer.getLayerId() + ".enabled", layer.isEnabled());
            if (layer.hasSubLayers()) {
                for (SMLogicalAnnotationLayer subLayer : layer.getSubLayers()) {
                    outState.putBoolean(subLayer.getLayerId() + ".enabled", subLayer.isEnabled());
                }
            }
        }
    }

    /**
     * Only an SMAnnotationLayer has a loading callback, so other layers are skipped. Only the
     * layer passed in is hooked, not its sublayers. Any callback already set must be an
     * SMProgressMonitorCallback, or the cast throws ClassCastException. Reusing that callback
     * keeps its existing listeners.
     */
    private void setupLayerLoadingCallback(SMLogicalAnnotationLayer layer) {
        if(!(layer instanceof SMAnnotationLayer)) {
            return;
        }
        SMAnnotationLayer annotationLayer = (SMAnnotationLayer) layer;
        SMProgressMonitorCallback callback = (SMProgressMonitorCallback) annotationLayer.getLoadingCallback();
        if (callback == null) {
            // When the layer has no callback yet, a new monitor is attached so this manager can
            // hear the layer's progress.
            callback = new SMProgressMonitorCallback(null);
            annotationLayer.setLoadingCallback(callback);
        }
        callback.addProgressListener(this);
    }

    /**
     * Hooks up loading reports, then appends the layer. It does not enable the layer.
     */
    public void addAnnotationLayer(SMLogicalAnnotationLayer layer) {
        setupLayerLoadingCallback(layer);
        this.mLayers.add(layer);
    }


    /**
     * location follows List.add index rules. An index outside 0..size throws
     * IndexOutOfBoundsException after the listener has already been attached.
     */
    public void addAnnotationLayer(int location, SMLogicalAnnotationLayer layer) {
        setupLayerLoadingCallback(layer);
        this.mLayers.add(location, layer);
    }

    public void addAnnotationLayers(List<SMLogicalAnnotationLayer> layers) {
        for (SMLogicalAnnotationLayer layer : layers) {
            setupLayerLoadingCallback(layer);
        }
        this.mLayers.addAll(layers);
    }

    public void addAnnotationLayers(int location, List<SMLogicalAnnotationLayer> layers) {
        for (SMLogicalAnnotationLayer layer : layers) {
            setupLayerLoadingCallback(layer);
        }
        this.mLayers.addAll(location, layers);
    }

    /**
     * Matches ids without regard to case, removes every match, and looks only at top-level layers.
     * The removed layers keep their loading callbacks and enabled state.
     */
    public void removeAnnotationLayerById(String layerId){
        Iterator<? extends SMLogicalAnnotationLayer> iterator = mLayers.iterator();
        while (iterator.hasNext()) {
            SMLogicalAnnotationLayer layer = iterator.next();
            if (layer.getLayerId().equalsIgnoreCase(layerId)) {
                iterator.remove();
            }
        }
    }

    public boolean removeAnnotationLayer(SMLogicalAnnotationLayer layer) {
        // Replaces the layer's callback with null, which drops the monitor attached by
        // setupLayerLoadingCallback. Removal then uses equals and looks only at the top-level
        // list.
        if (layer instanceof SMAnnotationLayer) {
            ((SMAnnotationLayer) layer).setLoadingCallback(null);
        }
        return this.mLayers.remove(layer);
    }

    /**
     * The lookup by id searches sublayers too, but removeAnnotationLayer takes layers out of the
     * top level only. position applies to the list after the old layer is removed. For example, if
     * the old layer sat at index 1 and position is 3, the new layer lands at index 3 of the
     * shortened list and takes over the old layer's enabled flag. With no match, the new layer is
     * set disabled.
     */
    public void addOrUpdateAnnotationLayer(int position, SMLogicalAnnotationLayer layerToUpdate) {
        boolean isEnabled = false;
        SMLogicalAnnotationLayer existingLayer = getAnnotationLayerFor(layerToUpdate.getLayerId());
        if (existingLayer != null) {
            // The flag is read before disable, because disable would change what isEnabled
            // reports.
            isEnabled = existingLayer.isEnabled();
            existingLayer.disable();
            this.removeAnnotationLayer(existingLayer);
        }
        this.addAnnotationLayer(position, layerToUpdate);
        layerToUpdate.setEnabled(isEnabled);
    }

    /**
     * Sets the flag on the filter of every leaf annotation layer, however deeply nested. apply
     * returns false because only the side effect matters here.
     */
    public void enableAnnotationFilters(final boolean enable) {

        this.applyPredicateOnAnnotationFilters(mLayers, new Predicate<SMAnnotationLayer>() {
            @Override
            public boolean apply(SMAnnotationLayer layer) {
                layer.getAnnotationFilter().setEnable(enable);
                refreshLayer(layer);
                return false;
            }

            /**
             * re-enable an enabled layer so that the filter changes are taken into account
             */
            private void refreshLayer(SMAnnotationLayer layer) {
                // Disabled layers are left alone; an enabled layer is enabled again so that its
                // content is rebuilt with the new filter setting.
                if (layer.isEnabled()) {
                    layer.enable();
                }
            }
        });
    }

    /**
     * Passes the same ids to each leaf filter, collects every point they return, and returns the
     * box that BoundingBox.fromGeoPoints builds around them. A new predicate is made on each call,
     * so points never carry over between calls.
     */
    public BoundingBox configureAnnotationFilters(final String... filterIds) {
        CachedPredicate<List<GeoPoint>, SMAnnotationLayer> predicate = new CachedPredicate<List<GeoPoint>, SMAnnotationLayer>() {
            private List<GeoPoint> cache = new ArrayList<>();

            @Override
            public boolean apply(SMAnnotationLayer layer) {
                List<GeoPoint> geoPoints = layer.getAnnotationFilter().configure(filterIds);
                for (GeoPoint geoPoint : geoPoints) {
                    // Null entries are dropped so that only real points reach fromGeoPoints.
                    if (geoPoint != null) {
                        cache.add(geoPoint);
                    }
                }
                return false;
            }

            @Override
            public List<GeoPoint> getResult() {
                return this.cache;
            }
        };

        this.applyPredicateOnAnnotationFilters(mLayers, predicate);
        List<GeoPoint> pois = predicate.getResult();
        // The raw cast holds because the cache is created as an ArrayList.
        BoundingBox boundingBox = BoundingBox.fromGeoPoints((ArrayList) pois);
        return boundingBox;
    }

    /**
     * True if at least one leaf annotation layer's filter is enabled. The traversal still visits
     * every layer.
     */
    public boolean isFilterEnabled() {

        boolean isFilterEnabled = this.applyPredicateOnAnnotationFilters(mLayers, new Predicate<SMAnnotationLayer>() {

            @Override
            public boolean apply(SMAnnotationLayer layer) {
                return layer.getAnnotationFilter().isEnabled();
            }
        });

        return isFilterEnabled;
    }

    /**
     * True if at least one leaf annotation layer's filter reports being configured.
     */
    public boolean isFilterConfigured() {

        boolean isFilterConfigured = this.applyPredicateOnAnnotationFilters(mLayers, new Predicate<SMAnnotationLayer>() {
            @Override
            public boolean apply(SMAnnotationLayer layer) {
                return layer.getAnnotationFilter().isConfigured();
            }
        });

        return isFilterConfigured;
    }

    /**
     * Returns the OR of the predicate over the leaf annotation layers, without stopping early, so
     * predicates with side effects reach every leaf. A layer with sublayers is never tested
     * itself; its sublayers are tested instead, to any depth. Non-annotation leaves are skipped.
     * For example, [group(A false, B true), C false] gives true.
     */
    private boolean applyPredicateOnAnnotationFilters(List<? extends SMLogicalAnnotationLayer> layers, Predicate<SMAnnotationLayer> predicate) {
        boolean predicateHeld = false;
        for (SMLogicalAnnotationLayer layer : layers) {
            if (layer.hasSubLayers()) {
                if (applyPredicateOnAnnotationFilters(layer.getSubLayers(), predicate))
                    predicateHeld = true;
            }
            else if (!(layer instanceof  SMAnnotationLayer)) {
               continue;
            }
            else if (predicate.apply((SMAnnotationLayer) layer)) {
                predicateHeld = true;
            }
        }
        return predicateHeld;
    }

    public List<SMLogicalAnnotationLayer> getAnnotationLayers() {
        return this.mLayers;
    }

    /**
     * Needs an exact class match, so subclasses do not count, and looks only at top-level layers.
     * Returns the first match in list order, or null.
     */
    public SMLogicalAnnotationLayer getAnnotationLayerFor(Class klass) {
        Iterator<SMLogicalAnnotationLayer> iterator = mLayers.iterator();
        while (iterator.hasNext()){
            SMLogicalAnnotationLayer layer = iterator.next();
            if (klass == layer.getClass()) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Same exact-class, top-level rule, but returns every match; the list is empty when none
     * match.
     */
    public List<SMLogicalAnnotationLayer> getAnnotationLayersFor(Class klass) {

        List<SMLogicalAnnotationLayer> results = new ArrayList<>();
        for (SMLogicalAnnotationLayer layer : mLayers) {
            if (klass == layer.getClass()) {
                results.add(layer);
            }
        }
        return results;
    }

    /**
     * Searches the whole tree depth first, comparing ids with case-sensitive equals.
     */
    public SMLogicalAnnotationLayer getAnnotationLayerFor(String poiLayerId) {
        return this.getAnnotationLayerFor(poiLayerId, mLayers);
    }

    /**
     * A layer's sublayers are searched before its own id is compared. So a sublayer that shares
     * its parent's id is returned instead of the parent.
     */
    private SMLogicalAnnotationLayer getAnnotationLayerFor(String poiLayerId, List<? extends SMLogicalAnnotationLayer> layers) {
        for(SMLogicalAnnotationLayer layer : layers) {
            List<? extends SMLogicalAnnotationLayer> sublayers = layer.getSubLayers();
            if(sublayers != null && !sublayers.isEmpty()) {
                SMLogicalAnnotationLayer annotationLayerFor = getAnnotationLayerFor(poiLayerId, sublayers);
                if(annotationLayerFor != null){
                    return annotationLayerFor;
                }
            }
            if(layer.getLayerId().equals(poiLayerId)) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Layers get the new view and the given info window only when the view instance changes. The
     * shared bubble gets the view but never the infoWindow argument.
     */
    public void setMapView(SMMapView mView, InfoWindow infoWindow) {
        boolean mapViewChanged = mView != mMapView;
        if (mapViewChanged) {
            for(SMLogicalAnnotationLayer layer : mLayers) {
                layer.setMapView(mView);
                layer.setInfoWindow(infoWindow);
            }
            mMapView = mView;
        }
        // Runs even when the view is unchanged, so the shared bubble always follows the given
        // view. Without the bubble layout there is no shared bubble.
        if (mBubbleInfoWindow != null) {
            mBubbleInfoWindow.setMapView(mView);
        }
    }

    /**
     * Does nothing until a map view is set. Only top-level layers are called here; their sublayers
     * are left to each layer's own doClustering.
     */
    @Override
    public void doClustering(int zoomLevel, QuadRect area) {
        if (mMapView != null) {
            // group layers are clustered even when disabled
            for (SMLogicalAnnotationLayer layer : mLayers) {
                if (!layer.isEnabled() && !layer.isGroupLayer()) {
                    continue;
                }
                layer.doClustering(zoomLevel, area);
            }
        }
    }

    /**
     * @return the default InfoWindow used for items.
     */
    public InfoWindow getSharedInfoWindow() {
        return mBubbleInfoWindow;
    }

    public void disableAllAnnotationLayer() {
        for (SMLogicalAnnotationLayer layer : mLayers) {
            layer.disable();
        }
    }

    public void enableAllAnnotationLayer() {
        for (SMLogicalAnnotationLayer layer : mLayers) {
            layer.enable();
        }
    }

    /**
     * The new callback is not told the current state. It hears only the next flip detected by
     * updateProgress.
     */
    public void setLayerLoadingCallback(SMLoadingCallback callback) {
        mLayerLoadingCallback = callback;
    }


    /**
     * Reacts only to changes in the combined state. For example, the first layer starting to load
     * flips false to true and calls activityStarted. Further reports while any layer is still
     * loading call nothing. When the last one finishes, activityEnded is called once.
     */
    @Override
    public void updateProgress() {
        boolean anyLayerLoading = isAnyLayerLoading();
        Log.d("smartmap", "any layer loading: " + anyLayerLoading);
        if (anyLayerLoading != mLastAnyLayerLoading && mLayerLoadingCallback != null) {
            if (anyLayerLoading) mLayerLoadingCallback.activityStarted();
            else mLayerLoadingCallback.activityEnded();
        }
        // Updated even when no callback is set, so a callback set later reports only changes from
        // the current state.
        mLastAnyLayerLoading = anyLayerLoading;
    }


    /**
     * Returns true as soon as it finds a loading SMAnnotationLayer. It checks top-level annotation
     * layers and one level of sublayers under other layers; deeper levels are not checked.
     */
    public boolean isAnyLayerLoading() {
        for (SMLogicalAnnotationLayer layer : mLayers) {
            if (layer instanceof SMAnnotationLayer) {
                SMAnnotationLayer annoLayer = (SMAnnotationLayer) layer;
                if (annoLayer.isLoading()) {
                    return true;
                }
            } else if (layer.hasSubLayers()) {
                List<? extends SMLogicalAnnotationLayer> sublayers = layer.getSubLayers();
                for (SMLogicalAnnotationLayer sublayer : sublayers) {
                    if (sublayer instanceof SMAnnotationLayer) {
                        SMAnnotationLayer annoLayer = (SMAnnotationLayer) sublayer;
                        if (annoLayer.isLoading()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
