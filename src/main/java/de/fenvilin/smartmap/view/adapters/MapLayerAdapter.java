package de.fenvilin.smartmap.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.fenvilin.smartmap.R;
import de.fenvilin.smartmap.config.SMConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the selectable base layers from SMConfiguration. A click selects a row, and SelectionState
 * tells the Listener when the effective base or overlay layer changes. initialize must run first,
 * because the list and the state are null until then.
 */
public class MapLayerAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    // List handling
    private List<SMConfiguration.Layer> mSelectableLayers = null;
    // UI handling
    private LayoutInflater mLayoutInflater = null;
    private Context mContext = null;
    // Selection state handling
    private SelectionState mSelectionState = null;

    /**
     * Callback that is invoked when the user changes the selection.
     */
    public interface Listener {
        /**
         * Called when the selection of the active map layer changes.
         * @param baseLayerName - The unique name of the new base layer/option about to be set
         * @param previousBaseLayerName - The unique name of the current base layer/option that is
         *                                about to deactivated
         * @param overlayLayerName - The unique name of the new overlay layer about to be set
         * @param pervioiusOverlayLayerName - The unique name of the current overlay layer that is
         *                                    about to be deactivated
         */
        void onSelectedLayerConfigChanged(String baseLayerName, String previousBaseLayerName,
                String overlayLayerName, String pervioiusOverlayLayerName);
    }

    public MapLayerAdapter(Context context, LayoutInflater layoutInflater) {
        mContext = context;
        mLayoutInflater = layoutInflater;
    }

    /**
     * Must be called before using the adapter, since it is using the global configuration and the
     * currently selected map base layer to determine
     * the initial selection.
     * @param selectedBaseLayerName - The name of the currently selected base layer
     */
    public void initialize(String selectedBaseLayerName, Listener listener) {
        // Row positions index both this list and SelectionState's option list, and both are built
        // together here.
        mSelectableLayers = SMConfiguration.getSelectableTMSLayers();
        mSelectionState = new SelectionState(mSelectableLayers, selectedBaseLayerName, listener);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SMConfiguration.Layer layer = (SMConfiguration.Layer) getItem(position);

        // Initialize the view with the list item layout
        View view = mLayoutInflater.inflate(R.layout.list_item_map_layer, null);

        // Checkbox - set its selection according to whether the current list position is the
        // selected one
        CheckBox mapLayer_Checkbox = (CheckBox)view.findViewById(R.id.layer_checkbox);
        // Exactly one row is checked: the one whose position equals the selected layer index.
        mapLayer_Checkbox.setChecked(position == mSelectionState.getSelectedLayerIndex());

        // Title textview - set the text to be the layer's title, if there is no title set the title
        // to be the layer's name
        TextView title_text=(TextView)view.findViewById(R.id.layer_title);

        // Handle the icon
        ImageView mapLayer_Image = (ImageView) view.findViewById(R.id.img_maplayer);
        // The icon is looked up by name, e.g. layer "Terrain" gives "drawable/terrain_icon".
        // getIdentifier returns 0 when no such drawable exists, which leaves the layout's default
        // image.
        String imageResourceName = "drawable/" + layer.layerName.toLowerCase(Locale.ROOT) + "_icon";
		int resId = mContext.getResources().getIdentifier(imageResourceName, null,
                mContext.getPackageName());
        if (resId != 0) {
            mapLayer_Image.setImageResource(resId);
        }

        // Handle the title
        String layerDisplayName = layer.getSelectableLayerTitle(Locale.getDefault().getLanguage());
        // If no title exists for the device language, the layer name is shown instead.
        if (layerDisplayName == null) {
            layerDisplayName = layer.layerName;
        }
        title_text.setText(layerDisplayName);

        // Set up toggle buttons for layers with exactly two options
        ToggleButton options_toggleButton = (ToggleButton)view.findViewById(R.id.options_togglebutton);
        // Only layers with exactly two options get the toggle. All other layers are selected as a
        // whole row.
        if (layer.options.size() == 2) {
            // Setup toggle button
            options_toggleButton.setVisibility(View.VISIBLE);

            // Checked means the on option: option 0, unless option 1 is flagged isOnOption.
            final int onOptionIndex = layer.options.get(1).isOnOption ? 1 : 0;
            // Set the state according to the selected option, then invert it twice before the
            // listener is attached so the control's state is synchronized with the selection.
            options_toggleButton.setChecked(mSelectionState.getSelectedOptionIndexForLayerIndex(position) ==
                    onOptionIndex);
            // Option 0 supplies the "on" text unless option 1 is flagged isOnOption, in which case
            // the texts swap.
            SMConfiguration.Layer onLayer = layer.options.get(0);
            SMConfiguration.Layer offLayer = layer.options.get(1);
            if (offLayer.isOnOption) {
                onLayer = offLayer;
                offLayer = layer.options.get(0);
            }
            String optionOn = onLayer.getOptionTitle(Locale.getDefault().getLanguage());
            options_toggleButton.setTextOn(optionOn);
            String optionOff = offLayer.getOptionTitle(Locale.getDefault().getLanguage());
            options_toggleButton.setTextOff(optionOff);
            // ToggleButton shows the new on/off texts only after setChecked. Flipping twice
            // applies them and ends in the original state. The listener is attached afterwards, so
            // these flips cause no selection change.
            options_toggleButton.setChecked(!options_toggleButton.isChecked()); //Inverting
            options_toggleButton.setChecked(!options_toggleButton.isChecked()); //Again Inverting
            options_toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked selects the on option and unchecked the other one. The Listener is
                    // notified only if the effective base or overlay name changes.
                    mSelectionState.setSelectedOptionIndexForLayerIndex(position, isChecked ? onOptionIndex : 1 - onOptionIndex);
                }
            });
        } else {
            options_toggleButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mSelectableLayers.get(position);
    }

    @Override
    public int getCount() {
        return mSelectableLayers.size();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicking the already selected row leaves the names unchanged, so no callback fires.
        mSelectionState.setSelectedLayerIndex(position);
    }

    /**
     * Holds the selected row and, for each row, its chosen option index: 0 or 1 for two-option
     * rows, 0 for other rows with options, null for rows without. The option list is aligned by
     * position with mSelectableLayers.
     */
    private static class SelectionState {
        private static final int DEFAULT_MAP_LAYER_INDEX = 0;
        // List handling
        private List<SMConfiguration.Layer> mSelectableLayers = null;
        // Selection handling
        private Integer mSelectedLayerIndex = null;
        private List<Integer> mSelectedLayerOptionIndex = new ArrayList<Integer>();
        private Listener mOnChangeListener = null;

        /**
         * Constructor
         * @param layers - The list of layers, ordered as they are displayed. If any of the items in
         *                 that list is a 2-option selection, then the option selected is
         *                 deternmined by the
         *                 mSelectedLayerOptionIndex list where an Integer is actually set (must be
         *                 0 for option 1 or 1 for option 2) and are null otherwise.
         * @param currentBaseLayerName - The name of the currently selected base layer or base layer
         *                               option.
         */
        public SelectionState(List<SMConfiguration.Layer> layers, String currentBaseLayerName,
                Listener listener) {
            mSelectableLayers = layers;
            mOnChangeListener = listener;

            // Determine initial selected layer
            for (int i = 0; i < layers.size(); ++i) {
                // A row matches when its own name or one of its options' names equals the current
                // base layer. The first matching row wins.
                if (layers.get(i).layerName.equals(currentBaseLayerName)) {
                    mSelectedLayerIndex = i;
                }
                List<SMConfiguration.Layer> options = layers.get(i).options;
                for (SMConfiguration.Layer option : options) {
                    if (option.layerName.equals(currentBaseLayerName)) {
                        mSelectedLayerIndex = i;
                        break;
                    }
                }
                if (mSelectedLayerIndex != null) {
                    break;
                }
            }
            // An unknown name falls back to row 0. An empty list leaves the index null.
            if (mSelectedLayerIndex == null && layers.size() != 0) { // Default for currentBaseLayerName being something else
                mSelectedLayerIndex = DEFAULT_MAP_LAYER_INDEX;
            }

            // Determine initial selected options for each entry
            for (int i = 0; i < layers.size(); ++i) {
                List<SMConfiguration.Layer> options = layers.get(i).options;
                if (options != null && options.size() == 2) {
                    // Actually a selected layer with 2 options,
                    if (mSelectedLayerIndex == i) {
                        // Only the selected row takes its option from the current name, and any
                        // name other than option 0's maps to option 1. Other two-option rows start
                        // at option 0.
                        boolean firstOptionIsCurrent = currentBaseLayerName.equals(options.get(0).layerName);
                        mSelectedLayerOptionIndex.add(firstOptionIsCurrent ? 0 : 1);
                    } else {
                        mSelectedLayerOptionIndex.add(DEFAULT_MAP_LAYER_INDEX);
                    }
                } else {
                    // Single map with no options, or a row that shows its first option
                    mSelectedLayerOptionIndex.add(options == null || options.isEmpty() ? null : DEFAULT_MAP_LAYER_INDEX);
                }
            }
        }

        /**
         * @return The unique name of the base layer that is currently selected or whichever option
         * of it was selected
         */
        private String getSelectedBaseLayerName() {
            // Requires a non-null selected index, i.e. a non-empty list. Example: row "A" has
            // options "A1" (base) and "A2" (overlay). Option 0 gives "A1", and option 1 gives "A"
            // because an overlay keeps the row's own base.
            SMConfiguration.Layer selectedLayer = mSelectableLayers.get(mSelectedLayerIndex);
            String layer;
            if (selectedLayer.options.size() == 0) { // No options
                layer = selectedLayer.layerName;
            } else { // Options, use the current one
                int optionIndex = mSelectedLayerOptionIndex.get(mSelectedLayerIndex);
                SMConfiguration.Layer l = selectedLayer.options.get(optionIndex);
                if (l.isOverlay) { // The option is an overlay, then the selection is the base layer
                    layer = selectedLayer.layerName;
                } else {
                    layer = l.layerName;
                }
            }
            return layer;
        }

        /**
         * @return The unique name of the overlay layer that is currently selected or null in case
         * no overlay is selected.
         */
        private String getSelectedOverlayLayerName() {
            // Same lookup as above, but the result is the option's name only when it is flagged
            // isOverlay. In the "A" example: null for option 0, "A2" for option 1.
            SMConfiguration.Layer selectedLayer = mSelectableLayers.get(mSelectedLayerIndex);
            String overlayName;
            if (selectedLayer.options.size() == 0) {
                overlayName = null;
            } else {
                int optionIndex = mSelectedLayerOptionIndex.get(mSelectedLayerIndex);
                SMConfiguration.Layer option = selectedLayer.options.get(optionIndex);
                overlayName = option.isOverlay ? option.layerName : null;
            }
            return overlayName;
        }

        /**
         * @return The selected layer index, this is never null if at least one entry exists and will
         * always be set to a value not null if setSelectedLayerIndex has been called before
         */
        public Integer getSelectedLayerIndex() {
            return mSelectedLayerIndex;
        }

        /**
         * Sets the selected layer, notifies listeners if there has been an actual change in the
         * selection;
         * @param index - The list index of the newly selected layer
         */
        public void setSelectedLayerIndex(int index) {
            // Names are captured before and after the change, and the Listener receives both
            // pairs. The base name is compared with equals, so it must not be null.
            String selectedBaseLayerNameBefore = getSelectedBaseLayerName();
            String selectedOverlayLayerBefore = getSelectedOverlayLayerName();
            mSelectedLayerIndex = index;
            String selectedLayerAfter = getSelectedBaseLayerName();
            String selectedOverlayLayerAfter = getSelectedOverlayLayerName();
            // A changed base name notifies. For overlays, only a new non-null name that differs
            // from before counts, so going from an overlay to none alone does not notify here.
            if (mOnChangeListener != null &&
                    (!selectedBaseLayerNameBefore.equals(selectedLayerAfter) ||
                     (selectedOverlayLayerAfter != null && !selectedOverlayLayerAfter.equals(selectedOverlayLayerBefore)))) {
                mOnChangeListener.onSelectedLayerConfigChanged(selectedLayerAfter,
                        selectedBaseLayerNameBefore, selectedOverlayLayerAfter,
                        selectedOverlayLayerBefore);
            }
        }

        /**
         * Reads the option index for a certain layer
         * @param index - The index to get the option for
         * @return The index of the option, the range is [0, n) where n is the number of options, if
         * The value given in index is the index of a layer without options, null
         */
        public Integer getSelectedOptionIndexForLayerIndex(int index) {
            return mSelectedLayerOptionIndex.get(index);
        }

        /**
         * Sets the option that is selected for a certain layer.
         * @param layerIndex - The index of the layer for which the option should be set
         * @param optionIndex - The index of the option that should be set, 0 is assumed to be "on",
         *                      1 is assumed to be off
         */
        public void setSelectedOptionIndexForLayerIndex(int layerIndex, int optionIndex) {
            String baseLayerNameBefore = getSelectedBaseLayerName();
            String overlayLayerNameBefore = getSelectedOverlayLayerName();
            // An option set on a row that is not selected leaves the effective names equal, so no
            // callback fires. The choice takes effect once that row is selected.
            mSelectedLayerOptionIndex.set(layerIndex, optionIndex);
            String baseLayerNameAfter = getSelectedBaseLayerName();
            String overlayLayerNameAfter = getSelectedOverlayLayerName();
            // Unlike row selection, losing an overlay (non-null to null) also notifies here.
            if (mOnChangeListener != null && (!baseLayerNameBefore.equals(baseLayerNameAfter)
                    || ((overlayLayerNameAfter == null && overlayLayerNameBefore != null) || (overlayLayerNameAfter != null && overlayLayerNameBefore == null))
                    || (overlayLayerNameAfter != null && !overlayLayerNameAfter.equals(overlayLayerNameBefore)))) {
                mOnChangeListener.onSelectedLayerConfigChanged(baseLayerNameAfter,
                        baseLayerNameBefore, overlayLayerNameAfter, overlayLayerNameBefore);
            }
        }
    }
}
