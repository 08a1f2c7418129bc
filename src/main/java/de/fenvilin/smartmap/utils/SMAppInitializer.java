/*
 * Sets up the application in a fixed order: the Dexter permission library, then SMConfiguration,
 * then the static ready flag and the osmdroid tile cache directory. A URL error while reading the
 * configuration is only logged, so the later steps still run. initCachePath is static and takes
 * any Context, so it can choose the cache directory without an initializer instance.
 */
package de.fenvilin.smartmap.utils;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.karumi.dexter.Dexter;

import de.fenvilin.smartmap.config.SMConfiguration;

import java.io.File;
import java.net.MalformedURLException;

/**
 * Initializes the application.
 *
 * Currently used to initialize Dexter and SMConfiguration.
 *
 */
public class SMAppInitializer {

    /**
     * Static and shared by every instance; only finishInitialization sets it, and nothing shown
     * resets it.
     */
    public static boolean isInitialized = false;

    protected Application mApplication;
    private static final String TAG = "SMAppInitializer";

    public SMAppInitializer(Application application) {
        mApplication = application;
    }

    public void initialize() {
        Dexter.initialize(mApplication.getApplicationContext());
        initSMConfig();
        finishInitialization();
    }

    public void finishInitialization() {
        //Let the components know that Dexter has been properly initialized and they can now request permissions
        isInitialized = true;

        initCachePath(mApplication.getApplicationContext());
    }

    /**
     * The permission is read at call time, so the chosen directory depends on whether
     * WRITE_EXTERNAL_STORAGE is granted at that moment; getExternalCacheDir can return null, for
     * example when shared storage is unavailable.
     */
    public static void initCachePath(Context context) {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final File externalCacheDir = context.getExternalCacheDir();
        final String path = externalCacheDir == null ? null : externalCacheDir
                .getAbsolutePath() + "/tiles";
        final String internalPath = context.getCacheDir()
                .getAbsoluteFile() + "/tiles";
        final File cachePath;
        // Without the storage permission or shared storage the tile cache goes to internal
        // storage under /tiles.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED || path == null) {
            cachePath = new File(internalPath);
        } else {
            cachePath = new File(path);
        }
        if (!cachePath.exists()) {
            // A failed mkdirs is only logged; osmdroid still receives this path.
            if (!cachePath.mkdirs()) {
                Log.e(TAG, "Could not create tile cache dir: " + cachePath
                        .getAbsolutePath());
            }
        }

        org.osmdroid.config.Configuration.getInstance().setOsmdroidTileCache(cachePath);
    }

    private void initSMConfig() {
        try {
            SMConfiguration.initialize(mApplication);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error parsing a URL from Configuration", e);
        }
    }
}
