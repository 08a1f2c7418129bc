/*
 * Places rotation controls over the map and carries the chosen orientation through the
 * saved-instance Bundle. onCreateView builds the controls, applies the orientation that
 * onSaveInstanceState wrote, and adds the controls' view to the container.
 */
package de.fenvilin.smartmap.view.decorator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.fenvilin.smartmap.tiles.SMOrientation;
import de.fenvilin.smartmap.utils.AndroidUtils;
import de.fenvilin.smartmap.view.SMRotationControls;

public class RotationWidget extends BaseDecoration
{

    private static final String PREFS_NAME = "rotationWidget";
    private static final String PREFS_ORIENTATION = "current_orientation";

    private SMRotationControls rotationControls;

    public RotationWidget()
    {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Uses the context and map set by setMapView, which must therefore be called before
        // onCreateView.
        rotationControls = new SMRotationControls(context, mapView);
        // Reads the string that onSaveInstanceState writes under this key, passing northwards as
        // the fallback.
        String currentOrientation = AndroidUtils.getString(savedInstanceState, PREFS_ORIENTATION, "northwards");
        SMOrientation orientation = SMOrientation.getOrientation(currentOrientation);
        rotationControls.setOrientation(orientation);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // MATCH_PARENT on both axes makes the controls cover the whole container.
        container.addView(rotationControls.getView(), lParams);

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves the map's orientation at the moment of saving, not the one set in onCreateView, so
        // a rotation made in the meantime survives.
        outState.putString(PREFS_ORIENTATION, mapView.getCurrentOrientation().toString());
    }
}
