/*
 * Shows a dialog for naming a saved place. newInstance packs coordinates, name, ID and the
 * remove-on-cancel flag into the argument bundle. onCreateDialog rebuilds an SMStaticPoi from that
 * bundle, or from the saved state after recreation, and onSaveInstanceState writes the same keys
 * back. The host activity must implement MyPlaceCallback, which receives the POI and its ID on
 * save, or on cancel when the flag is set. The save button is rewired in onStart so that an empty
 * name keeps the dialog open.
 */
package de.fenvilin.smartmap.gui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.fenvilin.smartmap.gui.R;
import de.fenvilin.smartmap.model.SMPoi;
import de.fenvilin.smartmap.model.SMStaticPoi;

import org.osmdroid.util.GeoPoint;

public class MyPlaceDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "MyPlaceDialogFragment";
    /**
     * These keys are shared by the argument bundle and the saved state, which lets restorePoiData
     * read either one the same way.
     */
    private static final String POI_LAT = "poi-lat";
    private static final String POI_LON = "poi-lon";
    private static final String POI_NAME = "poi-name";
    private static final String POI_ID = "poi-id";
    private static final String POI_REMOVE_POI_ON_CANCEL = "poi-remove-on-cancel";
    private SMPoi mPoi;
    /**
     * Stays -1 until a bundle containing POI_LAT is restored, and is handed unchanged to both
     * callbacks as oldId.
     */
    private long mPoiID = -1;
    private EditText mEdtName;
    private MyPlaceCallback mCallback;
    private boolean mRemovePoiOnCancel;

    /**
     * The framework recreates fragments through this no-argument constructor, so the flag starts
     * false and only a restored bundle changes it.
     */
    public MyPlaceDialogFragment() {
        setmRemovePoiOnCancel(false);
    }

    /**
     * Create a new Instance of this fragment
     *
     * @param name                the desired name
     * @param lat                 latitude of the POI
     * @param lon                 longitude of the POI
     * @param id                  ID of the POI
     * @param removePoiOnCancel   shall the POI be removed when pressing cancel
     * @return New instance of a location dialog fragment
     */
    public static MyPlaceDialogFragment newInstance(String name, double lat, double lon, long id, boolean removePoiOnCancel) {
        MyPlaceDialogFragment fragment = new MyPlaceDialogFragment();
        Bundle args = new Bundle();
        // Every key is written here, so restorePoiData always finds POI_LAT and builds a POI for
        // instances made through this method.
        args.putDouble(POI_LAT, lat);
        args.putDouble(POI_LON, lon);
        args.putString(POI_NAME, name);
        args.putLong(POI_ID, id);
        args.putBoolean(POI_REMOVE_POI_ON_CANCEL, removePoiOnCancel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Casting at attach time makes a host without the interface fail at once rather than
            // on the first button press.
            mCallback = (MyPlaceCallback) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement MyPlaceCallback");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Log.d(TAG, "onCreateDialog");

        String title;
        // A first creation reads the arguments, while a recreation reads the state saved under the
        // same keys.
        if (savedInstanceState == null) {
            restorePoiData(getArguments());
        } else {
            restorePoiData(savedInstanceState);
        }

        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_add_my_place, null);
        TextView txtDialogLabel = (TextView) dialogView.findViewById(R.id.txt_label);
        txtDialogLabel.setText(getActivity().getString(R.string.dialog_my_place_label));
        mEdtName = (EditText) dialogView.findViewById(R.id.my_place_name);

        // mPoi is null only when the bundle lacked POI_LAT; the dialog then uses the "new" title
        // and leaves the field empty.
        if (mPoi == null) {
            title = getActivity().getString(R.string.dialog_my_place_title_new);
        } else {
            title = getActivity().getString(R.string.dialog_my_place_title_edit);
            mEdtName.setText(mPoi.getName());
        }


        builder.setView(dialogView)
                .setTitle(title)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // When the flag is false, cancel only closes the dialog and the callback
                        // is not told.
                        if (MyPlaceDialogFragment.this.mRemovePoiOnCancel) {
                            MyPlaceDialogFragment.this.mCallback.onRemoveMyPlace(mPoi, mPoiID);
                        }
                    }
                });
        return builder.create();
    }

    /**
     * Try to restore the passed POI data from arguments or a previous state
     */
    private void restorePoiData(Bundle savedInstanceState) {
        //Restore the stored POI
        if (savedInstanceState != null) {
            // POI_LAT alone decides whether a POI is built; the other keys fall back to Bundle
            // defaults (0, null, false) if absent.
            if (savedInstanceState.containsKey(POI_LAT)) {
                mPoi = new SMStaticPoi();
                GeoPoint point = new GeoPoint(savedInstanceState.getDouble(POI_LAT),
                        savedInstanceState.getDouble(POI_LON));
                mPoi.setCoordinate(point);
                mPoi.setName(savedInstanceState.getString(POI_NAME));
                mPoiID = savedInstanceState.getLong(POI_ID);
                setmRemovePoiOnCancel(savedInstanceState.getBoolean(POI_REMOVE_POI_ON_CANCEL));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Requires mPoi to be set, which holds whenever the restored bundle contained POI_LAT.
        outState.putDouble(POI_LAT, mPoi.getCoordinate().getLatitude());
        outState.putDouble(POI_LON, mPoi.getCoordinate().getLongitude());
        outState.putString(POI_NAME, mPoi.getName());
        outState.putLong(POI_ID, mPoiID);
        outState.putBoolean(POI_REMOVE_POI_ON_CANCEL, ismRemovePoiOnCancel());
    }

    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        // Override the Alert Dialog's OK button
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            // Replacing the button's listener stops it from closing the dialog by itself, so
            // onClick must call dismiss explicitly.
            positiveButton.setOnClickListener(this);
        }
    }

    public void onClick(View v) {

        String name = mEdtName.getText().toString();

        // Only a zero-length name is refused; a name of only spaces passes, for example "  " is
        // saved as is.
        if (name.equalsIgnoreCase("")) {
            Toast.makeText(getActivity(), R.string.dialog_my_place_error,
                    Toast.LENGTH_SHORT).show();
        } else {
            // The name is written into mPoi before the callback so the host receives the edited
            // POI along with the original ID.
            mPoi.setName(name);
            mCallback.onSaveMyPlace(mPoi, mPoiID);
            this.dismiss();
        }
    }

    public boolean ismRemovePoiOnCancel() {
        return mRemovePoiOnCancel;
    }

    public void setmRemovePoiOnCancel(boolean mRemovePoiOnCancel) {
        this.mRemovePoiOnCancel = mRemovePoiOnCancel;
    }

    /**
     * The host activity implements this; oldId is the ID the dialog was opened with, or -1 if none
     * was restored.
     */
    public interface MyPlaceCallback {
        public void onSaveMyPlace(SMPoi poi, long oldId);

        public void onRemoveMyPlace(SMPoi poi, long oldId);
    }

    public static interface DismissableOnClickListener extends DialogInterface.OnClickListener {
        public boolean isDismissed();
    }
}
