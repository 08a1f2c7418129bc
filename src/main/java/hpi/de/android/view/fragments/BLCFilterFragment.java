/*
 * Builds the filter panel for the real-estate annotation layer: a checkbox list of categories and
 * a logarithmic area range seek bar, both bound to the layer's BLCRealEstateFilter. The hosting
 * activity must implement Listener to supply the annotation layer manager, and onCreateView
 * fetches the layer and its filter from it. Each user change writes into that filter, then
 * invalidates the map view and re-clusters annotations so the map reflects the change. Reset
 * restores the filter and moves the seek bar back to its bounds.
 */
package hpi.de.android.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.fenvilin.smartmap.annotation.SMAnnotationLayerManager;

import hpi.de.android.R;
import hpi.de.android.annotation.filter.BLCRealEstateFilter;
import hpi.de.android.annotation.layers.BLCRealEstateAnnotationLayer;
import hpi.de.android.realestate.BLCRealEstateCategory;
import hpi.de.android.view.LogarithmicRangeSeekBar;
import hpi.de.android.view.RangeSeekBar;

public class BLCFilterFragment extends Fragment {
	public interface Listener {
		SMAnnotationLayerManager getAnnotationLayerManager();
	}

	private View mFragmentView;
	private BLCRealEstateFilter mFilter;
	private BLCRealEstateAnnotationLayer mRealEstateLayer;
	private TextView mFilterFromValue;
	private TextView mFilterToValue;
	private LogarithmicRangeSeekBar<Integer> mFilterSize;
	private ListView mFilterCategory;
	private ArrayAdapter<BLCRealEstateCategory> mAdapter;



	/**
	 * Returns the hosting activity as listener, or null if it does not implement Listener.
	 */
	protected Listener getListener(){
		Listener listener = null;

		// Use Super Activity
		if(getActivity() instanceof Listener){
			listener = (Listener) getActivity();
		}
		else{
			Log.e("smartMap", "Activity showing FilterFragment does not implement FilterFragment.Listener or FilterFragment is detached!");

		}
		return listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		SMAnnotationLayerManager annotationLayerManager = getListener().getAnnotationLayerManager();
		// When the activity has no manager, no view is created at all.
		if(annotationLayerManager == null){
			return null;
		}

		this.mRealEstateLayer = (BLCRealEstateAnnotationLayer) annotationLayerManager.getAnnotationLayerFor(BLCRealEstateAnnotationLayer.class);
		this.mFilter = (BLCRealEstateFilter) mRealEstateLayer.getFilter();

		mFragmentView = inflater.inflate(R.layout.fragment_filter, container, false);

		// Filter size
		mFilterFromValue = (TextView) mFragmentView.findViewById(R.id.filter_from_value);
		mFilterToValue = (TextView) mFragmentView.findViewById(R.id.filter_to_value);

		// The label views must already be looked up, so this call follows the two lookups above;
		// the labels start from the filter's stored range.
		updateSeekbarLabels(mFilter.getSelectedMinArea(), mFilter.getSelectedMaxArea());

		// Filter Categories
		mFilterCategory = (ListView) mFragmentView.findViewById(R.id.filter_category);
		
		// getView fills each row's name and icon from the category item and its checkbox from the
		// filter by row position, so the order here must match the filter's category indices.
		mAdapter = new ArrayAdapter<BLCRealEstateCategory>(getActivity(), R.layout.category_filter_item, R.id.category_name, BLCRealEstateCategory.getCategories() ) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView catName = (TextView)v.findViewById(R.id.category_name);
				ImageView catIcon = (ImageView)v.findViewById(R.id.category_icon);
				CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkbox);

				BLCRealEstateCategory category = getItem(position);
				catName.setText(category.getDisplayName());
				catIcon.setImageDrawable(category.getIcon());
				boolean isChecked = mFilter.getSelectedCategory(position);
				checkBox.setChecked(isChecked);
				return v;
			}
		};

		mFilterCategory.setAdapter(mAdapter);

		// Invoked on category item click
		mFilterCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) {
				// Toggles the clicked category, refreshes the rows so their checkboxes redraw from
				// the filter, then re-clusters the map.
				boolean isChecked = mFilter.getSelectedCategory(index);
				mFilter.setSelectedCategory(index, !isChecked);
				mAdapter.notifyDataSetChanged();
				mRealEstateLayer.invalidateMapView();
				mRealEstateLayer.getMapView().doClustering();
			}
		});

		// Logarithmic scaling of the seekbar
		mFilterSize = new LogarithmicRangeSeekBar<Integer>(0, 100, BLCRealEstateFilter.FILTER_MIN, BLCRealEstateFilter.FILTER_MAX, this.getActivity());
		mFilterSize.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				updateSeekbarLabels(mFilterSize.getSelectedMinValue(), mFilterSize.getSelectedMaxValue());
				// Returning false leaves the event unconsumed, so the seek bar still handles the
				// drag while the labels follow its selected values.
				return false;
			}
		});
		// These values are set before the change listener below is attached, so they are not
		// routed through it.
		mFilterSize.setSelectedMinValue(mFilter.getSelectedMinArea());
		mFilterSize.setSelectedMaxValue(mFilter.getSelectedMaxArea());

		mFilterSize.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
					Integer minValue, Integer maxValue) {
				updateSeekbarLabels(minValue, maxValue);
				// Writes the range to the filter from the bar's current selection rather than from
				// the callback arguments.
				mFilter.setSelectedArea(mFilterSize.getSelectedMinValue(), mFilterSize.getSelectedMaxValue());
				mRealEstateLayer.invalidateMapView();
				mRealEstateLayer.getMapView().doClustering();
			}
		});

		// Reset filter
		Button btnResetFilter = (Button) mFragmentView.findViewById(R.id.btn_reset_filter);
		btnResetFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFilter.reset();
				mFilterSize.setSelectedMinValue(BLCRealEstateFilter.FILTER_MIN);
				mFilterSize.setSelectedMaxValue(BLCRealEstateFilter.FILTER_MAX);
				mFilterCategory.invalidate();
				mAdapter.notifyDataSetChanged();
			}

		});
		replaceView(R.id.seekbar_placeholder, mFilterSize);

		return mFragmentView;
	}

	private void updateSeekbarLabels(int minValue, int maxValue) {
		String from = getActivity().getString(R.string.sm_filter_from_value);
		String to = getActivity().getString(R.string.sm_filter_to_value);
		// For example, minValue 20 and maxValue 300 give the from text followed by " 20 m²" and
		// the to text followed by " 300 m²".
		mFilterFromValue.setText(from + " " + minValue + " m²");
		mFilterToValue.setText(to + " " + maxValue + " m²");
	}

	private void replaceView(int placeholderId ,View newView) {
		View placeholder = mFragmentView.findViewById(placeholderId);
		ViewGroup parent = (ViewGroup) placeholder.getParent();
		// Inserting at the placeholder's index with its layout params keeps the new view's
		// position and size in the parent.
		int placeholderIndex=parent.indexOfChild(placeholder);
		ViewGroup.LayoutParams layoutParams = placeholder.getLayoutParams();

		newView.setLayoutParams(layoutParams);

		parent.removeView(placeholder);

		parent.addView(newView, placeholderIndex);	
	}
}
