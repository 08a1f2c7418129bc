package hpi.de.android;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import de.fenvilin.smartmap.config.SMConfiguration;

import hpi.de.android.realestate.BLCRealEstateCategory;

import java.net.MalformedURLException;

public class BLCApplication extends Application {

    private static String TAG = "BLCApplication";

    /**
     * Boolean to determine if the no network connection dialog should be shown
     */
    private boolean mNetworkConnectionDialogStatus = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Display names are set up first, so they are ready before any screen uses categories.
        BLCRealEstateCategory.initDisplayNames(this);

        // if no network is available after startup, we set the status of the network connection dialog to true,
        // so it will be shown
        if (!isInternetAvailable()) {
            setNoConnectionDialogStatus(true);
        }

        try {
            // If parsing fails, the error is only logged and the app keeps running.
            SMConfiguration.initialize(this);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Parsing configuration failed.");
        }
    }

    private boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    public boolean getNoConnectionDialogStatus() {
        return mNetworkConnectionDialogStatus;
    }

    public void setNoConnectionDialogStatus(boolean mShowNoNetworkDialog) {
        this.mNetworkConnectionDialogStatus = mShowNoNetworkDialog;
    }
}
