/*
 * Holds the map configuration that initialize reads once from a JSON asset, as static state for
 * the whole app. initialize must run before most getters, because they dereference mConfiguration
 * or mContext. It parses the asset with Gson. initLayers then builds, for each base and overlay
 * layer, a per-language name map and one bounded tile source per direction, keyed by layer name
 * and direction. The getters read those maps or the parsed fields directly. The storage
 * directories are created lazily on first request and cached afterwards.
 */
package de.fenvilin.smartmap.config;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.fenvilin.smartmap.annotation.layers.SMLogicalAnnotationLayer;
import de.fenvilin.smartmap.config.adapter.ArrayAdapterFactory;
import de.fenvilin.smartmap.tiles.SMBoundedTileSource;
import de.fenvilin.smartmap.tiles.SMOrientation;
import de.fenvilin.smartmap.tiles.SMTileSource;
import de.fenvilin.smartmap.utils.SMImageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

public class SMConfiguration {
    private static final String TAG = "SMConfiguration";

    public static final long DEFAULT_UPDATE_INTERVAL_VALUE = -1l;
    public static final long DO_NOT_UPDATE_INTERVAL_VALUE = -1l;
    public static final String LAST_CONFIG_UPDATE_TIMESTAMP = "lastConfigUpdate";

    /**
     * Each entry is turned into its matching OrientationLayer by initLayers and also becomes the
     * key suffix, so these strings decide the keys in tmsLayers.
     */
    private static final String[] TMS_DIRECTIONS = new String[]{"northwards", "southwards", "westwards", "eastwards"};
    private static final String SMARTMAP_CONFIGURATION_JSON = "smartmap-configuration.json";

    /**
     * Set by initialize to -1 on screens denser than DisplayMetrics.DENSITY_HIGH and to 0
     * otherwise.
     */
    private static int mClusterZoomLevelOffset;
    private static File mFileStorageDir;
    private static File poiBaseDir;
    private static Configuration mConfiguration;
    private static Context mContext;
    /**
     * Layer id to a map of language code to translated name, filled by initLayers for every
     * supported language; a language without a translation maps to null.
     */
    private static HashMap<String, HashMap<String, String>> layerIdToNameMap;
    /**
     * Tile sources keyed "layer_direction", e.g. "city_northwards", or
     * "layer_direction_baseLayerId" for overlay configs, e.g. "roads_northwards_city".
     */
    private static HashMap<String, SMTileSource> tmsLayers;
    private static SMOrientation mInitialOrientation;
    private static final String FALLBACK_LANG_CODE = "en";

    private SMConfiguration() {

    }

    /**
     * Order matters: the context and density offset are set first, then the JSON is parsed, then
     * layers are built from it, and the image loader is set up last. Both layer maps are replaced,
     * so calling this again drops earlier entries.
     */
    public static void initialize(Context ctx) throws MalformedURLException {
        mContext = ctx;

        // Strict comparison: a 320 dpi screen gets -1, while a 240 dpi screen (DENSITY_HIGH
        // itself) gets 0.
        if (ctx.getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) {
            mClusterZoomLevelOffset = -1;
        } else {
            mClusterZoomLevelOffset = 0;
        }



        // Read json configuration
        try (InputStream source = ctx.getAssets().open(SMARTMAP_CONFIGURATION_JSON);
             Reader reader = new InputStreamReader(source)) {

            GsonBuilder gsonBuilder = new GsonBuilder();
            // The factory must be registered before create(), since the built Gson only knows the
            // factories added to the builder up to that point.
            gsonBuilder.registerTypeAdapterFactory(new ArrayAdapterFactory());
            Gson gson = gsonBuilder.create();
            mConfiguration = gson.fromJson(reader, Configuration.class);
            Log.d("SMApplication", "Config initialized from json");

        } catch (IOException e) {
            // The read failure is only printed; the layer setup below still runs on whatever
            // mConfiguration holds, which is null if no earlier call succeeded.
            e.printStackTrace();
        }

        // Both maps must exist before initLayers writes into them.
        layerIdToNameMap = new HashMap<>();
        tmsLayers = new HashMap<>();
        initLayers(ctx, mConfiguration.tmsConfiguration.baseLayers);
        // Overlay layers are optional in the JSON, but base layers are always passed to
        // initLayers.
        if (mConfiguration.tmsConfiguration.hasOverlayLayers()) {
            initLayers(ctx, mConfiguration.tmsConfiguration.overlayLayers);
        }
        // The raw string is resolved here; if SMOrientation.getOrientation yields null,
        // getInitialOrientation falls back to northwards.
        setInitialOrientation(mConfiguration.initialOrientation);
        SMImageUtils.setupImageLoader(mContext);
    }

    /**
     * Requires that names has an entry for every listed layer and that each of the four direction
     * objects lists the layer under its layers map; otherwise a get returns null and the loop
     * dereferences it.
     */
    private static void initLayers(Context context, final List<String> availableLayer) {
        for (int layerIndex = 0; layerIndex < availableLayer.size(); layerIndex++) {
            final String layerName = availableLayer.get(layerIndex);

            // Sized to the language count, since exactly one entry per supported language is
            // added.
            HashMap<String, String> translationsForLayer = new HashMap<>(mConfiguration.supportedLanguages.size());
            for (String lang : mConfiguration.supportedLanguages) {
                String translation = mConfiguration.tmsConfiguration.names.get(layerName).get(lang);
                translationsForLayer.put(lang, translation);
            }

            layerIdToNameMap.put(layerName, translationsForLayer);

            for (String directionName : TMS_DIRECTIONS) {
                String orientationLayerName = layerName + "_" + directionName;

                final TMSConfiguration.OrientationLayer orientationLayer;
                // equalsIgnoreCase picks the matching config; the final else serves "westwards",
                // the only remaining entry of TMS_DIRECTIONS.
                if (directionName.equalsIgnoreCase("northwards")) {
                    orientationLayer = mConfiguration.tmsConfiguration.northwardsTMSLayers;
                } else if (directionName.equalsIgnoreCase("eastwards")) {
                    orientationLayer = mConfiguration.tmsConfiguration.eastwardsTMSLayers;
                } else if (directionName.equalsIgnoreCase("southwards")) {
                    orientationLayer = mConfiguration.tmsConfiguration.southwardsTMSLayers;
                } else {
                    orientationLayer = mConfiguration.tmsConfiguration.westwardsTMSLayers;
                }
                // Several non-overlay configs for one layer and direction produce the same key, so
                // the last one in the list wins at the put below.
                for (TileSourceConfig tileSourceConfig : orientationLayer.layers.get(layerName)) {
                    String attribution = mConfiguration.tmsConfiguration.attributions.get(layerName);

                    // Every source starts with the global tile bounds (NE and SW corners) and the
                    // root tile of the current direction; the attribution is looked up per layer
                    // and may be null.
                    SMTileSource layerTileSource = new SMBoundedTileSource(mContext, tileSourceConfig.identifier, tileSourceConfig.minZoom, tileSourceConfig.maxZoom, 256,
                            tileSourceConfig.filetype, tileSourceConfig.url,
                            orientationLayer.rootTileX, orientationLayer.rootTileY, orientationLayer.rootTileZoomLevel,
                            new GeoPoint(mConfiguration.tileBoundNELat, mConfiguration.tileBoundNELong),
                            new GeoPoint(mConfiguration.tileBoundSWLat, mConfiguration.tileBoundSWLong),
                            attribution);
                    // Overlay configs narrow their bounds to the layer's bounding box when one is
                    // configured. They also get the base layer id appended to the key, so one
                    // overlay can keep a separate source per base layer.
                    if (tileSourceConfig instanceof TileSourceOverlayConfig) {
                        BoundingBox bBox = mConfiguration.tmsConfiguration.boundingBoxes.get(layerName);
                        if ( null != bBox ){
                            ((SMBoundedTileSource)layerTileSource).setBounds(bBox.getNE(), bBox.getSW());
                        }
                        orientationLayerName = layerName + "_" + directionName + "_" + ((TileSourceOverlayConfig) tileSourceConfig).baseLayerId;
                    }
                    // put replaces any earlier source stored under the same key.
                    tmsLayers.put(orientationLayerName, layerTileSource);
                }
            }
        }
    }

    public static AnnotationConfig getAnnoConfig() {
        return mConfiguration.annotations;
    }

    public static double getTileBoundSWLat() {
        return mConfiguration.tileBoundSWLat;
    }

    public static double getTileBoundSWLong() {
        return mConfiguration.tileBoundSWLong;
    }

    public static double getTileBoundNELat() {
        return mConfiguration.tileBoundNELat;
    }

    public static double getTileBoundNELong() {
        return mConfiguration.tileBoundNELong;
    }

    /**
     * Builds a new BoundingBox on each call, so callers may change it without touching the
     * configuration.
     */
    public static BoundingBox getTileBoundsLatLon() {
        BoundingBox box = new BoundingBox();
        box.nelat = mConfiguration.tileBoundNELat;
        box.nelon = mConfiguration.tileBoundNELong;
        box.swlat = mConfiguration.tileBoundSWLat;
        box.swlon = mConfiguration.tileBoundSWLong;

        return box;
    }

    public static double getReferenceHeight() {
        return mConfiguration.tmsConfiguration.referenceHeight;
    }

    public static HeightMap getHeightMap() {
        return mConfiguration.tmsConfiguration.heightmap;
    }

    public static boolean getUseHeightmap() {
        return mConfiguration.tmsConfiguration.useheightmap;
    }

    public static BoundingBox getMercatorBounds() {
        return mConfiguration.tmsConfiguration.mercBounds;
    }

    public static String getDefaultLayerName() {
        return mConfiguration.tmsConfiguration.defaultLayer;
    }

    /**
     * Returns the live map rather than a copy, so changes a caller makes to it affect later
     * lookups.
     */
    public static HashMap<String, SMTileSource> getTMSLayerTileSources() {
        return tmsLayers;
    }

    /**
     * The key is the layer name plus "_" plus orientation.toString(), so it matches only when
     * toString yields the direction suffix used in initLayers. Overlay keys carrying a base-layer
     * suffix are not reached by this lookup.
     */
    public static SMTileSource getTMSSourceForLayer(String currentLayer, SMOrientation orientation) {
        String layer = currentLayer + "_" + orientation.toString();
        return getTMSLayerTileSources().get(layer);
    }

    /**
     * Returns null when the layer has no options; requires layerOptions to be present in the JSON.
     */
    private static List<String> getTMSLayerOptions(String selectableLayer) {
        return mConfiguration.tmsConfiguration.layerOptions.layers.get(selectableLayer);
    }

    /**
     * Builds one selectable Layer per entry of selectableBaseLayers, with its options as
     * non-selectable child layers. isOverlay is true whenever the name is not in baseLayers, and a
     * missing transparency entry counts as opaque.
     */
    public static List<Layer> getSelectableTMSLayers() {
        List<Layer> layers = new ArrayList<>();

        for (String selectableLayerName : mConfiguration.tmsConfiguration.selectableBaseLayers) {
            Boolean transparent = mConfiguration.tmsConfiguration.transparency.get(selectableLayerName);
            Layer layer = new Layer(true, selectableLayerName, !mConfiguration.tmsConfiguration.baseLayers.contains(selectableLayerName), transparent == null ? false : transparent, false);
            layers.add(layer);

            List<String> options = getTMSLayerOptions(selectableLayerName);
            if (options == null || options.isEmpty()) {
                continue;
            }

            // The first option is the default on option. For options ["a","b"], an onOption entry
            // "b" marks b, and no entry marks a; an onOption name not in the list marks none.
            String onOption = options.get(0);
            if (mConfiguration.tmsConfiguration.layerOptions.onOptions != null) {
                String theOnOption = mConfiguration.tmsConfiguration.layerOptions.onOptions.get(selectableLayerName);
                if (theOnOption != null) {
                    onOption = theOnOption;
                }
            }

            for (String optionLayerName : options) {
                Boolean optionIsTransparent = mConfiguration.tmsConfiguration.transparency.get(optionLayerName);
                layer.addOption(new Layer(false, optionLayerName, !mConfiguration.tmsConfiguration.baseLayers.contains(optionLayerName), optionIsTransparent == null ? false : optionIsTransparent, onOption.equals(optionLayerName)));
            }
        }

        return layers;
    }

    public static List<String> getAvailableTMSOverlayLayers() {
        return mConfiguration.tmsConfiguration.overlayLayers;
    }

    public static List<String> getSelectableTMSOverlayLayers() {
        // A missing selectable list means every available overlay layer is selectable.
        return mConfiguration.tmsConfiguration.selectableOverlayLayers == null ? getAvailableTMSOverlayLayers() : mConfiguration.tmsConfiguration.selectableOverlayLayers;
    }

    /**
     * One entry of the layer chooser. Top-level entries are selectable with isOnOption false, and
     * their options are non-selectable children carrying whether they are the preselected one.
     */
    public static class Layer {
        public boolean isSelectable;
        public String layerName;
        public List<Layer> options;
        public boolean isOverlay;
        public boolean isTransparent;
        public Boolean isOnOption;

        public Layer(boolean selectable, String layerName, boolean isOverlay, boolean isTransparent, Boolean isOnOption) {
            this.isSelectable = selectable;
            this.layerName = layerName;
            this.options = new ArrayList<>();
            this.isOverlay = isOverlay;
            this.isTransparent = isTransparent;
            this.isOnOption = isOnOption;
        }

        public void addOption(Layer option) {
            this.options.add(option);
        }

        /**
         * Returns null when names is absent, when the layer has no entry, or when neither the
         * requested language nor "en" has a value.
         */
        public String getSelectableLayerTitle(String language) {
            Map<String, Map<String, String>> names = mConfiguration.tmsConfiguration.names;
            if (names == null) {
                return null;
            }
            Map<String, String> layerNames = names.get(layerName);
            if (layerNames == null) {
                return null;
            }
            String nameForLanguage = layerNames.get(language);
            if (nameForLanguage == null) {
                nameForLanguage = layerNames.get("en");
            }

            return nameForLanguage;
        }

        /**
         * Follows the same "en" fallback as the name lookup, but reads option titles; requires
         * layerOptions to be non-null.
         */
        public String getOptionTitle(String language) {
            Map<String, Map<String, String>> titles = mConfiguration.tmsConfiguration.layerOptions.titles;
            if (titles == null) {
                return null;
            }
            Map<String, String> layerTitles = titles.get(layerName);
            if (layerTitles == null) {
                return null;
            }
            String titleForLanguage = layerTitles.get(language);
            if (titleForLanguage == null) {
                titleForLanguage = layerTitles.get("en");
            }

            return titleForLanguage;
        }

        public boolean isTransparent() {
            return isTransparent;
        }
    }


    /**
     * Performs the same lookup as Layer.getSelectableLayerTitle, for any layer id the caller
     * passes.
     */
    public static String getTMSLayerName(String baseLayer, String language) {
        Map<String, Map<String, String>> names = mConfiguration.tmsConfiguration.names;
        if (names == null) {
            return null;
        }
        Map<String, String> layerNames = names.get(baseLayer);
        if (layerNames == null) {
            return null;
        }
        String nameForLanguage = layerNames.get(language);
        if (nameForLanguage == null) {
            nameForLanguage = layerNames.get("en");
        }

        return nameForLanguage;
    }

    /**
     * Plain average of the corners: NE lat 50 and SW lat 48 give a center lat of 49.
     */
    public static GeoPoint getMapCenter() {
        double cLat = (mConfiguration.tileBoundNELat + mConfiguration.tileBoundSWLat) / 2;
        double cLon = (mConfiguration.tileBoundNELong + mConfiguration.tileBoundSWLong) / 2;
        return new GeoPoint(cLat, cLon);
    }

    /**
     * Width in degrees of longitude, positive when NE lies east of SW; e.g. 13.5 - 13.3 = 0.2.
     */
    public static double getMapHSize() {
        return mConfiguration.tileBoundNELong - mConfiguration.tileBoundSWLong;
    }

    public static double getMapVSize() {
        return mConfiguration.tileBoundNELat - mConfiguration.tileBoundSWLat;
    }

    public static int getMaxZoomLevel() {
        return mConfiguration.maxMapZoom;
    }

    public static int getMinZoomLevel() {
        return mConfiguration.minMapZoom;
    }

    public static double getInitialCenterLat() {
        return mConfiguration.initialCenterLat;
    }

    public static double getInitialCenterLon() {
        return mConfiguration.initialCenterLon;
    }

    public static int getInitialZoom() {
        return mConfiguration.initialZoom;
    }

    public static String getFallbackLanguage() {
        return FALLBACK_LANG_CODE;
    }

    public static Class<? extends SMLogicalAnnotationLayer> getDefaultAnnotationClass() {
        return SMLogicalAnnotationLayer.class;
    }

    public static int getRemoteIconSourceDensity() {
        return 220;
    }

    /**
     * mkdirs returns false when the directory already exists, hence the exists check. On failure
     * the error is only logged, and the File is still cached and returned, so later calls do not
     * retry.
     */
    public static File getPoiBaseDir() {
        if (poiBaseDir == null) {
            poiBaseDir = new File(getFileStorageDir(), "poiData");
            if (!poiBaseDir.mkdirs() && !poiBaseDir.exists()) {
                Log.e(TAG, "Could not create Poi base dir at: " + poiBaseDir.getAbsolutePath());
            }
        }
        return poiBaseDir;
    }

    /**
     * Prefers the app's external files directory and falls back to internal storage when
     * getExternalFilesDir returns null; needs mContext from initialize.
     */
    public static File getFileStorageDir() {
        if (mFileStorageDir == null) {
            File filesDir = mContext.getExternalFilesDir(null);
            if (filesDir == null) {
                filesDir = mContext.getFilesDir();
            }
            mFileStorageDir = new File(filesDir, "smartmap");
            if (!mFileStorageDir.mkdirs() && !mFileStorageDir.exists()) {
                Log.e(TAG, "Could not create file base dir at: " + mFileStorageDir.getAbsolutePath());
            }
        }
        return mFileStorageDir;
    }

    /**
     * May be null when external storage is unavailable, as the Android API allows.
     */
    public static File getFileCacheDir() {
        return mContext.getExternalCacheDir();
    }

    public static long getClusterDrawTimeInMillis() {
        return 300;
    }

    public static int getClusterZoomLevelOffset() {
        return mClusterZoomLevelOffset;
    }

    private static void setInitialOrientation(final String orientation) {
        mInitialOrientation = SMOrientation.getOrientation(orientation);
    }

    /**
     * Defaults to northwards when no valid initial orientation was configured.
     */
    public static SMOrientation getInitialOrientation() {
        return mInitialOrientation != null ? mInitialOrientation : SMOrientation.NORTHWARDS;
    }
}
