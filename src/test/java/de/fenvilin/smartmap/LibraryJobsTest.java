/*
 * Robolectric tests that drive the library through a host app made of nested classes. Host and
 * HostMapFragment start a map activity with a fixed layer configuration. Static helpers run the
 * main looper, poll for background work, send touch gestures, draw views into bitmaps and read
 * pixels at geo points. Process-wide state is put back after each test by reset: the layer factory
 * singleton, the flavour registry and HostMapFragment.ready. This lets the tests run in any order.
 * The qualifiers fix the screen size for the pixel and touch coordinates, and native graphics
 * makes drawing produce real pixels for the colour checks.
 */
package de.fenvilin.smartmap;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.Drawable;
import android.hardware.*;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.amazonaws.regions.Regions;
import com.google.gson.*;
import com.karumi.dexter.Dexter;

import de.fenvilin.smartmap.annotation.*;
import de.fenvilin.smartmap.annotation.layers.*;
import de.fenvilin.smartmap.clustering.QuadTree;
import de.fenvilin.smartmap.clustering.view.*;
import de.fenvilin.smartmap.config.*;
import de.fenvilin.smartmap.config.adapter.ArrayAdapterFactory;
import de.fenvilin.smartmap.geocoding.GoogleGeocoder;
import de.fenvilin.smartmap.gui.dialogs.*;
import de.fenvilin.smartmap.gui.fragments.FeebackFormFragment;
import de.fenvilin.smartmap.gui.utils.ViewUtils;
import de.fenvilin.smartmap.gui.views.SlidingPaneLayoutNoTouch;
import de.fenvilin.smartmap.gui.views.handler.SMMultipleOverlayHandler;
import de.fenvilin.smartmap.model.*;
import de.fenvilin.smartmap.registry.*;
import de.fenvilin.smartmap.tiles.*;
import de.fenvilin.smartmap.utils.*;
import de.fenvilin.smartmap.view.*;
import de.fenvilin.smartmap.view.decorator.*;
import de.fenvilin.smartmap.view.layers.AnnotationsOverlay;
import de.fenvilin.smartmap.view.overlay.MultipleOverlayHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.*;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The library jobs J22-J32 of JOBS.md; the nested classes play the host app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryJobsTest {

    /**
     * Single-quoted JSON, which Gson's fromJson(String) parses leniently. Three layers are known
     * to the tests by id, and only myplaces starts enabled.
     */
    static final String LAYERS = "{'classDefaults':{'SMAnnotationLayer':{}},'availableLayers':["
            + "{'id':'searchresults','class':'SMSearchResultsAnnotationLayer'},{'id':'districts','class':"
            + "'SMGeoJSONAnnotationLayer'},{'id':'myplaces','class':'SMUserDefinedAnnotationLayer','enabled':true}]}";

    public static class Host extends SMMapActivity implements MyPlaceDialogFragment.MyPlaceCallback {
        /**
         * Callbacks append "save" or "drop", the name and the id in call order, so J26 can check
         * the sequence as one string.
         */
        String calls = "";

        /**
         * Scheme that every in-app link in these tests must use to reach the map.
         */
        @Override public String getInAppLinkScheme() { return "hostmap"; }
        @Override public void onSaveMyPlace(SMPoi poi, long id) { calls += "save " + poi.getName() + " " + id + ";"; }
        @Override public void onRemoveMyPlace(SMPoi poi, long id) { calls += "drop " + poi.getName() + " " + id + ";"; }

        /** activity_map leaves the content pane empty; the host puts its map fragment there. */
        @Override
        public void setContentView(int layoutResID) {
            super.setContentView(layoutResID);
            FragmentManager fm = getSupportFragmentManager();
            // After a recreation the fragment manager has already restored the map fragment, and
            // adding another would give two maps. commitNow attaches the fragment before
            // setContentView returns.
            if (fm.findFragmentById(R.id.mapview_content_pane) == null) {
                fm.beginTransaction().add(R.id.mapview_content_pane, new HostMapFragment()).commitNow();
            }
        }

        /**
         * Exposes the activity's map fragment field to the tests.
         */
        SMMapFragment map() { return mMapFragment; }
    }

    public static class HostMapFragment extends SMMapFragment {
        /**
         * Static so that a test can set it before the activity creates its fragment. J23 sets it
         * to false to hold a link back, and reset sets it back to true.
         */
        static boolean ready = true;

        @Override protected boolean isReadyToHandleInAppLink() { return ready; }

        @Override
        protected SMAnnotationLayerManager createAnnotationLayerManager(AnnotationConfig config, SMMapView mapView,
                SMInfoBubble bubble, Bundle state) {
            // The config passed in is ignored. Every host map gets the three layers of LAYERS,
            // parsed with the same array adapter factory the library uses.
            config = new GsonBuilder().registerTypeAdapterFactory(new ArrayAdapterFactory()).create()
                    .fromJson(LAYERS, AnnotationConfig.class);
            return new SMAnnotationLayerManager(config, getActivity(), mapView, bubble, state) {
                @Override public String getLayerPackageName() { return null; }
            };
        }

        @Override
        protected MultipleOverlayHandler createMultipleOverlayHandler() { return new SMMultipleOverlayHandler(); }
    }

    /** The host's filter for poi_items: keeps the POIs whose ids a link names. */
    static class IdFilter extends DefaultAnnotationAnnotationFilter {
        final SMAnnotationLayer layer;
        /**
         * Set by configure. filter reads it, so configure must run first or filter throws a
         * NullPointerException.
         */
        List<String> ids;

        IdFilter(SMAnnotationLayer layer) { this.layer = layer; }

        @Override
        public void filter(AnnotationsOverlay overlay) {
            // Drops every overlay item whose POI id is not named. The casts assume each item is an
            // Annotation wrapping an SMPoi.
            overlay.getItems().removeIf(o -> !ids.contains(((SMPoi) ((Annotation) o).getClusterable()).getId()));
        }

        @Override
        public List<GeoPoint> configure(String... filterIds) {
            ids = Arrays.asList(filterIds);
            // Returns the coordinates of the named POIs of the layer, in the layer's order, for
            // the map to frame.
            return layer.getAnnotations().stream().filter(p -> ids.contains(p.getId())).map(SMPoi::getCoordinate)
                    .collect(toList());
        }
    }

    static class HtmlLayer extends SMUserDefinedAnnotationLayer implements HTMLPoiDetailsGenerateable {
        HtmlLayer(Context context, SMMapView mapView, InfoWindow bubble) { super(context, mapView, bubble); }

        /**
         * Fixed HTML and title that J28 expects to find in the details activity.
         */
        @Override public String generateHTMLDetailsForPoi(SMPoi poi) { return "<p>" + poi.getName() + "</p>"; }
        @Override public String getDetailsDialogTitle(Context context) { return "Details"; }
    }

    /** Stands in for the platform's geocoding service: answers the known addresses within the given box. */
    @Implements(Geocoder.class)
    public static class BoundedGeocoder {
        /**
         * Set by each test that installs this shadow. An address matches when its latitude and
         * longitude lie inside the box, bounds included.
         */
        static List<Address> known;

        @Implementation
        protected void getFromLocationName(String name, int max, double swLat, double swLon, double neLat,
                double neLon, Geocoder.GeocodeListener listener) {
            // The listener is answered at once, on the calling thread, with every match. The max
            // argument is ignored.
            listener.onGeocode(known.stream().filter(a -> a.getLatitude() >= swLat && a.getLatitude() <= neLat
                    && a.getLongitude() >= swLon && a.getLongitude() <= neLon).collect(toList()));
        }
    }

    /**
     * Writes a private field through reflection. A null target is used for static fields.
     */
    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The process-wide layer factory and flavor registry start afresh for the next test (or the app). */
    @After
    public void reset() throws Exception {
        set(SMAnnotationLayerFactory.class, null, "instance", null);
        set(FlavorFactory.class, FlavorFactory.getInstance(), "registry", new CustomRegistry());
        // Keeps a test that failed while holding a link back from holding back links in the next
        // test.
        HostMapFragment.ready = true;
    }

    /**
     * Runs the main-looper tasks that fall due within the next 500 ms of virtual time.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, failing the test once the limit is reached. The real sleep gives
        // worker threads time to load, and idle delivers the results they post to the main looper.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 100);
            idle();
            Thread.sleep(50);
        }
    }

    /** Robolectric draws no frames by itself; drawing lets animations run. */
    static void frames(View view) {
        // Ten rounds of 100 ms give one second of virtual time, with a frame drawn after each
        // step.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            draw(view.getRootView());
        }
    }

    static void touch(View view, int i, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Every event shares one down time, so the events form a single gesture, and event i is
        // timed 20 ms after event i - 1.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, x, y, 0));
    }

    static void tap(View view, float x, float y) {
        touch(view, 0, MotionEvent.ACTION_DOWN, x, y);
        touch(view, 1, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    static Bitmap draw(View map) {
        // The bitmap has the view's laid-out size, so the view must have been laid out first.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Mimics what a parent does before drawing a scrolled child, so bitmap pixels line up with
        // the map projection's pixel coordinates.
        canvas.translate(-map.getScrollX(), -map.getScrollY());
        map.draw(canvas);
        return bitmap;
    }

    static int pixel(SMMapView map, Bitmap bitmap, double lat, double lon) {
        Point p = map.getProjection().toPixels(new GeoPoint(lat, lon), null);
        return bitmap.getPixel(p.x, p.y);
    }

    static void assertAt(SMMapView map, double lat, double lon) {
        // A tolerance of 0.001 degrees, about 110 m of latitude.
        assertEquals(lat, map.getMapCenter().getLatitude(), 0.001);
        assertEquals(lon, map.getMapCenter().getLongitude(), 0.001);
    }

    static Host startMap(Intent intent) {
        // setup runs the activity up to resumed and visible, and idle then runs the work it
        // posted.
        Host host = Robolectric.buildActivity(Host.class, intent).setup().get();
        idle();
        return host;
    }

    static SMStaticPoi poi(SMAnnotationLayer layer, String id, double lat, double lon) {
        SMStaticPoi poi = new SMStaticPoi();
        poi.setAnnotationLayer(layer);
        poi.setId(id);
        // The id is reused as the name, so ids show up in callback strings and in the generated
        // HTML.
        poi.setName(id);
        poi.setCoordinate(new GeoPoint(lat, lon));
        return poi;
    }

    @Test
    public void J22_baseMapActivity() {
        // A recreation (a rotation) keeps the one sidebar that the fragment manager restores.
        Host host = Robolectric.buildActivity(Host.class).setup().recreate().get();
        idle();
        FragmentManager fm = host.getSupportFragmentManager();
        // Exactly one sidebar: re-adding it after the fragment manager restored it would give two.
        assertEquals(1, fm.getFragments().stream().filter(f -> f instanceof SMMapSidebarFragment).count());
        assertTrue(fm.findFragmentByTag("annotationLayersFragmentTag").isVisible());
        ((TabHost) host.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        idle();
        assertTrue(fm.findFragmentByTag("mapLayersFragmentTag").isVisible());

        TapClosableDrawerLayout drawer = (TapClosableDrawerLayout) host.findViewById(R.id.drawer_layout);
        // Each menu click toggles the drawer: open, then closed, then open again.
        for (boolean open : new boolean[]{true, false, true}) {
            shadowOf(host).clickMenuItem(R.id.menu_menu);
            frames(drawer);
            assertEquals(open, drawer.isDrawerOpen(Gravity.START));
        }
        // A tap near the right edge, beside the open drawer, must close it.
        tap(drawer, drawer.getWidth() - 20, drawer.getHeight() / 2);
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // A map view built on a given tile provider takes overlay layers too.
        SMMapView built = new SMMapView(host, new MapTileProviderBasic(host));
        built.addOverlayLayer("streetnames");
        assertEquals(Collections.singletonList("streetnames"), built.getCurrentOverlayLayers());
    }

    @Test
    public void J23_inAppLinks() {
        // The link sets the base layer, centre, zoom, orientation and enabled layers, and adds one
        // POI to myplaces; %20 in the title decodes to a space.
        Host host = startMap(new Intent(Intent.ACTION_VIEW, Uri.parse("hostmap://map?mapLayers=tms:aerial"
                + "&center=52.50,13.35&zoom=14&orientation=90&layerIds=myplaces&add_to_poi_layer=myplaces"
                + "&poi_id=p1&poi_lat=52.51&poi_lon=13.37&poi_title=Cafe%20Mitte")));
        SMMapView map = host.map().getMapView();
        // The assertion expects orientation 90 to pick the eastwards variant of the aerial tiles
        // at zoom 14.
        assertEquals("aerial_eastwards 14", map.getTileProvider().getTileSource().name() + " " + map.getZoomLevel());
        assertAt(map, 52.50, 13.35);
        SMAnnotationLayerManager layers = host.getAnnotationLayerManager();
        SMUserDefinedAnnotationLayer places = (SMUserDefinedAnnotationLayer) layers.getAnnotationLayerFor("myplaces");
        // Only the layers listed in layerIds are on, so districts stays off.
        assertTrue(places.isEnabled() && !layers.getAnnotationLayerFor("districts").isEnabled());
        SMPoi cafe = places.getAnnotations().get(0);
        assertEquals("Cafe Mitte 13.37", cafe.getName() + " " + cafe.getCoordinate().getLongitude());

        places.setAnnotationFilter(new IdFilter(places));
        places.addPoi(poi(places, "p2", 52.47, 13.29));
        places.addPoi(poi(places, "p3", 52.53, 13.45));
        // p3 must be filtered out, leaving p1 from the first link and p2 in layer order.
        host.map().handleInAppLinkDirectly("hostmap://map?poi_items=p1,p2");
        assertEquals(Arrays.asList("p1", "p2"), places.getMapOverlay().getAnnotations().stream()
                .map(a -> ((SMPoi) a.getClusterable()).getId()).collect(toList()));
        // The map centres on the middle of the kept POIs: (52.51 + 52.47) / 2 = 52.49 and (13.37 +
        // 13.29) / 2 = 13.33.
        assertAt(map, 52.49, 13.33);
        // An overlay built with annotations keeps them through a filter reset.
        AnnotationsOverlay copy = new AnnotationsOverlay(host, places.getMapOverlay().getAnnotations(), map, null, places);
        copy.resetFilter();
        // Both annotations of the filtered layer remain after resetFilter.
        assertEquals(2, copy.itemCount());

        // A link that waits for the host keeps waiting through a recreation.
        HostMapFragment.ready = false;
        ActivityController<Host> waiting = Robolectric.buildActivity(Host.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("hostmap://map?center=52.45,13.30&zoom=14"))).setup().recreate();
        HostMapFragment.ready = true;
        waiting.get().map().handleInAppLink(true);
        frames(waiting.get().map().getMapView());
        assertAt(waiting.get().map().getMapView(), 52.45, 13.30);

        // A link without a centre, or with a part of it or the orientation left out, keeps the map's.
        for (String link : new String[]{"orientation=270", "layerIds=myplaces", "center=null,13.35", "orientation="}) {
            assertAt(startMap(new Intent(Intent.ACTION_VIEW, Uri.parse("hostmap://map?" + link))).map().getMapView(),
                    SMConfiguration.getInitialCenterLat(), SMConfiguration.getInitialCenterLon());
        }
    }

    static SMGeoJSONAnnotationLayer enableGeoLayer(Host host, String url) throws Exception {
        // Fill, line colour and width of the layer. The pixel checks below expect a red line and a
        // fill with clearly more green than red.
        LayerConfig config = new Gson().fromJson("{'id':'districts','url':'" + url
                + "','color':'#8000FF00','lineColor':'#FFFF0000','lineWidth':'6'}", LayerConfig.class);
        SMGeoJSONAnnotationLayer layer = new SMGeoJSONAnnotationLayer(config, new ClassDefaultConfig(), host,
                host.map().getMapView(), host.map().getInfoBubble());
        // Enabling starts loading the URL; the results arrive through the main looper.
        layer.enable();
        return layer;
    }

    @Test
    public void J24_geoJsonLayer() throws Exception {
        Host host = startMap(null);
        SMMapView map = host.map().getMapView();
        String file = "file://" + new File("stubs/data/geo/districts.json").getAbsolutePath();
        // Switched off and on while loading, the layer shows one copy once both loads end.
        SMGeoJSONAnnotationLayer layer = enableGeoLayer(host, file);
        assertTrue(layer.hasLayerColor());
        // Toggled while the first load is still running, so two loads are in flight at once.
        layer.setEnabled(false);
        layer.setEnabled(true);
        // The real sleep lets both background loads finish before their results are delivered.
        Thread.sleep(1000);
        idle();
        // Only one folder of shapes is on the map, so the first load's result was not added beside
        // the second.
        assertEquals(1, map.getOverlays().stream().filter(o -> o.getClass() == FolderOverlay.class).count());
        layer.disable();

        enableGeoLayer(host, file);
        // Waits until the loaded shapes have taken the first overlay slot.
        await(() -> !(map.getOverlays().get(0) instanceof AnnotationsOverlay));
        Overlay districts = map.getOverlays().get(0);
        // Every orientation is checked, because the project's Polygon and Polyline follow the map
        // orientation and the same geo points must keep their colours.
        for (SMOrientation orientation : SMOrientation.values()) {
            map.setOrientationAndUpdateMapBounds(orientation);
            map.getController().setCenter(new GeoPoint(52.52, 13.40));
            Bitmap bitmap = draw(map);
            assertEquals(Color.RED, pixel(map, bitmap, 52.52, 13.37));
            // One point lies in the filled area and one in a hole. The fill must show green above
            // red by more than 60, the hole must not, and the orientation is named in the failure
            // message.
            int fill = pixel(map, bitmap, 52.503, 13.415), hole = pixel(map, bitmap, 52.505, 13.40);
            assertTrue(Color.green(fill) > Color.red(fill) + 60);
            assertFalse(orientation.toString(), Color.green(hole) > Color.red(hole) + 60);
        }

        // KML served over HTTP on the local port of the test server. The line's colour comes from
        // the layer's lineColor.
        enableGeoLayer(host, "http://127.0.0.1:" + StandInServer.start().getAddress().getPort() + "/geo/river.kml");
        await(() -> map.getOverlays().get(0) != districts);
        assertEquals(Color.RED, ((Polyline) ((FolderOverlay) map.getOverlays().get(0)).getItems().get(0)).getColor());

        enableGeoLayer(host, "file:///nowhere.json");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // A file that does not exist gives a toast, and the path in it has lost the file scheme.
        assertEquals("Sorry, unable to read //nowhere.json", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Adds the feedback form over the activity content. The last map adds Screen: Map as extra
     * data to each message.
     */
    static View feedbackForm(Host host, String... recipients) {
        FeebackFormFragment form = FeebackFormFragment.newInstance(null, "[Feedback] ", "app@example.org",
                new ArrayList<>(Arrays.asList(recipients)), Regions.EU_WEST_1, "eu-west-1:pool", true, null,
                Collections.singletonMap("Screen", "Map"));
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commitNow();
        return form.getView();
    }

    static void send(View form, String subject, String email) {
        ((EditText) form.findViewById(R.id.subjectField)).setText(subject);
        ((EditText) form.findViewById(R.id.nameField)).setText("Ada");
        ((EditText) form.findViewById(R.id.emailField)).setText(email);
        ((EditText) form.findViewById(R.id.messageEditField)).setText("Tiles & names are grey");
        form.findViewById(R.id.submitButton).performClick();
    }

    @Test
    public void J25_feedbackForm() throws Exception {
        File outbox = new File(RuntimeEnvironment.getApplication().getCacheDir(), "outbox");
        System.setProperty("ses.outbox", outbox.getPath());
        Host host = startMap(null);
        send(feedbackForm(host, "team@example.org"), "Hi", "ada@example.org");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.getString(R.string.sm_feedback_submission_successfull), ShadowToast.getTextOfLatestToast());
        // The outbox holds one file per sent message, and the test reads the first.
        String mail = new String(Files.readAllBytes(outbox.listFiles()[0].toPath()), "UTF-8");
        // The message has a plain text part and an HTML part. The & is escaped only in the HTML
        // part, and the extra data shows as a text line and as a table row.
        for (String part : new String[]{"From: app@example.org\nTo: team@example.org\n", "Subject: [Feedback] Hi\n",
                "Name: Ada\nE-mail: ada@example.org\n", "\nScreen: Map\n", "<p>Tiles &amp; names are grey</p>",
                "<tr><td>Screen</td><td>Map</td></tr>"}) {
            assertTrue(part, mail.contains(part));
        }
    }

    static boolean marked(View form, int field) {
        Drawable background = form.findViewById(field).getBackground();
        // A field counts as marked when its background was created from the error drawable.
        return background != null && shadowOf(background).getCreatedFromResId() == R.drawable.error_background;
    }

    @Test
    public void J25_feedbackRefusals() throws Exception {
        Host host = startMap(null);
        View form = feedbackForm(host);
        TextView errors = (TextView) form.findViewById(R.id.errorTextView);
        // An empty subject and an incomplete address give two errors, each after " * ", in this
        // order.
        send(form, "", "ada@");
        assertTrue(errors.getText().toString().endsWith(" * " + host.getString(R.string.sm_feedback_error_no_subject)
                + "\n * " + host.getString(R.string.sm_feedback_error_email_format) + "\n"));
        assertTrue(marked(form, R.id.subjectField) && marked(form, R.id.emailField));
        // With no address the error names missing contact data instead.
        send(form, "Hi", "");
        assertTrue(errors.getText().toString().contains(host.getString(R.string.sm_feedback_error_no_contact_data)));
        // The form's checks pass; the service refuses a mail without recipients.
        send(form, "Hi", "ada@example.org");
        // The service answers on a background thread, so the form's error text is polled.
        await(() -> errors.getText().toString().equals(host.getString(R.string.sm_submission_error_text)));
    }

    static AlertDialog dialog(Host host, String tag) {
        idle();
        // idle first, so that the show transaction has run and the fragment's dialog exists.
        return (AlertDialog) ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void J26_myPlaceDialog() {
        Host host = startMap(null);
        // As the expected calls string shows, the fourth argument is the id passed to the
        // callback. The last flag makes the dialog's negative button remove the place.
        MyPlaceDialogFragment.newInstance("Home", 52.5, 13.4, 7, false).show(host.getSupportFragmentManager(), "new");
        AlertDialog dialog = dialog(host, "new");
        EditText name = (EditText) dialog.findViewById(R.id.my_place_name);
        name.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // refused: no call
        name.setText("Office");
        // Saves under the new name with the id 7.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        MyPlaceDialogFragment.newInstance("Office", 52.5, 13.4, 8, true).show(host.getSupportFragmentManager(), "edit");
        // The negative button of the editing dialog triggers the remove callback for id 8.
        dialog(host, "edit").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("save Office 7;drop Office 8;", host.calls);
    }

    @Test
    public void J27_noInternetDialog() {
        Host host = startMap(null);
        // Clearing the static flag lets showOnce show the dialog again, as in a new process.
        NoInternetDialogFragment.mHasDialogBeenShown = false;
        new NoInternetDialogFragment().showOnce(host, "first");
        new NoInternetDialogFragment().showOnce(host, "second");
        AlertDialog dialog = dialog(host, "first");
        // The second showOnce in the same run shows nothing.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("second"));
        ((CheckBox) dialog.findViewById(R.id.show_again)).setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // On the next start of the app the unticked box keeps the dialog hidden.
        NoInternetDialogFragment.mHasDialogBeenShown = false;
        new NoInternetDialogFragment().showOnce(host, "next");
        idle();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("next"));
    }

    @Test
    public void J28_htmlDetails() {
        Host host = startMap(null);
        SMMapView map = host.map().getMapView();
        // Without a map view yet, a clustered layer takes a filter and an empty list.
        HtmlLayer detached = new HtmlLayer(host, null, null);
        detached.setFilter(null);
        detached.setIsClustered(true);
        detached.setAnnotations(Collections.emptyList());

        HtmlLayer layer = new HtmlLayer(host, map, host.map().getInfoBubble());
        layer.enable();
        layer.addPoi(poi(layer, "Gallery", 52.52, 13.40));
        draw(map);
        Point p = map.getProjection().toPixels(new GeoPoint(52.52, 13.40), null);
        // The tap lands 10 px above the POI's projected point, then the bubble opens for that POI.
        tap(map, p.x, p.y - 10);
        host.map().getInfoBubble().getView().findViewById(R.id.bubble_moreinfo).performClick();
        // The more-info button starts the HTML details activity. Its intent is replayed here in a
        // fresh HTMLViewActivity.
        Intent started = shadowOf(host).getNextStartedActivity();
        Activity details = Robolectric.buildActivity(HTMLViewActivity.class, started).setup().get();
        assertEquals("Details", ((android.support.v7.app.AppCompatActivity) details).getSupportActionBar().getTitle());
        // HTMLViewActivity sets the WebView itself as the content, so it is the only child of the
        // content frame.
        WebView web = (WebView) ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric's WebView shadow records the data of the last load.
        assertEquals("<p>Gallery</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void J29_appInitializer() {
        new SMAppInitializer(RuntimeEnvironment.getApplication()).initialize();
        // The initializer must have loaded the app's configuration, whose default layer is
        // cityplan.
        assertEquals("cityplan", SMConfiguration.getDefaultLayerName());
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "tiles"),
                org.osmdroid.config.Configuration.getInstance().getOsmdroidTileCache());
        assertFalse(Dexter.isRequestOngoing()); // throws unless initialized
    }

    static Overlay find(SMMapView map, Class<?> type) {
        // Matches the exact class, not subclasses. get() throws when the map has no such overlay.
        return map.getOverlays().stream().filter(o -> o.getClass() == type).findFirst().get();
    }

    /** The host's decorator: gestures and overlays, then the position kept in preferences. */
    public static class KeptPosition extends MapViewDecoratorComposition {
        public KeptPosition() {
            super(new DefaultMapViewDecoration(), new LocationPersistence(LocationPersistence.PersistenceType.SharedPreferences));
        }
    }

    static void decorate(Class<? extends IMapViewDecorator> decorator) throws Exception {
        set(FlavorFactory.class, FlavorFactory.getInstance(), "registry", new FlavorRegistry() { // the host's CustomRegistry
            @Override
            public Class<? extends IMapViewDecorator> getMapViewDecorator() {
                return decorator;
            }
        });
    }

    @Test
    public void J30_decorators() throws Exception {
        decorate(DefaultConfigurationComposition.class);
        // Gives the device an orientation sensor so that the compass can be enabled.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        SMMapView map = controller.get().map().getMapView();
        CompassOverlay compass = (CompassOverlay) find(map, CompassOverlay.class);
        MyLocationNewOverlay location = (MyLocationNewOverlay) find(map, MyLocationNewOverlay.class);
        assertTrue(compass.isCompassEnabled() && location.isMyLocationEnabled());
        compass.disableCompass();
        // Pausing writes the overlay toggles to the default_decorator preferences.
        controller.pause();
        SharedPreferences prefs = controller.get().getSharedPreferences("default_decorator", 0);
        // The compass was switched off by hand and location stayed on.
        assertTrue(!prefs.getBoolean("show_compass", true) && prefs.getBoolean("show_location", false));
        controller.resume();
        // On resume the stored toggles are applied again.
        assertTrue(!compass.isCompassEnabled() && location.isMyLocationEnabled());

        map.getController().setZoom(15);
        map.getController().setCenter(new GeoPoint(52.50, 13.30));
        // A recreation must keep zoom and centre through the saved instance state.
        map = controller.recreate().get().map().getMapView();
        assertEquals(15, map.getZoomLevel());
        assertAt(map, 52.50, 13.30);

        // Kept in preferences, zoom and position come back on the next start.
        decorate(KeptPosition.class);
        controller = Robolectric.buildActivity(Host.class).setup();
        map = controller.get().map().getMapView();
        map.getController().setZoom(16);
        map.getController().setCenter(new GeoPoint(52.512, 13.356));
        // The activity is fully torn down and a new one started with no saved state, so zoom and
        // centre can only come back from preferences.
        controller.pause().stop().saveInstanceState(new Bundle()).destroy();
        map = startMap(null).map().getMapView();
        assertEquals(16, map.getZoomLevel());
        assertAt(map, 52.512, 13.356);
    }

    static Address address(double lat, double lon) {
        Address address = new Address(Locale.GERMANY);
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    @Test
    @Config(shadows = BoundedGeocoder.class)
    public void J31_platformGeocoder() throws Exception {
        Address berlin = address(52.5219, 13.4132);
        // The first address lies outside the configured tile bounds, so only berlin may be
        // returned.
        BoundedGeocoder.known = Arrays.asList(address(48.137, 11.575), berlin);
        GoogleGeocoder geocoder = new GoogleGeocoder(RuntimeEnvironment.getApplication());
        geocoder.setSearchBounds(SMConfiguration.getTileBoundsLatLon());
        assertEquals(Collections.singletonList(berlin), geocoder.geocode("Alexanderplatz", 5));

        // The search layer keeps every address line after the first.
        for (String line : new String[]{"Alexanderplatz 1", "10178 Berlin", "Germany"}) {
            // getMaxAddressLineIndex is -1 while an Address has no lines, so the lines are
            // appended from index 0.
            berlin.setAddressLine(berlin.getMaxAddressLineIndex() + 1, line);
        }
        SMSearchResultsAnnotationLayer results = (SMSearchResultsAnnotationLayer) startMap(null)
                .getAnnotationLayerManager().getAnnotationLayerFor("searchresults");
        results.addSearchResult(berlin);
        assertEquals("10178 Berlin, Germany", ((SMStaticPoi) results.getAnnotations().get(0)).getAddress());
    }

    @Test
    public void J32_helpers() throws Exception {
        // Soldner Berlin's origin (east 40000, north 10000) is 52.41864828 N 13.62720367 E on DHDN: WGS84 below.
        IGeoPoint origin = ProjectionUtils.convertSoldnerToWGS84(10000, 40000);
        assertEquals(52.417255, origin.getLatitude(), 0.00005);
        assertEquals(13.625429, origin.getLongitude(), 0.00007);

        List<String> names = Arrays.asList("Halle 10", "Halle 99999999999", "Halle 9 Sued", "Halle 1");
        // Numbers compare by value, not as text, so 9 comes before 10. A number too long for an
        // int still sorts last.
        names.sort(new NaturalSortOrderComperator());
        assertEquals(Arrays.asList("Halle 1", "Halle 9 Sued", "Halle 10", "Halle 99999999999"), names);

        Host host = startMap(null);
        TextView text = new TextView(host), label = new TextView(host);
        // An empty string must be accepted. The string array that follows is joined with a space,
        // and the label becomes visible.
        ViewUtils.setTextViewWith("", text, label);
        ViewUtils.setTextViewWith(new String[]{"Alt", "Mitte"}, text, label);
        assertEquals("Alt Mitte" + View.VISIBLE, text.getText().toString() + label.getVisibility());

        // QuadTreeOverlay marks the centre of the tree's rectangle in blue.
        SMMapView map = host.map().getMapView();
        QuadTree<ClusterWithCount> tree = new QuadTree<>(host, new GeoPoint(52.51, 13.42), 0.6, 0.3, null, null, null);
        // A point on the centre's meridian stays in the tree when a second one splits its node.
        SMUserDefinedAnnotationLayer places = new SMUserDefinedAnnotationLayer(host, map, null);
        // Same longitude as the tree's centre, so the point sits exactly on the line where a split
        // divides the node.
        ClusterableAnnotation onMeridian = poi(places, "a", 52.45, 13.42).getOverlayItem(host, map);
        tree.insertAnnotation(onMeridian);
        tree.insertAnnotation(poi(places, "b", 52.55, 13.50).getOverlayItem(host, map));
        assertTrue(tree.containsAnnotation(onMeridian));
        map.getOverlays().add(new QuadTreeOverlay(host, tree));
        // The pixel at the tree's centre must be blue once the overlay is drawn.
        assertEquals(Color.BLUE, pixel(map, draw(map), 52.51, 13.42));

        // SlidingPaneLayoutNoTouch: no drag opens it; a tap beside the open menu closes it.
        SlidingPaneLayoutNoTouch pane = new SlidingPaneLayoutNoTouch(host);
        View menu = new View(host), content = new View(host);
        content.setClickable(true);
        // The menu is 200 px wide and the content fills the rest.
        pane.addView(menu, 200, -1);
        pane.addView(content, -1, -1);
        pane.setMenuView(menu);
        host.setContentView(pane);
        idle();
        int[] drag = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // A drag from x = 10 to x = 190 in steps of 60 px, which must not open the pane.
            touch(pane, i, drag[i], 10 + 60 * i, 100);
        }
        frames(pane);
        assertFalse(pane.isOpen());
        pane.openPane();
        frames(pane);
        assertTrue(pane.isOpen());
        // x = 300 lies beside the 200 px menu, on the content.
        tap(pane, 300, 100);
        frames(pane);
        assertFalse(pane.isOpen());

        // The config's heightmap.png is one shade: red * 256 + green, scaled by 10, inside its bounds.
        int pixel = BitmapFactory.decodeStream(host.getAssets().open("heightmap.png")).getPixel(0, 0);
        assertEquals((Color.red(pixel) * 256 + Color.green(pixel)) / 10.0,
                new SMElevationProvider(host).sampleHeightForCoordinate(52.52, 13.40), 1e-9);
        // A heightmap that can't be read leaves the reference height.
        SMConfiguration.getHeightMap().fileName = "missing.png";
        // Sampling then gives the configured reference height.
        assertEquals(SMConfiguration.getReferenceHeight(), new SMElevationProvider(host).sampleHeightForCoordinate(52.52, 13.40), 1e-9);
    }
}
