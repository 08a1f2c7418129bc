/*
 * Shows the detail screen for one real estate object passed in the launching Intent. onCreate
 * binds the views, fills them at once from the parceled object with the progress indicator still
 * spinning, and then starts LoadLocalRealEstateTask. That task fetches the details JSON and three
 * images off the main thread, then calls updateViews again with hideProgressbar set to true.
 * updateViews hides empty fields and sections, adds category icons and builds one inflated table
 * per sub-area. The two dialogs are kept in fields so onSaveInstanceState can record whether they
 * were showing and cancel them, and onCreate can reopen them after the activity is recreated.
 */
package hpi.de.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import hpi.de.android.model.BLCRealEstateObject;
import hpi.de.android.model.BLCSubArea;
import hpi.de.android.realestate.BLCRealEstateCategory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the launching Intent to carry a BLCRealEstateObject under
 * BLCRealEstateObject.INTENT_TAG; without it the error text is shown and no loading task is
 * started.
 */
public class EstateInfoActivity extends AppCompatActivity {

    private static final String TAG = "EstateInfo";

    /**
     * Set in onCreate before updateViews runs, because createSubAreaTable inflates every sub-area
     * table through it.
     */
    private LayoutInflater inflater;

    /**
     * All view fields stay null until initializeView runs; showError, updateViews and
     * setupCategoryExplanation dereference them without checks.
     */
    private TextView smRealEstate_name = null;
    private TextView smRealEstate_address = null;
    private TextView smRealEstate_description= null;
    private TextView smRealEstate_infrastructure = null;
    private TextView smRealEstate_parking = null;
    private TableRow smTable_address = null;
    private TableRow smTable_description = null;
    private TableRow smTable_infrastructure = null;
    private TableRow smTable_parking = null;
    private Button smRealEstate_moreInfo = null;
    private ImageButton smRealEstate_propertiesExplanation = null;
    private ImageView smRealEstate_thumbnail = null;
    private TextView smRealEstate_error = null;
    private LinearLayout smRealEstate_categories = null;
    private LinearLayout smRealEstate_areainfo = null;
    private LinearLayout smRealEstateInfo_section_areainfo = null;
    private LinearLayout smRealEstateInfo_section_generalInfo = null;
    private LinearLayout smRealEstateInfo_section_details = null;

    /**
     * These are non-null only between a dialog's creation and onSaveInstanceState, which uses null
     * to tell whether there is dialog state to save.
     */
    private AlertDialog mCategoryExplanationDialog = null;
    private EstateGalleryDialog mGalleryDialog = null;






    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // supportRequestWindowFeature must come before setContentView, because window features
        // cannot be requested once content has been added; the spinner it enables stays visible
        // until updateViews is called with hideProgressbar true.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_estate_info);
        setSupportProgressBarIndeterminateVisibility(true);

        ActionBar actionbar = getSupportActionBar();
        // With the home button enabled, taps on it arrive in onOptionsItemSelected as
        // android.R.id.home, which finishes the activity.
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);


        // Null when the extra is missing; updateViews then takes its error branch and no task is
        // started.
        BLCRealEstateObject realEstateObj = (BLCRealEstateObject) getIntent().getParcelableExtra(BLCRealEstateObject.INTENT_TAG);

        // initializeView has to run before updateViews and setupCategoryExplanation, since both
        // use the view fields it assigns.
        initializeView(realEstateObj);

        // First pass with the parceled data; false keeps the spinner running while the background
        // task loads details and images.
        updateViews(realEstateObj, false);

        setupCategoryExplanation();

        // The task receives the same object instance, mutates it with loaded details, and hands it
        // back to updateViews in onPostExecute.
        if(realEstateObj != null) new LoadLocalRealEstateTask().execute(realEstateObj);

        // Dialogs need to be recreated
        if(savedInstanceState != null && savedInstanceState.getBoolean("showGalleryDialog", false)) showImageGallery(realEstateObj, savedInstanceState.getInt("selectedImage", 0));
        // The keys match those written in onSaveInstanceState; the gallery above reopens on the
        // image index saved under "selectedImage", or on 0 when none was saved.
        if(savedInstanceState != null && savedInstanceState.getBoolean("showCategoryDialog", false)) showCategoryExplanation();

    }








    /*############################
     * Life cycle
     ############################ */


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Dialogs need to be recreated
        if(mGalleryDialog != null) {
            // The showing state and selected index are read before cancel, because the dialog is
            // rebuilt from these values in onCreate rather than kept across recreation.
            outState.putBoolean("showGalleryDialog", mGalleryDialog.isShowing());
            outState.putInt("selectedImage", mGalleryDialog.getSelectedImage());
            mGalleryDialog.cancel();
            mGalleryDialog = null;
        }

        if(mCategoryExplanationDialog != null) {
            // Only a boolean is saved for this dialog because it holds no selection; cancelling
            // and clearing the field means a later save finds nothing to record.
            outState.putBoolean("showCategoryDialog", mCategoryExplanationDialog.isShowing());
            mCategoryExplanationDialog.cancel();
            mCategoryExplanationDialog = null;
        }
    }






    /*############################
     * Menu
     ############################ */






    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Both the close menu item and the action bar home button end the screen; true is returned
        // for every item, so any other item is reported as handled as well.
        if(itemId == R.id.menu_close || itemId == android.R.id.home) {
            finish();
        }
        return true;
    }






    /*############################
     * Init helpers and dialogs
     ############################ */



    private void setupCategoryExplanation() {
        // Each click builds and shows a new explanation dialog, replacing the one held in
        // mCategoryExplanationDialog.
        smRealEstate_propertiesExplanation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryExplanation();
            }
        });
    }





    /**
     * Must run after setContentView, or findViewById returns null for every id; the realEstateObj
     * argument is not read here.
     */
    private void initializeView(BLCRealEstateObject realEstateObj) {
        smRealEstate_name = (TextView) findViewById(R.id.smRealEstateInfo_name);
        smRealEstate_thumbnail = (ImageView) findViewById(R.id.smRealEstateInfo_thumbnail);
        smRealEstate_address = (TextView) findViewById(R.id.smRealEstateInfo_adress);
        smRealEstate_description = (TextView) findViewById(R.id.smRealEstateInfo_description);
        smRealEstate_infrastructure = (TextView) findViewById(R.id.smRealEstateInfo_infrastructure);
        smRealEstate_parking = (TextView) findViewById(R.id.smRealEstateInfo_parking);
        smRealEstate_moreInfo = (Button) findViewById(R.id.smRealEstateInfo_moreInfo);
        smRealEstate_error = (TextView) findViewById(R.id.smRealEstateInfo_error);
        smTable_address = (TableRow) findViewById(R.id.tableAdress);
        smTable_description = (TableRow) findViewById(R.id.tableDescription);
        smTable_parking = (TableRow) findViewById(R.id.tableParking);
        smTable_infrastructure = (TableRow) findViewById(R.id.tableInfrastructure);
        smRealEstate_categories = (LinearLayout) findViewById(R.id.smRealEstateInfo_available_categories);

        smRealEstateInfo_section_generalInfo = (LinearLayout) findViewById(R.id.smRealEstateInfo_section_generalInfoLinLayout);
        smRealEstateInfo_section_details = (LinearLayout) findViewById(R.id.smRealEstateInfo_section_details);

        smRealEstate_propertiesExplanation = (ImageButton) findViewById(R.id.btn_properties_explanation);


        smRealEstate_areainfo = (LinearLayout) findViewById(R.id.smRealEstateInfo_areainfo);
        smRealEstateInfo_section_areainfo = (LinearLayout) findViewById(R.id.smRealEstateInfo_section_areainfo);
    }




    private void showError() {
        // Reveals only the error text and hides the detail rows, the buttons and the three
        // sections; called when updateViews receives a null object.
        smRealEstate_error.setVisibility(View.VISIBLE);
        smRealEstate_name.setVisibility(View.GONE);
        smRealEstate_thumbnail.setVisibility(View.GONE);
        smRealEstate_address.setVisibility(View.GONE);
        smRealEstate_description.setVisibility(View.GONE);
        smRealEstate_infrastructure.setVisibility(View.GONE);
        smRealEstate_parking.setVisibility(View.GONE);
        smRealEstate_moreInfo.setVisibility(View.GONE);
        smTable_address.setVisibility(View.GONE);
        smTable_description.setVisibility(View.GONE);
        smTable_parking.setVisibility(View.GONE);
        smTable_infrastructure.setVisibility(View.GONE);
        smRealEstateInfo_section_details.setVisibility(View.GONE);
        smRealEstateInfo_section_generalInfo.setVisibility(View.GONE);
        smRealEstateInfo_section_areainfo.setVisibility(View.GONE);

    }





    /**
     * Called twice per load: from onCreate with the parceled object and from the task with the
     * updated one. The category and area containers are emptied with removeAllViews first, so the
     * second call replaces icons and tables instead of adding duplicates; hideProgressbar is true
     * only on the task's call.
     */
    private void updateViews(final BLCRealEstateObject realEstateObj, boolean hideProgressbar) {
        if(realEstateObj != null) {
            smRealEstate_name.setText(realEstateObj.getName());
            // Hides the error text in case an earlier call to showError made it visible.
            smRealEstate_error.setVisibility(View.GONE);



            // Add categories
            List<BLCRealEstateCategory> categories = realEstateObj.getRealEstateTypes();
            // Clearing first keeps the second updateViews call from doubling the icons.
            smRealEstate_categories.removeAllViews();
            if(categories != null) {
                for(BLCRealEstateCategory category : categories) {
                    Log.d(TAG, "cat: " + category.getDisplayName());

                    ImageView catIcon = new ImageView(this);
                    catIcon.setImageDrawable(category.getIcon());

                    // Define margins
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Only a right margin is set, so the icons sit in a row with a gap after each
                    // one, including the last.
                    int marginRight = (int) getResources().getDimension(R.dimen.realestate_properties_maring);
                    lp.setMargins(0, 0, marginRight, 0);
                    catIcon.setLayoutParams(lp);

                    smRealEstate_categories.addView(catIcon);
                }
            }

            // Add info (and hide empty fields / sections)
            if (isNotEmpty(realEstateObj.getDescription())) {
                smRealEstate_description.setText(realEstateObj.getDescription());
                smRealEstate_description.setVisibility(View.VISIBLE);
                smTable_description.setVisibility(View.VISIBLE);
            } else {
                smTable_description.setVisibility(View.GONE);
                smRealEstate_description.setVisibility(View.GONE);
            }

            if(isNotEmpty(realEstateObj.getInfrastructure())) {
                smRealEstate_infrastructure.setText(realEstateObj.getInfrastructure());
                smRealEstate_infrastructure.setVisibility(View.VISIBLE);
                smTable_infrastructure.setVisibility(View.VISIBLE);
            } else  {
                smTable_infrastructure.setVisibility(View.GONE);
                smRealEstate_infrastructure.setVisibility(View.GONE);
            }

            if(isNotEmpty(realEstateObj.getParking())) {
                smRealEstate_parking.setText(realEstateObj.getParking());
                smRealEstate_parking.setVisibility(View.VISIBLE);
                smTable_parking.setVisibility(View.VISIBLE);
            } else {
                smTable_parking.setVisibility(View.GONE);
                smRealEstate_parking.setVisibility(View.GONE);
            }


            // Only a null check applies here; the text comes from the address object's toString(),
            // so an address whose text is empty still shows the row.
            if(realEstateObj.getAddress() != null) {
                smRealEstate_address.setText(realEstateObj.getAddress().toString());
                smTable_address.setVisibility(View.VISIBLE);
            } else {
                smTable_address.setVisibility(View.GONE);
            }



            // The listener captures the final realEstateObj and converts its URL to a URI and then
            // to an android Uri for an ACTION_VIEW intent; a URISyntaxException is only logged, so
            // the click then does nothing.
            if(realEstateObj.getLinkURL() != null) {
                smRealEstate_moreInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(realEstateObj.getLinkURL().toURI().toString()));
                            startActivity(i);
                        } catch (URISyntaxException e) {
                            Log.e(TAG, "error parsing URL to Uri");
                            e.printStackTrace();
                        }
                    }
                });
                smRealEstate_moreInfo.setVisibility(View.VISIBLE);

            } else {
                smRealEstate_moreInfo.setVisibility(View.GONE);
            }



            // On the first pass the bitmap may not be loaded yet; once it is present, the second
            // updateViews call sets the image and makes a tap open the gallery at image 0.
            Bitmap thumbnail = realEstateObj.getThumbnailImage();
            if(thumbnail != null) {
                smRealEstate_thumbnail.setImageBitmap(thumbnail);
                smRealEstate_thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImageGallery(realEstateObj);
                    }
                });
            }


            // The area section is shown whenever the list is non-null, even when it is empty; only
            // a null list hides it.
            smRealEstate_areainfo.removeAllViews();
            List<BLCSubArea> subAreas = realEstateObj.getSubAreas();
            if(subAreas != null) {
                smRealEstateInfo_section_areainfo.setVisibility(View.VISIBLE);
                Log.d(TAG, "subAreas: " + subAreas.size());
                // Counting starts at 1, so three sub-areas get the headings built from the
                // table_area_area string followed by 1, 2 and 3.
                int i = 1;
                for(BLCSubArea subArea : subAreas) {
                    View subAreaInfo = createSubAreaTable(i++, subArea);
                    smRealEstate_areainfo.addView(subAreaInfo);
                }
            } else {
                smRealEstateInfo_section_areainfo.setVisibility(View.GONE);
            }




        } else {
            showError();
        }

        // Only the task's call passes true, so the spinner remains until loading has finished.
        if(hideProgressbar) setSupportProgressBarIndeterminateVisibility(false);
    }




    /**
     * Fills the layout with infos from given sub-area
     * @param subArea
     */
    private View createSubAreaTable(int counter, BLCSubArea subArea) {
        // Inflating with a null parent ignores the layout root's own layout params; the view is
        // returned unattached, and updateViews adds it with default params.
        View table = inflater.inflate(R.layout.table_area_info, null);

        ImageView catIcon = (ImageView) table.findViewById(R.id.area_info_cat_icon);
        TextView catName = (TextView) table.findViewById(R.id.area_info_cat_name);
        TextView area_number = (TextView) table.findViewById(R.id.area_info_area);

        TextView area_info_total = (TextView) table.findViewById(R.id.area_info_total);
        TextView area_info_available = (TextView) table.findViewById(R.id.area_info_available);
        TextView area_info_minimum = (TextView) table.findViewById(R.id.area_info_minimum);
        TextView area_info_rent_from = (TextView) table.findViewById(R.id.area_info_rent_from);
        TextView area_info_rent_to = (TextView) table.findViewById(R.id.area_info_rent_to);
        TextView area_info_rent_negotiable = (TextView) table.findViewById(R.id.area_info_rent_negotiable);
        TextView area_info_sales_from = (TextView) table.findViewById(R.id.area_info_sales_from);
        TextView area_info_sales_to = (TextView) table.findViewById(R.id.area_info_sales_to);
        TextView area_info_sales_negotiable = (TextView) table.findViewById(R.id.area_info_sales_negotiable);
        TextView area_info_additional_cost = (TextView) table.findViewById(R.id.area_info_additional_cost);

        // Name, headline and category icon
        catIcon.setImageDrawable(subArea.getType().getIcon());
        // getType() is used without a null check, so each sub-area must carry a category for its
        // icon and display name.
        catName.setText(subArea.getType().getDisplayName());
        // The number is appended directly to the string resource, with no separator added here,
        // e.g. counter 2 gives the resource text followed by "2".
        area_number.setText(getString(R.string.table_area_area) + counter);

        // Set all the data
        if(subArea.getTotalspace() != -1) {
            // A value of -1 marks a missing number and is shown as "----"; any other value, 0
            // included, is printed with its unit, so an integer 250 becomes "250 m²".
            area_info_total.setText(subArea.getTotalspace() + " m²");
        } else {
            area_info_total.setText("----");
        }

        if(subArea.getAvailablespace() != -1) {
            area_info_available.setText(subArea.getAvailablespace() + " m²");
        } else {
            area_info_available.setText("----");
        }

        if(subArea.getMinimumspace() != -1) {
            area_info_minimum.setText(subArea.getMinimumspace() + " m²");
        } else {
            area_info_minimum.setText("----");
        }

        if(subArea.getBaserentfrom() != -1) {
            // The price and rent fields follow the same -1 rule as the space fields but append "
            // €" in place of " m²".
            area_info_rent_from.setText(subArea.getBaserentfrom() + " €");
        } else {
            area_info_rent_from.setText("----");
        }

        if(subArea.getBaserentto() != -1) {
            area_info_rent_to.setText(subArea.getBaserentto() + " €");
        } else {
            area_info_rent_to.setText("----");
        }

        if(subArea.isBaserentnegotiable()) {
            // The negotiable flags are booleans, so these rows always show the yes or no string
            // and never "----".
            area_info_rent_negotiable.setText(getString(R.string.table_area_negotiable_yes));
        } else {
            area_info_rent_negotiable.setText(getString(R.string.table_area_negotiable_no));
        }

        if(subArea.getSalespricefrom() != -1) {
            area_info_sales_from.setText(subArea.getSalespricefrom() + " €");
        } else {
            area_info_sales_from.setText("----");
        }

        if(subArea.getSalespriceto() != -1) {
            area_info_sales_to.setText(subArea.getSalespriceto() + " €");
        } else {
            area_info_sales_to.setText("----");
        }

        if(subArea.isSalespricenegotiable()) {
            area_info_sales_negotiable.setText(getString(R.string.table_area_negotiable_yes));
        } else {
            area_info_sales_negotiable.setText(getString(R.string.table_area_negotiable_no));
        }

        if(subArea.getAdditionalcosts() != -1) {
            // Same -1 sentinel as above; for example 80 becomes "80 €" and -1 becomes "----".
            area_info_additional_cost.setText(subArea.getAdditionalcosts() + " €");
        } else {
            area_info_additional_cost.setText("----");
        }

        return table;
    }







    private void showCategoryExplanation() {
        // The builder uses a light AppCompat theme wrapper, while the adapter below uses the
        // activity itself as its context.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.Base_V7_Theme_AppCompat_Light);

        // Build Layout for the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        // ArrayAdapter first fills category_name with each item's toString(); getView then
        // overwrites it with the display name and sets the icon. Both are reset on every call, so
        // recycled convertViews never keep a previous row's content.
        ListAdapter adapter = new ArrayAdapter<BLCRealEstateCategory>(this, R.layout.category_item, R.id.category_name, BLCRealEstateCategory.getCategories()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView catName = (TextView) v.findViewById(R.id.category_name);
                ImageView catIcon = (ImageView) v.findViewById(R.id.category_icon);

                BLCRealEstateCategory category = getItem(position);
                catName.setText(category.getDisplayName());
                catIcon.setImageDrawable(category.getIcon());
                return v;
            }
        };

        // Set event- and onClick-listeners
        builder.setTitle(getString(R.string.dialog_category_explanation))
                .setAdapter(adapter, new DialogInterface.OnClickListener(){
                    // Item taps have no handler of their own; the list is there only to explain
                    // each category's icon.
                    public void onClick(DialogInterface dialog, int which) {}
                });

        // The button label is a fixed string rather than a resource; cancelling closes the dialog,
        // and the field keeps its reference for onSaveInstanceState.
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Store dialog to allow canceling of it
        mCategoryExplanationDialog = builder.create();

        // Show Dialog
        mCategoryExplanationDialog.show();
    }






    private void showImageGallery(BLCRealEstateObject realEstateObj) {
        // Taps on the thumbnail always open the gallery at the first image; index 0 is also the
        // default when restoring.
        showImageGallery(realEstateObj, 0);
    }

    private void showImageGallery(BLCRealEstateObject realEstateObj, int selectedImage) {
        // A new dialog is built on each call and replaces the reference in mGalleryDialog;
        // selectedImage comes from saved state when the activity is recreated.
        mGalleryDialog = new EstateGalleryDialog(this, realEstateObj, selectedImage);
        mGalleryDialog.show();
    }







    /*############################
     * Helpers
     ############################ */
    private boolean isNotEmpty(String string) {
        // The "null" check covers text that literally reads null in any case, e.g. "NULL" counts
        // as empty; whitespace is not trimmed, so " " counts as present.
        return string != null && !string.equalsIgnoreCase("null") && !string.equals("");
    }






    /*############################
     * LoadLocalRealEstateTask
     ############################ */

    // AsyncTask for loading the details and images of the given real estate
    private class LoadLocalRealEstateTask extends AsyncTask<BLCRealEstateObject, Integer, BLCRealEstateObject> {

        /**
         * Set only by URL and I/O failures while fetching details; a JSON parse error leaves it
         * false, so no toast is shown. It is read in onPostExecute, which runs after
         * doInBackground has returned.
         */
        private boolean isErrorOccurred = false;

        @Override
        protected BLCRealEstateObject doInBackground(BLCRealEstateObject... realEstateObjects) {

            // Stays null when execute gets no arguments, in which case updateViews shows the error
            // text.
            BLCRealEstateObject object = null;

            // Only the first object is processed
            if(realEstateObjects.length > 0) {
                object = realEstateObjects[0];
                try {
                    // A null response skips the update, and the object keeps only the data it had
                    // in the Intent.
                    String jsonFile = BLCUtil.getDataFrom(object.getDetailsURL());
                    if(jsonFile != null) {
                        JSONObject jObj = new JSONObject(jsonFile);
                        // update changes the same instance the activity holds, so listeners that
                        // captured realEstateObj in updateViews later see the loaded details.
                        object.update(jObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                    isErrorOccurred = true;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    isErrorOccurred = true;
                }

                // Load images; a failing image does not keep the others from loading
                try {
                    // Image loading runs even when the details request above failed, and each
                    // image has its own try block.
                    object.loadThumbnailImage();
                } catch(IOException e) {
                    e.printStackTrace();
                }
                try {
                    object.loadSiteplanImage();
                } catch(IOException e) {
                    e.printStackTrace();
                }
                try {
                    object.loadMapImage();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }

            // The mutated input object is returned, or null when there were no arguments.
            return object;
        }

        @Override
        protected void onPostExecute(BLCRealEstateObject result) {
            // onPostExecute runs on the main thread, so the views can be changed here; passing
            // true hides the spinner.
            updateViews(result, true);

            if(isErrorOccurred) {
                // The application context is used here; R.string.connection_problem is shown only
                // for the URL and I/O failures flagged above.
                Toast.makeText(getApplicationContext(), R.string.connection_problem, Toast.LENGTH_LONG).show();
            }
        }
    }
}
