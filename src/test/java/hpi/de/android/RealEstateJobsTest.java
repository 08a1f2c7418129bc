package hpi.de.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;
import de.fenvilin.smartmap.config.SMConfiguration;
import de.fenvilin.smartmap.model.SMPoi;
import de.fenvilin.smartmap.view.SMMapView;
import hpi.de.android.annotation.BLCRealEstateCluster;
import hpi.de.android.annotation.layers.BLCBerlinPartnerAnnotationLayer;
import hpi.de.android.annotation.layers.BLCRealEstateAnnotationLayer;
import hpi.de.android.annotation.filter.BLCRealEstateFilter;
import hpi.de.android.model.BLCRealEstateObject;
import hpi.de.android.realestate.BLCRealEstateCategory;
import hpi.de.android.view.LogarithmicRangeSeekBar;
import stubs.server.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J7-J13 and J20 of the job list, driven from the launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealEstateJobsTest {

    /**
     * Set by launch() and null until then, so every helper that reads it needs launch() to have
     * run.
     */
    private MapActivity map;
    /**
     * The real-estate layer, looked up through the activity's layer manager; shown() reads its
     * overlay and estate() its annotations.
     */
    private BLCRealEstateAnnotationLayer layer;
    /**
     * The layer's map view, which receives every zoom, centre and touch call in these tests.
     */
    private SMMapView mv;

    /**
     * Runs before each test, so each one starts with the server running and both permissions
     * already granted to the application.
     */
    @Before
    public void startServer() throws Exception {
        StandInServer.start();
        // The user granted storage and location earlier.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Polls the condition and runs main-looper tasks between checks, so results posted back from
     * background loading get delivered; fails with "timed out" once 20 seconds have passed.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before idling, so an expired wait fails even if one more
            // idle would have met the condition.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Real sleep lets background threads make progress, since idling only runs the main
            // looper's queue.
            Thread.sleep(50);
        }
    }

    private void launch() throws Exception {
        // setup() runs the activity through create, start, resume and layout, which draw() needs
        // for a non-zero window size.
        map = Robolectric.buildActivity(MapActivity.class).setup().get();
        layer = (BLCRealEstateAnnotationLayer) map.getAnnotationLayerManager().getAnnotationLayerFor(BLCRealEstateAnnotationLayer.class);
        mv = layer.getMapView();
        // Annotations arrive asynchronously, so the test blocks until the layer reports them and
        // only then renders the first frames.
        waitFor(() -> layer.hasAnnotations());
        draw();
    }

    /** Screen frames: one after the map's clustering interval, one that draws the new markers. */
    private void draw() throws InterruptedException {
        View root = map.getWindow().getDecorView();
        for (int frame = 0; frame < 2; frame++) {
            // Sleeps the clustering interval plus a 10 ms margin, so a new clustering pass is due
            // before the looper is advanced.
            Thread.sleep(SMConfiguration.getClusterDrawTimeInMillis() + 10);
            // Advances the paused main looper by 400 ms so delayed tasks posted by the map run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            // Drawing the decor view into an offscreen ARGB bitmap runs the views' draw code;
            // createBitmap rejects a zero width or height, so the activity must already be laid
            // out.
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        // Runs the tasks posted during the last draw, so callers see a settled state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the view, then renders two frames so shown() reflects the markers for the new zoom and
     * centre.
     */
    private void show(GeoPoint centre, int zoom) throws InterruptedException {
        mv.getController().setZoom(zoom);
        mv.getController().setCenter(centre);
        draw();
    }

    private void tap(GeoPoint p) throws InterruptedException {
        Projection pj = mv.getProjection();
        // Projects the geographic point into the map's pixel space at the current zoom.
        Point px = pj.toPixels(p, null);
        Rect screen = pj.getIntrinsicScreenRect();
        // Subtracting the screen rectangle's corner turns projected pixels into a position inside
        // the view, which touch events need; y is then moved 5 pixels up.
        float x = px.x - screen.left, y = px.y - screen.top - 5;
        long t = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The lift comes 50 ms after the press at the same spot, so the map sees a tap rather than
        // a drag.
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Half a second of looper time lets the map handle the tap and open a bubble or dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** What the real-estate layer shows, by the ids of single markers and "+"-joined ids of count clusters. */
    private Map<String, ClusterableAnnotation> shown() {
        // A TreeMap keeps the keys sorted, so keySet() compares equal to a Set.of of the same ids.
        Map<String, ClusterableAnnotation> shown = new TreeMap<>();
        for (Overlay o : layer.getMapOverlay().getItems()) {
            ClusterableAnnotation a = (ClusterableAnnotation) o;
            // A TreeSet sorts member ids, so a cluster of re6, re3 and re5 is always keyed
            // "re3+re5+re6" whatever order its members come in.
            Set<String> ids = new TreeSet<>();
            // A single marker contributes its own id, giving a key such as "re7".
            for (ClusterableAnnotation sub : a.isCluster() ? a.getAllSubNodes() : List.of(a)) {
                ids.add(((BLCRealEstateObject) sub.getClusterable()).getId());
            }
            if (a.isCluster()) {
                assertTrue(a instanceof BLCRealEstateCluster);
                // A count cluster's snippet must be its member count, e.g. "3" for re3+re5+re6;
                // every shown() call re-checks this.
                assertEquals(String.valueOf(ids.size()), a.getSnippet());
            }
            // Two overlays with the same id set would share a key, and the later one would replace
            // the earlier.
            shown.put(String.join("+", ids), a);
        }
        return shown;
    }

    private BLCRealEstateObject estate(String id) {
        // Linear search over the loaded objects; a missing id fails the test with an
        // AssertionError naming that id.
        for (SMPoi poi : layer.getAnnotations()) {
            if (poi.getId().equals(id)) return (BLCRealEstateObject) poi;
        }
        throw new AssertionError(id);
    }

    private static boolean sameImage(Drawable drawable, Bitmap expected) {
        // Throws ClassCastException unless the drawable is a BitmapDrawable; sameAs compares size,
        // pixel format and every pixel.
        return ((BitmapDrawable) drawable).getBitmap().sameAs(expected);
    }

    /** The image the map draws for a marker (osmdroid 5.6 keeps it without a getter). */
    private static Drawable icon(Marker marker) throws ReflectiveOperationException {
        // Reads the private field through reflection; a missing field throws NoSuchFieldException
        // and fails the test.
        Field icon = Marker.class.getDeclaredField("mIcon");
        icon.setAccessible(true);
        return (Drawable) icon.get(marker);
    }

    private Bitmap res(int id) {
        // Decodes a drawable resource into a bitmap for pixel comparison with a marker's icon.
        return BitmapFactory.decodeResource(map.getResources(), id);
    }

    private static Bitmap data(String path) throws IOException {
        // The path is resolved against the working directory, so tests must run from the folder
        // that holds stubs/data.
        byte[] png = Files.readAllBytes(Paths.get("stubs/data", path));
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static String text(View root, int id) {
        // Fails with a ClassCastException if the view is no TextView, and with a
        // NullPointerException if the id is missing.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The started activity's intent as the system hands it over: through a parcel. */
    private Intent nextStarted() {
        // Returns null when nothing was started, which then fails at writeToParcel.
        Intent sent = shadowOf(map).getNextStartedActivity();
        Parcel p = Parcel.obtain();
        sent.writeToParcel(p, 0);
        // Rewinds the parcel so the intent is read from its start.
        p.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        // Without the test's class loader, getParcelableExtra could not rebuild
        // BLCRealEstateObject from the parcel.
        delivered.setExtrasClassLoader(getClass().getClassLoader());
        return delivered;
    }

    private EstateInfoActivity openDetails(String id) throws Exception {
        launch();
        // Selecting the object makes the activity start the detail screen; Robolectric only
        // records that start, so the recorded intent is used to build the activity here.
        layer.handleItemSelected(estate(id), map);
        return Robolectric.buildActivity(EstateInfoActivity.class, nextStarted()).setup().get();
    }

    /** Opens the sidebar tab with the given tag. */
    private void openTab(String tag) throws InterruptedException {
        ((TabHost) map.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Draws after switching so the new tab's views are laid out and sized.
        draw();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void j07_realEstateLayerLoadsCachesAndClusters() throws Exception {
        File cache = new File(SMConfiguration.getPoiBaseDir(), "realestate/data.json");
        // Removing the cache forces launch() to fetch from the server and write the cache again.
        cache.delete();
        launch();
        // The cache must hold exactly the bytes the server's file holds.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/realestate/realestate.json")), Files.readAllBytes(cache.toPath()));
        assertEquals(8, layer.getAnnotations().size());
        Set<BLCRealEstateCategory> types = new HashSet<>();
        for (SMPoi poi : layer.getAnnotations()) types.addAll(((BLCRealEstateObject) poi).getRealEstateTypes());
        // The union of all eight objects' types must cover every category, so each category
        // appears at least once.
        assertEquals(new HashSet<>(BLCRealEstateCategory.getCategories()), types);
        assertEquals("Other", BLCRealEstateCategory.OTHER.getDisplayName());
        // Zoom 12: re5/re6 with re3, and re1 with re4 are count clusters; the markers show their category.
        assertEquals(Set.of("re1+re4", "re3+re5+re6", "re7", "re8"), shown().keySet());
        // A marker's image depends on the object's types and is compared pixel for pixel with the
        // drawable resource.
        assertTrue(sameImage(icon(estate("re8").getOverlayItem(map, mv)), res(R.drawable.markercat6)));
        assertTrue(sameImage(icon(estate("re7").getOverlayItem(map, mv)), res(R.drawable.markercat4_2)));
        // Centring on the three-member cluster at zoom 13 splits it, leaving re5 and re6 joined.
        show(shown().get("re3+re5+re6").getPosition(), 13);
        assertTrue(shown().keySet().containsAll(List.of("re3", "re5+re6", "re4")));
        // Dragging the map at one zoom from re4 up to re5/re6 shows them there.
        show(new GeoPoint(52.47, 13.438), 14);
        // At zoom 14 around this centre only re4 is in view.
        assertEquals(Set.of("re4"), shown().keySet());
        // Four drags of 150 by 245 pixels move the view 600 by 980 pixels in total; each drag ends
        // still, so nothing carries the map further.
        for (int i = 0; i < 4; i++) drag(150, 245);
        // A fresh clustering pass covers the area the drags brought into view.
        draw();
        assertTrue(shown().containsKey("re5+re6"));

        // An object listed without types gets the default marker and a bubble without image.
        BLCRealEstateObject untyped = new BLCRealEstateObject(new JSONObject("{'id':'re9','name':'Lager','address':"
                + "{'street':'Am Wasser 1','zip':'10115','city':'Berlin','location':{'x':13.4,'y':52.5}}}"), layer);
        // org.json accepts single-quoted strings; with no types listed the object gets the default
        // marker.
        assertTrue(sameImage(icon(untyped.getOverlayItem(map, mv)), res(R.drawable.marker_default)));
        assertNull(untyped.getDetailBubbleBitmap());
    }

    /** One finger drag from the middle of the map, held still before it lifts. */
    private void drag(float dx, float dy) {
        // Every drag starts at the centre of the map view.
        float x = mv.getWidth() / 2f, y = mv.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 50 ms apart, each a tenth of the way, e.g. steps of 15 by 24.5 pixels for a
        // 150 by 245 drag.
        for (int step = 1; step <= 10; step++) {
            mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * step, MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10, 0));
        }
        // The finger rests at the end point for 500 ms before lifting.
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1010, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void j08_filterTabHidesCategoriesNarrowsAreaAndResets() throws Exception {
        launch();
        openTab("filter");
        ListView categories = (ListView) map.findViewById(R.id.filter_category);
        // One row per category, the same ten the explanation dialog lists.
        assertEquals(10, categories.getAdapter().getCount());
        // Untick "Office": re5 goes, re1 (also a lab) and re6 (also "Other") stay; the cluster recounts.
        shadowOf(categories).performItemClick(1);
        draw();
        // getView with no view to reuse builds a fresh row, so the checkbox reflects the adapter's
        // state after the click.
        assertFalse(((CheckBox) categories.getAdapter().getView(1, null, categories).findViewById(R.id.checkbox)).isChecked());
        // Only re5 leaves; the cluster of re3 and re6 now has the snippet "2", which shown()
        // checks.
        assertEquals(Set.of("re1+re4", "re3+re6", "re7", "re8"), shown().keySet());
        // Drag the lower thumb (at the bar's left end) to the middle: from sqrt(8 * 900000) m².
        View screen = map.getWindow().getDecorView();
        LogarithmicRangeSeekBar<Integer> bar = find(screen, LogarithmicRangeSeekBar.class);
        assertEquals("From 8 m²", text(screen, R.id.filter_from_value));
        // The lower thumb sits 12 dp, converted to pixels by the screen density, from the bar's
        // left edge; middle is half the bar width.
        float left = 12 * map.getResources().getDisplayMetrics().density, middle = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, middle, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, middle, y, 0));
        draw();
        // On a logarithmic bar the midpoint is the geometric mean: 8 × 900000 = 7200000, whose
        // square root is 2683.28, read as 2683.
        assertEquals(2683, (int) bar.getSelectedMinValue());
        assertEquals("From 2683 m²", text(screen, R.id.filter_from_value));
        assertEquals("To 900000 m²", text(screen, R.id.filter_to_value));
        // With Office still unticked and the lower bound at 2683 m², only re3 and re7 remain.
        assertEquals(Set.of("re3", "re7"), shown().keySet());
        // Reset re-ticks every category and restores the full area range, so the first view
        // returns.
        map.findViewById(R.id.btn_reset_filter).performClick();
        draw();
        assertEquals("From 8 m²", text(screen, R.id.filter_from_value));
        assertEquals(Set.of("re1+re4", "re3+re5+re6", "re7", "re8"), shown().keySet());
    }

    @Test
    public void j08_filterNeedsOneSubAreaOfATickedCategoryWithinTheRange() throws Exception {
        launch();
        // The filter is checked directly on one object, without drawing the map.
        BLCRealEstateFilter filter = (BLCRealEstateFilter) layer.getFilter();
        // re7: Production 3000 m², Special property 800 m².
        ClusterableAnnotation re7 = estate("re7").getOverlayItem(map, mv);
        // re7's 3000 m² production area lies within 1000 m² up to the maximum, so re7 matches.
        filter.setSelectedArea(1000, BLCRealEstateFilter.FILTER_MAX);
        assertTrue(filter.matches(re7));
        // The selection index is the category value minus one; unticking Production leaves only
        // the 800 m² area, below 1000.
        filter.setSelectedCategory(BLCRealEstateCategory.PRODUCTION.getValue() - 1, false);
        assertFalse(filter.matches(re7));
        // Both bounds are inclusive: a range of 800 to 800 matches the 800 m² special property
        // area.
        filter.setSelectedArea(800, 800);
        assertTrue(filter.matches(re7));
    }

    @Test
    public void j09_markerBubbleOpensDetails() throws Exception {
        launch();
        // Tapping the marker opens its bubble in the layer's info window.
        tap(shown().get("re7").getPosition());
        View bubble = layer.getInfoWindow().getView();
        assertTrue(shown().get("re7").isInfoWindowShown());
        assertEquals("Produktionshalle Marzahn", text(bubble, R.id.bubble_title));
        // The address is written as street, a line break, then postcode, comma and city.
        assertEquals("Georg-Knorr-Straße 4\n12681, Berlin", text(bubble, R.id.bubble_description));
        // Category display names are joined with a comma and a space.
        assertEquals("Production, Special property", text(bubble, R.id.bubble_subdescription));
        View moreInfo = bubble.findViewById(R.id.bubble_moreinfo);
        assertEquals(View.VISIBLE, moreInfo.getVisibility());
        moreInfo.performClick();
        Intent details = nextStarted();
        assertEquals(EstateInfoActivity.class.getName(), details.getComponent().getClassName());
        // The object survives the parcel round trip with its id intact.
        assertEquals("re7", ((BLCRealEstateObject) details.getParcelableExtra(BLCRealEstateObject.INTENT_TAG)).getId());
    }

    @Test
    public void j10_clusterAtMaxZoomListsItsObjects() throws Exception {
        launch();
        // At the map's highest zoom re5 and re6 are still joined, so zooming cannot split them.
        show(estate("re5").getCoordinate(), SMConfiguration.getMaxZoomLevel());
        tap(shown().get("re5+re6").getPosition());
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(list).getItems()) items.add(item.toString());
        // Each item reads "category, name", listed in the cluster's member order.
        assertEquals(List.of("Office, Bürohaus Friedrichstraße", "Other, Ladenfläche Friedrichstraße"), items);
        shadowOf(list).clickOnItem(1);
        // Clicking the second item opens the details of re6.
        assertEquals("re6", ((BLCRealEstateObject) nextStarted().getParcelableExtra(BLCRealEstateObject.INTENT_TAG)).getId());
    }

    @Test
    public void j11_detailScreenShowsFetchedDetails() throws Exception {
        EstateInfoActivity info = openDetails("re1");
        LinearLayout areas = (LinearLayout) info.findViewById(R.id.smRealEstateInfo_areainfo);
        // Sub-areas don't travel with the intent: their tables come from the details file.
        waitFor(() -> areas.getChildCount() > 0);
        View screen = info.getWindow().getDecorView();
        assertEquals("Technologiezentrum Adlershof", text(screen, R.id.smRealEstateInfo_name));
        LinearLayout icons = (LinearLayout) info.findViewById(R.id.smRealEstateInfo_available_categories);
        assertEquals(2, icons.getChildCount());
        // assertSame shows each category's icon is one shared Drawable instance, reused here.
        assertSame(BLCRealEstateCategory.LAB.getIcon(), ((ImageView) icons.getChildAt(0)).getDrawable());
        assertSame(BLCRealEstateCategory.OFFICE.getIcon(), ((ImageView) icons.getChildAt(1)).getDrawable());
        assertEquals("Labs and offices in the science park.", text(screen, R.id.smRealEstateInfo_description));
        assertEquals("Tram and S-Bahn within 500 m.", text(screen, R.id.smRealEstateInfo_infrastructure));
        assertEquals("40 spaces in the courtyard.", text(screen, R.id.smRealEstateInfo_parking));
        assertEquals("Rudower Chaussee 29\n12489, Berlin", text(screen, R.id.smRealEstateInfo_adress));
        // One row per sub-area from the details file.
        assertEquals(2, areas.getChildCount());
        assertEquals("Laboratory", text(areas.getChildAt(0), R.id.area_info_cat_name));
        assertEquals("800 m²", text(areas.getChildAt(0), R.id.area_info_available));
        assertEquals("Office", text(areas.getChildAt(1), R.id.area_info_cat_name));
        assertEquals("Area 2", text(areas.getChildAt(1), R.id.area_info_area));
        info.findViewById(R.id.smRealEstateInfo_moreInfo).performClick();
        // More info opens the object's website from the details file in a browser.
        Intent browser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8765/sites/re1.html", browser.getDataString());
    }

    @Test
    public void j11_failingDetailsServerKeepsListDataAndHidesEmptyFields() throws Exception {
        launch();
        BLCRealEstateObject re3 = estate("re3");
        // Points the details request at a file the server lacks, so the fetch fails.
        re3.setDetailsURL("http://127.0.0.1:8765/realestate/details/gone.json");
        layer.handleItemSelected(re3, map);
        EstateInfoActivity info = Robolectric.buildActivity(EstateInfoActivity.class, nextStarted()).setup().get();
        // The failure is reported with a toast, which arrives only after the request ends.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(info.getString(R.string.connection_problem), ShadowToast.getTextOfLatestToast());
        View screen = info.getWindow().getDecorView();
        assertEquals("Baufeld Holzhauser Straße", text(screen, R.id.smRealEstateInfo_name));
        assertEquals("Holzhauser Straße 140\n13509, Berlin", text(screen, R.id.smRealEstateInfo_adress));
        // re3's single category icon comes from the list data, which is kept despite the failure.
        assertEquals(1, ((LinearLayout) info.findViewById(R.id.smRealEstateInfo_available_categories)).getChildCount());
        // Every section left without data is hidden rather than shown empty.
        for (int empty : new int[] {R.id.tableDescription, R.id.tableInfrastructure, R.id.tableParking,
                R.id.smRealEstateInfo_moreInfo, R.id.smRealEstateInfo_section_areainfo}) {
            assertEquals(View.GONE, info.findViewById(empty).getVisibility());
        }
    }

    @Test
    public void j12_categoryExplanationListsAllTen() throws Exception {
        EstateInfoActivity info = openDetails("re6");
        info.findViewById(R.id.btn_properties_explanation).performClick();
        ListAdapter rows = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertEquals(10, rows.getCount());
        List<BLCRealEstateCategory> categories = BLCRealEstateCategory.getCategories();
        for (int i = 0; i < 10; i++) {
            View row = rows.getView(i, null, null);
            assertEquals(categories.get(i).getDisplayName(), text(row, R.id.category_name));
            // Each row's icon is the category's own shared drawable, in getCategories order.
            assertSame(categories.get(i).getIcon(), ((ImageView) row.findViewById(R.id.category_icon)).getDrawable());
        }
    }

    @Test
    public void j13_galleryStepsThroughTheImagesThatLoaded() throws Exception {
        // re8's site plan is missing on the server; its photo and map still load.
        EstateInfoActivity info = openDetails("re8");
        ImageView thumbnail = (ImageView) info.findViewById(R.id.smRealEstateInfo_thumbnail);
        // The thumbnail stays empty until the first image has loaded.
        waitFor(() -> thumbnail.getDrawable() != null);
        thumbnail.performClick();
        EstateGalleryDialog gallery = (EstateGalleryDialog) ShadowDialog.getLatestDialog();
        ImageView image = (ImageView) gallery.findViewById(R.id.imageview);
        View previous = gallery.findViewById(R.id.previous_button), next = gallery.findViewById(R.id.next_button);
        // The gallery opens on the photo; the missing site plan is skipped, so there are two
        // images.
        assertTrue(sameImage(image.getDrawable(), data("realestate/images/photo.png")));
        assertFalse(previous.isEnabled());
        assertTrue(next.isEnabled());
        next.performClick();
        assertTrue(sameImage(image.getDrawable(), data("realestate/images/map.png")));
        assertTrue(previous.isEnabled());
        // At the last image next is disabled, just as previous is at the first.
        assertFalse(next.isEnabled());
        previous.performClick();
        // Stepping back returns the selection to index 0.
        assertEquals(0, gallery.getSelectedImage());
        assertFalse(previous.isEnabled());
    }

    @Test
    public void j20_partnerLayerEnabledFromInformationTab() throws Exception {
        launch();
        openTab("information");
        ExpandableListView layers = (ExpandableListView) map.findViewById(R.id.layer_list);
        int row = 0;
        while (!(layers.getExpandableListAdapter().getGroup(row) instanceof BLCBerlinPartnerAnnotationLayer)) row++;
        BLCBerlinPartnerAnnotationLayer partners = (BLCBerlinPartnerAnnotationLayer) layers.getExpandableListAdapter().getGroup(row);
        // The partner layer starts switched off.
        assertFalse(partners.isEnabled());
        // One progress change redraws the list once, however often its rows were drawn.
        waitFor(() -> !map.getAnnotationLayerManager().isAnyLayerLoading());
        // Waiting until no layer is loading keeps other progress changes out of the count; the
        // group row is then drawn three times before counting starts.
        for (int i = 0; i < 3; i++) layers.getExpandableListAdapter().getGroupView(row, false, null, layers);
        int[] redraws = {0};
        layers.getExpandableListAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { redraws[0]++; }
        });
        // Reports the end of a loading activity, as the layer would when a download finishes.
        partners.getLoadingCallback().activityEnded();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one change notification, no matter how often the row was drawn.
        assertEquals(1, redraws[0]);
        // Clicking the group row switches the layer on.
        layers.performItemClick(layers.getChildAt(row), row, row);
        // Markers and the layer icon load asynchronously, so both are awaited.
        waitFor(() -> partners.hasAnnotations() && partners.getMapIcon() != null);
        draw();
        Bitmap logo = data("partners/berlinpartner/logo.png");
        View group = layers.getChildAt(row);
        assertTrue(((CheckBox) group.findViewById(R.id.checkbox)).isChecked());
        // The group row's icon is the downloaded logo.
        assertTrue(sameImage(((ImageView) group.findViewById(R.id.grouplayerIcon)).getDrawable(), logo));
        Map<String, Marker> markers = new TreeMap<>();
        // Keyed by title; a TreeMap keeps them sorted and comparable as a set.
        for (Overlay o : partners.getMapOverlay().getItems()) markers.put(((Marker) o).getTitle(), (Marker) o);
        assertEquals(Set.of("Business service centre", "Start-up hub", "Investor desk"), markers.keySet());
        // Without a description of its own a partner shows the layer's name.
        assertEquals(partners.getLayerName(), markers.get("Investor desk").getSnippet());
        // Every partner marker uses the layer's logo as its icon.
        for (Marker marker : markers.values()) assertTrue(sameImage(icon(marker), logo));
        // The bubble's "more info" waits for the item's details file, which names the website.
        show(markers.get("Start-up hub").getPosition(), 15);
        tap(markers.get("Start-up hub").getPosition());
        View bubble = partners.getInfoWindow().getView();
        assertEquals("Start-up hub", text(bubble, R.id.bubble_title));
        View moreInfo = bubble.findViewById(R.id.bubble_moreinfo);
        // More info stays hidden until the partner's details file has loaded.
        waitFor(() -> moreInfo.getVisibility() == View.VISIBLE);
        moreInfo.performClick();
        Intent site = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The website address comes from the partner's details file.
        assertEquals("http://127.0.0.1:8765/sites/p2.html", site.getDataString());
    }
}
