/*
 * Map view that keeps the map's orientation, the scroll limits derived from it, the chosen base
 * and overlay layer names, and a throttled clustering pass over annotations. Changing orientation
 * stores it, hands it to SMProjection, recomputes the scroll limits from the configured tile
 * bounds, notifies registered listeners and stops the scroller. Drawing calls doClustering at most
 * once per configured interval. doClustering runs the clusterer only when the zoom level differs
 * from the last pass, and scrolling resets that level so the next pass runs. The clusterer
 * receives the zoom level and a QuadRect around the map centre built by getMapArea.
 */
package de.fenvilin.smartmap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import de.fenvilin.smartmap.R;
import de.fenvilin.smartmap.annotation.SMAnnotationLayerManager;
import de.fenvilin.smartmap.clustering.Clusterer;
import de.fenvilin.smartmap.clustering.QuadRect;
import de.fenvilin.smartmap.config.SMConfiguration;
import de.fenvilin.smartmap.tiles.SMOrientation;
import de.fenvilin.smartmap.tiles.SMTileSource;
import de.fenvilin.smartmap.view.listener.SMOrientationListener;
import de.fenvilin.smartmap.view.overlay.SMOverlayManager;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.SMProjection;
import org.osmdroid.views.overlay.OverlayManager;

/**
 * This is a map view based on SMBoundedMapView.
 *
 * It adds support for orientation change (and the bounding
 * box handling that comes with that change), and extends the functionality to handle layers and
 * clustering.
 *
 */
public class SMMapView extends SMBoundedMapView {

    /**
     * Only the field's starting value; initMapView replaces it with the orientation from
     * SMConfiguration.
     */
    public static final String DEFAULT_ORIENTATION = "northwards";

    /**
     * Reference to the current overlay manager
     */
    private SMOverlayManager mOverlayManager;

    /**
     * The current orientation of the map
     */
    private SMOrientation mCurrentOrientation = SMOrientation.getOrientation(DEFAULT_ORIENTATION);

    /**
     * This list contains all registered OrientationListeners, that get notified
     * when the Orientation of the map changes
     */
    private List<SMOrientationListener> mOrientationListeners;

    /**
     * Kept for building the toasts in zoomTo.
     */
    private Context mContext;

    /**
     * This reference contains the current clusterer which does the clustering for
     * the annotations
     */
    private Clusterer mAnnotationClusterer = null;

    /**
     * Overlay layer names in insertion order; addOverlayLayer skips duplicates, but
     * setCurrentOverlayLayers copies whatever it is given.
     */
    private List<String> mCurrentOverlayLayers;

    /**
     * Time in milliseconds of the last clustering attempt from dispatchDraw; zero lets the first
     * draw run it.
     */
    private long mLastClusterTime = 0;

    /**
     * Zoom level of the last clustering pass; -1 is never a real level, so it forces the next
     * doClustering call to run.
     */
    int mLastZoomLevel = -1;

    private String mCurrentLayer;

    public SMMapView(Context context) {
        super(context);
        mLastClusterTime = 0;
        initMapView(context);
    }

    public SMMapView(Context context, MapTileProviderBase base) {
        super(context, base);
        initMapView(context);
    }

    private void initMapView(Context c) {
        mContext = c;
        mCurrentOverlayLayers = new ArrayList<String>();
        // Wraps the base class's overlay manager; the getOverlayManager override returns this
        // wrapper instead.
        mOverlayManager = new SMOverlayManager(super.getOverlayManager());
        setCurrentLayer(SMConfiguration.getDefaultLayerName());
        // Created before the orientation call below, which iterates over this list while notifying
        // listeners; swapping the two lines would throw a NullPointerException.
        this.mOrientationListeners = new ArrayList<SMOrientationListener>();
        setOrientationAndUpdateMapBounds(SMConfiguration.getInitialOrientation());
    }

    @Override
    public Projection getProjection() {
        // Creates an SMProjection on first use so orientation-aware conversions apply; later calls
        // reuse the stored projection.
        if (mProjection == null) {
            setProjection(new SMProjection(this));
        }
        return super.getProjection();

    }

    @Override
    protected void setProjection(Projection p) {
        super.setProjection(p);
    }

    public void addOrientationListener(SMOrientationListener listener) {
        mOrientationListeners.add(listener);
    }

    public void removeOrientationListener(SMOrientationListener listener) {
        mOrientationListeners.remove(listener);
    }

    /**
     * The clusterer is used only by doClustering; until one is set, clustering does nothing.
     */
    public void setAnnotationClusterer(SMAnnotationLayerManager clusterer) {
        mAnnotationClusterer = clusterer;
    }

    public SMOrientation getCurrentOrientation() {
        return mCurrentOrientation;
    }

    private void notifyOrientationListeners() {
        for (SMOrientationListener smOrientationListener : mOrientationListeners) {
            smOrientationListener.onOrientationChanged();
        }
    }

    public void setOrientationAndUpdateMapBounds(SMOrientation orientation) {
        mCurrentOrientation = orientation;
        // Set on the SMProjection class, not on this view's projection instance; getMapArea reads
        // it back from there.
        SMProjection.setOrientation(mCurrentOrientation);
        // mCurrentOrientation is already updated, so getCurrentMapBounds yields the limits for the
        // new orientation.
        setScrollableAreaLimitDouble(getCurrentMapBounds());
        notifyOrientationListeners();
        // Stops any scroll or fling still in progress so it does not keep moving the map after the
        // limits changed.
        getScroller().forceFinished(true);
    }

    /**
     * Returns the configured tile bounds with corners swapped per orientation, passed to
     * BoundingBox as north, east, south, west. Eastwards swaps the latitudes, westwards the
     * longitudes, southwards both, and northwards or any other orientation keeps them. Example
     * with NE (52, 14) and SW (51, 13): eastwards gives north 51, east 14, south 52, west 13.
     */
    public BoundingBox getCurrentMapBounds() {
        IGeoPoint top, bottom;

        if (mCurrentOrientation == SMOrientation.EASTWARDS) {
            top = new GeoPoint(SMConfiguration.getTileBoundSWLat(),SMConfiguration.getTileBoundNELong());
            bottom = new GeoPoint(SMConfiguration.getTileBoundNELat(),SMConfiguration.getTileBoundSWLong());
        } else if (mCurrentOrientation == SMOrientation.WESTWARDS) {
            top = new GeoPoint(SMConfiguration.getTileBoundNELat(),SMConfiguration.getTileBoundSWLong());
            bottom = new GeoPoint(SMConfiguration.getTileBoundSWLat(),SMConfiguration.getTileBoundNELong());
        } else if (mCurrentOrientation == SMOrientation.SOUTHWARDS) {
            bottom = new GeoPoint(SMConfiguration.getTileBoundNELat(),SMConfiguration.getTileBoundNELong());
            top = new GeoPoint(SMConfiguration.getTileBoundSWLat(),SMConfiguration.getTileBoundSWLong());
        } else {
            top = new GeoPoint(SMConfiguration.getTileBoundNELat(),SMConfiguration.getTileBoundNELong());
            bottom = new GeoPoint(SMConfiguration.getTileBoundSWLat(),SMConfiguration.getTileBoundSWLong());
        }

        return new BoundingBox(top.getLatitude(), top.getLongitude(), bottom.getLatitude(), bottom.getLongitude());
    }

    @Override
    protected void dispatchDraw(Canvas c) {
        super.dispatchDraw(c);
        long currMillis = System.currentTimeMillis();
        // Throttles clustering: with a 500 ms interval and draws at 200 and 700 ms after a run,
        // only the draw at 700 ms calls doClustering. The timestamp is updated even when
        // doClustering then skips its work.
        if (currMillis - mLastClusterTime > SMConfiguration.getClusterDrawTimeInMillis()) {
            doClustering();
            mLastClusterTime = currMillis;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        // Any scroll makes the next clustering pass run even at an unchanged zoom level.
        invalidateClustering();
    }

    public void invalidateClustering() {
        mLastZoomLevel = -1;
    }

    /**
     * Runs only when a clusterer is set, the zoom level has changed (or the map has moved) and no
     * animation is running. A pass skipped during an animation is retried on later draws, because
     * mLastZoomLevel stays unchanged. A pass that ran asks for one redraw to show its result.
     */
    public void doClustering() {
        if (this.mAnnotationClusterer != null) {
            int zl = getZoomLevel();

            if ((zl != mLastZoomLevel) && !isAnimating()) {
                long t = System.currentTimeMillis();
                    this.mAnnotationClusterer.doClustering(getZoomLevel(), getMapArea());
                Log.d("SMMapView", "Clustering took " + String.valueOf(System.currentTimeMillis() - t) + " ms");

                mLastZoomLevel = zl;
                postInvalidate();

            }
        }
    }

    /**
     * Builds the area handed to the clusterer: the view rectangle grown by one full view width on
     * each side and one full height above and below, converted to geographic points through the
     * projection. Example: a 400 by 600 view at left 0 and top 0 spans pixels from (-400, -600) to
     * (800, 1200), three times the view in each direction.
     */
    public QuadRect getMapArea() {
        IGeoPoint top, bottom;

        int widthExtension = getWidth();
        int heightExtension = getHeight();

        // Which pixel corner becomes top or bottom depends on the orientation, but only the
        // absolute spans computed below are used.
        if (SMProjection.getOrientation() == SMOrientation.EASTWARDS) {
            top = this.getProjection().fromPixels(this.getLeft() - widthExtension, this.getBottom()+heightExtension);
            bottom = this.getProjection().fromPixels(this.getRight() + widthExtension, this.getTop() - heightExtension);
        } else if (SMProjection.getOrientation() == SMOrientation.WESTWARDS) {
            top = this.getProjection().fromPixels(this.getRight() + widthExtension, this.getTop() - heightExtension);
            bottom = this.getProjection().fromPixels(this.getLeft() - widthExtension, this.getBottom()+heightExtension);
        } else if (SMProjection.getOrientation() == SMOrientation.SOUTHWARDS) {
            top = this.getProjection().fromPixels(this.getRight()+widthExtension, this.getBottom()+heightExtension);
            bottom = this.getProjection().fromPixels(this.getLeft() - widthExtension, this.getTop()-heightExtension);
        } else {
            top = this.getProjection().fromPixels(this.getLeft() - widthExtension, this.getTop() - heightExtension);
            bottom = this.getProjection().fromPixels(this.getRight()+widthExtension, this.getBottom()+heightExtension);
        }

        double width = Math.abs(bottom.getLongitude() - top.getLongitude());
        double height = Math.abs(top.getLatitude() - bottom.getLatitude());
        // The frame is centred on the map centre, not on the midpoint of the two corners.
        QuadRect clusterFrame = new QuadRect(getMapCenter(), width, height);
        return clusterFrame;
    }

    @Deprecated
    public void rotateMapView(SMOrientation newOrientation) {
        setOrientationAndUpdateMapBounds(newOrientation);
        // The tile source is looked up per layer and orientation, so it is fetched again after the
        // orientation changes.
        SMTileSource src = SMConfiguration.getTMSSourceForLayer(getCurrentLayer(), getCurrentOrientation());
        setTileSource(src);
        getController().setCenter(getMapCenter());
        doClustering();
        notifyOrientationListeners();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return (super.onTouchEvent(motionEvent));
    }

    @Override
    public OverlayManager getOverlayManager() {
        return this.mOverlayManager;
    }

    /**
     * Delegates to the IGeoPoint version with a new GeoPoint.
     */
    public boolean containsPoint(double latitude, double longitude) {
        return containsPoint(new GeoPoint(latitude, longitude));
    }

    /**
     * A null point counts as outside. Points are tested against the configured tile bounds,
     * whatever the orientation.
     */
    public boolean containsPoint(IGeoPoint geoPoint) {
        BoundingBox currBoundingBox;
        if (geoPoint == null) {
            return false;
        }

        currBoundingBox = new BoundingBox(SMConfiguration.getTileBoundNELat(), SMConfiguration.getTileBoundNELong(),
                SMConfiguration.getTileBoundSWLat(), SMConfiguration.getTileBoundSWLong());

        return currBoundingBox.contains(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    public String getCurrentLayer() {
        return mCurrentLayer;
    }

    /**
     * Returns the same value as getCurrentLayer.
     */
    public String getCurrentBaseLayer() {
        return mCurrentLayer;
    }

    /**
     * Ignores names already in the list, so a name added through here appears at most once.
     */
    public void addOverlayLayer(String overlayLayer) {
        if (!this.mCurrentOverlayLayers.contains(overlayLayer)) {
            this.mCurrentOverlayLayers.add(overlayLayer);
        }
    }

    public void removeOverlayLayer(String overlayLayer) {
        this.mCurrentOverlayLayers.remove(overlayLayer);
    }

    public void clearOverlayLayers() {
        this.mCurrentOverlayLayers.clear();
    }

    public void setCurrentLayer(String currentLayer) {
        this.mCurrentLayer = currentLayer;
    }

    /**
     * Copies the given names into the existing list rather than keeping the caller's list; a null
     * argument makes addAll throw.
     */
    public void setCurrentOverlayLayers(List<String> currentOverlayLayers) {
        mCurrentOverlayLayers.clear();
        mCurrentOverlayLayers.addAll(currentOverlayLayers);
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this view's overlay
     * layers.
     */
    public List<String> getCurrentOverlayLayers() {
        return mCurrentOverlayLayers;
    }

    /**
     * A null location does nothing. A point inside the configured tile bounds is animated to and
     * followed by a long toast; a point outside only shows a short toast. Toasts are posted to the
     * view's queue so they are shown on the UI thread.
     */
    public void zoomTo(IGeoPoint location) {
        if (location != null) {
            if (containsPoint(location)) {
                if (location != null) {
                    // zoom to my location
                    this.getController().animateTo(location);
                    this.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, mContext.getString(R.string.this_is_your_last_known_position), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    this.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, mContext.getString(R.string.locate_me_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, mContext.getString(R.string.location_outside_limit_area), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }


}
