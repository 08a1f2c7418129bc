/*
 * Fills an osmdroid info window with a marker's title, snippet, sub-description, image and a
 * details button, and closes the window when a touch on it is released. onOpen reads these from
 * the Marker. When the marker's related object is an SMPoi, onOpen also takes the image and the
 * button's action from it: an HTML details page when its layer can generate one, a background
 * lookup of the poi's website URL when it has none yet, or the layer's own item handling. The view
 * ids are looked up once by name and kept in static fields shared by all bubbles. onClose cancels
 * a lookup that is still running.
 */
package de.fenvilin.smartmap.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.fenvilin.smartmap.R;
import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayer;
import de.fenvilin.smartmap.annotation.layers.SMPreparedAnnotationLayer;
import de.fenvilin.smartmap.model.SMPoi;
import de.fenvilin.smartmap.model.SMPreparedPoiDataItem;
import de.fenvilin.smartmap.utils.HTMLPoiDetailsGenerateable;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class SMInfoBubble extends InfoWindow {

  /**
   * Resource ids resolved by name in setResIds. A value of 0 means not yet resolved or not found,
   * and a zero title id makes the next constructor run the lookup again.
   */
  static int mTitleId = 0, mDescriptionId = 0, mSubDescriptionId = 0, mImageId = 0;

  @SuppressWarnings("ResourceType")
  private static void setResIds(Context context) {
    String packageName = context.getPackageName();
    // getIdentifier with a "type/name" string and a null type resolves the id in the app's own
    // package, and returns 0 when no such resource exists.
    mTitleId = context.getResources().getIdentifier("id/bubble_title", null, packageName);
    mDescriptionId = context.getResources().getIdentifier("id/bubble_description", null, packageName);
    mSubDescriptionId = context.getResources().getIdentifier("id/bubble_subdescription", null, packageName);
    mImageId = context.getResources().getIdentifier("id/bubble_image", null, packageName);
    // Missing ids are only logged; construction goes on with whatever ids were found.
    if (mTitleId == 0 || mDescriptionId == 0 || mSubDescriptionId == 0 || mImageId == 0) {
      Log.e("BONUSPACK", "DefaultInfoWindow: unable to get res ids in " + packageName);
    }
  }

  public SMInfoBubble(int layoutResId, MapView mapView) {
    super(layoutResId, mapView);
    // Only the title id is checked to tell whether the lookup has run. Because the ids are static,
    // the lookup runs once per process unless the title id was not found.
    if (mTitleId == 0)
      setResIds(mapView.getContext());
    // Any touch that ends on the bubble closes it. Returning true keeps the touch events from
    // reaching the map below.
    mView.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP)
          close();
        return true; //consume the event
      }
    });
  }

  @Override
  public void onOpen(Object anObject) {
    Marker item = (Marker) anObject;
    String title = item.getTitle();
    if (title == null) {
      title = "";
    }
    ((TextView) mView.findViewById(mTitleId)).setText(title);
    String snippet = item.getSnippet();
    // The literal text "null" is treated like a missing snippet, so a value built from a null
    // string is not shown.
    if (snippet == null || snippet.equals("null")) {
      snippet = "";
    }
    ((TextView) mView.findViewById(mDescriptionId)).setText(snippet);
    TextView subDescText = (TextView) mView.findViewById(mSubDescriptionId);
    String subDesc = item.getSubDescription();
    // The sub-description row is hidden unless there is non-empty text, so an empty row takes no
    // space.
    if (subDesc != null && !"".equals(subDesc)) {
      subDescText.setText(subDesc);
      subDescText.setVisibility(View.VISIBLE);
    } else {
      subDescText.setVisibility(View.GONE);
    }

    ImageView imageView = (ImageView) mView.findViewById(mImageId);
    Bitmap b = null;
    SMPoi poi = null;
    Object relatedObject = item.getRelatedObject();
    // Image sources in order: the poi's bubble bitmap, else the marker's own drawable, else the
    // poi's map icon URL loaded by ImageLoader, else no image at all.
    if (relatedObject instanceof SMPoi) {
      poi = (SMPoi) relatedObject;
      b = poi.getDetailBubbleBitmap();
    } else {
      Drawable drawable = item.getImage();
      if (drawable != null) {
        // The marker image has to be a BitmapDrawable for this cast.
        BitmapDrawable bd = (BitmapDrawable) drawable;
        b = bd.getBitmap();
      }
    }
    // Visibility is reset on every open because the same view is reused across markers, and an
    // earlier open may have hidden it.
    imageView.setVisibility(View.VISIBLE);
    if (b != null) {
      imageView.setImageDrawable(new BitmapDrawable(getView().getContext().getResources(), b));
    } else if (poi != null && poi.getMapIconUrl() != null) {
      ImageLoader.getInstance()
          .displayImage(poi.getMapIconUrl(), imageView);
    } else {
      imageView.setVisibility(View.GONE);
    }

    // The button starts hidden and disabled with the default listener. The branches below replace
    // the listener or reveal the button.
    ImageButton moreInfoButton = (ImageButton) mView.findViewById(R.id.bubble_moreinfo);
    moreInfoButton.setOnClickListener(new ButtonListener(item));
    moreInfoButton.setVisibility(View.GONE);
    moreInfoButton.setEnabled(false);

    if (poi != null) {
      // Layers that can render HTML details take priority: the button opens HTMLViewActivity with
      // the generated page, and the further-details and website checks below are skipped.
      if (poi.getAnnotationLayer() instanceof HTMLPoiDetailsGenerateable) {
        final HTMLPoiDetailsGenerateable theHtmlDetailsLayer = (HTMLPoiDetailsGenerateable) poi.getAnnotationLayer();
        final SMPoi theFinalPoi = poi;
        moreInfoButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // The HTML is generated on each click, not on open, so it reflects the poi at the time
            // of the tap.
            String htmlText = theHtmlDetailsLayer.generateHTMLDetailsForPoi(theFinalPoi);
            if (htmlText == null) {
              Log.i("SMInfoBubble", "Could not generate HTML text for layer.");
            } else {
              String dialogTitle = theHtmlDetailsLayer.getDetailsDialogTitle(mMapView.getContext());
              Intent intent = new Intent(mMapView.getContext(), HTMLViewActivity.class);
              intent.putExtra("title", dialogTitle);
              intent.putExtra("html", htmlText);
              mMapView.getContext()
                  .startActivity(intent);
            }
          }
        });
        moreInfoButton.setVisibility(View.VISIBLE);
        moreInfoButton.setEnabled(true);
        mView.invalidate();
        return;
      }
      // The button stays hidden when the poi has nothing more to show or its layer forbids the
      // details button.
      if (!poi.hasFurtherDetails() || poi.getAnnotationLayer()
          .disallowDetailsButton()) {
        mView.invalidate();
        return;
      }
      // A prepared poi without a known website has it fetched in the background, and the task sets
      // the button's visibility when it finishes. Other pois without a URL still get the enabled
      // button.
      if (poi.getWebSiteUrl() == null) {
        if (poi instanceof SMPreparedPoiDataItem) {
          // The task is kept so that onClose can cancel it if the bubble closes before the request
          // ends.
          mCurrentLoadingTask = new UrlLoadingTask((SMPreparedPoiDataItem) poi, moreInfoButton);
          mCurrentLoadingTask.execute();
          mView.invalidate();
          return;
        }
      }
      moreInfoButton.setVisibility(View.VISIBLE);
      moreInfoButton.setEnabled(true);

    }
    mView.invalidate();
  }

  public void setMapView(SMMapView mapView) {
    this.mMapView = mapView;
  }

  /**
   * Default click action for the details button: it hands the marker's poi to its annotation
   * layer. When the related object is not null, it has to be an SMPoi.
   */
  private class ButtonListener implements View.OnClickListener {

    private Marker mItem;

    public ButtonListener(Marker item) {
      mItem = item;
    }

    public void onClick(View v) {
      Object relatedObject = mItem.getRelatedObject();
      if (relatedObject != null) {
        SMPoi item = (SMPoi) mItem.getRelatedObject();
        Context ctx = mMapView.getContext();
        item.getAnnotationLayer()
            .handleItemSelected(item, ctx);
      }
    }
  }

  //AsyncTask to look up the website URL of a poi from its location details.
  private class UrlLoadingTask extends AsyncTask<Void, Integer, String> {

    public static final String TAG = "smartmap";

    private SMPreparedPoiDataItem mItem;
    private ImageButton mButton;

    public UrlLoadingTask(SMPreparedPoiDataItem item, ImageButton btn) {
      mItem = item;
      mButton = btn;
    }

    @Override
    protected String doInBackground(Void... params) {
      SMAnnotationLayer aLayer = mItem.getAnnotationLayer();
      // The layer of a prepared item has to be an SMPreparedAnnotationLayer, which supplies the
      // details URL for the item.
      String url = ((SMPreparedAnnotationLayer) aLayer).getLocationDetailsUrl(mItem);
      try {
        URL remoteURL = new URL(url);
        URLConnection ucon = remoteURL.openConnection();
        if (ucon == null) {
          return (null);
        }
        InputStream is = ucon.getInputStream();
        if (is == null) {
          return (null);
        }

        // The whole response body is read into memory and decoded with the platform default
        // charset.
        byte[] loadedData = IOUtils.toByteArray(is);
        is.close();
        String JSONString = new String(loadedData);

        JSONObject objcet = new JSONObject(JSONString);
        // A missing "contact" object throws JSONException, so the task yields null. A missing
        // "website" key gives an empty string from optString.
        String website = objcet.getJSONObject("contact")
            .optString("website");
        if (website != null && website.length() != 0) {
          if (!website.startsWith("http://")) {
            if (!website.startsWith("https://")) {
              website = "http://" + website;
            }
          }
        }
        return website;
      } catch (JSONException e) {
        Log.w(TAG, "Error parsing response JSON for item with id:\u00A0\"" + mItem.getId() + "\"");
      } catch (MalformedURLException e) {
        Log.w(TAG, "Error requesting response for location details for item with id:\u00A0\"" + mItem.getId() + "\" from URL: \"" + url + "\"");
      } catch (IOException e) {
        Log.w(TAG, "Error retrieving location details from URL \"" + url + "\"");
      }
      // Each failure is logged and ends in null, which onPostExecute treats as no new URL.
      return (null);
    }

    @Override
    protected void onPostExecute(String websiteUrl) {
      // Runs on the UI thread, and only if the task was not cancelled. A null or empty result
      // keeps any URL already on the item, and the button shows only if the item then has a URL.
      if (websiteUrl != null && websiteUrl.length() != 0) {
        mItem.setWebSiteUrl(websiteUrl);
      }
      if (mItem.getWebSiteUrl() != null) {
        mButton.setVisibility(View.VISIBLE);
        mButton.setEnabled(true);
      } else {
        mButton.setVisibility(View.GONE);
      }
      super.onPostExecute(websiteUrl);
    }

  }

  /**
   * The lookup most recently started by onOpen. Only this one is cancelled on close.
   */
  private UrlLoadingTask mCurrentLoadingTask;

  @Override
  public void onClose() {
    // cancel(true) also interrupts the background thread, and onPostExecute is then not called, so
    // the closed bubble's button is left untouched.
    if (mCurrentLoadingTask != null) mCurrentLoadingTask.cancel(true);
  }

}
