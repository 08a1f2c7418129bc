/*
 * Hosts the map screen: a map fragment from the layout, a navigation drawer opened by the action
 * bar's home button, an address search in the action bar, a progress bar, an about button and a
 * one-time no-connection dialog. The layer fragments reach the map and annotation layer managers
 * through this activity's listener methods, which hand back the managers held by the map fragment.
 * When the map fragment reports its managers are ready, the annotation manager's loading callbacks
 * drive the progress bar. onCreate must build the drawer toggle before onPostCreate and
 * onConfigurationChanged use it.
 */
package hpi.de.android;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import de.fenvilin.smartmap.annotation.SMAnnotationLayerManager;
import de.fenvilin.smartmap.tiles.SMMapLayerManager;
import de.fenvilin.smartmap.utils.SMLoadingCallback;
import de.fenvilin.smartmap.view.SMAnnotationLayersFragment;
import de.fenvilin.smartmap.view.SMMapLayersFragment;

import hpi.de.android.view.fragments.AboutDialogFragment;
import hpi.de.android.view.fragments.BLCFilterFragment;
import hpi.de.android.view.fragments.BLCMapFragment;

/**
 * Main activity for entire application. Contains the map view
 *
 */
public class MapActivity extends AppCompatActivity implements BLCMapFragment.Listener, SMMapLayersFragment.Listener, SMAnnotationLayersFragment.Listener, BLCFilterFragment.Listener, SearchView.OnQueryTextListener {

  private static final String TAG = "MapActivity";
  /**
   * Looked up once in onCreate; the manager getters, onManagersCreated and the search submit all
   * go through it.
   */
  private BLCMapFragment mMapFragment;
  private DrawerLayout mDrawerLayout;
  private LinearLayout mNavigationDrawer;
  /**
   * Created in initializeNavigationDrawer during onCreate; onPostCreate and onConfigurationChanged
   * dereference it, so that setup must stay in onCreate.
   */
  private ActionBarDrawerToggle mDrawerToggle;
  protected SearchView mAddressSearchView;
  protected MenuItem mAddressSearchItem;
  private ProgressBar mProgressbar;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.action_bar_smartmap, menu);

    // Configure search in the action bar
    mAddressSearchItem = menu.findItem(R.id.menu_search);
    // The menu item's action view is cast straight to the AppCompat SearchView, so the menu
    // resource must declare that class or this throws ClassCastException.
    mAddressSearchView =
      (SearchView) MenuItemCompat.getActionView(mAddressSearchItem);
    // Submitted queries arrive in onQueryTextSubmit, which forwards them to the map fragment.
    mAddressSearchView.setOnQueryTextListener(this);
    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    mAddressSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // full screen
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // The layout must be set before the view and fragment lookups below, since they search only
    // this content view.
    setContentView(R.layout.activity_smartmap_view);

    mMapFragment = (BLCMapFragment) getSupportFragmentManager()
        .findFragmentById(R.id.mapview_content_pane);
    mProgressbar = (ProgressBar) findViewById(R.id.progress_general);
    final ActionBar actionbar = getSupportActionBar();
    actionbar.setHomeButtonEnabled(true);
    // Taps on the home arrow arrive as android.R.id.home in onOptionsItemSelected, which opens or
    // closes the drawer.
    actionbar.setDisplayHomeAsUpEnabled(true);

    ImageButton aboutButton =
      (ImageButton) findViewById(R.id.sm_about_button);
    aboutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AboutDialogFragment fragment = new AboutDialogFragment();
        FragmentManager fm = getSupportFragmentManager();
        fragment.show(fm, "aboutDlg");
      }
    });

    BLCApplication app = (BLCApplication) getApplication();
    // The application-wide flag is cleared right after showing the dialog, so later onCreate calls
    // in the same process don't show it again.
    if (app.getNoConnectionDialogStatus()) {
      createNoInternetDialog().show();
      app.setNoConnectionDialogStatus(false);
    }

    initializeNavigationDrawer();
  }

  /**
   * Called by the map fragment once its managers exist; only from then on can the annotation
   * manager take the loading callback.
   */
  @Override
  public void onManagersCreated() {
    SMAnnotationLayerManager manager = mMapFragment.getAnnotationLayerManager();
    manager.setLayerLoadingCallback(new SMLoadingCallback() {
      @Override
      public void activityStarted() {
        mProgressbar.setVisibility(View.VISIBLE);
      }

      @Override
      public void activityEnded() {
        mProgressbar.setVisibility(View.GONE);
      }

      @Override
      public boolean status() {
        return false;
      }
    });
    // Layers may already be loading before the callback was attached, so the bar's initial
    // visibility is taken from the manager's current state.
    if (manager.isAnyLayerLoading()) {
      mProgressbar.setVisibility(View.VISIBLE);
    } else {
      mProgressbar.setVisibility(View.GONE);
    }
  }

  /**
   * The layer fragments get their managers through this activity, which forwards to the map
   * fragment.
   */
  @Override
  public SMMapLayerManager getMapLayerManager() {
    return mMapFragment.getMapLayerManager();
  }

  @Override
  public SMAnnotationLayerManager getAnnotationLayerManager() {
    return mMapFragment.getAnnotationLayerManager();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Sync the toggle state after onRestoreInstanceState has occurred.
    mDrawerToggle.syncState();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Pass any configuration change to the drawer toggle
    mDrawerToggle.onConfigurationChanged(newConfig);
  }

  /**
   * Sets the title of the action bar.
   * @param title the new title
   */
  @Override
  public void setTitle(CharSequence title) {
    getSupportActionBar().setTitle(title);
  }

  private void initializeNavigationDrawer() {
    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
      R.string.drawer_open,
      R.string.drawer_close) {

      // Closing the drawer clears the subtitle that onDrawerOpened sets.
      public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        MapActivity.this.getSupportActionBar().setSubtitle(null);
      }

      public void onDrawerOpened(View drawerView) {
        MapActivity.this.getSupportActionBar().setSubtitle(R.string.sm_mapContentView_actionBarSubtitle);
        super.onDrawerOpened(drawerView);
      }
    };

    // Set the drawer toggle as the DrawerListener
    mDrawerLayout.setDrawerListener(mDrawerToggle);
    // The drawer panel that toggleDrawer checks and opens or closes.
    mNavigationDrawer = (LinearLayout) findViewById(R.id.navigation_drawer);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret;
    switch (item.getItemId()) {
      case android.R.id.home:
        toggleDrawer();
        ret = true;
        break;

      case R.id.menu_search:
        // Expands the search view when its menu item is tapped.
        mAddressSearchView.setIconified(false);
        ret = true;
        break;

      default:
        ret = super.onOptionsItemSelected(item);
        break;
    }

    return ret;
  }

  private void toggleDrawer() {
    // Closes the drawer if it is open and opens it otherwise, so one home button serves both.
    if (mDrawerLayout.isDrawerOpen(mNavigationDrawer)) {
      mDrawerLayout.closeDrawer(mNavigationDrawer);
    } else {
      mDrawerLayout.openDrawer(mNavigationDrawer);
    }
  }

  /**
   * Creates the dialog shown when there is no connection
   * @return the dialog
   */
  public AlertDialog createNoInternetDialog() {
    // The dialog is wrapped in the AppCompat light theme, so it gets that theme whatever theme the
    // activity uses.
    ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.Base_V7_Theme_AppCompat_Light);

    AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
    builder.setTitle(getString(R.string.no_connection_title))
        .setMessage(getString(R.string.no_connection_message))
        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Opens the system wireless settings so the user can turn on a connection.
            Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
            startActivity(intent);
          }
        })
        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
          }
        });
    AlertDialog noInternetDialog = builder.create();
    // Tapping outside the dialog also dismisses it, like the do-nothing OK button.
    noInternetDialog.setCanceledOnTouchOutside(true);
    return noInternetDialog;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    mMapFragment.performAddressSearch(query);

    // Returning true marks the query as handled by this listener, so the search view takes no
    // default action of its own.
    return true;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    // Returning true on every text change stops the search view from showing suggestions.
    return true;
  }

}
