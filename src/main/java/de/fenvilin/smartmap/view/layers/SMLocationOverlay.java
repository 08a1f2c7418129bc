/*
 * Draws the user's position as a custom icon inside an accuracy ellipse. It also warns when the
 * device has a location feature but the GPS provider is off, until a flag in the default shared
 * preferences is set. onLocationChanged keeps the newest position and accuracy before handing the
 * fix to the osmdroid overlay. Once a position is kept, drawMyLocation uses it in place of the fix
 * it is given. The paint, icon and reusable points are created on the first draw and kept for
 * later frames.
 */
package de.fenvilin.smartmap.view.layers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import de.fenvilin.smartmap.R;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class SMLocationOverlay extends MyLocationNewOverlay {

    public static final String PREF_GPS_ERROR_MSG_SHOWED = "pref_gps_error_msg_showed";
    private static final String TAG = "SMARTMAP::SMLocationOverlay";
    /**
     * Tilt in degrees used to flatten the accuracy circle. Since sin 30 degrees is 0.5, the
     * ellipse is half as tall as it is wide.
     */
    private static final float VIEW_ANGLE = 30f;
    public static final int DEFAULT_MAX_ZOOM = 10;
    /**
     * Accuracy in meters from the latest onLocationChanged call; drawMyLocation prefers it over
     * the fix's own accuracy once mPoint exists.
     */
    private float mCurrentAccuracy;
    /**
     * Created from the first fix and then updated in place on later fixes.
     */
    private GeoPoint mPoint;
    private Paint accuracyPaint;
    private Drawable drawable;
    /**
     * left and center are reused as pixel targets for the projection, so a frame does not allocate
     * them again.
     */
    private Point left;
    private int width;
    private int height;
    private Point center;
    private Context mContext;

    public SMLocationOverlay(Context context, IMyLocationProvider myProvider, MapView mapView) {
        super(myProvider, mapView);
        mContext = context;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to false, so the GPS check runs until the flag has been stored.
        Boolean isGPSErrorMsgShowed = sharedPref.getBoolean(PREF_GPS_ERROR_MSG_SHOWED,false);

        if(!isGPSErrorMsgShowed) {
            // check if the Device support GPS
            boolean isGPSAvailable = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
            if(isGPSAvailable) {
                // check if GPS is enabled
                LocationManager locationManager = (LocationManager) mContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);


                // The flag is stored only when the device has a location feature, so a device
                // without one repeats this check on each construction. The alert appears only when
                // the GPS provider is disabled.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(PREF_GPS_ERROR_MSG_SHOWED, true);
                editor.apply();

                if(!isGPSEnabled) {
                    // show error message
                    showSettingsAlert();
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location, IMyLocationProvider source) {
        // Prepare map location to draw the accuracy
        if(mPoint == null) {
            mPoint = new GeoPoint(location);
        } else {
            mPoint.setLatitude(location.getLatitude());
            mPoint.setLongitude(location.getLongitude());
        }
        mCurrentAccuracy = location.getAccuracy();

        // The fields are updated before the superclass receives the fix, so any redraw it causes
        // already sees the new position and accuracy.
        super.onLocationChanged(location, source);
    }

    @Override
    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix)
    {
        // Created once. Its color and style are set on every pass below, because the same paint
        // draws the outline and then the fill.
        if(accuracyPaint == null) {
            accuracyPaint = new Paint();
            accuracyPaint.setAntiAlias(true);
            accuracyPaint.setStrokeWidth(2.0f);
        }

        if(drawable == null) {
            Resources resources =  mContext.getResources();
            drawable = resources.getDrawable(R.drawable.current_location_icon);
            // The intrinsic size is kept for centering the icon on the position at the end of each
            // draw.
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();
            center = new Point();
            left = new Point();
        }

        Projection pj = mapView.getProjection();

        double lat = lastFix.getLatitude();
        double longt = lastFix.getLongitude();
        float accuracy = lastFix.getAccuracy();
        if(mPoint != null) {
            // Using higher precision to draw the accuracy
            accuracy = mCurrentAccuracy;
        }
        float[] result = new float[1];

        // Meters spanned by one degree of longitude at this latitude: about 111 km at the equator,
        // shrinking toward the poles.
        Location.distanceBetween(lat, longt, lat, longt + 1, result);
        float longitudeLineDistance = result[0];

        // Dividing meters by meters per degree gives the accuracy in degrees; for example, 50 m at
        // the equator is about 0.00045 degrees. The same offset is taken south and west, and the
        // result is passed to the int GeoPoint constructor in microdegrees.
        GeoPoint leftGeo = new GeoPoint((int) ((lat - accuracy / longitudeLineDistance) * 1E6),
                (int) ((longt - accuracy / longitudeLineDistance) * 1E6));
        pj.toPixels(leftGeo, left);
        pj.toPixels(mPoint != null ? mPoint : new GeoPoint(lat, longt), center);
        // Horizontal pixel length of the accuracy radius. For example, 40 px here gives a 20 px
        // vertical radius on the next line.
        int radiusWidth = center.x - left.x;
        // the accuracy circle is drawn as an ellipse seen at VIEW_ANGLE
        int radiusHeight = (int) (Math.sin(Math.toRadians(VIEW_ANGLE)) * radiusWidth);

        // The first pass strokes the outline, and the second pass fills the same oval with the
        // second color.
        accuracyPaint.setColor(0xFF6666FF);
        accuracyPaint.setStyle(Paint.Style.STROKE);

        RectF oval = new RectF();
        oval.set(center.x - radiusWidth, center.y - radiusHeight, center.x + radiusWidth, center.y + radiusHeight);
        canvas.drawOval(oval, accuracyPaint);

        accuracyPaint.setColor(0x186666FF);
        accuracyPaint.setStyle(Paint.Style.FILL);
        oval = new RectF();
        oval.set(center.x - radiusWidth, center.y - radiusHeight, center.x + radiusWidth, center.y + radiusHeight);
        canvas.drawOval(oval, accuracyPaint);

        // Centers the icon on the position. For example, a 24 by 24 icon at (100, 200) gets the
        // bounds 88, 188 to 112, 212.
        drawable.setBounds(center.x - width / 2, center.y - height / 2,center.x + width / 2,center.y + height / 2);
        drawable.draw(canvas);
    }
    /**
     * Show Location settings alert dialog
     * */
    public void showSettingsAlert(){
        // The positive button opens the system location settings, and the negative button only
        // closes the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        // Setting Dialog Title
        alertDialog.setTitle(mContext.getString(R.string.location_gps_not_enabled_heading));

        // Setting Dialog Message
        alertDialog.setMessage(mContext.getString(R.string.location_gps_not_enabled));

        // On pressing Settings button
        alertDialog.setPositiveButton(mContext.getString(R.string.location_gps_settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton(mContext.getString(R.string.location_gps_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }



}
