/*
 * Hosts the map screen: a map fragment declared in the layout and a sidebar fragment placed in a
 * drawer. It implements the listener interfaces of the annotation-layer and map-layer fragments
 * and exposes the map fragment's layer managers. The sidebar is added only on first creation,
 * because after a recreation the fragment manager restores it. The drawer's modal and tap-to-close
 * settings follow the wide_screen resource flag. The home button finishes the activity, and the
 * menu item toggles the drawer.
 */
package de.fenvilin.smartmap.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import de.fenvilin.smartmap.R;
import de.fenvilin.smartmap.annotation.SMAnnotationLayerManager;
import de.fenvilin.smartmap.tiles.SMMapLayerManager;

public class SMMapActivity extends AppCompatActivity implements SMAnnotationLayersFragment.Listener, SMMapLayersFragment.Listener {

	protected static final String TAG = "MapActivity";

	protected SMMapFragment mMapFragment;

	protected TapClosableDrawerLayout mDrawer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Set fragment for side pane. After a recreation the fragment manager has restored it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.mapview_side_pane, createMapSidebarFragment()).commit();
		}

		// Retrieve SMMapFragment from layout.
		mMapFragment = (SMMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview_content_pane);

		mDrawer = (TapClosableDrawerLayout) findViewById(R.id.drawer_layout);
		// Only on narrow screens is the drawer set modal with tap-to-close on; wide screens turn
		// both off.
		boolean modal = !isWideScreen();
		mDrawer.setModal(modal);
		mDrawer.setCloseOnTouchEnabled(modal);
		// An in-app link in the intent is handled by the map fragment once it has built its view.
	}

	public static final String ACTIVITY_TAG = "MapActivity";

	/**
	 * Subclasses override this to supply their own sidebar. It is called only on first creation.
	 */
	protected SMMapSidebarFragment createMapSidebarFragment() {
		return new SMMapSidebarFragment();
	}

	protected SMMapSidebarFragment getMapSidebarFragment() {
		FragmentManager fm = getSupportFragmentManager();
		return (SMMapSidebarFragment) fm.findFragmentById(R.id.mapview_side_pane);
	}

	/**
	 * The default returns null with a warning; subclasses whose apps use in-app links return their
	 * scheme.
	 */
	public String getInAppLinkScheme() {
		Log.w(ACTIVITY_TAG, "Subclasses of SMMapFragment should override getInAppLinkScheme() if their App uses in-app links");
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected in ACTIVITY");
		if(item.getItemId() == android.R.id.home) {
			finish();
		}
		else if (item.getItemId() == R.id.menu_menu) {
			toggleMenuPane();
		}
		// The superclass result is returned even for the items handled above.
		return super.onOptionsItemSelected(item);
	}

	protected void toggleMenuPane()
	{
		// The drawer is anchored at the start edge, which is the left in left-to-right layouts.
		if ( mDrawer.isDrawerOpen( Gravity.START ) ) {
			mDrawer.closeDrawer( Gravity.START );
		}
		else {
			mDrawer.openDrawer( Gravity.START );
		}
	}

	private boolean isWideScreen()
	{
		return getResources().getBoolean( R.bool.wide_screen );
	}

	public SMAnnotationLayerManager getAnnotationLayerManager()
	{
		// Delegates to the map fragment, so it is usable only after onCreate has found that
		// fragment.
		return this.mMapFragment.getAnnotationLayerManager();
	}

	public SMMapLayerManager getMapLayerManager()
	{
		return this.mMapFragment.getMapLayerManager();
	}
}
