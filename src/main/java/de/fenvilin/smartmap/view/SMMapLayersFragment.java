/*
 * Builds a layer picker: a heading and a list of selectable base layers from configuration, then,
 * when configuration has overlay layers, a heading and a toggle list of overlays. Each selection
 * is pushed into the SMMapLayerManager that the hosting activity supplies through Listener. Both
 * adapters are then refreshed so their rows follow the manager's state.
 */
package de.fenvilin.smartmap.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.fenvilin.smartmap.R;
import de.fenvilin.smartmap.config.SMConfiguration;
import de.fenvilin.smartmap.tiles.SMMapLayerManager;
import de.fenvilin.smartmap.view.adapters.MapLayerAdapter;
import de.fenvilin.smartmap.view.adapters.OverlayLayerAdapter;

import java.util.List;

public class SMMapLayersFragment extends Fragment {
    /**
     * Host activities implement this to give the fragment the map's tile layer manager.
     */
    public interface Listener {
        SMMapLayerManager getMapLayerManager();
    }

    /**
     * Returns the activity cast to Listener. It returns null and logs an error when the activity
     * does not implement it, which includes the detached case where getActivity is null.
     */
    protected Listener getListener() {
        Listener result = null;
        if(getActivity() instanceof Listener) {
            result = (Listener) getActivity();
        } else {
            Log.e("smartMap", "Activity showing SMMapLayersFragment does not implement SMMapLayersFragment.Listener or SMMapLayersFragment is detached!");
        }
        return result;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_map_layers, container, false);
        final List<SMConfiguration.Layer> selectableLayers = SMConfiguration.getSelectableTMSLayers();
        // Read once when the view is built, to tell the adapter which base layer starts selected;
        // getListener must return a Listener at this point.
        final String selectedBaseLayerName = getListener().getMapLayerManager().getCurrentTileSource();

        // create map layer list
        final LinearLayout linearLayout = (LinearLayout) fragmentView.findViewById(R.id.linearLayout);

        // create separator with subtitle "Map Layers"
        TextView baseLayerHeadingView = (TextView) inflater.inflate(R.layout.map_layer_heading, null);
        baseLayerHeadingView.setText(R.string.map_base_layer_heading);
        linearLayout.addView(baseLayerHeadingView);

        final MapLayerAdapter mapLayerAdapter = new MapLayerAdapter(getActivity(), inflater);
        mapLayerAdapter.initialize(selectedBaseLayerName, new MapLayerAdapter.Listener() {
            @Override
            public void onSelectedLayerConfigChanged(String selectedBaseLayerName, String oldSelectedBaseLayer,
                                                     String overlayLayerName, String oldSelectedOverlayLayer) {
                // Once detached, the manager is not updated, but the list is still refreshed.
                if (!SMMapLayersFragment.this.isDetached()){
                    SMMapLayerManager mapLayerManager = getListener().getMapLayerManager();
                    if(mapLayerManager != null) {
                        mapLayerManager.updateSelectedBaseTileSourceLayer(selectedBaseLayerName);
                        // The old overlay is switched off before the new one is switched on, so
                        // when both names are equal the overlay ends up enabled; the tile sources
                        // are refreshed last.
                        mapLayerManager.updateOverlayTileSource(oldSelectedOverlayLayer, false);
                        mapLayerManager.updateOverlayTileSource(overlayLayerName, true);
                        mapLayerManager.updateActiveTileSources();
                    }
                }

                mapLayerAdapter.notifyDataSetChanged();
            }
        });

        ListView listView = new ListView(getActivity());
        listView.setAdapter(mapLayerAdapter);
        listView.setOnItemClickListener(mapLayerAdapter);


        // add listview of available map layers
        linearLayout.addView(listView);

        // dirty hack to set a proper height of the listview
        dirtyHackListViewHeight(selectableLayers.size(), listView);


        // Used only to build the overlay adapter; the click listener below looks the manager up
        // again on every click.
        final SMMapLayerManager mapLayerManager = getListener().getMapLayerManager();
        // create separator with subtitle 'Overlay Layers'
        final List<String> overlayMapLayers = SMConfiguration.getSelectableTMSOverlayLayers();

        // The whole overlay section is left out when configuration returns null.
        if (overlayMapLayers != null){
            TextView heading = (TextView) inflater.inflate(R.layout.map_layer_heading, null);
            heading.setText(R.string.map_overlay_layer_heading);
            linearLayout.addView(heading);
            TinyListView overlayLayerList = new TinyListView(getActivity());
            final OverlayLayerAdapter overlayLayerAdapter = new OverlayLayerAdapter(getActivity(), overlayMapLayers, mapLayerManager);
            overlayLayerList.setAdapter(overlayLayerAdapter);
            overlayLayerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String currentOverlay = (String) overlayLayerAdapter.getItem(position);
                    if (!SMMapLayersFragment.this.isDetached()){
                        SMMapLayerManager mapLayerManager = getListener().getMapLayerManager();
                        if (mapLayerManager != null) {
                            List<String> currentOverlays = mapLayerManager.getCurrentOverlayTileSources();
                            // Toggles membership: an inactive overlay is enabled and an active one
                            // is disabled.
                            if (!currentOverlays.contains(currentOverlay)) {
                                mapLayerManager.updateOverlayTileSource(currentOverlay, true);
                            } else {
                                mapLayerManager.updateOverlayTileSource(currentOverlay, false);
                            }
                        }
                    }

                    // Both adapters are refreshed after every overlay click.
                    mapLayerAdapter.notifyDataSetChanged();
                    overlayLayerAdapter.notifyDataChanged();
                }
            });
            linearLayout.addView(overlayLayerList);
        }


        return fragmentView;
    }

    /**
     * Gives the list 81 dp per base layer, converted to pixels for the screen density, so 3 layers
     * give 243 dp. The cast holds because the list view was added to the LinearLayout before this
     * call, which gives it LinearLayout.LayoutParams.
     */
    private void dirtyHackListViewHeight(int mapLayerCount, ListView listView) {
        // dirty hack to set a proper height of the listview
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listView.getLayoutParams();
        lp.height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                mapLayerCount * 81,
                getResources().getDisplayMetrics());

        listView.setLayoutParams(lp);
    }
}
