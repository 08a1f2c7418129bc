/*
 * Forwards each lifecycle call to a fixed list of decorators, in the order given to the
 * constructor, so a group of decorations can stand where a single one is expected. Every member
 * receives the same Bundle objects, so their keys share one namespace: a decorator reading a key
 * that another also writes sees the other's value.
 */
package de.fenvilin.smartmap.view.decorator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.fenvilin.smartmap.view.SMMapView;

public abstract class MapViewDecoratorComposition implements IMapViewDecorator
{
    /**
     * Stored as passed in. An empty list turns every call into a no-op.
     */
    private IMapViewDecorator[] mapViewDecorators;

    public MapViewDecoratorComposition(IMapViewDecorator... mapViewDecorators)
    {
        this.mapViewDecorators = mapViewDecorators;
    }

    @Override
    public void setMapView(SMMapView mapView)
    {
        for (IMapViewDecorator decorator : mapViewDecorators)
        {
            decorator.setMapView(mapView);
        }
    }

    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        for (IMapViewDecorator decorator : mapViewDecorators)
        {
            decorator.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        for (IMapViewDecorator decorator : mapViewDecorators)
        {
            decorator.onActivityCreated(savedInstanceState);
        }
    }

    @Override
    public void onResume()
    {
        for (IMapViewDecorator decorator : mapViewDecorators)
        {
            decorator.onResume();
        }
    }

    @Override
    public void onPause()
    {
        for (IMapViewDecorator decorator : mapViewDecorators)
        {
            decorator.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        for (IMapViewDecorator decorator : mapViewDecorators)
        {
            decorator.onSaveInstanceState(outState);
        }
    }
}
