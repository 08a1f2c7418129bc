/*
 * Resolves a map tap that hit several overlay items at once. The tapped items from each
 * AnnotationsOverlay are grouped into a sectioned list, one section per overlay titled with its
 * layer name, and shown in a dialog. Choosing a row replays the original tap on that item through
 * its overlay's clickItem. If any tapped item is a cluster, the map zooms in instead of offering a
 * list.
 */
package de.fenvilin.smartmap.gui.views.handler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.fenvilin.smartmap.clustering.Clusterable;
import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;
import de.fenvilin.smartmap.gui.R;
import de.fenvilin.smartmap.gui.adapter.SeparatedStringListAdapter;
import de.fenvilin.smartmap.model.SMPoi;
import de.fenvilin.smartmap.view.layers.AnnotationsOverlay;
import de.fenvilin.smartmap.view.overlay.MultipleOverlayHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class SMMultipleOverlayHandler implements MultipleOverlayHandler {
    @Override
    public void handleSelection(MotionEvent e, MapView mapView, HashMap<Overlay, Set<Integer>> detectedOverlays) {
        Context context = mapView.getContext();
        final SeparatedStringListAdapter adapter;
        // A null adapter means a cluster was among the tapped items.
        if ((adapter = constructSSLAdapterForMultipleItemSelection(mapView, detectedOverlays)) != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mapView.getContext());
            builder.setTitle(context.getString(R.string.dialog_multiple_overlay_label))
                    .setAdapter(adapter, new SelectOverlayItemListener(e, mapView, adapter))
                    .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        // Nothing to do here; the dialog dismisses itself when the button is
                        // pressed.
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismiss
                        }
                    });
            builder.create().show();
        } else {
            mapView.getController().zoomIn();
        }
    }

    /**
     * Overlays that are not AnnotationsOverlay are skipped. If none qualifies, the returned
     * adapter has no sections but is still not null, and the dialog opens with no rows. The first
     * cluster found stops the whole build.
     */
    private SeparatedStringListAdapter constructSSLAdapterForMultipleItemSelection(MapView mapView, HashMap<Overlay, Set<Integer>> detectedOverlays) {
        SeparatedStringListAdapter adapter = new SeparatedStringListAdapter(mapView.getContext());

        for (Overlay overlay : detectedOverlays.keySet()) {
            if (overlay instanceof AnnotationsOverlay) {
                Set<Integer> tappedItems = detectedOverlays.get(overlay);
                List<OverlayItemHolder> items = new ArrayList<OverlayItemHolder>();
                AnnotationsOverlay annotationsOverlay = (AnnotationsOverlay) overlay;
                for (Integer i : tappedItems) {
                    // A cluster cannot be picked from the list, so the caller zooms in instead of
                    // showing a dialog.
                    if (annotationsOverlay.getItem(i).isCluster()) {
                        return null;
                    }

                    items.add(new OverlayItemHolder(i, annotationsOverlay));
                }

                // Rows use dialog_overlay_item, with the holder's toString, the item title, as the
                // label text.
                ListAdapter listAdpater = new OverlayArrayAdapter(mapView.getContext(), R.layout.dialog_overlay_item, R.id.txt_item_label, items);
                adapter.addSection(annotationsOverlay.getLayer().getLayerName(), listAdpater);
            }
        }
        return adapter;
    }

    /**
     * Keeps the tap event, the map view and the full sectioned adapter so the clicked position can
     * be turned back into an item.
     */
    private class SelectOverlayItemListener implements DialogInterface.OnClickListener {

        private MotionEvent mEvent;
        private ListAdapter mListAdpater;
        private MapView mMapView;

        public SelectOverlayItemListener(MotionEvent e, MapView pMapView, ListAdapter listAdpater) {
            this.mMapView = pMapView;
            this.mEvent = e;
            this.mListAdpater = listAdpater;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // The 'which' argument contains the index position
            // of the selected item
            final OverlayItemHolder selectedItem = ((OverlayItemHolder) this.mListAdpater.getItem(which));
            final AnnotationsOverlay overlay = selectedItem.getOverlay();

            // The stored MotionEvent and map view are passed on, so the overlay handles the choice
            // as if that item alone had been tapped.
            overlay.clickItem(selectedItem.getItem(), mEvent, this.mMapView);
        }
    }

    private class OverlayArrayAdapter extends ArrayAdapter<OverlayItemHolder> {

        private Context mContext;

        public OverlayArrayAdapter(Context context, int resourceId, int textViewResourceId, List<OverlayItemHolder> items) {
            super(context, resourceId, textViewResourceId, items);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The icon is taken, in order, from the SMPoi's own map icon, its map icon URL, the
            // annotation's image, and finally the layer icon.
            View view = super.getView(position, convertView, parent);
            OverlayItemHolder item = getItem(position);
            ImageView imgItem = (ImageView) view.findViewById(R.id.img_item);
            imgItem.setVisibility(View.VISIBLE);
            Drawable theIcon;
            Clusterable c = item.getItem().getClusterable();
            if (c instanceof SMPoi && (((SMPoi) c).getMapIcon() != null || ((SMPoi) c).getMapIconUrl() != null)) {
                SMPoi poi = (SMPoi) c;
                if (poi.getMapIcon() == null) {
                    // Universal Image Loader loads the icon asynchronously straight into the row's
                    // image view, so the method returns without setting a drawable.
                    ImageLoader.getInstance().displayImage(poi.getMapIconUrl(), imgItem);

                    return view;
                }
                theIcon = poi.getMapIcon();
            } else if (item.getItem().getImage() != null)
                theIcon = item.getItem().getImage();
            else {
                theIcon = item.getOverlay().getLayer().getLayerIcon();
            }

            imgItem.setImageDrawable(theIcon);
            return view;
        }

        @Override
        public Context getContext() {
            return this.mContext;
        }

    }

    /**
     * Keeps an index into the overlay's item list rather than the item itself. getItem therefore
     * looks the annotation up on every call, and the index must stay valid while the dialog is
     * open.
     */
    private class OverlayItemHolder {

        private int mIndex;
        private AnnotationsOverlay mOverlay;

        public OverlayItemHolder(int index, AnnotationsOverlay overlay) {
            mIndex = index;
            mOverlay = overlay;
        }

        public ClusterableAnnotation getItem() {
            return (ClusterableAnnotation) mOverlay.getItems().get(mIndex);
        }

        public AnnotationsOverlay getOverlay() {
            return mOverlay;
        }

        public int getIndex() {
            return mIndex;
        }

        /**
         * ArrayAdapter uses this text as the row label.
         */
        public String toString() {
            return getItem().getTitle();
        }
    }
}
