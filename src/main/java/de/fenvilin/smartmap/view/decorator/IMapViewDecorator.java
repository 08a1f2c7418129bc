/*
 * Lifecycle hooks that a map screen forwards to its decorations, named after fragment callbacks.
 * The implementations here need setMapView before any other call.
 */
package de.fenvilin.smartmap.view.decorator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.fenvilin.smartmap.view.SMMapView;

public interface IMapViewDecorator
{

    void setMapView(SMMapView mapView);

    void onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    void onActivityCreated(Bundle savedInstanceState);

    void onResume();

    void onPause();

    void onSaveInstanceState(Bundle outState);

}
