/*
 * Holds the map view, its context and display metrics for the decorations that extend it, and
 * gives every lifecycle hook an empty default. setMapView must run before any other callback,
 * since the context comes from the map view. onActivityCreated reads the display metrics from that
 * context, so subclasses that override it call super first.
 */
package de.fenvilin.smartmap.view.decorator;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.fenvilin.smartmap.view.SMMapView;

public abstract class BaseDecoration implements IMapViewDecorator
{

    protected SMMapView mapView;
    protected Context context;
    protected DisplayMetrics displayMetrics;

    @Override
    public void setMapView(SMMapView mapView)
    {
        this.mapView = mapView;
        this.context = mapView.getContext();
    }

    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }

}
