/*
 * Feeds an expandable list in which each group is a top-level layer from the annotation manager
 * and each child is one of that group's sub-layers. Layers are looked up by position in the
 * manager's list on every call, so changes there show after the next notifyDataSetChanged. Each
 * row shows a name, an optional icon, an enabled checkbox, a loading spinner and, for
 * SMAnnotationLayer instances, a last-modified time. Loading state comes from each concrete
 * layer's SMProgressMonitorCallback. The adapter gives every such callback its one shared
 * listener, which posts notifyDataSetChanged to the UI thread, so rows are rebound and each
 * spinner re-reads its callback's status.
 */
package de.fenvilin.smartmap.view.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.fenvilin.smartmap.R;
import de.fenvilin.smartmap.annotation.SMAnnotationLayerManager;
import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayer;
import de.fenvilin.smartmap.annotation.layers.SMLogicalAnnotationLayer;
import de.fenvilin.smartmap.annotation.layers.SMSearchResultsAnnotationLayer;
import de.fenvilin.smartmap.utils.SMProgressMonitorCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LayerSelectionAdapter extends BaseExpandableListAdapter {

    private Activity mActivity;
    private SMAnnotationLayerManager mAnnotationManager;
    /**
     * Created on the first call to setupLayerLoadingCallback and then reused for every layer
     * callback, so all layers report progress to the same listener.
     */
    private SMProgressMonitorCallback.ProgressListener mProgressListener;

    /**
     * Only the Activity features of the argument are used: layout inflater, resources, strings and
     * runOnUiThread.
     */
    public LayerSelectionAdapter(FragmentActivity activity,
            SMAnnotationLayerManager annotationManager) {
        mActivity = activity;
        mAnnotationManager = annotationManager;

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Both positions index straight into the manager's current lists, so a position outside
        // them throws IndexOutOfBoundsException from List.get.
        return mAnnotationManager.getAnnotationLayers().get(groupPosition)
                .getSubLayers().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are the child positions themselves, so they are unique only within one group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

        // The cast requires every sub-layer to be an SMLogicalAnnotationLayer.
        SMLogicalAnnotationLayer childLayer = (SMLogicalAnnotationLayer) getChild(
                groupPosition, childPosition);
        LayoutInflater inflater = mActivity.getLayoutInflater();

        // A recycled row keeps the state of whatever it showed before, so every view below is
        // reset explicitly on each call rather than only on first inflation.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layer_child_item, null);
        }

        TextView layer_name = (TextView) convertView
                .findViewById(R.id.layer_name);
        TextView layer_last_update = (TextView) convertView
                .findViewById(R.id.layer_last_update);
        CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);

        ImageView layerIcon = (ImageView) convertView.findViewById(R.id.layerIcon);
        if (childLayer.hasLayerIcon()) {
            // The cast requires every child icon to be a BitmapDrawable.
            BitmapDrawable bdLayerIcon = (BitmapDrawable) childLayer.getLayerIcon();

            // Re-create the drawable from the bitmap so it uses this activity's resources
            BitmapDrawable bd = new BitmapDrawable(mActivity.getResources(), bdLayerIcon.getBitmap());

            layerIcon.setImageDrawable(bd);
            layerIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layerIcon.setVisibility(View.VISIBLE);
        } else {
            layerIcon.setVisibility(View.GONE);
        }

        checkbox.setChecked(childLayer.isEnabled());

        layer_name.setText(childLayer.getLayerName());

        ProgressBar progressBar = (ProgressBar) convertView
                .findViewById(R.id.progress_child);
        // Hidden first so that a recycled row never keeps a spinner from another layer;
        // updateProgressBar shows it again only while this layer is loading.
        progressBar.setVisibility(View.GONE);

        // Only concrete annotation layers have a loading callback and a modification time; other
        // children keep the spinner hidden and hide the date line.
        if (childLayer instanceof SMAnnotationLayer) {
            updateProgressBar((SMAnnotationLayer) childLayer, progressBar);
            initLastUpdateField(childLayer, layer_last_update);
        } else {
            layer_last_update.setVisibility(View.GONE);
        }

        return convertView;
    }

    private void initLastUpdateField(SMLogicalAnnotationLayer layer,
            TextView layer_last_update) {
        // The caller must pass an SMAnnotationLayer, or the cast fails. A value of 0 or less means
        // no known modification time and hides the text view.
        long lastUpdate = ((SMAnnotationLayer) layer).getLastModifiedDate();

        // The label has any line separators removed so it sits on one line, followed by a space
        // and the time in day.month.year hour:minute:second form. That time is read as epoch
        // milliseconds and formatted in the device's default time zone.
        if (lastUpdate > 0) {
            layer_last_update.setVisibility(View.VISIBLE);
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "dd.MM.yyyy HH:mm:ss");
            String last_update = mActivity.getString(R.string.bottom_bar_last_update).replaceAll(
                    System.getProperty("line.separator"), "")
                    + " "
                    + dateFormat.format(new Date(lastUpdate));
            layer_last_update.setText(last_update);
        } else {
            layer_last_update.setVisibility(View.GONE);
        }
    }

    /**
     * Makes sure the layer has a loading callback and registers a listener on it
     * that refreshes the list whenever the loading progress changes.
     * @param layer
     * @return the layer's loading callback
     */
    private SMProgressMonitorCallback setupLayerLoadingCallback(
            SMAnnotationLayer layer) {
        // Reuses the callback already on the layer when there is one, so progress already reported
        // for that layer is kept.
        SMProgressMonitorCallback callback = (SMProgressMonitorCallback) layer
                .getLoadingCallback();

        if (callback == null) {
            // Storing the new callback on the layer means later binds of the same row find it
            // instead of creating another one.
            callback = new SMProgressMonitorCallback(null);
            layer.setLoadingCallback(callback);
        }

        // Every progress change redraws the whole list, which re-evaluates each progress bar in
        // getChildView and getGroupView. The adapter's one listener is kept once per callback.
        if (mProgressListener == null) {
            mProgressListener = new SMProgressMonitorCallback.ProgressListener() {
                @Override
                public void updateProgress() {
                    // UI action notifyDataSetChanged MUST be executed on UI thread
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            };
        }
        callback.addProgressListener(mProgressListener);

        return callback;
    }

    /**
     * Runs the callback setup on each bind, then shows the spinner while status() is true and
     * hides it otherwise.
     */
    private void updateProgressBar(SMAnnotationLayer layer,
            ProgressBar progressBar) {
        SMProgressMonitorCallback callback = setupLayerLoadingCallback(layer);

        if (callback.status()) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Groups without sub-layers report zero children, so the list never calls getChild for
        // them.
        return (mAnnotationManager.getAnnotationLayers().get(groupPosition)
                .hasSubLayers()) ?
                mAnnotationManager.getAnnotationLayers().get(groupPosition)
                        .getSubLayers().size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mAnnotationManager.getAnnotationLayers().get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // The group count is read from the manager on every call rather than being cached.
        return mAnnotationManager.getAnnotationLayers().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Gives every concrete sub-layer of a group a loading callback with the shared listener before
     * getGroupView reads their status. This way a collapsed group, whose children are never bound,
     * still refreshes and shows a spinner when a child starts loading.
     */
    private void initSubLayers(int groupId) {
        SMLogicalAnnotationLayer groupLayer = (SMLogicalAnnotationLayer) getGroup(groupId);

        if (groupLayer.hasSubLayers()) {
            List<? extends SMLogicalAnnotationLayer> sublayers = groupLayer
                    .getSubLayers();

            for (int i = 0; i < sublayers.size(); i++) {
                initSubLayer(groupId, i);
            }
        }
    }

    /**
     * Returns null for a child that is not an SMAnnotationLayer; initSubLayers ignores the return
     * value.
     */
    private SMAnnotationLayer initSubLayer(int groupId, int sublayerId) {
        SMLogicalAnnotationLayer childLayer = (SMLogicalAnnotationLayer) getChild(groupId,
                sublayerId);
        SMAnnotationLayer layer = null;

        if (childLayer instanceof SMAnnotationLayer) {
            layer = (SMAnnotationLayer) childLayer;
            setupLayerLoadingCallback(layer);
        }

        return layer;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {

        final SMLogicalAnnotationLayer groupLayer = (SMLogicalAnnotationLayer) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layer_group_item, null);
        }

        ImageButton btnClearSearchResults = (ImageButton) convertView
                .findViewById(R.id.btn_clear_search_results);
        // Only search-result groups get the clear button. Making it non-focusable keeps the group
        // row clickable for expanding, because a focusable child in a list row otherwise takes
        // those clicks.
        if (groupLayer instanceof SMSearchResultsAnnotationLayer) {
            btnClearSearchResults.setVisibility(View.VISIBLE);
            btnClearSearchResults.setFocusable(false);
            // A new listener is created on every bind and holds this group's layer.
            btnClearSearchResults
                    .setOnClickListener(new GroupClickListener(
                            (SMSearchResultsAnnotationLayer) groupLayer));
        } else {
            btnClearSearchResults.setVisibility(View.GONE);
        }

        ImageView expandIcon = (ImageView) convertView
                .findViewById(R.id.expandIcon);
        // Groups without sub-layers show no expand arrow; otherwise the arrow follows the current
        // expanded state.
        if (groupLayer.hasSubLayers()) {
            if (isExpanded) {
                expandIcon.setImageResource(R.drawable.ic_navigation_collapse);
            } else {
                expandIcon.setImageResource(R.drawable.ic_navigation_expand);
            }
        } else {
            expandIcon.setImageDrawable(null);
        }

        TextView item = (TextView) convertView.findViewById(R.id.layer_name);
        TextView layer_last_update = (TextView) convertView
                .findViewById(R.id.layer_last_update);

        item.setTypeface(null, Typeface.BOLD);
        item.setText(groupLayer.getLayerName());

        ImageView layerIcon = (ImageView) convertView.findViewById(R.id.grouplayerIcon);
        if (groupLayer.hasLayerIcon()) {
            // Unlike child icons, the group's drawable is set directly without being copied.
            layerIcon.setImageDrawable(groupLayer.getLayerIcon());
            layerIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layerIcon.setVisibility(View.VISIBLE);
        } else {
            layerIcon.setVisibility(View.GONE);
        }

        CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
        checkbox.setChecked(groupLayer.isEnabled());
        // The listener looks the group up again by position when clicked, flips its enabled flag
        // and redraws the list so checkbox states are refreshed.
        checkbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SMLogicalAnnotationLayer selectedGroup =
                        (SMLogicalAnnotationLayer) getGroup(groupPosition);
                selectedGroup.setEnabled(!selectedGroup.isEnabled(), true);
                notifyDataSetChanged();
            }
        });

        ProgressBar progressBar = (ProgressBar) convertView
                .findViewById(R.id.progress_group);
        // Reset before the checks below, which may show it again.
        progressBar.setVisibility(View.GONE);

        if (groupLayer instanceof SMAnnotationLayer) {
            updateProgressBar((SMAnnotationLayer) groupLayer, progressBar);
            initLastUpdateField(groupLayer, layer_last_update);
        } else {
            layer_last_update.setVisibility(View.GONE);

            // A logical group shows the spinner if any of its concrete sub-layers is loading. For
            // sub-layers [A idle, B loading, C], the loop shows the spinner at B and stops, so C
            // is never checked.
            if (groupLayer.hasSubLayers()) {
                initSubLayers(groupPosition);

                List<? extends SMLogicalAnnotationLayer> sublayers = groupLayer
                        .getSubLayers();
                for (SMLogicalAnnotationLayer smLogicalAnnotationLayer : sublayers) {

                    if (smLogicalAnnotationLayer instanceof SMAnnotationLayer) {
                        SMAnnotationLayer sublayer = (SMAnnotationLayer) smLogicalAnnotationLayer;
                        SMProgressMonitorCallback callback = (SMProgressMonitorCallback) sublayer
                                .getLoadingCallback();

                        if ((callback != null) && (callback.status())) {
                            progressBar.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Returning true lets the list pass clicks on child rows to its child click handling.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Handles the clear button of a search-result group. It asks for confirmation in a dialog: OK
     * clears that layer's results and shows a short toast, and Cancel only closes the dialog.
     */
    public class GroupClickListener implements View.OnClickListener {

        private SMSearchResultsAnnotationLayer mLayer;

        public GroupClickListener(SMSearchResultsAnnotationLayer layer) {
            mLayer = layer;

        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

            builder.setMessage(R.string.action_bar_clear_search)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // Clears the layer captured when the row was bound, not one
                                    // looked up by position at click time.
                                    mLayer.clearSearchResults();

                                    Toast.makeText(mActivity,
                                            mActivity
                                                    .getString(
                                                            R.string.action_bar_clear_search_cleared),
                                            Toast.LENGTH_SHORT).show();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                }
                            }).create().show();
        }
    }
}
