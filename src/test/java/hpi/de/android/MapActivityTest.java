/*
 * Checks MapActivity's map features by driving a real Robolectric activity through views, menu
 * items, dialogs and simulated system services, then asserting on the fragment's SMMapView and
 * layer managers. StandInServer is started once for the whole class. Asynchronous work is awaited
 * with waitFor, which takes turns running the paused main looper and sleeping. Static helpers find
 * the map fragment by its pane id and reach the sidebar's tabs with synthetic touches. Because no
 * frames are drawn by themselves, scroll and cluster animations are stepped by hand through
 * computeScroll and doClustering inside the polled conditions.
 */
package hpi.de.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import de.fenvilin.smartmap.annotation.layers.SMLogicalAnnotationLayer;
import de.fenvilin.smartmap.annotation.layers.SMSearchResultsAnnotationLayer;
import de.fenvilin.smartmap.config.SMConfiguration;
import de.fenvilin.smartmap.tiles.SMOrientation;
import de.fenvilin.smartmap.view.SMAnnotationLayersFragment;
import de.fenvilin.smartmap.view.SMMapLayersFragment;
import de.fenvilin.smartmap.view.SMMapView;
import de.fenvilin.smartmap.view.TinyListView;

import hpi.de.android.view.fragments.BLCFilterFragment;
import hpi.de.android.view.fragments.BLCMapFragment;
import hpi.de.android.view.fragments.InfoDialogFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map jobs, each driven from the launcher activity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before any test in the class, so every activity built below starts with the
        // server already up.
        StandInServer.start();
    }

    /**
     * Polls at most 200 times. Each round moves simulated time on by 50 ms, which runs any posted
     * work that is due, then sleeps 20 ms so background threads can progress. That bounds a wait
     * to about 4 s of real time and 10 s of simulated time. The condition is checked once more
     * after the loop, so a wait that never succeeds fails the test through assertTrue instead of
     * hanging. Conditions may therefore run one time more than the loop shows, and their side
     * effects must tolerate that.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Scrolling animations advance when the view computes its scroll, as on each frame. */
    static boolean settled(SMMapView map, double latitude) {
        // The tolerance is 0.001 degrees: for a target of 52.5219, any centre latitude from
        // 52.5209 to 52.5229 counts as arrived.
        map.computeScroll();
        return Math.abs(map.getMapCenter().getLatitude() - latitude) < 0.001;
    }

    static BLCMapFragment mapFragment(MapActivity activity) {
        // Finds the fragment by its container id. The cast throws if some other fragment occupies
        // that pane.
        return (BLCMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapview_content_pane);
    }

    static SMMapView mapView(MapActivity activity) {
        return mapFragment(activity).getMapView();
    }

    static boolean layersLoaded(MapActivity activity) {
        // True once no annotation layer reports that it is still loading. Tests wait for this
        // before touching layer lists, overlays or the progress bar.
        return !mapFragment(activity).getAnnotationLayerManager().isAnyLayerLoading();
    }

    /** Taps the middle of the tab's header in the sidebar's tab bar. */
    static Fragment showTab(MapActivity activity, int index) {
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        View header = tabHost.getTabWidget().getChildTabViewAt(index);
        // The tap point is the centre of the header in the tab widget's coordinates. For example,
        // a header with left 200 and width 100 gives x = 250.
        float x = header.getLeft() + header.getWidth() / 2f, y = header.getTop() + header.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, sharing down time t and 50 ms apart, make a click
        // that the tab widget turns into a tab change.
        tabHost.getTabWidget().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        tabHost.getTabWidget().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs the posted tab switch, so the tab's fragment is attached before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(index, tabHost.getCurrentTab());
        // Indices 0, 1 and 2 map to the containers tab1, tab2 and tab3, so only those three tabs
        // can be shown this way.
        return activity.getSupportFragmentManager().findFragmentById(new int[]{R.id.tab1, R.id.tab2, R.id.tab3}[index]);
    }

    static int tileOverlays(SMMapView map) {
        // Only TilesOverlay instances are counted. The overlay tests use this count to see whether
        // an overlay tile layer is attached.
        int count = 0;
        for (Overlay overlay : map.getOverlays()) {
            count += overlay instanceof TilesOverlay ? 1 : 0;
        }
        return count;
    }

    @Test
    public void j01_startShowsMapFromConfig() {
        // After setup the map has been built from SMConfiguration, and nothing has been changed
        // yet.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        SMMapView map = mapView(activity);
        // assertSame requires the very tile source object that the configuration hands out for
        // cityplan facing north, not just an equal one.
        assertSame(SMConfiguration.getTMSSourceForLayer("cityplan", SMOrientation.NORTHWARDS),
                map.getTileProvider().getTileSource());
        assertEquals(SMConfiguration.getInitialCenterLat(), map.getMapCenter().getLatitude(), 0.01);
        assertEquals(SMConfiguration.getInitialCenterLon(), map.getMapCenter().getLongitude(), 0.01);
        assertEquals(SMConfiguration.getInitialZoom(), map.getZoomLevel());
        assertEquals("BLC Map", activity.getSupportActionBar().getTitle());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(activity.findViewById(R.id.navigation_drawer)));
    }

    @Test
    public void j02_storagePermissionRestartsOnlyWhenGranted() {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        // The permission request made during start-up is read first. Started activities are then
        // cleared, so getNextStartedActivity below only sees launches triggered by the permission
        // results.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
        // With both permissions denied, the activity neither finishes nor starts anything.
        mapFragment(activity).onRequestPermissionsResult(6, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Storage is granted on the application's shadow, and the result reports storage granted
        // and location denied. The activity then finishes, relaunches MapActivity, and osmdroid's
        // tile cache now points at a tiles folder in the external cache dir.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mapFragment(activity).onRequestPermissionsResult(6, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(MapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(new java.io.File(activity.getExternalCacheDir(), "tiles"),
                org.osmdroid.config.Configuration.getInstance().getOsmdroidTileCache());
    }

    static AlertDialog noConnectionDialog(MapActivity activity) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && activity.getString(R.string.no_connection_title)
                    .equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void j03_offlineStartShowsNoConnectionDialogOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline. app.onCreate is run again so the
        // application's start-up happens under that state before the activity is built.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.onCreate();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Cleared so that the next started activity is the one launched by the dialog's positive
        // button, which must be the wireless settings screen.
        shadowOf(activity).clearNextStartedActivities();
        AlertDialog dialog = noConnectionDialog(activity);
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Forgetting the dialogs shown so far means any no-connection dialog found next must come
        // from the second activity. Finding none shows the warning is not repeated for a later
        // activity.
        org.robolectric.shadows.ShadowDialog.reset();
        assertNull(noConnectionDialog(Robolectric.buildActivity(MapActivity.class).setup().get()));
    }

    @Test
    public void j04_homeTogglesDrawerAndSidebarHasThreeTabs() throws Exception {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View sidebar = activity.findViewById(R.id.navigation_drawer);
        // The home item toggles the drawer. The drawer slides, so each poll calls computeScroll to
        // step that animation until the drawer reports open.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitFor(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(sidebar); });
        // While the drawer is open the action bar shows the sidebar subtitle. A second home tap
        // closes the drawer and clears the subtitle to null, which is what the next wait polls
        // for.
        assertEquals(activity.getString(R.string.sm_mapContentView_actionBarSubtitle), activity.getSupportActionBar().getSubtitle());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitFor(() -> { drawer.computeScroll(); return activity.getSupportActionBar().getSubtitle() == null; });
        assertFalse(drawer.isDrawerOpen(sidebar));

        // The sidebar's tab order is map layers, then annotation layers, then the filter.
        assertTrue(showTab(activity, 0) instanceof SMMapLayersFragment);
        assertTrue(showTab(activity, 1) instanceof SMAnnotationLayersFragment);
        assertTrue(showTab(activity, 2) instanceof BLCFilterFragment);
    }

    @Test
    public void j05_layersTabSwitchesBaseLayerOptionAndOverlay() throws Exception {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Layers must have finished loading before the tab's lists are used.
        waitFor(() -> layersLoaded(activity));
        SMMapView map = mapView(activity);
        View tab = showTab(activity, 0).getView();
        // The first ListView in the tab, searched depth-first, is the base-layer list. Row 1 of it
        // selects aerial.
        ListView baseLayers = findFirst(tab, ListView.class);
        // Calls the list's item-click listener with no view, position 1 and id 1, just as a tap on
        // the second row would.
        baseLayers.performItemClick(null, 1, 1);
        assertEquals("aerial", map.getCurrentLayer());
        assertSame(SMConfiguration.getTMSSourceForLayer("aerial", SMOrientation.NORTHWARDS), map.getTileProvider().getTileSource());

        TinyListView overlays = findFirst(tab, TinyListView.class);
        // From here only the overlay's arriving tiles may redraw the map.
        map.getTileProvider().setTileRequestCompleteHandler(null);
        // The first overlay row toggles streetnames on, which adds exactly one TilesOverlay.
        overlays.getChildAt(0).performClick();
        assertEquals(java.util.Collections.singletonList("streetnames"),
                mapFragment(activity).getMapLayerManager().getCurrentOverlayTileSources());
        assertEquals(1, tileOverlays(map));
        // Two draws, each followed by an idle, make the overlay ask for its visible tiles. The
        // invalidated flag is then cleared, and the test waits until an arriving overlay tile
        // invalidates the map again.
        for (int frame = 0; frame < 2; frame++) {
            map.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(map.getWidth(), map.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(map).clearWasInvalidated();
        waitFor(() -> shadowOf(map).wasInvalidated());

        // A fresh row view for position 1 from the adapter carries the options toggle. Clicking it
        // switches aerial to aerial1928 and leaves the overlay attached.
        android.widget.ToggleButton option = (android.widget.ToggleButton) baseLayers.getAdapter()
                .getView(1, null, baseLayers).findViewById(de.fenvilin.smartmap.R.id.options_togglebutton);
        option.performClick();
        assertEquals("aerial1928", map.getCurrentLayer());
        assertEquals(1, tileOverlays(map));

        // A second click on the same overlay row removes the overlay and its TilesOverlay.
        overlays.getChildAt(0).performClick();
        assertTrue(mapFragment(activity).getMapLayerManager().getCurrentOverlayTileSources().isEmpty());
        assertEquals(0, tileOverlays(map));

        // A config whose on option is aerial's second, and whose cityplan row has one option.
        java.lang.reflect.Field config = SMConfiguration.class.getDeclaredField("mConfiguration");
        // Reflection opens the private static mConfiguration and the private layers and onOptions
        // fields of its layerOptions, so they can be changed in place.
        config.setAccessible(true);
        Object options = ((de.fenvilin.smartmap.config.Configuration) config.get(null)).tmsConfiguration.layerOptions;
        java.lang.reflect.Field layers = options.getClass().getDeclaredField("layers"), on = options.getClass().getDeclaredField("onOptions");
        layers.setAccessible(true);
        on.setAccessible(true);
        ((java.util.Map<String, java.util.List<String>>) layers.get(options)).put("cityplan", java.util.Collections.singletonList("cityplan"));
        // Now cityplan's only option is itself, and aerial's on option is aerial1928.
        on.set(options, java.util.Collections.singletonMap("aerial", "aerial1928"));
        // A separate MapLayerAdapter starts with aerial as the current base layer. Its listener
        // records each base layer it is told to select.
        de.fenvilin.smartmap.view.adapters.MapLayerAdapter adapter = new de.fenvilin.smartmap.view.adapters.MapLayerAdapter(activity, activity.getLayoutInflater());
        java.util.List<String> picked = new java.util.ArrayList<>();
        adapter.initialize("aerial", (base, previousBase, overlay, previousOverlay) -> picked.add(base));
        option = (android.widget.ToggleButton) adapter.getView(1, null, baseLayers).findViewById(de.fenvilin.smartmap.R.id.options_togglebutton);
        assertEquals("Today", option.getText().toString());
        // Clicking the toggle picks aerial1928, and clicking row 0 then picks cityplan, so the
        // listener sees exactly those two, in that order.
        option.performClick();
        adapter.onItemClick(baseLayers, null, 0, 0);
        assertEquals(java.util.Arrays.asList("aerial1928", "cityplan"), picked);
    }

    @Test
    public void j06_informationTabTogglesLayersAndClearsSearch() throws Exception {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        waitFor(() -> layersLoaded(activity));
        android.widget.ExpandableListView list = (android.widget.ExpandableListView)
                showTab(activity, 1).getView().findViewById(de.fenvilin.smartmap.R.id.layer_list);
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Group 0 is the real-estate layer, enabled at start. Each click on the checkbox of a
        // freshly built group view flips its enabled state.
        SMLogicalAnnotationLayer realEstate = (SMLogicalAnnotationLayer) adapter.getGroup(0);
        assertTrue(realEstate.isEnabled());
        adapter.getGroupView(0, false, null, list).findViewById(de.fenvilin.smartmap.R.id.checkbox).performClick();
        assertFalse(realEstate.isEnabled());
        adapter.getGroupView(0, false, null, list).findViewById(de.fenvilin.smartmap.R.id.checkbox).performClick();
        assertTrue(realEstate.isEnabled());

        // Group 2 is the search-results layer. The Alexanderplatz search puts one annotation in
        // it. Clearing asks for confirmation, the positive button empties the layer, and a toast
        // reports it.
        SMSearchResultsAnnotationLayer search = (SMSearchResultsAnnotationLayer) adapter.getGroup(2);
        activity.onQueryTextSubmit("Alexanderplatz");
        waitFor(() -> search.getAnnotations().size() == 1);
        adapter.getGroupView(2, false, null, list).findViewById(de.fenvilin.smartmap.R.id.btn_clear_search_results).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.getAnnotations().isEmpty());
        assertEquals(activity.getString(R.string.action_bar_clear_search_cleared), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Searches depth-first in pre-order: the root is tested first, then each child's whole subtree
     * from left to right. For example, a matching view nested in the first child wins over a
     * matching second child. Returns null when no view of the type exists.
     */
    static <T extends View> T findFirst(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findFirst(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void j14_addressSearchOneSeveralNone() throws Exception {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        SMMapView map = mapView(activity);
        // The search-results layer is looked up by its class from the annotation layer manager.
        SMSearchResultsAnnotationLayer searchLayer = (SMSearchResultsAnnotationLayer) mapFragment(activity)
                .getAnnotationLayerManager().getAnnotationLayerFor(SMSearchResultsAnnotationLayer.class);

        // A single hit enables the search layer and scrolls the map until its centre latitude is
        // within 0.001 of 52.5219.
        activity.onQueryTextSubmit("Alexanderplatz");
        waitFor(() -> searchLayer.isEnabled());
        waitFor(() -> settled(map, 52.5219));

        // Several hits bring up a chooser dialog with one row per result, two in this case.
        activity.onQueryTextSubmit("Friedrichstraße");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());

        // No hit shows the no-result toast instead of a dialog.
        activity.onQueryTextSubmit("Nowhere");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.search_no_result), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j15_rotationStepsOrientationAndTiles() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        SMMapView map = mapView(activity);
        // The map starts in the configured orientation, which the next assertion expects to be
        // NORTHWARDS.
        assertEquals(SMConfiguration.getInitialOrientation(), map.getCurrentOrientation());
        IGeoPoint center = map.getMapCenter();
        // One step right moves to NORTHWARDS.getNext() and swaps in the cityplan tile source for
        // that orientation. The centre latitude stays within 0.001.
        activity.findViewById(de.fenvilin.smartmap.R.id.btn_map_rotate_right).performClick();
        assertEquals(SMOrientation.NORTHWARDS.getNext(), map.getCurrentOrientation());
        assertSame(SMConfiguration.getTMSSourceForLayer("cityplan", map.getCurrentOrientation()),
                map.getTileProvider().getTileSource());
        assertEquals(center.getLatitude(), map.getMapCenter().getLatitude(), 0.001);
        // Address search results inside the area are found in every orientation.
        assertTrue(map.containsPoint(52.5219, 13.4132));
        activity.findViewById(de.fenvilin.smartmap.R.id.btn_map_rotate_left).performClick();
        assertEquals(SMOrientation.NORTHWARDS, map.getCurrentOrientation());
    }

    @Test
    public void j16_locateMeZoomsToFixOrToastsOutside() throws Exception {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        // Fine location is granted only after setup, so the grant is in place when locate-me is
        // chosen.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SMMapView map = mapView(activity);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Location and the GPS provider are enabled, so a locate-me request can receive the
        // simulated fixes.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).clickMenuItem(R.id.menu_locate_me);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        // This fix lies outside the configured area, so locate-me answers with the outside-limit
        // toast.
        shadowOf(lm).simulateLocation(fix);
        waitFor(() -> activity.getString(R.string.location_outside_limit_area).equals(ShadowToast.getTextOfLatestToast()));

        // Back in the app, a new overlay starts from the provider's last fix and draws it before
        // its own first update; the next fix inside the area zooms there.
        controller.pause().resume();
        // After the pause and resume exactly one SMLocationOverlay is on the map, so the earlier
        // overlay is not left behind next to the new one.
        assertEquals(1, map.getOverlays().stream().filter(o -> o instanceof de.fenvilin.smartmap.view.layers.SMLocationOverlay).count());
        shadowOf(activity).clickMenuItem(R.id.menu_locate_me);
        // Drawing all overlays once lets the new overlay draw the last fix before its first
        // update.
        map.getOverlayManager().onDraw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888)), map);
        // The map's controller notes each thread that starts an animation.
        java.util.List<Thread> animating = new java.util.concurrent.CopyOnWriteArrayList<>();
        // osmdroid MapView's private mController is swapped for a subclass that records the
        // calling thread of each animateTo before delegating to it.
        java.lang.reflect.Field mapController = org.osmdroid.views.MapView.class.getDeclaredField("mController");
        mapController.setAccessible(true);
        mapController.set(map, new org.osmdroid.views.MapController(map) {
            @Override
            public void animateTo(IGeoPoint point) {
                animating.add(Thread.currentThread());
                super.animateTo(point);
            }
        });
        fix.setLatitude(52.45);
        fix.setLongitude(13.30);
        // This fix lies inside the area. The map animates to it and shows the last-known-position
        // toast, and animateTo must have run exactly once, on the main looper's thread.
        shadowOf(lm).simulateLocation(fix);
        waitFor(() -> activity.getString(R.string.this_is_your_last_known_position).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> settled(map, 52.45));
        assertEquals(java.util.Collections.singletonList(Looper.getMainLooper().getThread()), animating);
    }

    @Test
    public void j17_severalItemsUnderOneTapGetSectionedList() throws Exception {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        waitFor(() -> layersLoaded(activity));
        SMMapView map = mapView(activity);
        // If several real-estate overlays were present, the loop would keep the last one, since it
        // never breaks.
        de.fenvilin.smartmap.view.layers.AnnotationsOverlay overlay = null;
        for (Overlay o : map.getOverlays()) {
            if (o instanceof hpi.de.android.view.layers.BLCRealEstateAnnotationOverlay) {
                overlay = (de.fenvilin.smartmap.view.layers.AnnotationsOverlay) o;
            }
        }
        // The map clusters the loaded objects when it is drawn.
        de.fenvilin.smartmap.view.layers.AnnotationsOverlay realEstate = overlay;
        // Each poll forces clustering, because no draw triggers it, until the real-estate overlay
        // holds items.
        waitFor(() -> { map.invalidateClustering(); map.doClustering(); return realEstate.itemCount() > 0; });
        java.util.HashMap<Overlay, java.util.Set<Integer>> hits = new java.util.HashMap<>();
        // The hit map tells the handler which item indices of which overlay lie under the tap.
        android.view.MotionEvent tap = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 100, 100, 0);
        de.fenvilin.smartmap.gui.views.handler.SMMultipleOverlayHandler handler = new de.fenvilin.smartmap.gui.views.handler.SMMultipleOverlayHandler();

        // At the start zoom the objects are clustered: a hit cluster zooms in once.
        int cluster = 0;
        // Finds the index of the first cluster item at the start zoom.
        while (!overlay.getItem(cluster).isCluster()) {
            cluster++;
        }
        hits.put(overlay, new java.util.HashSet<>(java.util.Arrays.asList(cluster)));
        int zoom = map.getZoomLevel();
        handler.handleSelection(tap, map, hits);
        // A single cluster hit zooms in by exactly one level. waitForZoom steps the zoom animation
        // until that level is reached.
        assertEquals(zoom + 1, waitForZoom(map, zoom + 1));

        // At maximum zoom, clustering is redone, and first and second become the indices of the
        // first two items that are not clusters.
        map.getController().setZoom(SMConfiguration.getMaxZoomLevel());
        map.invalidateClustering();
        map.doClustering();
        int first = 0;
        while (overlay.getItem(first).isCluster()) {
            first++;
        }
        int second = first + 1;
        while (overlay.getItem(second).isCluster()) {
            second++;
        }
        hits.put(overlay, new java.util.HashSet<>(java.util.Arrays.asList(first, second)));
        // The tap lies on the first item, which the list shows first.
        map.getController().setCenter(overlay.getItem(first).getPosition());
        // Markers find their screen position when drawn.
        map.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(map.getWidth(), map.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // The projection is only valid after the draw above. The tap is placed 5 pixels above the
        // first item's projected point.
        android.graphics.Point at = map.getProjection().toPixels(overlay.getItem(first).getPosition(), null);
        tap = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, at.x, at.y - 5, 0);
        handler.handleSelection(tap, map, hits);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListAdapter list = dialog.getListView().getAdapter();
        // Three rows: a disabled section header row, then the two hit items.
        assertEquals(3, list.getCount());
        assertFalse(list.isEnabled(0));
        assertTrue(list.isEnabled(1));
        // Choosing row 1 must open an info window, either the fragment's info bubble or the
        // layer's own.
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mapFragment(activity).getInfoBubble().isOpen()
                || ((SMLogicalAnnotationLayer) overlay.getLayer()).getInfoWindow().isOpen());
    }

    /**
     * Each poll steps the zoom animation through computeScroll. The level returned lets the caller
     * assert it, although waitFor already fails the test if the level is never reached.
     */
    static int waitForZoom(SMMapView map, int zoom) throws InterruptedException {
        waitFor(() -> { map.computeScroll(); return map.getZoomLevel() == zoom; });
        return map.getZoomLevel();
    }

    @Test
    public void j18_aboutShowsVersionAndMoreInfo() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        activity.findViewById(R.id.sm_about_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The about dialog is looked up by its tag, aboutDlg, after the idle has run the posted
        // transaction.
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("aboutDlg");
        assertEquals("1.0", ((TextView) about.getView().findViewById(R.id.sm_version_string)).getText().toString());
        about.getView().findViewById(R.id.sm_more_info_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        boolean infoShown = false;
        // Any InfoDialogFragment in the fragment manager counts as the more-info dialog being
        // shown.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            infoShown |= f instanceof InfoDialogFragment;
        }
        assertTrue(infoShown);
    }

    @Test
    public void j19_progressBarWhileConfigLayersLoad() throws Exception {
        // Only create and start are run, not resume, so the progress bar is checked while the
        // configured layers are still loading. Once they finish it must be GONE.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).create().start().get();
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progress_general);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> layersLoaded(activity));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void j21_stateSurvivesRecreation() {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        SMMapView map = mapView(activity);
        // Zoom, centre, orientation and base layer are all changed. recreate then saves and
        // restores the instance state into a new activity, whose map must show the same values
        // within 0.01 degrees.
        map.getController().setZoom(14);
        map.getController().setCenter(new org.osmdroid.util.GeoPoint(52.45, 13.5));
        activity.findViewById(de.fenvilin.smartmap.R.id.btn_map_rotate_right).performClick();
        mapFragment(activity).getMapLayerManager().updateSelectedBaseTileSourceLayer("aerial");

        controller.recreate();
        // After recreate, controller.get() returns the new activity rather than the old one.
        SMMapView restored = mapView(controller.get());
        assertEquals(14, restored.getZoomLevel());
        assertEquals(52.45, restored.getMapCenter().getLatitude(), 0.01);
        assertEquals(13.5, restored.getMapCenter().getLongitude(), 0.01);
        assertEquals("aerial", restored.getCurrentLayer());
        assertEquals(SMOrientation.NORTHWARDS.getNext(), restored.getCurrentOrientation());
    }
}
