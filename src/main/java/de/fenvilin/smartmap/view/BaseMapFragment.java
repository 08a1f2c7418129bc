/*
 * Hosts the app's map view inside a fragment. onCreateView inflates the layout, asks for storage
 * and fine location permissions, and then builds the SMMapView, its info bubble and a
 * flavor-specific decorator. The fragment registers itself as an orientation listener on the map
 * view and unregisters in onDestroyView. Save, activity-created, resume and pause calls are passed
 * on to the decorator, which is set in initMapView, so these depend on onCreateView having run.
 * Subclasses can replace the map view and the info bubble through the two create methods.
 */
package de.fenvilin.smartmap.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.fenvilin.smartmap.R;
import de.fenvilin.smartmap.registry.FlavorFactory;
import de.fenvilin.smartmap.utils.SMAppInitializer;
import de.fenvilin.smartmap.view.decorator.IMapViewDecorator;
import de.fenvilin.smartmap.view.listener.SMOrientationListener;

import java.util.ArrayList;

/**
 * Provides a MapFragment with a MapView. On this map additional overlays (Markers, Polygons,
 * Geometries, ...) could be added.
 */
public abstract class BaseMapFragment extends Fragment implements SMOrientationListener {


    private SMMapView mMapView;
    private SMInfoBubble mInfoBubble;
    private IMapViewDecorator mDecorator;
    /**
     * Request code that lets onRequestPermissionsResult recognise the answer to the request made
     * in requestPermissionsIfNeeded.
     */
    final int PERMISSION_REQUEST_CODE = 6;
    private boolean hasStoragePermission;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_map_view,
                container, false);
        // Permissions are requested before the map view is built, but the request is asynchronous,
        // so the map is created without waiting for the user's answer.
        requestPermissionsIfNeeded(inflater.getContext());
        initMapView(inflater, savedInstanceState, layout);
        return layout;
    }

    protected void initMapView(LayoutInflater inflater, Bundle savedInstanceState,
                               RelativeLayout layout) {
        // On a repeated call, the old map view is removed from the listener list and from the
        // layout before the new one takes its place, so the fragment never listens to two views.
        if (mMapView != null) {
            mMapView.removeOrientationListener(BaseMapFragment.this);
            layout.removeView(mMapView);
        }
        mMapView = createMapView(getContext());
        mMapView.addOrientationListener(BaseMapFragment.this);

        mInfoBubble = createInfoBubble(mMapView);

        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(mMapView, lParams);

        // The decorator is created only after the map view is in the layout, and it receives both.
        // The lifecycle methods below depend on mDecorator being set here.
        mDecorator = FlavorFactory.createMapViewDecorator(mMapView);
        mDecorator.onCreateView(inflater, layout, savedInstanceState);
    }

    private void requestPermissionsIfNeeded(Context context) {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ArrayList<String> permissions = new ArrayList<>();
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale toast appears only when the platform says a rationale should be shown.
            // The permission is requested in either case.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(getContext(), getResources().getText(R.string.external_storage_rationale)
                        , Toast.LENGTH_LONG).show();
            }
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(getContext(), getResources().getText(R.string.access_fine_location_rationale)
                        , Toast.LENGTH_LONG).show();
            }
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Both missing permissions go out in a single request, and nothing is requested when both
        // are already granted.
        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Answers that carry another request code, or whose two arrays differ in length, are
        // ignored.
        if (requestCode != PERMISSION_REQUEST_CODE || grantResults == null || grantResults.length != permissions.length) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            // A granted storage permission resets the cache path and restarts the activity with
            // its own intent, so the map view is created again. A refusal keeps the map as it is.
            if (permission.compareTo(Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0
                    && grantResult == PackageManager.PERMISSION_GRANTED) {
                //recreate tab mapview, because original creation happened in onCreateView before request permissions was called
                SMAppInitializer.initCachePath(getContext());
                getActivity().finish();
                startActivity(getActivity().getIntent());
                return;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addOrientationListener in initMapView, so the old view stops calling back
        // into this fragment.
        mMapView.removeOrientationListener(this);
    }

    @Override
    public void onOrientationChanged() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mDecorator.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDecorator.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mDecorator.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mDecorator.onPause();
    }

    protected SMMapView createMapView(Context context) {
        return new SMMapView(context);
    }

    public SMMapView getMapView() {
        return mMapView;
    }

    protected SMInfoBubble createInfoBubble(SMMapView mapView) {
        Context context = mapView.getContext();
        // The bubble layout is looked up by name at runtime rather than through R; getIdentifier
        // returns 0 when no resource has that name.
        int layoutResId = context.getResources()
                .getIdentifier("layout/bonuspack_bubble", null,
                        context.getPackageName());
        return new SMInfoBubble(layoutResId, mapView);
    }

    public SMInfoBubble getInfoBubble() {
        return mInfoBubble;
    }
}
