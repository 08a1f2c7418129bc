package de.fenvilin.smartmap.annotation.layers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.fenvilin.smartmap.annotation.DefaultAnnotationAnnotationFilter;
import de.fenvilin.smartmap.annotation.SMAnnotationFilter;
import de.fenvilin.smartmap.annotation.loading.SMLoadingProcessObserver;
import de.fenvilin.smartmap.clustering.ClusterViewFactory;
import de.fenvilin.smartmap.clustering.QuadRect;
import de.fenvilin.smartmap.clustering.QuadTree;
import de.fenvilin.smartmap.clustering.filter.ClusterableAnnotationFilter;
import de.fenvilin.smartmap.clustering.view.ClusterWithCount;
import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;
import de.fenvilin.smartmap.config.ClassDefaultConfig;
import de.fenvilin.smartmap.config.LayerConfig;
import de.fenvilin.smartmap.config.SMConfiguration;
import de.fenvilin.smartmap.model.SMPoi;
import de.fenvilin.smartmap.tiles.SMOrientation;
import de.fenvilin.smartmap.utils.LoadRemoteDataTask;
import de.fenvilin.smartmap.utils.RemoteDataLoadedCallback;
import de.fenvilin.smartmap.utils.SMLoadingCallback;
import de.fenvilin.smartmap.view.SMMapView;
import de.fenvilin.smartmap.view.layers.AnnotationsOverlay;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Base class for Annotation Layers. Base functionality includes:
 * - loading functions and registering loading callbacks
 * - how often new data fetches should be performed
 * - clustering and cluster view factories
 * - local caching
 */
public abstract class SMAnnotationLayer extends SMLogicalAnnotationLayer implements RemoteDataLoadedCallback, SMLoadingProcessObserver {

    /**
     * URL where the annotations are located
     */
    private URL mUrl;

    /**
     * Path to locally cached file
     */
    protected String mCacheFileName;


    /**
     * Last time a successful update of the data occured.
     */
    private long mAnnotationsUpdatedAt;


    /**
     * Update rate of the data
     */
    private long mDataUpdateInterval;

    /**
     * The annotations of this layer.
     */
    private List<? extends SMPoi> mAnnotations;

    /**
     * The filter for annotations
     */
    private SMAnnotationFilter mAnnotationFilter;

    /**
     * The OSMDroid annotation overlay to show the annotations.
     */
    private AnnotationsOverlay mAnnotationMapOverlay;

    /**
     * The last map orientation in which the overlay was updated.
     */
    private SMOrientation mLastClusteringOrientation;

    /**
     * Chooses the population path: when true, annotations go into mQuadTree and reach the overlay
     * only through doClustering; when false, they are added to the overlay directly.
     */
    private boolean mIsClustered;

    /**
     * Defines if and how the annotations should be clustered.
     */
    private ClusterableAnnotationFilter mFilter;

    /**
     * The task to load remote data. The task is necessary if the UI must be notified
     * when the loading of the remote data is finished.
     */
    protected LoadRemoteDataTask mCurrentLoadingTask;

    /**
     * The callback for the loading process. Is ends the status of the loading progress.
     */
    protected SMLoadingCallback mLoadingCallback;

    /**
     * The quad tree object used for clustering the annotations.
     */
    protected QuadTree mQuadTree;


    /**
     * The factory to create the view for the clusters
     */
    protected ClusterViewFactory mClusterViewFactory;

    /**
     * The drawable for the cluster view
     */
    private Drawable mClusterDrawable;



    /**
     * Disallows the display of details (Details button will be hidden)
     */
    private boolean mDisallowDetailButton;

    /**
     * Show the layer icon on the map near the annotations
     */
    private boolean mUseLayerIconOnMap;

    /**
     * Returns, if the details button should be displayed
     * @return
     */
    public boolean disallowDetailsButton() {
        return mDisallowDetailButton;
    }

    /**
     * Basic constructor.
     *
     * @param ctx
     */
    public SMAnnotationLayer(Context ctx, SMMapView mv, InfoWindow bubble) {
        super(ctx, mv, bubble);
        // Runs after the super constructor, so the filter and cache fields set here replace any
        // values assigned during super construction.
        initAnnotationLayer(mv);
    }

    /**
     * Constructor to create a layer out of the configuration data
     *
     * @param layerConfig
     * @param classDefaults
     * @param ctx
     * @param bubble
     * @throws MalformedURLException
     */
    public SMAnnotationLayer(LayerConfig layerConfig, ClassDefaultConfig classDefaults, Context ctx, SMMapView mv,  InfoWindow bubble) throws MalformedURLException, SMAnnotationLayerFactory.AnnotationLayerCreationFailedException {
        super(layerConfig, classDefaults, ctx, mv, bubble);
        initAnnotationLayer(mv);
    }

    /**
     * Initialize the annotation layer by creating the necessary objects. This method is called from the constructors.
     */
    private void initAnnotationLayer(SMMapView mv) {
        mAnnotationFilter = new DefaultAnnotationAnnotationFilter();
        mFilter = null;

        // Without a map view the orientation stays null, which doClustering treats as a changed
        // orientation.
        if(mv != null) {
            mLastClusteringOrientation = mv.getCurrentOrientation();
        }

        // Creates <poiBaseDir>/<layerId> so the cache file can be written there; an already
        // existing directory is left as it is.
        String baseDir = SMConfiguration.getPoiBaseDir().getAbsolutePath() + File.separator + getLayerId();
        File file = new File(baseDir);
        file.mkdirs();

        // Example: layer id "shops" gives <poiBaseDir>/shops/data.json.
        mCacheFileName = SMConfiguration.getPoiBaseDir() + File.separator + getLayerId() + File.separator + "data.json";
        // File.lastModified returns 0 when the cache file does not exist, so a layer without a
        // cache starts with needsReload() true.
        updateLastAnnotationUpdate();

        // Starts empty rather than null, so hasAnnotations() is false and loadData takes the cache
        // branch until data arrives.
        mAnnotations = new ArrayList<SMPoi>();
    }

    /**
     * Helper method to update the parameters from a layer config object.
     *
     * @param layerConfig The config for the layer.
     * @param classDefaults The class default configuration.
     */
    @Override
    public void updateAttributesFromConfig(LayerConfig layerConfig, ClassDefaultConfig classDefaults) throws MalformedURLException {
        super.updateAttributesFromConfig(layerConfig, classDefaults);

        String newURL = getUrl(layerConfig);

        // A null or empty URL keeps the previously set URL; a malformed one throws
        // MalformedURLException to the caller.
        if(newURL != null && newURL.length()!=0) {
            setURL(new URL(newURL));
        }

        // Precedence is a non-zero layer value, then the class default, then 0. A value of 0 from
        // any source becomes -1 (no periodic reload) in setDataUpdateInterval.
        if(layerConfig.updateIntervalSeconds != 0) {
            setDataUpdateInterval(layerConfig.updateIntervalSeconds);
        } else if(classDefaults!=null){
            setDataUpdateInterval(classDefaults.updateIntervalSeconds);
        } else {
            setDataUpdateInterval(0);
        }

        this.mIsClustered = layerConfig.clustered;

        if(mIsClustered) {
            // Built with the filter current at this point; setAnnotations builds a fresh tree
            // anyway.
            this.mQuadTree = new QuadTree(
                    this.getContext(),
                    SMConfiguration.getMapCenter(),
                    SMConfiguration.getMapHSize(),
                    SMConfiguration.getMapVSize(),
                    this.getClusterDrawable(),
                    this.getClusterViewFactory(),
                    this.mFilter);
        }

        mDisallowDetailButton = false;

        if(classDefaults!=null)
            mDisallowDetailButton = classDefaults.disallowDisclosureOnCallout;


        if(classDefaults != null) {
            // The class default is applied first, so a non-null layer value below overrides it.
            setUseLayerIconOnMap(classDefaults.useLayerIconOnMap);
        }


        if(layerConfig.useLayerIconOnMap != null) {
            setUseLayerIconOnMap(layerConfig.useLayerIconOnMap);
        }

        // A layer config value, when given, replaces the class default set above.
        if(layerConfig.disallowDisclosureOnCallout != null) {
            mDisallowDetailButton = layerConfig.disallowDisclosureOnCallout;
        }
    }

    /**
     * Build the download URL
     * @param layerConfig The configuration data for the layer.
     * @return The generated URL
     */
    private String getUrl(LayerConfig layerConfig) {
        // No separator is inserted: baseURL "pois/" with id "shops" gives "pois/shops.json", but
        // baseURL "pois" gives "poisshops.json".
        if(layerConfig.url == null && layerConfig.baseURL != null && layerConfig.id != null) {
            return layerConfig.baseURL + layerConfig.id +".json";
        }
        return layerConfig.url;
    }



    /**
     * Return the last modification date of the cache file
     * @return Modification date as long (msec since epoch time)
     */
    public long getCacheFileModificationDate() {
        File f = new File(mCacheFileName);
        // Returns 0 when the file does not exist.
        return f.lastModified();
    }

    public long getLastModifiedDate() {
        return getCacheFileModificationDate();
    }

    /**
     * Loads the data from the backend and parses the result.
     */
    public void loadData() {

        // Without a URL nothing happens, and the loading callback is not notified at all.
        if (this.getUrl() != null) {
            // Started before branching; the download path ends it in the failure callback or in
            // poiLoadingFinished.
            if(mLoadingCallback!=null)
                mLoadingCallback.activityStarted();

            // The task field is non-null while a download runs, which prevents a second concurrent
            // download. It is cleared on failure and in poiLoadingFinished.
            if (needsReload() && mCurrentLoadingTask == null) {
                mCurrentLoadingTask = new LoadRemoteDataTask(this.getUrl(), mCacheFileName, this);
                mCurrentLoadingTask.execute();
            }
            else if (this.getAnnotations() == null || this.getAnnotations().isEmpty()) {
                // Also reached when a reload is due but a task is already running. The existing
                // cache file is fed through the same completion path as a download.
                this.remoteDataLoadCompleted(true, new File(mCacheFileName));
            } else {
                if(mLoadingCallback!=null)
                    mLoadingCallback.activityEnded();
            }
        }
    }

    /**
     * Notifies the delegate that the URL loading has been completed. If data
     * was fetched successfully, the annotations will be added to the map.
     */
    @Override
    public void remoteDataLoadCompleted(boolean success, File dataFile) {
        // On success the timestamp comes from the cache file's modification time, so it reflects
        // when the file was written.
        if (success)
            updateLastAnnotationUpdate();
        // The task is kept on success; poiLoadingFinished clears it once parsing ends.
        if(success == false)
            this.mCurrentLoadingTask = null;

        if(!success && mLoadingCallback!=null)
            mLoadingCallback.activityEnded();
    }

    @Override
    public void remoteDataLoadCompleted(boolean success, byte[] data) {
        // Unlike the file variant, this one takes the current time, because no cache file is
        // involved.
        if (success)
            updateLastAnnotationUpdate(System.currentTimeMillis());
        if(success == false)
            this.mCurrentLoadingTask = null;

        if(!success && mLoadingCallback!=null)
            mLoadingCallback.activityEnded();
    }

    /**
     * Method called from the asynchronous POI data loading, if the data has
     * been parsed and fed into models.
     *
     * @param poi The loaded POIs (may be null).
     */
    @Override
    public void poiLoadingFinished(List<? extends SMPoi> poi) {
        // Called for both results: it always ends the activity and clears the task. A null list
        // keeps the previous annotations.
        if(mLoadingCallback!=null)
            mLoadingCallback.activityEnded();

        this.mCurrentLoadingTask = null;

        if (poi != null) {
            this.setAnnotations(poi);
        }

        if(this.isEnabled()) {
            this.addOverlayToMapView();
        }
    }

    /**
     * Return the URL of the annotation layer.
     * @return URL for data of the layer.
     */
    public URL getUrl() {
        return mUrl;
    }

    /**
     * Set the URL where the annotations are located.
     *
     * @param url
     */
    public void setURL(URL url) {
        mUrl = url;
    }

    /**
     * Sets the update interval to fetch new annotations.
     *
     * @param dataUpdateInterval
     */
    public void setDataUpdateInterval(long dataUpdateInterval) {
        // The interval is in seconds. A value of 0 is stored as -1, which needsReload reads as
        // "load once, never refresh".
        if (dataUpdateInterval != 0) {
            mDataUpdateInterval = dataUpdateInterval;
        } else
            mDataUpdateInterval = SMConfiguration.DO_NOT_UPDATE_INTERVAL_VALUE;
    }

    /**
     * Check if the annotations for the annotation layer need to be reloaded.
     * @return True if the term from the last data load + data update interval
     * is in the past.
     */
    public boolean needsReload() {
       // 0 means no successful load and no cache file yet. Example: an interval of 300 reloads
       // once more than 300000 ms have passed; exactly 300000 ms does not.
       if(mAnnotationsUpdatedAt == 0)
           return true;
       else if(mDataUpdateInterval==SMConfiguration.DO_NOT_UPDATE_INTERVAL_VALUE)
           return false;
       else if(System.currentTimeMillis() - mAnnotationsUpdatedAt > mDataUpdateInterval*1000)
           return true;


       return false;
    }

    public long getAnnotationUpdateInterval() {
        return mDataUpdateInterval;
    }

    /**
     * Return the annotations.
     * @return List of all {@link SMPoi} objects associated with the layer.
     */
    public List<? extends SMPoi> getAnnotations() {
        return mAnnotations;
    }

    /**
     * Sets the annotations for this annotation layer to the passed
     * list.
     *
     * If there are any annotations already set, they will be replaced.
     *
     * @param annotations List of annotations.
     */
    public void setAnnotations(List<? extends SMPoi> annotations) {
        // Removes the old items first; otherwise the new ones would be added alongside them.
        if(this.getMapOverlay()!=null)
            this.getMapOverlay().removeAllItems();

        this.mAnnotations = annotations;
        // Rebuilt on every call, even when not clustered, so the tree never holds annotations from
        // a previous list. populateOverlay depends on it being set first.
        this.mQuadTree = new QuadTree(
                this.getContext(),
                SMConfiguration.getMapCenter(),
                SMConfiguration.getMapHSize(),
                SMConfiguration.getMapVSize(),
                this.getClusterDrawable(),
                this.getClusterViewFactory(),
                this.mFilter);

        populateOverlay(annotations);

        if(this.isEnabled()) {
            addOverlayToMapView();
        }

        if(mIsClustered && this.getMapView() != null) {
            this.getMapView().doClustering();
        }

        invalidateMapView();
    }

    public void populateOverlay(List<? extends SMPoi> annotations) {

        // Sized for the unclustered case; in clustered mode this list stays empty.
        ArrayList<ClusterableAnnotation> items = new ArrayList(annotations.size());
        AnnotationsOverlay o = this.getMapOverlay();
        //prepare and prefetch
        for(SMPoi poi: annotations) {
            // Must run before the icon check below, which reads the POI's icon state.
            poi.prepareShow(this.getContext());

            // POIs that need their own remote icon are skipped until that icon is present.
            if (!poi.hasIndividualRemoteMapIcon() || poi.getMapIcon()!=null) {
                if(mIsClustered) {
                    mQuadTree.insertAnnotation(poi.getOverlayItem(this.getContext(), this.getMapView()));
                } else {
                    items.add(poi.getOverlayItem(this.getContext(), this.getMapView()));
                }
            }
        }

        // Without an overlay the list is discarded; clustered annotations remain in the quad tree.
        if(o!=null)
            o.addItems(items);
    }

    /**
     * Do the clustering of the annotations.
     *
     * @param zoomLevel
     * @param area
     */
    @Override
    public void doClustering(int zoomLevel, QuadRect area) {
        super.doClustering(zoomLevel, area);
        if ((this.getMapOverlay() != null) && this.hasAnnotations() && isEnabled()) {

            if(mIsClustered) {
                // Reapplied on every pass, so filter changes take effect at the next clustering.
                mQuadTree.reapplyFilter();
                // Example: map zoom 14 with an offset of 2 queries the tree at level 16.
                int zoom = zoomLevel + SMConfiguration.getClusterZoomLevelOffset();
                List<ClusterableAnnotation> annotations = (List<ClusterableAnnotation>) mQuadTree.getAnnotationsInArea(getMapView(), zoom, area);

                // The overlay content is replaced entirely with the annotations visible in the
                // area.
                this.getMapOverlay().removeAllItems();
                this.getMapOverlay().addItems(annotations);
            } else {
                //check if the orientation changed (initially mLastClusteringOrientation is null)
                boolean doReinitializeOverlays = false;
                // In unclustered mode this only records the orientation; the overlay itself is not
                // changed.
                if (mLastClusteringOrientation == null) {
                    doReinitializeOverlays = true;
                } else {
                    SMOrientation currentOrientation = this.getMapView().getCurrentOrientation();
                    if (mLastClusteringOrientation != currentOrientation) {
                        doReinitializeOverlays = true;
                    }
                }

                if (doReinitializeOverlays) {
                    mLastClusteringOrientation = this.getMapView().getCurrentOrientation();
                }
            }
        }
    }

    /**
     * Get the timestamp when the annotations were loaded the last time.
     * @return
     */
    public long getAnnotationsUpdatedAt() {
        return mAnnotationsUpdatedAt;
    }

    /**
     * Sets the annotations updated at time to the modification date of the cache file.
     */
    public void updateLastAnnotationUpdate() {
        updateLastAnnotationUpdate(getCacheFileModificationDate());
    }

    /**
     * Set the annotations updated at date to the value that is passed.
     * @param timestamp
     */
    public void updateLastAnnotationUpdate(long timestamp) {
        mAnnotationsUpdatedAt = timestamp;
    }

    /**
     * Get the filter for clustering.
     * @return the filter object.
     */
    public ClusterableAnnotationFilter getFilter() {
        return mFilter;
    }

    /**
     * Sets the filter for the annotations. Set to null for disabling
     * the filter.
     * @param filter The filter object (can be null)
     */
    public void setFilter(ClusterableAnnotationFilter filter) {
        this.mFilter = filter;
        // Without a quad tree yet, the filter is handed to it when setAnnotations builds it.
        if (this.mQuadTree != null) {
            this.mQuadTree.setFilter(this.mFilter);
        }
    }

    /**
     * Return true if the annotations are shown in clustered fashion.
     * @return True if clustering is enabled.
     */
    public boolean isClustered() {
        return mIsClustered;
    }

    /**
     * Sets the clustered state of the annotation layer.
     *
     * Currently this will not update the view. It can be used for
     * layers that don't have a layer automatically set (pre-assembled
     * layers)
     *
     *
     *
     * @param clustered True if annotations should be handled as clustered.
     */
    public void setIsClustered(boolean clustered) {
        // Only the flag changes; the quad tree and the overlay are not rebuilt.
        this.mIsClustered = clustered;
    }

    /**
     * Set the LoadingCallback for the loading process.
     * @param loadingCallback
     */
    public void setLoadingCallback(SMLoadingCallback loadingCallback) {
        mLoadingCallback = loadingCallback;
    }

    /**
     * Gets the current set loading callback.
     *
     * @return
     */
    public SMLoadingCallback getLoadingCallback() {
        return mLoadingCallback;
    }

    /**
     * Checks if there is data to be loaded.
     * @return
     */
    public boolean isLoading() {
        return mLoadingCallback == null ? false : mLoadingCallback.status();
    }

    /**
     * Get the name of the local cache file
     * @return The name of the file where the cached data is located.
     */
    public String getCacheFileName() {
        return mCacheFileName;
    }

    /**
     * Set the annotation filter.
     * @param filter The filter to apply to the overlay items.
     */
    public void setAnnotationFilter(SMAnnotationFilter filter) {
        mAnnotationFilter = filter;
    }

    public SMAnnotationFilter getAnnotationFilter() {
        return mAnnotationFilter;
    }

    /**
     * Return the annotations as overlay owned by this object.
     * This method should be used to retrieve the overlay from this
     * object.
     * @return The internal annotation overlay.
     */
    public AnnotationsOverlay getMapOverlay() {
        return mAnnotationMapOverlay;
    }

    /**
     * Check if the annotation layer has any annotations
     * @return True if there are any annotations in the layer (pre-filtering)
     */
    public boolean hasAnnotations() {
        return mAnnotations !=null && !mAnnotations.isEmpty();
    }

    /**
     * Set if this layer should be shown on the map.
     *
     * If the layer's annotations were not loaded before
     * this method will load them and then show them on the map.
     * If they have been already on the map, they will reenter themselves
     * on the map.
     *
     * @param enabled Enabled flag
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if(enabled) {
            // The overlay exists before loading, so data taken from the cache can be shown right
            // away.
            addOverlayToMapView(); //creates the overlay if necessary

            loadData();
        } else if(getMapOverlay() == null) {
            // When disabling before any overlay exists, one is still created so later calls find
            // it.
            this.initializeAnnotationOverlay();
        } else {
            //remove the overlay from the map view
            if(getMapView() != null) {
                getMapView().getOverlays().remove(getMapOverlay());
            }
        }

        invalidateMapView();
    }

    public void invalidateMapView() {
        if(getMapView()!=null){
            getMapView().invalidateClustering();
            getMapView().invalidate();
        }
    }


    /**
     * Initialize the annotation overlays.
     *
     */
    private void initializeAnnotationOverlay() {
        this.mAnnotationMapOverlay = this.initOverlay();
    }

    /**
     * Add the overlay to the map view.
     */
    private void addOverlayToMapView() {
        if(getMapView()!=null) {

            if(this.getMapOverlay() == null) {
                initializeAnnotationOverlay();
            }

            // Removing first keeps the overlay from being listed twice, since the overlay list
            // accepts duplicates.
            resetFilteredAnnotationMapOverlay();

            AnnotationsOverlay mapOverlay = getMapOverlay();

            // The annotation filter is reapplied every time the overlay is added.
            if (mAnnotationFilter.isEnabled()) {
                mAnnotationFilter.filter(mapOverlay);
            }

            getMapView().getOverlays().add(mapOverlay);
        }
    }

    /**
     * Reset the filtered Annotation map overlay.
     * This method will remove the overlay from the
     * map view.
     */
    private void resetFilteredAnnotationMapOverlay() {
        // Requires a non-null map view; the only caller checks this.
        getMapView().getOverlays().remove(this.getMapOverlay());
    }

    /**
     * Override the default setter for the MapView to enable loading and update the annotations
     * if necessary.
     *
     * @param mv The map view this layer is associated with.
     */
    @Override
    public void setMapView(SMMapView mv) {
        super.setMapView(mv);

        // Reset so the next clustering pass records the new view's orientation.
        mLastClusteringOrientation = null;

        if(mv!=null && isEnabled()) {
            // Data is loaded only when due, but the overlay is attached to the new view in either
            // case.
            if(needsReload()){
                loadData();
            }
            this.addOverlayToMapView();
        }
    }

    /**
     * Notifies the layer that the map icon has been loaded.
     *
     * This is important when the layer could not be loaded offline and
     * the overlay was not yet created. After the marker icon for the layer
     * has arrived, the overlay and content annotation can be created now.
     *
     *
     */
    @Override
    public void mapIconLoaded(){
        super.mapIconLoaded();

        // An overlay that could not be created earlier is created now that the icon exists.
        if(mAnnotationMapOverlay == null) {
            this.initializeAnnotationOverlay();

            if(isEnabled()) {
                this.addOverlayToMapView();
            }
        } else if(mAnnotations != null && !mAnnotations.isEmpty()) {
            //let each POI pick up newly loaded map icons
            for(SMPoi poi: mAnnotations){
                poi.checkForNewMapIcon();
            }
        }
    }

    /**
     * Returns the default cluster view factory defined for the annotation type.
     *
     * @return
     */
    public ClusterViewFactory getClusterViewFactory() {
        if(mClusterViewFactory == null) {
            // Created lazily, so a factory set before first use replaces this default.
            mClusterViewFactory = new ClusterWithCount.Factory();
        }

        return mClusterViewFactory;
    }

    /**
     * Override the used cluster view factory.
     * @param factory
     */
    public void setClusterViewFactory(ClusterViewFactory factory) {
        mClusterViewFactory = factory;
    }

    /**
     * Returns the layer specific drawable for the cluster view.
     *
     * @return
     */
    public Drawable getClusterDrawable() {
        return mClusterDrawable;
    }

    /**
     * Sets the cluster drawable for the layer
     *
     * @param d
     */
    public void setClusterDrawable(Drawable d) {
        mClusterDrawable = d;

        if(this.isClustered()) {
            // Requires mQuadTree to exist whenever the layer is clustered.
            this.mQuadTree.setClusterMarker(this.getClusterDrawable());
        }
    }

    /**
     * Override the callback method for when the user presses the
     * annotation callout button. This method passes the item to the
     * correct presentation object (e.g. Annotation detail view).
     *
     * For implementation please look in one of the libraries methods.
     *
     * @param item The tapped overlay item.
     * @param ctx  The parent activity context.
     */
    public abstract void handleItemSelected(SMPoi item, Context ctx);

    /**
     * Initialize the overlay object. The actual implementation depends on
     * the desired functions to be available and the type of annotation.
     *
     * @return The new overlay instance.
     */
    protected abstract AnnotationsOverlay initOverlay();

    public boolean isUseLayerIconOnMap() {
        return mUseLayerIconOnMap;
    }

    public void setUseLayerIconOnMap(boolean mUseLayerIconOnMap) {
        this.mUseLayerIconOnMap = mUseLayerIconOnMap;
    }
}
