/*
 * Groups annotation markers into one osmdroid folder overlay and tracks which of them a tap hits.
 * It keeps two lists. The folder's own item list is what gets drawn and may be a filtered subset.
 * The unfiltered list holds every annotation added through addItem, and resetFilter uses it to
 * restore the full set. Each such marker reports clicks back to this overlay. A normal tap only
 * records hit indexes in the tapped set, while clickItem arms a flag so that the next click runs
 * the confirmed-click handling that subclasses refine.
 */
package de.fenvilin.smartmap.view.layers;

import android.content.Context;
import android.view.MotionEvent;

import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayer;
import de.fenvilin.smartmap.clustering.view.Cluster;
import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class AnnotationsOverlay extends FolderOverlay implements Marker.OnMarkerClickListener

{

    private static final String TAG = "smartmap";
    private Context mContext;
    /**
     * Indexes into the folder's item list of markers hit by the latest single tap. If a marker is
     * not in that list, -1 is recorded.
     */
    private Set<Integer> mTappedItems;
    private SMAnnotationLayer mLayer;
    /**
     * Set by clickItem and cleared by the next onMarkerClick. It chooses between recording a tap
     * and running onMarkerClickConfirmed.
     */
    private boolean mOpenMarker = false;
    private InfoWindow mInfoWindow;
    private List<ClusterableAnnotation> mUnfilteredItems;

    private MapView mMapView;

    public AnnotationsOverlay(final Context ctx, final List<ClusterableAnnotation> annotations, MapView mapView, InfoWindow bubble, SMAnnotationLayer layer)
    {
        super(ctx);
        mContext = ctx;
        mLayer = layer;
        mMapView = mapView;
        mInfoWindow = bubble;
        mTappedItems = new HashSet<Integer>();
        mUnfilteredItems = new ArrayList<ClusterableAnnotation>();
        // These go in through addItem, so they get the click listener and info window and are in
        // the unfiltered list.
        for (ClusterableAnnotation annotation : annotations)
        {
            addItem(annotation);
        }
    }
    /**
     * Built from the drawn items only, not the unfiltered list. Since the new overlay's unfiltered
     * list starts empty, addItem makes it the click listener of every copied marker.
     */
    public AnnotationsOverlay(final AnnotationsOverlay copy)
    {
        this(copy.getContext(), copy.getAnnotations(), copy.mMapView, copy.mInfoWindow, copy.mLayer);
    }

    /**
     * Returns this overlay items as a list of {@link ClusterableAnnotation} objects
     * @return a list of annotations
     */
    public AbstractList<ClusterableAnnotation> getAnnotations()
    {
        AbstractList<ClusterableAnnotation> annotations = new ArrayList<>();

        for (Overlay item : getItems())
        {
            // Throws ClassCastException if any item that came in through the inherited add is not
            // a ClusterableAnnotation.
            annotations.add(ClusterableAnnotation.class.cast(item));
        }
        
        return annotations;
    }

    /**
     * Gets the context for this overlay
     * @return The context for this overlay
     */
    protected Context getContext() { return mContext; }


    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView)
    {
        return super.onTouchEvent(event, mapView);
    }

    public Set<Integer> getTappedItems()
    {
        return mTappedItems;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView)
    {
        // Cleared first so the result reflects only this tap. The superclass passes the event to
        // the items, and marker clicks reaching onMarkerClick add their indexes.
        mTappedItems.clear();
        super.onSingleTapConfirmed(event, mapView);
        return mTappedItems.size() >= 1;
    }

    public synchronized void removeAllItems()
    {
        mUnfilteredItems.clear();
        final List<Overlay> items = getItems();
        items.clear();
    }

    public synchronized boolean addItem(ClusterableAnnotation item)
    {
        // Duplicates are kept out of the unfiltered list, but the item is still added to the drawn
        // list on every call.
        if (!mUnfilteredItems.contains(item))
        {
            item.setOnMarkerClickListener(this);
            item.setInfoWindow(mInfoWindow);
            mUnfilteredItems.add(item);
        }
        return super.add(item);
    }

    public synchronized boolean addItems(List<ClusterableAnnotation> items)
    {
        // Replaces only the drawn items: the given items are added to the unfiltered list rather
        // than replacing it. Stops at the first add that fails, leaving the later items out.
        super.getItems().clear();
        for (ClusterableAnnotation item : items)
        {
            if (!addItem(item))
                return false;
        }
        return true;
    }

    public ClusterableAnnotation getItem(int index)
    {
        return ClusterableAnnotation.class.cast(getItems().get(index));
    }

    public int itemCount()
    {
        return getItems().size();
    }

    public void resetFilter()
    {
        // keep a copy, removeAllItems() clears the unfiltered list
        List<ClusterableAnnotation> unfilteredItems = new ArrayList<ClusterableAnnotation>(mUnfilteredItems);
        removeAllItems();
        addItems(unfilteredItems);
    }

    public boolean containsItem(Overlay oi)
    {
        return getItems().contains(oi);
    }

    public SMAnnotationLayer getLayer()
    {
        return mLayer;
    }


    /**
     * A cluster click is consumed here without the default marker handling; subclasses add what a
     * cluster tap does.
     */
    protected boolean onMarkerClickConfirmed(Marker marker, MapView mapView)
    {
        if(marker instanceof  Cluster)  {
            return true;
        }
        return ClusterableAnnotation.class.cast(marker).onMarkerClickDefault(marker, mapView);
    }


    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView)
    {
        if (mOpenMarker)
        {
            mOpenMarker = false;
            return onMarkerClickConfirmed(marker, mapView);

        }
        else
        {
            // Returning false leaves the tap unhandled here; onSingleTapConfirmed reports it
            // through the tapped set.
            mTappedItems.add(this.getItems().indexOf(marker));
            return false;
        }
    }

    public void clickItem(ClusterableAnnotation marker, MotionEvent e, MapView pMapView)
    {
        // The flag sends the click produced by this marker's tap handling to
        // onMarkerClickConfirmed instead of just recording it.
        mOpenMarker = true;
        marker.onSingleTapConfirmed(e, pMapView);
    }

}
