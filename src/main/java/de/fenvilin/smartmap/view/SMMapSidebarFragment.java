/*
 * Sidebar with two tabs, information layers first and map layers second, each filled with its own
 * child fragment when selected. A child fragment is looked up by tag and reused if present;
 * otherwise an overridable factory creates it. It is then placed into the tab's content container.
 * mCurrentTab mirrors the selected tab index and is reapplied in onActivityCreated.
 */
package de.fenvilin.smartmap.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import de.fenvilin.smartmap.R;

/**
 * This fragment manages the core part of the navigation drawer. It shows two tabs for
 * the map layer and overlay layer as well as information layer selection.
 */
public class SMMapSidebarFragment extends Fragment implements TabHost.OnTabChangeListener {
    protected static final String MAP_LAYERS_FRAGMENT_TAG = "mapLayersFragmentTag";
    protected static final String ANNOTATION_LAYERS_FRAGMENT_TAG = "annotationLayersFragmentTag";
    private TabHost mTabHost;

    /**
     * 0 for the information layer tab and 1 for the map layer tab, matching the order the tabs are
     * added. It lives only in this field and is not written to saved state.
     */
    private int mCurrentTab = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // create view with tab headers
        View rootView = inflater.inflate(R.layout.fragment_mapview_navigation, container, false);
        mTabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        mTabHost.setOnTabChangedListener(this);
        // setup must run before addTab; the listener is set first, so tab selection changes from
        // here on reach onTabChanged.
        mTabHost.setup();

        TabHost.TabSpec informationLayerTab = newTab(rootView, ANNOTATION_LAYERS_FRAGMENT_TAG, getString(R.string.mapInformationLayerHeading), R.id.tab1);
        mTabHost.addTab(informationLayerTab);

        TabHost.TabSpec mapLayerTab = newTab(rootView, MAP_LAYERS_FRAGMENT_TAG, getString(R.string.mapLayerHeading),  R.id.tab2);
        mTabHost.addTab(mapLayerTab);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restore tab state
        mTabHost.setCurrentTab(mCurrentTab);
        // The information layer fragment is always loaded here, whichever tab was restored.
        updateTab(ANNOTATION_LAYERS_FRAGMENT_TAG, R.id.tab1);
    }

    private TabHost.TabSpec newTab(View rootView, String tag, String label, int tabContentId) {
        // Inflated against the tab bar without attaching, so the bar's layout params apply; the
        // header's text view shows the label.
        View indicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab_header,
                (ViewGroup) rootView.findViewById(android.R.id.tabs), false);

        ((TextView) indicator.findViewById(R.id.tabHeading)).setText(label);
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
        tabSpec.setIndicator(indicator);
        tabSpec.setContent(tabContentId);
        return tabSpec;
    }

    /**
     *  Override these methods to provide other fragment implementations that
     *  replace the default ones.
     */
    protected SMAnnotationLayersFragment createAnnotationLayersFragment() {
        return new SMAnnotationLayersFragment();
    }

    protected SMMapLayersFragment createMapLayersFragment() {
        return new SMMapLayersFragment();
    }

    protected void updateTab(String tag, int container) {
        FragmentManager fm = getFragmentManager();

        // An existing fragment with the tag is reused, so its state survives tab switches; an
        // unknown tag does nothing.
        if (tag.equalsIgnoreCase(ANNOTATION_LAYERS_FRAGMENT_TAG)) {
            SMAnnotationLayersFragment fragment = (SMAnnotationLayersFragment) fm.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = createAnnotationLayersFragment();
            }

            fm.beginTransaction().replace(container, fragment, tag).commit();
        } else if (tag.equalsIgnoreCase(MAP_LAYERS_FRAGMENT_TAG)) {
            SMMapLayersFragment fragment = (SMMapLayersFragment) fm.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = createMapLayersFragment();
            }

            fm.beginTransaction().replace(container, fragment, tag).commit();
        }
    }

    @Override
    public void onTabChanged(String fragmentTag) {
        // Tags other than the two known ones leave both the container and mCurrentTab unchanged.
        if (fragmentTag.equals(ANNOTATION_LAYERS_FRAGMENT_TAG)) {
            updateTab(fragmentTag, R.id.tab1);
            mCurrentTab = 0;
        } else if (fragmentTag.equals(MAP_LAYERS_FRAGMENT_TAG)) {
            updateTab(fragmentTag, R.id.tab2);
            mCurrentTab = 1;
        }
    }
}
