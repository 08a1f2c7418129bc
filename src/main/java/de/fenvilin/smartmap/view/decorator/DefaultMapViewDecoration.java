/*
 * Adds a compass overlay and a my-location overlay to the map and keeps their on/off state across
 * pauses in private shared preferences. onActivityCreated builds and enables both overlays.
 * onPause records whether each is enabled and then turns both off. onResume turns back on only
 * those recorded as enabled.
 */
package de.fenvilin.smartmap.view.decorator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class DefaultMapViewDecoration extends BaseDecoration
{

    private static final String PREFS_NAME = "default_decorator";
    private static final String PREFS_SHOW_LOCATION = "show_location";
    private static final String PREFS_SHOW_COMPASS = "show_compass";
    protected MyLocationNewOverlay locationOverlay;
    protected CompassOverlay compassOverlay;
    private SharedPreferences prefs;

    public DefaultMapViewDecoration()
    {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mapView.setMultiTouchControls(true);
        mapView.setBuiltInZoomControls(false);

        // Holds the flags that onPause writes. It is only assigned here, so onResume and onPause
        // need onActivityCreated to have run first.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        compassOverlay = new CompassOverlay(context, mapView);
        locationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(context), mapView);

        mapView.getOverlays().add(locationOverlay);
        mapView.getOverlays().add(compassOverlay);

        // Both overlays start enabled. On the first onResume a missing flag reads as false, but
        // that branch only ever enables, so nothing is turned off.
        locationOverlay.enableMyLocation();
        compassOverlay.enableCompass();
    }

    @Override
    public void onResume()
    {
        // show user location if it was enabled
        if (prefs.getBoolean(PREFS_SHOW_LOCATION, false))
        {
            locationOverlay.enableMyLocation();
        }
        // show compass if it was enabled
        if (prefs.getBoolean(PREFS_SHOW_COMPASS, false))
        {
            compassOverlay.enableCompass();
        }

    }

    @Override
    public void onPause()
    {
        // store locationOverlay settings
        SharedPreferences.Editor edit = prefs.edit();
        // The flags are read before the disable calls below, so they record the state the user
        // left and not the off state that pausing forces.
        edit.putBoolean(PREFS_SHOW_LOCATION, locationOverlay.isMyLocationEnabled());
        edit.putBoolean(PREFS_SHOW_COMPASS, compassOverlay.isCompassEnabled());
        edit.commit();

        // disable user location and compass overlays
        locationOverlay.disableMyLocation();
        compassOverlay.disableCompass();
    }
}
