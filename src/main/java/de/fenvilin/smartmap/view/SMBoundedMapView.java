/*
 * Extends the osmdroid MapView with extra tile overlays, one per tile source, and with a scroll
 * limit that forces a zoom-in once the limited area no longer fills the screen. Each added source
 * gets its own tile provider and TilesOverlay, which are kept in mTileOverlayMapping and
 * mMapTileProviders. Removal finds the provider by identity, detaches it and drops both entries.
 * The scroll limit is converted with SMProjection before it is passed to the super class.
 */
package de.fenvilin.smartmap.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import microsoft.mappoint.TileSystem;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.osmdroid.views.SMProjection;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Implements a MapView which automatically zooms in when the scrollable area limit no longer
 * exceeds the screen.
 */
public class SMBoundedMapView extends MapView {

    private static final String TAG = "smartmap";
    private Context mContext;
    /**
     * Keyed by tile source; putting a source that equals an existing key replaces the stored
     * overlay.
     */
    private Map<ITileSource, TilesOverlay> mTileOverlayMapping;
    private List<MapTileProviderBasic> mMapTileProviders;

    public SMBoundedMapView(Context context, MapTileProviderBase aTileProvider) {
        super(context, aTileProvider);
        init(context);
    }

    public SMBoundedMapView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mTileOverlayMapping = new HashMap<>();
        mMapTileProviders = new ArrayList<>();
    }

    public void addOverlayTileSource(ITileSource tileSource) {
        MapTileProviderBasic overlayTileProvider = new MapTileProviderBasic(mContext);
        overlayTileProvider.setTileSource(tileSource);
        overlayTileProvider.setTileRequestCompleteHandler(new SimpleInvalidationHandler(this));
        mMapTileProviders.add(overlayTileProvider);

        TilesOverlay overlayTiles = new TilesOverlay(overlayTileProvider, mContext);
        overlayTiles.setLoadingBackgroundColor(Color.TRANSPARENT);
        mTileOverlayMapping.put(tileSource, overlayTiles);

        if (!getOverlays().contains(overlayTiles)) {
            // Index 0 places the new tiles below every overlay already on the map, since overlays
            // are drawn in list order.
            getOverlays().add(0, overlayTiles);
        }
    }

    public void removeOverlayTileSource(ITileSource tileSource) {

        MapTileProviderBasic mapTileProvider = getMapTileProviderFor(tileSource);

        if (mapTileProvider != null) {
            getOverlays().remove(mTileOverlayMapping.get(tileSource));
            mapTileProvider.detach();
            mTileOverlayMapping.remove(tileSource);
            mMapTileProviders.remove(mapTileProvider);

            // Requests a redraw so the removed tiles disappear from the map.
            postInvalidate();
        }
    }

    /**
     * Converts the bounding box to the custom projection and sets the result as the super
     * class's scroll limit.
     *
     * @param boundingBox the bounding box
     */
    @Override
    public void setScrollableAreaLimitDouble(final BoundingBox boundingBox) {
        super.setScrollableAreaLimitDouble(SMProjection.convertToCustom(mContext, boundingBox));
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);

        if (mScrollableAreaLimit != null) {
            // The limit is held in pixels at the maximum zoom level, and shifting right by the
            // zoom difference scales it to the current level. For example, a width of 4096 with a
            // difference of 3 becomes 512.
            int zoomDiff = TileSystem.getMaximumZoomLevel() - getZoomLevel(false);
            int minX = mScrollableAreaLimit.left >> zoomDiff;
            int minY = mScrollableAreaLimit.top >> zoomDiff;
            int maxX = mScrollableAreaLimit.right >> zoomDiff;
            int maxY = mScrollableAreaLimit.bottom >> zoomDiff;
            Rect screenRect = getProjection().getScreenRect();

            int scrollableWidth = maxX - minX;
            int scrollableHeight = maxY - minY;
            // If the limited area is no taller or no wider than the screen, the map zooms in one
            // level; later scrolls check again.
            if ((scrollableHeight <= screenRect.height()) || (scrollableWidth <= screenRect.width())) {
                getController().setZoom(getZoomLevel() + 1);
            }
        }
    }

    private MapTileProviderBasic getMapTileProviderFor(ITileSource tileSource) {
        Iterator<MapTileProviderBasic> iterator = mMapTileProviders.iterator();
        while (iterator.hasNext()) {
            MapTileProviderBasic mapTileProvider = iterator.next();

            // Compared by reference, so only the same ITileSource instance that was added is
            // found.
            if (mapTileProvider.getTileSource() == tileSource) {
                return mapTileProvider;
            }
        }

        return null;
    }
}
