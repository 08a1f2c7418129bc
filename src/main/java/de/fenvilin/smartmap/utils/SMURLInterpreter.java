package de.fenvilin.smartmap.utils;

import android.net.Uri;
import android.util.Log;
import android.view.ViewTreeObserver;

import de.fenvilin.smartmap.annotation.SMAnnotationLayerManager;
import de.fenvilin.smartmap.annotation.layers.SMLogicalAnnotationLayer;
import de.fenvilin.smartmap.annotation.layers.SMSearchResultsAnnotationLayer;
import de.fenvilin.smartmap.annotation.layers.SMUserDefinedAnnotationLayer;
import de.fenvilin.smartmap.model.SMStaticPoi;
import de.fenvilin.smartmap.tiles.SMOrientation;
import de.fenvilin.smartmap.view.SMMapView;

import java.util.HashMap;
import java.util.Set;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

/**
 * Interpreter is used to translate external links to a internal state of the app. The custom url
 * scheme of the app is described in this class.
 */
public class SMURLInterpreter {

    protected SMMapView mMapView;
    protected SMAnnotationLayerManager mAnnotationLayerManager;

    /**
     * Maps a query key to the handler for its value. Only keys registered here are read in
     * interpret(), and the map starts empty.
     */
    protected HashMap<String, CustomURLInterpreter> mCustomParameterInterpreter;

    public static final String SCHEME = "smartmapberlin";
    public static final String MAP_LAYERS = "mapLayers";
    public static final String MAP_POI_LAYERS = "layerIds";
    public static final String MAP_POI_ITEMS = "poi_items";
    public static final String MAP_CENTER = "center";
    public static final String MAP_POI_ITEM_NAME = "poi_title";
    public static final String MAP_POI_ITEM_ID = "poi_id";
    public static final String MAP_POI_ITEM_LAT = "poi_lat";
    public static final String MAP_POI_ITEM_LON = "poi_lon";
    public static final String MAP_ADD_TO_POI_LAYER ="add_to_poi_layer";
    public static final String MAP_ORIENTATION = "orientation";
    public static final String MAP_ZOOM = "zoom";

    private static final String TAG = "SMURLInterpreter";

    /**
     * Interface for interpreting pairs of parameters not defined in this class.
     */
    protected interface CustomURLInterpreter  {
        void interpretCustom(String parameterValue);
    }

    public SMURLInterpreter(SMMapView mapView,
                            SMAnnotationLayerManager annotationLayerManager) {
        mMapView = mapView;
        mAnnotationLayerManager = annotationLayerManager;
        mCustomParameterInterpreter = new HashMap<>();
    }

    /**
     * Main method of interpreter. Takes a valid custom url (described in this class) and changes the
     * apps state accordingly.
     *
     * @param url Valid url according to custom scheme.
     */
    public void interpret(String url) {
        Uri uri = Uri.parse(url);
        Log.d(TAG, "Interpreting link: " + url);
        // Every setting starts from the map's current state, so a link that omits a parameter
        // leaves that part of the view unchanged. The center is set only when the link gives one.
        String layer = mMapView.getCurrentLayer();
        IGeoPoint center = null;
        int zoom = mMapView.getZoomLevel();
        SMOrientation orientation = mMapView.getCurrentOrientation();
        boolean disableFilter = true;
        Double newPoiLat = null;
        Double newPoiLon = null;

        BoundingBox boundingBox = null;

        String mapLayer = uri.getQueryParameter(MAP_LAYERS);
        if (mapLayer != null) {
            // Expects a value with a colon prefix. The segment after the first colon becomes the
            // layer, e.g. "a:b" gives "b".
            layer = mapLayer.split(":")[1];
            Log.d(TAG, "MAP LAYER: " + layer);
        }

        String mapCenter = uri.getQueryParameter(MAP_CENTER);
        if (mapCenter != null) {
            String[] position = mapCenter.split(",");
            // The value is read as "lat,lon". The center is replaced only when neither part is
            // the literal text "null".
            if (!position[0].equalsIgnoreCase("null") && !position[1].equalsIgnoreCase("null")) {
                center = new GeoPoint(Double.parseDouble(position[0]),
                        Double.parseDouble(position[1]));
                Log.d(TAG, "MAP POSITION (custom): " + center.toString());
            }
        }

        String mapOrientation = uri.getQueryParameter(MAP_ORIENTATION);
        if (mapOrientation != null) {
            // An orientation number that getOrientationBy does not map, or no number, keeps the
            // current orientation.
            try {
                SMOrientation linkOrientation = SMOrientation
                        .getOrientationBy(Integer.parseInt(mapOrientation));
                if (linkOrientation != null) {
                    orientation = linkOrientation;
                    Log.d(TAG, "MAP ORIENTATION: " + orientation.toString());
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "Could not parse orientation from: " + mapOrientation);
            }
        }
        
        String mapPoiLayers = uri.getQueryParameter(MAP_POI_LAYERS);
        if (mapPoiLayers != null) {
            String[] poiLayers = mapPoiLayers.split(",");
            // Disabling everything first makes the listed ids the exact set of enabled layers.
            // Unknown ids are logged and skipped.
            mAnnotationLayerManager.disableAllAnnotationLayer();

            for (String poiLayerId : poiLayers
                    ) {
                SMLogicalAnnotationLayer annotationLayer = mAnnotationLayerManager
                        .getAnnotationLayerFor(poiLayerId);
                if (annotationLayer != null) {
                    annotationLayer.enable();
                    Log.d(TAG, "MAP POI LAYER: " + poiLayerId);
                } else {
                    Log.e(TAG, "Could not find layer with id: " + poiLayerId);
                }
            }
        }

        //interpretate custom query parameters
        Set<String> keys = mCustomParameterInterpreter.keySet();
        // Custom handlers run after the layer settings and before zoom and POI handling.
        for (String key : keys) {
            String paramValue = uri.getQueryParameter(key);
            if (paramValue != null) {
                mCustomParameterInterpreter.get(key).interpretCustom(paramValue);
                Log.d(TAG, "CUSTOM PARAMETER: key=" + key + " value=" + paramValue);
            }
        }

        String mapZoom = uri.getQueryParameter(MAP_ZOOM);
        if (mapZoom != null) {
            try {
                if (mapZoom.length() != 0) {
                    // Fractional zoom is truncated, e.g. "12.7" gives 12. An empty or unparsable
                    // value keeps the current zoom.
                    zoom = (int) Float.parseFloat(mapZoom);
                    Log.d(TAG, "MAP ZOOM: " + zoom);
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "Could not parse zoom level from: " + mapZoom);
            }
        }
        String poiItems = uri.getQueryParameter(MAP_POI_ITEMS);
        if(poiItems != null && !poiItems.equals("")) {
            // The returned bounding box later takes the place of the plain zoom level and center.
            // disableFilter stays false, so the filters remain on.
            boundingBox = mAnnotationLayerManager.configureAnnotationFilters(poiItems.split(","));
            mAnnotationLayerManager.enableAnnotationFilters(true);
            disableFilter = false;
        }

        String newPoiId = uri.getQueryParameter(MAP_POI_ITEM_ID);
        String newPoiName = uri.getQueryParameter(MAP_POI_ITEM_NAME);
        String newPoiLayerId = uri.getQueryParameter(MAP_ADD_TO_POI_LAYER);

        try {
            // Both coordinates share one try, so a bad latitude stops the longitude from being
            // read. Either missing value prevents the POI below.
            if(uri.getQueryParameter(MAP_POI_ITEM_LAT) != null)
                newPoiLat = Double.parseDouble( uri.getQueryParameter(MAP_POI_ITEM_LAT) );

            if(uri.getQueryParameter(MAP_POI_ITEM_LON) != null)
                newPoiLon = Double.parseDouble( uri.getQueryParameter(MAP_POI_ITEM_LON) );
        } catch (NumberFormatException e) {
            Log.d(TAG, "Unable to parse new poi lat or lon value ");
        }

        // A new POI needs the target layer id and both coordinates. The name is optional.
        if( newPoiLayerId != null && newPoiLat != null && newPoiLon != null) {
            SMStaticPoi newPoi = new SMStaticPoi();
            newPoi.setId(Uri.decode(newPoiId));
            if(newPoiName != null)
                newPoi.setName(Uri.decode(newPoiName));
            newPoi.setCoordinate(new GeoPoint(newPoiLat, newPoiLon));

            SMSearchResultsAnnotationLayer searchResultLayer =
                    (SMSearchResultsAnnotationLayer) mAnnotationLayerManager.getAnnotationLayerFor(SMSearchResultsAnnotationLayer.class);
            newPoi.setAnnotationLayer(searchResultLayer);

            // The POI is shown as a search result even when the target layer below cannot be
            // found.
            searchResultLayer.addSearchResult(newPoi);
            searchResultLayer.enable();

            try {
                // A layer that exists but is not user defined fails the cast and is treated like a
                // missing one.
                SMUserDefinedAnnotationLayer poi_add_layer =
                        (SMUserDefinedAnnotationLayer) mAnnotationLayerManager.getAnnotationLayerFor(Uri.decode(newPoiLayerId));
                if (poi_add_layer != null) {
                    poi_add_layer.addPoi(newPoi);
                } else {
                    Log.d(TAG, "Could not find a SMUserDefinedAnnotationLayer with id : " + newPoiLayerId + " Annotation will not be added");
                }
            } catch (ClassCastException e) {
                Log.d(TAG, "Could not find a SMUserDefinedAnnotationLayer with id : " + newPoiLayerId + " Annotation will not be added");
            }
        }


        // Links without POI items switch the filters off, which clears any filter left from an
        // earlier link.
        if (disableFilter) {
            mAnnotationLayerManager.enableAnnotationFilters(false);
        }
        // The view is changed only after all parameters are read, in this order: orientation,
        // layer, then the bounding box, or else zoom and center. The orientation comes first, so
        // its listeners do not undo the layer and the center is placed in the new orientation.
        mMapView.setOrientationAndUpdateMapBounds(orientation);
        mMapView.setCurrentLayer(layer);

        if (boundingBox != null) {
            tryToZoomToBoundingBox(boundingBox);
            // When the view has no height yet, tryToZoomToBoundingBox defers a second zoom until
            // first layout. This call applies the box immediately either way.
            zoomToBoundingBox(boundingBox);
        } else {
            mMapView.getController().setZoom(zoom);
            if (center != null) {
                mMapView.getController().setCenter(center);
            }
        }
    }

    private void tryToZoomToBoundingBox(final BoundingBox boundingBox) {
        // A height of 0 means the view has not been laid out yet.
        if (mMapView.getHeight() > 0) {
            zoomToBoundingBox(boundingBox);
        } else {
            //Zoom to bounding box could not be called because the map view is currently not
            //rendered. Therefore we have to wait until the view is rendered.
            ViewTreeObserver vto1 = mMapView.getViewTreeObserver();
            vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    zoomToBoundingBox(boundingBox);
                    ViewTreeObserver vto2 = mMapView.getViewTreeObserver();
                    // The listener removes itself so the zoom runs on the first layout only.
                    vto2.removeGlobalOnLayoutListener(this);
                }
            });
        }
    }

    private void zoomToBoundingBox(BoundingBox boundingBox) {
        mMapView.zoomToBoundingBox(boundingBox, false);
        mMapView.getController().setCenter(boundingBox.getCenter());
    }
}
