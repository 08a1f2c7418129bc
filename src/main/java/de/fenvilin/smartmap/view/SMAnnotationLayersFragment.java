/*
 * Shows the annotation layers in an expandable list and lets the user switch them on and off. The
 * layer manager comes from the hosting activity through the Listener interface. init runs in
 * onActivityCreated, after onCreateView has inflated the view, and builds a LayerSelectionAdapter
 * over that manager. Tapping a group that has no sub layers toggles the group itself. Tapping a
 * child toggles that child and then enables the group exactly when all of its children are
 * enabled.
 */
package de.fenvilin.smartmap.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import de.fenvilin.smartmap.R;
import de.fenvilin.smartmap.annotation.SMAnnotationLayerManager;
import de.fenvilin.smartmap.annotation.layers.SMLogicalAnnotationLayer;
import de.fenvilin.smartmap.view.adapters.LayerSelectionAdapter;

/**
 * This fragment provides a list of all available information layers.
 * One can alter the activation state of each layer individually.
 *
 * For that to work, this fragment needs access to the apps main information layer manager.
 */
public class SMAnnotationLayersFragment extends Fragment {

    protected LayerSelectionAdapter mAdapter;
    protected View mFragmentView;

    /**
     * Interface to be implemented by the activity that shows a SMAnnotationLayersFragment.
     */
    public interface Listener {
        /**
         * Provides this fragment access to the app's layer.
         * @return The information layer manager
         */
        public SMAnnotationLayerManager getAnnotationLayerManager();
    }

    /**
     * Returns null, after logging, when getActivity is not a Listener. This also covers a detached
     * fragment, where getActivity is null and instanceof is false.
     */
    protected Listener getListener() {
        Listener ret = null;
        if (getActivity() instanceof Listener) {
            ret = (Listener) getActivity();
        } else {
            Log.e("smartMap", "Activity showing SMInformationLayersFragment does not implement " +
                    "SMInformationLayersFragment.Listener or SMInformationLayersFragment is detached!");
        }
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_annotation_layers, container, false);
        return mFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init(mFragmentView);
    }

    private void init(View view) {
        ExpandableListView expListView = (ExpandableListView) view.findViewById(R.id.layer_list);
        SMAnnotationLayerManager annotationLayerManager = getListener().getAnnotationLayerManager();

        // A null manager is only logged; the adapter below is still built with the returned value.
        if (annotationLayerManager == null) {
            Log.e("smartMap", "Bad initialization order: annotation layer manager not created yet");
        }


        mAdapter = new LayerSelectionAdapter(getActivity(), annotationLayerManager);
        expListView.setAdapter(mAdapter);
        //Disable group indicator icon
        expListView.setGroupIndicator(null);

        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                // A group with no sub layers works as a single switch: it is toggled, and
                // returning true consumes the click, so the list does not try to expand it. Groups
                // with sub layers return false and expand as usual.
                boolean fakeGroup;
                SMLogicalAnnotationLayer selectedGroup =
                        (SMLogicalAnnotationLayer) mAdapter.getGroup(i);
                fakeGroup = !selectedGroup.hasSubLayers();
                if (fakeGroup) {
                    selectedGroup.setEnabled(!selectedGroup.isEnabled());
                    mAdapter.notifyDataSetChanged();
                }
                return fakeGroup;
            }
        });

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view,
                                        int groupPos, int childPos, long l) {
                SMLogicalAnnotationLayer selectedChild = (SMLogicalAnnotationLayer) mAdapter
                        .getChild(groupPos, childPos);
                selectedChild.setEnabled(!selectedChild.isEnabled());

                // After the toggle, the group's state is recomputed from all its children. For
                // example, with three children of which two are enabled, all ends false and the
                // group is disabled; enabling the third child then enables the group.
                int childrenCount = mAdapter.getChildrenCount(groupPos);
                boolean all = true;
                for (int i = 0; i < childrenCount; i++) {
                    SMLogicalAnnotationLayer childLayer = (SMLogicalAnnotationLayer) mAdapter
                            .getChild(groupPos, i);
                    if (!childLayer.isEnabled()) {
                        all = false;
                    }
                }
                SMLogicalAnnotationLayer groupLayer = (SMLogicalAnnotationLayer) mAdapter
                        .getGroup(groupPos);
                groupLayer.setEnabled(all);

                // Refreshes the list so it shows the new state of both the child and its group.
                mAdapter.notifyDataSetChanged();
                return true;
            }
        });
    }
}
