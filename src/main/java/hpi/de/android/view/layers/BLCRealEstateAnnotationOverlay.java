/*
 * Shows a pick list when a map cluster of real-estate annotations is tapped, then centres on and
 * opens the chosen estate. showClusterItems builds one label per annotation and a parallel list of
 * the wrapped objects in the same order. The dialog's item listener shares that list, so the
 * tapped row index selects the matching object. Choosing a row animates the map to the estate,
 * zooms in one step and starts the detail activity with the object attached.
 */
package hpi.de.android.view.layers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;

import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayer;
import de.fenvilin.smartmap.clustering.view.Cluster;
import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;
import de.fenvilin.smartmap.view.layers.SMClusterOverlay;

import hpi.de.android.EstateInfoActivity;
import hpi.de.android.R;
import hpi.de.android.model.BLCRealEstateObject;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class BLCRealEstateAnnotationOverlay extends SMClusterOverlay {
    private static final String TAG = "BLCRealEstateAnnotationOverlay";

    public BLCRealEstateAnnotationOverlay(Context ctx, List<ClusterableAnnotation> aList, MapView mapView, InfoWindow bubble, SMAnnotationLayer layer) {
        super(ctx, aList, mapView, bubble, layer);
    }

    @Override
    protected void showClusterItems(Cluster cluster, MapView mv) {
        List<ClusterableAnnotation> items = cluster.getAllSubNodes();
        String[] listItems = new String[items.size()];
        int i = 0;
        // Filled in step with listItems, so position i in both lists always refers to the same
        // estate.
        List<BLCRealEstateObject> realEstates = new ArrayList<>(items.size());
        for (ClusterableAnnotation annotation: items) {
            // Every annotation in this overlay must wrap a BLCRealEstateObject; only the first
            // category's display name, if any, is used in the label.
            BLCRealEstateObject realEstate = (BLCRealEstateObject) annotation.getClusterable();
            if (realEstate.getRealEstateTypes().isEmpty()) {
                listItems[i] = realEstate.getName();
            } else {
                String type = realEstate.getRealEstateTypes().get(0).getDisplayName();
                // With a first type named "Flat" and the name "Tower", the label reads "Flat,
                // Tower".
                listItems[i] = type + ", " + realEstate.getName();
            }
            realEstates.add(realEstate);
            i++;
        }
        /* Use the Builder class for convenient dialog construction */
        ContextThemeWrapper ctw = new ContextThemeWrapper(mv.getContext(), R.style.Base_V7_Theme_AppCompat_Light);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        // The listener holds this same list, not a copy, so its indices match listItems.
        DialogListener dl = new DialogListener(realEstates, getContext(), mv);
        builder.setTitle(getContext().getString(R.string.dialog_multiple_cluster_items)).setItems(listItems, dl);
        // Cancel only closes the dialog; no estate is selected and the map stays put.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private class DialogListener implements DialogInterface.OnClickListener {
        private List<BLCRealEstateObject> mRealEstates;
        private Context mCtx;
        private MapView mMapView;
        public DialogListener(List<BLCRealEstateObject> someObjects, Context ctx, MapView mv) {
            mRealEstates = someObjects;
            mCtx = ctx;
            mMapView = mv;
        }
        /**
         * The which index comes from the setItems array, so it maps straight into mRealEstates.
         */
        public void onClick(DialogInterface dialog, int which) {
            BLCRealEstateObject realEstate = mRealEstates.get(which);
            mMapView.getController().animateTo(realEstate.getPoint());
            mMapView.getController().zoomIn();
            showAnnotationDetails(mRealEstates.get(which));
        }
        private void showAnnotationDetails(BLCRealEstateObject obj) {
            Intent estateInfoIntent = new Intent(mCtx, EstateInfoActivity.class);
            // Android requires this flag to start an activity from a context that is not an
            // Activity.
            estateInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            estateInfoIntent.putExtra(BLCRealEstateObject.INTENT_TAG, obj);
            getContext().startActivity(estateInfoIntent);
        }
    }
}
