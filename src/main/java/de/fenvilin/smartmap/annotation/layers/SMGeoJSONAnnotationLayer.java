/*
 * Shows a KML, KMZ or GeoJSON document as a folder overlay on the map, read from the app assets, a
 * local file or an http address. Enabling the layer does one of two things: it re-adds an overlay
 * built earlier, or it starts a KmlLoadingTask, which parses off the UI thread and hands its
 * document back in onPostExecute. updateUIWithKml then swaps line and polygon geometries for the
 * app's own kml types. It builds the overlay with a style made from the configured colours and
 * line width, and calls setEnabled again to insert the overlay at the bottom of the overlay list.
 */
package de.fenvilin.smartmap.annotation.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.Toast;

import de.fenvilin.smartmap.R;
import de.fenvilin.smartmap.config.ClassDefaultConfig;
import de.fenvilin.smartmap.config.LayerConfig;
import de.fenvilin.smartmap.view.SMMapView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.List;

import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.kml.KmlFeature;
import org.osmdroid.bonuspack.kml.KmlFolder;
import org.osmdroid.bonuspack.kml.KmlLineString;
import org.osmdroid.bonuspack.kml.KmlPlacemark;
import org.osmdroid.bonuspack.kml.KmlPolygon;
import org.osmdroid.bonuspack.kml.Style;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class SMGeoJSONAnnotationLayer extends SMLogicalAnnotationLayer {
    /**
     * Parsed document waiting to be turned into an overlay; updateUIWithKml clears it once the
     * overlay is built, and leaves it in place while the layer is disabled.
     */
    protected KmlDocument mKmlDocument;
    /**
     * Overlay built from the last document; null until the first load has finished while the layer
     * was enabled.
     */
    protected FolderOverlay mOverlay;
    private String mGeoJsonUrl;
    /**
     * These style values stay 0 unless the config gives a non-empty value, and keep their previous
     * value when a later config leaves them empty.
     */
    private int lineColor;
    private int fillColor;
    private float lineWidth;

    public SMGeoJSONAnnotationLayer(Context ctx, SMMapView mapView, InfoWindow bubbleWindow) {
        super(ctx, mapView,bubbleWindow);
    }

    /**
     * Create an annotation layer with attributes from the given LayerConfig and defaults from ClassDefaultConfig.
     */
    public SMGeoJSONAnnotationLayer(LayerConfig layerConfig, ClassDefaultConfig classDefaults, Context ctx, SMMapView mapView, InfoWindow bubbleWindow) throws MalformedURLException, SMAnnotationLayerFactory.AnnotationLayerCreationFailedException {
        super(layerConfig,classDefaults,ctx, mapView, bubbleWindow);
    }

    /**
     * The base constructor calls this override before this class's constructor body runs, so these
     * fields get their values there; giving the fields initializers would reset them after super
     * returns.
     */
    @Override
    public void updateAttributesFromConfig(LayerConfig layerConfig, ClassDefaultConfig classDefaults) throws MalformedURLException {
        super.updateAttributesFromConfig(layerConfig, classDefaults);
        mGeoJsonUrl = layerConfig.url;
        if(layerConfig.lineColor != null && layerConfig.lineColor.equals("") == false) {
            // Color.parseColor accepts colour names or #RRGGBB and #AARRGGBB strings and throws
            // IllegalArgumentException otherwise; Float.parseFloat below throws
            // NumberFormatException on text it cannot read.
            lineColor = Color.parseColor(layerConfig.lineColor);
        }
        if(layerConfig.color != null && layerConfig.color.equals("") == false) {
            fillColor = Color.parseColor(layerConfig.color);
        }
        if(layerConfig.lineWidth != null && layerConfig.lineWidth.equals("") == false) {
            lineWidth = Float.parseFloat(layerConfig.lineWidth);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled){
            // An overlay that is built but not shown is simply re-added; in every other case (no
            // overlay yet, or one already on the map) the source is parsed again in the
            // background.
            if (mOverlay != null && getMapView().getOverlays().contains(mOverlay) == false){
                List<Overlay> overlays = getMapView().getOverlays();
                // Add below the other overlays
                overlays.add(0, mOverlay);
            } else {
                openFile(mGeoJsonUrl);
            }
        } else {
            // Disabling takes the overlay off the map but keeps mOverlay, so re-enabling can show
            // it without parsing again.
            removeOverlay();
        }
        getMapView().invalidate();

    }
    private void removeOverlay(){
        if (mOverlay != null){
            // Info windows opened from the overlay's items are closed first so none stays on
            // screen after the overlay is gone.
            mOverlay.closeAllInfoWindows();
            getMapView().getOverlays().remove(mOverlay);
        }
    }

    private InputStream getInputStreamFor(String filename) throws IOException {
        return getContext().getAssets().open(filename);
    }

    private String loadAssetFile(String filename) throws IOException {
        InputStream assetFile = getInputStreamFor(filename);
        // readLine strips line terminators, so the lines are joined with no separator between
        // them.
        BufferedReader in = new BufferedReader(new InputStreamReader(assetFile, "UTF-8"));
        String str;
        StringBuilder buf = new StringBuilder();
        while ((str = in.readLine()) != null) {
            buf.append(str);
        }
        in.close();
        String result = buf.toString();
        return result;
    }

    /**
     * Load the asset, file or url given by uri in background
     */
    private void openFile(String uri) {
        // The uri is passed twice: the constructor keeps it as the message, and doInBackground
        // reads it from the execute argument.
        new KmlLoadingTask(uri).execute(uri);
    }

    class KmlLoadingTask extends AsyncTask<Object, Void, Boolean> {
        String mUri;
        String mMessage;
        KmlDocument mDocument;

        KmlLoadingTask(String message) {
            mMessage = message;
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            // Runs off the UI thread and parses into this task's own document, which onPostExecute
            // hands to the layer on the UI thread.
            mUri = (String) params[0];

            mDocument = new KmlDocument();
            boolean ok = false;
            if (mUri.startsWith("file:///android_asset")) {
                mUri = mUri.substring("file:///android_asset/".length());
                try {
                    if(mUri.endsWith(".json")) {
                        ok = mDocument.parseGeoJSON(loadAssetFile(mUri));
                    } else { // implicit kml
                        ok = mDocument.parseKMLStream(getInputStreamFor(mUri), null);
                    }

                } catch (IOException e) {
                    // An IO error leaves ok false, which onPostExecute reports.
                    e.printStackTrace();
                }
            } else if (mUri.startsWith("file:/")) {
                mUri = mUri.substring("file:/".length());
                File file = new File(mUri);
                if (mUri.endsWith(".json")){
                    ok = mDocument.parseGeoJSON(file);
                } else if (mUri.endsWith(".kmz")) {
                    ok = mDocument.parseKMZFile(file);
                } else { // implicit kml file
                    ok = mDocument.parseKMLFile(file);
                }
            } else if (mUri.startsWith("http")) {
                // consider as a url
                ok = mDocument.parseKMLUrl(mUri);
            }
            // Any uri starting with http, https included, is parsed as KML whatever its ending; a
            // uri that matches none of the prefixes returns false.
            return ok;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // Runs on the UI thread; the toast shows mUri after its prefix was stripped. The
            // document is handed over even on failure, so whatever was parsed is still built into
            // an overlay.
            if (!ok) {
                Toast.makeText(getContext(), "Sorry, unable to read " + mUri, Toast.LENGTH_SHORT).show();
            }
            mKmlDocument = mDocument;
            updateUIWithKml();
        }
    }

    /**
     * Rebuild the overlay from the parsed kml document and show it if the layer is enabled.
     */
    private void updateUIWithKml() {
        // clean up, if needed
        if (isEnabled()){
            // The previous overlay must come off the map before mOverlay is replaced, because
            // afterwards nothing refers to it for removal.
            removeOverlay();

            // Wrap line and polygon geometries for rendering in oblique projection mode
            wrapKmlGeometryForObliqueProjection(mKmlDocument.mKmlRoot);

            // The cast relies on the document root being a folder, whose overlay is a
            // FolderOverlay; the default style applies to features that bring no style of their
            // own.
            mOverlay = (FolderOverlay) mKmlDocument.mKmlRoot.buildOverlay(getMapView(), buildDefaultStyle(), null, mKmlDocument);
            // mOverlay is now set and absent from the map, so setEnabled takes the branch that
            // inserts it at index 0.
            setEnabled(isEnabled());
            mKmlDocument = null;
        }
    }

    /**
     * Walks the folder tree depth-first and replaces line and polygon geometries in place; point
     * and other geometries keep their bonuspack types.
     */
    private void wrapKmlGeometryForObliqueProjection(KmlFolder folder) {
        for (KmlFeature feature : folder.mItems) {
            if (feature instanceof KmlPlacemark) {
                KmlPlacemark placemark = (KmlPlacemark)feature;
                if (placemark.mGeometry instanceof KmlLineString) {
                    placemark.mGeometry = new de.fenvilin.smartmap.kml.KmlLineString((KmlLineString) placemark.mGeometry);
                } else if (placemark.mGeometry instanceof KmlPolygon) {
                    placemark.mGeometry = new de.fenvilin.smartmap.kml.KmlPolygon(placemark.mGeometry);
                }
            } else if (feature instanceof KmlFolder) {
                wrapKmlGeometryForObliqueProjection((KmlFolder)feature);
            }
        }
    }

    private Style buildDefaultStyle(){
        Drawable defaultMarker = getContext().getResources().getDrawable(R.drawable.marker_blank);
        // The cast assumes marker_blank is a bitmap resource.
        Bitmap defaultBitmap = ((BitmapDrawable)defaultMarker).getBitmap();

        Style result = new Style(defaultBitmap, lineColor, lineWidth, fillColor);
        return result;
    }

}
