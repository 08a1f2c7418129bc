package hpi.de.android.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import de.fenvilin.smartmap.view.SMAnnotationLayersFragment;
import de.fenvilin.smartmap.view.SMMapLayersFragment;

import hpi.de.android.R;

/**
 * Sidebar with one tab each for map layers, information layers and filter; each tab's fragment is
 * only added the first time it is shown.
 */
public class MapSideBarFragment extends Fragment implements TabHost.OnTabChangeListener {	
	private View mFragmentView;
	private TabHost mTabHost;
	/**
	 * Index of the selected tab; it survives configuration changes because the instance is
	 * retained.
	 */
	private int mCurrentTab;
	
	private final static String TAB_INFORMATION = "information";
	private final static String TAB_LAYERS = "layers";
	private final static String TAB_FILTER = "filter";
	
	// Fragments to be shown in tabs
	private SMMapLayersFragment mMapLayersFragment;
	private SMAnnotationLayersFragment mAnnotationLayersFragment;
	private BLCFilterFragment mFilterFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/*
		 * Sidebar with tabs for map layers, information layers and filter.
		 */
		mFragmentView = inflater.inflate(R.layout.fragment_sidebar, container, false);
		// Init TabHost
		mTabHost = (TabHost) mFragmentView.findViewById(android.R.id.tabhost);
		setupTabs();

		return mFragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retain instance to keep activated tabs
		this.setRetainInstance(true);
		
		// Set event listener for tabs and initialize fragments
		mTabHost.setOnTabChangedListener(this);
		// setCurrentTab() only fires onTabChanged when the index changes, so the layers tab is
		// filled explicitly on the next line.
		mTabHost.setCurrentTab(mCurrentTab);
		// Show Layer Tab for Default
		updateTab(TAB_LAYERS, R.id.tab1); 
	}

	private void setupTabs(){
		// Call Setup for Initializing
		mTabHost.setup();
		
		// Add Tabs to TabHost
		mTabHost.addTab(newTab(TAB_LAYERS,   getString(R.string.sm_mapLayerHeading), 		R.id.tab1));
		// The order of addTab calls defines the indices stored in mCurrentTab: layers 0,
		// information 1, filter 2.
		mTabHost.addTab(newTab(TAB_INFORMATION,   	getString(R.string.sm_mapInformationLayerHeading), 		R.id.tab2));
		mTabHost.addTab(newTab(TAB_FILTER,   	getString(R.string.sm_mapFilterHeading), 		R.id.tab3));
	}

	// Utility method: Create TabSpec with layout title and layout heading
	private TabHost.TabSpec newTab(String tag, String label, int tabContentId) {
		// Inflate Layout of single tab in tabs-scrollView
		View indicator = LayoutInflater.from(getActivity()).inflate(
				R.layout.tab_header, (ViewGroup) mFragmentView.findViewById(android.R.id.tabs), false);
		// Set Tab(header) Text to Layer translations
		((TextView) indicator.findViewById(R.id.tabHeading)).setText(label);
		// Create tab spec with indicator and content
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		tabSpec.setIndicator(indicator);
		tabSpec.setContent(tabContentId);
		return tabSpec;
	}


	// Instantiate fragments on click
	private void updateTab(String tabId, int placeholder) {
		FragmentManager  fm   = getFragmentManager();
		// A fragment already added under this tag is kept, so switching back to a tab does not
		// replace it.
		if (fm.findFragmentByTag(tabId) == null) {
			
			// Handle when tab "Layer" is clicked, show MapLayerFragment within the tab
			if(TAB_LAYERS.equalsIgnoreCase(tabId)){
				if(mMapLayersFragment == null){
					mMapLayersFragment = new SMMapLayersFragment();
				}
				fm.beginTransaction().replace(placeholder, mMapLayersFragment, tabId).commit();
			}

			if(TAB_INFORMATION.equalsIgnoreCase(tabId)){
				if(mAnnotationLayersFragment == null){
					mAnnotationLayersFragment = new SMAnnotationLayersFragment();
				}
				fm.beginTransaction().replace(placeholder, mAnnotationLayersFragment, tabId).commit();
			}

			if(TAB_FILTER.equalsIgnoreCase(tabId)){
				if(mFilterFragment == null){
					mFilterFragment = new BLCFilterFragment();
				}
				fm.beginTransaction().replace(placeholder, mFilterFragment, tabId).commit();
			}
		}
	
	}

	@Override
	public void onTabChanged(String tabId) {
		if(TAB_LAYERS.equals(tabId)) {
			updateTab(tabId, R.id.tab1);
			// The indices must match the order of the tabs in setupTabs().
			mCurrentTab = 0;
		} 	
		else if (TAB_INFORMATION.equals(tabId)){
			updateTab(tabId, R.id.tab2);
			mCurrentTab = 1;
		}
		else if (TAB_FILTER.equals(tabId)){
			updateTab(tabId, R.id.tab3);
			mCurrentTab = 2;
		}
	}

}
