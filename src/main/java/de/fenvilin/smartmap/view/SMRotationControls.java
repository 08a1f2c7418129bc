/*
 * Builds a rotation widget from an inflated layout: an orientation image with two buttons that
 * turn the given SMMapView to the previous or next orientation. Each button rotation keeps the map
 * centre, updates the map's orientation and bounds, swaps the image for the new orientation and
 * triggers clustering.
 */
package de.fenvilin.smartmap.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.fenvilin.smartmap.R;
import de.fenvilin.smartmap.tiles.SMOrientation;

import org.osmdroid.api.IGeoPoint;

public class SMRotationControls {

    private ImageView mOrientationImage;
    private View mView;
    private Context mContext;
    private SMMapView mMapView;

    public SMRotationControls(Context context, SMMapView mapView) {
        mContext = context;
        mMapView = mapView;
        initView(mContext);
    }

    private void initView(Context context) {
        // inflate own layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.smartmap_rotation_component, null);

        mOrientationImage = (ImageView) mView.findViewById(R.id.img_map_rotate);

        // The buttons take half the image's intrinsic width each and its full height, so side by
        // side they cover the image; a 120 by 60 image gives two 60 by 60 buttons.
        int width = mOrientationImage.getDrawable().getIntrinsicWidth();
        int height = mOrientationImage.getDrawable().getIntrinsicHeight();

        Button btnOrientationLeft = (Button) mView.findViewById(R.id.btn_map_rotate_left);
        btnOrientationLeft.setLayoutParams(new LinearLayout.LayoutParams(width / 2, height));

        Button btnOrientationRight = (Button) mView.findViewById(R.id.btn_map_rotate_right);
        btnOrientationRight.setLayoutParams(new LinearLayout.LayoutParams(width / 2, height));

        btnOrientationLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateMapView(mMapView.getCurrentOrientation().getPrev());
            }
        });

        btnOrientationRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateMapView(mMapView.getCurrentOrientation().getNext());
            }
        });

    }

    /**
     * Rotates the mapview to the given orientation
     * @param toOrientation the orientation to rotate to
     */
    private void rotateMapView(SMOrientation toOrientation) {
        // rotate
        IGeoPoint currCenter = mMapView.getMapCenter();
        // The centre is captured before the orientation change, which resets the scroll limits,
        // and restored afterwards so the map stays on the same spot.
        setOrientation(toOrientation);
        mMapView.getController().setCenter(currCenter);

    }

    /**
     * Callers can set an orientation directly through here; unlike the buttons, it does not
     * restore the map centre.
     */
    public void setOrientation(SMOrientation currentOrientation) {
        mMapView.setOrientationAndUpdateMapBounds(currentOrientation);
        mOrientationImage.setImageDrawable(mContext.getResources().getDrawable(currentOrientation.getImage()));
        mMapView.doClustering();
    }

    /**
     * Yields the current layer name and the orientation's string form joined by an underscore.
     */
    private String combineLayerAndOrientation() {
        return mMapView.getCurrentLayer() + "_" + mMapView.getCurrentOrientation().toString();
    }

    public View getView() {
        return mView;
    }

}
