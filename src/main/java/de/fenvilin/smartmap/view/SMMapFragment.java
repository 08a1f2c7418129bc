/*
 * Base map fragment that builds the map in onCreateView, either from configuration defaults or
 * from a saved Bundle, and wires the annotation layer manager, tile layer manager and overlay
 * handler into the map view. onResume and onPause add and remove the user location overlay and
 * attach or detach the tile layer manager from overlay-associated annotation layers, so the two
 * must run as a pair. Address searches run on a GeocodeTask, and their results end up as markers
 * on the search results layer, either directly or through a pick-one dialog. In-app links come
 * from the activity intent or a direct call. They are kept in mInAppLinkUrl with a handling flag
 * across saved state and are interpreted once isReadyToHandleInAppLink allows it.
 */
package de.fenvilin.smartmap.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.fenvilin.smartmap.R;
import de.fenvilin.smartmap.annotation.SMAnnotationLayerManager;
import de.fenvilin.smartmap.annotation.layers.SMLogicalAnnotationLayer;
import de.fenvilin.smartmap.annotation.layers.SMOverlayAssociatedAnnotationLayer;
import de.fenvilin.smartmap.annotation.layers.SMSearchResultsAnnotationLayer;
import de.fenvilin.smartmap.config.AnnotationConfig;
import de.fenvilin.smartmap.config.BoundingBox;
import de.fenvilin.smartmap.config.SMConfiguration;
import de.fenvilin.smartmap.geocoding.GoogleGeocoder;
import de.fenvilin.smartmap.geocoding.SMGeocoder;
import de.fenvilin.smartmap.tiles.SMMapLayerManager;
import de.fenvilin.smartmap.utils.SMURLInterpreter;
import de.fenvilin.smartmap.view.layers.SMLocationOverlay;
import de.fenvilin.smartmap.view.overlay.MultipleOverlayHandler;
import de.fenvilin.smartmap.view.overlay.SMOverlayManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Map fragment that sets up the map view, its tile layers, annotation layers,
 * the user location overlay, address search and in-app link handling.
 * Extending classes should implement following methods:
 * -- createAnnotationLayerManager(AnnotationConfig, SMMapView, SMInfoBubble, Bundle)
 * -- createMultipleOverlayHandler()
 *
 */
public abstract class SMMapFragment extends BaseMapFragment {
    /**
     * Bundle keys shared by onSaveInstanceState and restoreInstanceState; renaming one loses the
     * stored value on the next restore.
     */
    private static final String STATE_CURRENT_ORIENTATION = "currentOrientation";
    private static final String STATE_SELECTED_MAP_LAYER = "selectedMapLayer";
    private static final String STATE_MAP_CENTER_LAT_CUSTOM = "mapCenterLatCustom";
    private static final String STATE_MAP_CENTER_LON_CUSTOM = "mapCenterLonCustom";
    private static final String STATE_MAP_ZOOM_LEVEL = "mapZoomLevel";
    /**
     * A new overlay is created on each onResume and removed from the map in onPause;
     * onOptionsItemSelected relies on it being set by a prior onResume.
     */
    protected MyLocationNewOverlay mUserLocationOverlay;
    /**
     * Created lazily by getLocationProvider and reused by every overlay that later onResume calls
     * create.
     */
    protected IMyLocationProvider mLocationProvider;
    /**
     * Built in onCreateView before initializeMapView or restoreInstanceState runs, because both of
     * them and getCurrentLayer read it.
     */
    protected SMMapLayerManager mMapLayerManager;
    private static final String STATE_HANDLE_IN_APP_URL = "isHandlingInAppUrl";
    private static final String STATE_IN_APP_URL = "inAppUrl";

    public SMAnnotationLayerManager getAnnotationLayerManager() {
        return mAnnotationLayerManager;
    }

    @Override
    public void onOrientationChanged() {
        if (mMapLayerManager != null) {
            mMapLayerManager.updateActiveTileSources();
        }
    }

    protected SMAnnotationLayerManager mAnnotationLayerManager;

    protected static final String TAG = "MapFragment";

    protected SMGeocoder mGeoCoder;

    protected Context mContext;

    protected GeocodeTask mGeoCodeTask;


    /**
     * Set when a link is found in the intent or restored from a Bundle, and cleared by
     * handleInAppLink once the link is interpreted; it is saved and restored together with the
     * URL.
     */
    private boolean mIsHandlingInAppLink =  false;


    /**
     * Built in onCreateView after the annotation layer manager, which it receives.
     */
    private SMURLInterpreter mInAppLinkInterpreter;
    private String mInAppLinkUrl;


    protected String getCurrentLayer() {
        // Key into the TMS tile source map, made of the tile source name, an underscore and the
        // orientation. For a tile source "streets" and an orientation printing as "PORTRAIT", the
        // key is "streets_PORTRAIT". Requires mMapLayerManager to be set.
        return mMapLayerManager.getCurrentTileSource() + "_" + getMapView().getCurrentOrientation().toString();
    }
    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the tile source for the current layer and orientation each time the fragment
        // resumes.
        String defaultLayer = getCurrentLayer();
        getMapView().setTileSource(SMConfiguration.getTMSLayerTileSources().get(defaultLayer));

        // Each resume adds a fresh overlay and onPause removes it, so resume/pause cycles do not
        // stack overlays on the map.
        initializeUserLocationOverlay();
        // Overlay-associated annotation layers get the tile layer manager while the fragment is
        // visible; onPause passes null.
        setupOverlayAssociatedLayers(mMapLayerManager);

    }

    @Override
    public void onPause() {
        super.onPause();
        // The overlay is created in onResume, so this relies on onResume having run first. It is
        // disabled and taken off the map here; onResume adds a new one.
        mUserLocationOverlay.disableMyLocation();
        getMapView().getOverlays().remove(mUserLocationOverlay);
        // Detaches the tile layer manager from overlay-associated layers while paused.
        setupOverlayAssociatedLayers(null);
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        this.mContext = ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the layout, and the cast requires its root to be a RelativeLayout.
        RelativeLayout layout = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        AnnotationConfig annoConfig = SMConfiguration.getAnnoConfig();
        // Created before the clusterer and the in-app link interpreter below, because both use it.
        mAnnotationLayerManager = createAnnotationLayerManager(annoConfig, getMapView(), getInfoBubble(), savedInstanceState);
        initGeocoder();
        getMapView().setAnnotationClusterer(getAnnotationLayerManager());

        getMapView().setMultiTouchControls(true);
        mMapLayerManager = new SMMapLayerManager(getMapView());
        // Seeds the selection with the configured default layer; initializeMapView or
        // restoreInstanceState then sets the final selection.
        mMapLayerManager.updateSelectedBaseTileSourceLayer(SMConfiguration.getDefaultLayerName());

        // configure multiple overlay handler
        SMOverlayManager overlayManager = (SMOverlayManager) getMapView().getOverlayManager();
        // The cast above requires the map view's overlay manager to be an SMOverlayManager; the
        // subclass supplies the handler.
        overlayManager.setMultipleOverlayHandler(createMultipleOverlayHandler());

        if(savedInstanceState == null) {
            // no previous stored data to restore or brand new launch
            initializeMapView();
        } else {
            // Restores the center, zoom, layer and any pending in-app link stored by
            // onSaveInstanceState.
            restoreInstanceState(savedInstanceState);
        }



        // Order matters here. extractInAppLink runs after the restore, so a restored pending link
        // also triggers onStartHandlingInAppLink, and handleInAppLink(true) clears the URL once it
        // is interpreted. If the subclass is not ready yet, the URL stays in mInAppLinkUrl for a
        // later handleInAppLink call.
        mInAppLinkInterpreter = createInAppLinkInterpreter();
        extractInAppLink();
        handleInAppLink(true);
        return layout;
    }

    /**
     * Creates an in-app url interpreter.
     *
     * @return interpreter to be used for in-app link handling.
     */
    protected SMURLInterpreter createInAppLinkInterpreter() {
        // Called once from onCreateView, after the annotation layer manager exists.
        return new SMURLInterpreter(getMapView(), getAnnotationLayerManager());
    }

    protected abstract SMAnnotationLayerManager createAnnotationLayerManager(
            AnnotationConfig config, SMMapView mapView, SMInfoBubble infoBubble, Bundle savedInstanceState);

    /**
     * Configures behavior for multiple overlay item selection (condition created when two
     * or more overlay items are positioned on the same or similar screen location).
     *
     * Called within onCreateView(...) -- implement as required.
     *
     */
    protected abstract MultipleOverlayHandler createMultipleOverlayHandler();

    /**
     * Lazily creates a GPS provider from the context stored in onAttach, so it must not be called
     * before onAttach.
     */
    private IMyLocationProvider getLocationProvider() {
        if(mLocationProvider == null) {
            mLocationProvider = new GpsMyLocationProvider(mContext);
        }
        return mLocationProvider;
    }

    /**
     * Sets the initial tile source, center and zoom level from the configuration.
     */
    protected void initializeMapView() {

        // The tile source follows the selection seeded in onCreateView; the center and zoom come
        // from configuration.
        String defaultLayer = getCurrentLayer();
        getMapView().setTileSource(SMConfiguration.getTMSLayerTileSources().get(defaultLayer));
        double latitude = SMConfiguration.getInitialCenterLat();
        double longitude = SMConfiguration.getInitialCenterLon();
        final GeoPoint centerGeoPoint = new GeoPoint(latitude, longitude);
        getMapView().getController().setCenter(centerGeoPoint);
        int zoomLevel = SMConfiguration.getInitialZoom();
        getMapView().getController().setZoom(zoomLevel);

        // Syncs the manager's selection with the base layer the map view reports after the tile
        // source change.
        mMapLayerManager.updateSelectedBaseTileSourceLayer(getMapView().getCurrentBaseLayer());


    }


    public SMMapLayerManager getMapLayerManager() {
        return mMapLayerManager;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Annotation layer enabled states go into the same Bundle, which
        // createAnnotationLayerManager receives on the next onCreateView.
        getAnnotationLayerManager().saveLayerEnabledState(outState);
        IGeoPoint mapCenter = getMapView().getMapCenter();
        outState.putDouble(STATE_MAP_CENTER_LAT_CUSTOM, mapCenter.getLatitude());
        outState.putDouble(STATE_MAP_CENTER_LON_CUSTOM, mapCenter.getLongitude());
        outState.putInt(STATE_MAP_ZOOM_LEVEL, getMapView().getZoomLevel());
        outState.putString(STATE_SELECTED_MAP_LAYER, getMapView().getCurrentLayer());
        outState.putString(STATE_CURRENT_ORIENTATION, getMapView().getCurrentOrientation().toString());

        // The flag and the pending URL are saved. A restored fragment therefore calls
        // onStartHandlingInAppLink again from extractInAppLink, and handleInAppLink interprets the
        // URL once the subclass is ready.
        outState.putBoolean(STATE_HANDLE_IN_APP_URL, mIsHandlingInAppLink);
        outState.putString(STATE_IN_APP_URL, mInAppLinkUrl);
        // stop waiting for a pending in-app link
        onFinishedHandlingInAppLink();
    }

    protected void restoreInstanceState(Bundle savedInstanceState) {
        String strPrevOrientation = savedInstanceState.getString(STATE_CURRENT_ORIENTATION);
        // The layer selection is restored before updateActiveTileSources, so the refresh applies
        // the saved layer rather than the configured default.
        mMapLayerManager.updateSelectedBaseTileSourceLayer(savedInstanceState.getString(STATE_SELECTED_MAP_LAYER));
        mMapLayerManager.updateActiveTileSources();
        // The values come from onSaveInstanceState. Bundle getters return 0 for an absent key,
        // which would center the map at 0,0 with zoom 0.
        double latitude = savedInstanceState.getDouble(STATE_MAP_CENTER_LAT_CUSTOM);
        double longitude = savedInstanceState.getDouble(STATE_MAP_CENTER_LON_CUSTOM);
        final GeoPoint centerGeoPoint = new GeoPoint(latitude, longitude);
        getMapView().getController().setCenter(centerGeoPoint);
        int zoomLevel = savedInstanceState.getInt(STATE_MAP_ZOOM_LEVEL);
        getMapView().getController().setZoom(zoomLevel);

        // Only restores the state; extractInAppLink, called next in onCreateView, sees the flag
        // and calls onStartHandlingInAppLink.
        mIsHandlingInAppLink = savedInstanceState.getBoolean(STATE_HANDLE_IN_APP_URL);
        mInAppLinkUrl = savedInstanceState.getString(STATE_IN_APP_URL);

    }

    private void initializeUserLocationOverlay() {
        // Uses the shared provider from getLocationProvider; the overlay is stored so that onPause
        // and the locate-me menu can reach it.
        mUserLocationOverlay = new SMLocationOverlay(getActivity(), getLocationProvider(), getMapView());
        getMapView().getOverlays().add(mUserLocationOverlay);
    }

    /**
     * Passes the given manager, or null to detach it, to each layer of type
     * SMOverlayAssociatedAnnotationLayer; the cast matches the class used in the lookup.
     */
    private void setupOverlayAssociatedLayers(SMMapLayerManager mapLayerManager) {
        List<SMLogicalAnnotationLayer> externallyUpdatableAnnotationLayers =
                getAnnotationLayerManager().getAnnotationLayersFor(SMOverlayAssociatedAnnotationLayer.class);
        for(SMLogicalAnnotationLayer layer : externallyUpdatableAnnotationLayers) {
            ((SMOverlayAssociatedAnnotationLayer) layer).setMapLayerManager(mapLayerManager);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.menu_locate_me) {
            // Location is disabled first, then the first-fix action is registered, then location
            // is re-enabled with the shared provider.
            mUserLocationOverlay.disableMyLocation();

            mUserLocationOverlay.runOnFirstFix(new Runnable() {
                public void run() {
                    // The zoom is posted to the map view so it runs on the view's thread rather
                    // than on the thread that reports the fix.
                    getMapView().post(new Runnable() {
                        public void run() {
                            getMapView().zoomTo(mUserLocationOverlay.getMyLocation());
                        }
                    });
                }
            });

            mUserLocationOverlay.enableMyLocation(getLocationProvider());
            handled = true;
        } else {
            // Other items return false so the activity or other fragments can process them.
            handled = false;
        }
        return handled;
    }


    public boolean performAddressSearch(String query) {
        // Cancelling the previous task stops an older search from showing results after a newer
        // query, because a cancelled AsyncTask does not reach onPostExecute. The method always
        // returns true.
        if (mGeoCodeTask != null) mGeoCodeTask.cancel(true);
        mGeoCodeTask = new GeocodeTask(mGeoCoder);
        mGeoCodeTask.execute(query);
        return true;
    }


    private SMSearchResultsAnnotationLayer getAddressSearchLayer() {
        return (SMSearchResultsAnnotationLayer) getAnnotationLayerManager().getAnnotationLayerFor(SMSearchResultsAnnotationLayer.class);
    }


    /**
     * Joins the address lines with ", ". getMaxAddressLineIndex is -1 when there are no lines,
     * which gives an empty string; with lines "A" and "B" the maximum index is 1 and the result is
     * "A, B".
     */
    private String constructAddressString(Address address){
        StringBuilder addressBuilder = new StringBuilder();
        if (address.getMaxAddressLineIndex() != -1) {
            for (int i=0; i <= address.getMaxAddressLineIndex(); i++) {
                addressBuilder.append(address.getAddressLine(i));
                if (i != address.getMaxAddressLineIndex()){
                    addressBuilder.append(", ");
                }
            }
        }
        return addressBuilder.toString();

    }

    /**
     * Lists each address as its joined lines. Choosing one adds it to the search results layer and
     * animates the map to it. Cancel or a touch outside closes the dialog with no effect.
     */
    public AlertDialog createMultipleSearchResultsDialog(final List<Address> items) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String[] itemStrings = new String[items.size()];
        for(int i = 0; i < items.size(); ++i) {
            Address a = items.get(i);
            itemStrings[i] = constructAddressString(a);
        }

        builder.setTitle(R.string.search_multiple_result)
            .setItems(itemStrings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    Log.d(TAG, "search for " + items.get(which));
                    IGeoPoint addressLocation = new GeoPoint(items.get(which).getLatitude(),
                            items.get(which).getLongitude());
                    // When containsPoint is false, the dialog just closes and nothing is added.
                    if (getMapView().containsPoint(addressLocation)) {
                        SMSearchResultsAnnotationLayer searchLayer
                                = getAddressSearchLayer();
                        searchLayer.enable();
                        searchLayer.addSearchResult(items.get(which));
                        getMapView().getController().animateTo(addressLocation);
                    }
                }
            }).setNegativeButton(mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.d(TAG, "cancel");
                }
            });
        AlertDialog multipleSearchResult = builder.create();
        multipleSearchResult.setCanceledOnTouchOutside(true);
        return multipleSearchResult;
    }

    /**
     * Use this public method if you do not want to handle it via an intent.
     * E.g. during onActivityResult(int requestCode, int resultCode, Intent data) a QR Code Scanner
     * can return the read url / inappLink
     *
     * @param url in-app link to interpret
     */
    public void handleInAppLinkDirectly(String url) {
        // Usable any time after onCreateView, since the interpreter is created there.
        mInAppLinkInterpreter.interpret(url);
        // The layer the link chose becomes the layer manager's selection and gets its tiles.
        mMapLayerManager.updateSelectedBaseTileSourceLayer(getMapView().getCurrentLayer());
    }

    protected String getInAppLinkScheme() {
        // Requires the hosting activity to be an SMMapActivity, otherwise the cast throws
        // ClassCastException.
        return ((SMMapActivity) getActivity()).getInAppLinkScheme();
    }

    /**
     * Subclasses return false to postpone link handling and must then call handleInAppLink
     * themselves once ready, since nothing in this class retries.
     */
    protected boolean isReadyToHandleInAppLink() {
        return true;
    }

    /**
     * Hook called from extractInAppLink whenever a link is pending, including one restored from
     * saved state.
     */
    protected void onStartHandlingInAppLink() {

    }

    /**
     * Hook called after a link is interpreted and from onSaveInstanceState.
     */
    protected void onFinishedHandlingInAppLink() {

    }

    protected SMGeocoder initGeocoder() {
        // Overridable; the geocoder is also stored in mGeoCoder, which performAddressSearch hands
        // to each GeocodeTask.
        mGeoCoder = new GoogleGeocoder(getContext());
        return mGeoCoder;
    }

    public void handleInAppLink(boolean resetInAppLink) {
        // Does nothing without a stored URL or while the subclass is not ready. Passing false
        // keeps the URL after handling, so it can be interpreted again.
        if (mInAppLinkUrl != null && isReadyToHandleInAppLink()) {
            handleInAppLinkDirectly(mInAppLinkUrl);
            onFinishedHandlingInAppLink();

            mIsHandlingInAppLink = false;

            if (resetInAppLink) {
                mInAppLinkUrl = null;
            }
        }
    }

    private void extractInAppLink() {
        Intent receivedIntent = getActivity().getIntent();
        // Only intents whose scheme matches the activity's in-app scheme count, and a null scheme
        // is rejected before the comparison.
        if (receivedIntent != null && receivedIntent.getScheme() != null && receivedIntent.getScheme().equals(getInAppLinkScheme())) {

            mInAppLinkUrl = receivedIntent.getDataString();
            mIsHandlingInAppLink = true;
            /*
                Removing data from intent to avoid handling the same link a second time
             */
            getActivity().getIntent().setData(null);
        }
        // Checked on its own so that a flag restored from saved state also fires the hook when the
        // intent carries no link.
        if (mIsHandlingInAppLink) {
            onStartHandlingInAppLink();
        }
    }

    private class GeocodeTask extends AsyncTask<String, Void, List<Address>> {
        /**
         * Set when geocoding throws IOException; onPostExecute then reports no result.
         */
        private Exception exception;
        private SMGeocoder geocoder;

        public GeocodeTask(SMGeocoder geocoder) {
            this.geocoder = geocoder;
        }

        /**
         * Runs off the main thread and reads only params[0]; on IOException it returns null.
         */
        protected List<Address> doInBackground(String... params) {
            List<Address> addresses = null;
            final String query = params[0];
            try {
                // set search area in order to find results nearby
                final BoundingBox tileBounds = SMConfiguration.getTileBoundsLatLon();
                geocoder.setSearchBounds(tileBounds);
                addresses = geocoder.geocode(query, 5);
                Log.d(TAG, "Search " + params[0] + " Results: " + addresses.size());
            } catch (IOException ioe) {
                exception = ioe;
            }
            return addresses;
        }

        /**
         * Runs on the main thread. A null, empty or failed result shows a toast. A single result
         * is marked and centered if it lies inside the map. Several results are filtered to those
         * inside the map and offered in a dialog.
         */
        protected void onPostExecute(List<Address> addresses) {
            if (addresses == null
                    || addresses.size() == 0
                    || exception != null) {
                // no result
                Toast.makeText(getActivity(), getString(R.string.search_no_result), Toast.LENGTH_LONG).show();

            } else if (addresses.size() == 1) {
                IGeoPoint addressLocation = new GeoPoint(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                // A single result outside the map shows neither a marker nor a toast.
                if (getMapView().containsPoint(addressLocation)) {
                    SMSearchResultsAnnotationLayer searchLayer
                            = getAddressSearchLayer();
                    searchLayer.enable();
                    searchLayer.addSearchResult(addresses.get(0));

                    getMapView().getController().animateTo(addressLocation);
                }

            } else if (addresses.size() > 1) {
                List<Address> searchResults = new ArrayList<>();

                for(int i = 0; i < addresses.size(); ++i) {
                    IGeoPoint addressLocation = new GeoPoint(addresses.get(i).getLatitude(), addresses.get(i).getLongitude());
                    if (getMapView().containsPoint(addressLocation)) {
                        searchResults.add(addresses.get(i));
                    }
                }
                // When every result lies outside the map, neither a dialog nor a toast appears.
                // With five results of which two are inside, the dialog lists those two.
                if (searchResults.size() >= 1){
                    AlertDialog multipleSearchResult = createMultipleSearchResultsDialog(searchResults);
                    multipleSearchResult.show();
                }
            }
        }

    }
}
