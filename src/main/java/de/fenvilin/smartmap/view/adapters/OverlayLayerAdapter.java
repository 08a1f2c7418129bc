/*
 * Builds rows for a list of overlay tile-source names, inflating a new view on every getView call.
 * Each row shows the name, an icon found by the resource name "drawable/<lowercased name>_icon" in
 * the app package, and a checkbox. The checkbox is checked when the SMMapLayerManager lists that
 * name among its current overlay tile sources. The adapter only displays that state and never
 * changes the manager.
 */
package de.fenvilin.smartmap.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.fenvilin.smartmap.R;
import de.fenvilin.smartmap.tiles.SMMapLayerManager;

import java.util.List;

public class OverlayLayerAdapter extends TinyListViewAdapter {

	private List<String> mOverlayLayers;
	private Context mContext;
	private SMMapLayerManager mMapLayerManager;

	public OverlayLayerAdapter(Context context, List<String> layers,
			SMMapLayerManager mapLayerManager) {
		mOverlayLayers = layers;
		mContext = context;
		mMapLayerManager = mapLayerManager;
	}

	@Override
	public int getSize() {
		return mOverlayLayers.size();
	}

	@Override
	public Object getItem(int position) {
		return mOverlayLayers.get(position);
	}

	@Override
	public View getView(LayoutInflater inflater, final int position) {
		final String title = (String) getItem(position);
		CheckBox mapLayer_Checkbox;
        // Read on each row bind, so the checkboxes follow the manager's current overlays whenever
        // rows are rebuilt.
        List<String> currentOverlayMapLayers = mMapLayerManager.getCurrentOverlayTileSources();

		final View layerView = inflater.inflate(
				R.layout.map_overlay_layer_item, null);

		final ImageView mapLayer_Image = (ImageView) layerView
				.findViewById(R.id.img_maplayer);

		String imageResourceName = "drawable/"
				+ mOverlayLayers.get(position).toLowerCase() + "_icon";
		int resId = mContext.getResources().getIdentifier(imageResourceName,
				null, mContext.getPackageName());
		// getIdentifier returns 0 when no such resource exists, and the row then keeps the
		// layout's default image.
		if (resId != 0) {
			mapLayer_Image.setImageResource(resId);
		}

		mapLayer_Checkbox = (CheckBox) layerView.findViewById(R.id.checkbox);
		mapLayer_Checkbox.setChecked(false);
        // A null list from the manager is treated as no active overlays.
        if (currentOverlayMapLayers != null && currentOverlayMapLayers.contains(title)) {
            mapLayer_Checkbox.setChecked(true);
        }
		TextView title_text = (TextView) layerView.findViewById(R.id.txt_title);
		title_text.setText(title);

		return layerView;
	}
}
