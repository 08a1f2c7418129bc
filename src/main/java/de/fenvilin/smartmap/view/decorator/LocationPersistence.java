/*
 * Restores the map's zoom and scroll position when the screen is set up and saves them again,
 * either in private shared preferences or in the saved-instance Bundle, depending on the
 * PersistenceType given to the constructor. onActivityCreated starts from the configured initial
 * zoom and the view center, replaces them with stored values when the chosen store has any, and
 * applies the scroll only after the map's first layout. With None, nothing is read or written.
 */
package de.fenvilin.smartmap.view.decorator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import de.fenvilin.smartmap.config.SMConfiguration;

import org.osmdroid.views.MapView;

public class LocationPersistence extends BaseDecoration
{

    private static final String PREFS_NAME = "location_persistence";
    private static final String PREFS_SCROLL_X = "scroll_x";
    private static final String PREFS_SCROLL_Y = "scroll_y";
    private static final String PREFS_ZOOM_LEVEL = "zoom_level";

    /**
     * Only assigned for the SharedPreferences type, in onActivityCreated, which must therefore run
     * before onSaveInstanceState for that type.
     */
    private SharedPreferences prefs;
    private PersistenceType persistenceType;

    public LocationPersistence(PersistenceType type)
    {
        persistenceType = type;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // enable multi-touch controls so the user can zoom in supported devices
        mapView.setMultiTouchControls(true);

        // set zoom and scroll to center by default
        // read preferences/restore bundles
        int zoomLevel =  SMConfiguration.getInitialZoom();
        // Half the current view size, e.g. 540 and 960 for a 1080 by 1920 view. These are kept
        // only for None or a null Bundle, because the stored-value lookups below fall back to 0
        // instead.
        int locationX = mapView.getWidth()/2;
        int locationY =  mapView.getHeight()/2;

        switch (persistenceType)
        {
            case SharedPreferences:
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            zoomLevel = prefs.getInt(PREFS_ZOOM_LEVEL, zoomLevel);
            locationX = prefs.getInt(PREFS_SCROLL_X, 0);
            locationY = prefs.getInt(PREFS_SCROLL_Y, 0);
            break;
            case InstanceState:
                // A null Bundle means a fresh start, so the configured zoom and the center
                // defaults stay.
                if (savedInstanceState != null)
                {
                    zoomLevel =  savedInstanceState.getInt(PREFS_ZOOM_LEVEL, zoomLevel);
                    locationX =  savedInstanceState.getInt(PREFS_SCROLL_X, 0);
                    locationY = savedInstanceState.getInt(PREFS_SCROLL_Y, 0);
                }
                break;
        }

        mapView.getController().setZoom(zoomLevel);
        // osmdroid replays the initial center on the first layout, so the scroll comes after it.
        final int scrollX = locationX;
        final int scrollY = locationY;
        mapView.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
            @Override
            public void onFirstLayout(View v, int left, int top, int right, int bottom) {
                mapView.scrollTo(scrollX, scrollY);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // store last location
        switch (persistenceType)
        {
            case SharedPreferences:
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt(PREFS_SCROLL_X, mapView.getScrollX());
                edit.putInt(PREFS_SCROLL_Y, mapView.getScrollY());
                edit.putInt(PREFS_ZOOM_LEVEL, mapView.getZoomLevel());
                // commit writes synchronously, so the values are stored before this method
                // returns.
                edit.commit();
                break;
            case InstanceState:
                outState.putInt(PREFS_SCROLL_X, mapView.getScrollX());
                outState.putInt(PREFS_SCROLL_Y, mapView.getScrollY());
                outState.putInt(PREFS_ZOOM_LEVEL, mapView.getZoomLevel());
            break;
        }
    }

    public enum PersistenceType
    {
        SharedPreferences,
        InstanceState,
         None
    }
}
